/*
 * Stores the calendar's colour grids, week notes and birthday notes as serialized objects in
 * private app files, and settings in the "settings" SharedPreferences. It mirrors this data to the
 * signed-in Parse user and to that user's Note and BirthdayNote objects. Colour grids and week
 * notes are cached in static fields that load lazily on first read; every save writes the file,
 * clears the cache and reloads it, so the cache always reflects disk. Methods that rewrite a whole
 * notes file hold the DataStore.class lock, which the static synchronized methods also use. Cloud
 * syncs pull remote data into the local files, using stored dates to fetch only newer objects, and
 * the date helpers turn the stored birth date into the life year and week that index the grids.
 */
package com.garvarex.lifecalendar.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garvarex.lifecalendar.Alarms.AlarmScheduler;
import com.garvarex.lifecalendar.HelperClasses.SessionErrorHandler;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.ShareIntentReceiver;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Every member is static, so the caches below are shared by all callers and threads in the
 * process.
 */
public class DataStore {
    /**
     * Colour grid indexed [life year 0-89][week 0-52], the shape loadWeekColors creates; null
     * until the first read and after each save or delete, which makes the next getWeekColors
     * reload it from the file.
     */
    public static int[][] weekColors;
    /**
     * One colour per life year, 90 in all; null means the next getYearColors reloads it, as with
     * weekColors.
     */
    public static int[] yearColors;

    /**
     * Week notes as parsed from the notes file; every note save or delete sets this to null and
     * then rebuilds it at once through getNote.
     */
    public static ArrayList<NoteData> notes;

    /**
     * The first call reads the file and later calls return the same array object, so a caller that
     * changes an element changes the cache; setWeekColor relies on this.
     */
    public static int[][] getWeekColors(Context context) {
        if (weekColors == null) {
            weekColors = loadWeekColors(context);
        }
        return weekColors;
    }

    /**
     * Same lazy pattern for the yearly colours; a missing or unreadable file yields 90 zeros.
     */
    public static int[] getYearColors(Context context) {
        if (yearColors == null) {
            yearColors = loadYearColors(context);
        }
        return yearColors;
    }

    /**
     * Loads the cache first if it is null, which is how save and delete methods rebuild it by
     * calling getNote(context, 0). It then scans the list and returns the first note whose
     * location matches. When none does, it returns a new blank note carrying the requested
     * location and stores nothing, so a caller can fill it in and pass it to a save method.
     */
    public static NoteData getNote(Context context, int _location) {
        //retrieves the saved note for a certain location.
        if (notes == null) {
            notes = loadNotes(context);
            Log.i("loadedNotes", "loadedNotes is null. Forcing reinitialization...");
        }
        try {
            for (NoteData note : notes) {
                if (note.location == _location) {
                    return note;
                }
            }
        } catch (Exception ex) {
            Log.e("loadedNotes", ex.getMessage());
        }
        Log.i("loadedNotes","No note found at location " + _location + ", so returning a blank note.");
        return new NoteData("", "", _location, null);
    }

    /**
     * Gathers the locations of notes that carry a name, content or at least one note item. An
     * exception during the scan, such as a note whose item list is null, is logged, and the
     * locations gathered so far are returned.
     */
    public static ArrayList<Integer> getNoteLocations(Context context) {
        ArrayList<Integer> result = new ArrayList<>();
        if (notes == null) {
            notes = loadNotes(context);
            Log.i("loadedNotes", "loadedNotes is null. Forcing reinitialization...");
        }
        try {
            for (NoteData note : notes) {
                // A note with blank name and content and no items stays in the file but gets no
                // location here.
                if ((!note.name.equals("")) || (!note.content.equals("")) || note.noteItems.size() != 0) {
                    result.add(note.location);
                }
            }
        } catch (Exception ex) {
            Log.e("notesLocation", ex.getMessage());
        }
        return result;
    }

    /**
     * output is replaced only when readObject succeeds, so a corrupt file also leaves 90 zeros
     * rather than null. A stored array keeps whatever length it was written with.
     */
    public static int[] loadYearColors(Context context) {
        //if yearColorsArray has not been used yet, output a 90 length array of zeros
        int[] output = new int[90];
        try {
            // The file must hold an int[] written by ObjectOutputStream, as saveYearColors and
            // deleteColors write it; anything else fails the cast and the zeros are kept.
            FileInputStream fin = context.openFileInput("yearColorsArray");
            ObjectInputStream ois = new ObjectInputStream(fin);
            output = (int[]) ois.readObject();
            Log.i("loadYearColors", "Value of first year is " + output[0]);
            ois.close();
            fin.close();
        }

        catch (Exception ex) {
            Log.e("loadYearColors", "" + ex.getMessage());
        }
        return output;
    }

