/*
 * Supplies the cells of a month grid. Each position maps to a Date from the list that CalendarView
 * builds, and getView colors the cell by whether it is today, a Sunday or in today's month, then
 * adds a mood icon taken from the entries for that day. setStyle and setEntries swap the font,
 * color or entries, and each redraws through notifyDataSetChanged. getCount, getItem and
 * getPosition read the dates list instead of the base adapter's own storage.
 */
package com.alvilio.diary.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends ArrayAdapter {
    private static final String TAG = "b";
    private Typeface typeface;
    private int textColor;
    ArrayList<DiaryEntry> entries;
    private Calendar today;
    private List<Date> dates;
    private Calendar shownMonth ;
    private LayoutInflater inflater;
    private int cellSize = 0;
    /**
     * Recomputed by getView for each cell before it is read.
     */
    private int emojiIndex;

    /**
     * Today's day, month and year; the month is stored 1-based so it compares directly with the
     * display values in getView.
     */
    private int todayDay, todayMonth, todayYear;

    public CalendarAdapter(Context context, ArrayList<DiaryEntry> theEntries, List<Date> days, Calendar selectedMonth, Calendar theToday, int theCellSize, Typeface theTypeface, int theTextColor) {
        // Only the cell layout goes to the base adapter; the count and item methods below are
        // served from dates.
        super(context,
                R.layout.layout_calendar_single_cell);
        textColor = theTextColor;
        dates = days;
        shownMonth = selectedMonth;
        today = theToday;
        cellSize = theCellSize;
        typeface = theTypeface;
        entries = theEntries;

        inflater = LayoutInflater.from(context);
        todayDay = today.get(Calendar.DAY_OF_MONTH);
        todayMonth = today.get(Calendar.MONTH) + 1;
        todayYear = today.get(Calendar.YEAR);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Date date = dates.get(position);
        Calendar dateCell = Calendar.getInstance();
        dateCell.setTime(date);
        int displayDay = dateCell.get(Calendar.DAY_OF_MONTH);
        int displayMonth = dateCell.get(Calendar.MONTH) + 1;
        int displayYear = dateCell.get(Calendar.YEAR);
        // shownMonth is the same Calendar object that CalendarView moves with its arrow buttons.
        int currentMonth = shownMonth.get(Calendar.MONTH) + 1;
        int currentYear = shownMonth.get(Calendar.YEAR);

        int r = Color.red(textColor);
        int g = Color.green(textColor);
        int b = Color.blue(textColor);
        int textColorAboveAlpha = Color.argb(76, r, g, b); //Alpha = 30%
        // 76 / 255 is about 30% alpha; 255 / 1.66 = 153.6, which the cast truncates to 153, about
        // 60%.
        int textColorBelowAlpha = Color.argb((int) (255f / 1.66f), r, g, b); //Alpha = 60%

        emojiIndex = getEmojiIndex(date);

        View view = convertView;
        // Recycled cells are reused, so every branch below sets the outline visibility, the image
        // filter and the text color, and no state is left over from an earlier date.
        if (view == null) {
            view = inflater.inflate(
                    R.layout.layout_calendar_single_cell, parent,
                    false);
        }
        // Each cell is a square cellSize pixels on a side.
        view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        TextView dayText = (TextView) view.findViewById(R.id.calendar_item_text);
        dayText.setTypeface(typeface);

        ImageView dateImage = (ImageView) view.findViewById(R.id.date_image);
        ImageView dateOutlineImage = (ImageView) view.findViewById(R.id.date_outline_image);

        // Today's cell requires the shown year to equal today's year and the shown month to equal
        // both the cell's month and today's month. It gets an outline in the text color and a
        // white fill.
        if ((currentYear == todayYear) && (currentMonth == displayMonth) && (currentMonth == todayMonth) && (todayDay == displayDay)) {
            dateOutlineImage.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dateOutlineImage.setColorFilter(textColor);
            } else {
                dateOutlineImage.setColorFilter(textColor);
            }

            dayText.setTextColor(textColor);
            dateImage.setColorFilter(Color.WHITE);
        } else if ((currentYear == todayYear) && (currentMonth == todayMonth) && (currentMonth == displayMonth) && (dateCell.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
            dateOutlineImage.setVisibility(View.GONE);
            dateImage.setColorFilter(textColor);
            dayText.setTextColor(Color.WHITE);
        } else {
            dateOutlineImage.setVisibility(View.GONE);

            // Any other Sunday, including padding days and Sundays in other months, gets a 60%
            // fill.
            if (dateCell.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                dateImage.setColorFilter(textColorBelowAlpha);
                dayText.setTextColor(Color.WHITE);
            } else if ((currentYear == todayYear) && (currentMonth == displayMonth) && (currentMonth == todayMonth)) {
                dateImage.setColorFilter(Color.WHITE);
                dayText.setTextColor(textColor);
            } else {
                dateImage.setColorFilter(Color.WHITE);
                dayText.setTextColor(textColorBelowAlpha);
            }
        }

        dayText.setText(String.valueOf(displayDay));

        ImageView dateSmileImage = (ImageView) view.findViewById(R.id.calendar_item_image);


        // The mood icon is cellSize / 2.5 rounded down, pinned to the bottom-right corner; a 128
        // px cell gives 51 px.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) Math.floor(cellSize / 2.5f), (int) Math.floor(cellSize / 2.5f));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        dateSmileImage.setLayoutParams(iconParams);


        // A mood of 0 (no entry that day) or lower hides the icon; a mood n loads the drawable
        // "emoji_n".
        if (emojiIndex < 1) {
            dateSmileImage.setVisibility(View.GONE);
        } else {
            dateSmileImage.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable res = getContext().getDrawable(getContext().getResources().getIdentifier("emoji_" + emojiIndex, "drawable", getContext().getPackageName()));
                dateSmileImage.setImageDrawable(res);
            } else {
                Drawable res = getContext().getResources().getDrawable(getContext().getResources().getIdentifier("emoji_" + emojiIndex, "drawable", getContext().getPackageName()));
                dateSmileImage.setImageDrawable(res);
            }
        }

        return view;
    }

    public void setEntries(ArrayList<DiaryEntry> anEntries) {
        entries = anEntries;
        // notifyDataSetChanged makes the grid rebind its visible cells with the new entries.
        notifyDataSetChanged();
    }

    public void setStyle(Typeface aFont, int aFontColor) {
        typeface = aFont;
        textColor = aFontColor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public int getPosition(Object item) {
        return dates.indexOf(item);
    }


    /**
     * Scans every entry, and when several fall on the same day the last one's mood wins. If the
     * list changes during the scan, the exception is caught and 1 is returned.
     */
    private int getEmojiIndex(Date aDate) {
        try {
            int index = 0;
            for (DiaryEntry theEntry : entries) {
                if (EntryRepository.isSameDay(aDate, theEntry.getDate())) index = theEntry.getMood();
            }
            return index;
        } catch (ConcurrentModificationException e) {
            return 1;
        }
    }

    /**
     * Used by CalendarView's click listener to find the date of a tapped cell.
     */
    public Date getDate(int position) {
        return dates.get(position);
    }
}
