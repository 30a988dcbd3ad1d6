/*
 * Feeds a GridView with calendar cells, either a life of years or the weeks of the year chosen by
 * setSelectedRow. The owner passes marks, the birth date and flags through the setters, calls
 * setSize before the grid lays out and applies getColumnWidth to the GridView. getView then sizes
 * each cell, paints its mark through paint and frames it for the current time or a stored note. In
 * filter mode the marks come from the birth date through getCurrentYear and getCurrentWeek instead
 * of from the arrays.
 */
package com.garvarex.lifecalendar.HelperClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The cells of a calendar grid. Type 1 is the 90 years of a life as circles; type 2 is the 53
 * boxes of one year (selectedRow), the last of them, index 52, the birthday. Cells are ImageViews
 * painted with the colour codes of the brush: 1-10 tints, 5 the bordered image, 11-25 gradients.
 */
public class CalendarImageAdapter extends BaseAdapter {
    Context context;
    int type;
    int[] yearMarks = new int[90];
    /**
     * Indexed [year][week]; all zero until set, and 0 paints the plain image with no tint.
     */
    int[][] weekMarks = new int[90][53];
    int selectedRow;
    /**
     * A birthYear of 0 means no birth date, and getView then draws no pointer.
     */
    int birthDay, birthMonth, birthYear;
    // Filter mode (the intro) takes the marks from the birth date: lived years and weeks grey (6),
    // the current one red (3).
    boolean filterMode;
    // Cells fade in as they are first shown.
    boolean animating;
    int width, height;
    /**
     * Height in pixels of every cell, from setSize; until setSize runs it is 0 and cells get zero
     * height.
     */
    int cellSize;
    int columnWidth;
    ArrayList<Integer> markedDays = new ArrayList<>();
    /**
     * Gradient bitmaps are cached per adapter under the key built in paint, so each colour and
     * image pair is rendered once.
     */
    SparseArray<Bitmap> gradients = new SparseArray<>();

    public CalendarImageAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void setYearMarks(int[] yearMarks) {
        this.yearMarks = yearMarks;
    }

    public void setWeekMarks(int[][] weekMarks) {
        // The array is stored, not copied, so setWeekMark later writes into the caller's array.
        this.weekMarks = weekMarks;
    }

    public void setWeekMark(int year, int week, int colour) {
        // With the default array, year must lie in 0 to 89 and week in 0 to 52, or the write
        // throws ArrayIndexOutOfBoundsException.
        weekMarks[year][week] = colour;
    }

    public void setBirthDate(int day, int month, int year) {
        birthDay = day;
        birthMonth = month;
        birthYear = year;
    }

    public void setFilterMode(boolean filterMode) {
        this.filterMode = filterMode;
    }

    public void setSelectedRow(int row) {
        selectedRow = row;
    }

    /**
     * The grid gets a square of width by height. The GridView itself spans the screen width less
     * its 16dp paddings, so in landscape it is wider than the square: the columns are chosen to
     * give the largest cells that still fit every cell into that width and the square's height.
     * In portrait this gives 10 columns of years and 8 columns of weeks.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. a 1000 by 1000 square on a screen whose padded width is smaller gives a gridWidth
        // of 1000; for 90 years, 9 columns give 10 rows and cells of min(111, 100) = 100, and 10
        // columns give 9 rows and min(100, 111) = 100.
        int gridWidth = Math.max(width, metrics.widthPixels - (int) (32 * metrics.density));
        int count = getCount();
        int columns = 1;
        cellSize = 0;
        for (int c = 1; c <= count; c++) {
            int rows = (count + c - 1) / c;
            int size = Math.min(gridWidth / c, height / rows);
            // With >= a later, larger column count wins a tie, so 10 columns beat 9 above; for 53
            // weeks, 8 columns give 7 rows and min(125, 142) = 125, beating 7 columns' equal 125
            // and 9 columns' 111.
            if (size >= cellSize) {
                cellSize = size;
                columns = c;
            }
        }
        // Columns share the whole grid width, so in landscape a column can be wider than cellSize;
        // the cell fills it and FIT_CENTER centres the image.
        columnWidth = gridWidth / columns;
    }

    /**
     * The width in pixels of one column, for GridView.setColumnWidth.
     */
    public int getColumnWidth() {
        return columnWidth;
    }

    /**
     * Reloads the weeks that hold a note (locations year * 53 + week); their cells get a grey frame.
     */
    public void reloadMarkedDays() {
        // The new list is used from the next getView on, so the grid needs a notifyDataSetChanged
        // to show the frames.
        markedDays = DataStore.getNoteLocations(context);
    }

    @Override
    public int getCount() {
        return type == 1 ? 90 : 53;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed colour code of the cell, the same value getView paints.
        return getMark(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell;
        if (convertView == null) {
            cell = new ImageView(context);
            cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Only newly created views fade in, so recycling a cell while scrolling does not
            // replay the animation.
            if (animating) cell.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        } else {
            cell = (ImageView) convertView;
        }
        cell.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, cellSize));
        // A tenth of the cell on each side, e.g. 10 pixels for a 100 pixel cell, leaves room for
        // the background colour to show as a frame around the image.
        int padding = cellSize / 10;
        cell.setPadding(padding, padding, padding, padding);

