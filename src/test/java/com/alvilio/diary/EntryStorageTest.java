/*
 * Checks that EntryStorage writes the shared EntryRepository.entries list to the backup file and
 * reads it back field by field. It also checks that loading a missing or malformed backup file
 * leaves the list empty instead of failing.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.helpers.FileUtils;
import com.alvilio.diary.ui.DiaryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EntryStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedEntriesLoadBack() {
        // Two entries, one with no attachments and one with two paths, so both an empty and a
        // filled attachment list make the round trip.
        EntryRepository.entries = new ArrayList<>(Arrays.asList(
                new DiaryEntry(new Date(1000L), "Walk", 2, "In the park", new ArrayList<String>()),
                new DiaryEntry(new Date(2000L), "Photos", 4, "Two files",
                        new ArrayList<>(Arrays.asList("/a/IMG_1.jpg", "/a/AUDIO_1.3gp")))));
        EntryStorage.saveEntries(context);
        // Emptying the list first makes every assertion below depend only on what loadEntries
        // reads from the file.
        EntryRepository.entries = new ArrayList<>();

        EntryStorage.loadEntries(context);

        assertEquals(2, EntryRepository.entries.size());
        DiaryEntry second = EntryRepository.entries.get(1);
        assertEquals("Photos", second.getTitle());
        assertEquals("Two files", second.getContent());
        assertEquals(4, second.getMood());
        // The date must survive to the millisecond: 2000 ms after the epoch.
        assertEquals(2000L, second.getDate().getTime());
        assertEquals(Arrays.asList("/a/IMG_1.jpg", "/a/AUDIO_1.3gp"), second.getAttachments());
        assertTrue(EntryRepository.entries.get(0).getAttachments().isEmpty());
    }

    @Test
    public void missingOrBrokenFileGivesEmptyList() throws Exception {
        FileUtils.getBackupFile(context).delete();
        EntryStorage.loadEntries(context);
        assertTrue(EntryRepository.entries.isEmpty());

        // A truncated JSON document; the load after it must not throw and must still give an empty
        // list.
        try (FileWriter writer = new FileWriter(FileUtils.getBackupFile(context))) {
            writer.write("{\"entries\": [ broken");
        }
        EntryStorage.loadEntries(context);
        assertTrue(EntryRepository.entries.isEmpty());
    }
}
