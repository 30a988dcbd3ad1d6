/*
 * Tests the LifeNotebook export screen, whose single button first reveals the type, selection and
 * title sections one click at a time and then exports. Notes are saved through DataStore by week
 * location. A plain export writes a text file under the notebooks folder and shares it through the
 * app's FileProvider in a chooser. A formatted export fetches a PDF from a local NotebookServer.
 * setUp fixes the birth date so year indexes are known, grants storage permission and empties
 * FileProvider's cache.
 */
package com.garvarex.lifecalendar.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;
import com.garvarex.lifecalendar.servers.NotebookServer;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class LifeNotebookTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetUser();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots in a static cache, but every test has its own files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Granted by default so exports go ahead; the permission test withdraws it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Born 30 years ago on 1 January: the current year index is 30 (29 on New Year's Day).
        app.getSharedPreferences("settings", 0).edit().putInt("birthDay", 1).putInt("birthMonth", 1)
                .putInt("birthYear", Calendar.getInstance().get(Calendar.YEAR) - 30).commit();
    }

    @Test
    public void buttonRevealsSectionsStepByStepAndRotationReplaysThem() {
        ActivityController<LifeNotebook> controller = Robolectric.buildActivity(LifeNotebook.class).setup();
        LifeNotebook activity = controller.get();
        // At first only the button shows; each click reveals the next section.
        assertShown(activity, false, false, false);
        click(activity);
        assertShown(activity, true, false, false);
        click(activity);
        assertShown(activity, true, true, false);

        // Recreating the activity keeps the revealed sections and the button's Next label, and the
        // following click still reveals the title.
        activity = controller.recreate().get();
        assertShown(activity, true, true, false);
        assertEquals("Next", activity.generateButton.getText().toString());
        click(activity);
        assertShown(activity, true, true, true);
    }

    @Test
    public void plainExportWritesSortedNotesToATextFileAndSharesIt() throws Exception {
        DataStore.saveNote(app, new NoteData("Trip", "Went north", 60, new GregorianCalendar(2024, Calendar.MARCH, 15).getTime()));
        // The note at location 7 has neither title nor content and is left out of the file.
        // Location 5 has no title, so its heading becomes Week 5.
        DataStore.saveNote(app, new NoteData("", "Quiet week", 5, null));
        DataStore.saveNote(app, new NoteData("", "", 7, null));
        LifeNotebook activity = toTitle();
        // Turns on the last-edited line, which only Trip gets because the other notes carry no
        // edit time.
        activity.findViewById(R.id.include_last_edit).performClick();
        ((EditText) activity.findViewById(R.id.titleEditText)).setText("My Notes");
        click(activity);

        Intent chooser = waitForShare(activity);
        assertEquals("Save exported notes to...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The space in the title shows as %20 in the content URI, while the file on disk keeps the
        // space.
        assertEquals("content://com.garvarex.lifecalendar.fileprovider/notebooks/My%20Notes.txt",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("text/plain", share.getType());
        // Notes come out sorted by location, 5 before 60, although Trip was saved first.
        assertEquals("My Notes\n\n\n"
                + "Week 5\n\nQuiet week\n\n\n"
                + "Trip\n\nWent north\n\n>> Last Edited Friday Mar 15, 2024\n\n\n",
                read(new File(activity.getFilesDir(), "notebooks/My Notes.txt")));
    }

    @Test
    public void oneYearExportKeepsOnlyThatYearsWeeks() throws Exception {
        for (int location : new int[] {52, 53, 105, 106}) {
            // Two weeks on each side of the year's edges: the year-2 export must keep 53 and 105
            // and drop 52 and 106.
            DataStore.saveNote(app, new NoteData("Week at " + location, "", location, null));
        }
        LifeNotebook activity = toTitle();
        chooseYear(activity, 1);
        // Position 1 is year 2, and the title hint follows the chosen year.
        assertEquals("Year 2 Notes", activity.titleInput.getHint().toString());
        click(activity);

        waitForShare(activity);
        assertEquals("Year 2 Notes\n\n\nWeek at 53\n\n\nWeek at 105\n\n\n",
                read(new File(activity.getFilesDir(), "notebooks/Year 2 Notes.txt")));
    }

    @Test
    public void yearWithoutNotesGivesNoNotesFound() {
        DataStore.saveNote(app, new NoteData("Trip", "", 60, null));
        LifeNotebook activity = toTitle();
        // Position 89 is the last year, 90; the only note, at location 60, lies outside it.
        chooseYear(activity, 89);
        assertEquals("Year 90 Notes", activity.titleInput.getHint().toString());
        click(activity);

        TestSupport.waitFor("the No Notes Found dialog", () -> "No Notes Found".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Nothing is shared when the chosen year has no notes.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storagePermissionIsAskedAndARefusalIsReported() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LifeNotebook activity = toTitle();
        // With the permission denied, the export click requests it instead of writing.
        click(activity);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(23, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Simulates the user refusing the request.
        activity.onRequestPermissionsResult(23, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Notes can't be exported if you won't allow it. :(", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formattedNotebookComesFromTheNotebookServerAsAPdf() throws Exception {
        DataStore.saveNote(app, new NoteData("Trip", "Went north", 60, null));
        DataStore.saveNote(app, new NoteData("", "Quiet week", 5, null));
        // Stopping the server in finally also covers a failed assertion.
        HttpServer server = NotebookServer.start(18081);
        try {
            LifeNotebook activity = Robolectric.buildActivity(LifeNotebook.class).setup().get();
            click(activity);
            // The first click reveals the type choice, formatted is picked, two more clicks reach
            // the title, and the fifth click exports.
            activity.findViewById(R.id.formatted_notes).performClick();
            click(activity);
            click(activity);
            ((EditText) activity.findViewById(R.id.titleEditText)).setText("Our Book");
            click(activity);

            Intent chooser = waitForShare(activity);
            assertEquals("Open notebook with...", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Uri.parse("content://com.garvarex.lifecalendar.fileprovider/notebooks/Notebook.pdf"),
                    share.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("application/pdf", share.getType());
            // The PDF is saved as Notebook.pdf whatever the title. Its text must hold the title,
            // then the notes in location order.
            try (PDDocument pdf = PDDocument.load(new File(activity.getFilesDir(), "notebooks/Notebook.pdf"))) {
                String text = new PDFTextStripper().getText(pdf);
                assertTrue(text, text.matches("(?s)Our Book\\s+Week 5\\s+Quiet week\\s+Trip\\s+Went north\\s*"));
            }

            // With the server gone, the next export fails and the earlier PDF is not shared again.
            server.stop(0);
            // Clearing toasts lets the wait below see only a toast from this failed export.
            ShadowToast.reset();
            click(activity);
            TestSupport.waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals("Something went wrong... Please try again.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    private static void click(LifeNotebook activity) {
        // Idling runs the button's posted work before any assertion.
        activity.generateButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen and reveals every section, so the next click exports. */
    private static LifeNotebook toTitle() {
        LifeNotebook activity = Robolectric.buildActivity(LifeNotebook.class).setup().get();
        click(activity);
        click(activity);
        click(activity);
        return activity;
    }

    /** Picks "one year", checks the spinner's bounds and starting year, and confirms the given position. */
    private static void chooseYear(LifeNotebook activity, int position) {
        activity.findViewById(R.id.radio_year).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = dialog.findViewById(R.id.snapshot_spinner);
        assertEquals(90, spinner.getCount());
        assertEquals(1, spinner.getItemAtPosition(0));
        assertEquals(90, spinner.getItemAtPosition(89));
        // The spinner offers years 1 to 90 and starts on the current year's index, so the default
        // is the present year.
        assertEquals(DataStore.getCurrentYear(activity), spinner.getSelectedItemPosition());
        spinner.setSelection(position);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent waitForShare(LifeNotebook activity) {
        TestSupport.waitFor("the share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The export shares through a chooser; callers read the inner intent from it.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private static void assertShown(LifeNotebook activity, boolean type, boolean selection, boolean title) {
        // The type choice and the last-edit option appear together on the first click.
        assertEquals(type, activity.findViewById(R.id.select_type).getVisibility() == View.VISIBLE);
        assertEquals(type, activity.findViewById(R.id.include_last_edit).getVisibility() == View.VISIBLE);
        assertEquals(selection, activity.findViewById(R.id.select_notes).getVisibility() == View.VISIBLE);
        assertEquals(title, activity.findViewById(R.id.titleEditText).getVisibility() == View.VISIBLE);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
