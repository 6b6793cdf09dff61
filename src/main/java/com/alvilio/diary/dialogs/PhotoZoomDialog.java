/*
 * Shows diary media files one at a time in a full-screen dialog, with previous/next paging, saving
 * a copy, a two-step delete confirmation and playback for 3gpp recordings. Callers pass the paths
 * and start index through setPhotos before showing it, because onCreate and onShow both read the
 * current path. showCurrentPhoto picks the image view or the audio control by MIME type, and
 * onClick drives paging, saving, deleting and audio. The DeleteListener only hears the answer and
 * the index; the deleting is left to it. During playback a MediaPlayer and the ProgressCallback
 * loop share audioDuration and audioProgress to fill a circular indicator.
 */
package com.alvilio.diary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.Direction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.FileUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.tupe.my.baby.diary.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/*
Dialog to show the photo in full-screen mode
 */

public class PhotoZoomDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {

	private Context context;
	private ImageView photoView;
	private LayoutSizes displayHelper;
	private ArrayList<String> photoPaths;
	private RelativeLayout confirmHolder;
	RelativeLayout audioHolder;
	/**
	 * True while the yes/no delete panel is visible; onBackPressed and the delete button branch on
	 * it.
	 */
	private boolean confirming;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private TextView confirmText, noButton, yesButton;
	private ImageView closeButton, deleteButton, saveButton, nextButton, previousButton, audioButton;
	private Typeface typeface;
	int tintColor;
	/**
	 * Index into photoPaths of the item on screen; paging keeps it between 0 and size-1.
	 */
	private int position;
	DeleteListener deleteListener;
	private String mimeType;
	private CircleProgressView audioIndicator;
	/**
	 * Non-null only between a successful playAudio and stopAudio. audioPlaying mirrors this and
	 * guards each stopAudio call, because stopAudio releases the player without checking for null.
	 */
	private MediaPlayer mediaPlayer = null;
	private boolean audioPlaying = false;
	/**
	 * Player duration in milliseconds, and the indicator value that ProgressCallback builds up
	 * toward it.
	 */
	private int audioDuration = 0;
	private int audioProgress = 0;
	/**
	 * Created without a Looper argument, so it binds to the thread that builds the dialog, and its
	 * delayed progress ticks run on that thread.
	 */
	private Handler progressHandler = new Handler(new ProgressCallback());

	public PhotoZoomDialog(Context context, DeleteListener deleteListener, Typeface font, int tintColor, Display display) {
		super(context);
		this.context = context;
		this.deleteListener = deleteListener;
		this.position = 0;
		// Every size used in onCreate derives from this shared helper's square and left-middle
		// params, recomputed here for the given display.
		this.displayHelper = LayoutSizes.getInstance();
		this.displayHelper.computeLayout(display);

		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context).build();

		// With memory and disk caching off, each page turn decodes the file again. A placeholder
		// shows while loading, and EXIF orientation is applied.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_image)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.build();

		// Initialises the shared ImageLoader singleton on every construction, then keeps a
		// reference to it.
		ImageLoader.getInstance().init(configuration);
		imageLoader = ImageLoader.getInstance();

