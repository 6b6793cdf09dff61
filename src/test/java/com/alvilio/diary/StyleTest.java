/*
 * Robolectric tests for the font, colour and paper style screens. Tapping a list row stores its
 * index in preferences and restyles that screen. A settings screen opened afterwards must show the
 * same choices. Backgrounds are compared by the drawable resource they were created from.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvilio.diary.activities.FontActivity;
import com.alvilio.diary.activities.FontColorActivity;
import com.alvilio.diary.activities.PaperStyleActivity;
import com.alvilio.diary.activities.SettingsActivity;
import com.tupe.my.baby.diary.R;

import org.junit.Test;

public class StyleTest extends AppTest {
    private void tapRow(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        // A row's view holder exists only once the row is scrolled into view and laid out, so the
        // list is scrolled and idled before the lookup. It is idled again afterwards so the
        // click's work runs.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private int backgroundOf(Activity screen, int viewId) {
        // Robolectric's shadow drawable records the resource id a drawable was loaded from, so
        // backgrounds can be compared by id.
        return shadowOf(screen.findViewById(viewId).getBackground()).getCreatedFromResId();
    }

    @Test
    public void chosenFontThemeAndPaperRestyleTheScreens() {
        FontActivity font = start(FontActivity.class);
        TextView title = font.findViewById(R.id.theme_title);
        Typeface before = title.getTypeface();
        tapRow(font, R.id.font_list_recycler, 1);
        assertEquals(1, prefs().getInt("KEY_SELECTED_FONT", 0));
        assertNotEquals(before, title.getTypeface());

        FontColorActivity color = start(FontColorActivity.class);
        tapRow(color, R.id.theme_list_recycler, 2);
        assertEquals(2, prefs().getInt("KEY_SELECTED_FONT_COLOR", 0));
        // Colour row 2 must give the bg2 background here and, further down, theme_color_2 text on
        // the settings screen.
        assertEquals(R.drawable.bg2, backgroundOf(color, R.id.background_layout));

        PaperStyleActivity paper = start(PaperStyleActivity.class);
        tapRow(paper, R.id.style_list_recycler, 1);
        assertEquals(1, prefs().getInt("KEY_SELECTED_PAPER_STYLE", 0));
        assertEquals(R.drawable.paper_1, backgroundOf(paper, R.id.entry_paper_overlay));

        SettingsActivity settings = start(SettingsActivity.class);
        assertEquals(R.drawable.bg2, backgroundOf(settings, R.id.background_layout));
        assertEquals(R.drawable.paper_1, backgroundOf(settings, R.id.entry_paper_overlay));
        assertEquals(app.getColor(R.color.theme_color_2),
                ((TextView) settings.findViewById(R.id.settings_font_text)).getCurrentTextColor());
    }

    @Test
    public void lastPaperItemClearsThePaper() {
        int clear = app.getResources().getInteger(R.integer.number_of_paper_styles);
        PaperStyleActivity paper = start(PaperStyleActivity.class);
        // The position equal to the number of paper styles is the extra row past the styles.
        // Choosing it stores that count and leaves the overlay with no background on both screens.
        tapRow(paper, R.id.style_list_recycler, clear);

        assertEquals(clear, prefs().getInt("KEY_SELECTED_PAPER_STYLE", 0));
        View overlay = paper.findViewById(R.id.entry_paper_overlay);
        assertNull(overlay.getBackground());
        assertNull(start(SettingsActivity.class).findViewById(R.id.entry_paper_overlay).getBackground());
    }
}
