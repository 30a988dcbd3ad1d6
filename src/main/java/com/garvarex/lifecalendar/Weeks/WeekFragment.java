/*
 * Shows and edits one week's note inside WeekNote's pager. onCreateView loads the note from
 * DataStore and draws its colour strip and picture rows. The edit item starts a support action
 * mode that unlocks the fields and freezes the pager; leaving the mode puts the stored text back.
 * Every save builds a new NoteData and writes it through DataStore, and adding or deleting a
 * picture also saves. The colour dialog stores the week's colour and asks WeekNote to repaint.
 */
package com.garvarex.lifecalendar.Weeks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvarex.lifecalendar.HelperClasses.AppUtils;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * One page of WeekNote: the note at yearNo * 53 + weekNo with its title, text and pictures. It is
 * edited as in IntroWeekNote, but done saves the note, locally and to the cloud. Pictures are note
 * items: PNG files stored under a key that the note lists.
 */
public class WeekFragment extends Fragment {

    /**
     * This request code is how onActivityResult recognises the image chooser's result.
     */
    static final int PICK_IMAGE = 1;

    /**
     * Tints of colours 1 to 10 as the brush paints them; 5 is the bordered image with no tint.
     */
    static final int[] COLOR_TINTS = {R.color.green, R.color.blue, R.color.primaryColor, R.color.purple, 0,
            R.color.grey, R.color.yellow, R.color.orange, R.color.black, R.color.pink};

    /**
     * Notes use 53 keys per year, at yearNo * 53 + weekNo; for example, year 2, week 10 is key
     * 116.
     */
    int weekNo;
    int yearNo;
    /**
     * saveNote replaces this object, but its noteItems list is changed in place and then carried
     * into the replacement.
     */
    NoteData note;

    ActionMode actionMode;
    /**
     * This flag is set exactly while actionMode is live; it is what gets saved across recreation
     * and what allows pictures to be deleted.
     */
    boolean inActionMode;
    EditText noteText, titleText;
    LinearLayout titleLayout;
    LinearLayout itemsLayout;
    View addPictureButton;
    View weekColorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager rebuilds its pages with the empty constructor, so the week is kept here.
        if (savedInstanceState != null) {
            yearNo = savedInstanceState.getInt("yearNo");
            weekNo = savedInstanceState.getInt("weekNo");
        }
        // Only the page in view gets the menu's items: the pager hides the others' menus.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_week_note, container, false);

        titleLayout = (LinearLayout) rootView.findViewById(R.id.title_layout);
        titleText = (EditText) rootView.findViewById(R.id.titleText);
        noteText = (EditText) rootView.findViewById(R.id.noteText);
        // Read-only until editing starts, as in IntroWeekNote.
        noteText.setFocusableInTouchMode(false);
        itemsLayout = (LinearLayout) rootView.findViewById(R.id.note_items_layout);
        addPictureButton = rootView.findViewById(R.id.add_picture_button);
        weekColorView = rootView.findViewById(R.id.week_color);
        // showWeekColor and getNote read yearNo and weekNo, so both must already be set when the
        // view is created.
        showWeekColor();

