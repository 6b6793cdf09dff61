/*
 * Lists the app's theme images in a RecyclerView and reports which row is tapped by position. The
 * row count comes from an integer resource, and row n shows the drawable named theme_n through the
 * shared image loader set up in the constructor. Each holder sizes its image from the screen width
 * held by the shared LayoutSizes instance, which this adapter reads but never computes itself.
 */
package com.alvilio.diary.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alvilio.diary.helpers.LayoutSizes;
import com.tupe.my.baby.diary.R;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private LayoutSizes displayHelper;

    private ThemeAdapter.OnThemeClickListener listener;

    private ImageLoaderConfiguration loaderConfig;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;


    public ThemeAdapter(Context context, ThemeAdapter.OnThemeClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.displayHelper = LayoutSizes.getInstance();

        this.loaderConfig = new ImageLoaderConfiguration.Builder(this.context).build();
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_image)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true)
                .build();

        // The loader has to be initialised before binding calls displayImage; the instance kept is
        // the library's single shared loader.
        ImageLoader.getInstance().init(this.loaderConfig);
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_theme_list_item, parent, false);
        return new ThemeAdapter.ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThemeAdapter.ThemeViewHolder viewHolder = (ThemeAdapter.ThemeViewHolder) holder;
        // Position maps straight to a drawable name, so position 3 loads theme_3; a name with no
        // drawable resolves to id 0.
        String path = "drawable://"+context.getResources().getIdentifier("theme_"+position, "drawable",
                context.getPackageName());
        this.imageLoader.displayImage(path, viewHolder.itemImage, displayOptions);
    }

    @Override
    public int getItemCount() {
        // Read from resources on every call; each position from 0 up to this count minus one is
        // looked up as theme_<position>.
        return context.getResources().getInteger(R.integer.number_of_themes);
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RelativeLayout itemHolder;
        ImageView itemImage;

        public ThemeViewHolder(View itemView) {
            super(itemView);

            itemHolder = (RelativeLayout) itemView.findViewById(R.id.theme_item_holder);
            itemImage = (ImageView) itemView.findViewById(R.id.theme_item_image);

            // The image is 80% of the screen width wide and that width divided by 4.8 high; a 1000
            // px wide screen gives 800 by 166 after flooring.
            RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
                    (int) Math.floor(0.8f * displayHelper.getScreenWidth()),
                    (int) Math.floor((0.8f * displayHelper.getScreenWidth())/4.8f)
            );

            // Centres the sized image both ways inside the row's RelativeLayout.
            imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            itemImage.setLayoutParams(imageLayout);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while an update is pending, and
            // that value is passed on as is.
            ThemeAdapter.this.listener.onItemClick(view, this.getAdapterPosition());
        }
    }

    public interface OnThemeClickListener {
        void onItemClick(View view, int position);
    }
}
