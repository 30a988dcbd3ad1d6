/*
 * Drives the birthday box screen under Robolectric against a live Parse server. Notes are added
 * through the add dialog, then renamed and deleted through a long-press context menu. Each step is
 * checked both in the local DataStore and in the BirthdayNote objects on the server. The helpers
 * share one pattern: trigger the UI, idle the main looper so posted dialog callbacks run, then use
 * waitFor because server writes finish in the background. The last test follows a tapped note into
 * BirthdayNoteView and checks that it saves on both Up and Back.
 */
package com.garvarex.lifecalendar.BirthdayBox;

import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.SimpleNote;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BirthdayBoxTest {

    /** The user's birthday notes on the Parse server, as "name@location" in location order. */
    private static String cloud(ParseUser user) throws Exception {
        List<String> notes = new ArrayList<>();
        // Sorting by location on the server keeps the string independent of the order the server
        // returns rows in, so tests can compare whole lists such as [Gift@0, Cake@1] with equals.
        for (ParseObject note : ParseQuery.getQuery("BirthdayNote").whereEqualTo("user", user).orderByAscending("location").find()) {
            notes.add(note.getString("name") + "@" + note.getInt("location"));
        }
        return notes.toString();
    }

    private static void add(final BirthdayBox box, String name, boolean keyboardDone) {
        // Counting before the dialog opens lets the wait below tell that exactly one note was
        // stored, not just that some exist.
        final int count = DataStore.getBirthdayNoteCount(box);
        shadowOf(box).clickMenuItem(R.id.action_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) dialog.findViewById(R.id.noteName);
        input.setText(name);
        // Either path must submit the name: the keyboard's Done action or the positive button. The
        // test uses both.
        if (keyboardDone) input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        else press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The dialog has to close itself on submit before the wait for the stored note begins.
        assertFalse(dialog.isShowing());
        waitFor("note stored", () -> DataStore.getBirthdayNoteCount(box) == count + 1);
    }

    /** Clicks the dialog's button; the dialog hands the click to its listener through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the note at this grid position and picks the context menu's item (0 rename, 1 delete). */
    private static AlertDialog longPress(BirthdayBox box, int position, int item) {
        // Lays the grid out, so cells just added exist as views.
        box.gridView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        box.gridView.layout(0, 0, 480, 800);
        // Child indexes match grid positions here only because the few notes used all fit in the
        // 480 by 800 frame starting from the first cell.
        box.gridView.getChildAt(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking an item opens a second dialog (the rename input or the delete confirmation), so
        // the latest dialog is that one, not the menu.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void infoTextWhenEmptyThenNotesAreAddedRenamedAndDeletedLocallyAndInParse() throws Exception {
        final ParseUser user = TestSupport.signUp(1, 2, 1990);
        // A signed-in user with no notes, so the screen starts on the info text rather than the
        // grid.
        final BirthdayBox box = Robolectric.buildActivity(BirthdayBox.class).setup().get();
        assertEquals(View.VISIBLE, box.infoTextView.getVisibility());
        assertEquals(View.GONE, box.gridView.getVisibility());
        shadowOf(box).clickMenuItem(R.id.action_info);
        assertEquals("Happy Birthday!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The first note flips the visibility: grid shown, info text gone.
        add(box, "Gift", false);
        assertEquals(View.VISIBLE, box.gridView.getVisibility());
        assertEquals(View.GONE, box.infoTextView.getVisibility());
        add(box, "Cake", true);
        add(box, "Song", false);
        // Notes take locations 0, 1 and 2 in the order they were added.
        waitFor("notes in Parse", () -> cloud(user).equals("[Gift@0, Cake@1, Song@2]"));

        AlertDialog rename = longPress(box, 1, 0);
        ((EditText) rename.findViewById(R.id.noteName)).setText("Pie");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        waitFor("renamed in Parse", () -> cloud(user).equals("[Gift@0, Pie@1, Song@2]"));
        // Renaming keeps the note's location; only its name changes, both locally and in Parse.
        assertEquals("Pie", DataStore.getBirthdayNote(box, 1).name);

        AlertDialog confirm = longPress(box, 0, 1);
        assertEquals("Are you sure?", shadowOf(confirm).getTitle().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Deleting index 0 leaves two notes and moves Pie from index 1 to 0 locally. The Parse
        // wait checks the same shift: Pie@1 becomes Pie@0 and Song@2 becomes Song@1.
        assertEquals(2, box.adapter.getCount());
        assertEquals("Pie", DataStore.getBirthdayNote(box, 0).name);
        waitFor("deleted in Parse, later ones shifted down", () -> cloud(user).equals("[Pie@0, Song@1]"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTitleShowsInFullBesideThePlusAt360dp() {
        // Native graphics mode gives real text measurement for the title check at this 360dp
        // width.
        BirthdayBox box = Robolectric.buildActivity(BirthdayBox.class).setup().get();
        assertTrue(TestSupport.titleInFull(box));
    }

    @Test
    public void noteOpensAtTheTappedIndexAndSavesOnUpAndOnBack() {
        // Starts from no user. The two saves below land at indexes 0 and 1, which the reads
        // further down rely on.
        TestSupport.forgetUser();
        DataStore.saveBirthdayNote(RuntimeEnvironment.getApplication(), new SimpleNote("Gift", "A book"), -1, false);
        DataStore.saveBirthdayNote(RuntimeEnvironment.getApplication(), new SimpleNote("Cake", "Chocolate"), -1, false);
        BirthdayBox box = Robolectric.buildActivity(BirthdayBox.class).setup().get();
        // Tapping position 1 must start BirthdayNoteView with an intent pointing at Cake; that
        // intent is reused for both note screens below.
        box.gridView.performItemClick(null, 1, 0);
        Intent open = shadowOf(box).getNextStartedActivity();

        BirthdayNoteView note = Robolectric.buildActivity(BirthdayNoteView.class, open).setup().get();
        EditText text = (EditText) note.findViewById(R.id.noteText);
        assertEquals("Cake", note.getActionBarCompat().getTitle().toString());
        assertEquals("Chocolate", text.getText().toString());
        text.setText("Lemon");
        // Up in the action bar saves the edited text back to index 1.
        shadowOf(note).clickMenuItem(android.R.id.home);
        waitFor("saved on up", () -> DataStore.getBirthdayNote(note.getApplicationContext(), 1).content.equals("Lemon"));

        // A fresh screen built from the same intent reloads index 1, so the Back path is checked
        // apart from Up.
        BirthdayNoteView again = Robolectric.buildActivity(BirthdayNoteView.class, open).setup().get();
        ((EditText) again.findViewById(R.id.noteText)).setText("Lime");
        again.onBackPressed();
        waitFor("saved on back", () -> DataStore.getBirthdayNote(again, 1).content.equals("Lime"));
        // Gift at index 0 is untouched by both saves.
        assertEquals("Gift", DataStore.getBirthdayNote(again, 0).name);
    }
}
