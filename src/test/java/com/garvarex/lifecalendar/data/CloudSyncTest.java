/*
 * Robolectric tests for how DataStore keeps notes, birthday notes, colours and device details in
 * step with the Parse server. Each test signs up a fresh account and starts a background save or
 * sync through DataStore. It then polls, with waitFor, the account's rows in "Note" and
 * "BirthdayNote", the user fetched by masterCall, or the local store. saved stands in for another
 * device by writing rows directly, which lets tests check de-duplication, downloads on sign-in,
 * incremental sync at start-up and the vault files written before log-out.
 */
package com.garvarex.lifecalendar.data;

import static com.garvarex.lifecalendar.TestSupport.masterCall;
import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.TestSupport;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Rows are matched on both the user pointer and the location, so the list shows how many
     * copies of one note the server holds.
     */
    static List<ParseObject> rows(ParseUser user, int location) throws Exception {
        return ParseQuery.getQuery("Note").whereEqualTo("user", user).whereEqualTo("location", location).find();
    }

    /** A row as another device of the same account leaves it on the server: it points at the user by id. */
    static ParseObject saved(String className, ParseUser user, int location, String name) throws Exception {
        ParseObject row = new ParseObject(className);
        // The pointer is built from the id alone, which is how a row from another device refers to
        // the user.
        row.put("user", ParseObject.createWithoutData(ParseUser.class, user.getObjectId()));
        row.put("location", location);
        row.put("name", name);
        // Content is the name followed by " text", which lets later checks expect, for example,
        // "Wedding text".
        row.put("content", name + " text");
        row.save();
        return row;
    }

    @Test
    public void savedNoteGoesToTheNoteClass() throws Exception {
        ParseUser user = TestSupport.signUp(3, 4, 1990);
        // Year 20, week 7 is location 20 * 53 + 7 = 1067.
        int location = 20 * 53 + 7;
        DataStore.saveNoteInBackground(context, new NoteData("Trip", "Went north", location, new Date(),
                new ArrayList<>(Arrays.asList("k1.jpg"))), true);
        waitFor("the note's row", () -> rows(user, location).size() == 1);
        ParseObject row = rows(user, location).get(0);
        assertEquals("Went north", row.getString("content"));
        assertEquals(Arrays.asList("k1.jpg"), row.getList("noteItems"));
        assertNotNull(row.getDate("lastEdit"));
        // The same call also keeps the note in the local store.
        assertEquals("Trip", DataStore.getNote(context, location).name);
    }

    @Test
    public void existingRowIsUpdatedAndExtraCopiesRemoved() throws Exception {
        ParseUser user = TestSupport.signUp(3, 4, 1990);
        // Two rows for location 9 exist before the save; afterwards only one may remain, renamed
        // "Edited", and it must be the newest.
        saved("Note", user, 9, "older copy");
        ParseObject newest = saved("Note", user, 9, "newest copy");
        DataStore.saveNoteInBackground(context, new NoteData("Edited", "", 9, null), true);
        waitFor("one updated row", () -> {
            List<ParseObject> found = rows(user, 9);
            return found.size() == 1 && "Edited".equals(found.get(0).getString("name"));
        });
        assertEquals(newest.getObjectId(), rows(user, 9).get(0).getObjectId());
    }

    @Test
    public void coloursAndDeviceGoOntoTheUser() throws Exception {
        ParseUser user = TestSupport.signUp(3, 4, 1990);
        // Year 30, week 12 lands at index 30 * 53 + 12 = 1602 of the user's flat weekColorsArray.
        DataStore.setWeekColor(context, 30, 12, 7);
        int[] years = new int[90];
        years[30] = 4;
        DataStore.saveYearColors(context, years);
        DataStore.syncDeviceInfo();
        // The one-element array lets the polling lambda hand out the last user it fetched.
        JSONObject[] server = new JSONObject[1];
        waitFor("the user's colours and device", () -> {
            server[0] = masterCall("GET", "users/" + user.getObjectId(), null);
            return server[0].has("weekColorsArray") && server[0].has("yearColorsArray") && server[0].has("timezone");
        });
        assertEquals(7, server[0].getJSONArray("weekColorsArray").getInt(30 * 53 + 12));
        assertEquals(4, server[0].getJSONArray("yearColorsArray").getInt(30));
        // The timezone is stored as the default zone id followed by "/", and the device value
        // starts with "android/".
        assertTrue(server[0].getString("timezone").startsWith(TimeZone.getDefault().getID() + "/"));
        assertTrue(server[0].getString("device").startsWith("android/"));
    }

    @Test
    public void anAccountWithoutColoursKeepsAndUploadsThoseOfThisDevice() throws Exception {
        // The colour is set before any account exists, and the test waits until it is stored.
        DataStore.setWeekColor(context, 30, 12, 7);
        waitFor("the colour saved", () -> DataStore.loadWeekColors(context)[30][12] == 7);
        ParseUser user = TestSupport.signUp(3, 4, 1990);
        // The new account has no colours, so the sync keeps this device's colours and uploads them
        // instead of clearing them.
        DataStore.syncFromCloud(context, 0);
        waitFor("the colours uploaded", () -> masterCall("GET", "users/" + user.getObjectId(), null).has("weekColorsArray"));
        assertEquals(7, masterCall("GET", "users/" + user.getObjectId(), null).getJSONArray("weekColorsArray").getInt(30 * 53 + 12));
        assertEquals(7, DataStore.loadWeekColors(context)[30][12]);
    }

    @Test
    public void notesSavedTogetherInTheBackgroundAreAllKept() {
        // Twenty notes and twenty birthday notes are saved at once in the background; all must be
        // kept, so none may overwrite another.
        for (int i = 0; i < 20; i++) {
            DataStore.saveNoteInBackground(context, new NoteData("Week " + i, "", i, null), false);
            DataStore.saveBirthdayNoteInBackground(context, new SimpleNote("Birthday " + i, ""), -1, false);
        }
        waitFor("all 20 notes and birthday notes", () -> DataStore.loadNotes(context).size() == 20
                && DataStore.getBirthdayNoteCount(context) == 20);
    }

    @Test
    public void logInSyncFillsAFreshInstallAndLogOutKeepsItInTheVault() throws Exception {
        ParseUser user = TestSupport.signUp(3, 4, 1990);
        ParseObject note = saved("Note", user, 60, "Wedding");
        note.put("noteItems", Arrays.asList("ring.jpg"));
        note.put("lastEdit", new Date());
        note.save();
        saved("Note", user, 61, "Plain");
        saved("BirthdayNote", user, 0, "First");
        saved("BirthdayNote", user, 1, "Second");
        // Arrays.asList needs objects, so an Integer array is used and filled with zeros; only
        // year 5 gets colour 3.
        Integer[] years = new Integer[90];
        Arrays.fill(years, 0);
        years[5] = 3;
        user.put("yearColorsArray", Arrays.asList(years));
        user.save();

        // Both syncs run in the background, and the wait ends only when a note, both birthday
        // notes and the year colour are stored locally.
        DataStore.syncFromCloud(context, 1);
        DataStore.syncBirthdayNotesFromCloud(context, 1);
        waitFor("the account's data", () -> DataStore.getNote(context, 61).name.equals("Plain")
                && DataStore.getBirthdayNoteCount(context) == 2 && DataStore.getYearColors(context)[5] == 3);
        NoteData wedding = DataStore.getNote(context, 60);
        assertEquals("Wedding text", wedding.content);
        assertEquals(Arrays.asList("ring.jpg"), wedding.noteItems);
        assertNotNull(wedding.lastEdit);
        assertEquals("First", DataStore.getBirthdayNote(context, 0).name);
        assertEquals("Second", DataStore.getBirthdayNote(context, 1).name);

        // Log-out (AccountDashboard) first puts the notes into the vault files, with the account's id,
        // also in a new process where no week has loaded the notes yet.
        DataStore.notes = null;
        // Both vault writes must report success even though the notes were not in memory
        // beforehand.
        assertTrue(DataStore.addNotesToVault(context) && DataStore.addBirthdayNotesToVault(context));
        // Each vault entry is the note's JSON with the account's id added as userID.
        assertTrue(vault("notesVault").contains(wedding.toJson().put("userID", user.getObjectId()).toString()));
        assertTrue(vault("birthdayNotesVault").toString().contains("\"userID\":\"" + user.getObjectId() + "\""));
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> vault(String file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
            return (ArrayList<String>) in.readObject();
        }
    }

    @Test
    public void startBringsWhatChangedSinceTheLastSync() throws Exception {
        ParseUser user = TestSupport.signUp(3, 4, 1990);
        saved("Note", user, 100, "Before");
        saved("BirthdayNote", user, 0, "A");
        DataStore.syncFromCloud(context, 1);
        DataStore.syncBirthdayNotesFromCloud(context, 1);
        waitFor("the log-in sync", () -> DataStore.getNote(context, 100).name.equals("Before")
                && DataStore.getBirthdayNoteCount(context) == 1);
        // The short pause makes the rows saved next come after the first sync.
        Thread.sleep(20);
        // Another device adds a note and a birthday note; this install's notes are cleared to see what the start brings.
        saved("Note", user, 101, "After");
        saved("BirthdayNote", user, 1, "B");
        // Local notes are cleared, so anything present afterwards came from the start-up sync.
        DataStore.deleteNotes(context);

        // Starting MainActivity is all it takes to run the sync.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the new note and birthday note", () -> DataStore.getNote(context, 101).name.equals("After")
                && DataStore.getBirthdayNoteCount(context) == 2);
        // Note 100 predates the last sync, so it is not fetched again and stays empty.
        assertEquals("", DataStore.getNote(context, 100).name);
        assertEquals("A", DataStore.getBirthdayNote(context, 0).name);
        assertEquals("B", DataStore.getBirthdayNote(context, 1).name);
    }
}
