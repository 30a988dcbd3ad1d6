/*
 * Tutorial screen that shows a sample week note and lets the user try editing its title and text
 * without saving anything. The action bar's edit item starts a contextual action mode, makes the
 * note editable and reveals the title field. The mode's done item copies both fields into
 * savedTitle and savedNote, and destroying the mode writes those saved values back into the
 * fields, so edits survive only through done. Only the inActionMode flag is carried across
 * recreation, and onCreate restarts the action mode when it was set.
 */
package com.garvarex.lifecalendar.HelperClasses;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garvarex.lifecalendar.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class IntroWeekNote extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Set while the contextual edit mode is open, and cleared in onDestroyActionMode.
     */
    ActionMode actionMode;
    EditText noteText, titleText;
    /**
     * savedTitle and savedNote hold the last committed text. defaultNote is the sample text that
     * the edit action clears when the note still equals it.
     */
    String defaultNote, savedNote, savedTitle;
    /**
     * Mirrors whether edit mode is open, so onSaveInstanceState can store it for recreation.
     */
    boolean inActionMode;
    LinearLayout titleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_week_note);
        inActionMode = false;

        noteText = (EditText) findViewById(R.id.noteText);
        // The note starts read-only. Focusability in touch mode is toggled to switch between
        // viewing and editing.
        noteText.setFocusableInTouchMode(false);

        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        titleText = (EditText) findViewById(R.id.titleText);

        defaultNote = "You can add a note here! Tap on the edit button above to edit this note." +
                "\n\nAnything you add in this tutorial won't be saved, so don't worry. :)";
        savedTitle = "My Week's Note";
        savedNote = defaultNote;
        titleText.setText(savedTitle);
        noteText.setText(savedNote);
        titleText.setHint("Note Title");
        noteText.setHint("Add your note here");

        // The action bar is null-checked before its title is set to the note's title.
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(savedTitle);
        }

        // On recreation only the edit state comes back from the bundle, and the title and note
        // text start again from the defaults set above. When the flag was set, the action mode,
        // note editability and title field are brought back.
        if(savedInstanceState != null) {
            inActionMode = savedInstanceState.getBoolean("isInActionMode");
            if(inActionMode) {
                actionMode = startSupportActionMode(actionModeCallback);
                noteText.setFocusableInTouchMode(true);
                titleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_intro_week_note, menu);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // This key must match the one read in onCreate, or edit mode would not be restored.
        savedInstanceState.putBoolean("isInActionMode", inActionMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_edit:
                actionMode = startSupportActionMode(actionModeCallback);
                noteText.setFocusableInTouchMode(true);
                // Clears the sample text only while it is unchanged, so a note the user already
                // committed stays in place for further editing.
                if (noteText.getText().toString().equals(defaultNote)) {
                    noteText.setText("");
                }
                titleLayout.setVisibility(View.VISIBLE);
                inActionMode = true;
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_edit_intro_week_note, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the action menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean handled;

            switch (item.getItemId()) {
                // Commits the edit by stopping editing, storing the text and updating the action
                // bar title. It then finishes the mode, which triggers onDestroyActionMode.
                case R.id.done_button:
                    noteText.setFocusableInTouchMode(false);
                    noteText.clearFocus();

                    // The field text must be copied into savedTitle and savedNote here. The onDestroyActionMode
                    // callback below writes these values back into the fields, so anything not
                    // copied would be lost.
                    savedTitle = titleText.getText().toString();
                    savedNote = noteText.getText().toString();

                    titleLayout.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);

                    // Uses the field text, which equals the savedTitle just copied above.
                    IntroWeekNote.this.getSupportActionBar().setTitle(titleText.getText().toString());

                    mode.finish();
                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            actionMode = null;
            // Clearing the flag keeps a later onSaveInstanceState from restarting edit mode after
            // recreation.
            inActionMode = false;

            titleText.setText(savedTitle);
            noteText.setText(savedNote);
            noteText.setFocusableInTouchMode(false);
            noteText.clearFocus();

            titleLayout.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
        }
    };

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected position is read but not stored or acted on.
        parent.getSelectedItemPosition();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
