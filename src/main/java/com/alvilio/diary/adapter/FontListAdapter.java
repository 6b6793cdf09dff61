/*
 * Lists the font files named in R.array.fonts_array, drawing each row in its own typeface, and
 * highlights one selected row. The constructor loads the normal and selected backgrounds for the
 * saved theme index and creates all typefaces from assets up front. Binding picks a row's
 * background by comparing its position with selectedIndex. FontHolder.onClick reports the tap and
 * then moves the highlight.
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
import com.tupe.my.baby.diary.R;

public class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnFontClickListener listener;

    private String[] fontNames;

    /**
     * Parallel to fontNames: typefaces[i] is the font loaded from the asset path fontNames[i].
     */
    private Typeface[] typefaces;

    private int selectedIndex;
    private int themeIndex;
    private int textColor;

    Drawable normalBackground;
    Drawable selectedBackground;

    public FontListAdapter(Context context, OnFontClickListener listener, int selectedIndex, int textColor) {
        AppSettings settings = AppSettings.getInstance();

        this.context = context;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        this.textColor = textColor;

        // The saved value becomes the numeric suffix of the btn_settings_list_ drawables, so the
        // list matches the chosen theme.
        themeIndex = settings.getSavedFontColor();

        // Context.getDrawable exists only from API 21; older devices take the same resource
        // through Resources.getDrawable.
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

        fontNames = this.context.getResources().getStringArray(R.array.fonts_array);

        typefaces = new Typeface[fontNames.length];

        // Each font is loaded once here, so binding a row never touches assets.
        for (int i = 0; i < fontNames.length; i++) {
            typefaces[i] = Typeface.createFromAsset(this.context.getAssets(), fontNames[i]);
        }
    }

    @Override
    public int getItemCount() {
        return fontNames.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_font_list_item,
                parent, false);

        return new FontHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FontHolder fontHolder = (FontHolder)holder;

        if (selectedIndex == position) {
            fontHolder.fontNameText.setBackground(selectedBackground);
        } else {
            fontHolder.fontNameText.setBackground(normalBackground);
        }

        // Cuts the last four characters, which is the extension in a name like "Serif.ttf"; that
        // name shows as "Serif". A name shorter than four characters would make substring throw.
        fontHolder.fontNameText.setText(fontNames[position].substring(0, fontNames[position].length() - 4));
        fontHolder.fontNameText.setTypeface(typefaces[position]);
    }

    public class FontHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView fontNameText;

        public FontHolder(View itemView) {
            super(itemView);

            fontNameText = (TextView)itemView.findViewById(R.id.font_list_item_text);
            fontNameText.setTextColor(textColor);

            itemView.setOnClickListener(this);
        }

        /**
         * Order matters. The old row is refreshed before selectedIndex changes and the new row
         * after, so both rows rebind with the right background. The listener is told first, with
         * the adapter position.
         */
        @Override
        public void onClick(View view) {
            listener.onFontClick(view, getAdapterPosition());
            notifyItemChanged(selectedIndex);
            selectedIndex = getAdapterPosition();
            notifyItemChanged(selectedIndex);
        }
    }

    public interface OnFontClickListener {
        void onFontClick(View view, int position);
    }
}
