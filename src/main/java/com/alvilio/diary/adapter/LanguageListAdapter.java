/*
 * Lists localized language names in the font-list row layout, all drawn in one given typeface, and
 * highlights the selected row. The constructor loads the normal and selected backgrounds from the
 * saved theme index, in the same way as FontListAdapter. A tap reports the position, records it as
 * selected, reads the names again and rebinds the whole list.
 */
package com.alvilio.diary.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.tupe.my.baby.diary.R;

public class LanguageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnLanguageClickListener listener;

    private Typeface typeface;

    private String[] languageNames;

    private int selectedIndex;
    private int textColor;
    private int themeIndex;

    Drawable normalBackground;
    Drawable selectedBackground;

    public LanguageListAdapter(Context context, OnLanguageClickListener listener, Typeface typeface, int selectedIndex, int textColor) {
        AppSettings settings = AppSettings.getInstance();

        this.context = context;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        this.textColor = textColor;
        this.typeface = typeface;

        // Theme index used as the suffix of the btn_settings_list_ and btn_settings_list_sel_
        // drawable names.
        themeIndex = settings.getSavedFontColor();

        // Context.getDrawable needs API 21; older devices fall back to Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            normalBackground = this.context.getDrawable(
                    this.context.getResources().getIdentifier("btn_settings_list_" + themeIndex,
                            "drawable", this.context.getPackageName()));
        } else {
            normalBackground = this.context.getResources().getDrawable(
                    this.context.getResources().getIdentifier("btn_settings_list_" + themeIndex,
                            "drawable", this.context.getPackageName()));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            selectedBackground = this.context.getDrawable(
                    this.context.getResources().getIdentifier("btn_settings_list_sel_" + themeIndex,
                            "drawable", this.context.getPackageName()));
        } else {
            selectedBackground = this.context.getResources().getDrawable(
                    this.context.getResources().getIdentifier("btn_settings_list_sel_" + themeIndex,
                            "drawable", this.context.getPackageName()));
        }

        // Names come from AppUtils.getLocalizedStringArray rather than a plain resource lookup,
        // and are read again on every click.
        languageNames = AppUtils.getLocalizedStringArray(this.context, R.array.languages);
    }

    @Override
    public int getItemCount() {
        return languageNames.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the font list's row layout, so the text view is found by font_list_item_text.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_font_list_item,
                parent, false);

        return new LanguageHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LanguageHolder languageHolder = (LanguageHolder)holder;

        if (selectedIndex == position) {
            languageHolder.languageNameText.setBackground(selectedBackground);
        } else {
            languageHolder.languageNameText.setBackground(normalBackground);
        }

        languageHolder.languageNameText.setText(languageNames[position]);
    }

    public class LanguageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView languageNameText;

        public LanguageHolder(View itemView) {
            super(itemView);

            languageNameText = (TextView)itemView.findViewById(R.id.font_list_item_text);
            languageNameText.setTextColor(textColor);
            languageNameText.setTypeface(typeface);

            itemView.setOnClickListener(this);
        }

        /**
         * The listener runs before the names are read again, so the new strings reflect whatever
         * state it leaves behind. A full notifyDataSetChanged is used because every row's text may
         * change, not only the two highlighted rows.
         */
        @Override
        public void onClick(View view) {
            listener.onLanguageClick(view, getAdapterPosition());
            selectedIndex = getAdapterPosition();
            languageNames = AppUtils.getLocalizedStringArray(context, R.array.languages);
            notifyDataSetChanged();
        }
    }

    public interface OnLanguageClickListener {
        void onLanguageClick(View view, int position);
    }
}
