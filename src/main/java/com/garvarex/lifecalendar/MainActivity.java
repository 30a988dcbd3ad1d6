/*
 * Decides where a launch goes, then shows the grid of years. onCreate first checks the sign-in
 * state and the intro flag, and either one finishes this activity before a layout is set.
 * Otherwise it starts the cloud syncs, shows the subscription-expiry alert when due, sizes the
 * grid and sends taps to WeeksView. onResume refreshes the year colours only if onCreate got far
 * enough to create the adapter. The options menu opens the birthday box, the account dashboard and
 * the settings.
 */
package com.garvarex.lifecalendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garvarex.lifecalendar.Account.AccountsManager;
import com.garvarex.lifecalendar.BirthdayBox.BirthdayBox;
import com.garvarex.lifecalendar.Dashboard.AccountDashboard;
import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.HelperClasses.CalendarImageAdapter;
import com.garvarex.lifecalendar.Intro.IntroActivity;
import com.garvarex.lifecalendar.Settings.SettingsActivity;
import com.garvarex.lifecalendar.Weeks.WeeksView;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher. Without a signed-in user it opens the sign-in screen, while the "intro" setting is
 * true the tutorial; otherwise it shows the 90 years of the calendar, and a tap opens that year's
 * weeks.
 */
public class MainActivity extends BaseActivity {
    GridView gridView;
    CalendarImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish() stops the rest of onCreate from running without a user,
        // so adapter stays null.
        if (ParseUser.getCurrentUser() == null) {
            startActivity(new Intent(this, AccountsManager.class));
            finish();
            return;
        }

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The default is false, so when no value is stored the tutorial is skipped.
        if (settings.getBoolean("intro", false)) {
            startActivity(new Intent(this, IntroActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.Life_Calendar);

        DataStore.syncDeviceInfo();
        DataStore.syncFromCloud(this, 0);
        DataStore.syncBirthdayNotesFromCloud(this, 0);

        // The expiry alert shows once per expired subscription; a running one arms it again.
        if (DataStore.isSubscribed(this)) {
            DataStore.setReceivedExpiryAlert(this, false);
        } else if (DataStore.getDidSubscribe() && !DataStore.getReceivedExpiryAlert(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.subscription_expired)
                    .setMessage(R.string.subscription_expired_message)
                    .setPositiveButton(R.string.OK, null)
                    .create()
                    .show();
            DataStore.setReceivedExpiryAlert(this, true);
        }

        // The grid is a square: the screen less the 16dp paddings, the action bar and status bar.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        TypedArray ta = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // The theme's actionBarSize is returned in pixels, and it falls back to 0 if the theme
        // does not define it.
        int actionBarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();
        int statusBarHeight = 0;
        // The status bar height is a framework dimen looked up by name; if it is not found (id 0),
        // the height counts as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // The 32dp are 16dp on each side. For example, at density 2 on a 1080x1920 screen with a
        // 112px bar and a 48px status bar: width 1080 - 64 = 1016, height 1920 - 112 - 48 - 64 =
        // 1696, so the size is 1016.
        int padding = (int) (32 * displaymetrics.density);
        int width = displaymetrics.widthPixels - padding;
        int height = displaymetrics.heightPixels - actionBarHeight - statusBarHeight - padding;
        // Taking the smaller side keeps the square grid on screen in both orientations.
        int size = Math.min(width, height);

        adapter = new CalendarImageAdapter(this, 1);
        adapter.setYearMarks(DataStore.getYearColors(this));
        // With the birth date the adapter marks the current year while the pointer setting is on.
        adapter.setBirthDate(DataStore.getBirthDay(this), DataStore.getBirthMonth(this), DataStore.getBirthYear(this));
        adapter.setSize(size, size);

        gridView = (GridView) findViewById(R.id.yearsView);
        gridView.setAdapter(adapter);
        gridView.setColumnWidth(adapter.getColumnWidth());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent weeksIntent = new Intent(MainActivity.this, WeeksView.class);
                // The grid position is passed as the year number, so the first cell is year 0.
                weeksIntent.putExtra("yearNo", position);
                // The brush palette's circles take the size of a year circle.
                weeksIntent.putExtra("splashViewSize", adapter.getColumnWidth());
                startActivity(weeksIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Colours may have changed in the weeks view or come in from the cloud.
        if (adapter != null) {
            adapter.setYearMarks(DataStore.getYearColors(this));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Visibility is worked out only when the menu is built, and nothing here rebuilds it.
        menu.findItem(R.id.action_birthday_box).setVisible(DataStore.isBirthdayNear(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_birthday_box:
                intent = new Intent(this, BirthdayBox.class);
                break;
            case R.id.action_account:
                intent = new Intent(this, AccountDashboard.class);
                break;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            // Other ids go to the superclass unchanged.
            default:
                return super.onOptionsItemSelected(item);
        }
        // The three handled items share one launch and the same fade transition.
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font from LifeCalendar to
        // this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
