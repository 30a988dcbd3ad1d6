/*
 * Shows a calendar as a 90-page ViewPager with one page per year, opened on the year passed in the
 * launching Intent, and keeps the action bar title in step with the page the user swipes to. It
 * also holds a 25-circle color palette that is shown inside a support action mode, where
 * `selectedColor` records the chosen circle and circles above 10 are dimmed or lead to an upgrade
 * screen depending on the unlock flags read from `DataStore`. A swipe hint Snackbar is shown until
 * it has been dismissed once or edit mode is entered. `onCreate` reads the extras and restores
 * saved state; each `onResume` then re-reads unlock flags, rebuilds the palette and reopens edit
 * mode if it was active.
 */
package com.garvarex.lifecalendar.Weeks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garvarex.lifecalendar.Dashboard.LifeSnapshot;
import com.garvarex.lifecalendar.Dashboard.UpgradeViewActivity;
import com.garvarex.lifecalendar.HelperClasses.AppUtils;
import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.HelperClasses.CalendarImageAdapter;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WeeksView extends BaseActivity {
    /**
     * Zero-based index of the displayed year; the title shows it plus one, so 0 becomes "Year 1".
     * Set from the Intent, by the page listener, and also overwritten in `getItem` whenever the
     * pager builds a page fragment.
     */
    int yearNo;
    CalendarImageAdapter weekAdapter;
    MenuItem colorsBrushItem;
    /**
     * Index 1 to 25 of the chosen palette circle, which is also that circle's view id, so
     * `findViewById(selectedColor)` finds the highlighted circle.
     */
    int selectedColor;
    ActionMode actionMode;
    /**
     * Saved across recreation so that `onResume` reopens the action mode and palette.
     */
    boolean inEditColorMode;
    /**
     * Width and height in pixels of each palette circle; 0 when the extra is missing.
     */
    int splashViewSize;
    boolean premiumUnlocked;
    boolean colorPackUnlocked;
    boolean allColorsUnlocked;
    Toast toast;
    /**
     * True once the hint has been dismissed or edit mode was entered; while false, every
     * `onResume` schedules the hint again.
     */
    boolean snackbarAppeared;
    boolean snackbarActive;
    Snackbar snackbar;

    int [][] weekGrid = new int[90][53];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weeks_view);

        weekAdapter = new CalendarImageAdapter (this, 2);

        Intent  weekIntent = getIntent();
        // Missing extras fall back to 0, so a bare Intent opens on the first year.
        yearNo = weekIntent.getIntExtra("yearNo", 0);
        splashViewSize = weekIntent.getIntExtra("splashViewSize", 0);

        if(getSupportActionBar() != null) getSupportActionBar().setTitle( "Year " + (yearNo+1) );

        // Restore the snackbar and color editing state.
        if(savedInstanceState != null) {
            snackbarAppeared = savedInstanceState.getBoolean("snackbarAppeared");
            snackbarActive = savedInstanceState.getBoolean("snackbarActive");
            inEditColorMode = savedInstanceState.getBoolean("inEditColorMode");
            // Key matches the one written in `onSaveInstanceState`.
            selectedColor =  savedInstanceState.getInt("colorSplash");
        } else {
            snackbarActive = false;
            snackbarAppeared = false;
            // Circle 5 is the default: it is drawn with the bordered image and no tint.
            selectedColor = 5;
            inEditColorMode = false;
        }

        if(snackbarActive && !snackbarAppeared) {
            snackbar =  Snackbar.make(findViewById(R.id.coordinatorLayout), "Swipe the screen to quickly change between years.", 10000)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbarActive = false;
                        }
                    });
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            snackbar.show();
            // The flag is set after `show()`; the dismiss callback below clears it and marks the
            // hint as seen so it is not shown again.
            snackbarActive = true;

            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed (Snackbar snackbar, int event) {
                    snackbarActive = false;
                    snackbarAppeared = true;
                }
            });

        }

        ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
        // The adapter must be set before `setCurrentItem`, or there are no pages to jump to.
        pager.setAdapter(new WeeksPagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(yearNo);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int yearNo) {
                WeeksView.this.yearNo = yearNo;
                getSupportActionBar().setTitle( "Year " + (yearNo+1) );
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    protected void onResume() {
        weekAdapter.notifyDataSetChanged();

        // One-shot delay: the interval equals the duration, so `onTick` does nothing useful and
        // `onFinish` runs once 1.5 s after each resume, showing the hint only if it has not yet
        // been seen.
        new CountDownTimer(1500, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!snackbarAppeared) {
                    snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), "Swipe the screen to quickly change between years.", 10000)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    snackbarActive = false;
                                }
                            });
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(WeeksView.this, R.color.black));
                    snackbar.show();
                    snackbarActive = true;

                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            snackbarActive = false;
                            snackbarAppeared = true;
                        }
                    });

                }
            }

        }.start();

        // Re-read on every resume so a purchase made in the upgrade screen takes effect on return;
        // these must be set before `populateColorGrid` reads them.
        colorPackUnlocked = DataStore.isColorPackUnlocked();
        allColorsUnlocked = DataStore.isAllColorsUnlocked();
        premiumUnlocked = DataStore.isPremiumUnlocked();

        populateColorGrid();

        // Restores edit mode after recreation or on return from another screen.
        if (inEditColorMode) enterEditColorMode();

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_weeks_view, menu);

        // Also reassigned when the action mode inflates its own menu.
        colorsBrushItem = menu.findItem(R.id.colors_brush);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case android.R.id.home:
                Intent  launchIntent = new Intent(this, MainActivity.class);
                // `CLEAR_TOP` returns to an existing `MainActivity` instance instead of stacking a
                // new one.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, launchIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            case R.id.colors_brush:
                enterEditColorMode();
                break;

            case R.id.action_snapshot:
                openLifeSnapshot();
                break;

            case R.id.action_current_week:
                openCurrentWeek();
                break;

        }

        // Every item, handled or not, still goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (toast != null) toast.cancel();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("colorSplash", selectedColor);
        outState.putBoolean("inEditColorMode", inEditColorMode);

        // Only the "seen" flag of the hint is stored; `snackbarActive` is not written here.
        outState.putBoolean("snackbarAppeared", snackbarAppeared);
    }

    public void openCurrentWeek(){
        Intent  weekIntent = new Intent(this, WeekNote.class);
        // Uses the current year and week from `DataStore`, not the year on screen.
        weekIntent.putExtra("yearNo", DataStore.getCurrentYear(this));
        weekIntent.putExtra("weekNo", DataStore.getCurrentWeek(this));
        weekIntent.putExtra("splashViewSize", splashViewSize);
        startActivity(weekIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void openLifeSnapshot () {
        Intent  lifeSnapIntent = new Intent(this, LifeSnapshot.class);
        startActivity(lifeSnapIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void openUpgradeView(){
        // Logs an Answers event naming the palette as the source before opening the upgrade
        // screen.
        Answers.getInstance().logCustom(new CustomEvent("Open Upgrade View").putCustomAttribute("From View", "Colors Brush"));

        Intent upgradeIntent = new Intent(this, UpgradeViewActivity.class);
        startActivity(upgradeIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The state adapter drops fragments for pages far off screen and builds new ones through
     * `getItem` when the user swipes back.
     */
    private class WeeksPagerAdapter extends FragmentStatePagerAdapter {
        public WeeksPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            yearNo = position;
            WeeksViewFragment fragment = new WeeksViewFragment();
            fragment.yearNo = yearNo;
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed page count: positions 0 to 89, titled "Year 1" to "Year 90".
            return 90;
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void populateColorGrid () {

        final LinearLayout grid = (LinearLayout) this.findViewById(R.id.colors_brush_grid);
        // Clearing first stops repeated `onResume` calls from stacking duplicate circles.
        grid.removeAllViews();

        for (int i = 1; i <= 25; i++) {
            ImageView colorCircle = createColorCircle(i);
            // The view id equals the palette index so the click handler can read it back with
            // `getId()`.
            colorCircle.setId(i);
            if (i == selectedColor) {
                colorCircle.setBackgroundResource(R.color.lightGrey);
            }
            // Without premium or all colors, circles 11 to 25 are drawn at alpha 0.2. A color pack
            // then restores 11 to 15 to full alpha, so with only the pack, circle 12 is opaque and
            // circle 16 stays dim.
            if (i > 10) {
                if (!premiumUnlocked && !allColorsUnlocked) {
                    colorCircle.setAlpha(.2f);
                }

                if (colorPackUnlocked && i >= 11 && i <= 15) {
                    colorCircle.setAlpha(1f);
                }
            }
            colorCircle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();

                        // Locked range: with only the color pack, a tap on 12 selects it, while 16
                        // opens the upgrade screen. With premium or all colors, every circle falls
                        // through to the plain selection below.
                        if (id > 10 && !premiumUnlocked && !allColorsUnlocked) {
                            if (colorPackUnlocked && id < 16) {
                                // The old circle's highlight is cleared before the new one is
                                // marked, so only one circle shows the grey background.
                                View oldView = grid.findViewById(selectedColor);
                                if (oldView != null)  oldView.setBackgroundResource(android.R.color.transparent);

                                selectedColor = id;
                                v.setBackgroundResource(R.color.lightGrey);
                            } else {
                                openUpgradeView();
                            }
                            return;
                        }

                        View oldView = grid.findViewById(selectedColor);
                        if (oldView != null) oldView.setBackgroundResource(android.R.color.transparent);

                        selectedColor = id;
                        v.setBackgroundResource(R.color.lightGrey);
                }
            });

            grid.addView(colorCircle);
        }
    }

    /**
     * Drives edit mode: it supplies the Done menu, and on exit it resets the flags and hides the
     * palette.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode (ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_edit_color, menu);

            colorsBrushItem = menu.findItem(R.id.colors_brush);

            return true;
        }

        @Override
        public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.done_button:
                    // Action picked, so close the CAB
                    mode.finish();
                    break;

                default:
                    break;
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode (ActionMode mode) {
            // Runs on both Done and Back, so either way edit mode is left and the palette is
            // hidden.
            actionMode = null;
            inEditColorMode = false;
            findViewById(R.id.colors_brush_layout).setVisibility(View.GONE);
        }
    };

    public void enterEditColorMode() {
        // The handle is kept so the mode can be referenced; it is cleared in
        // `onDestroyActionMode`.
        actionMode = startSupportActionMode(actionModeCallback);

        inEditColorMode = true;

        // Entering edit mode also retires the hint for good by marking it as seen.
        if(snackbar != null) snackbar.dismiss();
        snackbarActive = false;
        snackbarAppeared = true;

        findViewById(R.id.colors_brush_layout).setVisibility(View.VISIBLE);
    }

    public ImageView createColorCircle(int i) {
        ImageView colorCircle = new ImageView (this);

        // Sizes are taken directly as pixels from `splashViewSize`.
        colorCircle.setLayoutParams (new LinearLayout.LayoutParams(splashViewSize, splashViewSize));
        colorCircle.setScaleType (ImageView.ScaleType.FIT_CENTER);
        colorCircle.setPadding (4, 4, 4, 4);

        if (i == 5) {
            colorCircle.setImageResource(R.mipmap.year_circle_bordered);
        }  else {
            colorCircle.setImageResource(R.mipmap.year_circle);
        }

        // Starts from no tint so each branch below applies at most one filter.
        colorCircle.clearColorFilter();

        if (i == 1) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.green));
        } else if (i == 2) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.blue));
        } else if (i == 3) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.primaryColor));
        } else if (i == 4) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.purple));
        } else if (i == 5) {
            //default, already set - do nothing
        } else if (i == 6) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.grey));
        }  else if (i == 7) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.yellow));
        }  else if (i == 8) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.orange));
        } else if (i == 9) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.black));
        } else if (i == 10) {
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.pink));
        } else if (i >= 11 && i <= 25) {
            // Circles 11 to 25 get a gradient bitmap built by `AppUtils` from the circle image and
            // the index in place of a flat tint. The cast requires the image resource to load as a
            // `BitmapDrawable`.
            Bitmap bitmap = AppUtils.createGradientBitmap(this, ((BitmapDrawable) colorCircle.getDrawable()).getBitmap(), i);
            colorCircle.setImageDrawable (new BitmapDrawable (getResources(), bitmap));
        } else {
            // Any index outside 1 to 25 falls back to the primary color tint.
            colorCircle.setColorFilter(ContextCompat.getColor(this, R.color.primaryColor));
        }

        return colorCircle;
    }
}
