/*
 * Robolectric tests for the search screen. Each test seeds the shared EntryRepository.entries list
 * with one entry from yesterday and two from today, opens SearchActivity, and searches by date or
 * by keyword. It then reads the result titles back from the laid-out RecyclerView. Tab switches
 * are followed by advancing the main looper's clock. Entry clicks are checked through the activity
 * the search screen starts for a result. The date picker is reached through the private
 * calendarView field so dates can be set directly.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvilio.diary.activities.EntryActivity;
import com.alvilio.diary.activities.SearchActivity;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.ui.DatePickerView;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchTest extends AppTest {
    private SearchActivity openSearch() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Entries are added before the activity starts; the date tests expect today's two entries
        // in this insertion order.
        EntryRepository.entries.add(new DiaryEntry(yesterday.getTime(), "Rainy day", 1, "Stayed HOME", new ArrayList<String>()));
        EntryRepository.entries.add(new DiaryEntry(new Date(), "Walk in the park", 3, "Sunny", new ArrayList<String>()));
        EntryRepository.entries.add(new DiaryEntry(new Date(), "Homework", 2, "Maths", new ArrayList<String>()));
        return start(SearchActivity.class);
    }

    private List<String> results(Activity search) {
        RecyclerView list = search.findViewById(R.id.search_entry_list);
        // A RecyclerView creates no rows until it is measured and laid out, so a fixed 320 by 470
        // layout is forced. Only rows that fit in that height become children and get read.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.entry_list_item_title)).getText().toString());
        }
        return titles;
    }

    private void keywordTab(SearchActivity search) {
        click(search, R.id.search_keyword_tab);
        // Advances the main looper's clock by 1.1 seconds so that delayed work posted by the tab
        // switch has run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void searchByDateListsThatDaysEntries() {
        SearchActivity search = openSearch();
        click(search, R.id.search_button_date);
        assertEquals(Arrays.asList("Walk in the park", "Homework"), results(search));

        click(search, R.id.minus_day);
        click(search, R.id.search_button_date);
        assertEquals(Arrays.asList("Rainy day"), results(search));
    }

    @Test
    public void searchByKeywordMatchesTitleOrTextIgnoringCase() {
        SearchActivity search = openSearch();
        keywordTab(search);
        EditText keyword = search.findViewById(R.id.search_edit_text);
        click(search, R.id.search_button_keyword);
        assertEquals(app.getString(R.string.search_keyword_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(0, results(search).size());

        // "home" must match Homework by its title and Rainy day by its text "Stayed HOME", in
        // entry order; the park entry matches neither.
        keyword.setText("home");
        click(search, R.id.search_button_keyword);
        assertEquals(Arrays.asList("Rainy day", "Homework"), results(search));
    }

    @Test
    public void returningFromAnEntryRepeatsTheDateSearchAfterTabSwitch() {
        SearchActivity search = openSearch();
        click(search, R.id.search_button_date);
        keywordTab(search);
        RecyclerView list = search.findViewById(R.id.search_entry_list);
        // Lays the list out so that row 0 exists to be clicked. The keyword tab is showing, but
        // the rows are still the date search's.
        results(search);
        list.getChildAt(0).performClick();
        idle();

        ShadowActivity.IntentForResult open = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(EntryActivity.class.getName(), open.intent.getComponent().getClassName());
        // The entry screen is started for a result with request code 0. Cancelling it must rerun
        // the date search, not a keyword search.
        assertEquals(0, open.requestCode);
        shadowOf(search).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("Walk in the park", "Homework"), results(search));
    }

    @Test
    public void dateResultsOpenTheirOwnEntryAfterAKeywordSearch() {
        SearchActivity search = openSearch();
        keywordTab(search);
        ((EditText) search.findViewById(R.id.search_edit_text)).setText("home");
        click(search, R.id.search_button_keyword);
        click(search, R.id.search_date_tab);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The keyword search left Rainy day in row 0. After this date search, row 0 is Walk in the
        // park, and the started entry screen must show that entry.
        click(search, R.id.search_button_date);
        results(search);
        ((RecyclerView) search.findViewById(R.id.search_entry_list)).getChildAt(0).performClick();
        idle();

        EntryActivity entry = start(EntryActivity.class, shadowOf(search).getNextStartedActivityForResult().intent);
        assertEquals("Walk in the park", ((EditText) entry.findViewById(R.id.entry_title)).getText().toString());
    }

    private String field(Activity search, int id) {
        return ((EditText) search.findViewById(id)).getText().toString();
    }

    @Test
    public void typedMonthIsSearched() {
        SearchActivity search = openSearch();
        Calendar day = Calendar.getInstance();
        // Picks a 1-based month other than the current one: June in January, otherwise January.
        // The day is set to the 1st before the month changes; otherwise, on 31 January, switching
        // to June would roll over to 1 July.
        int month = day.get(Calendar.MONTH) == Calendar.JANUARY ? 6 : 1;
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.MONTH, month - 1);
        EntryRepository.entries.add(new DiaryEntry(day.getTime(), "New month", 2, "", new ArrayList<String>()));
        ((EditText) search.findViewById(R.id.edit_day)).setText("1");
        ((EditText) search.findViewById(R.id.edit_month)).setText(String.valueOf(month));
        click(search, R.id.search_button_date);
        assertEquals(Arrays.asList("New month"), results(search));
    }

    @Test
    public void pickerTakesSetDateAndEarlierStartYears() {
        SearchActivity search = openSearch();
        DatePickerView picker = ReflectionHelpers.getField(search, "calendarView");
        // "05 Mar 2020" must show unpadded as day 5, month 3, year 2020.
        picker.setDate("05 Mar 2020");
        assertEquals(Arrays.asList("5", "3", "2020"),
                Arrays.asList(field(search, R.id.edit_day), field(search, R.id.edit_month), field(search, R.id.edit_year)));
        // Setting a date after a much earlier start year, then a start year later than that date,
        // must not throw, and the later start year is kept as given.
        picker.setStartYear(1900);
        picker.setDate("05 Mar 2020");
        picker.setStartYear(2021);
        assertEquals(2021, picker.getStartYear());
    }

    @Test
    public void dayStepsIntoALongerMonthShowTheDay() {
        SearchActivity search = openSearch();
        ((DatePickerView) ReflectionHelpers.getField(search, "calendarView")).setDate("28 Feb 2023");
        // 2023 is not a leap year, so the first step goes from 28 February to 1 March and the
        // remaining 28 steps reach 29 March.
        for (int i = 0; i < 29; i++) {
            click(search, R.id.plus_day);
        }
        assertEquals(Arrays.asList("29", "3"), Arrays.asList(field(search, R.id.edit_day), field(search, R.id.edit_month)));
    }
}