		this.typeface = font;
		this.tintColor = tintColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_photo_show);

		try {
			// A transparent window lets the pop_up background on the holder form the visible
			// frame.
			getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		photoView = (ImageView) findViewById(R.id.entry_item_photo_show_image);
		photoView.setLayoutParams(displayHelper.getSquareParams());

		RelativeLayout holder = (RelativeLayout)findViewById(R.id.zoom_dialog_holder);
		// The holder gets the same size as the square photo and is centred in the full-screen
		// window.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)Math.floor(displayHelper.getSquareParams().width), (int)Math.floor(displayHelper.getSquareParams().height));
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		holder.setLayoutParams(params);
		holder.setBackgroundResource(R.drawable.pop_up);


		// layout params to use when placing one of buttons on the lefthand side of the popup
		RelativeLayout.LayoutParams leftButtonParams = new RelativeLayout.LayoutParams(
				(int)Math.floor(displayHelper.getLeftMiddleParams().width), (int)Math.floor(displayHelper.getLeftMiddleParams().height));
		leftButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		// The inset is a quarter of the button width; an 80 px button sits 20 px from the left
		// edge.
		leftButtonParams.setMargins((int)Math.floor(leftButtonParams.width/4.0f), 0, 0, 0);
		leftButtonParams.addRule(RelativeLayout.ALIGN_TOP, R.id.entry_item_photo_show_image);

		// layout params to use when placing one of buttons on the righthand side of the popup
		RelativeLayout.LayoutParams rightButtonParams = new RelativeLayout.LayoutParams(
				(int)Math.floor(displayHelper.getLeftMiddleParams().width), (int)Math.floor(displayHelper.getLeftMiddleParams().height));
		rightButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rightButtonParams.setMargins(0, 0, (int)Math.floor(rightButtonParams.width/4.0f), 0);
		rightButtonParams.addRule(RelativeLayout.ALIGN_TOP, R.id.entry_item_photo_show_image);

		// Close button
		closeButton = (ImageView)findViewById(R.id.entry_item_photo_show_close);
		closeButton.setLayoutParams(rightButtonParams);
		closeButton.setOnClickListener(this);
		closeButton.setColorFilter(this.tintColor);

		// Delete button
		deleteButton = (ImageView)findViewById(R.id.entry_item_photo_show_delete);
		deleteButton.setLayoutParams(leftButtonParams);
		deleteButton.setOnClickListener(this);
		deleteButton.setColorFilter(this.tintColor);

		// Save button, placed right of the delete button
		RelativeLayout.LayoutParams saveButtonParams = new RelativeLayout.LayoutParams(
				(int)Math.floor(displayHelper.getLeftMiddleParams().width), (int)Math.floor(displayHelper.getLeftMiddleParams().height));
		saveButtonParams.setMargins(0, 0, (int)Math.floor(saveButtonParams.width/4.0f), 0);
		saveButtonParams.addRule(RelativeLayout.ALIGN_TOP, R.id.entry_item_photo_show_image);
		// The save button sits to the right of delete and shares its top edge with the photo.
		saveButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.entry_item_photo_show_delete);

		saveButton = (ImageView)findViewById(R.id.entry_item_photo_show_save);
		saveButton.setLayoutParams(saveButtonParams);
		saveButton.setOnClickListener(this);
		saveButton.setColorFilter(this.tintColor);

		// previous button
		RelativeLayout.LayoutParams previousParams = new RelativeLayout.LayoutParams(
				(int)Math.floor(displayHelper.getLeftMiddleParams().width * 2), (int)Math.floor(displayHelper.getLeftMiddleParams().height * 2));
		// Paging arrows are twice the corner-button size and centred vertically on the screen
		// edges.
		previousParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		previousParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		previousButton = (ImageView)findViewById(R.id.entry_item_photo_previous);
		previousButton.setLayoutParams(previousParams);
		previousButton.setOnClickListener(this);
		previousButton.setColorFilter(this.tintColor);

		// next button
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
				(int)Math.floor(displayHelper.getLeftMiddleParams().width * 2), (int)Math.floor(displayHelper.getLeftMiddleParams().height * 2));
		nextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		nextButton = (ImageView)findViewById(R.id.entry_item_photo_next);
		nextButton.setLayoutParams(nextParams);
		nextButton.setOnClickListener(this);
		nextButton.setColorFilter(this.tintColor);

		// the "are you sure?" dialog
		RelativeLayout.LayoutParams confirmParams = new RelativeLayout.LayoutParams((int)Math.floor(displayHelper.getSquareParams().width * 0.8f), (int)Math.floor(displayHelper.getSquareParams().width / 2.0f));
		confirmParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		confirmHolder = (RelativeLayout)findViewById(R.id.yes_no_dialog_popup_holder);
		confirmHolder.setLayoutParams(confirmParams);
		// It starts hidden, and confirming starts false to match.
		confirmHolder.setVisibility(View.GONE);
		confirming = false;

		// onShow then runs on each show and resets the panel and arrows.
		setOnShowListener(this);

		// texts
		confirmText = (TextView)this.findViewById(R.id.yes_no_dialog_popup_text);
		confirmText.setTypeface(typeface);
		confirmText.setTextColor(tintColor);
		confirmText.setText(AppUtils.getLocalizedString(context, R.string.delete_photo_text));

		noButton = (TextView)this.findViewById(R.id.yes_no_dialog_btn_no);
		noButton.setOnClickListener(this);
		noButton.setTextColor(tintColor);
		noButton.setTypeface(typeface);
		noButton.setText(AppUtils.getLocalizedString(context, R.string.text_no));

		yesButton = (TextView)this.findViewById(R.id.yes_no_dialog_btn_yes);
		yesButton.setOnClickListener(this);
		yesButton.setTextColor(tintColor);
		yesButton.setTypeface(typeface);
		yesButton.setText(AppUtils.getLocalizedString(context, R.string.text_yes));

		// audio holder
		audioHolder = (RelativeLayout)findViewById(R.id.media_zoom_audio_holder);
		audioIndicator = (CircleProgressView)findViewById(R.id.media_zoom_audio_indicator);
		RelativeLayout.LayoutParams audioParams =  new RelativeLayout.LayoutParams(
				(int)Math.floor(displayHelper.getSquareParams().width * 0.5f), (int)Math.floor(displayHelper.getSquareParams().height * 0.5f));
		audioParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		audioIndicator.setLayoutParams(audioParams);
		// Ring thickness is 7% of the square; an 800 px square gives a 56 px bar.
		audioIndicator.setBarWidth((int)Math.floor(displayHelper.getSquareParams().width * 0.07f));
		audioIndicator.setRimWidth((int)Math.floor(displayHelper.getSquareParams().height * 0.07f));
		audioIndicator.setDirection(Direction.CW);
		audioIndicator.setFillCircleColor(Color.TRANSPARENT);
		int red = Color.red(tintColor);
		int green = Color.green(tintColor);
		int blue = Color.blue(tintColor);
		// The rim uses the tint at alpha 100 out of 255, so the unplayed track is faint under the
		// full-colour bar.
		audioIndicator.setRimColor(Color.argb(100, red, green, blue));
		audioIndicator.setBarColor(tintColor);
		audioIndicator.setInnerContourSize(0);
		audioIndicator.setOuterContourSize(0);

		audioButton = (ImageView)findViewById(R.id.media_zoom_audio_button);
		// The button reuses the indicator's params so the icon sits inside the ring at the same
		// size.
		audioButton.setLayoutParams(audioParams);
		audioButton.setImageResource(R.drawable.icon_audio_play);
		audioButton.setOnClickListener(this);
		audioButton.setColorFilter(this.tintColor);
		audioHolder.setVisibility(View.GONE);

		// This reads photoPaths, so setPhotos must already have been called.
		showCurrentPhoto();
	}


	public void setPhotos(ArrayList<String> photoPaths, int position) {
		this.photoPaths = photoPaths;
		this.position = position;

		// This only hides arrows. Before onCreate both buttons are null, and onShow sets their
		// visibility later.
		if (previousButton != null && position == 0) previousButton.setVisibility(View.GONE);
		if (nextButton != null && position == photoPaths.size()-1) nextButton.setVisibility(View.GONE);
	}




	@Override
	public void onBackPressed() {
		// When no confirmation is open, back closes the viewer; otherwise it only dismisses the
		// yes/no panel.
		if (!confirming) {
			if (audioPlaying) stopAudio();
			// Clearing the image drops the displayed bitmap before the dialog goes away.
			photoView.setImageResource(0);
			this.dismiss();

		} else {
			confirmHolder.setVisibility(View.GONE);
			confirming = false;
			// This restores the buttons disabled when the panel opened.
			deleteButton.setClickable(true);
			closeButton.setClickable(true);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View item) {
		switch (item.getId()) {
			case R.id.entry_item_photo_show_close:
				// The guard matters: stopAudio clears audioPlaying, so the onBackPressed call
				// below does not release the player twice.
				if (audioPlaying) stopAudio();
				onBackPressed();
				break;

			case R.id.entry_item_photo_show_delete:
				if (!confirming)  {
					confirmHolder.setVisibility(View.VISIBLE);
					confirming = true;
					// Delete and close stay disabled while the panel is up, so only yes, no or
					// back can answer it.
					deleteButton.setClickable(false);
					closeButton.setClickable(false);
				}
				break;

			case R.id.entry_item_photo_show_save: // save image
				try {
					// Passes the current file path and the app name to FileUtils; only an
					// IOException turns into the not-saved toast.
					FileUtils.saveToPictures(context, photoPaths.get(position), context.getString(R.string.app_name));
					Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.text_saved), Toast.LENGTH_SHORT).show();
				} catch (IOException ex) {
					ex.printStackTrace();
					Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.text_not_saved), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.entry_item_photo_next:
				if (audioPlaying) stopAudio();
				// With 3 paths at position 1, this step moves to 2, and the check below hides next
				// because 2 equals size-1.
				if (position < photoPaths.size()-1) {
					position++;
					previousButton.setVisibility(View.VISIBLE);
					showCurrentPhoto();
				}
				if (position == photoPaths.size()-1) nextButton.setVisibility(View.GONE);
				break;

			case R.id.entry_item_photo_previous:
				if (audioPlaying) stopAudio();
				if (position > 0) {
					position--;
					nextButton.setVisibility(View.VISIBLE);
					showCurrentPhoto();
				}
				if (position == 0) previousButton.setVisibility(View.GONE);
				break;

			// the following buttons are for confirmation dialog
			case R.id.yes_no_dialog_btn_no:
				if (audioPlaying) stopAudio();
				// Declining reports index -1. Because confirming is still true, onBackPressed
				// takes its panel-closing branch.
				this.deleteListener.onDeleteConfirmed(false, -1);
				onBackPressed();
				break;

			case R.id.yes_no_dialog_btn_yes:
				if (audioPlaying) stopAudio();
				// The listener gets the current index; photoPaths is not changed here. The confirm
				// state is reset so a reused dialog opens with the panel hidden.
				this.deleteListener.onDeleteConfirmed(true, position);
				Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.text_deleted), Toast.LENGTH_SHORT).show();
				photoView.setImageResource(0);
				confirmHolder.setVisibility(View.GONE);
				confirming = false;
				deleteButton.setClickable(true);
				closeButton.setClickable(true);
				this.dismiss();
				break;

			case  R.id.media_zoom_audio_button:
				// The same button toggles playback, and its icon switches between play and stop in
				// playAudio and stopAudio.
				if (audioPlaying) stopAudio();
				else playAudio(photoPaths.get(position));
				break;
		}

	}

	private void showCurrentPhoto() {
		// Hiding both first means a type that matches neither branch leaves an empty frame.
		photoView.setVisibility(View.GONE);
		audioHolder.setVisibility(View.GONE);

		// The MIME type comes from a file URI built from the stored path.
		mimeType = AppUtils.getMimeType(getContext(), Uri.fromFile(new File(photoPaths.get(position))));
		if (mimeType.contains("image/") && photoView != null) {
			photoView.setImageResource(0);
			// ImageLoader takes the file as a file URI string.
			String path = Uri.fromFile(new File(photoPaths.get(position))).toString();
			imageLoader.displayImage(path, photoView, imageOptions);
			photoView.setVisibility(View.VISIBLE);

		} else if (mimeType.contains("video/3gpp") && audioHolder != null) {
			audioHolder.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onShow(DialogInterface dialog) {
		confirmHolder.setVisibility(View.GONE);
		confirming = false;
		showCurrentPhoto();
		// Unlike setPhotos, this sets both arrows both ways, so a dialog reused with a new
		// position shows the right ones.
		if (previousButton != null && position == 0) previousButton.setVisibility(View.GONE);
		else previousButton.setVisibility(View.VISIBLE);
		if (nextButton != null && position == photoPaths.size()-1) nextButton.setVisibility(View.GONE);
		else nextButton.setVisibility(View.VISIBLE);
	}

	public interface DeleteListener {
		/**
		 * position is -1 when the answer is no.
		 */
		public void onDeleteConfirmed(boolean shouldIDeleteThisThing, int position);
	}

	private void playAudio(String filename) {

		// Each play builds a fresh player, which stopAudio later releases.
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(filename);
			// prepare() runs synchronously, so the duration in milliseconds is available straight
			// after it.
			mediaPlayer.prepare();
			audioDuration = mediaPlayer.getDuration();
			audioProgress = 0;
			Log.v("AUDIO_TEST", "duration: " + audioDuration);
			// The indicator's maximum is the duration, so its values are in milliseconds too.
			audioIndicator.setMaxValue(audioDuration);
			// The prepared callback posts message 1, which starts the ProgressCallback tick loop.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					progressHandler.sendEmptyMessage(1);
				}
			});

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Natural end of playback goes through the same reset as pressing stop.
					stopAudio();
				}
			});
			mediaPlayer.start();
			audioPlaying = true;
			audioButton.setImageResource(R.drawable.icon_audio_stop);
		} catch (IOException e) {
			// Only an IOException is caught here; audioPlaying stays false, so later stopAudio
			// guards never touch the released player.
			Log.e("AUDIO_TEST", "prepare() failed");
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void stopAudio() {
		// This resets the icon and ring before freeing the player.
		audioButton.setImageResource(R.drawable.icon_audio_play);
		audioIndicator.setValue(0);
		// Removing pending message 1 ends the self-rescheduling tick loop.
		progressHandler.removeMessages(1);
		mediaPlayer.release();
		mediaPlayer = null;
		audioPlaying = false;
	}

	// advances the progress indicator by one percent of the duration per tick
	class ProgressCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			// Each tick adds one hundredth of the duration, rounded down; a 5050 ms clip steps by
			// 50.
			audioProgress += audioDuration / 100;
			Log.v("AUDIO_TEST", "songProgress: " + audioProgress);
			audioIndicator.setValue(audioProgress);
			// Each tick schedules the next one, duration/100 ms later, so about 100 ticks span the
			// clip and the ring fills as playback ends.
			progressHandler.sendEmptyMessageDelayed(1, audioDuration / 100);
			return true;
		}
	}
}
