/*
 * AppSettings keeps the diary's display and reminder preferences in SharedPreferences named after
 * the package, and caches them in a single lazily created instance. load must run before any
 * setter: it opens the preferences, resolves theme colours and typefaces from resources and
 * assets, then maps the saved indices onto them and applies the saved locale. Setters write
 * through with apply and update the cached field, while the getters mostly return the cached
 * values.
 */
package com.alvilio.diary.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import com.tupe.my.baby.diary.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AppSettings {

    public static String TAG = "diary.alvilio";
    /**
     * Created on the first getInstance call and reused afterwards; the preferences inside it stay
     * null until load runs.
     */
    private static AppSettings instance;

    private SharedPreferences prefs;
    private final String KEY_SELECTED_FONT_COLOR = "KEY_SELECTED_FONT_COLOR";
    private final String KEY_SELECTED_FONT = "KEY_SELECTED_FONT";

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private AppSettings() {
    }

    public void load(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        //Font color
        Resources rs = context.getResources();
        int theme_color_number = rs.getInteger(R.integer.number_of_themes);
        themeColors = new ArrayList<>();
        for (int i = 0; i < theme_color_number; i++) {
            // Colours are looked up by name, so a number_of_themes of 3 resolves theme_color_0,
            // theme_color_1 and theme_color_2.
            int color_id = rs.getIdentifier("theme_color_" + i, "color", context.getPackageName());
            // From API 23 the colour is read through Context.getColor; older releases use
            // Resources.getColor.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                themeColors.add(Integer.valueOf(context.getColor(color_id)));
            } else {
                themeColors.add(Integer.valueOf(rs.getColor(color_id)));
            }
        }
        // The stored value is an index into themeColors, and the default of 0 picks the first
        // theme colour.
        this.fontColor = themeColors.get(prefs.getInt(KEY_SELECTED_FONT_COLOR, 0));

        //Font style
        String[] fontArray = context.getResources().getStringArray(R.array.fonts_array);
        fonts = new Typeface[fontArray.length];
        for (int i = 0; i < fontArray.length; i++) {
            fonts[i] = Typeface.createFromAsset(context.getAssets(), fontArray[i]);
        }
        // The font index works the same way: it selects a typeface from fonts, which is built in
        // fonts_array order.
        this.font = fonts[prefs.getInt(KEY_SELECTED_FONT, 0)];

        paperStyle = prefs.getInt("KEY_SELECTED_PAPER_STYLE", 0);
        // Calendar.SUNDAY is the default until the user picks another first day of the week.
        firstDayOfWeek = prefs.getInt("KEY_FIRST_DAY_OF_WEEK", Calendar.SUNDAY);

        //locale
        locale = prefs.getInt("KEY_LOCALE", 0);
        reminderMode = prefs.getInt("KEY_REMINDER_MODE", 0);
        // The time is kept as a single string, and "02:00,PM" is the default.
        reminderTime = prefs.getString("KEY_REMINDER_TIME", "02:00,PM");
        AppUtils.applyLocale(context, locale);
        Log.v("LOCALE_TEST", "set locale end " + locale);
    }

    public int getSavedFontColor() {
        return prefs.getInt(KEY_SELECTED_FONT_COLOR, 0);
    }

    private int fontColor;
    private Typeface font;
    private int paperStyle;
    private Typeface[] fonts;
    private ArrayList<Integer> themeColors;
    private int firstDayOfWeek;
    private int locale;
    private int reminderMode;
    private String reminderTime;

    public int getFontColor() {
        return fontColor;
    }

    /**
     * Persists the index but returns the resolved colour value; getSavedFontColor returns the
     * index.
     */
    public int setFontColor(int themeNumber) {
        prefs.edit().putInt(KEY_SELECTED_FONT_COLOR, themeNumber).apply();
        fontColor = themeColors.get(themeNumber);
        return fontColor;
    }

    public Typeface setFont(int fontNumber) {
        prefs.edit().putInt(KEY_SELECTED_FONT, fontNumber).apply();
        font = fonts[fontNumber];
        return font;
    }

    public Typeface getFont() {
        return font;
    }

    public int getPaperStyle() {
        // Reads the preference directly rather than the cached field, so any exception thrown by
        // the read yields 0.
        int paperStyle = 0;
        try {
            paperStyle = prefs.getInt("KEY_SELECTED_PAPER_STYLE", 0);
        } catch (Exception e) {
        }

        return paperStyle;
    }

    public int setPaperStyle(int style) {
        prefs.edit().putInt("KEY_SELECTED_PAPER_STYLE", style).apply();
        paperStyle = style;
        return paperStyle;
    }

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public int setFirstDayOfWeek(int firstDayOfWeek) {
        prefs.edit().putInt("KEY_FIRST_DAY_OF_WEEK", firstDayOfWeek).apply();
        this.firstDayOfWeek = firstDayOfWeek;
        return firstDayOfWeek;
    }

    public int getLocale() {
        return locale;
    }

    /**
     * Persists the locale and applies it to the given context through AppUtils.
     */
    public int setLocale(Context context, int locale) {
        prefs.edit().putInt("KEY_LOCALE", locale).apply();
        AppUtils.applyLocale(context, locale);
        this.locale = locale;
        return locale;
    }

    public int getReminderMode() {
        return reminderMode;
    }

    public String getReminderTime() {
        return reminderTime;
    }

    public void setReminder(int mode, String time) {
        prefs.edit().putInt("KEY_REMINDER_MODE", mode).apply();
        reminderMode = mode;
        // A null time leaves both the stored time and the cached time unchanged, while the mode is
        // always updated.
        if (time != null) {
            prefs.edit().putString("KEY_REMINDER_TIME", time).apply();
            reminderTime = time;
        }
    }

    public void setReminderModeOnly(int mode) {
        prefs.edit().putInt("KEY_REMINDER_MODE", mode).apply();
        reminderMode = mode;
        // Reloads the cached time from preferences so that it matches the stored time.
        reminderTime = prefs.getString("KEY_REMINDER_TIME", "02:00,PM");
    }
}
