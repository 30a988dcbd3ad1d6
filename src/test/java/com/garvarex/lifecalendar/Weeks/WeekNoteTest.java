/*
 * Robolectric tests that drive the WeekNote activity for one week of one year and check what its
 * edits leave behind. open starts the activity on a year and week, and page finds the fragment the
 * pager is showing. Each test acts through menu items or views, then polls with
 * TestSupport.waitFor until the background saves reach the local DataStore and the Parse server.
 * Before each test, an account is signed in through WeeksViewTest.signIn; the stored user lets
 * tests query its rows and raise flags such as "ColorPack" without saving them.
 */
package com.garvarex.lifecalendar.Weeks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WeekNoteTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ParseUser user;

    @Before
    public void signIn() throws Exception {
        // A signed-in account gives the Parse queries a user to match rows against, and keeping it
        // lets later steps put flags on it.
        user = WeeksViewTest.signIn(context);
    }

    /**
     * The yearNo and weekNo extras choose the starting page, and setup() runs the activity through
     * resume so its menu and pager can be used at once.
     */
    static WeekNote open(Context context, int yearNo, int weekNo) {
        Intent intent = new Intent(context, WeekNote.class).putExtra("yearNo", yearNo).putExtra("weekNo", weekNo);
        return Robolectric.buildActivity(WeekNote.class, intent).setup().get();
    }

    /**
     * The pager's current item is the week index, and the fragment manager also holds neighbouring
     * pages, so only the WeekFragment whose weekNo matches is returned; it throws instead of
     * returning null so a missing page fails with the week named.
     */
    static WeekFragment page(WeekNote note) {
        int week = note.viewPager.getCurrentItem();
        for (Fragment f : note.getSupportFragmentManager().getFragments()) {
            if (f instanceof WeekFragment && ((WeekFragment) f).weekNo == week) return (WeekFragment) f;
        }
        throw new AssertionError("no page for week " + week);
    }

    @Test
    public void editAndDoneSaveTheNoteAtYearTimes53PlusWeek() throws Exception {
        WeekNote weekNote = open(context, 2, 10);
        // The pager index is zero-based while the title counts from one, so index 10 shows "Week
        // 11".
        assertEquals(10, weekNote.viewPager.getCurrentItem());
        assertEquals("Week 11 Note", weekNote.getSupportActionBar().getTitle().toString());

        shadowOf(weekNote).clickMenuItem(R.id.action_edit);
        WeekFragment page = page(weekNote);
        assertEquals(View.VISIBLE, page.titleLayout.getVisibility());
        page.titleText.setText("Trip");
        page.noteText.setText("Went north");
        // Done on the page's action mode closes the title field and carries the typed title into
        // the action bar.
        page.actionMode.getMenu().performIdentifierAction(R.id.done_button, 0);
        assertEquals(View.GONE, page.titleLayout.getVisibility());
        assertEquals("Trip", weekNote.getSupportActionBar().getTitle().toString());

        // The save runs in the background, so the test polls until the local store holds exactly
        // one note.
        TestSupport.waitFor("the note saved", () -> DataStore.loadNotes(context).size() == 1);
        // Notes are keyed by yearNo * 53 + weekNo, so year 2, week 10 gives 116, the location the
        // server query below uses directly.
        NoteData saved = DataStore.getNote(context, 2 * 53 + 10);
        assertEquals("Trip", saved.name);
        assertEquals("Went north", saved.content);
        // Stored locally as a day (NoteData's date format), on the server to the moment.
        assertEquals(DateFormat.getDateInstance().format(new Date()), DateFormat.getDateInstance().format(saved.lastEdit));
        // Swapping year and week gives 10 * 53 + 2 = 532, which holds nothing; getNote returns a
        // note with an empty name there rather than null.
        assertEquals("", DataStore.getNote(context, 10 * 53 + 2).name);

        TestSupport.waitFor("the Note row", () -> ParseQuery.getQuery("Note").whereEqualTo("user", user)
                .whereEqualTo("location", 2 * 53 + 10).find().size() == 1);
        ParseObject row = ParseQuery.getQuery("Note").whereEqualTo("user", user).whereEqualTo("location", 116).getFirst();
        assertEquals("Trip", row.getString("name"));
        assertEquals("Went north", row.getString("content"));
        // The server keeps the full time of the edit, so its lastEdit must fall within the last
        // minute.
        assertTrue(System.currentTimeMillis() - row.getDate("lastEdit").getTime() < 60000);

        // Other pages show their own notes and titles; the last one is the birthday note.
        weekNote.viewPager.setCurrentItem(52);
        assertEquals("Birthday Note", weekNote.getSupportActionBar().getTitle().toString());
        // Coming back to page 10 must show the saved title and text again.
        weekNote.viewPager.setCurrentItem(10);
        assertEquals("Trip", weekNote.getSupportActionBar().getTitle().toString());
        assertEquals("Went north", page(weekNote).noteText.getText().toString());
    }

    @Test
    public void theBrushSetsTheWeeksColourWithinTheUnlockedColours() {
        WeekNote weekNote = open(context, 4, 20);
        // With no colour set for year 4, week 20, the strip has no background at all.
        assertNull(page(weekNote).weekColorView.getBackground());
        shadowOf(weekNote).clickMenuItem(R.id.colors_brush);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's colour views use their colour number as view id, and without ColorPack
        // colour 11 is not in the dialog, while 8 is.
        assertNull(dialog.findViewById(11));
        dialog.findViewById(8).performClick();
        // The chosen colour can be read back from DataStore at once; the write to storage is
        // polled for further down.
        assertEquals(8, DataStore.getWeekColor(context, 4, 20));
        // The page's strip of the week's colour lies under the action bar, which WeekNote darkens over it.
        assertEquals(ContextCompat.getColor(context, R.color.orange), ((ColorDrawable) page(weekNote).weekColorView.getBackground()).getColor());
        // Both views are measured in window coordinates, so equal y values mean the strip starts
        // at the top of the action bar.
        int[] strip = new int[2], bar = new int[2];
        page(weekNote).weekColorView.getLocationInWindow(strip);
        weekNote.findViewById(android.support.v7.appcompat.R.id.action_bar).getLocationInWindow(bar);
        assertEquals(bar[1], strip[1]);
        TestSupport.waitFor("the colour saved", () -> DataStore.loadWeekColors(context)[4][20] == 8);

        // Only the user object in memory is changed, and that is enough for the next dialog to
        // offer colours up to 15, with 16 absent.
        user.put("ColorPack", true);
        shadowOf(weekNote).clickMenuItem(R.id.colors_brush);
        dialog = ShadowDialog.getLatestDialog();
        assertNull(dialog.findViewById(16));
        dialog.findViewById(15).performClick();
        assertEquals(15, DataStore.getWeekColor(context, 4, 20));
        // Colour 15 is drawn as a bitmap, not as a plain ColorDrawable.
        assertTrue(page(weekNote).weekColorView.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void aPickedImageIsStoredListedAndOpensInTheViewer() throws Exception {
        WeekNote weekNote = open(context, 1, 3);
        shadowOf(weekNote).clickMenuItem(R.id.action_edit);
        WeekFragment page = page(weekNote);
        page.addPictureButton.performClick();
        Intent pick = shadowOf(weekNote).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A real 40 x 30 PNG is written so that the Uri handed back points at a readable image.
        File picked = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(weekNote).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The picked image becomes one note item, stored under its key with the png extension and
        // shown as one child of itemsLayout.
        assertEquals(1, page.note.noteItems.size());
        String key = page.note.noteItems.get(0);
        assertTrue(DataStore.noteItemExists(context, key, "png"));
        assertEquals(1, page.itemsLayout.getChildCount());
        // Year 1, week 3 is location 53 + 3 = 56, and that note must list the new item's key.
        TestSupport.waitFor("the note's item saved", () -> DataStore.loadNotes(context).size() == 1
                && DataStore.getNote(context, 53 + 3).noteItems.contains(key));

        // Tapping the item opens ImageItemViewer with the item's key and the note's year and week.
        page.itemsLayout.getChildAt(0).performClick();
        Intent open = shadowOf(weekNote).getNextStartedActivity();
        assertEquals(ImageItemViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(key, open.getStringExtra("itemKey"));
        assertEquals(1, open.getIntExtra("yearNo", -1));
        assertEquals(3, open.getIntExtra("weekNo", -1));

        // Recreated at once, as after a rotation.
        ImageItemViewer viewer = Robolectric.buildActivity(ImageItemViewer.class, open).setup().recreate().get();
        // weekNo 3 shows as "Week 4", so the title survives the recreation.
        assertEquals("Week 4 Note", viewer.getSupportActionBar().getTitle().toString());
        View image = viewer.findViewById(R.id.fullscreen_content);
        assertNotNull(((ImageView) image).getDrawable());
        View controls = viewer.findViewById(R.id.fullscreen_content_controls);
        // After half a second the viewer's controls hide on their own; a tap on the image shows
        // them again after the same wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, controls.getVisibility());
        viewer.onViewTap(image, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The up button finishes the viewer.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
    }
}
