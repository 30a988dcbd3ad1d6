/*
 * Robolectric tests for the JSON form of NoteData and SimpleNote. Each note is built, turned to
 * JSON and read back with fromJson, and the fields are compared. The fallback cases show what
 * fromJson gives for missing or unreadable data.
 */
package com.garvarex.lifecalendar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteDataTest {

    @Test
    public void noteSurvivesItsJsonRoundTrip() {
        // Location 5 * 53 + 7 = 272 is year 5, week 7.
        NoteData note = new NoteData("Trip", "Went north", 5 * 53 + 7, new Date(),
                new ArrayList<>(Arrays.asList("item1", "item2")));
        NoteData back = NoteData.fromJson(note.toJson());
        assertEquals("Trip", back.name);
        assertEquals("Went north", back.content);
        assertEquals(5 * 53 + 7, back.location);
        assertEquals(Arrays.asList("item1", "item2"), back.noteItems);
        // The two dates are compared through their JSON strings, so only what the stored form
        // keeps has to match.
        assertEquals(note.toJson().optString("lastEdit"), back.toJson().optString("lastEdit"));
    }

    @Test
    public void noteFallsBackWhenJsonIsIncomplete() throws Exception {
        NoteData noDate = NoteData.fromJson(new NoteData("a", "b", 3, null).toJson());
        assertNull(noDate.lastEdit);
        // JSON with no noteItems key gives an empty item list, not null.
        NoteData noItems = NoteData.fromJson(new JSONObject("{\"name\":\"a\",\"content\":\"b\",\"location\":3,\"lastEdit\":null}"));
        assertEquals(0, noItems.noteItems.size());
        // A date saved under another device language no longer parses; the note keeps the rest.
        JSONObject english = new NoteData("a", "b", 3, new Date()).toJson();
        // The default Locale is put back in finally so later tests run under the usual language.
        Locale language = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            NoteData otherLanguage = NoteData.fromJson(english);
            assertEquals("a", otherLanguage.name);
            assertEquals(3, otherLanguage.location);
        } finally {
            Locale.setDefault(language);
        }
        // JSON with only a name gives a note with location -1 and an empty name, so the name
        // present in the JSON is not kept either.
        NoteData broken = NoteData.fromJson(new JSONObject("{\"name\":\"a\"}"));
        assertEquals(-1, broken.location);
        assertEquals("", broken.name);
    }

    @Test
    public void simpleNoteRoundTripAndFallback() throws Exception {
        SimpleNote back = SimpleNote.fromJson(new SimpleNote("Gift", "A book").toJson());
        assertEquals("Gift", back.name);
        assertEquals("A book", back.content);
        // A null name becomes an empty string after the round trip, while the content is kept.
        SimpleNote empty = SimpleNote.fromJson(new SimpleNote(null, "x").toJson());
        assertEquals("", empty.name);
        assertEquals("x", empty.content);
    }
}
