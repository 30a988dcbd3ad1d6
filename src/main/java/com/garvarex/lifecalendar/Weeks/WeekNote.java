/*
 * Shows the notes of one year as a 53-page pager in which each page position is a week index, with
 * index 52 being the birthday note. The year and starting week come from saved state or from the
 * intent, and a note is found in DataStore by the ID yearNo*53+weekNo. onCreate sets the title and
 * action-bar colour for the first page. Each page change then repeats that lookup and updates
 * weekNo, which onSaveInstanceState stores. applyWeekColor reloads the colour grid from DataStore
 * on every call.
 */
package com.garvarex.lifecalendar.Weeks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.HelperClasses.PageTransformer;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.FontSpan;
import com.garvarex.lifecalendar.data.NoteData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WeekNote extends BaseActivity {

	int yearNo;
	int weekNo;
    int colorSplash;
    int splashViewSize;

    /**
     * Indexed [year][week]. applyWeekColor replaces this array with the one from DataStore, so the
     * allocation here holds only until the first call.
     */
    int colorGrid[][] = new int[90][53];
    MenuItem editMenuItem;
	MenuItem colorsMenuItem;

	public  WeekPagerAdapter pagerAdapter;
	/**
	 * Set by getItem to the most recently built fragment. That can be a neighbouring page rather
	 * than the one on screen, unlike the adapter's getPrimaryFragment.
	 */
	Fragment currentFragment;


	public WeekNoteViewPager viewPager;


    AmazonS3 s3Client;
    boolean isSyncEnabled;
    boolean isFirstRun;
    boolean isLocked;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_week_note);

		// After a recreation, saved state takes precedence over the intent extras.
		if (savedInstanceState != null) {
			yearNo = savedInstanceState.getInt("yearNo");
			weekNo = savedInstanceState.getInt("weekNo");
			colorSplash = savedInstanceState.getInt("colorSplash");
			splashViewSize = savedInstanceState.getInt("splashViewSize");

        } else {
            Intent intent = getIntent();
			yearNo = intent.getIntExtra("yearNo", 0);
            weekNo = intent.getIntExtra("weekNo", 0);
            splashViewSize = intent.getIntExtra("splashViewSize", 0);

		}

		// For example, year 2, week 10 gives 2*53+10 = 116. Using 53 slots per year matches the
		// pager's page count, so IDs from different years never overlap.
		int noteID = ((yearNo * 53) + weekNo);


        // Needs yearNo, so it must come after the reads above.
        applyWeekColor(weekNo);

        colorSplash = 5;


        NoteData note = DataStore.getNote(WeekNote.this, noteID);

        SpannableString noteTitle;
        // An unnamed note gets a default title: weekNo 0 gives "Week 1 Note", and weekNo 52 gives
        // the birthday string.
        if (note.name.equals("")) {
            if (weekNo == 52) {
				noteTitle = new SpannableString(getString(R.string.birthday_note));
            } else {
                noteTitle = new SpannableString("Week " + (weekNo + 1) + " Note");
            }
        } else {
            noteTitle = new SpannableString(note.name);
        }
			// The span covers the whole title. Titles set later in onPageSelected are plain
			// strings without it.
			noteTitle.setSpan(new FontSpan(this, "OpenSans.ttf"), 0, noteTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			getSupportActionBar().setTitle(noteTitle);

        viewPager = (WeekNoteViewPager) findViewById(R.id.pager);

        pagerAdapter = new WeekPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.setPageTransformer(true, new PageTransformer());

        // Called after setAdapter so the page exists. The listener is added afterwards, so this
        // first jump fires no onPageSelected, and the title and colour above cover the first page.
        viewPager.setCurrentItem(weekNo);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// Keeps weekNo on the shown page, so onSaveInstanceState stores the page the user
				// left on.
				weekNo = position;
				Log.i("CurrentPage", "The current page is " + weekNo);

                int noteID = ((yearNo * 53) + weekNo);


                NoteData note = DataStore.getNote(WeekNote.this, noteID);


                if (note.name.equals("")) {
                    if (weekNo == 52) {
                        getSupportActionBar().setTitle("Birthday Note");
                    } else {
                        getSupportActionBar().setTitle("Week " + (weekNo + 1) + " Note");
                    }
                } else {
                    getSupportActionBar().setTitle(note.name);
                }

                applyWeekColor(weekNo);
            }

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		Log.i("WeekNote", "Working with note on year " + yearNo + " and week " + weekNo);

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                this, "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
                Regions.US_EAST_1 // Region
        );

        s3Client = new AmazonS3Client(credentialsProvider);

        // Set the region of the S3 client
        s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));

	}

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so values changed while the activity was paused are picked up.
        isFirstRun = DataStore.getShared();
        isSyncEnabled = DataStore.getUpgraded();
        isLocked = DataStore.getDidSubscribe();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("weekNo", weekNo);
		outState.putInt("yearNo", yearNo);
		outState.putInt("splashViewSize", splashViewSize);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_week_note, menu);
        colorsMenuItem = menu.findItem(R.id.colors_brush);
		editMenuItem =  menu.findItem(R.id.action_edit);
		return true;
	}

	// Fade animation when going back
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	/**
	 * Colour codes 0 and 5 keep the primary colour. Any other code, for example 3, gets the
	 * translucent dark background. Elevation is reset to zero on every call.
	 */
	public void applyWeekColor(int week) {
		colorGrid = DataStore.getWeekColors(WeekNote.this);
		// Throws if yearNo or week falls outside the grid that DataStore returns.
		int weekColor = colorGrid[yearNo][week];

		if (weekColor != 5 && weekColor != 0) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#20000000")));

		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.primaryColor)));

		}

		getSupportActionBar().setElevation(0.0F);
	}


   /**
    * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state,
    * which bounds memory across the 53 pages.
    */
   private class WeekPagerAdapter extends FragmentStatePagerAdapter {
       private Fragment mCurrentFragment;

       public Fragment getPrimaryFragment() {
		   return mCurrentFragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {

			// setPrimaryItem runs repeatedly during paging, so the reference is replaced only when
			// the primary object changes.
			if (getPrimaryFragment() != object) {
				mCurrentFragment = ((Fragment) object);
			}
			super.setPrimaryItem(container, position, object);
		}

		public WeekPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built on every call, with weekNo and yearNo set on its fields
            // before it is returned. The pager also builds the pages beside the current one, so
            // the screen's own weekNo is left to onPageSelected.
            WeekFragment frag = new WeekFragment();
            frag.weekNo = position;
            frag.yearNo = yearNo;
            currentFragment = frag;
            return frag;

        }

        @Override
        public int getCount() {
            // Pages 0 to 52 map one-to-one onto week indexes, with 52 as the birthday note.
            return 53;
        }

    }
}
