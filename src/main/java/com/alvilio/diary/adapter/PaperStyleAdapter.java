/*
 * Feeds a RecyclerView of paper-style choices: one thumbnail per style, followed by a single text
 * item for clearing the paper. The style count comes from the number_of_paper_styles integer
 * resource. getItemViewType, getItemCount and onBindViewHolder all derive from that count, and
 * thumbnails are loaded through Universal Image Loader from drawables named after their position.
 * Both holder types report clicks to the OnItemClickListener with the adapter position, so the
 * listener sees indices 0 to count-1 as styles and index count as the clear item.
 */
package com.alvilio.diary.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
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

/**
 * Adapter for choosing paper style
 */
public class PaperStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;

	private OnItemClickListener clickListener;

	private LayoutSizes screenHelper;

	// Font style and color
	private Typeface typeface;
	private int textColor;

	// Image loading support
	private DisplayImageOptions displayOptions;

	private ImageLoaderConfiguration loaderConfig;
	private ImageLoader imageLoader;

	public PaperStyleAdapter(final Context context, OnItemClickListener listener, final Typeface typeface, int textColor) {
		this.context = context;
		this.clickListener = listener;
		this.typeface = typeface;
		this.textColor = textColor;

		this.screenHelper = LayoutSizes.getInstance();

		// Init image loader for paper thumbnails
		loaderConfig = new ImageLoaderConfiguration.Builder(context).build();
		// Thumbnails show the no_image drawable while loading and are cached neither in memory nor
		// on disk.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image).bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(false).cacheOnDisk(false).considerExifParams(true).build();
		// init configures the shared ImageLoader singleton, and imageLoader then refers to that
		// same instance.
		ImageLoader.getInstance().init(loaderConfig);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getItemViewType(int position) {
		// Last item is the "clear paper" text item
		if (position == context.getResources().getInteger(R.integer.number_of_paper_styles)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType) {
			case 0:
				View thumbLayout = inflater.inflate(R.layout.layout_paper_style_item, parent, false);
				return new ThumbViewHolder(thumbLayout);
			case 1:
				View textLayout = inflater.inflate(R.layout.layout_paper_style_text, parent, false);
				return new TextViewHolder(textLayout);

			// Any unknown view type falls back to the thumbnail layout.
			default:
				View defaultThumb = inflater.inflate(R.layout.layout_paper_style_item, parent, false);
				return new ThumbViewHolder(defaultThumb);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case 0:
				ThumbViewHolder thumbHolder = (ThumbViewHolder) holder;

				imageLoader.displayImage("drawable://"
						+ context.getResources().getIdentifier("thumb_" + position, "drawable", context.getPackageName()), thumbHolder.thumb, displayOptions);
				break;
			case 1:
				TextViewHolder textHolder = (TextViewHolder) holder;
				textHolder.label.setText(AppUtils.getLocalizedString(context, R.string.clear_paper));
				break;
		}
	}

	@Override
	public int getItemCount() {
		// Paper styles plus the "clear paper" item
		return context.getResources().getInteger(R.integer.number_of_paper_styles) + 1;
	}

	private class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		RelativeLayout holderLayout;
		TextView label;

		public TextViewHolder(View view) {
			super(view);
			holderLayout = (RelativeLayout) view.findViewById(R.id.paper_style_item_holder);
			label = (TextView) view.findViewById(R.id.paper_style_text_thumb);

			// Font and color are applied once, when the holder is created, not on each bind.
			label.setTextColor(textColor);
			label.setTypeface(typeface);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the holder is no longer
			// bound to a position, and that value is passed through unchanged.
			clickListener.onItemClick(v, getAdapterPosition());
		}
	}

	private class ThumbViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		RelativeLayout holderLayout;
		ImageView thumb;

		public ThumbViewHolder(View view) {
			super(view);
			holderLayout = (RelativeLayout) view.findViewById(R.id.paper_style_item_holder);
			thumb = (ImageView) view.findViewById(R.id.paper_style_item_thumb);

			// Thumbnails are square, one third of the screen width on each side; a 1080 px wide
			// screen gives 360 px.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Math.floor(screenHelper.getScreenWidth() / 3f),
					(int) Math.floor(screenHelper.getScreenWidth() / 3f));
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			thumb.setLayoutParams(params);

			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onItemClick(v, getAdapterPosition());
		}
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int index);
	}
}
