/*
 * Builds the account settings screen from four stacked list views, each with a bold header that
 * can't be tapped and its own adapter. Taps on their rows run account actions for the signed-in
 * Parse user: renaming, changing the email, picking a birthdate, resetting the password, verifying
 * the email, subscriptions, linking social accounts, opening the notebook and logging out. Most
 * actions show a progress dialog, start a Parse call in the background, then in the callback
 * dismiss the dialog, refresh the affected adapter and either report the result or pass an
 * invalid-session error to SessionErrorHandler. The shared toast field lets each new message
 * replace the last one. The shared progressDialog is opened by one method and closed by another
 * along the email flow.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garvarex.lifecalendar.Account.AccountsManager;
import com.garvarex.lifecalendar.Alarms.AlarmScheduler;
import com.garvarex.lifecalendar.HelperClasses.AppUtils;
import com.garvarex.lifecalendar.HelperClasses.SessionErrorHandler;
import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Host activity for the dashboard. DatePickerFragment casts its host to this class to refresh the
 * account list, so that fragment only works when shown from here.
 */
public class AccountDashboard extends BaseActivity {
    /**
     * Most recent toast. Each path that shows a message cancels this one first, so a new message
     * replaces an old one instead of waiting in line behind it.
     */
    Toast toast;
    /**
     * Shared progress dialog used by the name, email and password-reset flows. updateEmail expects
     * showEmailDialog to have shown it already, and dismisses it on each of its outcomes.
     */
    ProgressDialog progressDialog;

    /**
     * One list per settings section. Each is given the full height of its content in onCreate, so
     * it shows all its rows without scrolling inside itself.
     */
    ListView accountListView;
    ListView subscriptionListView;
    ListView linkListView;
    ListView generalListView;

