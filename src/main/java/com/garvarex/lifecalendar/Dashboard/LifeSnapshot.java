/*
 * Walks the user through a three-step form that builds a picture of their life calendar, then
 * posts the stored color data to a server and saves the returned image. layoutLocation counts down
 * from 2 to 0 as the generate button is pressed: each press reveals the next section, and the
 * press at 0 checks storage permission and starts SnapshotTask. The task reads a serialized color
 * array from private storage and sends it with the title and snapshot type as one serialized list.
 * It decodes the reply into snapshotBitmap, which onSnapshotFinished saves to the gallery and
 * opens in a viewer. The type, chosen year and step survive recreation through the saved instance
 * state.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.garvarex.lifecalendar.data.MediaSaver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LifeSnapshot extends BaseActivity {

    /**
     * Sent to the server and passed to MediaSaver.saveImage; holds the chosen type's default until
     * onPreExecute replaces it with any typed text.
     */
    String title;
    /**
     * Zero-based spinner position of the chosen year, used to pick one row of the week array when
     * snapshotType is 1.
     */
    int yearNumber;
    /**
     * Form step: 2 at the start, lowered by one on each button press until 0, where the next press
     * checks permission and generates.
     */
    int layoutLocation;
    /**
     * 0 for colorful years, 1 for a single year, 2 for all weeks; it chooses both which file is
     * read and how the data is shaped.
     */
    int snapshotType;
    ProgressDialog progressDialog;
    Boolean pending;
    /**
     * Set on the background thread by uploadSnapshot, then read and cleared on the UI thread in
     * onSnapshotFinished.
     */
    Boolean hasError;
    /**
     * Matched in onRequestPermissionsResult to recognise the storage request.
     */
    final int permissionRequestCode = 23;
    /**
     * Written on the background thread and read in onSnapshotFinished after the task completes.
     */
    Bitmap snapshotBitmap;
    EditText titleEditText;
    Button generateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_life_snapshot);

        // Restores the type, year and step under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            snapshotType = savedInstanceState.getInt("snapshotType");
            yearNumber = savedInstanceState.getInt("yearNumber");
            layoutLocation = savedInstanceState.getInt("layoutLocation");
        } else {
            snapshotType = 0;
            yearNumber = 1;
            layoutLocation = 2;
        }

        hasError = false;
        pending = false;
        title = "My Life in Colorful Years";
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        generateButton = (Button) this.findViewById(R.id.generate_snapshot);
        // Starting label; endTransition and the restore block below replace it once the step
        // moves.
        generateButton.setText("Setup Snapshot");

        //This listener is here to keep the ScrollView scrolled down when the layout changed through layout transitions.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.snapshot_layout);
        mainLayout.getLayoutTransition().setDuration(200);
        mainLayout.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                //This is for determining a more appropriate title for the button
                if (layoutLocation == 1) {
                    generateButton.setText("Next");
                } else if (layoutLocation == 0) {
                    generateButton.setText("Generate Snapshot");
                }
                ((ScrollView) findViewById(R.id.scroll)).fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        //If the activity is recreated
        if (layoutLocation != 2) {
            // Replays the button presses from step 2 so each hidden section is shown again the way
            // a user reveals it. The loop ends only when a click moves layoutLocation to the saved
            // step, as requestPermission does by lowering it once per press.
            int target = layoutLocation;
            layoutLocation = 2;
            while (layoutLocation != target) {
                generateButton.performClick();
            }

            // Same labels as endTransition, set here as well so the restored step shows the
            // matching label.
            if (layoutLocation == 1) {
                generateButton.setText("Next");
            } else if (layoutLocation == 0) {
                generateButton.setText("Generate Snapshot");
            }

            ((ScrollView) findViewById(R.id.scroll)).post(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) findViewById(R.id.scroll)).fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("snapshotType", snapshotType);
        savedInstanceState.putInt("yearNumber", yearNumber);
        savedInstanceState.putInt("layoutLocation", layoutLocation);
    }

    /**
     * Shared handler for the three type radio buttons; it sets snapshotType and the default title,
     * which also becomes the title field's hint.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radio_years:
                if (checked) {
                    snapshotType = 0;
                    title = "My Life in Colorful Years";
                    titleEditText.setHint(title);
                }
                break;
            case R.id.radio_year:
                if (checked) {
                    snapshotType = 1;
                    title = "My Year in Colors";
                    titleEditText.setHint(title);

                    AlertDialog.Builder builder = new AlertDialog.Builder(LifeSnapshot.this);
                    // Get the layout inflater
                    LayoutInflater inflater = getLayoutInflater();
                    View alertLayout = inflater.inflate(R.layout.snapshot_year_selector, null);

                    final Spinner yearSpinner = (Spinner) alertLayout.findViewById(R.id.snapshot_spinner);
                    // Labels 1 to 90 sit at positions 0 to 89, so a label is always one more than
                    // the position stored in yearNumber.
                    Integer[] items = new Integer[90];
                    for (int i = 0; i < 90; i++) {
                        items[i] = i + 1;
                    }
                    ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    yearSpinner.setAdapter(adapter);
                    // setSelection takes a position, so a stored value of 4 highlights the label
                    // 5. If the dialog is dismissed without OK, yearNumber keeps this value.
                    yearNumber = DataStore.getCurrentYear(LifeSnapshot.this);
                    yearSpinner.setSelection(yearNumber);

                    // Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    builder.setView(alertLayout)
                            .setTitle("Select a Year")
                                    // Add action buttons
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Stores the position, not the label: picking 5 stores 4,
                                    // which later selects week[4].
                                    yearNumber = yearSpinner.getSelectedItemPosition();
                                }
                            });
                    builder.create().show();
                }
                break;
            case R.id.radio_weeks:
                if (checked) {
                    snapshotType = 2;
                    title = "My Life in Weeks";
                    titleEditText.setHint(title);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted from the prompt, so generation starts without another
                    // button press.
                    generateSnapshot();
                } else {
                    Toast toast = Toast.makeText(LifeSnapshot.this, "A snapshot can't be saved if you won't allow it. :(", Toast.LENGTH_SHORT);
                    ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                    toast.show();
                }
            }
        }
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .create()
                .show();
    }

    /**
     * Handler for the generate button. At steps 2 and 1 it reveals the next form section and steps
     * down; at step 0 it makes sure write access to external storage is held before generating,
     * first showing an explanation when the system says one is due.
     */
    public void requestPermission(View v) {
        if (layoutLocation == 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageDialog("To generate and save snapshots, you'll have to allow Life Calendar to access your storage media. You can always disable this from your device's settings page!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(LifeSnapshot.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                }
            } else {
                generateSnapshot();
            }
        } else {
            // Step 2 reveals the type choice, step 1 the title field; the visibility change starts
            // the layout transition whose end updates the label.
            if (layoutLocation == 2) {
                (findViewById(R.id.typeTextView)).setVisibility(View.VISIBLE);
                (findViewById(R.id.select_type)).setVisibility(View.VISIBLE);
            } else if (layoutLocation == 1) {
                (findViewById(R.id.titleTextView)).setVisibility(View.VISIBLE);
                (findViewById(R.id.titleEditText)).setVisibility(View.VISIBLE);
            }
            // Lowered after the reveal, so endTransition sees the new step.
            layoutLocation--;
        }
    }

    /**
     * Checks connectivity first, since SnapshotTask needs the network; offline, only a toast is
     * shown.
     */
    public void generateSnapshot() {
        if (!(isOnline())) {
            Toast offlineAlert = Toast.makeText(LifeSnapshot.this, "Please make sure you're connected to the internet.", Toast.LENGTH_LONG);
            ((TextView) ((ViewGroup) offlineAlert.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
            offlineAlert.show();
        } else {
            // The URL arguments are ignored; uploadSnapshot builds its own URL from the string
            // resource.
            new SnapshotTask().execute(null, null, null);
        }
    }

    /**
     * Runs the upload on a background thread between a blocking progress dialog and the result
     * handling. Its result is the first line of a server error body, or null after a success or an
     * exception.
     */
    private class SnapshotTask extends AsyncTask<URL, Integer, String> {
        /**
         * Read when the task object is constructed, which happens on the UI thread in
         * generateSnapshot.
         */
        String snapshotUrl = getString(R.string.snapshot_server_url);
        String result;
        InputStream inputStream;
        private URL url;
        private HttpURLConnection connection;

        @Override
        protected String doInBackground(URL... urls) {
            uploadSnapshot(urls);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(LifeSnapshot.this);
            progressDialog.setMessage("Generating snapshot. This might take a little while...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // An empty field keeps the type's default title.
            if (!(titleEditText.getText().toString().equals("")))
                title = titleEditText.getText().toString();
        }

        @Override
        protected void onPostExecute(String result) {
            //Notify the user that the snapshot is ready
            onSnapshotFinished(result);
        }

        protected String uploadSnapshot(URL... urls) {
            try {
                url = new URL(snapshotUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // The request body is Java serialization, so the server must read it as serialized
                // objects in the same format.
                ObjectOutputStream oos = new ObjectOutputStream((connection.getOutputStream()));
                int[] data;
                if (snapshotType == 0) {
                    // Years mode sends the stored one-dimensional array as is.
                    FileInputStream fis = openFileInput("yearColorsArray");
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    data = (int[]) ois.readObject();
                    ois.close();
                } else if (snapshotType == 1) {
                    FileInputStream fis = openFileInput("weekColorsArray");
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    int[][] week = (int[][]) ois.readObject();
                    ois.close();
                    // Year mode sends one row of the two-dimensional week array, chosen by the
                    // zero-based yearNumber.
                    data = week[yearNumber];
                } else {
                    FileInputStream fis = openFileInput("weekColorsArray");
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    int[][] week = (int[][]) ois.readObject();
                    ois.close();
                    // Flattens 90 rows of 53 weeks in row-major order: week j of year i lands at
                    // i*53+j, so year 2, week 5 goes to index 111.
                    data = new int[53 * 90];
                    for (int i = 0; i < 90; i++) {
                        for (int j = 0; j < 53; j++) {
                            data[(i * 53) + j] = week[i][j];
                        }
                    }
                }

                // Order matters to the reader: title, then the type boxed as an Integer, then the
                // int array.
                ArrayList requestData = new ArrayList();
                requestData.add(title);
                requestData.add(snapshotType);
                requestData.add(data);
                oos.writeObject(requestData);

                oos.close();

                // Only 200 counts as success; any other code takes the error path.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream responseStream = new BufferedInputStream(connection.getInputStream());
                    // decodeStream returns null when the bytes are not an image, which
                    // onSnapshotFinished reports as a failure.
                    snapshotBitmap = BitmapFactory.decodeStream(responseStream);
                    Answers.getInstance().logCustom(new CustomEvent("Generate Snapshot")
                            .putCustomAttribute("Status", "Success")
                            .putCustomAttribute("Type", snapshotType));
                } else {
                    Log.i("HttpURLConnection Reply", "Something went wrong with the server. (Error code " + connection.getResponseCode() + ")");
                    hasError = true;
                    // The first line of the error body becomes result, which is logged and
                    // attached to the failure event.
                    inputStream = connection.getErrorStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    result = bufferedReader.readLine();
                    Log.i("HttpURLConnection Reply", result + "\n");
                    bufferedReader.close();

                    Answers.getInstance().logCustom(new CustomEvent("Generate Snapshot")
                            .putCustomAttribute("Status", "Failed")
                            .putCustomAttribute("Error", result));
                }
            } catch (Exception e) {
                // Reported as an error, so a bitmap from an earlier run is not saved again.
                hasError = true;
                Log.e("GenerateSnapshot", "Exception: " + e.getMessage());
            } finally {
                connection.disconnect();
            }
            return result;
        }

        /**
         * Runs on the UI thread via onPostExecute. It dismisses the dialog, then either reports an
         * error or saves the bitmap and opens it.
         */
        protected void onSnapshotFinished(String result) {
            try {
                // Failures while dismissing are ignored so the outcome is still reported.
                progressDialog.dismiss();
                Log.i("LifeSnapshot", "Progress Dialog dismissed!");
            } catch (Exception e) {

            }

            if (hasError) {
                Toast serverError = Toast.makeText(LifeSnapshot.this, "Something went wrong... Please try again.", Toast.LENGTH_SHORT);
                ((TextView) ((ViewGroup) serverError.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                serverError.show();
                // Cleared only on this path so the next run starts without a stale error.
                hasError = false;
            } else {
                //Save the snapshot in the external storage
                if (snapshotBitmap == null) {
                    Toast bitmapError = Toast.makeText(LifeSnapshot.this, "Something went wrong... Please try again.", Toast.LENGTH_SHORT);
                    ((TextView) ((ViewGroup) bitmapError.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                    bitmapError.show();
                } else {
                    // A null Uri is treated as a failed save and reported by the else branch.
                    Uri bitmapUri = MediaSaver.saveImage(getContentResolver(), snapshotBitmap, title, "");
                    if (bitmapUri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, bitmapUri);
                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> viewers = packageManager.queryIntentActivities(intent, 0);

                        // Starts the viewer only when some activity can handle the image; the
                        // success toast shows either way.
                        boolean isIntentSafe = viewers.size() > 0;
                        if (isIntentSafe) {
                            startActivity(intent);
                        }

                        Toast saveSuccess = Toast.makeText(LifeSnapshot.this, "The snapshot was saved to the gallery.", Toast.LENGTH_SHORT);
                        ((TextView) ((ViewGroup) saveSuccess.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                        saveSuccess.show();
                    } else {
                        Toast saveError = Toast.makeText(LifeSnapshot.this, "Something went wrong... Please try again.", Toast.LENGTH_SHORT);
                        ((TextView) ((ViewGroup) saveError.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                        saveError.show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Fade animation on leaving, matching the one used by up navigation below.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home button, returns to SettingsActivity; the id is not
        // checked.
        int id = item.getItemId();

        Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
        // Clears any activities above an existing SettingsActivity so navigation returns to it
        // rather than stacking a new copy.
        settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(LifeSnapshot.this, settings);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its custom fonts apply to views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * True only when there is an active network that reports itself connected; a missing network
     * counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
