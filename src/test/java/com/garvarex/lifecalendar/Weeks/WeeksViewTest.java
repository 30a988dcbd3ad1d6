/*
 * Robolectric tests for WeeksView, the pager of years whose pages are grids of 53 week boxes. The
 * static helpers open the activity on a year, find the grid for the current page, tap a week, pick
 * a palette colour and find the snackbar; WeekNoteTest and the upgrade screen's test share open
 * and signIn. A test either reads the screen or acts through menu items and taps, then checks the
 * activity it starts, the local DataStore or the user on the server. brushLockRules changes flags
 * on the user in memory and opens a fresh screen each time to see which colours are unlocked.
 */
package com.garvarex.lifecalendar.Weeks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garvarex.lifecalendar.Dashboard.LifeSnapshot;
import com.garvarex.lifecalendar.Dashboard.UpgradeViewActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WeeksViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ParseUser user;

    /** A new account past the intro, born 15 March 1990, on this device (also for WeekNoteTest and UpgradeViewActivityTest). */
    public static ParseUser signIn(Context context) throws Exception {
        // The birth date and intro flag go into the "settings" preferences, and commit() writes
        // them before the activity reads them; the sign-up is given the same date.
        context.getSharedPreferences("settings", 0).edit().putInt("birthDay", 15).putInt("birthMonth", 3)
                .putInt("birthYear", 1990).putBoolean("intro", false).commit();
        return TestSupport.signUp(15, 3, 1990);
    }

    @Before
    public void signIn() throws Exception {
        user = signIn(context);
    }

    /** WeeksView on a year, as the year grid opens it; also for the upgrade screen's test. */
    public static WeeksView open(Context context, int yearNo) {
        Intent intent = new Intent(context, WeeksView.class).putExtra("yearNo", yearNo).putExtra("splashViewSize", 40);
        // setup() brings the activity to resumed, so its pager, menu and grid are ready when this
        // returns.
        return Robolectric.buildActivity(WeeksView.class, intent).setup().get();
    }

    /** The 53 boxes of the year on the pager's page. */
    static GridView weeksGrid(WeeksView view) {
        // The pager's current item is the year number, and neighbouring years are also held as
        // fragments, so only the WeeksViewFragment for that year is taken.
        int year = ((ViewPager) view.findViewById(R.id.pager)).getCurrentItem();
        for (Fragment f : view.getSupportFragmentManager().getFragments()) {
            if (f instanceof WeeksViewFragment && ((WeeksViewFragment) f).yearNo == year) {
                return ((WeeksViewFragment) f).gridView;
            }
        }
        throw new AssertionError("no page for year " + year);
    }

    static void tapWeek(GridView grid, int week) {
        // Idling the main looper first lets queued layout work run; the item's view comes from the
        // adapter, and the week serves as both position and id of the click.
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getAdapter().getView(week, null, grid), week, week);
    }

    public static View colour(WeeksView view, int colour) {
        // Palette circles use their colour number as view id inside colors_brush_grid.
        return view.findViewById(R.id.colors_brush_grid).findViewById(colour);
    }

    static Snackbar.SnackbarLayout snackbar(WeeksView view) {
        // Only direct children of the coordinator are searched, and null means no snackbar is
        // showing.
        ViewGroup coordinator = view.findViewById(R.id.coordinatorLayout);
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            if (coordinator.getChildAt(i) instanceof Snackbar.SnackbarLayout) return (Snackbar.SnackbarLayout) coordinator.getChildAt(i);
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theYearTitleShowsInFullAt360dp() {
        // Pager index 41 is titled "Year 42", since the title counts from one.
        WeeksView view = open(context, 41);
        assertEquals("Year 42", view.getSupportActionBar().getTitle().toString());
        assertTrue(TestSupport.titleInFull(view));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void theGridsMarginsScaleOnALowDensityScreen() {
        WeeksView view = open(context, 5);
        // An 80dp top margin on a 120 dpi screen is 80 * 120 / 160 = 60 px, so the margin must
        // scale with density.
        assertEquals(80 * 120 / 160, ((ViewGroup.MarginLayoutParams) view.findViewById(R.id.gridLinearLayout).getLayoutParams()).topMargin);
    }

    @Test
    public void weeksOfAYearOpenNotesTodayAndTheSnapshot() {
        // Location 5 * 53 + 3 = 268 is week 3 of year 5, the box checked for a frame below.
        DataStore.saveNote(context, new NoteData("Moved", "", 5 * 53 + 3, null));
        WeeksView view = open(context, 5);
        ViewPager pager = view.findViewById(R.id.pager);
        // The pager holds 90 years and opens on the requested one.
        assertEquals(90, pager.getAdapter().getCount());
        assertEquals(5, pager.getCurrentItem());
        assertEquals("Year 6", view.getSupportActionBar().getTitle().toString());
        GridView grid = weeksGrid(view);
        assertEquals(53, grid.getAdapter().getCount());
        // A week with a note is framed.
        assertEquals(ContextCompat.getColor(context, R.color.grey),
                ((ColorDrawable) grid.getAdapter().getView(3, null, grid).getBackground()).getColor());
        // A week without a note gets a ColorDrawable of colour 0, so no frame shows.
        assertEquals(0, ((ColorDrawable) grid.getAdapter().getView(4, null, grid).getBackground()).getColor());

        // The swipe hint comes once, 1.5 s after the screen shows.
        assertNull(snackbar(view));
        // Idling for 1600 ms passes the 1.5 s delay, so the snackbar is now present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNotNull(snackbar(view));

        pager.setCurrentItem(6);
        assertEquals("Year 7", view.getSupportActionBar().getTitle().toString());
        // A tap on week 10 of year 6 opens WeekNote with those two numbers as extras.
        tapWeek(weeksGrid(view), 10);
        Intent note = shadowOf(view).getNextStartedActivity();
        assertEquals(WeekNote.class.getName(), note.getComponent().getClassName());
        assertEquals(6, note.getIntExtra("yearNo", -1));
        assertEquals(10, note.getIntExtra("weekNo", -1));

        // The current-week item opens WeekNote on DataStore's current year and week.
        shadowOf(view).clickMenuItem(R.id.action_current_week);
        Intent today = shadowOf(view).getNextStartedActivity();
        assertEquals(DataStore.getCurrentYear(context), today.getIntExtra("yearNo", -1));
        assertEquals(DataStore.getCurrentWeek(context), today.getIntExtra("weekNo", -1));
        // For a birth year of 1990 the year index cannot be below the calendar year minus 1991.
        assertTrue(today.getIntExtra("yearNo", -1) >= Calendar.getInstance().get(Calendar.YEAR) - 1991);

        shadowOf(view).clickMenuItem(R.id.action_snapshot);
        assertEquals(LifeSnapshot.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void brushPaintsWeeksAndSavesThemLocallyAndOnTheUser() throws Exception {
        final WeeksView view = open(context, 3);
        shadowOf(view).clickMenuItem(R.id.colors_brush);
        // The brush item turns on inEditColorMode and shows the palette of 25 circles.
        assertTrue(view.inEditColorMode);
        assertEquals(View.VISIBLE, view.findViewById(R.id.colors_brush_layout).getVisibility());
        assertEquals(25, ((ViewGroup) view.findViewById(R.id.colors_brush_grid)).getChildCount());

        // Once colour 2 is chosen, a tap on week 7 paints it instead of opening a note, so no
        // activity starts.
        colour(view, 2).performClick();
        tapWeek(weeksGrid(view), 7);
        assertNull(shadowOf(view).getNextStartedActivity());
        TestSupport.waitFor("week colour saved", () -> DataStore.loadWeekColors(context)[3][7] == 2);

        // Done leaves brush mode; a tap opens the note again.
        view.actionMode.getMenu().performIdentifierAction(R.id.done_button, 0);
        // After Done, brush mode is off and the palette is hidden again.
        assertFalse(view.inEditColorMode);
        assertEquals(View.GONE, view.findViewById(R.id.colors_brush_layout).getVisibility());
        tapWeek(weeksGrid(view), 7);
        assertEquals(WeekNote.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

        // On the server the colours are one flat array, so year 3, week 7 sits at 3 * 53 + 7 =
        // 166.
        final String id = user.getObjectId();
        TestSupport.waitFor("week colours on the user", () -> {
            JSONObject server = TestSupport.masterCall("GET", "users/" + id, null);
            return server.has("weekColorsArray") && server.getJSONArray("weekColorsArray").getInt(3 * 53 + 7) == 2;
        });
    }

    /** Whether colour c is dimmed in the palette, and whether its tap selects it (else it opens the upgrade screen). */
    private void assertColour(WeeksView view, int c, boolean open) {
        View circle = colour(view, c);
        // Locked colours are drawn at alpha 0.2 and open ones at 1.
        assertEquals("alpha of colour " + c, open ? 1f : .2f, circle.getAlpha(), 0.001f);
        circle.performClick();
        // Tapping an open colour starts nothing; tapping a locked one starts UpgradeViewActivity
        // and leaves selectedColor unchanged.
        Intent next = shadowOf(view).getNextStartedActivity();
        if (open) {
            assertEquals(c, view.selectedColor);
            assertNull(next);
        } else {
            assertEquals(UpgradeViewActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(view.selectedColor != c);
        }
    }

    /**
     * A fresh screen is opened each time, so the palette is built from the user's current flags.
     */
    private WeeksView brush() {
        WeeksView view = open(context, 0);
        shadowOf(view).clickMenuItem(R.id.colors_brush);
        return view;
    }

    @Test
    public void brushLockRules() {
        // With no flags, colours up to 10 are open and 11 is locked.
        WeeksView view = brush();
        assertColour(view, 10, true);
        assertColour(view, 11, false);

        // ColorPack moves the limit to 15, so 16 stays locked.
        user.put("ColorPack", true);
        view = brush();
        assertColour(view, 15, true);
        assertColour(view, 16, false);

        user.put("ColorPack", false);
        // AllColors opens the last colour, 25.
        user.put("AllColors", true);
        assertColour(brush(), 25, true);

        // Premium is the upgrade or a subscription that has not run out.
        user.put("AllColors", false);
        user.put("Upgraded", true);
        // Upgraded alone is enough to open colour 20.
        assertColour(brush(), 20, true);
        user.put("Upgraded", false);
        // An expiry three days ahead keeps the subscription in force; moving it back six days puts
        // it three days in the past, and colour 20 locks again.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, 3);
        user.put("Subscribed", true);
        user.put("subscriptionType", 0);
        user.put("subscriptionExpiry", expiry.getTime());
        assertColour(brush(), 20, true);
        expiry.add(Calendar.DAY_OF_YEAR, -6);
        user.put("subscriptionExpiry", expiry.getTime());
        assertColour(brush(), 20, false);
    }
}