    /**
     * Adapters for the four lists. accountAdapter is also reached from DatePickerFragment, which
     * refreshes it after a birthdate is saved.
     */
    AccountDashboardAdapter accountAdapter;
    AccountDashboardAdapter subscriptionAdapter;
    AccountDashboardAdapter linkAdapter;
    AccountDashboardAdapter generalAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_dashboard);

        // Created once here and reused by every flow that shows the shared dialog, changing only
        // its message each time.
        progressDialog = new ProgressDialog(this);

        accountListView = (ListView) findViewById(R.id.account_listview);
        subscriptionListView = (ListView) findViewById(R.id.subscription_listview);
        linkListView = (ListView) findViewById(R.id.link_listview);
        generalListView = (ListView) findViewById(R.id.general_listview);

        // Each adapter gets its own int, 1 to 4, matching the list it is set on below.
        accountAdapter = new AccountDashboardAdapter(this, 1);
        subscriptionAdapter = new AccountDashboardAdapter(this, 2);
        linkAdapter = new AccountDashboardAdapter(this, 3);
        generalAdapter = new AccountDashboardAdapter(this, 4);

        TextView header = new TextView(this);
        header.setText(R.string.account_settings);
        header.setTextColor(ContextCompat.getColor(this, R.color.accent));
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        // Adding the header with isSelectable false makes it position 0 and ignores taps on it,
        // which is why every click handler below counts its rows from 1.
        accountListView.addHeaderView(header, null, false);
        accountListView.setHeaderDividersEnabled(false);
        accountListView.setFooterDividersEnabled(false);
        // Once a header is present, the list wraps this adapter, so getAdapter() in
        // resizeListViewToContent returns a count that includes the header row.
        accountListView.setAdapter(accountAdapter);

        TextView subHeader = new TextView(this);
        subHeader.setText(R.string.subscription);
        subHeader.setTextColor(ContextCompat.getColor(this, R.color.accent));
        subHeader.setTypeface(subHeader.getTypeface(), Typeface.BOLD);
        subscriptionListView.addHeaderView(subHeader, null, false);
        subscriptionListView.setHeaderDividersEnabled(false);
        subscriptionListView.setFooterDividersEnabled(false);
        subscriptionListView.setAdapter(subscriptionAdapter);

        TextView linkHeader = new TextView(this);
        linkHeader.setText(R.string.link_account);
        linkHeader.setTextColor(ContextCompat.getColor(this, R.color.accent));
        linkHeader.setTypeface(linkHeader.getTypeface(), Typeface.BOLD);
        linkListView.addHeaderView(linkHeader, null, false);
        linkListView.setHeaderDividersEnabled(false);
        linkListView.setFooterDividersEnabled(false);
        linkListView.setAdapter(linkAdapter);

        TextView generalHeader = new TextView(this);
        generalHeader.setText(R.string.account);
        generalHeader.setTextColor(ContextCompat.getColor(this, R.color.accent));
        generalHeader.setTypeface(generalHeader.getTypeface(), Typeface.BOLD);
        generalListView.addHeaderView(generalHeader, null, false);
        generalListView.setHeaderDividersEnabled(false);
        generalListView.setFooterDividersEnabled(false);
        generalListView.setAdapter(generalAdapter);

        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions are shifted by the header: 1 is the name, 2 the email, 3 the birthdate
                // and 4 the password reset. Any other position does nothing.
                switch (position) {
                    case 1:
                        showNameDialog();
                        break;
                    case 2:
                        showEmailDialog();
                        break;
                    case 3:
                        showDatePicker();
                        break;
                    case 4:
                        // true asks resetPassword to show a success toast, because nothing else on
                        // this path tells the user the email went out.
                        resetPassword(true);
                        break;
                }
            }
        });

        subscriptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Every row in this list, whatever its position, opens the upgrade screen. Passing
                // null is harmless because OpenUpgradeView never reads its View.
                OpenUpgradeView(null);
            }
        });

        subscriptionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Returning true consumes the long press, so the click listener above does not
                // also open the upgrade screen when the press is released.
                checkFreeTrial();
                return true;
            }
        });

        linkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Row 1 toggles the Facebook link and row 2 the Twitter link. Each method decides
                // for itself whether to link or unlink, based on the current state.
                if(position == 1) {
                    linkFacebook();
                } else if(position == 2) {
                    linkTwitter();
                }
            }
        });

        generalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Row 1 opens the notebook and row 2 logs out. Positions past 2 are ignored.
                if(position == 1) {
                    openLifeNotebook();
                } else if(position == 2) {
                    logOut();
                }
            }
        });

        // Runs after every list has its adapter and header, since resizeListViewToContent does
        // nothing when the adapter is null.
        resizeListViewToContent(accountListView);
        resizeListViewToContent(subscriptionListView);
        resizeListViewToContent(linkListView);
        resizeListViewToContent(generalListView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the rows of the first three lists from current data each time the activity
        // comes back to the foreground. generalAdapter is left as it was.
        accountAdapter.notifyDataSetChanged();
        subscriptionAdapter.notifyDataSetChanged();
        linkAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the fade replaces the default transition of the finishing
        // activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the simplest
                // case, you can simply respond to that click and navigate
                // UP to the logical parent activity
                Intent upIntent = new Intent(this, MainActivity.class);
                // CLEAR_TOP makes up-navigation reuse a MainActivity already in the back stack and
                // drop the activities above it, rather than stacking a new copy.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        // Returns true for every item, including ones not handled above, so no item falls through
        // to the default handling in super.
        return true;
    }

    /**
     * Sets a list's height to the sum of its rows, so all of them show at once. The adapter builds
     * each row, which is measured with UNSPECIFIED height to get its natural size. Example: a 40px
     * header, four 56px rows and a 2px divider give 40 + 224 = 264, plus 2 × 4 for the dividers
     * between five entries, so 272px.
     */
    public static void resizeListViewToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            int itemsHeight = 0;
            // In UNSPECIFIED mode the width passed in sets no limit, so this works even in
            // onCreate, while the list has not been laid out and its width is still 0.
            int itemsWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, listView);
                item.measure(itemsWidth, View.MeasureSpec.UNSPECIFIED);
                itemsHeight += item.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between entries, hence count − 1. Because the header keeps the
            // count at one or more here, the divider term is never negative.
            params.height = itemsHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Logs an analytics event that names this screen as the source, then opens the upgrade
     * activity with a fade. The View parameter is never read, so the method can be bound as a
     * click handler or called with null.
     */
    public void OpenUpgradeView(View v) {
        Answers.getInstance().logCustom(new CustomEvent("Open Upgrade View")
                .putCustomAttribute("From View", "Account Dashboard"));
        startActivity(new Intent(this, UpgradeViewActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Fetches the current user again so the activateTrial flag comes from the server rather than
     * the copy held on the device, then offers the trial if the flag is set. Nothing is shown when
     * the flag is false. Fetch errors other than an invalid session are dropped without a message.
     */
    public void checkFreeTrial() {
        // Give an in-app notification of the user's new one month free subscription, if he/she is eligible
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    if (ParseUser.getCurrentUser().getBoolean("activateTrial")) {
                        new AlertDialog.Builder(AccountDashboard.this)
                                .setTitle("Your Free Month")
                                .setMessage("You've been given a free one month subscription! Yay!\n\nWould you like to activate it now?")
                                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Do nothing
                                    }
                                })
                                .setPositiveButton("Activate", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Subscribe for one month
                                        if (DataStore.isSubscribed(AccountDashboard.this)) {
                                            // An active subscription is extended, and otherwise a
                                            // new one is started; both calls pass the value 3.
                                            DataStore.extendSubscription(AccountDashboard.this, 3);
                                        } else {
                                            DataStore.subscribe(AccountDashboard.this, 3);
                                        }
                                        // Leaves the dashboard after activating, with the same
                                        // fade as the back button.
                                        onBackPressed();
                                    }
                                })
                                .create()
                                .show();
                    }
                } else {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        SessionErrorHandler.handleParseException(e, AccountDashboard.this);
                    }
                }
            }
        });

    }

    /**
     * Gets the server to send a new verification email by saving a small change to the email.
     * Without a network it only shows a centred toast. When the account is already verified, the
     * progress dialog opens and closes at once with no message. The View parameter lets it be
     * bound as a click handler.
     */
    public void VerifyEmail(View v){
        boolean networkAvailable = AppUtils.isNetworkAvailable(AccountDashboard.this);
        if (!networkAvailable) {
            if(toast != null) {
                toast.cancel();
            }
            toast =  Toast.makeText(AccountDashboard.this, R.string.internet_error_message, Toast.LENGTH_LONG);
            TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
            messageTextView.setGravity(Gravity.CENTER);
            toast.show();
        } else {
            // A local dialog rather than the shared field, so this flow never changes the dialog
            // the name, email and reset flows share.
            final ProgressDialog progress = new ProgressDialog(AccountDashboard.this);
            progress.setMessage(getString(R.string.sending_verification_email));
            progress.setCancelable(false);
            progress.show();

            // Read from the current user object as held on the device, with no fetch first.
            Boolean emailVerified = ParseUser.getCurrentUser().getBoolean("emailVerified");
            if (!(emailVerified)) {
                // Toggle the case of the email's last character so that saving it sends a verification email again
                char[] array = ParseUser.getCurrentUser().getEmail().toCharArray();
                if (Character.isUpperCase(array[array.length-1])) {
                    array[array.length-1] = Character.toLowerCase(array[array.length-1]);
                } else if (Character.isLowerCase(array[array.length-1])) {
                    array[array.length-1] = Character.toUpperCase(array[array.length-1]);
                }
                String newEmail = new String(array);
                Log.i("AccountDashboard", "The edited email is " + newEmail);
                ParseUser.getCurrentUser().setEmail(newEmail);
                // This callback is the only place the local progress dialog closes on this path,
                // so it runs whether the save succeeds or fails.
                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        progress.dismiss();
                        if(e == null) {
                            if(toast != null) {
                                toast.cancel();
                            }
                            toast = Toast.makeText(AccountDashboard.this, R.string.verification_email_sent_message, Toast.LENGTH_LONG);
                            TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                            messageTextView.setGravity(Gravity.CENTER);
                            toast.show();
                        } else {
                            // Save errors other than an invalid session are only logged; the user
                            // sees no message.
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                SessionErrorHandler.handleParseException(e, AccountDashboard.this);
                            } else {
                                Log.e("AccountDashboard", "Verification error: " + e.getMessage());
                            }
                        }
                    }
                });
            } else {
                progress.dismiss();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy, so the custom fonts it is set up with are
        // applied to this activity's views as they are inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Opens the notebook screen with the same fade used elsewhere on this screen.
     */
    public void openLifeNotebook(){
        Intent intent = new Intent(this, LifeNotebook.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Logs the user out, then clears the local data tied to the account and restarts at the
     * account screen. Without a network it only shows a toast and changes nothing.
     */
    public void logOut() {
        // Logs out parse account.
        boolean networkAvailable = AppUtils.isNetworkAvailable(this);
        if (networkAvailable == false) {
            if(toast != null) {
                toast.cancel();
            }
            toast =  Toast.makeText(AccountDashboard.this, "Please make sure you have an active internet connection.", Toast.LENGTH_LONG);
            TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
            messageTextView.setGravity(Gravity.CENTER);
            toast.show();
        } else {
            // A local progress dialog, separate from the shared field, closed only in the logout
            // callback.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Logging out...");
            progress.setCancelable(false);
            progress.show();

            // Runs before the logout request starts, so the notes are copied to the vault even if
            // the logout then fails.
            DataStore.addNotesToVault(this);
            DataStore.addBirthdayNotesToVault(this);

            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException e) {
                    progress.dismiss();
                    if(e == null) {
                        // Cancel any reminders!
                        AlarmScheduler.cancelReminder(AccountDashboard.this);
                        AlarmScheduler.setReminder(AccountDashboard.this);

                        // Notes, birthday notes, colours and note items are deleted only after the
                        // server confirms the logout, so a failed logout leaves them in place.
                        DataStore.deleteNotes(AccountDashboard.this);
                        DataStore.deleteBirthdayNotes(AccountDashboard.this);
                        DataStore.deleteColors(AccountDashboard.this);
                        DataStore.clearNoteItems(AccountDashboard.this);

                        Intent intent = new Intent(AccountDashboard.this, AccountsManager.class);
                        // NEW_TASK together with CLEAR_TASK empties the task, so Back from the
                        // account screen cannot return to the dashboard or anything beneath it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else {
                        if(toast != null) {
                            toast.cancel();
                        }
                        // An invalid-session error gets no toast here and no call to
                        // SessionErrorHandler. Only other errors show the connection message.
                        if(e.getCode() != ParseException.INVALID_SESSION_TOKEN) {
                            toast =  Toast.makeText(AccountDashboard.this, "There was a problem with logging you out... Are you connected to the internet?", Toast.LENGTH_LONG);
                            TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                            messageTextView.setGravity(Gravity.CENTER);
                            toast.show();
                        }
                    }
                }
            });
            // Runs right after the logout is started, not after it finishes. The catch stops a
            // missing user or email from ending the method with an exception.
            try{
                Log.i("ParseUser", "username is " + ParseUser.getCurrentUser().getEmail());
            } catch (Exception m) {
                Log.i("Exception", m.getMessage());
            }
        }
    }

    /**
     * Asks for a display name and saves it to the current user's "name" field. Any text is
     * accepted, including an empty string.
     */
    public void showNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountDashboard.this);
        final EditText input = new EditText(AccountDashboard.this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 16dp to pixels, rounded to the nearest whole pixel: at density 1.33, 21.28 +
        // 0.5 is cut down to 21.
        int padding = (int) (16 * scale + 0.5f);
        builder.setView(input, padding, padding, padding, padding);
        builder.setTitle("Set Name");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.setMessage("Setting Name...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The value is set on the local user object before the save, so it stays there
                // even if the save fails.
                ParseUser.getCurrentUser().put("name", input.getText().toString());
                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        progressDialog.dismiss();
                        if(e != null) {
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                SessionErrorHandler.handleParseException(e, AccountDashboard.this);
                            } else {
                                showToast("Something went wrong... Please try again.");
                            }
                        }
                    }
                });

                // Runs right after the save starts, not in its callback, so the row shows the
                // locally set name before the server replies.
                accountAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        // The buttons are looked up only after show(), because the dialog does not create them
        // until then.
        dialog.show();
        // Style the buttons after showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AccountDashboard.this, R.color.primaryColor));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }

    /**
     * Changes the current user's email once a query shows that no user already holds it. It also
     * sets the username to the same value and clears noPassword. It expects the shared progress
     * dialog to be open and dismisses it on every outcome. Entering the address already on this
     * account also finds a match, and so leads to the "Email Already Used" dialog.
     */
    public void updateEmail(final String email) {
        // Check if any other users have the same email
        Boolean noPassword = ParseUser.getCurrentUser().getBoolean("noPassword");
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("email", email);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if(e == null) {
                    // An empty result means the address is free; any match sends the flow to the
                    // "Email Already Used" dialog.
                    if(list.size() == 0) {
                        ParseUser.getCurrentUser().setEmail(email);
                        if(ParseUser.getCurrentUser().getBoolean("noPassword")) {
                            ParseUser.getCurrentUser().put("noPassword", false);
                        }
                        // Update username to match email
                        ParseUser.getCurrentUser().setUsername(email);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                progressDialog.dismiss();
                                if (e == null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountDashboard.this);
                                    builder.setTitle("Email Set");
                                    if (noPassword == true) {
                                        builder.setMessage("An email with instructions to reset your password has been sent to you. Please set up a password to be able to login using this new email address.");
                                        // Runs after progressDialog.dismiss() above, so
                                        // resetPassword can reuse the shared dialog. false
                                        // suppresses its own toast, because this dialog already
                                        // tells the user about the reset email.
                                        resetPassword(false);
                                    } else {
                                        builder.setMessage("Use this new email next time you login.");
                                    }
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AccountDashboard.this, R.color.primaryColor));
                                    accountAdapter.notifyDataSetChanged();
                                } else {
                                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                        SessionErrorHandler.handleParseException(e, AccountDashboard.this);
                                    } else {
                                        // A badly formed address is caught only here, by the
                                        // server, since showEmailDialog rejects just an empty
                                        // field.
                                        if (e.getCode() == ParseException.INVALID_EMAIL_ADDRESS) {
                                            showToast("Please enter a valid email address.");
                                        } else {
                                            showToast("Something went wrong... Please try again.");
                                        }
                                        Log.e("AccountSettings", "Error while saving new email: ");
                                        Log.e("AccountSettings", "Error " + e.getCode() + ": " + e.getMessage());
                                    }
                                }
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(AccountDashboard.this);
                        builder.setTitle("Email Already Used");
                        builder.setMessage("The email you entered is already associated with another Life Calendar account. Please enter a new email address.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AccountDashboard.this, R.color.primaryColor));
                    }
                } else {
                    progressDialog.dismiss();
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        SessionErrorHandler.handleParseException(e, AccountDashboard.this);
                    } else {
                        showToast("Something went wrong... Please try again.");
                    }
                }
            }
        });
    }

    /**
     * Asks for a new email, and also for the current password when the account has one. The
     * password is checked by logging in again with the current username before updateEmail runs.
     * Accounts flagged noPassword go straight to updateEmail.
     */
    public void showEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountDashboard.this);
        Boolean noPassword = ParseUser.getCurrentUser().getBoolean("noPassword");
        final EditText emailInput = new EditText(AccountDashboard.this);
        emailInput.setHint("New Email");
        emailInput.setSingleLine(true);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText passwordEdit = new EditText(AccountDashboard.this);
        passwordEdit.setHint("Current Account Password");
        passwordEdit.setSingleLine(true);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // A password input type switches the field to a monospace face; copying the email field's
        // typeface makes both fields look the same.
        passwordEdit.setTypeface(emailInput.getTypeface());
        LinearLayout layout = new LinearLayout(AccountDashboard.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(emailInput);

        Log.i("AccountSettings", "noPassword value is " + noPassword);
        // The same flag decides whether the password field is added and which branch the OK
        // handler takes, so the field is read only when it is shown.
        if (noPassword == false) {
            layout.addView(passwordEdit);
        }
        final float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * scale + 0.5f);
        builder.setView(layout, padding, padding, padding, padding);
        builder.setTitle("Set Email");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.setMessage("Setting Email...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Only an empty field is rejected here; any other malformed address is left for
                // the server to reject in updateEmail.
                if (emailInput.getText().toString().equals("")) {
                    progressDialog.dismiss();
                    showToast("Please enter a valid email address.");
                } else if (noPassword == false) {
                    // Logging in again with the typed password proves the password is right before
                    // the email changes. The username is used, not the current email.
                    ParseUser.logInInBackground(ParseUser.getCurrentUser().getUsername(), passwordEdit.getText().toString(), new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            if (parseUser != null) {
                                updateEmail(emailInput.getText().toString());
                            } else {
                                progressDialog.dismiss();
                                if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                    SessionErrorHandler.handleParseException(e, AccountDashboard.this);
                                } else if (ParseUser.getCurrentUser() == null) {
                                    showToast("Something went wrong... Did you enter the correct password?");
                                    Intent intent = new Intent(AccountDashboard.this, AccountsManager.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                } else {
                                    if (passwordEdit.getText().toString().equals("")) {
                                        // If users are ever prompted for a password, then that means that they need to enter one for authentication
                                        showToast("Please enter your current account's password.");
                                    } else {
                                        showToast("Something went wrong... Please try again.");
                                    }
                                }
                            }
                        }
                    });
                } else {
                    updateEmail(emailInput.getText().toString());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Style the buttons after showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AccountDashboard.this, R.color.primaryColor));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }

    /**
     * Date picker for the birthdate. It is static because the system must be able to recreate a
     * fragment without an outer instance. It reaches the dashboard through getActivity(), so it
     * must be shown from AccountDashboard.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The dialog opens on today's date; the saved birthdate replaces it further down.
            DatePickerDialog d = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog, this, year, month, day);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            d.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            // A neutral button with empty text is set, so that slot shows no label.
            d.setButton(DialogInterface.BUTTON_NEUTRAL, "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            // Set the minimum date to 89 years ago
            final Calendar minDate = Calendar.getInstance();
            // The earliest day that can be picked is the same day 89 years back: in current year
            // Y, that is year Y − 89.
            minDate.set(Calendar.YEAR, minDate.get(Calendar.YEAR) - 89);
            d.getDatePicker().setMinDate(minDate.getTimeInMillis());

            // Set the maximum date to the current date
            final Calendar maxDate = Calendar.getInstance();
            // The latest day that can be picked is today, so a future birthdate cannot be chosen.
            d.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

            // Show the saved birthdate
            final Calendar birthDate = Calendar.getInstance();
            // DataStore months run 1 to 12 and Calendar months 0 to 11, hence the − 1. Calendar is
            // lenient by default, so out-of-range stored values roll over (day 31 in a 30-day
            // month becomes the 1st of the next month), and the rolled values are what updateDate
            // receives.
            birthDate.set(Calendar.YEAR, DataStore.getBirthYear(getActivity()));
            birthDate.set(Calendar.MONTH, DataStore.getBirthMonth(getActivity()) - 1);
            birthDate.set(Calendar.DAY_OF_MONTH, DataStore.getBirthDay(getActivity()));
            d.updateDate(birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH));

            // Remove the title
            d.setTitle("");
            return d;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Save the given birthdate
            Log.i("DatePicker", "Age received! Year: " + year + " Month: " + (month + 1) + " Day: " + day);
            DataStore.saveBirthDate(getActivity(), day, month + 1, year);
            Log.i("AccountDashboard", "Current week is now " + DataStore.getCurrentWeek(getActivity()));
            ((AccountDashboard) getActivity()).accountAdapter.notifyDataSetChanged();
        }
    }

    public void showDatePicker() {
        // A new fragment each time, added to the support fragment manager under the "datePicker"
        // tag.
        DatePickerFragment date = new DatePickerFragment();
        date.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Requests a password-reset email for the current user's address. showSuccess controls only
     * the success toast: failures are always reported, and an invalid session goes to
     * SessionErrorHandler. Without a network it shows a toast and makes no request.
     */
    public void resetPassword(final Boolean showSuccess) {
        boolean networkAvailable = AppUtils.isNetworkAvailable(this);
        if (networkAvailable == false) {
            showToast("Please make sure you have an active internet connection");
        } else {
            progressDialog.setMessage(getString(R.string.setting_up_password_reset_instructions));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Uses the email stored on the user; when called from updateEmail, that is the newly
            // saved address.
            ParseUser.requestPasswordResetInBackground(ParseUser.getCurrentUser().getEmail(),
                    new RequestPasswordResetCallback() {
                        public void done(ParseException e) {
                            progressDialog.dismiss();
                            if (e == null) {
                                // An email with password reset instructions was sent.
                                if(showSuccess) {
                                    if(toast != null) {
                                        toast.cancel();
                                    }
                                    toast = Toast.makeText(AccountDashboard.this, getString(R.string.password_reset_success_message), Toast.LENGTH_LONG);
                                    TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                                    messageTextView.setGravity(Gravity.CENTER);
                                    toast.show();
                                }
                                Log.i("Success", "An email was sent!");
                            } else {
                                if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                    SessionErrorHandler.handleParseException(e, AccountDashboard.this);
                                } else {
                                    Log.i("Failed", "No email was sent because " + e.getMessage());
                                    if(toast != null) {
                                        toast.cancel();
                                    }
                                    toast = Toast.makeText(AccountDashboard.this, "Something went wrong with sending the email. Please try resetting the password again.", Toast.LENGTH_LONG);
                                    TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                                    messageTextView.setGravity(Gravity.CENTER);
                                    toast.show();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Shared helper: cancels the previous toast, then shows the text centred for a long duration.
     * The centring reaches into the toast's default view and expects its first child to be a
     * TextView.
     */
    public void  showToast(String toastText) {
        if(toast != null) {
            toast.cancel();
        }
        toast =  Toast.makeText(AccountDashboard.this, toastText, Toast.LENGTH_LONG);
        TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
        messageTextView.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * Toggles the Facebook link in one of three ways. If not linked, it links. If linked while the
     * account has no password and no Twitter link, it refuses, since Facebook is then the only way
     * left to sign in. Otherwise it unlinks. Example: noPassword true with Twitter linked still
     * allows unlinking.
     */
    public void linkFacebook() {
        final ParseUser user = ParseUser.getCurrentUser();
        if (!ParseFacebookUtils.isLinked(user)) {
            // The Facebook login result comes back through onActivityResult, which passes it on to
            // ParseFacebookUtils.
            ParseFacebookUtils.linkWithReadPermissionsInBackground(user, AccountDashboard.this, null, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        Log.i("LinkToFacebook", "Attempted linking this account to facebook. The result is:");
                        // The link state is checked again with isLinked, and the list is refreshed
                        // only if the link is actually in place.
                        if (ParseFacebookUtils.isLinked(user)) {
                            Log.i("LinkToFacebook", "The user has been linked to Facebook!");
                            linkAdapter.notifyDataSetChanged();
                        } else {
                            Log.i("LinkToFacebook", "The user was not linked to facebook.");
                        }
                    } else {
                        if (ex.getCode() == ParseException.ACCOUNT_ALREADY_LINKED) {
                            showToast("This Facebook account is already linked to another user...");
                        } else if (ex.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            SessionErrorHandler.handleParseException(ex, AccountDashboard.this);
                            // Returns early, so the error logging below is skipped for session
                            // errors.
                            return;
                        } else {
                            showToast("Something went wrong... Please try again.");
                        }
                        Log.e("LinkToFacebook", "Error on Facebook link: ");
                        Log.e("LinkToFacebook", ex.getMessage());
                        Log.e("LinkToFacebook", "Error Code is " + ex.getCode());
                    }
                }
            });
        } else if (user.getBoolean("noPassword") && !ParseTwitterUtils.isLinked(user))  {
            // Show alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Can't Unlink Account");
            builder.setMessage("You won't be able to access your Life Calendar account anymore if you unlink it!\n\nTo unlink it, please add a new email and password or link it to a Twitter account.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        } else {
            // The user was linked to Facebook, so let's unlink it
            ParseFacebookUtils.unlinkInBackground(user, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        Log.d("LinkToFacebook", "The user is no longer associated with their Facebook account.");
                        linkAdapter.notifyDataSetChanged();
                    } else if (ex.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        SessionErrorHandler.handleParseException(ex, AccountDashboard.this);
                    } else {
                        Log.e("LinkToFacebook", "Error on Facebook unlink: ");
                        Log.e("LinkToFacebook", ex.getMessage());
                        Log.e("LinkToFacebook", "Error Code is " + ex.getCode());
                        showToast("Something went wrong... Please try again.");
                    }
                }
            });
        }
    }


    /**
     * Twitter version of linkFacebook with the same three cases. The refusal applies when the
     * account has no password and Facebook is not linked, since Twitter is then the only way left
     * to sign in.
     */
    public void linkTwitter() {
        final ParseUser user = ParseUser.getCurrentUser();
        if (!ParseTwitterUtils.isLinked(user))  {
            ParseTwitterUtils.link(user, this, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        Log.i("LinkToTwitter", "Attempted linking the twitter user. The result is:");
                        // As with Facebook, the link state is checked again, and the list is
                        // refreshed only when the link is actually in place.
                        if (ParseTwitterUtils.isLinked(user)) {
                            Log.i("LinkToTwitter", "The user has been linked to Twitter!");
                            linkAdapter.notifyDataSetChanged();
                        } else {
                            Log.i("LinkToTwitter", "The user is not linked to Twitter.");
                        }
                    } else {
                        if (ex.getCode() == ParseException.ACCOUNT_ALREADY_LINKED) {
                            showToast("This Twitter account is already linked to another user...");
                        } else {
                            if (ex.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                SessionErrorHandler.handleParseException(ex, AccountDashboard.this);
                            }
                            showToast("Something went wrong... Please try again.");
                        }
                        Log.e("LinkToTwitter", "Error on Twitter link: ");
                        Log.e("LinkToTwitter", ex.getMessage());
                        Log.e("LinkToTwitter", "Error Code is " + ex.getCode());

                        if (ex.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            SessionErrorHandler.handleParseException(ex, AccountDashboard.this);
                        }
                    }
                }
            });
        } else if (user.getBoolean("noPassword") && !ParseFacebookUtils.isLinked(user))  {
            // Show alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Can't Unlink Account");
            builder.setMessage("You won't be able to access your Life Calendar account anymore if you unlink it!\n\nTo unlink it, please add a new email and password or link it to a Facebook account.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        } else {
            // The user was linked to Twitter, so let's unlink it
            ParseTwitterUtils.unlinkInBackground(user, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        Log.i("LinkToTwitter", "The user is no longer associated with their Twitter account.");
                        linkAdapter.notifyDataSetChanged();
                    } else if (ex.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        SessionErrorHandler.handleParseException(ex, AccountDashboard.this);
                    } else {
                        Log.e("LinkToTwitter", "Error on Twitter unlink: ");
                        Log.e("LinkToTwitter", ex.getMessage());
                        Log.e("LinkToTwitter", "Error Code is " + ex.getCode());
                        showToast("Something went wrong... Please try again.");
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

        if (requestCode == 1) {
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

}
