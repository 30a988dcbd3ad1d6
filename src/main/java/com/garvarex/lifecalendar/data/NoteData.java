/*
 * Holds one note (name, content, integer location, last edit date and item strings) and converts
 * it to and from JSON for a round trip. The date is written with the device's default date-only
 * format, so only the day survives and the time of day is dropped. Both methods catch every
 * exception and log it: toJson returns whatever keys it had already put, and fromJson returns an
 * empty placeholder note.
 */
package com.garvarex.lifecalendar.data;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteData implements java.io.Serializable {
    public String name, content;
    public int location;
    public Date lastEdit;
    public ArrayList<String> noteItems;

    public NoteData(String name, String content, int location, Date lastEdit) {
        this.name = name;
        this.content = content;
        this.location = location;
        this.lastEdit = lastEdit;
        // Notes built without items start with an empty list rather than null.
        this.noteItems = new ArrayList<>();
    }

    public NoteData(String name, String content, int location, Date lastEdit, ArrayList<String> noteItems) {
        this.name = name;
        this.content = content;
        this.location = location;
        this.lastEdit = lastEdit;
        // The caller's list is stored as the same object, so later changes to it show in this
        // note.
        this.noteItems = noteItems;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("content", content);
            json.put("location", location);
            json.put("noteItems", new JSONArray(noteItems));
            // A null date is still written under the key, as JSONObject.NULL, because fromJson
            // reads lastEdit with getString and falls back to a placeholder note when the key is
            // missing.
            if (lastEdit != null)
                json.put("lastEdit", DateFormat.getDateInstance().format(lastEdit));
            else json.put("lastEdit", JSONObject.NULL);
        } catch (Exception e) {
            Log.e("NoteData", "Error while returning a JSON object from NodeData:");
            Log.e("NoteData", e.getMessage());
        }
        return json;
    }

    public static NoteData fromJson(JSONObject json){
        NoteData note;
        try {
            Date lastEdit = null;
            // JSONObject.NULL written by toJson reads back as the text "null". A missing key
            // throws and gives the fallback note. A date written under another device language
            // doesn't parse and is left null; the rest of the note is kept.
            if (!(json.getString("lastEdit").equals("null"))) {
                lastEdit = DateFormat.getDateInstance().parse(json.getString("lastEdit"), new ParsePosition(0));
            }

            // JSON without noteItems still loads and gets the empty list from the four-argument
            // constructor.
            if (json.has("noteItems")) {
                ArrayList<String> noteItems = new ArrayList<>();
                JSONArray jsonArray = json.getJSONArray("noteItems");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is kept as its text form, so a number 3 in the array comes back
                    // as the string "3".
                    noteItems.add(jsonArray.get(i).toString());
                }
                note = new NoteData(
                        json.getString("name"),
                        json.getString("content"),
                        json.getInt("location"),
                        lastEdit,
                        noteItems
                );
            } else {
                note = new NoteData(
                        json.getString("name"),
                        json.getString("content"),
                        json.getInt("location"),
                        lastEdit
                );
            }
        } catch (Exception e) {
            Log.e("NoteData", "Something went wrong while converting the JSONObject to a NoteData object:");
            Log.e("NoteData", e.getMessage());
            // Location -1 and empty strings mark a note that could not be read.
            note = new NoteData("", "", -1, null);
        }
        return note;
    }
}
