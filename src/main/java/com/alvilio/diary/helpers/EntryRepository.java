/*
 * Holds all diary entries in one static list and answers queries over it: entries on a given
 * calendar day, case-insensitive text search, and positional lookup within either result.
 * EntryStorage fills the list on load and writes it out on save. Each lookup recomputes its
 * filtered list from the current static list, so callers pass the same date or query again
 * together with an index.
 */
package com.alvilio.diary.helpers;

import com.alvilio.diary.ui.DiaryEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EntryRepository {
    /**
     * Shared and mutable; EntryStorage.loadEntries and resetEntries replace the whole object, so
     * any code keeping an old reference keeps a stale list.
     */
    public static ArrayList<DiaryEntry> entries = new ArrayList<DiaryEntry>();

    public static ArrayList<DiaryEntry> getEntriesForDate(Date date) {
        ArrayList<DiaryEntry> result = new ArrayList<DiaryEntry>();
        for (DiaryEntry entry: entries) {
            if (isSameDay(entry.getDate(), date)) {
                result.add(entry);
            }
        }
        return result;
    }

    public static ArrayList<DiaryEntry> searchEntries(String query) {
        ArrayList<DiaryEntry> result = new ArrayList<DiaryEntry>();
        if (query != null) {
            for (DiaryEntry entry: entries) {
                // A null query gives an empty list, while an empty query matches every entry,
                // since any string contains the empty string; both sides are lowercased in the
                // default locale.
                if (entry.getTitle().toLowerCase().contains(query.toLowerCase()) ||
                        entry.getContent().toLowerCase().contains(query.toLowerCase())) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public static ArrayList<String> getPhotoPaths(DiaryEntry entry) {
        ArrayList<String> photos = new ArrayList<String>();
        for (String path: entry.getAttachments()) {
            File currentPhoto = new File(path);
            // Relative paths are resolved against the process working directory; absolute paths
            // pass through unchanged.
            photos.add(currentPhoto.getAbsolutePath());
        }
        return photos;
    }

    /**
     * Compares year, month and day in the default time zone and ignores the time of day: 23:59 and
     * 00:01 of the next day differ, while 00:01 and 23:59 of the same day match.
     */
    public static boolean isSameDay(Date firstDate, Date secondDate) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(firstDate);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(secondDate);
        boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return sameDay;
    }

    public static DiaryEntry getEntryForDate(Date date, int position) {
        ArrayList<DiaryEntry> subEntries = getEntriesForDate(date);
        if (subEntries != null && subEntries.size() > 0){
            DiaryEntry entry;
            // A position past the day's count, or a negative one, falls back to the day's first
            // entry; a day with no entries yields a new blank DiaryEntry rather than null.
            try {
                entry = subEntries.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                entry = subEntries.get(0);
            }
            return entry;
        } else {
            DiaryEntry emptyEntry = new DiaryEntry();
            return emptyEntry;
        }
    }

    public static int indexOfEntry(DiaryEntry searchedEntry) {
        // Relies on DiaryEntry.equals and returns -1 when the entry is not in the list.
        return entries.indexOf(searchedEntry);
    }

    public static DiaryEntry getSearchEntry(String searchQuery, int index) {
        ArrayList<DiaryEntry> searchResult = searchEntries(searchQuery);
        // No fallback here: an index outside the search result throws IndexOutOfBoundsException.
        DiaryEntry currentEntry = searchResult.get(index);
        return currentEntry;
    }
}
