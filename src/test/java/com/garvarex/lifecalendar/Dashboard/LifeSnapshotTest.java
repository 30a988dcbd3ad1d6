/*
 * Drives the life-snapshot screen end to end against a local HTTP renderer. Each test presses the
 * generate button repeatedly through the click helper: first to choose a type, then to show the
 * title field, then to render. The first test checks the PNG saved to the MediaStore pixel by
 * pixel and the viewer intent that follows. The second test covers the no-network toast, a server
 * error and an answer that is not an image. The setup clears the user and stored colours and fixes
 * a birth date 30 years back, so earlier tests leave nothing behind.
 */
package com.garvarex.lifecalendar.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.servers.SnapshotRenderer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.ToastWithView.class)
public class LifeSnapshotTest {
    /**
     * The exact toast text every failed render must produce, shared by the renderer-stopped check
     * and answerWith.
     */
    private static final String FAILED = "Something went wrong... Please try again.";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.forgetUser();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so saving to the gallery does not stop at a permission request, which
        // the tests could not answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Born on January 1st thirty years ago, so the week grid has a fixed set of lived years to
        // choose from.
        app.getSharedPreferences("settings", 0).edit().putInt("birthDay", 1).putInt("birthMonth", 1)
                .putInt("birthYear", Calendar.getInstance().get(Calendar.YEAR) - 30).commit();
        // Stored colours from an earlier test would otherwise change what the renderer draws.
        DataStore.deleteColors(app);
    }

    @Test
    public void oneYearSnapshotIsRenderedSavedToTheGalleryAndOpened() throws Exception {
        int[][] weeks = new int[90][53];
        // Row 2 is the third year, the one picked below with spinner position 2; row 3 holds a
        // colour outside the chosen year.
        weeks[2][0] = 1;
        weeks[2][52] = 10;
        weeks[3][0] = 9;
        DataStore.saveWeekColors(app, weeks);
        // Saving runs in the background, so rendering before weekColors is set would send no
        // colours.
        TestSupport.waitFor("the week colours saved", () -> DataStore.weekColors != null);
        // The gallery: its first image gets id 1, whose bytes go to a buffer, and a viewer can open it.
        Uri image = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written through the content resolver to this URI land in the buffer, so the PNG
        // can be decoded afterwards.
        shadowOf(app.getContentResolver()).registerOutputStream(image, saved);
        ComponentName viewer = new ComponentName("com.example.gallery", "com.example.gallery.ViewImage");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        // Without an activity answering ACTION_VIEW on content URIs, the activity would have
        // nothing to start after saving.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // The same port answerWith binds, so the activity's request reaches whichever server the
        // test started.
        HttpServer server = SnapshotRenderer.start(18082);
        try {
            LifeSnapshot activity = Robolectric.buildActivity(LifeSnapshot.class).setup().get();
            // The first press only reveals the type choice; the title field stays hidden until a
            // type is chosen.
            click(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.select_type).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.titleEditText).getVisibility());
            activity.findViewById(R.id.radio_year).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            Spinner spinner = dialog.findViewById(R.id.snapshot_spinner);
            spinner.setSelection(2);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // With the year chosen, the second press shows the title field, and the third press
            // renders.
            click(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.titleEditText).getVisibility());
            click(activity);

            TestSupport.waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals("The snapshot was saved to the gallery.", ShadowToast.getTextOfLatestToast());
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(image, view.getData());
            assertEquals("My Year in Colors", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                    .getContentValues().getAsString(MediaStore.Images.Media.TITLE));
            // One cell per week of the third year, coloured by code: green first, pink last, the rest uncoloured.
            Bitmap png = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
            // Fifty-three cells, each followed by a gap, plus one leading gap; the image is a
            // single row, so its height is one cell plus a gap above and below.
            assertEquals(53 * (SnapshotRenderer.CELL + SnapshotRenderer.GAP) + SnapshotRenderer.GAP, png.getWidth());
            assertEquals(SnapshotRenderer.CELL + 2 * SnapshotRenderer.GAP, png.getHeight());
            assertEquals(0xFF4CAF50, png.getPixel(cell(0), cell(0)));
            assertEquals(0xFFF06292, png.getPixel(cell(52), cell(0)));
            assertEquals(0xFFE0E0E0, png.getPixel(cell(1), cell(0)));

            // The renderer is gone for the next try: that is a failure, not the last image saved again.
            server.stop(0);
            // Cleared so the wait below cannot succeed on the earlier success toast.
            ShadowToast.reset();
            click(activity);
            TestSupport.waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops the renderer even when an assertion above fails, so the port is free for the
            // next test.
            server.stop(0);
        }
    }

    @Test
    public void offlineServerErrorsAndUndecodableAnswersAreReported() throws Exception {
        LifeSnapshot activity = Robolectric.buildActivity(LifeSnapshot.class).setup().get();
        // Two presses bring the screen to its rendering step without a type being chosen, so the
        // third press tries to render.
        click(activity);
        click(activity);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the third press stop at the connectivity toast without any
        // request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity);
        assertEquals("Please make sure you're connected to the internet.", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        answerWith(activity, 500, "Rendering failed");
        answerWith(activity, 200, "not an image");
        // None of the failures may open a viewer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Generates the snapshot against a renderer that gives the answer, and expects the failure toast. */
    private static void answerWith(LifeSnapshot activity, int status, String body) throws Exception {
        // A fresh server per answer, bound to the renderer's port, so the activity reaches it
        // instead.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18082), 0);
        server.createContext("/snapshot", exchange -> {
            // The request body is read in full before answering, so the client's upload completes
            // before the response is sent.
            exchange.getRequestBody().readAllBytes();
            // The body strings are ASCII, so their char count equals the byte count written below.
            exchange.sendResponseHeaders(status, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        server.start();
        try {
            ShadowToast.reset();
            click(activity);
            // Waits for the failure text itself, since the request runs off the main thread and
            // another toast may show first.
            TestSupport.waitFor("the failure toast", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop(0);
        }
    }

    private static void click(LifeSnapshot activity) {
        activity.generateButton.performClick();
        // Runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int cell(int index) {
        // Centre of cell number index: skip the leading gap, then index cells with their gaps,
        // then half a cell; for index 0 this is GAP + CELL / 2 on both axes.
        return SnapshotRenderer.GAP + index * (SnapshotRenderer.CELL + SnapshotRenderer.GAP) + SnapshotRenderer.CELL / 2;
    }
}
