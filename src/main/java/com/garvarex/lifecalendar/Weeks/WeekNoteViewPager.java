/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled. While disabled, both touch
 * handlers return false without calling super, so swipes neither scroll nor are intercepted from
 * child views. Both constructors start with paging enabled.
 */
package com.garvarex.lifecalendar.Weeks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WeekNoteViewPager extends ViewPager {


    private boolean pagingEnabled;



    public WeekNoteViewPager(Context context) {
		super(context);
        pagingEnabled = true;


    }

	public WeekNoteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
        pagingEnabled = true;


	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The short-circuit skips super entirely while paging is disabled.
		return this.pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return this.pagingEnabled && super.onInterceptTouchEvent(event);
	}



    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
