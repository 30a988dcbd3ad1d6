/*
 * Guides the user through a stepwise form to export their calendar notes. It then builds the
 * notebook in one of two ways: as a plain text file on the device, or by posting the notes to a
 * web server that returns a PDF. Each press of the main button reveals the next section and lowers
 * layoutLocation from 3 toward 0; at 0 the press checks the storage permission and starts
 * ExportTask. The form's choices live in activity fields that ExportTask reads on its background
 * thread, and the task reports failures through the serverError, localError and noNotesFound
 * flags, which showResult reads and clears on the UI thread. A successful export ends in a share
 * chooser for the written file, served through a FileProvider.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.Settings.SettingsActivity;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity for the notebook export; its state is kept in package-private fields that the inner
 * ExportTask reads and writes directly.
 */
public class LifeNotebook extends BaseActivity {

    /**
     * Kind of notebook: 0 writes a plain text file locally, and 1 asks the server for a PDF.
     * exportNotebook and uploadNotebook only test for 0, so any other value takes the server path.
     */
    int notebookType;
    /**
     * Which notes go into a local export: 0 for every note, 1 for the single year picked in the
     * year dialog. On a fresh start it keeps the Java default of 0.
     */
    int noteSelection;
    /**
     * Step of the setup flow, counting down: 3 before the first press, then 2, 1 and finally 0,
     * where the next press exports instead of revealing more of the form.
     */
    int layoutLocation;
    /**
     * Outcome flags written by the background task, then read and cleared by showResult;
     * noNotesFound is reported instead of the error flags when both are set.
     */
    Boolean serverError;
    Boolean noNotesFound;
    Boolean localError;
    ProgressDialog progressDialog;

