/*
 * Edits the text of one birthday note, chosen by the "noteNumber" index that BirthdayBox passes in
 * (0 if absent). The note is loaded from DataStore, its name becomes the action bar title and its
 * content fills the text box. Leaving through any options item or the back key copies the edited
 * text into the same SimpleNote and saves it at the same index.
 */
package com.garvarex.lifecalendar.BirthdayBox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.SimpleNote;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BirthdayNoteView extends BaseActivity {

    SimpleNote note;
    /**
     * Index into DataStore's birthday notes, reused when saving so that the edit overwrites the
     * note that was opened.
     */
    int noteNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_note);

        // load the info for this note
        noteNumber = getIntent().getIntExtra("noteNumber", 0);
        note = DataStore.getBirthdayNote(this, noteNumber);
        getActionBarCompat().setTitle(note.name);

        // show the content of the note
        EditText eText = (EditText) findViewById(R.id.noteText);
        String noteText = note.content;
        // Content stored as the literal text "null" is treated as empty, leaving the box blank.
        if (!noteText.equals("null"))
            eText.setText(noteText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_birthday_note, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // save the note
        EditText eText = (EditText) findViewById(R.id.noteText);
        note.content = eText.getText().toString();
        DataStore.saveBirthdayNoteInBackground(this, note, noteNumber, true);

        // go back to birthday box
        Intent goBackIntent = new Intent(BirthdayNoteView.this, BirthdayBox.class);
        // CLEAR_TOP returns to the existing BirthdayBox in the task instead of creating another
        // one on top.
        goBackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, goBackIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        return true;
    }

    @Override
    public void onBackPressed() {
        // The save still works after super.onBackPressed because finishing does not destroy the
        // views synchronously, so the EditText can still be read here.
        super.onBackPressed();
        // save the note
        EditText eText = (EditText) findViewById(R.id.noteText);
        note.content = eText.getText().toString();
        DataStore.saveBirthdayNoteInBackground(this, note, noteNumber, true);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
