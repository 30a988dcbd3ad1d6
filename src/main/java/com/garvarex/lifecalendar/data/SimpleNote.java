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
            // A null field leaves its key out, and fromJson then reads it as empty.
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
            // A missing key reads as empty and the other field is kept.
            note = new SimpleNote(json.optString("name"), json.optString("content"));
        } catch (Exception e) {
            note = new SimpleNote("", "");
        }
        return note;
    }
}
