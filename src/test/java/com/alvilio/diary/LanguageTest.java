/*
 * Tests the language screen. A row tap stores its position under KEY_LOCALE and switches the
 * default locale to the tag at that position in R.array.locale_tags. The list opens scrolled to
 * the stored position, and a window resize leaves a working screen.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alvilio.diary.activities.LanguageActivity;
import com.alvilio.diary.helpers.AppUtils;
import com.tupe.my.baby.diary.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

public class LanguageTest extends AppTest {
    /**
     * Resets the locale to index 0 after each test, since the default locale is shared by the
     * whole process and would otherwise carry into later tests.
     */
    @After
    public void backToEnglish() {
        AppUtils.applyLocale(app, 0);
    }

    @Test
    public void secondLanguageRowSwitchesTheAppLocale() {
        LanguageActivity screen = start(LanguageActivity.class);
        RecyclerView list = screen.findViewById(R.id.language_list_recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        String german = app.getResources().getStringArray(R.array.locale_tags)[1];
        assertEquals(1, prefs().getInt("KEY_LOCALE", 0));
        assertEquals(german, Locale.getDefault().getLanguage());
        assertEquals(german, AppUtils.getCurrentLocaleTag(screen));
    }

    @Test
    public void listOpensAtTheStoredLanguage() {
        prefs().edit().putInt("KEY_LOCALE", 1).apply();
        // Only create runs here, so the list height can be cut before the first layout that start
        // and resume bring.
        ActivityController<LanguageActivity> controller = Robolectric.buildActivity(LanguageActivity.class).create();
        RecyclerView list = controller.get().findViewById(R.id.language_list_recycler);
        list.getLayoutParams().height = 10;  // room for part of one row only
        controller.start().resume().visible();
        idle();

        // With room for only part of one row, position 1 can be first visible only if the list
        // scrolled to the stored language.
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void windowResizeSetsTheNewLayoutUp() {
        ActivityController<LanguageActivity> controller = Robolectric.buildActivity(LanguageActivity.class).setup();
        Configuration resized = new Configuration(controller.get().getResources().getConfiguration());
        resized.windowConfiguration.setBounds(new Rect(0, 0, 900, 1500));
        // Whichever way the activity handles this change, the instance returned afterwards must
        // have its list adapter and back button listener set.
        controller.configurationChange(resized);
        idle();

        RecyclerView list = controller.get().findViewById(R.id.language_list_recycler);
        assertNotNull(list.getAdapter());
        assertTrue(controller.get().findViewById(R.id.entry_back_button).hasOnClickListeners());
    }
}