        int plain, bordered;
        if (type == 1) {
            plain = R.mipmap.year_circle;
            bordered = R.mipmap.year_circle_bordered;
        } else if (position == 52) {
            plain = R.mipmap.day_box;
            bordered = R.mipmap.day_box_bordered;
        } else {
            plain = R.mipmap.week_box;
            bordered = R.mipmap.week_box_bordered;
        }
        paint(cell, getMark(position), plain, bordered);

        // The pointer frames the current year, or the current week of the current year; a week
        // with a note gets a grey frame.
        if (birthYear != 0 && DataStore.isPointerShown(context) && isCurrent(position)) {
            cell.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
        } else if (type == 2 && markedDays.contains(selectedRow * 53 + position)) {
            cell.setBackgroundColor(ContextCompat.getColor(context, R.color.grey));
        } else {
            cell.setBackgroundColor(Color.TRANSPARENT);
        }
        return cell;
    }

    int getMark(int position) {
        if (filterMode) {
            int current = type == 1 ? getCurrentYear() : getCurrentWeek();
            // E.g. with current year 33, positions 0 to 32 get 6 and paint grey, 33 gets 3, and
            // later ones get 0 and stay plain.
            return position < current ? 6 : position == current ? 3 : 0;
        }
        return type == 1 ? yearMarks[position] : weekMarks[selectedRow][position];
    }

    boolean isCurrent(int position) {
        if (type == 1) return position == getCurrentYear();
        // A week counts as current only in the row of the current year, except in filter mode,
        // where getMark also marks weeks without looking at selectedRow.
        return (filterMode || selectedRow == getCurrentYear()) && position == getCurrentWeek();
    }

    // As DataStore.getCurrentYear, from the birth date given here: on the birthday itself the
    // ending year is still current, its week 52 the birthday.
    int getCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR) - birthYear;
        // A difference of 0 is never decremented, so a birth date in the present year gives 0
        // rather than -1. E.g. for a birth on 15 March 1990, on 10 March 2024 the month matches
        // and 10 <= 15, so 34 becomes 33; on 15 March it is still 33, and on 16 March it is 34.
        if (currentYear != 0) {
            if (calendar.get(Calendar.MONTH) < birthMonth - 1 || (calendar.get(Calendar.MONTH) == birthMonth - 1 && calendar.get(Calendar.DAY_OF_MONTH) <= birthDay)) {
                currentYear--;
            }
        }
        return currentYear;
    }

    int getCurrentWeek() {
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.MONTH) == birthMonth - 1 && calendar.get(Calendar.DAY_OF_MONTH) == birthDay) {
            // On the birthday the last box, index 52, is current, matching getCurrentYear still
            // counting the ending year; other days come from DataStore.getWeekIndex.
            return 52;
        }
        return DataStore.getWeekIndex(birthDay, birthMonth, birthYear);
    }

    void paint(ImageView cell, int colour, int plain, int bordered) {
        cell.setImageResource(colour == 5 ? bordered : plain);
        // Cleared first because a recycled cell may still carry the previous mark's tint.
        cell.clearColorFilter();
        switch (colour) {
            case 1: cell.setColorFilter(ContextCompat.getColor(context, R.color.green));
                break;
            case 2: cell.setColorFilter(ContextCompat.getColor(context, R.color.blue));
                break;
            case 3: cell.setColorFilter(ContextCompat.getColor(context, R.color.primaryColor));
                break;
            case 4: cell.setColorFilter(ContextCompat.getColor(context, R.color.purple));
                break;
            case 6: cell.setColorFilter(ContextCompat.getColor(context, R.color.grey));
                break;
            case 7: cell.setColorFilter(ContextCompat.getColor(context, R.color.yellow));
                break;
            case 8: cell.setColorFilter(ContextCompat.getColor(context, R.color.orange));
                break;
            case 9: cell.setColorFilter(ContextCompat.getColor(context, R.color.black));
                break;
            case 10: cell.setColorFilter(ContextCompat.getColor(context, R.color.pink));
                break;
            default:
                if (colour > 10 && colour <= 25) {
                    // One gradient bitmap per image and colour, shared by the cells.
                    int key = colour * 2 + (plain == R.mipmap.day_box ? 1 : 0);
                    // E.g. colour 12 keys 24 for week boxes and year circles and 25 for the day
                    // box; one adapter shows either circles or week and day boxes, so its keys
                    // never collide.
                    Bitmap gradient = gradients.get(key);
                    if (gradient == null) {
                        // Built from the plain image, so a gradient cell never uses the bordered
                        // one; codes without a case outside 11 to 25 keep the plain, untinted
                        // image.
                        gradient = AppUtils.createGradientBitmap(context, BitmapFactory.decodeResource(context.getResources(), plain), colour);
                        gradients.put(key, gradient);
                    }
                    cell.setImageBitmap(gradient);
                }
        }
    }
}