    /**
     * Runs on a new thread and returns at once, and the caller gets no result or error. The thread
     * writes the file, drops and reloads the cache, stamps the colours date, and then replaces the
     * user's "yearColorsArray" list in the cloud.
     */
    public static void saveYearColors(final Context context, final int[] years) {

        // Each call starts its own thread, and the caller does not wait for the write.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fos = context.openFileOutput("yearColorsArray", Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(years);
                    oos.close();
                    fos.close();
                    // Dropping the cache and reloading it right away makes yearColors a fresh
                    // array read back from disk, not the caller's array.
                    yearColors = null;
                    getYearColors(context); // force a reinitialization here
                    // The time zone does not change the instant; getTimeInMillis is the same in
                    // any zone, so the stored date is simply now.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    setColorsDate(context, new Date(calendar.getTimeInMillis()));

                    final ParseUser user = ParseUser.getCurrentUser();
                    if (user != null) {
                        // The existing key is cleared before addAll puts in the current values.
                        user.remove("yearColorsArray");
                        List<Integer> valueList = new ArrayList<>();
                        // Each int is boxed because the Parse list holds objects.
                        for (int i : years) {
                            valueList.add(i);
                        }
                        user.addAll("yearColorsArray", valueList);
                        // saveEventually queues the save when the network is down. The callback
                        // acts only on an invalid session token, which it hands to
                        // SessionErrorHandler; any other error is dropped.
                        user.saveEventually(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                        SessionErrorHandler.handleParseException(e, context);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e("saveYearColors", "" + ex.getMessage());
                }
            }
        });

        thread.start();
    }

    /**
     * Reads the [90][53] grid the same way loadYearColors reads its array: a missing or unreadable
     * file gives all zeros.
     */
    public static int[][] loadWeekColors(Context context) {
        int[][] output = new int[90][53];
        try {
            FileInputStream fin = context.openFileInput("weekColorsArray");
            ObjectInputStream ois = new ObjectInputStream(fin);
            output = (int[][]) ois.readObject();
            ois.close();
            fin.close();
        }

        catch (Exception ex) {
            Log.e("loadWeekColors", "" + ex.getMessage());
        }
        return output;
    }

    /**
     * Background counterpart of saveYearColors for the week grid; the parameter named years holds
     * the whole 2-D grid.
     */
    public static void saveWeekColors(final Context context, final int[][] years) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fos = context.openFileOutput("weekColorsArray", Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(years);
                    oos.close();
                    fos.close();
                    weekColors = null;
                    getWeekColors(context); // force a reinitialization here
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    setColorsDate(context, new Date(calendar.getTimeInMillis()));

                    // Only signed-in users get a cloud copy; the local file and the date are
                    // written either way.
                    final ParseUser user = ParseUser.getCurrentUser();
                    if (user != null) {
                        user.remove("weekColorsArray");
                        List<Integer> valueList = new ArrayList<>();
                        // Flattens row by row, so year i, week j lands at index i*53 + j; for
                        // example, year 2, week 5 is at index 111. syncFromCloud reads the list
                        // back in the same order.
                        for (int[] year : years) {
                            for (int week : year) {
                                valueList.add(week);
                            }
                        }
                        user.addAll("weekColorsArray", valueList);
                        user.saveEventually(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                        SessionErrorHandler.handleParseException(e, context);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e("saveWeekColors", "" + ex.getMessage());
                }
            }
        });

        thread.start();
    }

    /**
     * Reads one cell; year must be 0-89 and week 0-52, or the array access throws.
     */
    public static int getWeekColor(Context context, int year, int week) {
        return getWeekColors(context)[year][week];
    }

    /**
     * Writes into the cached array in place, so readers see the colour at once, then hands the
     * whole grid to the background save, which also uploads all 4770 values.
     */
    public static void setWeekColor(Context context, int year, int week, int color) {
        int years[][] = getWeekColors(context);
        years[year][week] = color;
        saveWeekColors(context, years);
    }

    /**
     * Defaults to true when the setting was never saved.
     */
    public static boolean isPointerShown(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getBoolean("showPointer", true);
    }

    /**
     * Life year index: the calendar years since birth, minus one while this year's birthday has
     * not yet passed. The day test uses <=, so the birthday itself still counts as not passed. For
     * example, with a birth date of 20 May, thirty calendar years later 19 May gives 30 - 1 = 29,
     * 20 May also gives 29, and 21 May gives 30.
     */
    public static int getCurrentYear(Context context) {
        int birthYear = DataStore.getBirthYear(context);
        int birthMonth = DataStore.getBirthMonth(context);
        int birthDay = DataStore.getBirthDay(context);
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR) - birthYear;
        // When the difference is 0 (born this calendar year) the adjustment is skipped, so the
        // first year stays 0.
        if (currentYear != 0)
        {
            // Calendar.MONTH is 0-based while the stored birth month is 1-based, hence the - 1
            // here and in the other date helpers.
            if (calendar.get(Calendar.MONTH) < (birthMonth - 1)) {
                currentYear = currentYear - 1;
            }
            else if (calendar.get(Calendar.MONTH) == (birthMonth - 1)) {
                // Within the birth month, the birthday itself and every earlier day count as not
                // yet passed.
                if (calendar.get(Calendar.DAY_OF_MONTH) <= birthDay) {
                    currentYear = currentYear - 1;
                }
            }
            Log.i("getCurrentYear", "The currentYear is " + currentYear);
        }
        return currentYear;
    }

    /**
     * Returns the week index within the current life year. getWeekIndex yields -1 on the birthday
     * itself, so that day is shown as 52, the last column of the 53-wide grid.
     */
    public static int getCurrentWeek(Context context) {
        int birthYear = DataStore.getBirthYear(context);
        int birthMonth = DataStore.getBirthMonth(context);
        int birthDay = DataStore.getBirthDay(context);
        // getWeekIndex receives the birth year but replaces it with this year or next, so only
        // month and day matter.
        int currentWeek = getWeekIndex(birthDay, birthMonth, birthYear);
        Log.i("getCurrentWeek", "The currentWeek is " + currentWeek);
        // Applied after the log line, so the log shows the raw value, which is -1 on the birthday.
        if (isBirthdayToday(context)) {
            currentWeek = 52;
        }
        return currentWeek;
    }

    /**
     * Start date of a grid cell: the birth date moved forward by year years, then by week*7+1
     * days. For example, year 3, week 2 gives the third birthday plus 15 days. Only the date
     * fields are set, so the time of day stays the current time.
     */
    public static Calendar getWeekCalendar(Context context, int year, int week) {
        int birthYear = DataStore.getBirthYear(context);
        int birthMonth = DataStore.getBirthMonth(context);
        int birthDay = DataStore.getBirthDay(context);
        Calendar calendar = Calendar.getInstance();
        calendar.set(birthYear, birthMonth-1, birthDay);
        // Adding to YEAR through set keeps the month and day of the birth date.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year);
        // Adds one day per step; adding to DAY_OF_YEAR carries into the next month and year, so
        // the result is an ordinary date.
        for (int i = 0; i < (week*7)+1; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        return calendar;
    }

    /**
     * True for the whole birth date, and also on the next day of the month until 04:59, since
     * HOUR_OF_DAY <= 4 covers hours 0 to 4.
     */
    public static boolean isBirthdayNear(Context context) {
        int birthDay = DataStore.getBirthDay(context);
        int birthMonth = DataStore.getBirthMonth(context);
        Calendar calendar = Calendar.getInstance();
        return (calendar.get(Calendar.MONTH) == (birthMonth-1)) && ((calendar.get(Calendar.DAY_OF_MONTH) == birthDay) || ((calendar.get(Calendar.DAY_OF_MONTH) == (birthDay+1)) && calendar.get(Calendar.HOUR_OF_DAY) <= 4));
    }

    /**
     * Compares only month and day, with the stored month shifted to 0-based; the year is ignored.
     */
    public static boolean isBirthdayToday(Context context) {
        int month = getBirthMonth(context);
        int day = getBirthDay(context);
        return ((Calendar.getInstance().get(Calendar.MONTH) == (month-1)) && (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day));
    }

    /**
     * Counts the days from now to the next birthday one at a time, then returns 51 - (days - 1) /
     * 7 using integer division. For example, on 10 March with a birthday on 20 May the walk counts
     * 71 days, and 70 / 7 = 10 gives week 41. The day before a birthday gives 51. The day after
     * gives 363 / 7 = 51, so week 0. On the birthday the walk spans a full year and gives -1.
     */
    public static int getWeekIndex(int _birthDay, int _birthMonth, int _birthYear) {
        int daysLeft = 0;
        Calendar calendar = Calendar.getInstance();
        // The clone keeps the same time of day in both calendars, so the walk stops exactly on the
        // birthday after a whole number of days.
        Calendar birthDate = (Calendar) calendar.clone();
        birthDate.set(_birthYear, _birthMonth - 1, _birthDay);

        // && binds tighter than ||. The target becomes next year's birthday when the month is
        // later, or when the month is the same or later and the day is on or after the birth day.
        if (calendar.get(Calendar.MONTH) >= (_birthMonth-1) && calendar.get(Calendar.DAY_OF_MONTH) >= _birthDay || calendar.get(Calendar.MONTH) > (_birthMonth-1)) {
            // This branch is also taken on the birthday itself, since day >= birthDay holds there;
            // that is what makes the walk a full year.
            birthDate.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
            Log.i("getCurrentWeek", "The birthday HAS passed this year.");
        }
        else {
            birthDate.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            Log.i("getCurrentWeek", "The birthday has NOT passed this year.");
        }
        // Set when the walk steps onto 29 February. The extra day is taken off below so that a
        // 366-day span counts like a 365-day one: on the birthday, 366 becomes 365, then 364, and
        // 364 / 7 = 52 still gives -1.
        boolean isLeapYear = false;
        birthDate.setTimeZone(TimeZone.getDefault());
        calendar.setTimeZone(TimeZone.getDefault());
        // Steps a day at a time until the two calendars meet, at most about a year of steps.
        while (calendar.before(birthDate))
        {
            calendar.add(Calendar.DATE, 1);
            daysLeft++;
            // Month 1 is February in Calendar's 0-based months.
            if (calendar.get(Calendar.MONTH) == 1 && calendar.get(Calendar.DAY_OF_MONTH) == 29) {
                isLeapYear = true;
            }
        }
        Log.i("getCurrentWeek", "The number of days remaining until the next birthday should be " + daysLeft);
        if (isLeapYear)
        {
            Log.i("getCurrentWeek", "It's a leap year bro!");
            daysLeft = daysLeft - 1;
        }
        // The decrement keeps an exact multiple of 7 in the nearer week: with 7 days left the
        // value becomes 6, and 6 / 7 = 0 gives week 51.
        daysLeft = daysLeft - 1;
        // After the decrement, 0 to 6 map to 51, 7 to 13 map to 50, and 357 to 363 map to 0.
        return 51 - (daysLeft / 7);
    }

    /**
     * Day of month of the stored birth date; 0 when no birth date was saved.
     */
    public static int getBirthDay(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getInt("birthDay", 0);
    }

    /**
     * Stored birth month, 1-based (January is 1); 0 when unset.
     */
    public static int getBirthMonth(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getInt("birthMonth", 0);
    }

    /**
     * Stored birth year; 0 when unset.
     */
    public static int getBirthYear(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getInt("birthYear", 0);
    }

    /**
     * Requires a signed-in user, because getCurrentUser is dereferenced without a null check. The
     * three fields go onto the user and are queued with saveEventually, and then they are written
     * to the preferences.
     */
    public static void saveBirthDate(final Context context, int birthDay, int birthMonth, int birthYear) {
        // Save to cloud
        ParseUser.getCurrentUser().put("birthDay", birthDay);
        ParseUser.getCurrentUser().put("birthMonth", birthMonth);
        ParseUser.getCurrentUser().put("birthYear", birthYear);
        // saveEventually returns at once, so the local write below runs whatever the cloud
        // outcome; only an invalid session token is acted on later.
        ParseUser.getCurrentUser().saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        SessionErrorHandler.handleParseException(e, context);
                    }
                }
            }
        });
        // Save locally
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("birthDay", birthDay);
        editor.putInt("birthMonth", birthMonth);
        editor.putInt("birthYear", birthYear);
        // commit writes before returning, so a read right after this call sees the new date.
        editor.commit();
    }

    /**
     * Stores the orientation value as given; getOrientation reads 0 when nothing was saved.
     */
    public static void saveOrientation(Context context, int orientation) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("orientation", orientation);
        editor.commit();
    }

    public static int getOrientation(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getInt("orientation", 0);
    }

    public static void setRateApplication(Context context, boolean setCanRate) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("rateApplication", setCanRate);
        editor.commit();
    }

    /**
     * Defaults to false when never set.
     */
    public static boolean getRateApplication(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getBoolean("rateApplication", false);
    }

    public static void setShowWalkthrough(Context context, boolean showWalkthrough) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("showWalkthrough", showWalkthrough);
        editor.commit();
    }

    /**
     * Defaults to false, so the walkthrough flag is on only after setShowWalkthrough(true).
     */
    public static boolean getShowWalkthrough(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getBoolean("showWalkthrough", false);
    }

    //Functions used for Notes
    public static ArrayList<NoteData> loadNotes(Context context) {
        // The notes file holds an ArrayList of JSON strings, one per note, and each is parsed into
        // a NoteData. The list is built as it goes, so an error part way returns the notes parsed
        // before it, and a missing file returns an empty list.
        ArrayList<NoteData> noteList = new ArrayList<>();
        try {
            //Open the notes file, read in the arraylist of strings
            FileInputStream fin = context.openFileInput("notesFile");
            ObjectInputStream ois = new ObjectInputStream(fin);
            // Unchecked cast: the stored object must be an ArrayList of JSON strings.
            ArrayList<String> loadedNotesStrings = (ArrayList<String>) ois.readObject();
            for (String obj : loadedNotesStrings) {
                noteList.add(NoteData.fromJson(new JSONObject(obj)));
            }
            fin.close();
            ois.close();
        } catch (Exception ex) {
            Log.i("loadNote", "" + ex.getMessage());
        }
        return noteList;
    }

    /**
     * Overwrites the notes file with an empty list and rebuilds the cache, which leaves notes
     * empty. Cloud Note objects are not touched.
     */
    public static void deleteNotes(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("notesFile", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // An empty ArrayList<NoteData> serializes the same as an empty list of strings, so
            // loadNotes reads it back as no notes.
            ArrayList<NoteData> noteArrayList = new ArrayList<>();
            oos.writeObject(noteArrayList);
            oos.close();
            fos.close();
            notes = null;
            getNote(context, 0);
        } catch (Exception e) {
            Log.i("deleteNotes", "" + e.getMessage());
        }
    }

    /**
     * Resets both colour files to all-zero grids of the usual sizes and clears both caches, so the
     * next get reloads zeros. Only local files change; the cloud lists and the colours date stay
     * as they were.
     */
    public static void deleteColors(Context context) {
        try {
            FileOutputStream fos2 = context.openFileOutput("yearColorsArray", Context.MODE_PRIVATE);
            ObjectOutputStream oos2 = new ObjectOutputStream(fos2);
            int[] yearArray = new int[90];
            int[][] weekArray = new int[90][53];
            oos2.writeObject(yearArray);
            //And again:
            FileOutputStream fos = context.openFileOutput("weekColorsArray", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(weekArray);
            oos.close();
            fos.close();
            oos2.close();
            fos2.close();
            weekColors = null;
            yearColors = null;
        } catch (Exception ex) {
            Log.i("deleteColors", "" + ex.getMessage());
        }
    }


    /**
     * Upserts one note by location on the calling thread. As a static synchronized method it locks
     * DataStore.class, the same lock saveNoteInBackground and saveBirthdayNoteInBackground take,
     * so whole-file rewrites never interleave. If the file is missing, the list starts empty and
     * the new file holds only this note. Nothing is sent to the cloud, which is why syncFromCloud
     * uses this method for notes it pulls down.
     */
    public static synchronized void saveNote(Context context, NoteData note) {
        ArrayList<String> noteArrayList = new ArrayList<>();
        try {
            //Open the notes file, read in the arraylist of strings
            FileInputStream fin = context.openFileInput("notesFile");
            ObjectInputStream ois = new ObjectInputStream(fin);
            noteArrayList = (ArrayList<String>) ois.readObject();
            fin.close();
            ois.close();
        } catch (Exception ex) {
            Log.e("saveNote", "" + ex.getMessage());
        }
        try {
            boolean noteExists = false;
            String oldNote = "";
            // Each entry is parsed to compare its "location". The loop stops at the first match,
            // and indexOf then finds that same string, since it is the first equal entry.
            for (String obj : noteArrayList) {
                if (new JSONObject(obj).getInt("location") == note.location) {
                    noteExists = true;
                    oldNote = obj;
                    break;
                }
            }
            //If we found the oldNote, replace it. Otherwise just add the new one.
            if (noteExists) noteArrayList.set(noteArrayList.indexOf(oldNote), note.toJson().toString());
            else noteArrayList.add(note.toJson().toString());

            // Opening with MODE_PRIVATE replaces the file, so the full list is written anew each
            // time.
            FileOutputStream fos = context.openFileOutput("notesFile", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(noteArrayList);
            oos.close();
            fos.close();

            // Reset, then reload through getNote, so the cache matches the file just written.
            notes = null;
            getNote(context, 0); // force a reinitialization here

        }
        catch (Exception e) {
            Log.e("saveNote", "" + e.getMessage());
        }

    }

    /**
     * Background version of saveNote. When a user is signed in, it also stamps the notes date and,
     * if syncToCloud is true, uploads the note to that user's Note object at the same location.
     */
    public static void saveNoteInBackground(final Context context, final NoteData note, final boolean syncToCloud) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One save at a time: each reads the whole notes file, changes one note and writes
                // it back, so saves running side by side would drop each other's notes.
                synchronized (DataStore.class) {
                    // Starts empty, so a missing file on the first save still produces a file
                    // holding this one note.
                    ArrayList<String> noteArrayList = new ArrayList<>();
                    try {
                        //Open the notes file, read in the arraylist of strings
                        FileInputStream fin = context.openFileInput("notesFile");
                        ObjectInputStream ois = new ObjectInputStream(fin);
                        noteArrayList = (ArrayList<String>) ois.readObject();
                        fin.close();
                        ois.close();
                    } catch (Exception ex) {
                        Log.e("saveNote", "" + ex.getMessage());
                    }
                    try {
                        boolean noteExists = false;
                        String oldNote = "";
                        for (String obj : noteArrayList) {
                            if (new JSONObject(obj).getInt("location") == note.location) {
                                noteExists = true;
                                oldNote = obj;
                                Log.i("SAVENOTE", "indexof(oldNote) returns " + noteArrayList.indexOf(oldNote));
                                break;
                            }
                        }
                        //If we found the oldNote, replace it. Otherwise just add the new one.
                        if (noteExists) noteArrayList.set(noteArrayList.indexOf(oldNote), note.toJson().toString());
                        else {
                            noteArrayList.add(note.toJson().toString());
                            Log.i("SAVENOTE", "no note with this location exists!");
                        }

                        FileOutputStream fos = context.openFileOutput("notesFile", Context.MODE_PRIVATE);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(noteArrayList);
                        oos.close();
                        fos.close();

                        Log.i("saveNote", "Note " + note.name +" was saved to location " + note.location + ".");


                        notes = null;
                        getNote(context, 0); // force a reinitialization here
                        final ParseUser user = ParseUser.getCurrentUser();
                        // Returning here also skips setNoteDate, so the notes date moves only for
                        // signed-in users.
                        if (user == null) return;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Stamped once the local write is done, before the upload and whether or
                        // not one runs.
                        setNoteDate(context, new Date(calendar.getTimeInMillis()));
                        // Save note to Parse Cloud. It is saved to location.
                        if (syncToCloud) {
                            // Newest first, so the most recently updated copy at this location is
                            // the one kept.
                            ParseQuery<ParseObject> query = ParseQuery.getQuery("Note");
                            query.whereEqualTo("user", user);
                            query.whereEqualTo("location", note.location);
                            query.orderByDescending("updatedAt");
                            query.findInBackground(new FindCallback<ParseObject>() {
                                public void done(final List<ParseObject> objects, ParseException e) {
                                    if (e == null) {
                                        // Results were successfully found.
                                        if (objects.size() >= 1) {
                                            // Each user and location should map to one object: the
                                            // newest gets the new fields and any others are queued
                                            // for deletion.
                                            objects.get(0).put("name", note.name);
                                            objects.get(0).put("content", note.content);
                                            objects.get(0).put("noteItems", note.noteItems);
                                            // A null edit time is written as JSONObject.NULL, so
                                            // the field is overwritten rather than keeping an
                                            // older value.
                                            if (note.lastEdit != null) objects.get(0).put("lastEdit", note.lastEdit);
                                            else objects.get(0).put("lastEdit", JSONObject.NULL);
                                            objects.get(0).saveEventually(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e != null) {
                                                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                            SessionErrorHandler.handleParseException(e, context);
                                                        }
                                                    }
                                                }
                                            });
                                            // Extra copies at the same location, such as those the
                                            // error branch below can create, are queued for
                                            // deletion.
                                            for (int i = 1; i < objects.size(); i++) {
                                                objects.get(i).deleteEventually();
                                            }

                                        } else {
                                            // The query was successful, but no results were found.
                                            ParseObject note_parse = new ParseObject("Note");
                                            // No object exists at this location yet, so a new one
                                            // is made with the location and user that the query
                                            // filters on.
                                            note_parse.put("name", note.name);
                                            note_parse.put("content", note.content);
                                            note_parse.put("location", note.location);
                                            note_parse.put("noteItems", note.noteItems);
                                            if (note.lastEdit != null) note_parse.put("lastEdit", note.lastEdit);
                                            else note_parse.put("lastEdit", JSONObject.NULL);
                                            note_parse.put("user", user);
                                            note_parse.saveEventually(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e != null) {
                                                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                            SessionErrorHandler.handleParseException(e, context);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // An invalid session goes to SessionErrorHandler. Any
                                        // other failure creates a new object with saveEventually
                                        // so the note is still queued; a later save that finds
                                        // several objects keeps the newest and deletes the rest.
                                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                            SessionErrorHandler.handleParseException(e, context);
                                        } else {
                                            // The network was inaccessible, most likely
                                            ParseObject note_parse = new ParseObject("Note");
                                            note_parse.put("name", note.name);
                                            note_parse.put("content", note.content);
                                            note_parse.put("location", note.location);
                                            note_parse.put("noteItems", note.noteItems);
                                            if (note.lastEdit != null) note_parse.put("lastEdit", note.lastEdit);
                                            else note_parse.put("lastEdit", JSONObject.NULL);
                                            note_parse.put("user", user);
                                            note_parse.saveEventually(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e != null) {
                                                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                            SessionErrorHandler.handleParseException(e, context);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("saveNote", "" + e.getMessage());
                    }
                }
            }
        });

        thread.start();

    }

    /**
     * Counts birthday notes by reading the whole list; gives 0 if the file is missing or
     * unreadable.
     */
    public static int getBirthdayNoteCount(Context context) {
        try {
            FileInputStream fin = context.openFileInput("birthdayNotesFile");
            ObjectInputStream ois = new ObjectInputStream(fin);
            ArrayList<String> bdayNoteStrings = (ArrayList<String>) ois.readObject();
            ois.close();
            return bdayNoteStrings.size();
        } catch (Exception ex) {
            Log.e("DataStore", "Error at retrieving the number of birthday notes:");
            Log.e("DataStore", ex.getMessage());
            return 0;
        }
    }

    /**
     * Birthday note at list index position; any failure, including an index past the end, gives a
     * blank SimpleNote.
     */
    public static SimpleNote getBirthdayNote(Context context, int position) {
        try {
            //Open the notes file, read in the arraylist of strings
            FileInputStream fin = context.openFileInput("birthdayNotesFile");
            ObjectInputStream ois = new ObjectInputStream(fin);
            ArrayList<String> bdayNoteStrings = (ArrayList<String>) ois.readObject();
            ois.close();
            return SimpleNote.fromJson(new JSONObject(bdayNoteStrings.get(position)));
        } catch (Exception ex) {
            Log.i("loadBirthdayNote", "" + ex.getMessage());
        }
        return new SimpleNote("", "");
    }

    /**
     * Replaces the birthday notes file with an empty list; cloud objects and the birthday note
     * date are unchanged.
     */
    public static void deleteBirthdayNotes(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("birthdayNotesFile", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            ArrayList<String> noteList = new ArrayList<>();
            oos.writeObject(noteList);
            fos.close();
            oos.close();
        } catch (Exception e) {
            Log.i("deleteBirthdayNotes", "" + e.getMessage());
        }
    }

    /**
     * Removes the note at position from the local list, then renumbers the cloud copies: objects
     * above position move down by one and the object at position is deleted, so each cloud
     * location keeps matching its list index. For example, removing 1 from locations 0, 1, 2
     * deletes 1 and turns 2 into 1.
     */
    public static void removeBirthdayNote(final Context context, final int position) {
        try {
            FileInputStream fin = context.openFileInput("birthdayNotesFile");
            ObjectInputStream ois = new ObjectInputStream(fin);
            ArrayList<String> bdayNoteStrings = (ArrayList<String>) ois.readObject();
            // An index out of range throws here, before the file is reopened, so the stored list
            // stays as it was.
            bdayNoteStrings.remove(position);
            FileOutputStream fos = context.openFileOutput("birthdayNotesFile", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(bdayNoteStrings);
            oos.close();
            fos.close();
            final ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                ParseQuery<ParseObject> query = new ParseQuery<>("BirthdayNote");
                query.whereEqualTo("user", user);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            Log.i("deleteBirthdayNote","Retrieved " + list.size() + " notes.");
                            for (ParseObject obj : list) {
                                if (obj.getInt("location") > position) {
                                    obj.put("location", obj.getInt("location") - 1);
                                    obj.saveEventually(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e != null) {
                                                if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                    SessionErrorHandler.handleParseException(e, context);
                                                }
                                            }
                                        }
                                    });
                                } else if (obj.getInt("location") == position) {
                                    obj.deleteEventually(new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e != null) {
                                                if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                    SessionErrorHandler.handleParseException(e, context);
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                        } else {
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                SessionErrorHandler.handleParseException(e, context);
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Log.e("removeBirthdayNote", "" + ex.getMessage());
        }

    }

    /**
     * Upserts a birthday note by list index on a background thread. A position of -1 or equal to
     * the list size appends, and any other index replaces that entry; an index past the end throws
     * and is logged with nothing written. The method then sets the birthday note date and, when a
     * user is signed in and syncToParse is true, creates or updates the cloud copy.
     */
    public static void saveBirthdayNoteInBackground(final Context context, final SimpleNote note, final int position, final boolean syncToParse) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One save at a time, as for week notes: each rewrites the whole birthday notes file.
                synchronized (DataStore.class) {
                    ArrayList<String> bdayNoteStrings;
                    try {
                        FileInputStream fin = context.openFileInput("birthdayNotesFile");
                        ObjectInputStream ois = new ObjectInputStream(fin);
                        bdayNoteStrings = (ArrayList<String>) ois.readObject();
                        ois.close();
                    } catch (Exception ex) {
                        Log.e("saveBirthdayNote", "" + ex.getMessage());
                        bdayNoteStrings = new ArrayList<>();
                    }
                    try {
                        // A position equal to the size is the next free index, so it appends just
                        // as -1 does.
                        if (position == -1 || position == bdayNoteStrings.size()) {
                            bdayNoteStrings.add(note.toJson().toString());
                        } else {
                            bdayNoteStrings.set(position, note.toJson().toString());
                        }
                        //Save locally
                        FileOutputStream fos = context.openFileOutput("birthdayNotesFile", Context.MODE_PRIVATE);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(bdayNoteStrings);
                        oos.close();
                        fos.close();
                        // Set last updated birthday note date.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                        setBirthdayNoteDate(context, new Date(calendar.getTimeInMillis()));
                        //Save to Parse Cloud
                        final ParseUser user = ParseUser.getCurrentUser();
                        // Returning here skips only the cloud part; the file and the date are
                        // already written.
                        if (user == null || !syncToParse) return;
                        // Only -1 creates an object directly. A position equal to the old size was
                        // also appended above, but it goes through the query, finds nothing at
                        // that location and creates an object there, at the same index.
                        if (position == -1) {
                            ParseObject note_parse = new ParseObject("BirthdayNote");
                            note_parse.put("name", note.name);
                            note_parse.put("content", note.content);
                            //the position of the new note we just saved locally is the size-1
                            note_parse.put("location", bdayNoteStrings.size() - 1);
                            note_parse.put("user", user);
                            note_parse.saveEventually(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                            SessionErrorHandler.handleParseException(e, context);
                                        }
                                    }
                                }
                            });
                        } else {
                            // Same keep-newest rule as for week notes: update the newest object at
                            // this location and queue deletion of the rest.
                            ParseQuery<ParseObject> query = ParseQuery.getQuery("BirthdayNote");
                            query.whereEqualTo("user", user);
                            query.whereEqualTo("location", position);
                            query.orderByDescending("updatedAt");
                            query.findInBackground(new FindCallback<ParseObject>() {
                                public void done(final List<ParseObject> objects, ParseException e) {
                                    if (e == null) {
                                        //Query was successful
                                        if (objects.size() >= 1) {
                                            objects.get(0).put("name", note.name);
                                            objects.get(0).put("content", note.content);
                                            objects.get(0).saveEventually(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e != null) {
                                                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                            SessionErrorHandler.handleParseException(e, context);
                                                        }
                                                    }
                                                }
                                            });
                                            for (int i = 1; i < objects.size(); i++) {
                                                objects.get(i).deleteEventually();
                                            }
                                        } else {
                                            // The query was successful, but no results were found.
                                            ParseObject note_parse = new ParseObject("BirthdayNote");
                                            note_parse.put("name", note.name);
                                            note_parse.put("content", note.content);
                                            note_parse.put("location", position);
                                            note_parse.put("user", user);
                                            note_parse.saveEventually(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e != null) {
                                                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                            SessionErrorHandler.handleParseException(e, context);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                            SessionErrorHandler.handleParseException(e, context);
                                        } else {
                                            // The network was inaccessible, most likely
                                            ParseObject note_parse = new ParseObject("BirthdayNote");
                                            note_parse.put("name", note.name);
                                            note_parse.put("content", note.content);
                                            note_parse.put("location", position);
                                            note_parse.put("user", user);
                                            // Queued with plain saveEventually, so no callback
                                            // sees the result of this save.
                                            note_parse.saveEventually();
                                        }

                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("saveBirthdayNote", "" + ex.getMessage());
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Runs on the calling thread and locks DataStore.class like saveNote; it otherwise does the
     * same as saveBirthdayNoteInBackground. syncBirthdayNotesFromCloud calls it with syncToParse
     * false, so notes it pulls down are not sent back.
     */
    public static synchronized void saveBirthdayNote(final Context context, final SimpleNote note, final int position, final boolean syncToParse) {
        ArrayList<String> bdayNoteStrings;
        try {
            FileInputStream fin = context.openFileInput("birthdayNotesFile");
            ObjectInputStream ois = new ObjectInputStream(fin);
            bdayNoteStrings = (ArrayList<String>) ois.readObject();
            ois.close();
        } catch (Exception ex) {
            Log.e("saveBirthdayNote", "" + ex.getMessage());
            bdayNoteStrings = new ArrayList<>();
        }
        try {
            if (position == -1 || position == bdayNoteStrings.size()) {
                bdayNoteStrings.add(note.toJson().toString());
            } else {
                bdayNoteStrings.set(position, note.toJson().toString());
            }
            //Save locally
            FileOutputStream fos = context.openFileOutput("birthdayNotesFile", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(bdayNoteStrings);
            oos.close();
            fos.close();
            // Set last updated birthday note date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            setBirthdayNoteDate(context, new Date(calendar.getTimeInMillis()));
            //Save to Parse Cloud
            final ParseUser user = ParseUser.getCurrentUser();
            if (user == null || !syncToParse) return;
            if (position == -1) {
                ParseObject note_parse = new ParseObject("BirthdayNote");
                note_parse.put("name", note.name);
                note_parse.put("content", note.content);
                //the position of the new note we just saved locally is the size-1
                note_parse.put("location", bdayNoteStrings.size() - 1);
                note_parse.put("user", user);
                note_parse.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                SessionErrorHandler.handleParseException(e, context);
                            }
                        }
                    }
                });
            } else {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("BirthdayNote");
                query.whereEqualTo("user", user);
                query.whereEqualTo("location", position);
                query.orderByDescending("updatedAt");
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(final List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            //Query was successful
                            if (objects.size() >= 1) {
                                objects.get(0).put("name", note.name);
                                objects.get(0).put("content", note.content);
                                objects.get(0).saveEventually(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                SessionErrorHandler.handleParseException(e, context);
                                            }
                                        }
                                    }
                                });
                                // Extra copies are deleted with an empty callback, so their errors
                                // are ignored.
                                for (int i = 1; i < objects.size(); i++) {
                                    objects.get(i).deleteEventually(new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {

                                        }
                                    });
                                }
                            } else {
                                // The query was successful, but no results were found.
                                ParseObject note_parse = new ParseObject("BirthdayNote");
                                note_parse.put("name", note.name);
                                note_parse.put("content", note.content);
                                note_parse.put("location", position);
                                note_parse.put("user", user);
                                note_parse.saveEventually(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                                SessionErrorHandler.handleParseException(e, context);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                SessionErrorHandler.handleParseException(e, context);
                            } else {
                                // The network was inaccessible, most likely
                                ParseObject note_parse = new ParseObject("BirthdayNote");
                                note_parse.put("name", note.name);
                                note_parse.put("content", note.content);
                                note_parse.put("location", position);
                                note_parse.put("user", user);
                                note_parse.saveEventually();
                            }

                        }
                    }
                });
            }
        } catch (Exception ex) {
            Log.e("saveBirthdayNote", "" + ex.getMessage());
        }
    }

    /**
     * Overwrites "colorsDate" with a serialized Date; both colour save methods call this after
     * each write.
     */
    public static void setColorsDate(Context context, Date date) {
        try {
            FileOutputStream fos = context.openFileOutput("colorsDate", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(date);
            oos.close();
            fos.close();
            Log.i("NoteDate", "The last updated note date is now " + date.toString());
        }
        catch (Exception ex) {
            Log.e("setLastUpdatedColorDate", "" + ex.getMessage());
        }
    }

    /**
     * Time of the last note save or sync; syncFromCloud in mode 0 uses it as the lower bound for
     * updatedAt.
     */
    public static void setNoteDate(Context context, Date date) {
        try {
            FileOutputStream fos = context.openFileOutput("noteDate", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(date);
            oos.close();
            fos.close();
            Log.i("NoteDate", "The last updated note date is now " + date.toString());
        }
        catch (Exception ex) {
            Log.e("setLastUpdatedNoteDate", "" + ex.getMessage());
        }
    }

    /**
     * Stored note date, or the current time when the file is missing or unreadable.
     */
    public static Date getNoteDate(Context context) {
        Date date;
        try {
            FileInputStream fin = context.openFileInput("noteDate");
            ObjectInputStream ois = new ObjectInputStream(fin);
            date = (Date) ois.readObject();
            fin.close();
            ois.close();
        } catch (Exception ex) {
            Log.i("getLastUpdatedNoteDate","" + ex.getMessage());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new Date(calendar.getTimeInMillis());
        }
        return date;
    }

    /**
     * Written by every birthday note save and read by syncBirthdayNotesFromCloud in mode 0.
     */
    public static void setBirthdayNoteDate(Context context, Date date) {
        try {
            FileOutputStream fos = context.openFileOutput("birthdayNoteDate", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(date);
            oos.close();
            fos.close();
        }
        catch (Exception ex) {
            Log.e("setLastUpdatedBirthDate", "" + ex.getMessage());
        }
    }

    /**
     * Falls back to the current time, as getNoteDate does.
     */
    public static Date getBirthdayNoteDate(Context context) {
        Date date;
        try {
            FileInputStream fin = context.openFileInput("birthdayNoteDate");
            ObjectInputStream ois = new ObjectInputStream(fin);
            date = (Date) ois.readObject();
            fin.close();
            ois.close();
        } catch (Exception ex) {
            Log.i("getLastUpdatedBirthDate", "" + ex.getMessage());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new Date(calendar.getTimeInMillis());
        }
        return date;
    }

    // Parse info

    public static void syncDeviceInfo() {
        // Tags the user with the OS release and the app's build label, plus the default zone ID
        // and its short standard-time name (false means not daylight time), and queues the save.
        // Does nothing when signed out.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.put("device", "android/" + Build.VERSION.RELEASE + "/1.4.5");
            user.put("timezone", TimeZone.getDefault().getID() + "/" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            user.saveEventually();
        }
    }

    /**
     * Runs only for a signed-in user whose intro flag is false or unset, since getBoolean reads a
     * missing key as false. Two requests start in parallel: a user fetch that restores the colour
     * grids, and a Note query that saves each note locally. mode 0 asks only for notes updated
     * after the stored note date; any other mode fetches all of them, up to 1000.
     */
    public static void syncFromCloud(final Context context, int mode) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            if (!user.getBoolean("intro")) {
                // Sync user data
                user.fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        if (e == null) {
                            Log.i("User", "username is " + parseObject.get("username"));

                            // Start from this device's colours, so a list the account lacks, or the
                            // part of it that is missing, keeps them instead of zeros.
                            int[] yearColorArray = DataStore.loadYearColors(context);
                            int[][] weekColorArray = DataStore.loadWeekColors(context);
                            try {
                                // A missing key leaves the list null, and the first get throws.
                                List<Integer> loadedYearColorList = parseObject.getList("yearColorsArray");
                                // Copies 90 year values, then 90 × 53 = 4770 week values in the
                                // row order saveWeekColors writes. A short or missing list throws
                                // at the first absent entry: entries before it come from the cloud
                                // and the rest stay local, and a failure in the year list skips
                                // the week list entirely.
                                for (int i = 0; i < 90; i++) {
                                    yearColorArray[i] = loadedYearColorList.get(i);
                                }
                                List<Integer> loadedWeekColorList = parseObject.getList("weekColorsArray");
                                int pos = 0;
                                for (int i = 0; i < 90; i++) {
                                    for (int j = 0; j < 53; j++) {
                                        weekColorArray[i][j] = loadedWeekColorList.get(pos);
                                        pos++;
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("syncData", "Error getting data: " + ex.getMessage());
                            }
                            // Saving rewrites the files, reloads the caches and uploads the merged
                            // grids back to the user, so the cloud and the device end with the
                            // same data.
                            DataStore.saveYearColors(context, yearColorArray);
                            DataStore.saveWeekColors(context, weekColorArray);
                        } else {
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                SessionErrorHandler.handleParseException(e, context);
                            }
                        }
                    }
                });
                // Sync each note
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Note");
                // Caps a single request at 1000 notes.
                query.setLimit(1000);
                query.whereEqualTo("user", user);
                if (mode == 0) {
                    // getNoteDate falls back to the current time when no date is stored.
                    query.whereGreaterThan("updatedAt", DataStore.getNoteDate(context));
                }
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            Log.d("syncData", "Retrieved " + list.size() + " notes");
                            for (ParseObject obj : list) {
                                NoteData nd;
                                // A stored JSONObject.NULL for noteItems selects the constructor
                                // without an item list.
                                if (obj.get("noteItems") != JSONObject.NULL) {
                                    nd = new NoteData(obj.getString("name"), obj.getString("content"), obj.getInt("location"), obj.getDate("lastEdit"), (ArrayList<String>) obj.get("noteItems"));
                                } else {
                                    nd = new NoteData(obj.getString("name"), obj.getString("content"), obj.getInt("location"), obj.getDate("lastEdit"));
                                }

                                Log.i("syncData", "Retrieved note " + nd.name + ".");
                                // saveNote runs here in the callback and writes no cloud data, so
                                // pulled notes are not uploaded again. Each call rewrites the
                                // whole file.
                                DataStore.saveNote(context, nd);
                            }
                            // Set only after a successful query, so a failed query leaves the old
                            // bound for the next mode 0 sync.
                            DataStore.setNoteDate(context, new Date());
                        } else {
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                SessionErrorHandler.handleParseException(e, context);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Pulls the signed-in user's birthday notes, oldest first, and stores each at its cloud
     * location without sending anything back. mode 0 takes only notes created after the stored
     * birthday note date; any other mode takes all of them.
     */
    public static void syncBirthdayNotesFromCloud(final Context context, int mode) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("BirthdayNote");
            query.whereEqualTo("user", user);
            query.orderByAscending("createdAt");
            if (mode == 0) {
                // Compares createdAt, not updatedAt, with the birthday note date.
                query.whereGreaterThan("createdAt", DataStore.getBirthdayNoteDate(context));
            }
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    if (e == null) {
                        Log.d("syncBirthdayData", "Retrieved " + parseObjects.size() + " notes");
                        // Ascending creation order makes appended notes land in the order they
                        // were created. Each note goes to its cloud location: a location equal to
                        // the list size appends, a smaller one replaces, and a larger one throws
                        // inside saveBirthdayNote and is logged.
                        for (int i = 0; i < parseObjects.size(); i++) {
                            SimpleNote sn = new SimpleNote(parseObjects.get(i).getString("name"), parseObjects.get(i).getString("content"));
                            // syncToParse false keeps these writes local.
                            DataStore.saveBirthdayNote(context, sn, parseObjects.get(i).getInt("location"), false);
                        }
                    } else {
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            SessionErrorHandler.handleParseException(e, context);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds a copy of every local week note, tagged with the signed-in user's object ID, to the
     * "notesVault" file. An entry whose exact JSON string is already there is skipped, and any
     * difference in the string adds another entry. Returns false only when writing the vault
     * fails; read and parse errors are logged and the method carries on.
     */
    public static boolean addNotesToVault(Context context) {
        String userId = "";
        // The ID stays empty when signed out, so those entries carry an empty userID field.
        if (ParseUser.getCurrentUser() != null) userId = ParseUser.getCurrentUser().getObjectId();
        ArrayList<String> notesVault;
        try {
            FileInputStream fin = context.openFileInput("notesVault");
            ObjectInputStream ois = new ObjectInputStream(fin);
            notesVault = (ArrayList<String>) ois.readObject();
            fin.close();
            ois.close();
        }
        catch (Exception ex) {
            Log.e("addNotesToVault", "" + ex.getMessage());
            notesVault = new ArrayList<>();
        }
        try {
            //For each note, convert to JSON and add the userID argument, then check it doesn't
            //already exist in the vault, and add if not.
            for (NoteData note : loadNotes(context)) {
                JSONObject obj = note.toJson();
                obj.put("userID", userId);
                // contains compares whole strings, so only identical text counts as a duplicate.
                if (!notesVault.contains(obj.toString())) {
                    notesVault.add(obj.toString());
                }
            }
        } catch (Exception ex) {
            Log.i("addNotesToVault", "Problem adding JSON Note to notesVault: " + ex.getMessage());
        }
        try {
            FileOutputStream fos = context.openFileOutput("notesVault", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(notesVault);
            oos.close();
            fos.close();
        } catch (Exception ex) {
            Log.i("addNotesToVault", "Problem saving updated notesVault: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Same vault logic for birthday notes, which are read straight from the birthday notes file
     * and kept in "birthdayNotesVault". A missing notes file gives an empty list, and the vault is
     * still rewritten.
     */
    public static boolean addBirthdayNotesToVault(Context context) {
        String userId = "";
        if (ParseUser.getCurrentUser() != null) userId = ParseUser.getCurrentUser().getObjectId();
        ArrayList<String> notesVault;
        try {
            FileInputStream fin = context.openFileInput("birthdayNotesVault");
            ObjectInputStream ois = new ObjectInputStream(fin);
            notesVault = (ArrayList<String>) ois.readObject();
            fin.close();
            ois.close();
        }
        catch (Exception ex) {
            Log.e("addBirthdayNotesToVault", "Error loading birthday vault" + ex.getMessage());
            notesVault = new ArrayList<>();
        }
        // Get simple notes
        ArrayList<String> simpleNotes;
        try {
            FileInputStream fin = context.openFileInput("birthdayNotesFile");
            ObjectInputStream ois = new ObjectInputStream(fin);
            simpleNotes = (ArrayList<String>) ois.readObject();
        }
        catch (Exception ex) {
            Log.i("addBirthdayNotesToVault", "Error loading birthday notes: " + ex.getMessage());
            simpleNotes = new ArrayList<>();
        }

        try {
            //For each note, convert to JSON and add the userID argument, then check it doesn't
            //already exist in the vault, and add if not.
            for (String noteString : simpleNotes) {
                JSONObject obj = new JSONObject(noteString);
                obj.put("userID", userId);
                if (!notesVault.contains(obj.toString())) {
                    notesVault.add(obj.toString());
                }
            }
        } catch (Exception ex) {
            Log.i("addBirthdayNotesToVault", "Problem adding JSON birthday note to birthdayNotesVault: " + ex.getMessage());
        }
        try {
            FileOutputStream fos = context.openFileOutput("birthdayNotesVault", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(notesVault);
            oos.close();
            fos.close();
        } catch (Exception ex) {
            Log.i("addBirthdayNotesToVault", "Problem saving updated birthday notesVault: " + ex.getMessage());
            return false;
        }
        return true;
    }

    //Subscription Functions
    public static boolean isSubscribed(Context context) {
        // A user counts as subscribed when the Subscribed flag is set and either subscriptionType
        // is 2 or the expiry date has not passed. A passed expiry clears the flag in the cloud and
        // returns false. Any exception, such as no signed-in user or no expiry date, is logged and
        // gives false.
        boolean sub = false;
        try {
            //Check if subscribed - if yes, check if the subscription has expired
            if (ParseUser.getCurrentUser().getBoolean("Subscribed")) {
                // subscriptionType 2 skips the expiry check entirely.
                if (ParseUser.getCurrentUser().getInt("subscriptionType") == 2) {
                    sub = true;
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    calendar.setTime(ParseUser.getCurrentUser().getDate("subscriptionExpiry"));
                    Calendar now = Calendar.getInstance();
                    now.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // after compares instants, so the UTC zones set above do not change the
                    // outcome.
                    if (now.after(calendar)) {
                        cancelSubscription();
                    } else {
                        // Subscribed until calendar's date
                        sub = true;
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("isSubscribed", ex.getMessage());
        }
        return sub;
    }

    /**
     * Clears Subscribed on the user and queues the save; the expiry and type are kept. Requires a
     * signed-in user.
     */
    public static void cancelSubscription() {
        ParseUser.getCurrentUser().put("Subscribed", false);
        ParseUser.getCurrentUser().saveEventually();
    }

    /**
     * Moves the expiry forward from the stored expiry, not from today. Types 0 and 3 add a month,
     * type 1 adds a year, and type 3 also clears activateTrial; any other type writes the date
     * back unchanged. Always returns true.
     */
    public static boolean extendSubscription(Context context, int subType) {
        ParseUser user = ParseUser.getCurrentUser();
        // Requires a signed-in user with a stored expiry date.
        Date expiryDate = user.getDate("subscriptionExpiry");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expiryDate);
        if (subType == 0) {
            calendar.add(Calendar.MONTH, 1); // adds one month based on the last expiry date
        } else if (subType == 1) {
            calendar.add(Calendar.YEAR, 1);
        } else if (subType == 3) {
            calendar.add(Calendar.MONTH, 1); // adds one month to the last expiry date
            user.put("activateTrial", false);
        }
        //Update Cloud
        user.put("subscriptionExpiry", calendar.getTime());
        user.saveEventually();
        return true;

    }

    /**
     * Starts a subscription from now. didSubscribe is read before it is set, so the first
     * subscription of an account can be detected below. The expiry is now plus the period plus one
     * day, cut to 00:00 UTC: type 0 at 14:30 on day 10 gives 00:00 on day 11 of the next month.
     * Type 2 adds no period, which leaves the next midnight, and isSubscribed does not check
     * expiry for that type.
     */
    public static boolean subscribe(Context context, int subType) {
        ParseUser user = ParseUser.getCurrentUser();
        boolean userDidSubscribe = getDidSubscribe();
        user.put("didSubscribe", true);
        user.put("Subscribed", true);
        user.put("subscriptionType", subType);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (subType == 0) {
            calendar.add(Calendar.MONTH, 1);
        } else if (subType == 1) {
            calendar.add(Calendar.YEAR, 1);
        } else if (subType == 3) {
            calendar.add(Calendar.MONTH, 1);
            user.put("activateTrial", false);
        }
        // The extra day plus the midnight cut below means the expiry falls at the start of the day
        // after the period ends, so that final day is covered in full.
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        //Update Cloud
        user.put("subscriptionExpiry", calendar.getTime());
        user.saveEventually();
        // Only on the first subscription: schedule the birthday alarm and append a default
        // birthday note.
        if (!userDidSubscribe) {
            // This is the first time this user ever subscribes...
            AlarmScheduler.setBirthdayAlarm(context);
            // Position -1 appends the note, and syncToParse true uploads it at once.
            saveBirthdayNoteInBackground(context, new SimpleNote("Happy Birthday!", context.getResources().getString(R.string.default_birthday_note)), -1, true);
        }
        return true;
    }

    /**
     * Reads the flag from the current user without a null check, so it needs a signed-in user; a
     * missing key reads as false, as for the flag getters below.
     */
    public static boolean getDidSubscribe() {
        return ParseUser.getCurrentUser().getBoolean("didSubscribe");
    }

    /**
     * Needs a signed-in user; false when the key was never set.
     */
    public static boolean getUpgraded() {
        return ParseUser.getCurrentUser().getBoolean("Upgraded");
    }

    // Premium: the one-time upgrade or a subscription still in force (isSubscribed reads no context).
    public static boolean isPremiumUnlocked() {
        // getUpgraded needs a signed-in user, while isSubscribed catches the signed-out case
        // itself and returns false.
        return getUpgraded() || isSubscribed(null);
    }

    public static boolean isAllColorsUnlocked() {
        return ParseUser.getCurrentUser().getBoolean("AllColors");
    }

    public static boolean isColorPackUnlocked() {
        return ParseUser.getCurrentUser().getBoolean("ColorPack");
    }

    public static boolean getShared() {
        return ParseUser.getCurrentUser().getBoolean("Shared");
    }

    /**
     * Sets Shared and queues the save; shareApp calls this on its pre-22 path.
     */
    public static void setShared(boolean shared) {
        ParseUser.getCurrentUser().put("Shared", shared);
        ParseUser.getCurrentUser().saveEventually();
    }

    /**
     * Mode 0 is MODE_PRIVATE, so this reads the same settings file as the rest of the class.
     */
    public static boolean getReceivedExpiryAlert(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        return settings.getBoolean("receivedExpiryAlert", false);
    }

    public static void setReceivedExpiryAlert(Context context, boolean received) {
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("receivedExpiryAlert", received);
        editor.commit();
    }




    //ITEM STUFF

    public static boolean clearNoteItems(Context context) {
        // Makes sure the noteItems directory exists, then deletes it with everything inside. The
        // directory itself goes too and is recreated by the next saveNoteItem or getNoteItemFile
        // call. Always returns true, whatever the deletes did.
        String path = context.getFilesDir() + "/noteItems/";
        File directory = new File(path);
        directory.mkdirs();
        // Have the object build the directory structure, if needed.
        deleteRecursively(directory);
        return true;
    }

    /**
     * Depth-first: children go before their directory because File.delete does not remove a
     * non-empty directory. Failed deletes are ignored.
     */
    static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        Log.i("deleteRecursive", "Deleting file: " + fileOrDirectory.getPath());
        fileOrDirectory.delete();
    }

    /**
     * True only if a file was there and was deleted.
     */
    public static boolean deleteNoteItem(Context context, String name, String extension) {
        return getNoteItemFile(context, name, extension).delete();
    }

    /**
     * Item files live at filesDir/noteItems/key+extension, so a second save with the same pair
     * overwrites the first. The input is copied in 4 KB chunks and is not closed here. On an error
     * the File is still returned, and it may be partial or absent.
     */
    public static File saveNoteItem(Context context, String key, InputStream inputStream, String extension) {
        String path = context.getFilesDir() + "/noteItems/" + key + extension;
        File itemFile = new File(path);
        itemFile.getParentFile().mkdirs();
        try {
            OutputStream stream = new FileOutputStream(itemFile);
            // Copy the input stream into the file.
            byte[] buffer = new byte[4096];
            int bytesRead;
            // read returns -1 at the end of the stream; writing only bytesRead keeps the last
            // partial buffer exact.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, bytesRead);
            }
            stream.flush();
            stream.close();
        }
        catch (Exception ex){
            Log.e("saveNoteItem", "Error while saving file:\n" + ex.getMessage());
        }
        return itemFile;
    }

    /**
     * Builds the same path as saveNoteItem without checking that the file exists, and creates the
     * noteItems directory as a side effect.
     */
    public static File getNoteItemFile(Context context, String key, String extension) {
        String path = context.getFilesDir() + "/noteItems/" + key + extension;
        File itemFile = new File(path);
        itemFile.getParentFile().mkdirs();
        Log.i("loadNoteItemWithKey", "itemFile isDirectory = " + itemFile.isDirectory() + ", itemFile isNull = " + (itemFile== null));
        return itemFile;
    }

    /**
     * File.length is 0 for a missing file, so both a missing item and an empty one count as
     * absent.
     */
    public static boolean noteItemExists(Context context, String key, String extension) {
        String path = context.getFilesDir() + "/noteItems/" + key + extension;
        File file = new File(path);
        Log.i("noteItemExists", "The file's length is " + file.length());
        return file.length() != 0;
    }

    //Sharing app

    public static void shareApp(Context context, boolean withBrushUI) {
        // Opens the system chooser with a plain-text share message. From API 22 the chooser gets
        // an IntentSender for a broadcast to ShareIntentReceiver carrying the fromBrush flag,
        // which the system sends once a target is picked; on that path this method does no logging
        // itself. Earlier versions offer no such callback, so the event is logged and Shared is
        // set as soon as the chooser opens.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Life Calendar"); //subject for email or gmail to show
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out your life in weeks!\nhttp://www.homepage.example/app"); //message for email or gmail to show
            // API 22 is the first level whose createChooser accepts an IntentSender.
            if (Build.VERSION.SDK_INT >= 22) {
                Intent actionIntent = new Intent(context, ShareIntentReceiver.class);
                actionIntent.putExtra("fromBrush", withBrushUI);
                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
                // the flag from this call is the one delivered.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                context.startActivity(Intent.createChooser(sendIntent, "Share with...", pendingIntent.getIntentSender()));
            }
            else {
                context.startActivity(Intent.createChooser(sendIntent, "Share with..."));
                if (withBrushUI) {
                    // Log which screen the share came from.
                    Answers.getInstance().logCustom(new CustomEvent("Colors Brush Share"));
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Settings Share"));
                }
                DataStore.setShared(true);
            }
        }
        catch (Exception ex) {
            Log.i("ShareApplication", ex.getMessage());
        }
    }




    /**
     * Posts the address to the mailing list endpoint read from resources, using basic auth with
     * user "api" and the key resource as password. subscribed is sent as true, and name only when
     * it is non-empty. The result is only logged and nothing reaches the caller; exceptions while
     * logging, such as a null body on failure, are caught.
     */
    public static void subscribeToMailingList(Context context, String name, String email) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth("api", context.getString(R.string.mailing_list_api_key));
        RequestParams params = new RequestParams();
        params.add("address", email);
        // put with a Boolean sends the value as the form text "true".
        params.put("subscribed", Boolean.valueOf(true));
        if (!name.equals("")) {
            params.add("name", name);
        }
        client.post(context.getString(R.string.mailing_list_url), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        try {
                            Log.i("DataStore", "mailgunNewUser subsribed the user! Response is " + new String(body, "UTF-8"));
                        } catch (Exception ex) {
                            Log.e("DataStore", "mailgunNewUser onSuccess exception: " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                        try {
                            Log.i("DataStore", "mailgunNewUser failed to subscribe the user. Response is " + new String(body, "UTF-8"));
                        } catch (Exception ex) {
                            Log.e("DataStore", "mailgunNewUser onFailure exception: " + ex.getMessage());
                        }
                    }
                });
    }

}
