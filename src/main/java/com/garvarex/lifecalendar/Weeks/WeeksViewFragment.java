/*
 * Shows one year of a life calendar as a square grid of week cells and lets the user open a note
 * for a week or paint it with a colour code. onCreate restores the year row and loads the saved
 * colour table, and onCreateView reads the birth date, sizes the grid to the screen and wires the
 * listeners. Taps go one of two ways, depending on the hosting WeeksView activity's edit flag:
 * outside edit mode they open WeekNote for that year and week. In edit mode they write the
 * selected code into the table, save the table and repaint the tapped cell at once. onResume
 * reloads the table each time so the adapter redraws from storage.
 */
package com.garvarex.lifecalendar.Weeks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garvarex.lifecalendar.HelperClasses.CalendarImageAdapter;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;

/**
 * Needs to be hosted by a WeeksView activity, because the listeners cast getActivity() to it to
 * read inEditColorMode, selectedColor and splashViewSize.
 */
public class WeeksViewFragment extends Fragment {

    /**
     * Built once in onCreate and reused by every view onCreateView builds, so its settings are
     * applied again on each view build.
     */
    CalendarImageAdapter adapter;
    GridView gridView;
    /**
     * Birth date taken from the "settings" preferences, each part 0 when its key is missing.
     */
    int year, month, day;
    /**
     * Row of weekColors that this fragment shows and edits, also passed to the adapter and to
     * WeekNote. Restored from saved state, otherwise it keeps Java's default of 0.
     */
    int yearNo;
    /**
     * Only cancelled here, before a note is opened, so a visible toast does not linger over the
     * next screen.
     */
    Toast toast;
    /**
     * Indexed [yearNo][position] with position 0 to 52. The array made here is replaced by
     * DataStore's in onCreate and again in onResume.
     */
    int [][] weekColors = new int[90][53];


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restored before the adapter is set up, so onCreateView passes the right row to
        // setSelectedRow.
        if (savedInstanceState != null) {
            yearNo = savedInstanceState.getInt("yearNo");
        }

