/*
 * Shows that a background note save made with an ended session lands the user on the sign-in
 * screen, signed out. The save runs off the main thread, so the test polls for the started
 * activity.
 */
package com.garvarex.lifecalendar.HelperClasses;

import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garvarex.lifecalendar.Account.AccountsManager;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SessionErrorHandlerTest {

    @Test
    public void expiredSessionLeadsToTheSignInScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ParseUser user = TestSupport.signUp(3, 4, 1990);
        TestSupport.endSession(user);

        // Saved through the application context, not an activity, which is why the test expects a
        // new-task flag.
        DataStore.saveNoteInBackground(app, new NoteData("Trip", "", 3, null), true);
        // Peek leaves the intent in place so the next line can take it.
        waitFor("the sign-in screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountsManager.class.getName(), next.getComponent().getClassName());
        // An activity started from a non-activity context must carry FLAG_ACTIVITY_NEW_TASK, or
        // Android refuses to start it.
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(ParseUser.getCurrentUser());
    }
}
