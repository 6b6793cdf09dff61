/*
 * End-to-end tests of writing, editing, deleting and choosing a mood for diary entries. They move
 * between StartActivity, EntryListActivity, EntryActivity and MoodListActivity by starting each
 * with the intent the previous screen sent. They check both the screens and the backup file
 * written by EntryStorage, which the stored helper reloads so assertions see what reached disk.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilio.diary.activities.EntryActivity;
import com.alvilio.diary.activities.EntryListActivity;
import com.alvilio.diary.activities.MoodListActivity;
import com.alvilio.diary.activities.StartActivity;
import com.alvilio.diary.dialogs.YesNoDialog;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.helpers.FileUtils;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

public class EntryTest extends AppTest {
    private void type(Activity entry, String title, String text) {
        ((EditText) entry.findViewById(R.id.entry_title)).setText(title);
        ((EditText) entry.findViewById(R.id.entry_text)).setText(text);
    }

    /**
     * Replaces EntryRepository.entries with the file's contents before indexing, so later reads in
     * the same test see the reloaded list.
     */
    private DiaryEntry stored(int index) {
        EntryStorage.loadEntries(app);
        return EntryRepository.entries.get(index);
    }

    private RecyclerView.ViewHolder row(Activity activity, int listId, int position) {
        return ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position);
    }

    /**
     * Opens the day list for day, taps its first row and starts EntryActivity with the exact
     * intent that tap sent, so the entry screen gets the same date and index extras it would get
     * in the app.
     */
    private EntryActivity openFromDayList(Date day) {
        EntryListActivity list = start(EntryListActivity.class,
                new Intent(app, EntryListActivity.class).putExtra("DATE_SELECTED", day.getTime()));
        row(list, R.id.entry_list_recycler_view, 0).itemView.performClick();
        return start(EntryActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
    }

    @Test
    public void newEntryIsStoredAndListedOnItsDay() throws Exception {
        StartActivity calendar = start(StartActivity.class);
        click(calendar, R.id.calendar_plus_add);
        EntryActivity entry = start(EntryActivity.class, shadowOf(calendar).getNextStartedActivity());

        // A title of only spaces must count as empty: the save shows the warning toast and writes
        // no backup file at all.
        type(entry, "  ", "Went to the lake");
        click(entry, R.id.entry_save_button);
        assertEquals(app.getString(R.string.enter_title_and_text), ShadowToast.getTextOfLatestToast());
        assertFalse(FileUtils.getBackupFile(app).exists());

        type(entry, "Lake day", "Went to the lake");
        click(entry, R.id.entry_save_button);
        assertTrue(new String(Files.readAllBytes(FileUtils.getBackupFile(app).toPath())).contains("Lake day"));
        assertEquals("Went to the lake", stored(0).getContent());

        // The new entry is dated at creation, so the day list for the current moment must show it
        // as its first row.
        EntryListActivity list = start(EntryListActivity.class,
                new Intent(app, EntryListActivity.class).putExtra("DATE_SELECTED", new Date().getTime()));
        TextView title = row(list, R.id.entry_list_recycler_view, 0).itemView.findViewById(R.id.entry_list_item_title);
        assertEquals("Lake day", title.getText().toString());
    }

    @Test
    public void existingEntryIsEditedThenDeleted() {
        // Three days back, while the other entry sits at epoch 0, so the day list shows only Rain,
        // which keeps index 1 in the global list.
        Date day = new Date(new Date().getTime() - 3 * 24 * 3600 * 1000L);
        EntryRepository.entries.add(new DiaryEntry(new Date(0), "Old", 1, "Other day", new ArrayList<>()));
        EntryRepository.entries.add(new DiaryEntry(day, "Rain", 2, "Wet", new ArrayList<>()));
        EntryStorage.saveEntries(app);

        EntryActivity entry = openFromDayList(day);
        assertEquals("Rain", ((EditText) entry.findViewById(R.id.entry_title)).getText().toString());
        type(entry, "Sun", "Dry");
        click(entry, R.id.entry_save_button);
        // Saving an edit must keep the entry at global index 1 and keep its original date.
        assertEquals("Sun", stored(1).getTitle());
        assertEquals(day, stored(1).getDate());

        // Confirming the yes/no dialog must remove only the opened entry from the file and close
        // the screen.
        click(entry, R.id.entry_delete_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_dialog_btn_yes).performClick();
        idle();
        EntryStorage.loadEntries(app);
        assertEquals(1, EntryRepository.entries.size());
        assertEquals("Old", EntryRepository.entries.get(0).getTitle());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() {
        EntryRepository.entries.add(new DiaryEntry(new Date(), "Rain", 2, "Wet", new ArrayList<>()));
        EntryActivity entry = openFromDayList(new Date());

        // Only the text changes; that alone must make Back show the discard question and keep the
        // screen open.
        type(entry, "Rain", "Wetter");
        entry.onBackPressed();
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof YesNoDialog && ask.isShowing());
        assertEquals(app.getString(R.string.discard_changes_text),
                ((TextView) ask.findViewById(R.id.yes_no_dialog_popup_text)).getText().toString());
        assertFalse(entry.isFinishing());
    }

    @Test
    public void moodPickedOnMoodListIsSavedAndShown() {
        // A new entry, marked by list index -1, starts with mood 1, which is what the mood screen
        // receives as SELECTED_MOOD.
        EntryActivity entry = start(EntryActivity.class, new Intent(app, EntryActivity.class)
                .putExtra("DATE_SELECTED", new Date().getTime()).putExtra("ENTRY_IN_LIST", -1));
        click(entry, R.id.entry_mood);
        ShadowActivity.IntentForResult asked = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(0, asked.requestCode);
        assertEquals(1, asked.intent.getIntExtra("SELECTED_MOOD", -1));

        MoodListActivity moods = start(MoodListActivity.class, asked.intent);
        // Tapping the row at position 2 must finish the mood screen with result code 3, so the
        // result code itself carries the chosen mood.
        row(moods, R.id.mood_list_recycler, 2).itemView.performClick();
        idle();
        assertTrue(moods.isFinishing());
        assertEquals(3, shadowOf(moods).getResultCode());

        // That code is handed back unchanged; the entry screen must then show emoji_3 and save
        // mood 3.
        shadowOf(entry).receiveResult(asked.intent, shadowOf(moods).getResultCode(), null);
        idle();
        ImageView icon = entry.findViewById(R.id.entry_mood);
        assertEquals(R.drawable.emoji_3, shadowOf(icon.getDrawable()).getCreatedFromResId());
        type(entry, "Good", "Sunny");
        click(entry, R.id.entry_save_button);
        assertEquals(3, stored(0).getMood());
    }

    @Test
    public void moodScreenClosedWithoutAResultKeepsTheMood() {
        EntryRepository.entries.add(new DiaryEntry(new Date(), "Rain", 2, "Wet", new ArrayList<>()));
        EntryActivity entry = openFromDayList(new Date());
        click(entry, R.id.entry_mood);
        // Activity.RESULT_CANCELED, which is 0, must not change the mood, so the icon stays
        // emoji_2 and the entry still counts as unchanged.
        shadowOf(entry).receiveResult(shadowOf(entry).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        ImageView icon = entry.findViewById(R.id.entry_mood);
        assertEquals(R.drawable.emoji_2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        entry.onBackPressed();
        idle();
        assertTrue("nothing changed, so Back leaves at once", entry.isFinishing());
    }
}