        adapter = new CalendarImageAdapter(getActivity(), 2);
        weekColors = DataStore.getWeekColors(getActivity());

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_weeks_view, container, false);
        gridView = (GridView) rootView.findViewById(R.id.weeksView);

        // Read on every view build, so a changed birth date shows up the next time the view is
        // created.
        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        year = prefs.getInt("birthYear", 0);
        month = prefs.getInt("birthMonth", 0);
        day = prefs.getInt("birthDay", 0);

        // Full display size in pixels. Comparing width with height below decides whether the
        // screen is treated as landscape.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

		// The adapter gets its marks, row, animation flag and birth date before setSize and
		// setAdapter run.
		adapter.setWeekMarks(weekColors);
        adapter.setSelectedRow(yearNo);
        adapter.setAnimating(true);
        adapter.setBirthDate(day, month, year);

        Log.i("WeeksViewFragment","Width is " + width + ", and height is " + height);

        final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.gridLinearLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();

        // Landscape gets 40 dp above and below the grid container, portrait gets 80 dp.
        if (width > height) {
            params.setMargins(0, dpToPx(40), 0, dpToPx(40));
        }
        else {
            params.setMargins(0, dpToPx(80), 0, dpToPx(80));
        }

        linearLayout.setLayoutParams(params);

        // Action bar height resolved from the theme attribute. getDimension falls back to 0 if the
        // theme does not define it.
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        int statusBarHeight = 0;
        // The status bar height is looked up by its system resource name and stays 0 when no such
        // resource exists.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // The 112 and 192 dp subtracted below equal the two margins set above (2×40 or 2×80) plus
        // 32 dp. Example at densityDpi 420 on 1080×1920 with a 147 px action bar and 63 px status
        // bar: width budget 1080−84=996, height budget 1920−147−63−504=1206.
        int maxGridWidth = width - dpToPx(32);
        int maxGridHeight;
        if (width >= height) {
            maxGridHeight = height - actionBarHeight - statusBarHeight - dpToPx(112);
        }
        else {
            maxGridHeight = height - actionBarHeight - statusBarHeight - dpToPx(192);
        }

        // The grid is kept square with the smaller budget as its side. In the example 996 < 1206,
        // so setSize(996, 996).
        if (maxGridWidth >= maxGridHeight) {
            adapter.setSize(maxGridHeight, maxGridHeight);
        }
        else {
            adapter.setSize(maxGridWidth, maxGridWidth);
        }

        // getColumnWidth is read after setSize, so the column width matches the size just chosen.
        gridView.setAdapter(adapter);
        gridView.setColumnWidth(adapter.getColumnWidth());
        // Converts the column width back to dp only for the log message.
        float density = Resources.getSystem().getDisplayMetrics().density;
        Log.i("MainActivity", "The gridview's column width is " + adapter.getColumnWidth() + ", or " +
                (int) (adapter.getColumnWidth() / density) + "dp.");
        gridView.setVisibility(View.VISIBLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Outside edit mode a tap opens the note screen for this cell. The grid position
                // is the week index within the year.
                if (!((WeeksView)getActivity()).inEditColorMode) {
                    if (toast != null) {
                        toast.cancel();
                    }

                    Intent intent = new Intent(getActivity(), WeekNote.class);
                    intent.putExtra("yearNo", yearNo);
                    intent.putExtra("weekNo", position);
                    intent.putExtra("splashViewSize", ((WeeksView)getActivity()).splashViewSize);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                else {
                    // In edit mode the cell view is assumed to be the adapter's ImageView.
                    ImageView cellWeek = (ImageView)v;
                    // The adapter, the local table and storage are all updated, and the whole
                    // table is saved on every tap.
                    adapter.setWeekMark(yearNo, position, ((WeeksView)getActivity()).selectedColor);
                    weekColors[yearNo][position] = ((WeeksView)getActivity()).selectedColor;
                    DataStore.saveWeekColors(getActivity(), weekColors);

                    // Position 52, the last cell of a row, uses the day_box image while the others
                    // use week_box. The image is reset and the filter cleared first, so an earlier
                    // tint or gradient does not carry over.
                    if(position == 52) {
                        cellWeek.setImageResource(R.mipmap.day_box);
                        cellWeek.clearColorFilter();
                        // Codes 1–4 and 6–10 tint the image with one colour, and 5 swaps in the
                        // bordered image with no tint. Codes 11–25 draw a gradient, and any other
                        // code leaves the plain box.
                        switch (((WeeksView)getActivity()).selectedColor) {
                            case 1: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                                break;
                            case 2: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue));
                                break;
                            case 3: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.primaryColor));
                                break;
                            case 4: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.purple));
                                break;
                            case 5: cellWeek.setImageResource(R.mipmap.day_box_bordered);
                                break;
                            case 6: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey));
                                break;
                            case 7: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.yellow));
                                break;
                            case 8: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.orange));
                                break;
                            case 9: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.black));
                                break;
                            case 10: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.pink));
                                break;
                            default:
                                if (((WeeksView)getActivity()).selectedColor > 10 && ((WeeksView)getActivity()).selectedColor <= 25) {
                                    // Taken from the drawable set just above, so the gradient is
                                    // clipped to the fresh day_box shape rather than to an old
                                    // coloured bitmap.
                                    Bitmap originalBitmap = ((BitmapDrawable) cellWeek.getDrawable()).getBitmap();
                                    Bitmap coloredBitmap = applyGradient(originalBitmap, ((WeeksView)getActivity()).selectedColor);
                                    Drawable drawable = new BitmapDrawable(getResources(), coloredBitmap);
                                    cellWeek.setImageDrawable(drawable);
                                }
                        }
                    }
                    else {
                        // Same handling as the last cell, but with the week_box images.
                        cellWeek.setImageResource(R.mipmap.week_box);
                        cellWeek.clearColorFilter();
                        switch (((WeeksView)getActivity()).selectedColor) {
                            case 1: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                                break;
                            case 2: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue));
                                break;
                            case 3: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.primaryColor));
                                break;
                            case 4: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.purple));
                                break;
                            case 5: cellWeek.setImageResource(R.mipmap.week_box_bordered);
                                break;
                            case 6: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey));
                                break;
                            case 7: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.yellow));
                                break;
                            case 8: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.orange));
                                break;
                            case 9: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.black));
                                break;
                            case 10: cellWeek.setColorFilter(ContextCompat.getColor(getActivity(), R.color.pink));
                                break;
                            default:
                                if (((WeeksView)getActivity()).selectedColor > 10 && ((WeeksView)getActivity()).selectedColor <= 25) {
                                    // As above, the gradient is drawn over the week_box image that
                                    // was just set.
                                    Bitmap originalBitmap = ((BitmapDrawable) cellWeek.getDrawable()).getBitmap();
                                    Bitmap coloredBitmap = applyGradient(originalBitmap, ((WeeksView)getActivity()).selectedColor);
                                    Drawable drawable = new BitmapDrawable(getResources(), coloredBitmap);
                                    cellWeek.setImageDrawable(drawable);
                                }
                        }
                    }

                }

            }
        });

        // A long press opens the same note screen as a tap outside edit mode. In edit mode it
        // returns false and leaves the press unconsumed.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {

                if (!((WeeksView)getActivity()).inEditColorMode) {
                    if (toast != null) {
                        toast.cancel();
                    }

                    Intent intent = new Intent(getActivity(), WeekNote.class);
                    intent.putExtra("yearNo", yearNo);
                    intent.putExtra("weekNo", position);
                    intent.putExtra("splashViewSize", ((WeeksView)getActivity()).splashViewSize);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    return true;
                }
                else {
                    return false;
                }

            }

        });


        return rootView;
    }

    /**
     * Saves yearNo so onCreate can restore the same row after the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("yearNo", yearNo);
    }

    /**
     * Integer math truncates, so the result is rounded down to whole pixels.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Multiplied before dividing: densityDpi 420 turns 40 dp into 105 px, and 120 turns it into 30.
        return dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Runs on first display and on each return, for example after WeekNote closes. The table is
     * reloaded from DataStore and the adapter redraws all cells.
     */
    @Override
    public void onResume() {
        super.onResume();

        weekColors = DataStore.getWeekColors(getActivity());
        adapter.setWeekMarks(weekColors);
        adapter.reloadMarkedDays();
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies src into a new ARGB_8888 bitmap, then fills it with a gradient chosen by gradType,
     * kept only where the copy already has pixels. The source bitmap is not drawn on.
     */
    public Bitmap applyGradient(Bitmap src, int gradType)
    {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dest);

        canvas.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint();
        Shader shader;

        switch (gradType) {
            // Code 11 runs vertically from top to bottom through three evenly spaced stops, yellow
            // then orange then the primary colour.
            case 11:
                shader = new LinearGradient(width/2, 0, width/2, height, new int[] { ContextCompat.getColor(getActivity(), R.color.yellow), ContextCompat.getColor(getActivity(), R.color.orange),
                        ContextCompat.getColor(getActivity(), R.color.primaryColor) }, new float[] { 0, 0.5f, 1 },
                        TileMode.CLAMP);
                break;
            // Codes 12 to 24 blend two colours diagonally from the top-left corner to the
            // bottom-right. CLAMP holds the end colours past the corners.
            case 12: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.green),
                    ContextCompat.getColor(getActivity(), R.color.blue), TileMode.CLAMP);
                break;
            case 13: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.pink),
                    ContextCompat.getColor(getActivity(), R.color.purple), TileMode.CLAMP);
                break;
            case 14: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.blue),
                    ContextCompat.getColor(getActivity(), R.color.purple), TileMode.CLAMP);
                break;
            case 15: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.yellow),
                    ContextCompat.getColor(getActivity(), R.color.blue), TileMode.CLAMP);
                break;
            case 16: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.purple),
                    ContextCompat.getColor(getActivity(), R.color.grey), TileMode.CLAMP);
                break;
            case 17: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.green),
                    ContextCompat.getColor(getActivity(), R.color.grey), TileMode.CLAMP);
                break;
            case 18: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.blue),
                    ContextCompat.getColor(getActivity(), R.color.grey), TileMode.CLAMP);
                break;
            case 19: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.accent),
                    ContextCompat.getColor(getActivity(), R.color.primaryColor), TileMode.CLAMP);
                break;
            case 20: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.grey),
                    ContextCompat.getColor(getActivity(), R.color.black), TileMode.CLAMP);
                break;
            case 21: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.pink),
                    ContextCompat.getColor(getActivity(), R.color.green), TileMode.CLAMP);
                break;
            case 22: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.pink),
                    ContextCompat.getColor(getActivity(), R.color.orange), TileMode.CLAMP);
                break;
            case 23: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.yellow),
                    ContextCompat.getColor(getActivity(), R.color.grey), TileMode.CLAMP);
                break;
            case 24: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.yellow),
                    ContextCompat.getColor(getActivity(), R.color.green), TileMode.CLAMP);
                break;
            // Code 25 is diagonal like the two-colour cases but has three stops at 0, 0.5 and 1.
            case 25: shader = new LinearGradient(0, 0, width, height, new int[] { ContextCompat.getColor(getActivity(), R.color.primaryColor), ContextCompat.getColor(getActivity(), R.color.yellow), ContextCompat.getColor(getActivity(), R.color.blue) },
                    new float[] { 0, 0.5f, 1 }, TileMode.CLAMP);
                break;
            // Any other code fills with plain white, since both ends of the gradient are white.
            default: shader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getActivity(), R.color.white), ContextCompat.getColor(getActivity(), R.color.white), TileMode.CLAMP);
        }

        paint.setShader(shader);
        // SRC_IN keeps the gradient's colour only where the copied image has alpha. Transparent
        // pixels stay transparent, so the cell keeps its outline.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, 0, width, height, paint);

        // The new bitmap is returned, and the caller wraps it in a BitmapDrawable for the cell.
        return dest;
    }

}
