/*
 * Builds one tutorial page for a type number given by IntroActivity. Types 12 and 13 show a square
 * calendar grid between two texts, type 16 a blank text, and the others a single text. Texts and
 * grid data come from the host IntroActivity's fields and methods, so the page only works attached
 * to that activity. When a page becomes visible, setUserVisibleHint calls back into the activity
 * to show or dismiss the snackbar, hide the skip button or finish the tutorial. The activity calls
 * showAgeMessage on the type-1 page again after a birth date is picked.
 */
package com.garvarex.lifecalendar.Intro;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvarex.lifecalendar.HelperClasses.CalendarImageAdapter;
import com.garvarex.lifecalendar.R;

public class IntroFragment extends Fragment {

    /**
     * pageTextView is set only for text pages, and mainTextView, hintTextView and gridView only
     * for grid types 12 and 13. Each switch case uses the views its layout inflated.
     */
    TextView pageTextView;
    TextView mainTextView;
    TextView hintTextView;
    GridView gridView;

    /**
     * Read from the arguments in onCreateView and used again in setUserVisibleHint.
     */
    int fragmentType;

    public static IntroFragment newInstance(int fragmentType) {
        IntroFragment introFragment = new IntroFragment();
        Bundle bundle = new Bundle();
        // The type travels in the arguments bundle, so a fragment recreated by the framework keeps
        // it.
        bundle.putInt("fragmentType", fragmentType);
        introFragment.setArguments(bundle);
        introFragment.setRetainInstance(false);
        return introFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without the argument the page falls back to type 1.
        fragmentType = getArguments().getInt("fragmentType", 1);

        View rootView;

        Log.i("Intro", "creating fragment of type "+fragmentType);

        //If the layout is all about the grid view
        if (fragmentType > 11 && fragmentType < 14) {
            Log.i("IntroFragment", "onCreateView: set up fragment with type " + fragmentType);
            rootView = inflater.inflate(R.layout.fragment_intro_grid, container, false);

            mainTextView = (TextView) rootView.findViewById(R.id.mainTextView);
            hintTextView = (TextView) rootView.findViewById(R.id.hintTextView);

            gridView = (GridView) rootView.findViewById(R.id.gridview);
            // A tap on the grid drives the pager directly rather than through advanceCounter, so
            // counter is not incremented here. Returning false still lets the grid handle the
            // event.
            gridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    Log.i("Intro", "gridview was touched!");
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((IntroActivity) getActivity()).animateFakeDrag(true);
                    }
                    return false;
                }
            });

            //CALCULATE GRID VIEW SIZE
            ///make the width full width
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((WindowManager) getActivity().getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
            // 32 dp of horizontal room is removed from the full screen width.
            int width = displaymetrics.widthPixels - dpToPx(32);
            int height = displaymetrics.heightPixels;


            ///don't bleed off the bottom of the screen
            TypedArray ta = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            int actionBarHeight = (int) ta.getDimension(0, 0);
            ta.recycle();
            int statusBarHeight = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            // leave room for the texts above and below the grid; portrait keeps more of it
            if (displaymetrics.widthPixels >= displaymetrics.heightPixels) {
                // Example at 160 dpi on 480×800 portrait, assuming a 56 px action bar and 24 px
                // status bar: width 480 − 32 = 448, height 800 − 56 − 24 − 192 = 528.
                height = height - actionBarHeight - statusBarHeight - dpToPx(112);
            } else {
                height = height - actionBarHeight - statusBarHeight - dpToPx(192);
            }

            CalendarImageAdapter calendarAdapter;
            // Type 12 shows the year grid from yearColors. Type 13 shows weeks from
            // yearWeekColors. Both read the activity's arrays as they are when the page is built.
            if (fragmentType == 12) {
                calendarAdapter = new CalendarImageAdapter(getActivity(), 1);
                calendarAdapter.setAnimating(true);
                calendarAdapter.setYearMarks(((IntroActivity) getActivity()).yearColors);
            } else {
                calendarAdapter = new CalendarImageAdapter(getActivity(), 2);
                calendarAdapter.setAnimating(true);
                calendarAdapter.setWeekMarks(((IntroActivity) getActivity()).yearWeekColors);
            }
            // The birth date is copied from the activity when the page is built.
            calendarAdapter.setBirthDate(((IntroActivity) getActivity()).birthDay, ((IntroActivity) getActivity()).birthMonth, ((IntroActivity) getActivity()).birthYear);
            calendarAdapter.setFilterMode(true);
            calendarAdapter.notifyDataSetChanged();

            // The grid is square, sized to the smaller side: 448 × 448 in the example above.
            if (width >= height) {
                calendarAdapter.setSize(height, height);
            } else {
                calendarAdapter.setSize(width, width);
            }

            gridView.setAdapter(calendarAdapter);
            gridView.setColumnWidth(calendarAdapter.getColumnWidth());
            Log.i("IntroActivity", "The gridview's column width is " + calendarAdapter.getColumnWidth() + ", or " + (int) (calendarAdapter.getColumnWidth() / Resources.getSystem().getDisplayMetrics().density) + "dp.");

            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.gridLinearLayout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // The grid container is pinned between the two texts.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.mainTextView);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.hintTextView);
            layout.setLayoutParams(layoutParams);

            gridView.setAdapter(calendarAdapter);
        }

        //Other layouts
        else {
            Log.i("IntroFragment", "onCreateView: set up fragment with type " + fragmentType);
            rootView = inflater.inflate(R.layout.fragment_intro, container, false);
            pageTextView = (TextView) rootView.findViewById(
                    R.id.page_textview);
        }


        switch (fragmentType) {
            case 0:
                pageTextView.setText(R.string.intro_0);
                ((IntroActivity) getActivity()).hideSkipButton();
                break;
            case 1:
                // This reads the age already held by the activity. After a date is picked,
                // refreshBirthdayText calls showAgeMessage again with the new age.
                if (pageTextView != null) showAgeMessage();
                break;
            case 2:
                // totalWeeks counts 4.25 weeks per month. Days are 7 per week and
                // sleep is 8 hours per day. Example: 300 months gives 1275, then 8925 days and
                // 71400 hours.
                int totalWeeks = (int) (((IntroActivity) getActivity()).getMonthsSinceBirth() * 4.25);
                int totalDays = 7 * totalWeeks;
                int totalHours = totalDays * 8;
                // The month, week, day and hour figures are shown only for an age above 0; younger
                // users get the fixed string instead.
                if (((IntroActivity) getActivity()).age > 0) {
                    pageTextView.setText("And did you know that you were born over " + ((IntroActivity) getActivity()).getMonthsSinceBirth() +
                            " months ago? That\u2019s equivalent to about " + totalWeeks +
                            " weeks, or " + totalDays +
                            " days. You\u2019ve probably had like " + totalHours + " hours of sleep by now!");
                } else {
                    pageTextView.setText(R.string.intro_2_2);
                }
                break;
            case 3:
                pageTextView.setText(R.string.intro_3);
                break;
            case 4:
                pageTextView.setText(R.string.intro_4);
                break;
            case 5:
                pageTextView.setText(R.string.intro_5);
                break;
            case 6:
                pageTextView.setText(R.string.intro_6);
                break;
            case 7:
                pageTextView.setText(R.string.intro_7);
                break;
            case 8:
                pageTextView.setText(R.string.intro_8);
                break;
            case 9:
                pageTextView.setText(R.string.intro_9);
                break;
            case 10:
                pageTextView.setText(R.string.intro_10);
                break;
            case 11:
                pageTextView.setText(R.string.intro_11);
                break;
            case 12:
                mainTextView.setText(R.string.intro_12_1);
                hintTextView.setText(R.string.intro_12_2);
                break;
            case 13:
                mainTextView.setText(R.string.intro_13_1);
                hintTextView.setText(R.string.intro_13_2);
                break;
            case 14:
                pageTextView.setText(R.string.intro_14);
                break;
            case 15:
                pageTextView.setText(R.string.intro_15);
                break;
            case 16:
                pageTextView.setText(" ");
                break;
            default:
                // Any type outside 0 to 16 reaches this branch and shows the error string.
                pageTextView.setText(R.string.intro_error);
        }

        // The pager marks its first page visible before the page is attached; its hint runs here.
        if (getUserVisibleHint()) setUserVisibleHint(true);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The activity check skips hints that arrive before the fragment is attached; onCreateView
        // replays the hint once the page exists.
        if (isVisibleToUser && getActivity() != null) {
            if ((fragmentType == 0) && !((IntroActivity) getActivity()).canContinue) { //if it's the first fragment and it hasn't been completed
                ((IntroActivity) getActivity()).showTutorialSnackbar();
            } else {
                ((IntroActivity) getActivity()).dismissSnackbar();
            }

            if (fragmentType == 16) { //this is the final fragment of the tutorial
                ((IntroActivity) getActivity()).finishTutorial(true);
            }

            if (fragmentType == 14) {
                ((IntroActivity) getActivity()).hideSkipButton();
            }
        }
    }

    public int dpToPx(int dp) {
        // Multiplying before dividing keeps integer truncation to one step. Example: 480 dpi and
        // 32 dp give 480 × 32 / 160 = 96 px.
        return getResources().getDisplayMetrics().densityDpi * dp / DisplayMetrics.DENSITY_DEFAULT;
    }

    public void showAgeMessage() {
        ((IntroActivity) getActivity()).showSkipButton();
        pageTextView.setText("Alrighty! So you\u2019re " + ((IntroActivity) getActivity()).age + " years old? That\u2019s cool!" +
                " Did you know that you were born on a " + ((IntroActivity) getActivity()).getBirthdayDayName() + "?");
    }

}
