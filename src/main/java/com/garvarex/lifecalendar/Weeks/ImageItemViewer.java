package com.garvarex.lifecalendar.Weeks;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;

import java.io.File;

/**
 * Full-screen viewer for a note's PNG item. A tap toggles the action bar and controls, and the
 * system bars are hidden shortly after the controls go.
 */
public class ImageItemViewer extends AppCompatActivity implements uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {

	String noteName;
    uk.co.senab.photoview.PhotoViewAttacher photoAttacher;

    int yearNo;
    int weekNo;


	/**
	 * Whether or not the system UI should be auto-hidden after
	 * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
	 */
	private static final boolean AUTO_HIDE = true;

	/**
	 * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
	 * user interaction before hiding the system UI.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

	/** True if the controls are visible. Inverse "immersive mode". */
	private boolean controlsVisible;

	private final Handler handler = new Handler();
	private View fullscreenContent;
	private View controlsView;
	private final Runnable hideRunnable = new Runnable() {
		@SuppressLint("InlinedApi")
		public void run() {
			// Delayed removal of status bar and navigation
			fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    private final Runnable showRunnable = new Runnable() {
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
			controlsView.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable delayedHideRunnable = new Runnable() {
        public void run() {
			hideControls();
        }
    };
    /**
	 * Touch listener to use for in-layout UI controls to delay hiding the
	 * system UI. This is to prevent the jarring behavior of controls going away
	 * while interacting with activity UI.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (AUTO_HIDE) {
				delayHide(AUTO_HIDE_DELAY_MILLIS);
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_item_viewer);

        // Starts visible, so the first hide scheduled in onPostCreate has something to hide.
        controlsVisible = true;
		controlsView = findViewById(R.id.fullscreen_content_controls);

		fullscreenContent = findViewById(R.id.fullscreen_content);

        if (savedInstanceState != null) {
            yearNo = savedInstanceState.getInt("yearNo");
            weekNo = savedInstanceState.getInt("weekNo");
            noteName = savedInstanceState.getString("noteName");

        } else {
            yearNo = getIntent().getIntExtra("yearNo", 0);
            weekNo = getIntent().getIntExtra("weekNo", 0);
            noteName = getIntent().getStringExtra("noteName");
        }

        // With no custom name, index 52 is titled as the birthday note. Other week indexes are
        // zero-based, so weekNo 0 shows "Week 1 Note".
        if (noteName.equals("")) {
            if (weekNo == 52) {
                getSupportActionBar().setTitle("Birthday Note");
            } else {
                getSupportActionBar().setTitle("Week " + (weekNo + 1) + " Note");
            }
        } else {
            getSupportActionBar().setTitle(noteName);
        }

        // A translucent background lets the image show through the action bar.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55000000")));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up the user interaction to manually show or hide the system UI.
		fullscreenContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleControls();
			}
		});

        // setup photo zoom attacher
        photoAttacher = new uk.co.senab.photoview.PhotoViewAttacher((ImageView)fullscreenContent);
        photoAttacher.setOnViewTapListener(this);


        Bundle extras = getIntent().getExtras();
        // The image file comes from the itemKey extra of the intent, never from the saved state.
        String key =  extras != null ? extras.getString("itemKey") : "";
        File imgFile = DataStore.getNoteItemFile(this, key, "png");

        ImageView myImage = (ImageView) fullscreenContent;
        // createFromPath yields null when the file is missing or cannot be decoded, which leaves
        // the view without an image.
        myImage.setImageDrawable(Drawable.createFromPath(imgFile.getPath()));
        photoAttacher.update();

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("yearNo", yearNo);
        outState.putInt("weekNo", weekNo);
        outState.putString("noteName", noteName);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        toggleControls();
    }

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

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
        delayHide(100);
    }

	private void toggleControls() {
		if (controlsVisible) {
			hideControls();
		} else {
			showControls();
		}

	}

	/**
	 * The action bar and controls go at once, and the system bars follow after 300 ms. Any pending
	 * show is cancelled first, so a quick toggle cannot bring the controls back afterwards.
	 */
	private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showRunnable);
        handler.postDelayed(hideRunnable, 300);
    }

	@SuppressLint("InlinedApi")
	private void showControls() {
        fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(showRunnable, 300);
    }

	private void delayHide(int delayMillis) {
        // Only one delayed hide is pending at a time. Each call restarts the countdown, so
        // repeated touches keep the controls up.
        handler.removeCallbacks(delayedHideRunnable);
        handler.postDelayed(delayedHideRunnable, delayMillis);
    }
}
