/*
 * Builds a month calendar widget: a header with arrows and a month label, seven weekday labels and
 * a GridView of 42 cells filled by CalendarAdapter. The calendar field holds the shown month; the
 * arrows move it one month at a time, and updateCalendar rebuilds the date list and a new adapter
 * on each change. applyStyle pushes the font and color into the header and the adapter, setEntries
 * hands new entries to the adapter, and tapping a cell opens the entry list for that date. The
 * constructor inflates the views before updateCalendar uses the labels and grid, and attaches the
 * listeners last.
 */
package com.alvilio.diary.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvilio.diary.activities.EntryListActivity;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout {

    private static final String TAG = "a";
    private ImageView nextButton, prevButton;
    private TextView monthLabel;
    private ArrayList<TextView> weekDayLabels;
    private GridView gridView;
    ArrayList<DiaryEntry> entries;
    /**
     * Only the month and year of this calendar are read; the week start of the grid comes from
     * AppSettings.
     */
    private Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
    private Calendar today;
    /**
     * Also used as the width of the weekday labels, so the header columns line up with the grid
     * cells.
     */
    private int itemSize = 0;
    private Context context;
    private CalendarAdapter adapter;
    /**
     * The adapter built in the constructor gets a null typeface and color 0 until applyStyle runs
     * and a later updateCalendar passes the new values.
     */
    private Typeface typeface;
    private int textColor;

    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);

    public CalendarView(Context context, int theItemSize, ArrayList<DiaryEntry> anEntries) {
        super(context);
        this.context = context;
        itemSize = theItemSize;
        entries = anEntries;
        // initViews has to run first, because updateCalendar fills weekDayLabels, gridView and
        // monthLabel.
        initViews();
        today = Calendar.getInstance();
        updateCalendar();
        setPreviousListener();
        setNextListener();
        setItemClickListener();
    }

    public void setEntries(ArrayList<DiaryEntry> anEntries) {
        entries = anEntries;
        if (adapter != null) {
            adapter.setEntries(entries);
        }
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout to this LinearLayout.
        View view = inflater.inflate(R.layout.layout_custom_calendar_view, this);

        prevButton = (ImageView) view.findViewById(R.id.previous_month);
        nextButton = (ImageView) view.findViewById(R.id.next_month);
        monthLabel = (TextView) view.findViewById(R.id.display_current_date);


        gridView = (GridView) view.findViewById(R.id.calendar_grid);

        LayoutParams itemsParams = new LayoutParams(itemSize, LayoutParams.WRAP_CONTENT);

        weekDayLabels = new ArrayList<TextView>();

        weekDayLabels.add((TextView) view.findViewById(R.id.day_in_week_1));
        weekDayLabels.add((TextView) view.findViewById(R.id.day_in_week_2));
        weekDayLabels.add((TextView) view.findViewById(R.id.day_in_week_3));
        weekDayLabels.add((TextView) view.findViewById(R.id.day_in_week_4));
        weekDayLabels.add((TextView) view.findViewById(R.id.day_in_week_5));
        weekDayLabels.add((TextView) view.findViewById(R.id.day_in_week_6));
        weekDayLabels.add((TextView) view.findViewById(R.id.day_in_week_7));


        for (int i = 0; i < weekDayLabels.size(); i++) {
            // The labels start Sunday-first; updateCalendar rewrites them Monday-first when that
            // setting is active. The array needs at least seven items.
            weekDayLabels.get(i).setText(AppUtils.getLocalizedStringArray(context, R.array.days_in_week_su)[i]);
            weekDayLabels.get(i).setLayoutParams(itemsParams);
        }
    }

    private void setPreviousListener() {
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calendar.add rolls the year, so going back from January shows December of the
                // year before.
                calendar.add(Calendar.MONTH, -1);
                updateCalendar();
            }
        });
    }

    private void setNextListener() {
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar.add(Calendar.MONTH, 1);
                updateCalendar();
            }
        });
    }

    private void setItemClickListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(CalendarView.this.context, EntryListActivity.class);
                // Sends the tapped cell's date in milliseconds, including padding days from the
                // months on either side.
                intent.putExtra("DATE_SELECTED", adapter.getDate(position).getTime());
                CalendarView.this.context.startActivity(intent);
                ((Activity) CalendarView.this.context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

    }

    /**
     * Rebuilds the grid for the shown month. For example, with Monday-first weeks and a 30-day
     * month starting on a Wednesday, 2 leading days, the 30 days and 10 trailing days make 42
     * cells.
     */
    public void updateCalendar() {
        List<Date> cells = new ArrayList<Date>();

        Calendar calendarTemp = (Calendar) calendar.clone();
        // A clone is used so that stepping through the days does not move the shown month.
        calendarTemp.set(Calendar.DAY_OF_MONTH, 1);
        int firstDayOfWeek = AppSettings.getInstance().getFirstDayOfWeek();

        int prevDays = 0;

        if (firstDayOfWeek == Calendar.MONDAY) {
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a Wednesday (4) gives 2 leading
            // days, and a Sunday (1) gives -1, which becomes 6.
            prevDays = calendarTemp.get(Calendar.DAY_OF_WEEK) - 2;
            // a month starting on Sunday still needs the preceding week shown
            if (prevDays < 0) {
                prevDays += 7;
            }

            for (int i = 0; i < weekDayLabels.size(); i++) {
                weekDayLabels.get(i).setText(AppUtils.getLocalizedStringArray(context, R.array.days_in_week_mo)[i]);
            }


        } else {
            // Sunday-first: a Wednesday start gives 3 leading days and a Sunday start gives 0.
            prevDays = calendarTemp.get(Calendar.DAY_OF_WEEK) - 1;
            for (int i = 0; i < weekDayLabels.size(); i++) {
                weekDayLabels.get(i).setText(AppUtils.getLocalizedStringArray(context, R.array.days_in_week_su)[i]);
            }
        }
        calendarTemp.add(Calendar.DAY_OF_MONTH, -prevDays);

        // Six weeks always fit: at most 6 leading days plus 31 days is 37, which is under 42.
        while (cells.size() < 42) {
            cells.add(calendarTemp.getTime());
            calendarTemp.add(Calendar.DAY_OF_MONTH, 1);
        }

        // MONTH is 0-based, so it indexes the localized month-name array directly.
        String monthLabelText = AppUtils.getLocalizedStringArray(context, R.array.months_full_normal)[calendar.get(Calendar.MONTH)]+" "+calendar.get(Calendar.YEAR);
        monthLabel.setText(monthLabelText);

        // A new adapter is built on each call with the current entries, style, cell size and the
        // shared calendar.
        adapter = new CalendarAdapter(context, entries, cells, calendar, today, itemSize, typeface, textColor);
        gridView.setAdapter(adapter);
    }

    public void applyStyle(Typeface aFont, int aFontColor) {
        typeface = aFont;
        textColor = aFontColor;
        // adapter is already set here, because the constructor calls updateCalendar before any
        // outside call can reach this method.
        monthLabel.setTypeface(typeface);
        monthLabel.setTextColor(textColor);
        prevButton.setColorFilter(textColor);
        nextButton.setColorFilter(textColor);
        for (TextView week : weekDayLabels) {
            week.setTypeface(typeface);
            week.setTextColor(textColor);
        }
        adapter.setStyle(aFont, aFontColor);
        adapter.notifyDataSetChanged();
    }

    public void setItemSize(int aSize) {
        itemSize = aSize;
        // One LayoutParams object is shared by all seven labels.
        LayoutParams itemsParams = new LayoutParams(itemSize, LayoutParams.WRAP_CONTENT);
        for (TextView week : weekDayLabels) {
            week.setLayoutParams(itemsParams);
        }
        // A new adapter takes the new cell size; the old one keeps the size it was built with.
        updateCalendar();
        gridView.invalidate();
    }
}
