/*
 * Shows the user's birthday notes as a grid and lets the user open, add, rename and delete them.
 * The grid's adapter reads the note count from DataStore once and afterwards relies on this
 * activity to keep it in step. Every add or delete therefore first changes DataStore and then
 * adjusts the adapter's count and refreshes the grid. A tap opens BirthdayNoteView with the cell's
 * position as the note index, and a long press offers rename or delete for that same position.
 * When there are no notes, the grid is hidden and an info text is shown instead.
 */
package com.garvarex.lifecalendar.BirthdayBox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garvarex.lifecalendar.Dashboard.AccountDashboard;
import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.SimpleNote;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

// contains the birthday box, which is a grid view of all the user's birthday notes
public class BirthdayBox extends BaseActivity {

    /**
     * Hidden whenever the adapter reports zero notes; the dialogs below toggle it together with
     * infoTextView.
     */
    GridView gridView;
    TextView infoTextView;
    /**
     * Shared by all the dialog callbacks, which change its count and call notifyDataSetChanged
     * after each stored change.
     */
    BirthdayBoxAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthday_box);

        // up navigation
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setTitle("The Birthday Box");

        // setup box gridview
        adapter = new BirthdayBoxAdapter(this);
        gridView = (GridView) findViewById(R.id.birthday_gridview);
        infoTextView = (TextView) findViewById(R.id.InfoTextView);
        // The count here comes from DataStore via the adapter's constructor, so a box with no
        // saved notes opens on the info text.
        if (adapter.getNoteCount() == 0) { // don't show anything but the info text (see below)
            gridView.setVisibility(View.GONE);
            infoTextView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            infoTextView.setVisibility(View.GONE);
        }
        gridView.setAdapter(adapter);

        // gridview clicks
        registerForContextMenu(gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                Intent noteViewIntent = new Intent(BirthdayBox.this, BirthdayNoteView.class);
                // The grid position is used directly as the note index; BirthdayNoteView reads
                // this extra (defaulting to 0) and loads the note at that index from DataStore.
                noteViewIntent.putExtra("noteNumber", position);
                startActivity(noteViewIntent);
                // Replaces the default activity transition with a fade, as every navigation in
                // this box does.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Whatever CalligraphyContextWrapper.wrap returns becomes this activity's base context. This runs before onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_birthday_box, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up always targets AccountDashboard explicitly; CLEAR_TOP reuses an existing
                // dashboard in the task and closes the activities above it instead of stacking a
                // new one.
                Intent upIntent = new Intent(this, AccountDashboard.class);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            // add new note
            case R.id.action_add:
                LayoutInflater addNoteInflater = getLayoutInflater();
                // The same dialog layout is reused by rename, which only changes its hint.
                final View addNoteLayout = addNoteInflater.inflate(R.layout.birthday_note_dialog, null);
                AlertDialog.Builder addDialogBuilder  = new AlertDialog.Builder(BirthdayBox.this);
                addDialogBuilder.setTitle("Add New Note");
                addDialogBuilder.setView(addNoteLayout);
                // Final so that both the button callback and the keyboard listener can read the
                // typed name.
                final EditText noteNameInput = (EditText) addNoteLayout.findViewById(R.id.noteName);

                addDialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The typed text is not checked, so an empty field still creates a note
                        // with an empty name and empty content.
                        SimpleNote newNote = new SimpleNote(noteNameInput.getText().toString(), "");
                        DataStore.saveBirthdayNoteInBackground(BirthdayBox.this, newNote, -1, true); // add one

                        // The adapter never rereads the count from DataStore, so without this
                        // increment the new note would stay out of the grid until the activity is
                        // recreated.
                        adapter.addNote(); // add one to the ui
                        adapter.notifyDataSetChanged();

                        // After an add there is at least one note, so the grid is shown without
                        // checking the count.
                        gridView.setVisibility(View.VISIBLE);
                        infoTextView.setVisibility(View.GONE);
                    }
                });
                addDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // canceled, don't do anything
                    }
                });

                // show the dialog
                final AlertDialog addDialog = addDialogBuilder.create();
                // The window is only available once the dialog is created; forcing the soft
                // keyboard open lets the user type the name straight away.
                addDialog.show();
                addDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                // enter keyboard action
                noteNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Pressing Done on the keyboard repeats the Okay path, and because no
                        // dialog button was pressed, it has to dismiss the dialog itself; other
                        // editor actions return false and are left to default handling.
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            SimpleNote newNote = new SimpleNote(noteNameInput.getText().toString(), "");
                            DataStore.saveBirthdayNoteInBackground(BirthdayBox.this, newNote, -1, true); // add one

                            adapter.addNote(); // add one to the ui
                            adapter.notifyDataSetChanged();

                            gridView.setVisibility(View.VISIBLE);
                            infoTextView.setVisibility(View.GONE);

                            addDialog.dismiss(); // got what we need, bye
                            handled = true;
                        }
                        return handled;
                    }
                });
                break;

            // info button
            case R.id.action_info:
                AlertDialog.Builder infoDialogBuilder  = new AlertDialog.Builder(BirthdayBox.this);
                infoDialogBuilder.setTitle("Happy Birthday!");
                infoDialogBuilder.setMessage("Your birthday box will appear only once a year, on your birthday. \n\nYou can add notes to it, just like you would to your weeks. To rename or delete a note, long tap on it.");
                infoDialogBuilder.setPositiveButton("Got it", new DialogInterface.OnClickListener() { // lol no cancel button
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                AlertDialog infoDialog = infoDialogBuilder.create();
                infoDialog.show();
                break;
        }
        // Returns true for every item, including ids not matched above.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same edit menu is inflated for whichever grid cell was long-pressed, since the
        // GridView is the only view registered for a context menu.
        getMenuInflater().inflate(R.menu.menu_birthday_edit, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because the menu comes from the registered GridView, whose menu info is
        // an AdapterContextMenuInfo; its position is the note index.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Captured by every dialog callback below, so the rename or delete applies to the cell
        // that was long-pressed when the menu opened.
        final int noteNumber = menuInfo.position;
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_rename:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Rename Note");

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.birthday_note_dialog, null);
                dialogBuilder.setView(layout);

                final EditText nameInput = (EditText) layout.findViewById(R.id.noteName);
                nameInput.setHint("New Name");

                dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Rereads the note when Okay is clicked and changes only its name, so the
                        // content is kept; it is saved back at the same index.
                        // notifyDataSetChanged makes the grid redraw its cells, and each cell
                        // reloads its label from DataStore.
                        SimpleNote currentNote = DataStore.getBirthdayNote(BirthdayBox.this, noteNumber);
                        currentNote.name = nameInput.getText().toString();
                        DataStore.saveBirthdayNoteInBackground(BirthdayBox.this, currentNote, noteNumber, true);
                        // The count is unchanged by a rename, so the adapter's counter is not
                        // touched.
                        adapter.notifyDataSetChanged();
                    }
                });

                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // canceled, don't do anything
                    }
                });

                // show the dialog
                final AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                // enter keyboard action
                nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Mirrors the Okay button, dismissing the dialog manually as in the add
                        // dialog.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            SimpleNote currentNote = DataStore.getBirthdayNote(BirthdayBox.this, noteNumber);
                            currentNote.name = nameInput.getText().toString();
                            DataStore.saveBirthdayNoteInBackground(BirthdayBox.this, currentNote, noteNumber, true);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss(); // got what we need, bye
                            handled = true;
                        }
                        return handled;
                    }
                });

                break;
            case R.id.action_delete:
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this)
                        .setTitle("Are you sure?").setMessage("Deleted notes can't be recovered!")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored note is removed first and then the counter is
                                // decremented, keeping the two in step; e.g. with one note left,
                                // the count drops to 0 and the branch below swaps the grid for the
                                // info text.
                                DataStore.removeBirthdayNote(BirthdayBox.this, noteNumber);
                                adapter.removeNote(); // remove from the ui
                                adapter.notifyDataSetChanged();

                                if (adapter.getNoteCount() == 0) {
                                    gridView.setVisibility(View.GONE);
                                    infoTextView.setVisibility(View.VISIBLE);
                                } else {
                                    gridView.setVisibility(View.VISIBLE);
                                    infoTextView.setVisibility(View.GONE);
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // canceled, don't do anything
                            }
                        });

                // show the dialog
                final AlertDialog confirmDeletion = confirmBuilder.create();
                confirmDeletion.show();
                break;
            default:
                // Items outside the edit menu fall through to the framework's handling, whose
                // result is returned.
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same fade when leaving with the back key.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
