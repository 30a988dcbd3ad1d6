/*
 * Runs the first-launch tutorial. It asks for a birth date, then moves through numbered
 * IntroFragment pages one step per tap or Continue press, using a short fake-drag animation.
 * counter tracks progress and introCounter is the stored resume point. Pages are built from
 * introCounter up to 16, so pager position p holds page type introCounter + p. The animating and
 * datePickerShowing flags block new advances while a drag runs or the picker is pending. Progress
 * at two steps is written both to SharedPreferences and to the Parse user. finishTutorial seeds
 * the calendar mark arrays and then starts MainActivity.
 */
package com.garvarex.lifecalendar.Intro;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.DatePicker;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.Weeks.WeekNoteViewPager;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class IntroActivity extends AppCompatActivity {
    WeekNoteViewPager pager;
    IntroPagerAdapter pagerAdapter;

    /**
     * Progress count, starting at introCounter. Each advanceCounter call increments it. The value
     * 0 opens the birthday picker, values 1 and 12 are persisted as resume points, and
     * onCreateOptionsMenu hides the skip item outside 1 to 14.
     */
    int counter;
    /**
     * Page type the pager starts from. It is 0 on a first run, otherwise the last persisted resume
     * point or the saved-state value.
     */
    int introCounter;
    /**
     * Marks for 90 years and for 90 years × 53 weeks. finishTutorial rebuilds and stores both; the
     * grid pages read whichever arrays are present when they are built.
     */
    int yearColors[] = new int[90], yearWeekColors[][] = new int[90][53];
    int age;
    int birthDay;
    int birthMonth;
    int birthYear;
    /**
     * Set only on the resume path in onCreate, when the birthday step is already behind the user.
     */
    boolean birthdaySelected;
    ParseUser parseUser;
    /**
     * Checked together with animating before every advance from a tap or the Continue item; while
     * true, neither advances.
     */
    boolean locked;
    /**
     * True while the birthday picker is pending or a fake drag runs. onTouchEvent and Continue
     * ignore input meanwhile.
     */
    boolean animating;
    boolean snackbarShown;
    Snackbar snackbar;
    /**
     * Becomes true once the tutorial snackbar is acknowledged, dismissed or cleared. IntroFragment
     * reads it to decide whether page 0 shows the snackbar again.
     */
    boolean canContinue;
    /**
     * Set by BirthdayPickerDialog while it is open, so advanceCounter at counter 0 does not stack
     * a second picker.
     */
    boolean datePickerShowing;

    /**
     * Null until onCreateOptionsMenu runs, which is why hideSkipButton and showSkipButton check
     * it.
     */
    MenuItem skipMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        if(getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.Life_Calendar);

        parseUser = ParseUser.getCurrentUser();

        // Saved state wins over preferences. It brings back the in-progress counters, the birth
        // date and the age as they were, without recomputing.
        if (savedInstanceState != null) {
            counter = savedInstanceState.getInt("counter");
            introCounter = savedInstanceState.getInt("introCounter");
            birthDay = savedInstanceState.getInt("birthDay");
            birthMonth = savedInstanceState.getInt("birthMonth");
            birthYear = savedInstanceState.getInt("birthYear");
            age = savedInstanceState.getInt("age");
        } else {
            // On a fresh start, the preference holds the last persisted resume point. Any nonzero
            // value means the birthday step is done, so the birth date is reloaded from DataStore
            // and the age recomputed from it.
            SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
            introCounter = preferences.getInt("introCounter", 0);
            counter = introCounter;
            if (introCounter != 0) {
                birthdaySelected = true;
                birthDay = DataStore.getBirthDay(this);
                birthMonth = DataStore.getBirthMonth(this);
                birthYear = DataStore.getBirthYear(this);
                Log.i("IntroActivity", "onCreate: birthday was already selected! year is " + birthYear + " and introCounter is " + introCounter);
                computeAge();
            }
        }

        pager = (WeekNoteViewPager) findViewById(R.id.pager);
        // Must run after the counters are restored, because the page list starts at introCounter.
        setupViewPager(pager);
    }

    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());

        Log.i("IntroActivity", "setupViewPager: starting at " + introCounter);
        // One page per type, up to 16 inclusive. Resuming at 12 gives five pages, types 12 to 16.
        for (int i = introCounter; i <= 16; i++) {
            Log.i("IntroActivity", "setupViewPager: adding fragment with type " + i);
            pagerAdapter.addFragment(IntroFragment.newInstance(i));
        }
        viewPager.setAdapter(pagerAdapter);

        // The fade transformer is installed and paging is turned off on the custom pager. Every
        // page change in this file comes from animateFakeDrag.
        viewPager.setPageTransformer(false, new FadePageTransformer());

        ((WeekNoteViewPager) viewPager).setPagingEnabled(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these back under the same keys.
        outState.putInt("counter", counter);
        outState.putInt("introCounter", introCounter);
        outState.putInt("age", age);
        outState.putInt("birthYear", birthYear);
        outState.putInt("birthMonth", birthMonth);
        outState.putInt("birthDay", birthDay);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with Calligraphy's wrapper before the activity uses it,
        // which can only happen in this hook.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intro_main, menu);
        skipMenuItem = menu.findItem(R.id.action_skip);
        // The skip item is visible only while counter is between 1 and 14.
        if (counter < 1 || counter > 14) skipMenuItem.setVisible(false);
        return true;
    }

    public void hideSkipButton() {
        // The menu may not be inflated yet when a fragment calls this from onCreateView.
        if (skipMenuItem != null) {
            skipMenuItem.setVisible(false);
        }
    }

    public void showSkipButton() {
        if (skipMenuItem != null) {
            skipMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_skip:
                showSkipDialog();
                break;
            case R.id.action_continue:
                // Continue uses the same guard as a screen tap, so a press during a drag or while
                // the picker is pending is dropped.
                if (!locked && !animating) {
                    advanceCounter();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void showSkipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.skip_tutorial));
        builder.setMessage(getString(R.string.sure_you_want_to_skip_tutorial));

        builder.setPositiveButton(getString(R.string.Skip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing false makes finishTutorial record the analytics event as Skipped instead
                // of Completed.
                finishTutorial(false);
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();

        // Button colours are set after show(), since the dialog's buttons only exist once it has
        // been shown.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.accent));
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.black));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("IntroActivity", "onTouch touched!");
        // Only ACTION_UP advances, so one tap is one step. The method returns true for every
        // event, which keeps ACTION_DOWN consumed so the matching ACTION_UP is still delivered
        // here.
        if (!locked && !animating) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                advanceCounter();
            }
        }
        return true;
    }

    public void computeAge() {
        Calendar currentDate = Calendar.getInstance();
        // birthMonth is 1-based while Calendar.MONTH is 0-based, hence the -1 below. Example: born
        // 15 June 1990, today 10 March 2024 gives 34, and MONTH 2 < 5 lowers it to 33. Someone
        // born earlier in the current year keeps 0.
        age = currentDate.get(Calendar.YEAR) - birthYear;
        if (age != 0) {
            if (currentDate.get(Calendar.MONTH) < birthMonth - 1) {
                age--;
            } else if (currentDate.get(Calendar.MONTH) == birthMonth - 1 && currentDate.get(Calendar.DAY_OF_MONTH) < birthDay) {
                age--;
            }
        }
    }

    public void advanceCounter() {
        // At counter 0 the picker is opened and animating stays true, so taps are ignored until
        // onDateSet clears it and calls this method again with counter 1.
        if (counter == 0) {
            if (!datePickerShowing) {
                DialogFragment birthdayPicker = new BirthdayPickerDialog();
                birthdayPicker.setCancelable(false);
                birthdayPicker.show(getSupportFragmentManager(), "datePicker");
            }
            animating = true;
        } else {
            animating = false;
            animateFakeDrag(true);
        }
        // The value stored is the counter before the increment, which is the type of the page the
        // drag lands on. A later launch therefore reopens that page. commit() writes
        // synchronously; saveEventually queues the Parse save.
        if (counter == 1 || counter == 12) {
            parseUser.put("introCounter", counter);
            parseUser.saveEventually();

            SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putInt("introCounter", counter);
            preferencesEditor.commit();
            Log.i("IntroActivity", "updateCounter: saved introCounter with " + counter);
        }
        counter++;
        Log.i("IntroActivity", "updateCounter: counter is now " + counter);
    }

    /**
     * Static nested so the framework can recreate it. It reaches the activity only through
     * getActivity() and writes its fields directly.
     */
    public static class BirthdayPickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            ((IntroActivity) getActivity()).datePickerShowing = true;

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog, this, year, month, day);
            // The transparent window background lets only the Holo dialog's own styling show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The negative button gets an empty label and a listener that does nothing. Together
            // with setCancelable(false) in advanceCounter, the dialog is meant to end by a date
            // being set.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            Calendar configuremin = Calendar.getInstance();
            // The earliest pickable date is 89 years back, which keeps the age within the 90 rows
            // of yearColors.
            configuremin.set(Calendar.YEAR, configuremin.get(Calendar.YEAR) - 89);
            dialog.getDatePicker().setMinDate(configuremin.getTimeInMillis());
            Calendar configuremax = Calendar.getInstance();
            // With the maximum set to now, no future birth date can be chosen, so computeAge never
            // yields a negative age.
            dialog.getDatePicker().setMaxDate(configuremax.getTimeInMillis());

            // configuremax is reused after setMaxDate has already read its millis, so changing it
            // here does not move the bound. It only supplies 1 January 2000 as the date first
            // shown.
            configuremax.set(Calendar.YEAR, 2000);
            configuremax.set(Calendar.MONTH, 0);
            configuremax.set(Calendar.DAY_OF_MONTH, 1);
            dialog.updateDate(configuremax.get(Calendar.YEAR),
                    configuremax.get(Calendar.MONTH),
                    configuremax.get(Calendar.DAY_OF_MONTH));

            dialog.setTitle("");

            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month arrives 0-based and is stored as 1-based. The age must be computed before
            // refreshBirthdayText, because the page-1 text prints it.
            Log.i("DatePicker", "Age received! Year: " + year + " Month: " + (month + 1) + " Day: " + day);
            ((IntroActivity) getActivity()).birthDay = day;
            ((IntroActivity) getActivity()).birthMonth = month + 1;
            ((IntroActivity) getActivity()).birthYear = year;

            // Persisted so that a resumed run reloads the date in onCreate.
            DataStore.saveBirthDate(getActivity(), day, month + 1, year);

            ((IntroActivity) getActivity()).computeAge();

            ((IntroActivity) getActivity()).refreshBirthdayText();
            // Cleared before advancing, so the drag that advanceCounter starts keeps its guard
            // until it ends.
            ((IntroActivity) getActivity()).animating = false;
            ((IntroActivity) getActivity()).advanceCounter();

            ((IntroActivity) getActivity()).datePickerShowing = false;

        }
    }

    public String getBirthdayDayName() {
        Calendar time = Calendar.getInstance();
        // Example: 2000, 1, 1 sets 1 January 2000, a Saturday. The trailing Sunday return only
        // covers a value outside the seven cases.
        time.set(birthYear, birthMonth - 1, birthDay);
        switch (time.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return getString(R.string.Monday);
            case Calendar.TUESDAY:
                return getString(R.string.Tuesday);
            case Calendar.WEDNESDAY:
                return getString(R.string.Wednesday);
            case Calendar.THURSDAY:
                return getString(R.string.Thursday);
            case Calendar.FRIDAY:
                return getString(R.string.Friday);
            case Calendar.SATURDAY:
                return getString(R.string.Saturday);
            case Calendar.SUNDAY:
                return getString(R.string.Sunday);
        }
        return getString(R.string.Sunday);
    }

    public int getMonthsSinceBirth() {
        Calendar currentDate = Calendar.getInstance();
        // Example: age 33, born in June, now March: 396 + (12 − (5 − 2)) = 405 months. In the
        // birth month, the count adds 11 before the birthday and 0 on or after it; computeAge has
        // already lowered the age in the first case.
        int monthsAlive = age * 12;

        if (currentDate.get(Calendar.MONTH) > birthMonth - 1) {
            monthsAlive += currentDate.get(Calendar.MONTH) - (birthMonth - 1);
        } else if (currentDate.get(Calendar.MONTH) < birthMonth - 1) {
            monthsAlive += 12 - (birthMonth - 1 - currentDate.get(Calendar.MONTH));
        } else {
            if (currentDate.get(Calendar.DAY_OF_MONTH) < birthDay) {
                monthsAlive += 11;
            }
        }

        return monthsAlive;
    }

    public void animateFakeDrag(final boolean direction) {
        // The animator runs from 0 to the pager width in 250 ms, so one animation drags exactly
        // one page width.
        ValueAnimator animator = ValueAnimator.ofInt(0, pager.getWidth());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel both clear animating and close the fake drag. This is what
                // re-enables taps after an advance.
                animating = false;
                try {
                    pager.endFakeDrag();
                } catch (Exception e) {
                    Log.e("IntroActivity", "Viewpager Exception while trying to fake drag: " + e.getMessage());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                try {
                    pager.endFakeDrag();
                } catch (Exception e) {
                    Log.e("IntroActivity", "Viewpager Exception while trying to fake drag: " + e.getMessage());
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Keeps the previous animated value for this animator, so each update sends only the
            // delta since the last frame.
            private int lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (int) animation.getAnimatedValue();
                int dragBy = currentValue - lastValue;
                lastValue = currentValue;

                try {
                    // direction true turns the delta negative, which moves content left toward the
                    // next page. Errors from the pager are logged rather than thrown.
                    pager.fakeDragBy(direction ? dragBy * -1 : dragBy);
                } catch (Exception e) {
                    Log.e("IntroActivity", "Viewpager Exception while trying to fake drag: " + e.getMessage());
                }
            }
        });
        animator.setDuration(250);
        // The drag must begin before the animator starts, since update callbacks call fakeDragBy.
        animating = true;
        pager.beginFakeDrag();
        animator.start();
    }

    /**
     * Returns the stored fragment instances in insertion order, so position equals page type minus
     * introCounter.
     */
    class IntroPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        public IntroPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }
    }

    class FadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Pages outside one width are hidden. A page in between is shifted back against its
            // own scroll so both pages stay in place and cross-fade. Example: at 0.5 it is moved
            // by minus half its width and drawn at alpha 0.5.
            if (position <= -1.0F || position >= 1.0F) {
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(0.0F);
            } else if (position == 0.0F) {
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(1.0F);
            } else {
                page.setTranslationX(page.getWidth() * -position);
                page.setAlpha(1.0F - Math.abs(position));
            }
        }
    }

    public void showTutorialSnackbar() {
        // A single 1.5 s countdown delays the hint. Each call starts its own timer and builds a
        // new snackbar.
        new CountDownTimer(1500, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), "Tap anywhere or on the button above to continue.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Pressing OK or any dismissal marks the hint as acknowledged, so
                                // returning to page 0 does not show it again.
                                snackbarShown = false;
                                canContinue = true;
                            }
                        });
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(IntroActivity.this, R.color.black));
                snackbar.show();
                snackbarShown = true;
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        snackbarShown = false;
                        canContinue = true;
                    }
                });
            }
        }.start();
    }

    public void dismissSnackbar() {
        // The flags are updated even when no snackbar was ever made, so leaving page 0 early still
        // counts as acknowledged.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        snackbarShown = false;
        canContinue = true;
    }

    /**
     * Called with true when page 16 becomes visible and with false from the skip dialog. Either
     * way the marks are rebuilt from the current age before MainActivity starts.
     */
    public void finishTutorial(boolean completedTutorial) {
        Log.i("IntroActivity", "finishTutorial: finishing the tutorial!");
        // 6 marks the years already lived, 3 the current one, 0 the ones still ahead
        yearColors = new int[90];
        for (int i = 0; i < 90; i++) {
            // Example: age 33 gives indexes 0 to 32 set to 6, index 33 set to 3, and 34 to 89 set
            // to 0.
            if (i < age) {
                yearColors[i] = 6;
            } else if (i == age) {
                yearColors[i] = 3;
            } else {
                yearColors[i] = 0;
            }
        }

        DataStore.saveYearColors(this, yearColors);

        yearWeekColors = new int[90][53];
        // The last column, index 52, of every year row gets 3; the rest of the new array stays 0.
        for (int i = 0; i < yearWeekColors.length; i++) {
            yearWeekColors[i][52] = 3;
        }
        Log.i("MainActivity", "Attempting to color with BLOOD on year " + DataStore.getCurrentYear(this) + " and week " + DataStore.getCurrentWeek(this));
        // DataStore's current year and week are used directly as row and column indexes.
        yearWeekColors[DataStore.getCurrentYear(this)][DataStore.getCurrentWeek(this)] = 3;

        DataStore.saveWeekColors(this, yearWeekColors);

        // The "intro" flag is set to false both on the Parse user and in local settings.
        parseUser.put("intro", false);
        parseUser.saveEventually();

        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("intro", false);
        preferencesEditor.commit();

        if (completedTutorial) {
            Answers.getInstance().logCustom(new CustomEvent("Tutorial Finished").putCustomAttribute("Status", "Completed"));
        } else {
            Answers.getInstance().logCustom(new CustomEvent("Tutorial Finished").putCustomAttribute("Status", "Skipped"));
        }

        Intent mainIntent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task and removes this activity,
        // so back does not return to the tutorial.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void refreshBirthdayText() {
        // Position 1 is type 1 only when pages start at type 0. This holds here because the picker
        // that calls this opens only at counter 0, which requires introCounter 0.
        IntroFragment introFragment = (IntroFragment) pagerAdapter.getItem(1);
        introFragment.showAgeMessage();
    }

}
