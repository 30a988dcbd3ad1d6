/*
 * Runs the login screen. Both the login button and the Done key on the password field go through
 * LoginButton. LoginButton checks the connection, then the email, then the password, logs out any
 * current Parse user and calls logIn. On success, logIn replaces the local data with the account's
 * cloud copy: it clears the stored notes and colors, rebuilds the color grids from flat lists on
 * the user, saves the birth date, starts the cloud syncs, reschedules the alarms and writes
 * settings. It then starts MainActivity in a fresh task. Any failure shows a single dialog. Two
 * further handlers open ForgotPassword and CreateAccount.
 */
package com.garvarex.lifecalendar.Account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.Alarms.AlarmScheduler;
import com.garvarex.lifecalendar.HelperClasses.AppUtils;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import java.util.ArrayList;
import java.util.List;

/*
    LoginForm.java
    Manages the Login activity
 */
public class LoginForm extends AppCompatActivity {

    //declares class variables
    int[] yearColors = new int[90];
    /**
     * 90 rows of 53, filled row by row from a flat 4770-entry list on the user (90 × 53 = 4770).
     */
    int[][] weekColors = new int[90][53];
    /**
     * Same single-toast pattern: each new message cancels the one before it.
     */
    Toast toast;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_form);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Login");
        }

        EditText editText = (EditText) findViewById(R.id.PasswordEditText);
        // Only IME_ACTION_DONE is handled here; any other action returns false and gets the
        // default handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // null is safe to pass because LoginButton never reads its View argument.
                    LoginButton(null);
                    handled = true;
                }
                return handled;
            }
        });
    }

    //Handles back button callback to reset activity hierarchy
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Up goes to AccountsManager, and CLEAR_TOP drops this screen and any screens
                // above it.
                Intent intent = new Intent(this, AccountsManager.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        }
        return true;
    }

    //checks whether user entered a valid email and password. If etiher are unfilled, or there is no
    //network activity, a toast is displayed with the appropriate message
    public void LoginButton(View v) {
        if (!AppUtils.isNetworkAvailable(this)) {
            if(toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, "Please make sure you have an active internet connection.", Toast.LENGTH_LONG);
            ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
            toast.show();
        } else {
            EditText Login = (EditText) findViewById(R.id.LoginEditText);
            EditText Password = (EditText) findViewById(R.id.PasswordEditText);
            String passwordText = Password.getText().toString();
            String loginText = Login.getText().toString();
            // The email is checked before the password, so at most one message is shown per tap.
            if (loginText.matches("")) {
                if(toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, "Please enter a valid email to login.", Toast.LENGTH_LONG);
                ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                toast.show();
            } else if (passwordText.matches("")) {
                if(toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, "Please enter your password to login.", Toast.LENGTH_LONG);
                ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                toast.show();
            } else {
                // Any existing session is ended before the new login, so a failed login leaves no
                // user signed in.
                if(ParseUser.getCurrentUser() != null) {
                    ParseUser.logOut();
                }
                logIn(loginText, passwordText);
            }
        }
    }

    public void logIn(String username, String password) {
        // Non-cancelable, so the form can't be submitted again while the login request is running.
        final ProgressDialog progressDialog = new ProgressDialog(LoginForm.this);
        progressDialog.setMessage("Logging in...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                progressDialog.dismiss();
                // Success is judged only by a non-null user; the exception is not inspected on
                // this path.
                if (parseUser != null) {
                    //we cancel the reminder alarm...
                    AlarmScheduler.cancelReminder(LoginForm.this);
                    //and set it again
                    AlarmScheduler.setReminder(LoginForm.this);

                    // Local data is wiped before the account's data is written, so nothing from a
                    // previous user remains.
                    DataStore.deleteNotes(LoginForm.this);
                    DataStore.deleteBirthdayNotes(LoginForm.this);
                    DataStore.deleteColors(LoginForm.this);
                    DataStore.clearNoteItems(LoginForm.this);

                    //stores year colors
                    List<Integer> yearTempArray = parseUser.getList("yearColorsArray");
                    // A missing list is replaced by 90 zeros; the copy loop below expects at least
                    // 90 entries.
                    if(yearTempArray == null) {
                        yearTempArray = new ArrayList<>(90);
                        while (yearTempArray.size() < 90 ) {
                            yearTempArray.add(0);
                        }
                    }
                    for(int j = 0; j < 90; j++) {
                        yearColors[j] = yearTempArray.get(j);
                    }
                    DataStore.saveYearColors(LoginForm.this, yearColors);

                    //stores week colors
                    List<Integer> tempArray = parseUser.getList("weekColorsArray");
                    // The default is 4770 zeros, one for each cell of the 90 × 53 grid.
                    if(tempArray == null) {
                        tempArray = new ArrayList<>(4770);
                        while (tempArray.size() < 4770 ) {
                            tempArray.add(0);
                        }
                    }

                    // counter walks the flat list in row order, so cell [i][j] takes index i*53 +
                    // j; for example, cell [2][5] reads index 111.
                    int counter = 0;
                    for(int i = 0; i < 90; i++) {
                        for(int j = 0; j < 53; j++) {
                            weekColors[i][j] = tempArray.get(counter);
                            counter++;
                        }
                    }
                    DataStore.saveWeekColors(LoginForm.this, weekColors);
                    //stores birthdate
                    DataStore.saveBirthDate(LoginForm.this, parseUser.getInt("birthDay"),
                            parseUser.getInt("birthMonth"), parseUser.getInt("birthYear"));

                    DataStore.syncFromCloud(LoginForm.this, 1);
                    DataStore.syncBirthdayNotesFromCloud(LoginForm.this, 1);

                    //schedules reminder and birthday alarms
                    AlarmScheduler.cancelReminder(LoginForm.this);
                    // The reminder is rescheduled again here, after the local data has been
                    // replaced.
                    AlarmScheduler.setReminder(LoginForm.this);
                    // The birthday alarm is set only for upgraded or subscribed users;
                    // setBirthdayAlarm repeats this check against the current user.
                    if (parseUser.getBoolean("Upgraded") || DataStore.getDidSubscribe()) {
                        AlarmScheduler.setBirthdayAlarm(LoginForm.this);
                    }

                    //and stores the intro settings and the user's
                    //object ID
                    SharedPreferences settings = getSharedPreferences("settings",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("intro", parseUser.getBoolean("intro"));
                    editor.putInt("introCounter", parseUser.getInt("introCounter"));
                    editor.putString("lastUser", parseUser.getObjectId());
                    Log.i("AccountsManager", "Stored the lastUser's objectID: " +parseUser.getObjectId());
                    // commit() writes synchronously, so these settings are stored before
                    // MainActivity starts.
                    editor.commit();

                    Crashlytics.setUserIdentifier(ParseUser.getCurrentUser().getObjectId());

                    //and returns to main activity
                    Intent intent = new Intent(LoginForm.this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                    // MainActivity does not return to the login screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    // Every failure shows the same message; the error code is never shown to the
                    // user.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LoginForm.this);
                    dialog.setTitle("Login Failed");
                    dialog.setMessage("There was a problem with your login. Please try again.");
                    // The empty listener only closes the dialog and leaves the form filled in.
                    dialog.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }
        });
    }

    //performs the segue to the reset password activity
    public void ForgotPasswordMethod(View v) {
        Intent intent = new Intent(this, ForgotPassword.class);
        // Started on top of this screen, so Back from ForgotPassword returns here.
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    //performs the segue to the Create Account activity
    public void CreateAccountMethod(View v) {
        Intent intent = new Intent(this, CreateAccount.class);
        startActivity(intent);
        // The fade replaces the default transition, matching the other screen changes here.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    //sets fonts for activity
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the fade replaces the default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
