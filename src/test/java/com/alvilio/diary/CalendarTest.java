/*
 * Checks the home screen's month calendar: the month label, mood icons on days with entries,
 * paging between months, and opening a day's list. It also covers the first-day-of-week setting
 * and the today outline drawn by CalendarAdapter. Grid items are Dates and include days from
 * neighbouring months, so cellOf only matches once it has passed a 1st. cell turns an adapter
 * position into a child index by subtracting the first visible position.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilio.diary.activities.EntryListActivity;
import com.alvilio.diary.activities.FirstDayActivity;
import com.alvilio.diary.activities.StartActivity;
import com.alvilio.diary.calendar.CalendarAdapter;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarTest extends AppTest {
    private final int[] weekIds = {R.id.day_in_week_1, R.id.day_in_week_2, R.id.day_in_week_3,
            R.id.day_in_week_4, R.id.day_in_week_5, R.id.day_in_week_6, R.id.day_in_week_7};

    private String label(Calendar month) {
        // The label is the months_full_normal entry at Calendar.MONTH (0 for January), a space,
        // and the year.
        return app.getResources().getStringArray(R.array.months_full_normal)[month.get(Calendar.MONTH)]
                + " " + month.get(Calendar.YEAR);
    }

    /** Position of the cell showing the given day inside the shown month (first match after the 1st). */
    private int cellOf(GridView grid, Date day) {
        boolean inMonth = false;
        for (int i = 0; i < grid.getCount(); i++) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) grid.getItemAtPosition(i));
            // The flag stays true once any cell shows a 1st, so cells before the shown month's
            // first day are never returned. -1 means no cell matched.
            inMonth |= c.get(Calendar.DAY_OF_MONTH) == 1;
            if (inMonth && EntryRepository.isSameDay(c.getTime(), day)) return i;
        }
        return -1;
    }

    private View cell(GridView grid, int position) {
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    @Test
    public void monthsTurnDaysShowMoodAndOpenTheirList() {
        Date now = new Date();
        EntryRepository.entries.add(new DiaryEntry(now, "Morning", 2, "a", new ArrayList<String>()));
        // Two entries fall on the same day with moods 2 and 4, and the day's cell must show the
        // later one, emoji_4.
        EntryRepository.entries.add(new DiaryEntry(now, "Evening", 4, "b", new ArrayList<String>()));
        EntryStorage.saveEntries(app);
        StartActivity home = start(StartActivity.class);
        TextView month = home.findViewById(R.id.display_current_date);
        GridView grid = home.findViewById(R.id.calendar_grid);
        Calendar shown = Calendar.getInstance();
        assertEquals(label(shown), month.getText().toString());

        int today = cellOf(grid, now);
        View image = cell(grid, today).findViewById(R.id.calendar_item_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals("last entry's mood", R.drawable.emoji_4,
                shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
        // otherDay gives the 1st, or the 2nd when today is the 1st, so it names a day of the same
        // month without entries.
        int other = cellOf(grid, otherDay(now));
        assertEquals(View.GONE, cell(grid, other).findViewById(R.id.calendar_item_image).getVisibility());

        click(home, R.id.next_month);
        // From the 1st, adding months changes only month and year; for example, 1 December plus
        // one month is 1 January of the next year.
        shown.set(Calendar.DAY_OF_MONTH, 1);
        shown.add(Calendar.MONTH, 1);
        assertEquals(label(shown), month.getText().toString());
        click(home, R.id.previous_month);
        click(home, R.id.previous_month);
        shown.add(Calendar.MONTH, -2);
        assertEquals(label(shown), month.getText().toString());
        click(home, R.id.next_month);

        today = cellOf(grid, now);
        // Clicking today's cell must start EntryListActivity with DATE_SELECTED on the same day.
        grid.performItemClick(cell(grid, today), today, today);
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(EntryListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(EntryRepository.isSameDay(now, new Date(list.getLongExtra("DATE_SELECTED", -1))));
    }

    @Test
    public void entriesLoadedAfterTheFirstResumeShowTheirMood() {
        Date now = new Date();
        EntryRepository.entries.add(new DiaryEntry(now, "Morning", 2, "a", new ArrayList<String>()));
        EntryStorage.saveEntries(app);
        EntryRepository.entries = new ArrayList<>();
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued instead of run in line, so the screen resumes with an empty
        // list. Running the first queued task then loads the saved entry, and the grid must show
        // its mood.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        StartActivity home = start(StartActivity.class);
        background.get(0).run();
        idle();

        GridView grid = home.findViewById(R.id.calendar_grid);
        assertEquals(View.VISIBLE, cell(grid, cellOf(grid, now)).findViewById(R.id.calendar_item_image).getVisibility());
    }

    private Date otherDay(Date day) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        return c.getTime();
    }

    @Test
    public void firstDayOfWeekReordersTheCalendar() {
        FirstDayActivity setting = start(FirstDayActivity.class);
        click(setting, R.id.first_day_monday);
        // The choice is stored in the package's shared preferences under KEY_FIRST_DAY_OF_WEEK as
        // a Calendar weekday constant.
        assertEquals(Calendar.MONDAY, prefs().getInt("KEY_FIRST_DAY_OF_WEEK", 0));
        assertWeekStarts(start(StartActivity.class), R.array.days_in_week_mo, Calendar.MONDAY);

        click(setting, R.id.first_day_sunday);
        assertEquals(Calendar.SUNDAY, prefs().getInt("KEY_FIRST_DAY_OF_WEEK", 0));
        assertWeekStarts(start(StartActivity.class), R.array.days_in_week_su, Calendar.SUNDAY);
    }

    private void assertWeekStarts(StartActivity home, int namesId, int weekday) {
        String[] names = app.getResources().getStringArray(namesId);
        // All seven header labels must match the array for that start day, and the grid's first
        // date must fall on that weekday.
        for (int i = 0; i < 7; i++) {
            assertEquals(names[i], ((TextView) home.findViewById(weekIds[i])).getText().toString());
        }
        GridView grid = home.findViewById(R.id.calendar_grid);
        Calendar first = Calendar.getInstance();
        first.setTime((Date) grid.getItemAtPosition(0));
        assertEquals(weekday, first.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void todayOutlineFollowsTodayNotTheShownMonthsDay() {
        Calendar today = Calendar.getInstance();
        // Today is set to 31 January 2025, a day that February does not have.
        today.set(2025, Calendar.JANUARY, 31);
        // Going to February and back clamps the shown month's day to the 28th.
        Calendar shown = (Calendar) today.clone();
        shown.add(Calendar.MONTH, 1);
        shown.add(Calendar.MONTH, -1);
        List<Date> days = new ArrayList<>();
        Calendar day = (Calendar) shown.clone();
        for (int d = 1; d <= 31; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            days.add(day.getTime());
        }
        CalendarAdapter adapter = new CalendarAdapter(app, new ArrayList<DiaryEntry>(), days, shown,
                today, 40, null, Color.BLACK);
        for (int i = 0; i < days.size(); i++) {
            int outline = adapter.getView(i, null, null).findViewById(R.id.date_outline_image).getVisibility();
            // Only position 30, the 31st, shows the outline. It follows today even though the
            // shown month's day was clamped to the 28th.
            assertEquals("day " + (i + 1), i == 30 ? View.VISIBLE : View.GONE, outline);
        }
    }
}