    /**
     * Zero-based year index, equal to the spinner position, so year 1 is 0; the notes of that year
     * are the locations from yearNumber*53 up to, but not including, (yearNumber+1)*53.
     */
    int yearNumber;
    /**
     * Title used as the first line of the text file, as its file name and in the server payload;
     * the radio buttons set it as a hint, and onPreExecute replaces it with any typed text.
     */
    String notebookName;
    Boolean includeDates;
    EditText titleInput;
    Button generateButton;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int permissionRequestCode = 23;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_notebook);

        // On recreation, for example after rotation, the form choices and the flow step come back
        // from the bundle; notebookName and the outcome flags are not saved and return to their
        // defaults below.
        if (savedInstanceState != null) {
            notebookType = savedInstanceState.getInt("notebookType");
            noteSelection = savedInstanceState.getInt("noteSelection");
            yearNumber = savedInstanceState.getInt("yearNumber");
            includeDates = savedInstanceState.getBoolean("includeDates");
            layoutLocation = savedInstanceState.getInt("layoutLocation");
        }
        else {
            notebookType = 0; // unformatted notes
            yearNumber = 1;
            includeDates = false;
            layoutLocation = 3;
        }

        serverError = false;
        noNotesFound = false;
        localError = false;
        notebookName = "Exported Notes";
        titleInput = (EditText) findViewById(R.id.titleEditText);
        titleInput.setHint(notebookName);
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds the
        // title EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        generateButton = (Button) findViewById(R.id.generate_notebook);
        // Label for step 3; the transition listener and the restore code below relabel the button
        // as the flow advances.
        generateButton.setText("Setup Notebook");

        // Set the animation length of the layout transitions.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.notebook_layout);
        // Sets the speed of the reveal animations that requestPermission triggers by changing
        // section visibility inside this layout.
        mainLayout.getLayoutTransition().setDuration(200);
        mainLayout.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup transitionParent, View childView, int transitionType) {

            }

            // Runs after each reveal animation, when requestPermission has already lowered
            // layoutLocation. At 2 the first section is showing and the button reads Next; at 0
            // the last section is showing and the button becomes Generate Notebook; at 1 the Next
            // label is kept.
            @Override
            public void endTransition(LayoutTransition transition, ViewGroup transitionParent, View childView, int transitionType) {
                if (layoutLocation == 2) {
                    generateButton.setText("Next");
                }
                else if (layoutLocation == 0) {
                    generateButton.setText("Generate Notebook");
                }
                // Scrolls to the bottom of the scroll view when transition is complete.
                final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // If the device is rotated during the Life Notebook flow, the layout will be redrawn accordingly.
        if (layoutLocation != 3) {
            // The replay relies on each click lowering layoutLocation by one, as requestPermission
            // does while the value is above 0. Example: restored at 1, the loop resets to 3 and
            // clicks twice (3 to 2 to 1), showing the type and selection sections again. A
            // restored 0 takes three clicks and stops before a fourth could start an export.
            int target = layoutLocation;
            layoutLocation = 3;
            while (layoutLocation != target) {
                generateButton.performClick();
            }
            // Update the text of the button so it corresponds to the correct layout.
            if (layoutLocation == 2 || layoutLocation == 1) {
                // Sets the label here as well, which also covers step 1, a step the transition
                // listener leaves unchanged.
                generateButton.setText("Next");
            }
            else if (layoutLocation == 0) {
                generateButton.setText("Generate Notebook");
            }

            // Scrolls to the bottom of the scroll view when it is finished drawing.
            ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
            // Posted so the scroll runs after the view has been laid out; scrolling directly in
            // onCreate would act on a view that has no measured size yet.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same five keys that onCreate reads back; a key that did not match would
        // restore as 0 or false.
        outState.putInt("notebookType", notebookType);
        outState.putInt("noteSelection", noteSelection);
        outState.putInt("yearNumber", yearNumber);
        outState.putBoolean("includeDates", includeDates);
        outState.putInt("layoutLocation", layoutLocation);
    }

    /**
     * Handles every radio button in the form. Each checked choice updates notebookType or
     * noteSelection and resets the title hint to a default that matches that choice; an unchecked
     * view changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.unformatted_notes:
                if (checked) {
                    notebookType = 0;
                    notebookName = "Exported Notes";
                    titleInput.setHint(notebookName);
                }
                break;
            case R.id.formatted_notes:
                if (checked) {
                    notebookType = 1;
                    notebookName = "My Life Notebook";
                    titleInput.setHint(notebookName);
                }
                break;
            // Choosing all years also resets the hint to Exported Notes, whichever notebook type
            // is selected.
            case R.id.radio_years:
                if (checked) {
                    noteSelection = 0;
                    notebookName = "Exported Notes";
                    titleInput.setHint(notebookName);
                }
                break;
            case R.id.radio_year:
                if (checked) {
                    noteSelection = 1;
                    // Prompt user to select a year (1-90)
                    AlertDialog.Builder builder = new AlertDialog.Builder(LifeNotebook.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View alertLayout = inflater.inflate(R.layout.snapshot_year_selector, null);
                    final Spinner yearSelector = (Spinner) alertLayout.findViewById(R.id.snapshot_spinner);
                    // Spinner items are the numbers 1 to 90, so item position p shows year p+1.
                    Integer[] yearsArray = new Integer[90];
                    for (int i = 0; i < 90; i++) {
                        yearsArray[i] = i + 1;
                    }
                    ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, yearsArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    yearSelector.setAdapter(adapter);
                    // Set the selected item in the dropdown to the current year.
                    yearNumber = DataStore.getCurrentYear(LifeNotebook.this);
                    // Both yearNumber and the spinner position take the value from DataStore, so
                    // that value stays in effect if the dialog is closed without pressing OK.
                    yearSelector.setSelection(yearNumber);

                    builder.setView(alertLayout)
                            .setTitle("Select a Year")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stores the position, not the label. Picking year 3 gives
                                    // yearNumber 2, the hint Year 3 Notes, and notes at locations
                                    // 106 to 158 in a local export.
                                    yearNumber = yearSelector.getSelectedItemPosition();
                                    notebookName = "Year " + (yearNumber+1) +  " Notes";
                                    titleInput.setHint(notebookName);
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * Only the include_last_edit box is handled; its state decides whether saveLocalNotebook
     * writes a Last Edited line under each note.
     */
    public void onCheckboxClicked(View view) {
        // Is the button now checked?
        boolean checked = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            case R.id.include_last_edit:
                includeDates = checked;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this screen's request code is handled. An empty grantResults array, which Android
        // returns when the request is interrupted, counts as a refusal and shows the toast.
        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportNotebook();
                } else {
                    Toast toast = Toast.makeText(this, "Notes can't be exported if you won't allow it. :(", Toast.LENGTH_SHORT);
                    // Centres the toast text by reaching into its default view; this relies on the
                    // first child of that view being the message TextView. The same pattern
                    // appears in exportNotebook and showResult.
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setGravity(Gravity.CENTER);
                    toast.show();
                }
                return;

            default:
                break;
        }
    }

    /**
     * Shows a dialog with a single button; onClick runs when OK is pressed, which lets
     * requestPermission ask for the permission only after the rationale has been read.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClick) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClick)
                .create()
                .show();
    }

    // This method is connected with the button that is clicked to confirm the export action.
    public void requestPermission(View view) {
        // Reveal the parts of the layout according to how far the user has progressed in the flow.
        if (layoutLocation == 0) {
            // At step 0 the export needs write access to external storage. If access is already
            // granted, the export starts at once; otherwise the answer arrives in
            // onRequestPermissionsResult, which starts the export on a grant.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // True after an earlier refusal, so the reason is shown first and the actual
                // request is made from the dialog's OK button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageDialog("To export and save your notes, you'll have to allow Life Calendar to access your storage media. " +
                                    "You can always disable this from your device's settings page!",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(LifeNotebook.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                }
            } else {
                exportNotebook();
            }
        }
        else {
            // Steps 3, 2 and 1 each reveal one section: first the type choice and date checkbox,
            // then the note selection, then the title box. The decrement after them moves the flow
            // one step closer to export, and the transition listener then relabels the button.
            if (layoutLocation == 3) {
                TextView typeTextView = (TextView) findViewById(R.id.typeTextView);
                typeTextView.setVisibility(View.VISIBLE);
                RadioGroup typeRadioGroup = (RadioGroup) findViewById(R.id.select_type);
                typeRadioGroup.setVisibility(View.VISIBLE);
                CheckBox lastEditCheckBox = (CheckBox) findViewById(R.id.include_last_edit);
                lastEditCheckBox.setVisibility(View.VISIBLE);
            }
            else if (layoutLocation == 2) {
                TextView selectTextView = (TextView) findViewById(R.id.selectTextView);
                selectTextView.setVisibility(View.VISIBLE);
                RadioGroup selectRadioGroup = (RadioGroup) findViewById(R.id.select_notes);
                selectRadioGroup.setVisibility(View.VISIBLE);
            }
            else if (layoutLocation == 1 ) {
                TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
                titleTextView.setVisibility(View.VISIBLE);
                EditText titleEditText = (EditText) findViewById(R.id.titleEditText);
                titleEditText.setVisibility(View.VISIBLE);
            }
            layoutLocation--;
        }
    }

    // Starts generating the notebook, checking for a connection first when the web server is needed.
    public void exportNotebook() {
        // Web server only necessary for formatted Life Notebook.
        if (!(notebookType == 0) && !isNetworkAvailable()) {
            Toast toast = Toast.makeText(this, "Please make sure you're connected to the internet.", Toast.LENGTH_LONG);
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setGravity(Gravity.CENTER);
            toast.show();
        }
        else {
            // Creates a new task on each call because an AsyncTask can run only once; the three
            // nulls fill the URL parameter, which the task never reads.
            new ExportTask().execute(null, null, null);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so its font settings apply to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a fade; it is called after super so it applies
        // to the finish that super starts.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item, including the up arrow, leads back to SettingsActivity. CLEAR_TOP
        // brings back the existing instance in the back stack instead of adding a new one, and the
        // method always returns true.
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }

    /**
     * Runs the export off the UI thread. onPreExecute shows a blocking progress dialog and fixes
     * the title, doInBackground calls uploadNotebook, and onPostExecute passes control to
     * showResult, which dismisses the dialog and reports the flags.
     */
    private class ExportTask extends AsyncTask<URL, Integer, String> {
        String result;
        private URL url;
        private HttpURLConnection connection;
        InputStream responseStream;

        /**
         * Read from resources when the task object is built, which happens on the UI thread inside
         * exportNotebook.
         */
        String serverUrl = getString(R.string.notebook_server_url);

        @Override
        protected String doInBackground(URL... url) {
            // The URL arguments are not read; uploadNotebook takes the address from serverUrl
            // instead.
            return uploadNotebook(url);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(LifeNotebook.this);
            progressDialog.setMessage("Generating notebook. This might take a little while...");
            // Not cancelable, so the dialog stays up until showResult dismisses it after the
            // background work ends.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // If they changed the title in the box, update the the title of the notebook.
            if (!titleInput.getText().toString().equals("")) {
                // Done here, before the background step, so that saveLocalNotebook, the server
                // payload and showResult all use the same final title.
                notebookName = titleInput.getText().toString();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            handleProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Writes the selected notes as a text file named after notebookName into the app's private
         * notebooks directory, which showResult later shares. Any exception sets localError;
         * finding no notes in the chosen year sets noNotesFound and writes nothing.
         */
        protected void saveLocalNotebook(int selection) {
            try {
                ArrayList<NoteData> notes = DataStore.loadNotes(LifeNotebook.this);
                ArrayList<NoteData> selectedNotes;
                if (selection == 1) {
                    selectedNotes = new ArrayList<>();
                    int notesExported = 0;
                    for (NoteData note : notes) {
                        // Each year takes 53 week slots: yearNumber 0 covers locations 0 to 52,
                        // and yearNumber 1 covers 53 to 105.
                        if (note.location >= yearNumber*53 && note.location < (yearNumber+1)*53) {
                            selectedNotes.add(note);
                            notesExported++;
                        }
                    }
                    // With no note in range the method returns before the directory is cleared, so
                    // any earlier file in it is left in place.
                    if (notesExported == 0) {
                        noNotesFound = true;
                        return;
                    }
                    else {
                        Log.i("LifeNotebook", "Exporting " + notesExported + " notes!");
                    }
                }
                else {
                    // For all years the loaded list itself is sorted below, not a copy.
                    selectedNotes = notes;
                }
                // Save the notebook to a text file.

                File notebooksDirectory = new File(getFilesDir(), "notebooks");
                // Every file already in the directory is deleted first, so only the new notebook
                // remains there; if deletion fails, the error is logged and the export continues.
                notebooksDirectory.mkdirs();
                try {
                    if (notebooksDirectory.isDirectory()){
                        String[] children = notebooksDirectory.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(notebooksDirectory, children[i]).delete();
                            Log.i("LifeNotebook", "Deleted a file!");
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("LifeNotebook", "Exception while deleting files:");
                    Log.e("LifeNotebook", e.getMessage());
                }


                // The file name is taken directly from notebookName. A title the file system
                // rejects as a name makes this line throw, and the outer catch turns that into
                // localError.
                FileOutputStream outputStream = new FileOutputStream(notebooksDirectory + "/" + notebookName + ".txt");
                Log.i("LifeNotebook", "The path to the file should be " + notebooksDirectory + "/" + notebookName + ".txt");
                // The file begins with the title followed by two blank lines.
                String notebookContent = notebookName + "\n" +
                "\n" +
                "\n";

                // Sorts by location in ascending order so notes appear in week order.
                Collections.sort(selectedNotes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareNotes((NoteData)o1, (NoteData)o2);
                    }

                    public int compareNotes(NoteData note1, NoteData note2) {
                        return note1.location - note2.location;
                    }
                });

                // A single Calendar instance, in the device's default time zone, is reused for
                // every note's date.
                Calendar date = Calendar.getInstance();
                for (NoteData note: selectedNotes) {
                    // Notes whose name and content are both empty are skipped entirely. A note
                    // with no name is headed Week followed by its raw location; for example,
                    // location 60 gives Week 60.
                    if (!(note.name.equals("") && note.content.equals(""))){
                        if(note.name.equals("")) {
                            notebookContent += "Week " + note.location + "\n\n";
                        }
                        else {
                            notebookContent += note.name + "\n\n";
                        }
                        if (!note.content.equals("")) {
                            notebookContent += note.content + "\n\n";
                        }
                        // The date line is written only when the checkbox was ticked and the note
                        // has a last edit time.
                        if (includeDates == true && note.lastEdit != null) {
                            date.setTime(note.lastEdit);
                            String day = "";
                            String month = "";

                            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
                            switch (date.get(Calendar.DAY_OF_WEEK)) {
                                case 1:
                                    day = "Sunday";
                                    break;
                                case 2:
                                    day = "Monday";
                                    break;
                                case 3:
                                    day = "Tuesday";
                                    break;
                                case 4:
                                    day = "Wednesday";
                                    break;
                                case 5:
                                    day = "Thursday";
                                    break;
                                case 6:
                                    day = "Friday";
                                    break;
                                case 7:
                                    day = "Saturday";
                                    break;
                            }

                            // MONTH is zero-based: 0 is January and 11 is December.
                            switch (date.get(Calendar.MONTH)) {
                                case 0:
                                    month = "Jan";
                                    break;
                                case 1:
                                    month = "Feb";
                                    break;
                                case 2:
                                    month = "Mar";
                                    break;
                                case 3:
                                    month = "Apr";
                                    break;
                                case 4:
                                    month = "May";
                                    break;
                                case 5:
                                    month = "Jun";
                                    break;
                                case 6:
                                    month = "Jul";
                                    break;
                                case 7:
                                    month = "Aug";
                                    break;
                                case 8:
                                    month = "Sep";
                                    break;
                                case 9:
                                    month = "Oct";
                                    break;
                                case 10:
                                    month = "Nov";
                                    break;
                                case 11:
                                    month = "Dec";
                                    break;
                            }
                            // Produces >> Last Edited, then the weekday name, the short month, the
                            // day of the month, a comma and the four-digit year.
                            notebookContent += ">> Last Edited " + day + " " + month + " " + date.get(Calendar.DAY_OF_MONTH) + ", " + date.get(Calendar.YEAR);
                            notebookContent += "\n\n";
                        }
                    // An extra newline closes each printed note block.
                    notebookContent += "\n";
                    }
                }
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                outputStream.write(notebookContent.getBytes());
                outputStream.close();
            } catch (Exception e) {
                Log.e("LifeNotebook", "Error generating local Life Notebook:");
                Log.e("LifeNotebook", e.getMessage());
                localError = true;
            }
        }

        /**
         * Chooses between the local text export and the server export by notebookType, and records
         * the outcome in the shared flags rather than in the returned string.
         */
        protected String uploadNotebook(URL... urls) {
            String result;

            if (notebookType == 0) {
                saveLocalNotebook(noteSelection);
                // Logs an Answers custom event carrying the notebook type, plus Failed or Success
                // based on the flags saveLocalNotebook has just set.
                Answers.getInstance().logCustom(new CustomEvent("Generate Notebook")
                        .putCustomAttribute("Status", localError || noNotesFound ? "Failed" : "Success")
                        .putCustomAttribute("Type", notebookType));
                // Returns OK whatever happened; showResult decides what to show from the flags.
                result = "OK";
            }
            else {
                try {
                    url = new URL(serverUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    // setDoOutput lets the request carry a body, which the POST below requires.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");

                    ArrayList<NoteData> notes = DataStore.loadNotes(LifeNotebook.this);

                    ArrayList<String> noteNames = new ArrayList<>();
                    ArrayList<String> noteContents = new ArrayList<>();
                    ArrayList<Integer> noteLocations = new ArrayList<>();
                    int[][] weekColors = DataStore.loadWeekColors(LifeNotebook.this);

                    for (NoteData note: notes) {
                        noteNames.add(note.name);
                        noteContents.add(note.content);
                        noteLocations.add(note.location);
                    }

                    // The payload is one Java-serialized list in the order title, type, selection,
                    // notes, week colours. The server must read the same order, and NoteData must
                    // be Serializable for writeObject to succeed.
                    ArrayList<Object> serverData = new ArrayList<Object>();

                    serverData.add(notebookName);
                    serverData.add(notebookType);
                    serverData.add(noteSelection);
                    serverData.add(notes);
                    serverData.add(weekColors);

                    ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
                    out.writeObject(serverData);

                    // Closing the stream completes the request body before getResponseCode waits
                    // for the reply.
                    out.close();

                    // Only an HTTP 200 reply gives a body to save; any other status sets
                    // serverError.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        responseStream = connection.getInputStream();
                    }
                    else {
                        Log.i("HttpURLConnection Reply", "Something went wrong with the server:");
                        Log.i("HttpURLConnection Reply", connection.getErrorStream().toString());
                        serverError = true;
                    }

                    try {
                        File notebooksDirectory = new File(getFilesDir(), "notebooks");
                        notebooksDirectory.mkdirs();
                        FileOutputStream outputStream;
                        if (notebookType == 0) {
                            outputStream = new FileOutputStream(notebooksDirectory + "/exported_notes.txt");
                        } else {
                            // The server output is saved as Notebook.pdf, the same name showResult
                            // shares for non-zero types.
                            outputStream = new FileOutputStream(notebooksDirectory + "/Notebook.pdf");
                        }
                        int bytesRead = -1;
                        byte[] buffer = new byte[1024];
                        // Copies the reply in 1024-byte chunks until read returns no more bytes.
                        while ((bytesRead = responseStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        serverError = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        serverError = true;
                    }
                } catch (Exception e) {
                    // Any other failure while connecting, serializing or reading sets serverError.
                    Log.e("HttpURLConnection", e.toString());
                    serverError = true;
                } finally {
                    // The connection is released whether the request succeeded or failed.
                    connection.disconnect();
                }
                result = this.result;
            }
            return result;
        }

        /**
         * No progress is published, so this method does nothing.
         */
        protected void handleProgress(Integer... progress) {
        }

        protected void showResult(String result) {
            // Any exception from dismissing the dialog is ignored so the outcome is still
            // reported.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // Flags are checked in order: no notes first, then any error, otherwise the file is
            // shared. Each reported flag is cleared so the next export starts without it.
            if (noNotesFound) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LifeNotebook.this);
                builder.setTitle("No Notes Found");
                builder.setMessage("Their are no notes in the selected time range. Create some notes or select another time range.");
                builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss the dialog, do nothing.
                    }
                });
                builder.create().show();
                noNotesFound = false;
            }
            else if (serverError || localError) {
                Toast toast = Toast.makeText(LifeNotebook.this, "Something went wrong... Please try again.", Toast.LENGTH_SHORT);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setGravity(Gravity.CENTER);
                toast.show();
                serverError = false;
                localError = false;
            } else {
                File notebooksDirectory = new File(getFilesDir(),"notebooks");
                File newFile;
                if (notebookType == 0) {
                    // Rebuilds the path that saveLocalNotebook wrote, using the same notebookName.
                    newFile = new File(notebooksDirectory, "/" + notebookName + ".txt");
                }
                else {
                    newFile = new File(notebooksDirectory, "Notebook.pdf");
                }
                // The authority must match a FileProvider declared in the app manifest, and the
                // file must lie in a directory that provider exposes.
                Uri path = FileProvider.getUriForFile(LifeNotebook.this, "com.garvarex.lifecalendar.fileprovider", newFile);
                if (path != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Grants the receiving app read access to the content URI for this share.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setDataAndType(path, getContentResolver().getType(path));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                    if (notebookType == 0) {
                        startActivity(Intent.createChooser(shareIntent, "Save exported notes to..."));
                    }
                    else {
                        startActivity(Intent.createChooser(shareIntent, "Open notebook with..."));
                    }
                }
            }
        }
    }
}
