/*
 * Shows the localized mood list, each row pairing the drawable emoji_<n> with its name, where n is
 * position + 1, and highlights the selected mood. selectedMood is kept zero-based: the constructor
 * subtracts one from the one-based value it receives, so mood 3 highlights position 2. Like
 * EntryListAdapter, the constructor sizes the layout from the display and initialises the shared
 * ImageLoader before any binding. A tap moves the highlight and reports the zero-based position.
 */
package com.alvilio.diary.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.tupe.my.baby.diary.R;

public class MoodListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnMoodClickListener listener;
    private Typeface typeface;

    private String[] moodNames;

    /**
     * Zero-based row index; a value of 0 passed to the constructor becomes -1, and no row is
     * highlighted.
     */
    private int selectedMood;
    private int textColor;

    private DisplayImageOptions moodImageOptions;
    private ImageLoader imageLoader;
    private ImageLoaderConfiguration imageLoaderConfig;
    private LayoutSizes layoutSizes;

    public MoodListAdapter(Context context, OnMoodClickListener listener, int selectedMood, Typeface typeface,
                           int textColor, Display display) {
        this.context = context;
        this.listener = listener;
        this.typeface = typeface;
        this.textColor = textColor;

        layoutSizes = LayoutSizes.getInstance();
        layoutSizes.computeLayout(display);

        imageLoaderConfig = new ImageLoaderConfiguration.Builder(context).build();

        // No caching in memory or on disk; no_image shows while an emoji loads.
        moodImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_image)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();

        ImageLoader.getInstance().init(imageLoaderConfig);

        imageLoader = ImageLoader.getInstance();

        moodNames = AppUtils.getLocalizedStringArray(context, R.array.mood_list);

        // Converts the caller's one-based mood number to a row position.
        this.selectedMood = selectedMood - 1;
    }

    @Override
    public int getItemCount() {
        return moodNames.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_mood_list_item, parent,
                false);

        return new MoodHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MoodHolder moodHolder = (MoodHolder)holder;

        // The selected row gets btn_sel and every other row btn_normal; setting both cases matters
        // because holders are recycled.
        if (position == selectedMood) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                moodHolder.holder.setBackground(context.getDrawable(R.drawable.btn_sel));
            } else {
                moodHolder.holder.setBackground(context.getResources().getDrawable(R.drawable.btn_sel));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                moodHolder.holder.setBackground(context.getDrawable(R.drawable.btn_normal));
            } else {
                moodHolder.holder.setBackground(context.getResources().getDrawable(R.drawable.btn_normal));
            }
        }

        // Row 0 shows emoji_1, which follows the same emoji_<mood> naming EntryListAdapter uses
        // for an entry's mood.
        imageLoader.displayImage("drawable://" + context.getResources().getIdentifier("emoji_" +
                (position + 1), "drawable", context.getPackageName()), moodHolder.moodImage, moodImageOptions);

        moodHolder.moodText.setText(moodNames[position]);
    }

    public interface OnMoodClickListener {
        void onMoodClick(View view, int position);
    }

    public class MoodHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout holder;
        ImageView moodImage;
        TextView moodText;
        RelativeLayout.LayoutParams textLayoutParams;
        public MoodHolder(View itemView) {
            super(itemView);

            holder = (RelativeLayout)itemView.findViewById(R.id.mood_item_holder);

            moodImage = (ImageView)itemView.findViewById(R.id.mood_item_image);
            moodImage.setLayoutParams(layoutSizes.getPhotoParams());

            moodText = (TextView)itemView.findViewById(R.id.mood_item_text);
            moodText.setTypeface(typeface);
            moodText.setTextColor(textColor);

            // The label is 1.5 times the badge width tall, floored, so a 40 px badge gives 60 px.
            // It sits right of the emoji with a left margin of half the mood width, so a 50 px
            // mood width gives 25 px.
            textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int)Math.floor(layoutSizes.getBadgeParams().width * 1.5f));
            textLayoutParams.setMargins((int)Math.floor(layoutSizes.getMoodParams().width / 2.0f),
                    0, 0, 0);
            textLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.mood_item_image);
            moodText.setLayoutParams(textLayoutParams);

            itemView.setOnClickListener(this);
        }

        /**
         * Refreshes the old row, records the new position and refreshes it, so both backgrounds
         * update. The listener then gets the zero-based position, one less than the emoji number
         * shown in that row.
         */
        @Override
        public void onClick(View view) {
            notifyItemChanged(selectedMood);
            selectedMood = getAdapterPosition();
            notifyItemChanged(selectedMood);

            listener.onMoodClick(view, getAdapterPosition());
        }
    }
}
