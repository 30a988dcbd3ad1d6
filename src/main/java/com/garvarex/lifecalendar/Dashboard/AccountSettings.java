/*
 * Runs an Android settings screen for the signed-in Parse user: two list views, one for account
 * settings and one for linking accounts, each with its own adapter and a click-listener object
 * that holds this activity. The public methods here build the name and email dialogs, the date
 * picker, the password reset request and the Facebook and Twitter link toggles, and pass the
 * user's input to listener and callback objects built with this activity. The toast and
 * progress-dialog fields are shared across those paths, and progressDialog only exists after
 * onCreate has run. Navigation in both directions uses a fade animation.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvarex.lifecalendar.R;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountSettings extends AppCompatActivity {

    /**
     * Both list views use the same adapter class, told apart only by the int passed to its
     * constructor.
     */
    AccountDashboardAdapter accountAdapter;
    AccountDashboardAdapter linkAdapter;
    ListView accountListView, linkListView;
    /**
     * Holds the most recent toast so showToast can cancel it before showing the next one.
     */
    Toast toast;
    /**
     * Created once in onCreate and reused by requestPasswordReset, so it must not be used before
     * onCreate.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        progressDialog = new ProgressDialog(this);

        accountListView = (ListView) findViewById(R.id.account_listview);
        accountAdapter = new AccountDashboardAdapter(this, 1);
        TextView header = new TextView(this);
        header.setText("Settings");
        header.setTextColor(ContextCompat.getColor(this, R.color.accent));
        // The header is added before setAdapter because older ListView versions reject header
        // views added after an adapter is set. Passing false keeps the header from being selected,
        // so clicks on it are not treated as rows.
        accountListView.addHeaderView(header, null, false);
        accountListView.setHeaderDividersEnabled(false);
        accountListView.setFooterDividersEnabled(false);
        // An empty TextView is added as a footer, with footer dividers turned off above.
        TextView footer = new TextView(this);
        accountListView.addFooterView(footer);
        accountListView.setAdapter(accountAdapter);
        accountListView.setOnItemClickListener(new AccountItemClickListener(this));

        linkListView = (ListView) findViewById(R.id.link_listview);
        linkAdapter = new AccountDashboardAdapter(this, 3);
        TextView linkHeader = new TextView(this);
        linkHeader.setText("Link Account");
        linkHeader.setTextColor(ContextCompat.getColor(this, R.color.accent));
        linkListView.addHeaderView(linkHeader, null, false);
        linkListView.setHeaderDividersEnabled(false);
        linkListView.setFooterDividersEnabled(false);
        TextView linkFooter = new TextView(this);
        linkListView.addFooterView(linkFooter);
        linkListView.setAdapter(linkAdapter);
        linkListView.setOnItemClickListener(new LinkItemClickListener(this));


        // Both lists are resized only after their adapters are set, so each has its final rows
        // when resized.
        AccountDashboard.resizeListViewToContent(accountListView);
        AccountDashboard.resizeListViewToContent(linkListView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent accountDashIntent = new Intent(this, AccountDashboard.class);
                // CLEAR_TOP pops any activities above an existing dashboard in the back stack, so
                // the user returns to that instance instead of stacking a new one.
                accountDashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, accountDashIntent);
                // Called right after navigation so the fade replaces the default transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        }

        // Returns true for every item, so this activity consumes all menu selections, not only
        // Home.
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed, which starts the finish, so the fade overrides that
        // exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    public void showSetNameDialog() {
        final AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
        final EditText nameField = new EditText(this);
        nameField.setSingleLine(true);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        final AlertDialog dialog;

        // Converts 16dp to pixels, rounding to nearest: at density 2.0 this is 16*2+0.5 = 32.5,
        // cast to 32; at density 1.5 it is 24.5, cast to 24.
        int horizontalPadding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        int verticalPadding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        dbuilder.setView(nameField, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        dbuilder.setTitle("Set Name");
        dbuilder.setPositiveButton("OK",new SetNameClickListener(this, nameField)).setNegativeButton("Cancel",new SetNameCancelListener(this));
        dialog = dbuilder.create();
        // Buttons exist only after show(), so the colour changes must come after this call.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }


    /**
     * The noPassword flag is read now, at query time, and handed to the callback together with the
     * address. The query matches users whose email equals newEmail exactly and runs in the
     * background, so the result arrives later in EmailQueryCallback, not here.
     */
    public void findUserByEmail(final String newEmail) {
        final Boolean noPassword = ParseUser.getCurrentUser().getBoolean("noPassword");

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("email", newEmail);
        query.findInBackground(new EmailQueryCallback(this, newEmail, noPassword));
    }


    public void showSetEmailDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final Boolean noPassword = ParseUser.getCurrentUser().getBoolean("noPassword");
        final EditText emailField = new EditText(this);
        emailField.setHint("New Email");
        emailField.setSingleLine(true);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(emailField);

        // The password field is always created and passed to the OK listener, even when it is not
        // placed in the layout.
        final EditText passwordField = new EditText(this);
        passwordField.setHint("Current Account Password");
        passwordField.setSingleLine(true);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Setting a password input type switches the field to a monospace typeface, so the email
        // field's typeface is copied to make both fields look the same.
        passwordField.setTypeface(emailField.getTypeface());

        Log.i("AccountSettings", "noPassword value is "+ noPassword);
        // Accounts without a password (social login only) skip the password confirmation
        if (!noPassword)
            layout.addView(passwordField);
        final AlertDialog dialog;


        int horizontalPadding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        int verticalPadding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        dialogBuilder.setView(layout, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        dialogBuilder.setTitle("Set Email");
        // The OK listener receives both fields and the noPassword flag, so it can tell whether a
        // password was asked for.
        dialogBuilder.setPositiveButton("OK",new SetEmailClickListener(this,emailField, noPassword, passwordField)).setNegativeButton("Cancel",new SetEmailCancelListener(this));
        dialog = dialogBuilder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }


    public void showDatePicker() {
        DatePickerFragment newFragment = new DatePickerFragment();
        // The tag lets the fragment manager find this picker again by name.
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    public void requestPasswordReset(Boolean validUser) {
        // Connectivity is checked first, so offline users only see a toast and no request or
        // progress dialog is started.
        if (!isNetworkConnected())
            showToast("Please make sure you have an active internet connection");
        else {
            progressDialog.setMessage("Setting up password reset instructions...");
            // Non-cancelable so the user cannot dismiss the dialog while the reset request is
            // still running.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The reset goes to the current user's stored email, not to an entered value, and
            // validUser is passed unchanged to the callback.
            ParseUser.requestPasswordResetInBackground(ParseUser.getCurrentUser().getEmail(), new PasswordResetCallback(this, validUser));
        }
    }


    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which the check below
        // treats as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }


    public void showToast(String message) {
        // Cancelling the previous toast stops messages from queueing up behind each other when
        // they are triggered quickly.
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        ViewGroup group = (ViewGroup) toast.getView();
        // Reaches into the default toast layout and assumes its first child is the message
        // TextView, so the text can be centred.
        TextView messageTextView = (TextView) group.getChildAt(0);
        messageTextView.setGravity(Gravity.CENTER);
        toast.show();
    }


    /**
     * Links Facebook when it is not linked. Otherwise it unlinks, unless the guard below refuses
     * and shows a warning dialog.
     */
    public void toggleFacebookLink() {
        final ParseUser fUser = ParseUser.getCurrentUser();

        if (!ParseFacebookUtils.isLinked(fUser)) {
            // A null permissions collection is passed, and the result is handled by
            // FacebookLinkCallback with the user it was started for.
            ParseFacebookUtils.linkWithReadPermissionsInBackground(fUser, this, null, new FacebookLinkCallback(this, fUser));
        } else {
            // Unlinking the only way to sign in would lock the user out
            if (fUser.getBoolean("noPassword") && !ParseTwitterUtils.isLinked(fUser)) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Can't Unlink Account");
                dialogBuilder.setMessage("You won't be able to access your Life Calendar account anymore if you unlink it!\n\nTo unlink it, please add a new email and password or link it to a Twitter account.");
                dialogBuilder.setPositiveButton("OK", new FacebookUnlinkWarningListener(this));
                final AlertDialog dialog =  dialogBuilder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
            } else {
                ParseFacebookUtils.unlinkInBackground(fUser, new FacebookUnlinkCallback(this));
            }
        }
    }


    /**
     * Same decision as toggleFacebookLink with the two providers swapped: the guard checks whether
     * Facebook is still linked before Twitter may be removed.
     */
    public void toggleTwitterLink() {
        final ParseUser twitUser = ParseUser.getCurrentUser();

        if (!ParseTwitterUtils.isLinked(twitUser)) {
            // Unlike the Facebook path, linking here calls link rather than an InBackground
            // method, with the result going to TwitterLinkCallback.
            ParseTwitterUtils.link(twitUser, this, new TwitterLinkCallback(this, twitUser));
        } else {
            // Unlinking the only way to sign in would lock the user out
            if (twitUser.getBoolean("noPassword") && !ParseFacebookUtils.isLinked(twitUser)) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Can't Unlink Account");
                dialogBuilder.setMessage("You won't be able to access your Life Calendar account anymore if you unlink it!\n\nTo unlink it, please add a new email and password or link it to a Facebook account.");
                dialogBuilder.setPositiveButton("OK", new TwitterUnlinkWarningListener(this));
                final AlertDialog dialog =  dialogBuilder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
            } else {
                ParseTwitterUtils.unlinkInBackground(twitUser, new TwitterUnlinkCallback(this));
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs every result, including ones that are not forwarded.
        Log.d("onActivityResult", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

        // Only results whose request code equals 1 are handed to ParseFacebookUtils, so the
        // Facebook link started in toggleFacebookLink can finish. Any other result ends after
        // logging.
        if (requestCode == 1)
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so views inflated for this activity get its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
