/*
 * Tests the calendar's year grid and its toolbar menu for a signed-in user who has finished the
 * intro. Year colour codes go to the user and to local storage before the activity starts. Drawn
 * cells are read back pixel by pixel, and the current-year pointer is read from the cell
 * background. Menu items are checked by the activity they start. The birthday-box item depends on
 * how close the stored birthday is. An expired subscription must be announced on the first start
 * only.
 */
package com.garvarex.lifecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garvarex.lifecalendar.BirthdayBox.BirthdayBox;
import com.garvarex.lifecalendar.Dashboard.AccountDashboard;
import com.garvarex.lifecalendar.Settings.SettingsActivity;
import com.garvarex.lifecalendar.Weeks.WeeksView;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The year grid: a signed-in user past the intro. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores year colours on the user and locally, as the intro's end leaves them. */
    static void storeYearColors(int[] years) throws Exception {
        // The user field takes a list of boxed integers, so the array is copied into one.
        List<Integer> list = new ArrayList<>();
        for (int year : years) list.add(year);
        ParseUser.getCurrentUser().put("yearColorsArray", list);
        ParseUser.getCurrentUser().save();
        DataStore.saveYearColors(RuntimeEnvironment.getApplication(), years);
        // The local save finishes in the background, so callers would otherwise read stale
        // colours.
        TestSupport.waitFor("year colours stored", () -> DataStore.yearColors != null);
    }

    private static int centre(View cell) {
        Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        // The year colour is drawn inside the cell, so the cell is rendered to a bitmap and its
        // middle pixel read.
        cell.draw(new Canvas(bitmap));
        return bitmap.getPixel(cell.getWidth() / 2, cell.getHeight() / 2);
    }

    /** The action bar's menu, as the activity filled it. */
    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
    }

    private static String opens(MainActivity main, int item) {
        menu(main).performIdentifierAction(item, 0);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static int frame(View cell) {
        // The pointer is the cell's background colour; a cell without a background reads as 0.
        return cell.getBackground() == null ? 0 : ((ColorDrawable) cell.getBackground()).getColor();
    }

    @Test
    public void yearsShowTheirColoursAndThePointerAndATapOpensThatYear() throws Exception {
        TestSupport.signUp(20, 6, 1990);
        DataStore.saveBirthDate(context, 20, 6, 1990);
        int[] years = new int[90];
        years[3] = 2;
        years[7] = 6;
        storeYearColors(years);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.yearsView);

        // Code 2 draws blue and code 6 draws grey; the current year's cell carries the accent
        // background, the next year's none.
        assertEquals(ContextCompat.getColor(context, R.color.blue), centre(grid.getChildAt(3)));
        assertEquals(ContextCompat.getColor(context, R.color.grey), centre(grid.getChildAt(7)));
        int current = DataStore.getCurrentYear(context);
        assertEquals(ContextCompat.getColor(context, R.color.accent), frame(grid.getChildAt(current)));
        assertEquals(0, frame(grid.getChildAt(current + 1)));

        grid.performItemClick(grid.getChildAt(7), 7, 7);
        Intent weeks = shadowOf(main).getNextStartedActivity();
        assertEquals(WeeksView.class.getName(), weeks.getComponent().getClassName());
        // The tapped position is passed as the year number, and the cell width as the splash size
        // for the week view.
        assertEquals(7, weeks.getIntExtra("yearNo", -1));
        assertEquals(grid.getChildAt(0).getWidth(), weeks.getIntExtra("splashViewSize", 0));

        // With the pointer setting off, a new start leaves the current year's cell without a
        // background.
        context.getSharedPreferences("settings", 0).edit().putBoolean("showPointer", false).commit();
        grid = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.yearsView);
        assertEquals(0, frame(grid.getChildAt(current)));
    }

    @Test
    public void theMenuReachesAccountSettingsAndTheBirthdayBoxOnlyNearTheBirthday() throws Exception {
        TestSupport.signUp(20, 6, 1990);
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence +1 for saveBirthDate's month; a birthday of today
        // shows the birthday-box item.
        DataStore.saveBirthDate(context, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, 1990);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(menu(main).findItem(R.id.action_birthday_box).isVisible());
        assertEquals(BirthdayBox.class.getName(), opens(main, R.id.action_birthday_box));
        assertEquals(AccountDashboard.class.getName(), opens(main, R.id.action_account));
        assertEquals(SettingsActivity.class.getName(), opens(main, R.id.action_settings));

        // Five days from now is far enough that the item is hidden.
        now.add(Calendar.DAY_OF_MONTH, 5);
        DataStore.saveBirthDate(context, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, 1990);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(menu(main).findItem(R.id.action_birthday_box).isVisible());
    }

    @Test
    public void anExpiredSubscriptionIsToldOnce() throws Exception {
        ParseUser user = TestSupport.signUp(20, 6, 1990);
        Calendar past = Calendar.getInstance();
        // A monthly subscription that ran out two days ago, still marked as active.
        past.add(Calendar.DAY_OF_MONTH, -2);
        user.put("didSubscribe", true);
        user.put("Subscribed", true);
        user.put("subscriptionType", 0);
        user.put("subscriptionExpiry", past.getTime());
        user.save();

        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(context.getString(R.string.subscription_expired_message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The first start marks the subscription as ended on the user.
        assertFalse(user.getBoolean("Subscribed"));

        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With Subscribed already cleared, a second start shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
