/*
 * Walks the intro pager from a given saved step, through the birthday picker, page texts, the year
 * grid and skipping. A step ends in the calendar with the intro flag cleared both locally and on
 * the user. newAccount fixes the step through the introCounter preference. Each step goes through
 * next, which taps continue and then lets two seconds of main-looper time pass so page moves and
 * delayed work finish. picker and pick open the date dialog from the first page and answer it.
 * assertOpensMain checks the final launch and flags.
 */
package com.garvarex.lifecalendar.Intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.TextView;

import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new account on this device, its intro at the given step. */
    private ParseUser newAccount(int introCounter) throws Exception {
        ParseUser user = TestSupport.signUp(1, 1, 2000);
        // Set on the user without saving; assertOpensMain later expects the intro to have cleared
        // it on the current user.
        user.put("intro", true);
        context.getSharedPreferences("settings", 0).edit().putBoolean("intro", true).putInt("introCounter", introCounter).commit();
        return user;
    }

    private static void idle() {
        // Two seconds cover the pager's page moves and anything posted with a delay, so the next
        // assertion sees the settled page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void next(IntroActivity intro) {
        shadowOf(intro).clickMenuItem(R.id.action_continue);
        idle();
    }

    private static String pageText(IntroActivity intro) {
        // Reads the text of whichever page the pager currently shows, through the fragment the
        // adapter returns for that position.
        return ((TextView) intro.pagerAdapter.getItem(intro.pager.getCurrentItem()).getView().findViewById(R.id.page_textview)).getText().toString();
    }

    private static DatePickerDialog picker(IntroActivity intro) {
        next(intro);
        DialogFragment fragment = (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("datePicker");
        // The birthday is required, so the dialog must not be dismissable without an answer.
        assertFalse(fragment.isCancelable());
        return (DatePickerDialog) fragment.getDialog();
    }

    private static void pick(DatePickerDialog dialog, Calendar birth) {
        // Calendar months count from 0, the same scheme updateDate uses.
        dialog.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertOpensMain(IntroActivity intro) {
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Exactly these two flags, so the calendar replaces the intro's task and back cannot
        // return to it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertFalse(intro.getSharedPreferences("settings", 0).getBoolean("intro", true));
        assertFalse(ParseUser.getCurrentUser().getBoolean("intro"));
    }

    @Test
    public void theIntroFromTheStartAsksTheBirthdayAndEndsInTheCalendar() throws Exception {
        ParseUser user = newAccount(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), start.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, start).setup().get();
        assertFalse(intro.skipMenuItem.isVisible());

        Calendar birth = Calendar.getInstance();
        // Thirty years and two months back: age 30 and 30 * 12 + 2 = 362 months, as the second
        // page states.
        birth.add(Calendar.YEAR, -30);
        birth.add(Calendar.MONTH, -2);
        pick(picker(intro), birth);
        assertEquals(birth.get(Calendar.YEAR), DataStore.getBirthYear(intro));
        assertEquals(birth.get(Calendar.YEAR), user.getInt("birthYear"));
        // Answering the picker moves the saved step from 0 to 1.
        assertEquals(1, intro.getSharedPreferences("settings", 0).getInt("introCounter", 0));
        assertTrue(pageText(intro).contains("30 years old"));
        assertTrue(pageText(intro).contains(birth.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US)));
        assertTrue(intro.skipMenuItem.isVisible());

        // A second tap while the page moves is ignored.
        shadowOf(intro).clickMenuItem(R.id.action_continue);
        next(intro);
        assertEquals(2, intro.pager.getCurrentItem());
        assertTrue(pageText(intro).contains("over 362 months ago"));

        while (intro.pager.getCurrentItem() < 12) next(intro);
        assertEquals(12, intro.getSharedPreferences("settings", 0).getInt("introCounter", 0));
        GridView years = intro.pagerAdapter.getItem(12).getView().findViewById(R.id.gridview);
        // At age 30, years 0 to 29 are lived, year 30 is current and 31 on are ahead, hence codes
        // 6, 3 and 0 at these positions.
        assertEquals(6, years.getAdapter().getItem(29));
        assertEquals(3, years.getAdapter().getItem(30));
        assertEquals(0, years.getAdapter().getItem(31));

        while (intro.pager.getCurrentItem() < 16) next(intro);
        assertOpensMain(intro);
        TestSupport.waitFor("year colours saved", () -> DataStore.yearColors != null);
        // The codes saved at the end match the ones the grid page showed.
        assertEquals(6, DataStore.getYearColors(intro)[29]);
        assertEquals(3, DataStore.getYearColors(intro)[30]);
        assertEquals(0, DataStore.getYearColors(intro)[31]);
    }

    @Test
    public void aLaterStartResumesAtTheSavedStep() throws Exception {
        // Step 12 is the year-grid page; the birth date must already be stored, since the picker
        // step is skipped.
        newAccount(12);
        DataStore.saveBirthDate(context, 15, 3, 1990);
        ActivityController<IntroActivity> screen = Robolectric.buildActivity(IntroActivity.class).setup();
        // Adapter position 0 already holds the year grid, so the pages begin at the saved step,
        // not at step 0.
        assertNotNull(screen.get().pagerAdapter.getItem(0).getView().findViewById(R.id.gridview));
        // Rotated there: the pages still start at the saved step.
        IntroActivity intro = screen.recreate().get();
        assertTrue(intro.skipMenuItem.isVisible());

        next(intro);
        // Two steps past 12, the skip item is hidden; two more steps end the intro, again at step
        // 16.
        next(intro);
        assertFalse(intro.skipMenuItem.isVisible());
        next(intro);
        next(intro);
        assertOpensMain(intro);
    }

    @Test
    public void skipAsksThenFinishes() throws Exception {
        newAccount(1);
        DataStore.saveBirthDate(context, 15, 3, 1990);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(intro).clickMenuItem(R.id.action_skip);
        // Skip does not finish at once; it first asks through a confirmation dialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.sure_you_want_to_skip_tutorial), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertOpensMain(intro);
    }

    @Test
    public void thePickerSpansEightyNineYearsToTodayAndAnAgeOfZeroHasItsOwnText() throws Exception {
        newAccount(0);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        DatePickerDialog dialog = picker(intro);
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.YEAR, -89);
        // One day's tolerance in milliseconds, since the dialog computes its bounds at a slightly
        // different moment than the test.
        long day = 24 * 3600 * 1000L;
        assertEquals(earliest.getTimeInMillis(), dialog.getDatePicker().getMinDate(), day);
        assertEquals(System.currentTimeMillis(), dialog.getDatePicker().getMaxDate(), day);

        Calendar birth = Calendar.getInstance();
        // Thirty days old gives an age of 0, which gets its own wording on the next page instead
        // of the month count.
        birth.add(Calendar.DAY_OF_MONTH, -30);
        pick(dialog, birth);
        assertTrue(pageText(intro).contains("0 years old"));
        next(intro);
        assertEquals(context.getString(R.string.intro_2_2), pageText(intro));
    }
}
