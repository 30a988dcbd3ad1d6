/*
 * Checks the intro note screen's edit mode: the edit item shows the title field, and done keeps
 * the new title and text. Finishing the action mode without done puts the earlier title and text
 * back. The intro note must never be stored as a note location.
 */
package com.garvarex.lifecalendar.HelperClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroWeekNoteTest {

    @Test
    public void doneKeepsTheTextAndLeavingWithoutDoneRestoresIt() {
        TestSupport.forgetUser();
        IntroWeekNote note = Robolectric.buildActivity(IntroWeekNote.class).setup().get();
        // The title field is shown only while editing.
        assertEquals(View.GONE, note.titleLayout.getVisibility());

        shadowOf(note).clickMenuItem(R.id.action_edit);
        assertEquals(View.VISIBLE, note.titleLayout.getVisibility());
        assertEquals("", note.noteText.getText().toString());
        note.titleText.setText("Moved house");
        note.noteText.setText("New city, new street.");
        // Done is triggered through the action mode's own menu, as the toolbar button would.
        note.actionMode.getMenu().performIdentifierAction(R.id.done_button, 0);
        assertEquals(View.GONE, note.titleLayout.getVisibility());
        assertEquals("Moved house", note.getSupportActionBar().getTitle().toString());
        assertEquals("New city, new street.", note.noteText.getText().toString());

        shadowOf(note).clickMenuItem(R.id.action_edit);
        assertEquals("New city, new street.", note.noteText.getText().toString());
        note.titleText.setText("Draft");
        note.noteText.setText("Not kept");
        // Closing the action mode this way, without done, must discard both edits.
        note.actionMode.finish();
        assertEquals("Moved house", note.titleText.getText().toString());
        assertEquals("New city, new street.", note.noteText.getText().toString());
        // Nothing the intro note does is stored as a note location.
        assertTrue(DataStore.getNoteLocations(note).isEmpty());
    }
}
