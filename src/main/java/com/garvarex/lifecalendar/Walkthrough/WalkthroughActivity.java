/*
 * Runs a three-page introduction and closes itself when the user finishes or skips it. setupPager
 * fills the adapter with fragments of types 1, 2 and 3, so page index p shows type p+1. The page
 * listener and nextButton both treat index 2 as the last page, so they must change together if
 * pages are added. Finishing or skipping stores the walkthrough flag in DataStore and then leaves
 * through onBackPressed, which plays the fade animation.
 */
package com.garvarex.lifecalendar.Walkthrough;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WalkthroughActivity extends AppCompatActivity {

	/**
	 * Relabelled by the page listener, so it reads "let's go" only while the last page is shown.
	 */
	Button nextButtonView;
	private ViewPager pager;
    WalkthroughPagerAdapter pagerAdapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkthrough);

        nextButtonView = (Button) findViewById(R.id.next_button);

        pager = (ViewPager) findViewById(R.id.pager);
        setupPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 2 is the third and last fragment added in setupPager.
                if (position == 2) {
                    nextButtonView.setText(R.string.lets_go);
                } else {
                    nextButtonView.setText(R.string.Next);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Bind the circle indicator to the pager
        CirclePageIndicator circleIndicator = (CirclePageIndicator)findViewById(R.id.circle_page_indicator);
        // Bound after setupPager, so the pager already has its adapter and page count when the
        // indicator reads them.
        circleIndicator.setViewPager(pager);

	}

    private void setupPager(ViewPager pager) {

        // The adapter is kept in a field, but the pager holds the same instance through
        // setAdapter.
        pagerAdapter = new WalkthroughPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(WalkthroughFragment.newInstance(1));
        pagerAdapter.addFragment(WalkthroughFragment.newInstance(2));
        pagerAdapter.addFragment(WalkthroughFragment.newInstance(3));
        pager.setAdapter(pagerAdapter);

        // Start on the first page
        pager.setCurrentItem(0);

    }

	
	/**
	 * On the last page (index 2), it stores the flag and finishes through onBackPressed. On any
	 * other page, it smooth-scrolls one page forward, for example from 0 to 1.
	 */
	public void nextButton(View view){
		if (pager.getCurrentItem() == 2) {
			DataStore.setShowWalkthrough(WalkthroughActivity.this, true);
			onBackPressed();
		} else {
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);}
	}

    /**
     * Stores the same flag as finishing the last page, so DataStore cannot tell a skip from a
     * completed walkthrough.
     */
    public void skipButton(View view) {
        DataStore.setShowWalkthrough(WalkthroughActivity.this, true);
        onBackPressed();
    }

    /**
     * Wrap the base context before attaching it
     *
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here lets Calligraphy apply its fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Handle click on home as back button
     *
     * @param item
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	// Fade animation when going back
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed(), so the fade replaces the default exit animation of
		// the closing activity.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

    /**
     * Serves fragments from a list filled before setAdapter. FragmentPagerAdapter keeps fragments
     * it has created in the FragmentManager, so getItem runs only for a page not already held
     * there.
     */
    class WalkthroughPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        WalkthroughPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside the list throws, so getCount must bound every position the pager
            // asks for.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

    }

}
