package com.garvarex.lifecalendar.data;

import android.util.Log;

import org.json.JSONObject;

/**
 * Combination of a name and the content
 */
public class SimpleNote {
    public String name, content;

    public SimpleNote(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null field leaves its key out, and fromJson then falls back to an empty note.
            json.put("name", name);
            json.put("content", content);
        } catch(Exception e) {
            Log.e("NoteData", "Error while returning a JSON object from BirthdayNodeData:");
            Log.e("NoteData", e.getMessage());
        }
        return json;
    }

    public static SimpleNote fromJson(JSONObject json){
        SimpleNote note;
        try {
            // A missing key gives an empty note instead of an exception, so a failed parse looks
            // the same as a blank note.
            note = new SimpleNote(json.getString("name"), json.getString("content"));
        } catch (Exception e) {
            note = new SimpleNote("", "");
        }
        return note;
    }
}
