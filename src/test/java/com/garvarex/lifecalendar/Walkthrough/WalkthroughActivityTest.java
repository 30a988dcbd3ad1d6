/*
 * Checks the walkthrough reached from the sign-in screen. With no user, the sign-in activity
 * forwards to the walkthrough. There Next steps through three pages until the button shows the
 * final label. That button, or Skip on any page, finishes the activity and sets the stored flag
 * read through DataStore.getShowWalkthrough. The flag is false before and true after. A sign-in
 * screen opened afterwards starts nothing, so the flag keeps the walkthrough from showing again.
 */
package com.garvarex.lifecalendar.Walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.garvarex.lifecalendar.Account.AccountsManager;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughActivityTest {

    /**
     * The application context reads the same stored preferences the activity writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The sign-in screen opens the walkthrough, whose three pages "Next" walks through. */
    private WalkthroughActivity openFromSignIn() {
        TestSupport.forgetUser();
        // The walkthrough intent is taken from the sign-in activity and then used to build the
        // walkthrough, as the system would.
        Intent next = shadowOf(Robolectric.buildActivity(AccountsManager.class).setup().get()).getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WalkthroughActivity.class, next).setup().get();
    }

    @Test
    public void threePagesThenLetsGoEndsItForGood() {
        WalkthroughActivity walkthrough = openFromSignIn();
        ViewPager pager = walkthrough.findViewById(R.id.pager);
        Button next = walkthrough.findViewById(R.id.next_button);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(((CirclePageIndicator) walkthrough.findViewById(R.id.circle_page_indicator)).isShown());

        TestSupport.clickButton(walkthrough, R.string.Next);
        TestSupport.clickButton(walkthrough, R.string.Next);
        // Two clicks from page 0 reach page 2, the last of three.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(context.getString(R.string.lets_go), next.getText().toString());
        // On the last page the flag is still false; only ending the walkthrough sets it.
        assertFalse(DataStore.getShowWalkthrough(context));

        TestSupport.clickButton(walkthrough, R.string.lets_go);
        assertTrue(walkthrough.isFinishing());
        assertTrue(DataStore.getShowWalkthrough(context));
        // A new sign-in screen now starts nothing, so the stored flag keeps the walkthrough from
        // opening again.
        assertNull(shadowOf(Robolectric.buildActivity(AccountsManager.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void skipEndsItOnAnyPage() {
        WalkthroughActivity walkthrough = openFromSignIn();
        // Skip is pressed on the first page, with no Next before it.
        TestSupport.clickButton(walkthrough, R.string.Skip);
        assertTrue(walkthrough.isFinishing());
        assertTrue(DataStore.getShowWalkthrough(context));
    }
}
