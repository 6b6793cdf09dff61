/*
 * Stores the shared EntryRepository list as one JSON document in the file from
 * FileUtils.getBackupFile, rewriting the whole file on each save and rebuilding the list from it
 * on load. Each entry becomes an object holding date in epoch milliseconds, title, mood, text and
 * a paths array of {path} objects, all wrapped as {"entries": [...]}. loadEntries reads the same
 * keys back, so the two methods must change together. The last document built or parsed is also
 * kept in the static entriesJson.
 */
package com.alvilio.diary.helpers;

import android.content.Context;
import android.widget.Toast;

import com.alvilio.diary.ui.DiaryEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntryStorage {
    public static JSONObject entriesJson;

    /**
     * The file is written only after the whole document is built, so an exception while building
     * leaves the file untouched and is ignored.
     */
    public static void saveEntries(Context context){
        entriesJson = new JSONObject();
        JSONArray newArray = new JSONArray();
        try {
            for (DiaryEntry currentEntry : EntryRepository.entries) {
                JSONObject newObject = new JSONObject();
                // Dates are stored as epoch milliseconds so loadEntries can rebuild them with
                // setTime, with no format parsing.
                newObject.put("date", currentEntry.getDate().getTime());
                newObject.put("title", currentEntry.getTitle());
                newObject.put("mood", currentEntry.getMood());
                newObject.put("text", currentEntry.getContent());
                JSONArray parsedPaths = new JSONArray();
                for (String currentPath : currentEntry.getAttachments()) {
                    JSONObject newPath = new JSONObject();
                    newPath.put("path", currentPath);
                    parsedPaths.put(newPath);
                }
                newObject.put("paths", parsedPaths);
                newArray.put(newObject);
            }
            entriesJson.put("entries", newArray);
            try {
                File backupFile = FileUtils.getBackupFile(context);
                // FileWriter truncates the file, so each save replaces the previous contents with
                // the full current list.
                BufferedWriter bw = new BufferedWriter(new FileWriter(backupFile));
                try {
                    bw.write(entriesJson.toString());
                } finally {
                    bw.close();
                }
            } catch (Exception e) {
                // Write failures are shown to the user as a long toast carrying the exception
                // message.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }

    public static void loadEntries(Context context) {
        // The list is replaced before reading, so a missing or unparsable file leaves the
        // repository empty, and a malformed entry midway keeps only the entries before it.
        EntryRepository.entries = new ArrayList<DiaryEntry>();
        String json = null;
        File backupFile = null;
        try {
            backupFile = FileUtils.getBackupFile(context);
        } catch (NullPointerException npe) {

        }
        try (FileInputStream is = new FileInputStream(backupFile)) {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators; org.json escapes newlines inside strings, so
            // any line break in the file lies between tokens.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            json = sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing or unreadable file becomes the non-JSON text empty, so the JSONObject
            // constructor below throws and loading ends with an empty list.
            json = "empty";
        } catch (IOException e) {
            e.printStackTrace();
            json = "empty";
        }
        try {
            entriesJson = new JSONObject(json);
            JSONArray entriesArray = entriesJson.getJSONArray("entries");
            if (EntryRepository.entries == null){
                EntryRepository.entries = new ArrayList<>();
            }
            if (entriesArray != null) {
                for (int i = 0; i < entriesArray.length(); i++) {
                    Date date = new Date();
                    date.setTime(entriesArray.getJSONObject(i).getLong("date"));
                    String title = (entriesArray.getJSONObject(i).getString("title"));
                    int mood = entriesArray.getJSONObject(i).getInt("mood");
                    String text = entriesArray.getJSONObject(i).getString("text");
                    JSONArray paths = new JSONArray();
                    paths = entriesArray.getJSONObject(i).getJSONArray("paths");
                    ArrayList<String> parsedPaths = new ArrayList<String>();
                    for (int j = 0; j < paths.length(); j++) {
                        parsedPaths.add(paths.getJSONObject(j).getString("path"));
                    }
                    // Entries are appended in file order, which is the order saveEntries wrote
                    // them.
                    DiaryEntry entry = new DiaryEntry(date, title, mood, text, parsedPaths);
                    EntryRepository.entries.add(entry);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void resetEntries(Context context) {
        EntryRepository.entries = new ArrayList<>();
        // Saving the empty list overwrites the backup file with {"entries":[]}.
        saveEntries(context);
    }
}
