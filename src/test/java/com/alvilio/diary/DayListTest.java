/*
 * Tests the per-day entry list by filling the shared static EntryRepository.entries list directly,
 * opening EntryListActivity for a day and forcing a fixed layout so rows exist to inspect. They
 * check which entries a day shows and the extras a row tap or the plus button sends to
 * EntryActivity. They also check that a reload run off the main thread leaves scrolling working,
 * and where thumbnails and mood icons sit.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvilio.diary.activities.EntryActivity;
import com.alvilio.diary.activities.EntryListActivity;
import com.alvilio.diary.activities.MoodListActivity;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayListTest extends AppTest {
    /**
     * Returns the current time moved back daysAgo days and set to the given hour, with minutes,
     * seconds and milliseconds zeroed, so it equals the millisecond extras the screens send
     * exactly; day(0, 20) is 20:00 today.
     */
    private Date day(int daysAgo, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Adds an entry with mood 1; the file names are copied into an ArrayList because Arrays.asList
     * on its own gives a fixed-size list.
     */
    private void add(Date date, String title, String... files) {
        EntryRepository.entries.add(new DiaryEntry(date, title, 1, "text", new ArrayList<>(Arrays.asList(files))));
    }

    private EntryListActivity openDay(Date date) {
        return start(EntryListActivity.class,
                new Intent(app, EntryListActivity.class).putExtra("DATE_SELECTED", date.getTime()));
    }

    /**
     * Lays the list out at exactly 320 by 470 pixels only when it has no child views yet, so rows
     * get bound and have real positions; a list that already has children is returned as it is.
     */
    private RecyclerView laidOut(RecyclerView list) {
        if (list.getChildCount() == 0) {
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 470);
        }
        return list;
    }

    @Test
    public void dayListShowsThatDaysEntriesAndOpensThem() {
        add(day(1, 9), "Other day");
        add(day(0, 9), "Breakfast");
        add(day(0, 20), "Dinner");
        EntryListActivity list = openDay(day(0, 12));

        RecyclerView recycler = laidOut(list.findViewById(R.id.entry_list_recycler_view));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.entry_list_item_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Breakfast", "Dinner"), titles);

        // The second row is Dinner, so the tap must send request code 1, its own 20:00 time, index
        // 1 in the day list and index 2 in the global list, behind yesterday's entry and
        // Breakfast; the -9 defaults expose a missing extra.
        recycler.getChildAt(1).performClick();
        idle();
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EntryActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(1, open.requestCode);
        assertEquals(day(0, 20).getTime(), open.intent.getLongExtra("DATE_SELECTED", 0));
        assertEquals(1, open.intent.getIntExtra("ENTRY_IN_LIST", -9));
        assertEquals(2, open.intent.getIntExtra("ENTRY_IN_GLOBAL_LIST", -9));

        // The plus button asks for a new entry instead: request code 0, list index -1 and the
        // selected noon as the date rather than any entry's time.
        click(list, R.id.entry_list_plus_add);
        open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EntryActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(0, open.requestCode);
        assertEquals(-1, open.intent.getIntExtra("ENTRY_IN_LIST", -9));
        assertEquals(day(0, 12).getTime(), open.intent.getLongExtra("DATE_SELECTED", 0));
    }

    @Test
    public void listScrollsWhileItReloadsAfterAnEntry() throws Exception {
        for (int hour = 0; hour < 12; hour++) {
            add(day(0, hour), "Entry " + hour);
        }
        EntryListActivity list = openDay(day(0, 12));
        RecyclerView recycler = laidOut(list.findViewById(R.id.entry_list_recycler_view));
        recycler.getChildAt(0).performClick();
        idle();

        // Background tasks are collected instead of run, so the reload that the RESULT_OK result
        // starts can be run by hand on a separate thread before the list is scrolled.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Thread reload = new Thread(background.get(0));
        reload.start();
        reload.join();
        // Scrolling far up after that reload and then running pending work must still leave all 12
        // entries in the adapter.
        recycler.scrollBy(0, -3000);
        idle();
        assertEquals(12, recycler.getAdapter().getItemCount());
    }

    /**
     * Writes an 8 by 8 PNG into a backup folder under the app's files directory, creating the
     * folder first, and returns its absolute path; the d.3gp file gets PNG data as well.
     */
    private String file(String name) throws Exception {
        File f = new File(new File(app.getFilesDir(), "backup"), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void thumbnailsSitSideBySideAndMoodIconsLeftOfNames() throws Exception {
        add(day(0, 9), "Trip", file("a.png"), file("b.png"), file("c.png"), file("d.3gp"));
        RecyclerView recycler = laidOut(openDay(day(0, 12)).findViewById(R.id.entry_list_recycler_view));
        View card = recycler.getChildAt(0);
        int[] ids = {R.id.entry_list_item_image_1, R.id.entry_list_item_image_2,
                R.id.entry_list_item_image_3, R.id.entry_list_item_image_4};
        View first = card.findViewById(ids[0]);
        assertTrue(first.getParent() == card.findViewById(R.id.entry_list_item_photos));
        // The first thumbnail must sit in the photos container and be narrower than a quarter of
        // the list width, under 80 of the 320 pixels.
        assertTrue("small thumbnail", first.getWidth() > 0 && first.getWidth() < recycler.getWidth() / 4);
        // Each later thumbnail, the .3gp one included, must be visible, start at or right of the
        // previous one's right edge, match the first one's width and be square.
        for (int i = 1; i < ids.length; i++) {
            View prev = card.findViewById(ids[i - 1]), image = card.findViewById(ids[i]);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertTrue("thumbnail " + (i + 1) + " right of the one before", image.getLeft() >= prev.getRight());
            assertEquals(first.getWidth(), image.getWidth());
            assertEquals(image.getWidth(), image.getHeight());
        }

        // The mood list opens with mood 2 selected; every laid-out row needs an icon with a width
        // and a name starting at or right of the icon's right edge.
        MoodListActivity moods = start(MoodListActivity.class,
                new Intent(app, MoodListActivity.class).putExtra("SELECTED_MOOD", 2));
        RecyclerView moodList = laidOut(moods.findViewById(R.id.mood_list_recycler));
        assertTrue(moodList.getChildCount() > 0);
        for (int i = 0; i < moodList.getChildCount(); i++) {
            View image = moodList.getChildAt(i).findViewById(R.id.mood_item_image);
            View text = moodList.getChildAt(i).findViewById(R.id.mood_item_text);
            assertTrue("mood image has a size", image.getWidth() > 0);
            assertTrue("mood name right of its image", text.getLeft() >= image.getRight());
        }
    }
}
