/*
 * Runs the password reset screen. The button handler first checks for a connection, then for a
 * non-empty email, and only then asks Parse to email reset instructions in the background. A
 * non-cancelable progress dialog covers the screen while the request runs. Every message goes
 * through the shared toast field, and each new toast cancels the previous one. A successful
 * request closes the activity; the Up button instead navigates back to LoginForm.
 */
package com.garvarex.lifecalendar.Account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvarex.lifecalendar.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/*ForgotPassword.java
    This class manages the reset password form, including reporting errors and reseting the password
    via Parse
 */
public class ForgotPassword extends AppCompatActivity {

    /**
     * Last toast shown, so the next message can cancel it instead of queuing behind it; it stays
     * null until the first message.
     */
    Toast toast;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
    }

    /**
     * Has the signature of a click handler; the View argument is never read.
     */
    public void ForgotPasswordMethod(   View v ) {
        // Connectivity is checked before the field is read, so an offline user with an empty email
        // sees only the connection message.
        if (!isNetworkAvailable()) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, "Please make sure you have an active internet connection.", Toast.LENGTH_LONG);
            ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
            toast.show();
        } else {
            EditText Login = (EditText) findViewById(R.id.LoginEditText);
            // matches("") is true only for the empty string, so an email made only of spaces
            // passes and is sent to the server.
            String email = Login.getText().toString();

            //check to see if the user entered an email
            if(email.matches("")) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, "Please enter the email associated with your account.", Toast.LENGTH_LONG);
                ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                toast.show();
            } else {
                // setCancelable(false) keeps the dialog up until the callback dismisses it, which
                // blocks a second request while the first is running.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.setting_up_password_reset_instructions));
                progressDialog.setCancelable(false);
                progressDialog.show();
                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Dismissed before the result is checked, so the dialog closes on both
                        // success and failure.
                        progressDialog.dismiss();
                        if (e == null) {
                            if(toast != null) {
                                toast.cancel();
                            }
                            toast = Toast.makeText(ForgotPassword.this, R.string.password_reset_success_message, Toast.LENGTH_LONG);
                            ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                            toast.show();
                            Log.i("Success", "An email was sent!");
                            // The success toast was created from this activity, but it keeps
                            // showing after finish() returns the user to the previous screen.
                            finish();
                        } else {
                            if(toast != null) {
                                toast.cancel();
                            }
                            Log.e("ForgotPassword", "Error: " + e.getCode() + e.getMessage());
                            // Only EMAIL_NOT_FOUND gets its own message; every other error code
                            // shows the generic retry message.
                            if(e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                                toast = Toast.makeText(ForgotPassword.this, R.string.forgot_password_no_email_error_message, Toast.LENGTH_LONG);
                            } else {
                                toast = Toast.makeText(ForgotPassword.this, R.string.something_went_wrong_please_try_again, Toast.LENGTH_LONG);
                            }
                            ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
                            toast.show();
                        }
                    }
                });
            }
        }
    }

    //sets fonts for activity
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the fade replaces the default animation for the closing activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    //Handles back button callback to reset activity hierarchy
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                Intent intent = new Intent(this, LoginForm.class);
                // CLEAR_TOP makes navigateUpTo reuse an existing LoginForm and drop the activities
                // above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        }
        // Returns true for every item, including ids the switch does not handle.
        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so the null test must
        // come before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
