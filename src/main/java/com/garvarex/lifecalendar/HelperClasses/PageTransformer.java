/*
 * Turns each page's offset from the pager's centre into alpha, translation and scale to give a
 * depth effect. The pager calls transformPage for every attached page on each scroll step, with
 * position 0 for the centred page and ±1 for the pages one width away.
 */
package com.garvarex.lifecalendar.HelperClasses;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth transition for the week note pager: the page moving left slides away as usual, the page
 * coming from the right fades in from behind it and grows to full size.
 */
public class PageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) {
            // Off-screen to the left.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // The page moving to the left: the default slide.
            page.setAlpha(1f);
            // The reset is needed because a view that was last drawn on the right keeps the offset
            // and scale from the next branch once it moves left.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 1) {
            // The page coming in: fades in, held in place against the slide, and scaled down
            // between MIN_SCALE and 1.
            page.setAlpha(1 - position);
            // Shifting by the same amount the pager moves it cancels the slide, so the incoming
            // page stays centred behind the outgoing one.
            page.setTranslationX(pageWidth * -position);
            // For example, at position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875; at 1 it is
            // 0.75, and at 0 it is full size.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            // Off-screen to the right.
            page.setAlpha(0f);
        }
    }
}