        note = DataStore.getNote(getActivity(), (yearNo * 53) + weekNo);
        titleText.setText(note.name);
        noteText.setText(note.content);
        // This has to come after the note is loaded, because it iterates note.noteItems.
        showNoteItems();

        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any image type is accepted, since onActivityResult re-encodes it.
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, PICK_IMAGE);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation only the editing flag carries over, and editing is resumed if it was set.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isInActionMode")) {
            // This is called here rather than in onCreateView because startEditing casts the
            // activity to WeekNote and reaches its pager.
            startEditing();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("yearNo", yearNo);
        outState.putInt("weekNo", weekNo);
        outState.putBoolean("isInActionMode", inActionMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                startEditing();
                return true;
            case R.id.colors_brush:
                showColorPicker();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void startEditing() {
        // The returned mode is kept in actionMode, and onDestroyActionMode clears it.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        // Allowing focus in touch mode lets a tap place the cursor; onDestroyActionMode undoes
        // this.
        noteText.setFocusableInTouchMode(true);
        // The title field is visible only while editing; otherwise setBarTitle puts the title in
        // the action bar.
        titleLayout.setVisibility(View.VISIBLE);
        addPictureButton.setVisibility(View.VISIBLE);
        // Swiping to another week would leave this edit behind, so the pager holds still.
        ((WeekNote) getActivity()).viewPager.setPagingEnabled(false);
        inActionMode = true;
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_edit_intro_week_note, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change, so it is not redrawn.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.done_button) {
                // Saved before finishing: onDestroyActionMode puts the saved note back in the fields.
                saveNote(titleText.getText().toString(), noteText.getText().toString());
                setBarTitle();
                // finish() triggers onDestroyActionMode, which reloads the fields from note, now
                // the one just saved.
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for done and for back alike, so only text saved by done survives.
            actionMode = null;
            inActionMode = false;

            // Reloading from note throws away any unsaved typing, for example after back is
            // pressed.
            titleText.setText(note.name);
            noteText.setText(note.content);
            noteText.setFocusableInTouchMode(false);
            noteText.clearFocus();

            titleLayout.setVisibility(View.GONE);
            addPictureButton.setVisibility(View.GONE);
            ((WeekNote) getActivity()).viewPager.setPagingEnabled(true);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The note field's window token serves whichever field had focus, since both are in
            // the same window.
            imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
        }
    };

    /**
     * Replaces the note with one holding the given title and text and the current items, edited
     * now, and saves it locally and to the Parse "Note" class.
     */
    void saveNote(String name, String content) {
        // Passing the same noteItems list keeps pictures added or removed just before this call;
        // the edit date is set to now.
        note = new NoteData(name, content, (yearNo * 53) + weekNo, new Date(), note.noteItems);
        DataStore.saveNoteInBackground(getActivity(), note, true);
    }

    void setBarTitle() {
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) return;
        // An empty title falls back to a default: week 52 gets the birthday-note string, and other
        // weeks get "Week N Note" with N = weekNo + 1, so weekNo 0 shows "Week 1 Note".
        if (note.name.equals("")) {
            if (weekNo == 52) {
                actionBar.setTitle(getString(R.string.birthday_note));
            } else {
                actionBar.setTitle("Week " + (weekNo + 1) + " Note");
            }
        } else {
            actionBar.setTitle(note.name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick and a result without a URI are all ignored.
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // Stored as PNG whatever the picked format, since items are read back as PNG files.
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            // decodeStream returns null for data it cannot decode; compress then throws, and the
            // catch below logs it.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

            // The key is the note key, an underscore and the current milliseconds, for example
            // "116_" followed by the time, so keys stay distinct within a note unless two picks
            // land in the same millisecond.
            String key = ((yearNo * 53) + weekNo) + "_" + System.currentTimeMillis();
            // The file is written before the key is listed, so showNoteItems finds it.
            DataStore.saveNoteItem(getActivity(), key, new ByteArrayInputStream(png.toByteArray()), "png");
            note.noteItems.add(key);
            // The picture is stored at once, apart from done, together with the last saved title
            // and text rather than the text in the fields.
            saveNote(note.name, note.content);
            showNoteItems();
        } catch (Exception ex) {
            Log.e("WeekFragment", "Could not add the picture: " + ex.getMessage());
        }
    }

    /**
     * One row per stored item. A tap opens it in ImageItemViewer; while editing, a long press
     * offers to delete it.
     */
    void showNoteItems() {
        // Clearing first keeps the redraw after an add or delete from duplicating rows.
        itemsLayout.removeAllViews();
        int height = (int) (200 * getResources().getDisplayMetrics().density);
        for (final String key : note.noteItems) {
            // A key whose file is missing is skipped but stays in the list.
            if (!DataStore.noteItemExists(getActivity(), key, "png")) continue;

            File itemFile = DataStore.getNoteItemFile(getActivity(), key, "png");
            // Decoded at a reduced size: the row is a preview, the viewer shows the full picture.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode reads the picture's size without allocating its pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(itemFile.getPath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // For example, with a 400px row at density 2 and a 2400px tall picture the value is 6,
            // which the decoder rounds down to 4 for a 600px tall preview; pictures shorter than
            // the row stay at 1.
            options.inSampleSize = Math.max(1, bounds.outHeight / height);

            ImageView itemView = new ImageView(getActivity());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // These paddings are in pixels, not dp.
            itemView.setPadding(0, 8, 0, 8);
            itemView.setContentDescription(getString(R.string.image_item));
            itemView.setImageBitmap(BitmapFactory.decodeFile(itemFile.getPath(), options));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ImageItemViewer.class);
                    intent.putExtra("yearNo", yearNo);
                    intent.putExtra("weekNo", weekNo);
                    intent.putExtra("noteName", note.name);
                    intent.putExtra("itemKey", key);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Outside editing, the press is not consumed.
                    if (!inActionMode) return false;
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.delete_picture)
                            .setNegativeButton(R.string.Cancel, null)
                            .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DataStore.deleteNoteItem(getActivity(), key, "png");
                                    note.noteItems.remove(key);
                                    saveNote(note.name, note.content);
                                    showNoteItems();
                                }
                            })
                            .show();
                    return true;
                }
            });

            itemsLayout.addView(itemView);
        }
    }

    /**
     * The colours this user may use, by the brush's rules in WeeksView: 1 to 10 always, 11 to 25
     * with premium or all colours, the colour pack 11 to 15. A tap sets this week's colour.
     */
    void showColorPicker() {
        boolean premiumUnlocked = DataStore.isPremiumUnlocked();
        boolean allColorsUnlocked = DataStore.isAllColorsUnlocked();
        boolean colorPackUnlocked = DataStore.isColorPackUnlocked();

        LinearLayout colorRow = new LinearLayout(getActivity());
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        colorRow.setPadding(16, 16, 16, 16);
        HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
        scrollView.addView(colorRow);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.week_color)
                .setView(scrollView)
                .setNegativeButton(R.string.Cancel, null)
                .create();

        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (int i = 1; i <= 25; i++) {
            // With only the colour pack, colours 11 to 15 show and 16 to 25 are skipped; premium
            // or all colours shows all 25.
            if (i > 10 && !premiumUnlocked && !allColorsUnlocked && !(colorPackUnlocked && i <= 15)) {
                continue;
            }
            final int color = i;
            ImageView colorCircle = createColorCircle(i, size);
            colorCircle.setId(i);
            colorCircle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The colour is stored first, so WeekNote and the strip both repaint from the
                    // stored value.
                    DataStore.setWeekColor(getActivity(), yearNo, weekNo, color);
                    ((WeekNote) getActivity()).applyWeekColor(weekNo);
                    showWeekColor();
                    dialog.dismiss();
                }
            });
            colorRow.addView(colorCircle);
        }
        dialog.show();
    }

    /**
     * Paints the strip under the action bar with this week's colour, as the brush paints it, so the
     * bar that WeekNote darkens for a coloured week lies over that colour. 0 and 5 leave it blank
     * under the primary bar.
     */
    void showWeekColor() {
        int color = DataStore.getWeekColor(getActivity(), yearNo, weekNo);
        // Colours above 10 are gradients: one is drawn over a white 64x8 bitmap, which is then
        // stretched across the strip.
        if (color > 10) {
            Bitmap strip = Bitmap.createBitmap(64, 8, Bitmap.Config.ARGB_8888);
            strip.eraseColor(Color.WHITE);
            weekColorView.setBackground(new BitmapDrawable(getResources(), AppUtils.createGradientBitmap(getActivity(), strip, color)));
        } else if (color != 0 && color != 5) {
            // color - 1 maps colours 1 to 10 onto COLOR_TINTS; for example, 2 gives R.color.blue.
            weekColorView.setBackgroundColor(ContextCompat.getColor(getActivity(), COLOR_TINTS[color - 1]));
        } else {
            weekColorView.setBackground(null);
        }
    }

    ImageView createColorCircle(int i, int size) {
        ImageView colorCircle = new ImageView(getActivity());
        colorCircle.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        colorCircle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        colorCircle.setPadding(4, 4, 4, 4);
        // Colour 5 uses the bordered circle and is left untinted by both branches below.
        colorCircle.setImageResource(i == 5 ? R.mipmap.year_circle_bordered : R.mipmap.year_circle);
        if (i > 10) {
            // The gradient is built from the circle image's own bitmap, so it takes the circle's
            // shape.
            Bitmap bitmap = AppUtils.createGradientBitmap(getActivity(), ((BitmapDrawable) colorCircle.getDrawable()).getBitmap(), i);
            colorCircle.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        } else if (i != 5) {
            colorCircle.setColorFilter(ContextCompat.getColor(getActivity(), COLOR_TINTS[i - 1]));
        }
        return colorCircle;
    }
}
