/*
 * Supplies the cells of the birthday grid. The number of cells comes from a counter that the
 * constructor reads once from DataStore and that addNote and removeNote then adjust. Each cell's
 * label, however, is loaded from DataStore by position on every getView call, so callers must
 * change the counter whenever they add or remove a stored note.
 */
package com.garvarex.lifecalendar.BirthdayBox;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.SimpleNote;

public class BirthdayBoxAdapter extends BaseAdapter {
    private Context context;
    /**
     * The only source for getCount; it stays as set by the constructor until addNote or removeNote
     * changes it.
     */
    public int noteCount;

    public BirthdayBoxAdapter(Context c) {
        this.context = c;
        noteCount = DataStore.getBirthdayNoteCount(context);
    }

    @Override
    public int getCount() {
        return noteCount;
    }

    @Override
    public Object getItem(int position) {
        // No item objects or ids are exposed; the activity works only with positions, which double
        // as note indices in DataStore.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getNoteCount(){
        return noteCount;
    }

    public void addNote(){
        noteCount++;
    }

    public void removeNote(){
        noteCount--;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout gridNoteLayout;

        // A recycled view already has the image-then-text structure built below, so only its
        // contents are refreshed.
        if (convertView == null) // if it's not recycled, initialize some attributes
        {
            // image view
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(8, 8, 8, 8);

            // text view
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            textView.setTextSize(16);
            // Long names are cut to two lines ending in an ellipsis, so every cell keeps the same
            // height.
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);

            // icon + text
            gridNoteLayout = new LinearLayout(context);
            gridNoteLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            gridNoteLayout.setOrientation(LinearLayout.VERTICAL);
            gridNoteLayout.setGravity(Gravity.CENTER);
            // The child order matters: the lines below read child 0 as the image and child 1 as
            // the text.
            gridNoteLayout.addView(imageView);
            gridNoteLayout.addView(textView);
        } else
            gridNoteLayout = (LinearLayout) convertView;

        // load data into text view
        SimpleNote note = DataStore.getBirthdayNote(context, position);
        // Loaded fresh on each call, so a rename stored in DataStore shows up as soon as the grid
        // is redrawn.
        String requestedText = note.name;
        ((TextView) gridNoteLayout.getChildAt(1)).setText(requestedText);

        // load icon into image view
        ((ImageView) gridNoteLayout.getChildAt(0)).setImageResource(R.drawable.birthday_note);

        return gridNoteLayout;
    }
}
