/*
 * Shows diary entries as cards in a RecyclerView, with room for one native ad row at adPosition.
 * The constructor sizes the layout from the display, builds two image option sets and initialises
 * the shared ImageLoader singleton. onBindViewHolder then loads each row's mood emoji and up to
 * four attachment thumbnails through that loader. When nativeAd is set, getItemCount,
 * getItemViewType, onBindViewHolder and EntryHolder.onClick all treat rows after the ad slot as
 * one position ahead of their entry, so clicks still report indexes into entries. setEntries
 * replaces the list and rebinds every row.
 */
package com.alvilio.diary.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class EntryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<DiaryEntry> entries;
    private OnEntryClickListener listener;
    private Typeface typeface;
    private int textColor;
    /**
     * Number appended to "audio_file_" to pick the drawable shown for 3GPP attachments.
     */
    private int audioIconIndex;
    /**
     * Shared LayoutSizes singleton, sized for this display in the constructor; every EntryHolder
     * reads its layout params from it.
     */
    private LayoutSizes layoutSizes;

    /**
     * Used for photo thumbnails; the rounded displayer takes the square param width as its corner
     * radius.
     */
    private DisplayImageOptions entryImageOptions;
    /**
     * Used for the mood emoji and the audio icon, which are drawn without rounding.
     */
    private DisplayImageOptions moodImageOptions;

    private ImageLoader imageLoader;
    private ImageLoaderConfiguration imageLoaderConfig;

    /**
     * Scratch value overwritten for each attachment during binding; it holds no state between
     * rows.
     */
    private Uri photoUri;

    boolean adsEnabled;
    /**
     * Adapter position of the ad row; 1 makes it the second row.
     */
    private int adPosition = 1;
    /**
     * When non-null, adds one row to the count and turns position adPosition into the ad row.
     */
    NativeAppInstallAd nativeAd = null;

    public EntryListAdapter(Context context, OnEntryClickListener listener, ArrayList<DiaryEntry> entries, Typeface typeface,
                            int textColor, int audioIconIndex, boolean isAdsEnabled, Display display) {
        this.context = context;
        this.entries = entries;
        this.typeface = typeface;
        this.textColor = textColor;
        this. audioIconIndex = audioIconIndex;
        this.listener = listener;
        this.adsEnabled = isAdsEnabled;

        // computeLayout must run before entryImageOptions is built, because the rounded displayer
        // reads getSquareParams().width.
        layoutSizes = LayoutSizes.getInstance();
        layoutSizes.computeLayout(display);

        imageLoaderConfig = new ImageLoaderConfiguration.Builder(this.context).build();

        // With both caches off, every bind decodes its image again, and the no_image drawable
        // shows until loading finishes.
        moodImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_image)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();

        entryImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_image)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(layoutSizes.getSquareParams().width))
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();

        // Initialises the process-wide loader with a default configuration, and the next line
        // keeps a reference to that same singleton.
        ImageLoader.getInstance().init(imageLoaderConfig);

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns 1 for the ad layout and 2 for an entry card. With no entries it returns 1 for any
     * position, but getItemCount then allows at most one row, and only when nativeAd is set.
     */
    @Override
    public int getItemViewType(int position) {
        if (entries.size() > 0) {
            if (nativeAd != null && position == adPosition) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }

    /**
     * The ad adds exactly one row. Example: 3 entries with an ad give 4 rows, where positions 0, 2
     * and 3 show entries 0, 1 and 2 and position 1 is the ad.
     */
    @Override
    public int getItemCount() {
        if (entries.size() > 0) {
            if (nativeAd == null) {
                return entries.size();
            } else {
                return entries.size() + 1;
            }
        } else if (nativeAd != null) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Type 1 inflates the ad layout; type 2 and any other value inflate the entry card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.native_ad_app_install, parent, false);
                return new NativeAdHolder(view);
            case 2:
                view = inflater.inflate(R.layout.layout_entry_list_item, parent, false);
                return new EntryHolder(view);
            default:
                view = inflater.inflate(R.layout.layout_entry_list_item, parent, false);
                return new EntryHolder(view);
        }
    }

    /**
     * Binds a row according to the view type that getItemViewType reports for its position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                NativeAdHolder adHolder = (NativeAdHolder) holder;
            case 2:
                EntryHolder entryHolder = (EntryHolder)holder;

                // Taken when an ad is present and the row is at or after the ad slot. At the slot
                // itself nothing is bound; after it, the entry index is position - 1, so position
                // 3 shows entries.get(2).
                if (nativeAd != null && (nativeAd == null || position >= adPosition)) {
                    // Rows after the ad slot show the entry one position earlier
                    if (position > adPosition) {
                        imageLoader.displayImage("drawable://" + context.getResources().getIdentifier("emoji_" +
                                entries.get(position-1).getMood(), "drawable", context.getPackageName()), entryHolder.moodImage, moodImageOptions);

                        entryHolder.titleText.setText(entries.get(position-1).getTitle());
                        entryHolder.bodyText.setText(entries.get(position-1).getContent());

                        // Every thumbnail is hidden first because holders are recycled, so a row
                        // with fewer attachments must not keep images from a previously bound
                        // entry.
                        entryHolder.image1.setVisibility(View.GONE);
                        entryHolder.image2.setVisibility(View.GONE);
                        entryHolder.image3.setVisibility(View.GONE);
                        entryHolder.image4.setVisibility(View.GONE);
                        entryHolder.imageDots.setVisibility(View.GONE);
                        entryHolder.photosLayout.setVisibility(View.GONE);

                        // Each further slot opens only if the list is long enough. At most four
                        // thumbnails show, and a fifth or later attachment only reveals the dots
                        // image. For example, 6 attachments show image1 to image4 plus the dots.
                        if (entries.get(position-1).getAttachments().size() > 0) {
                            entryHolder.photosLayout.setVisibility(View.VISIBLE);
                            // Attachments are read as file paths; this branch shows every
                            // attachment as an image without the MIME check done below.
                            photoUri = Uri.fromFile(new File(entries.get(position-1).getAttachments().get(0)));
                            imageLoader.displayImage(photoUri.toString(), entryHolder.image1, entryImageOptions);
                            entryHolder.image1.setVisibility(View.VISIBLE);

                            if (entries.get(position-1).getAttachments().size() > 1) {
                                photoUri = Uri.fromFile(new File(entries.get(position-1).getAttachments().get(1)));
                                imageLoader.displayImage(photoUri.toString(), entryHolder.image2, entryImageOptions);
                                entryHolder.image2.setVisibility(View.VISIBLE);

                                if (entries.get(position-1).getAttachments().size() > 2) {
                                    photoUri = Uri.fromFile(new File(entries.get(position-1).getAttachments().get(2)));
                                    imageLoader.displayImage(photoUri.toString(), entryHolder.image3, entryImageOptions);
                                    entryHolder.image3.setVisibility(View.VISIBLE);

                                    if (entries.get(position-1).getAttachments().size() > 3) {
                                        photoUri = Uri.fromFile(new File(entries.get(position-1).getAttachments().get(3)));
                                        imageLoader.displayImage(photoUri.toString(), entryHolder.image4, entryImageOptions);
                                        entryHolder.image4.setVisibility(View.VISIBLE);

                                        if (entries.get(position-1).getAttachments().size() > 4) {
                                            entryHolder.imageDots.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        } else {
                            entryHolder.photosLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Reached when there is no ad or the row comes before the ad slot, so the
                    // entry index equals the position.
                    imageLoader.displayImage("drawable://" + context.getResources().getIdentifier("emoji_" +
                            entries.get(position).getMood(), "drawable", context.getPackageName()), entryHolder.moodImage, moodImageOptions);

                    entryHolder.titleText.setText(entries.get(position).getTitle());
                    entryHolder.bodyText.setText(entries.get(position).getContent());

                    // Only the hour and minute of the entry's date reach the time label; for a
                    // date at 14:05, the call is formatTime(14, 5).
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(entries.get(position).getDate());
                    entryHolder.timeText.setText(AppUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

                    entryHolder.image1.setVisibility(View.GONE);
                    entryHolder.image2.setVisibility(View.GONE);
                    entryHolder.image3.setVisibility(View.GONE);
                    entryHolder.image4.setVisibility(View.GONE);
                    entryHolder.imageDots.setVisibility(View.GONE);
                    entryHolder.photosLayout.setVisibility(View.GONE);

                    if (entries.get(position).getAttachments().size() > 0) {
                        entryHolder.photosLayout.setVisibility(View.VISIBLE);
                        photoUri = Uri.fromFile(new File(entries.get(position).getAttachments().get(0)));
                        // The MIME type is resolved from the file Uri and decides how the first
                        // slot is filled.
                        String mimeType = AppUtils.getMimeType(context, photoUri);

                        // Image files load as themselves and 3GPP recordings show the audio icon
                        // picked by audioIconIndex; any other type empties the slot, which is still
                        // made visible.
                        if (mimeType.contains("image/")) {
                            imageLoader.displayImage(photoUri.toString(), entryHolder.image1, entryImageOptions);
                        } else if (mimeType.contains("video/3gpp")) {
                            imageLoader.displayImage("drawable://" + context.getResources()
                                    .getIdentifier("audio_file_" + audioIconIndex, "drawable",
                                            context.getPackageName()), entryHolder.image1, moodImageOptions);
                        } else {
                            imageLoader.displayImage(null, entryHolder.image1, entryImageOptions);
                        }

                        entryHolder.image1.setVisibility(View.VISIBLE);

                        // The second, third and fourth slots repeat the first slot's MIME rule,
                        // each opening only when the attachment list has more items.
                        if (entries.get(position).getAttachments().size() > 1) {
                            photoUri = Uri.fromFile(new File(entries.get(position).getAttachments().get(1)));
                            String mimeType2 = AppUtils.getMimeType(context, photoUri);

                            if (mimeType2.contains("image/")) {
                                imageLoader.displayImage(photoUri.toString(), entryHolder.image2, entryImageOptions);
                            } else if (mimeType2.contains("video/3gpp")) {
                                imageLoader.displayImage("drawable://" + context.getResources()
                                        .getIdentifier("audio_file_" + audioIconIndex, "drawable",
                                                context.getPackageName()), entryHolder.image2, moodImageOptions);
                            } else {
                                imageLoader.displayImage(null, entryHolder.image2, entryImageOptions);
                            }

                            entryHolder.image2.setVisibility(View.VISIBLE);

                            if (entries.get(position).getAttachments().size() > 2) {
                                photoUri = Uri.fromFile(new File(entries.get(position).getAttachments().get(2)));
                                String mimeType3 = AppUtils.getMimeType(context, photoUri);

                                if (mimeType3.contains("image/")) {
                                    imageLoader.displayImage(photoUri.toString(), entryHolder.image3, entryImageOptions);
                                } else if (mimeType3.contains("video/3gpp")) {
                                    imageLoader.displayImage("drawable://" + context.getResources()
                                            .getIdentifier("audio_file_" + audioIconIndex, "drawable",
                                                    context.getPackageName()), entryHolder.image3, moodImageOptions);
                                } else {
                                    imageLoader.displayImage(null, entryHolder.image3, entryImageOptions);
                                }

                                entryHolder.image3.setVisibility(View.VISIBLE);

                                if (entries.get(position).getAttachments().size() > 3) {
                                    photoUri = Uri.fromFile(new File(entries.get(position).getAttachments().get(3)));
                                    String mimeType4 = AppUtils.getMimeType(context, photoUri);

                                    if (mimeType4.contains("image/")) {
                                        imageLoader.displayImage(photoUri.toString(), entryHolder.image4, entryImageOptions);
                                    } else if (mimeType4.contains("video/3gpp")) {
                                        imageLoader.displayImage("drawable://" + context.getResources()
                                                .getIdentifier("audio_file_" + audioIconIndex, "drawable",
                                                        context.getPackageName()), entryHolder.image4, moodImageOptions);
                                    } else {
                                        imageLoader.displayImage(null, entryHolder.image4, entryImageOptions);
                                    }

                                    entryHolder.image4.setVisibility(View.VISIBLE);

                                    // A fifth or later attachment has no slot of its own; the dots
                                    // image stands for all of them.
                                    if (entries.get(position).getAttachments().size() > 4) {
                                        entryHolder.imageDots.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    } else {
                        entryHolder.photosLayout.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives the tapped view and the entry index, already corrected for the ad row by
     * EntryHolder.onClick.
     */
    public interface OnEntryClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Keeps the given list reference instead of copying it, then rebinds every row.
     */
    public void setEntries(ArrayList<DiaryEntry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Finds each card view once and applies its layout size, typeface and colour at creation, so
     * binding only changes content and visibility.
     */
    public class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout mainLayout;
        RelativeLayout contentHolder;
        LinearLayout textHolder;
        ImageView moodImage;
        TextView timeText;
        TextView titleText;
        TextView bodyText;
        LinearLayout photosLayout;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        ImageView imageDots;

        public EntryHolder(View itemView) {
            super(itemView);

            mainLayout = (RelativeLayout)itemView.findViewById(R.id.entry_list_item_main);
            mainLayout.setLayoutParams(layoutSizes.getCardParams());

            contentHolder = (RelativeLayout)itemView.findViewById(R.id.entry_list_item_content_holder);
            contentHolder.setLayoutParams(layoutSizes.getCenterParams());

            textHolder = (LinearLayout)itemView.findViewById(R.id.entry_list_item_text_holder);
            textHolder.setLayoutParams(layoutSizes.getTextParams());

            moodImage = (ImageView)itemView.findViewById(R.id.entry_list_item_mood_image);
            moodImage.setLayoutParams(layoutSizes.getAvatarParams());

            timeText = (TextView)itemView.findViewById(R.id.entry_list_item_time_text);
            timeText.setLayoutParams(layoutSizes.getBottomLeftParams());
            timeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            timeText.setTypeface(typeface);
            timeText.setTextColor(textColor);

            titleText = (TextView)itemView.findViewById(R.id.entry_list_item_title);
            titleText.setLayoutParams(layoutSizes.getTitleParams());
            titleText.setTypeface(typeface);
            titleText.setTextColor(textColor);

            bodyText = (TextView)itemView.findViewById(R.id.entry_list_item_text);
            bodyText.setLayoutParams(layoutSizes.getBodyParams());
            int red = Color.red(textColor);
            int green = Color.green(textColor);
            int blue = Color.blue(textColor);
            bodyText.setTypeface(typeface);
            // The body uses the text colour's RGB with alpha 120 of 255, about 47% opacity, so it
            // reads fainter than the title.
            bodyText.setTextColor(Color.argb(120, red, green, blue));

            photosLayout = (LinearLayout)itemView.findViewById(R.id.entry_list_item_photos);
            photosLayout.setLayoutParams(layoutSizes.getDateParams());
            // Square thumbnails as tall as the photo strip, so that each shows whole, side by side.
            int thumbSize = layoutSizes.getDateParams().height;
            LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            // One params object is shared by all five thumbnail views; the right margin is 10% of
            // the size, floored, so a 75 px strip gives 7 px gaps.
            thumbParams.setMargins(0, 0, (int)Math.floor(thumbSize * 0.1f), 0);

            image1 = (ImageView)itemView.findViewById(R.id.entry_list_item_image_1);
            image1.setLayoutParams(thumbParams);

            image2 = (ImageView)itemView.findViewById(R.id.entry_list_item_image_2);
            image2.setLayoutParams(thumbParams);

            image3 = (ImageView)itemView.findViewById(R.id.entry_list_item_image_3);
            image3.setLayoutParams(thumbParams);

            image4 = (ImageView)itemView.findViewById(R.id.entry_list_item_image_4);
            image4.setLayoutParams(thumbParams);

            imageDots = (ImageView)itemView.findViewById(R.id.entry_list_item_image_dots);
            imageDots.setLayoutParams(thumbParams);
            // The dots image is tinted with the text colour so it matches the labels.
            imageDots.setColorFilter(textColor);

            itemView.setOnClickListener(this);
        }

        /**
         * Converts the adapter position into an entry index. Without an ad, or before the slot,
         * the position passes through unchanged; after the slot it drops by one, so with
         * adPosition 1 a tap at position 3 reports entry 2. A tap at the ad slot reports nothing.
         */
        @Override
        public void onClick(View view) {
            if (nativeAd == null) {
                listener.onItemClick(view, getAdapterPosition());
            } else if (getAdapterPosition() < adPosition) {
                listener.onItemClick(view, getAdapterPosition());
            } else if (getAdapterPosition() > adPosition) {
                listener.onItemClick(view, getAdapterPosition() - 1);
            }
        }
    }

    /**
     * Holds only the native_holder container from the ad layout.
     */
    private class NativeAdHolder extends RecyclerView.ViewHolder {
        RelativeLayout nativeAdContainer;

        NativeAdHolder(View itemView) {
            super(itemView);

            nativeAdContainer = (RelativeLayout)itemView.findViewById(R.id.native_holder);
        }
    }
}
