/*
 * Shows the files at a list of paths as tappable thumbnails in a RecyclerView and reports taps by
 * adapter position. The constructor sets up the shared image loader and has the shared LayoutSizes
 * compute sizes from the display. Each new holder then takes its thumbnail layout from those
 * sizes. Binding picks what to show from the file's MIME type: the image itself, an audio icon
 * chosen by audioIndex, or nothing.
 */
package com.alvilio.diary.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.tupe.my.baby.diary.R;

import java.io.File;
import java.util.ArrayList;

public class EntryPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Each adapter keeps its own listener, so holders of an earlier adapter still report to it.
     */
    private OnEntryClickListener listener;

    private LayoutSizes displayHelper;

    private ArrayList<String> paths;
    /**
     * Suffix of the audio icon drawable name; a value of 2 selects the drawable named
     * audio_file_2.
     */
    private int audioIndex;



    private ImageLoader imageLoader;
    /**
     * Used for every bind: a placeholder while loading, no memory or disk cache, and EXIF
     * orientation applied to photos.
     */
    private DisplayImageOptions displayOptions;

    public EntryPhotoAdapter(Context context, OnEntryClickListener listener, ArrayList<String> paths, Display display, int audioIndex) {
        this.context = context;
        this.paths = paths;
        this.listener = listener;
        this.audioIndex = audioIndex;

        ImageLoaderConfiguration loaderConfig = new ImageLoaderConfiguration.Builder(this.context).build();
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_image)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true)
                .build();

        // The loader has to be initialised before binding calls displayImage; the instance kept is
        // the library's single shared loader.
        ImageLoader.getInstance().init(loaderConfig);
        this.imageLoader = ImageLoader.getInstance();

        this.displayHelper = LayoutSizes.getInstance();
        // Must run here, before any holder is created, because each holder's constructor reads its
        // layout params from this helper.
        this.displayHelper.computeLayout(display);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_entry_photo_list_item, parent, false);
        return new EntryPhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        EntryPhotoViewHolder viewHolder = (EntryPhotoViewHolder) holder;

        String path = "";
        // The MIME type alone picks the branch below; a type such as image/jpeg takes the first
        // branch.
        String fileType = AppUtils.getMimeType(context, Uri.fromFile(new File(this.paths.get(position))));

        // Files of any other type get an empty thumbnail, so a recycled view does not keep the
        // previous image.
        if(fileType.contains("image/")) {
            Uri imagePath = Uri.fromFile(new File(this.paths.get(position)));
            path = imagePath.toString();
            this.imageLoader.displayImage(path, viewHolder.thumbnail, this.displayOptions);
        } else if (fileType.contains("video/3gpp")) {
            // Recorded audio (3gpp) is shown with the audio icon drawable.
            path = "drawable://"+this.context.getResources().getIdentifier("audio_file_"+this.audioIndex, "drawable",
                    this.context.getPackageName());
            this.imageLoader.displayImage(path, viewHolder.thumbnail, this.displayOptions);
        } else {
            this.imageLoader.displayImage(null, viewHolder.thumbnail, this.displayOptions);
        }
    }

    @Override
    public int getItemCount() {
        return this.paths.size();
    }

    /**
     * Only swaps the list reference; rows already shown are not rebound until the adapter is
     * notified of the change.
     */
    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    public class EntryPhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView thumbnail;

        public EntryPhotoViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.entry_item_photo_list_item);
            this.thumbnail.setLayoutParams(displayHelper.getTrailingParams());
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while an update is pending, and
            // that value is passed on as is.
            listener.onItemClick(view, this.getAdapterPosition());
        }
    }

    public interface OnEntryClickListener {
        void onItemClick(View view, int position);
    }

}
