/*
 * Starts four local HTTP servers on fixed ports for the whole class, then launches the main
 * activity in two states and saves a PNG of each screen. With no user, the main activity must
 * forward to the sign-in activity and finish. With a signed-up user whose birth date and year
 * colours are stored, it must stay and show a 90-cell year grid. Native graphics mode and the
 * fixed screen qualifiers make the drawings real pixels of the same size on every run.
 */
package com.garvarex.lifecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import com.garvarex.lifecalendar.Account.AccountsManager;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.servers.MailingListServer;
import com.garvarex.lifecalendar.servers.NotebookServer;
import com.garvarex.lifecalendar.servers.SnapshotRenderer;
import com.garvarex.lifecalendar.servers.TwitterProfileServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: brings up the stand-in servers (the Parse server is started by stubs/parse-server/start.sh) and opens the
 * launcher as a fresh install and as a signed-in user, writing what shows to target/start/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    /**
     * These are static because BeforeClass and AfterClass methods are static, and stopping needs
     * the same instances that were started.
     */
    private static MailingListServer mailingList;
    private static TwitterProfileServer twitterProfile;
    private static HttpServer notebook;
    private static HttpServer snapshot;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The port numbers are fixed, so only one run of this class at a time can hold them.
        mailingList = MailingListServer.start(1341);
        twitterProfile = TwitterProfileServer.start(1342);
        notebook = NotebookServer.start(18081);
        snapshot = SnapshotRenderer.start(18082);
    }

    @AfterClass
    public static void stopStandIns() {
        mailingList.stop();
        twitterProfile.stop();
        // For HttpServer, stop(0) waits no time for exchanges still in progress.
        notebook.stop(0);
        snapshot.stop(0);
    }

    /** Draws the activity's window into target/start/[route].png. */
    public static void screenshot(Activity activity, String route) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with this class's qualifiers a
        // full-screen decor is 720 by 1280 pixels (360 by 640 dp at a factor of two).
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start/" + route + ".png");
        // mkdirs creates the folder on first use and does nothing once it exists; its result is
        // not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void freshInstallOpensTheSignInScreen() throws Exception {
        // Logs out and clears in-memory data, so the launch sees no user.
        TestSupport.forgetUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountsManager.class.getName(), next.getComponent().getClassName());
        // The main activity must finish itself so that it does not stay beneath the sign-in
        // screen.
        assertTrue(main.isFinishing());

        // The sign-in screen is built from the forwarded intent itself, as the system would start
        // it.
        screenshot(Robolectric.buildActivity(AccountsManager.class, next).setup().get(), "sign-in");
    }

    @Test
    public void signedInUserPastTheIntroSeesTheYearGrid() throws Exception {
        TestSupport.signUp(15, 3, 1990);
        DataStore.saveBirthDate(RuntimeEnvironment.getApplication(), 15, 3, 1990);
        // Only the first 45 of 90 years get values: years 0 to 19 get 6, years 20 to 44 get i −
        // 19, that is 1 to 25, and the rest stay 0.
        int[] years = new int[90];
        for (int i = 0; i < 45; i++) years[i] = i < 20 ? 6 : i - 19;
        MainActivityTest.storeYearColors(years);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null means the main activity started nothing, so it sent the user neither to sign-in nor
        // to the intro.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(90, ((GridView) main.findViewById(R.id.yearsView)).getAdapter().getCount());

        screenshot(main, "year-grid");
    }
}
