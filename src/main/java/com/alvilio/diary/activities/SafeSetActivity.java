/*
 * Lets the user pick a three-wheel safe combination and store it as the app's lock code. Each
 * wheel is an image drawn through its own Matrix. On touch-down, a colour-coded mask under the
 * finger decides which wheel is active. Moves rotate that wheel about the centre, and on release a
 * spinner Runnable turns it onto the nearest 36-degree step. Pressing the set text snaps the three
 * angles again and writes them, with lock type 3, to shared preferences. While open, the screen
 * also shows the pin, pattern or safe unlock dialog picked by the stored lock type when the app
 * returns from the background, and places a banner ad.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.tupe.my.baby.diary.R;

/**
 * Handles clicks on the back button and set text, unlock results through onUnlockResult,
 * background-return events from the application, and ad callbacks.
 */
public class SafeSetActivity extends Activity implements View.OnClickListener, PatternLockDialog.PatternCallback,
		PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener,
		AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {

	AppSettings themeManager;
	LayoutSizes layoutSizer;
	Typeface typeface;
	private int textColor;
	private int paperIndex;
	/**
	 * Set when leaving shows an interstitial, so the next onReturnFromBackground clears it instead
	 * of prompting for the lock.
	 */
	private boolean skipNextPrompt;
	RelativeLayout backgroundLayout, paperOverlay, contentHolder, bannerHolder, calendarHeader;
	ImageView backButton;
	TextView titleText, notifyText, setSafeText, cancelText;

	// Pin Lock Dialog & Pattern Lock Dialog
	Display display;
	/**
	 * Each lock dialog is created on its first prompt and reused after that; onDestroy dismisses
	 * and drops them.
	 */
	PinLockDialog pinDialog;
	PatternLockDialog patternDialog;
	SafeLockDialog safeDialog;

	/**
	 * Decoded in setupViews and replaced by copies scaled to the overlay's size once it is laid
	 * out; onDestroy recycles all of them.
	 */
	Bitmap overlayBitmap, smallWheelBitmap, mediumWheelBitmap, bigWheelBitmap;
	Bitmap maskBitmap, lockBitmap, lockSelBitmap;
	ImageView smallWheelView, mediumWheelView, bigWheelView, overlayView, maskView, buttonView;
	/**
	 * Each matrix accumulates every rotation applied to its wheel, so a wheel's current angle is
	 * read back from its matrix rather than kept separately.
	 */
	Matrix smallWheelMatrix = new Matrix();
	Matrix mediumWheelMatrix = new Matrix();
	Matrix bigWheelMatrix = new Matrix();

	/**
	 * At most one flag is true, set from the mask on touch-down. Each wheel's touch listener
	 * returns its own flag, so only the chosen wheel keeps receiving the rest of the gesture.
	 */
	boolean smallWheelActive = false, mediumWheelActive = false, bigWheelActive = false;
	/**
	 * Angle read from each wheel's matrix on its last release, in whole degrees from -180 to 180,
	 * before the spinner settles it, which is why the set text snaps these again.
	 */
	private int smallWheelAngle = 0, mediumWheelAngle = 0, bigWheelAngle = 0;

	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_set);
		bannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);
		// Sizes are computed from the display before setupViews, which takes the list params, row
		// height and left-middle params from them.
		layoutSizer = LayoutSizes.getInstance();
		display = getWindowManager().getDefaultDisplay();
		layoutSizer.computeLayout(display);
		themeManager = AppSettings.getInstance();
		// Settings must be loaded before the font, paper style and colour are read from them.
		themeManager.load(this);
		typeface = themeManager.getFont();
		paperIndex = themeManager.getPaperStyle();
		textColor = themeManager.getFontColor();
		// With this as listener, load results reach onBannerLoaded, which attaches the view only
		// on success.
		adView = AlvilioAdManager.getInstance().createBannerAd(this, this);
		setupViews();
	}

	/**
	 * Rereads font, paper style and colour and applies them to whichever views have been looked
	 * up; the null checks skip any that have not. Drawables are found by name, for example paper
	 * index 2 gives paper_2. A name with no drawable yields id 0, which clears the background.
	 */
	private void refreshTheme() {
		typeface = themeManager.getFont();
		paperIndex = themeManager.getPaperStyle();
		textColor = themeManager.getFontColor();
		if (backgroundLayout != null) {
			int bgId = getResources().getIdentifier("bg" + themeManager.getSavedFontColor(), "drawable",
					getPackageName());
			backgroundLayout.setBackgroundResource(bgId);
		}
		if (paperOverlay != null) {
			int paperId = getResources().getIdentifier("paper_" + paperIndex, "drawable", getPackageName());
			paperOverlay.setBackgroundResource(paperId);
		}
		
		if (titleText != null) {
			titleText.setTypeface(typeface);
			// The title stays white whatever the font colour, unlike the other texts.
			titleText.setTextColor(Color.WHITE);
			titleText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.set_safe_title));
		}
		
		if (notifyText != null) {
			notifyText.setTypeface(typeface);
			notifyText.setTextColor(textColor);
			notifyText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.choose_safe_code_text));
		}
		
		if (setSafeText != null) {
			setSafeText.setTypeface(typeface);
			setSafeText.setTextColor(textColor);
			setSafeText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.ok));
		}
		
		// The wheel, overlay, mask and button images are tinted with the font colour.
		if (smallWheelView != null) {
			smallWheelView.setColorFilter(textColor);
		}
		if (mediumWheelView != null) {
			mediumWheelView.setColorFilter(textColor);
		}
		if (bigWheelView != null) {
			bigWheelView.setColorFilter(textColor);
		}
		
		if (overlayView != null) {
			overlayView.setColorFilter(textColor);
		}
		if (maskView != null) {
			maskView.setColorFilter(textColor);
		}
		if (buttonView != null) {
			buttonView.setColorFilter(textColor);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		// Registering here makes this activity the one notified through onReturnFromBackground
		// while it is in front; the theme is reapplied on each resume.
		MyForegroundListenerApplication myApplication = (MyForegroundListenerApplication) getApplication();
		myApplication.setListener(this);
		refreshTheme();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null)
			adView.pause();
	}

	/**
	 * Looks up and sizes the views, decodes the lock images and wires the touch handling. Scaling
	 * the images waits for layout, because views have no width or height yet at this point.
	 */
	private void setupViews() {
		skipNextPrompt = false;
		
		backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
		paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);
		contentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
		contentHolder.setLayoutParams(layoutSizer.getListParams());
		
		calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, layoutSizer.getRowHeight());
		calendarHeader.setLayoutParams(headerParams);

		backButton = (ImageView) findViewById(R.id.entry_back_button);
		backButton.setLayoutParams(layoutSizer.getLeftMiddleParams());
		backButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.set_safe_title);
		cancelText = (TextView) findViewById(R.id.cancel_safe_text);
		// The cancel text and the lock button image are hidden on this screen.
		cancelText.setVisibility(android.view.View.GONE);
		setSafeText = (TextView) findViewById(R.id.set_safe_text);
		setSafeText.setOnClickListener(this);
		notifyText = (TextView) findViewById(R.id.txtNotify);

		// Lock Screen Images
		maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mask);
		overlayBitmap = BitmapFactory.decodeResource(getResources(),
				getResources().getIdentifier("wheel_overlay", "drawable", getPackageName()));
		smallWheelBitmap = BitmapFactory.decodeResource(getResources(),
				getResources().getIdentifier("wheel_small", "drawable", getPackageName()));
		mediumWheelBitmap = BitmapFactory.decodeResource(getResources(),
				getResources().getIdentifier("wheel_medium", "drawable", getPackageName()));
		bigWheelBitmap = BitmapFactory.decodeResource(getResources(),
				getResources().getIdentifier("wheel_big", "drawable", getPackageName()));
		lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
		lockSelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock_sel);

		smallWheelView = (ImageView) findViewById(R.id.imgSmallWheel);
		mediumWheelView = (ImageView) findViewById(R.id.imgMediumWheel);
		bigWheelView = (ImageView) findViewById(R.id.imgBigWheel);
		overlayView = (ImageView) findViewById(R.id.imgOverlay);
		maskView = (ImageView) findViewById(R.id.imgMask);
		buttonView = (ImageView) findViewById(R.id.imgButton);
		buttonView.setVisibility(android.view.View.GONE);

		overlayView.setImageBitmap(overlayBitmap);

		// Scaling waits for the first layout pass, because only then does overlayView have a width
		// and height.
		ViewTreeObserver observer = overlayView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the body runs once; later layout passes would otherwise rescale
				// the already scaled bitmaps and add more scale and translate steps to the
				// matrices.
				overlayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// Every image takes the overlay's exact size, so touch coordinates index the
				// mask's pixels directly and half the mask's size is the centre used as the
				// rotation pivot.
				maskBitmap = Bitmap.createScaledBitmap(maskBitmap, overlayView.getWidth(), overlayView.getHeight(),
						true);
				smallWheelBitmap = Bitmap.createScaledBitmap(smallWheelBitmap, overlayView.getWidth(),
						overlayView.getHeight(), true);
				mediumWheelBitmap = Bitmap.createScaledBitmap(mediumWheelBitmap, overlayView.getWidth(),
						overlayView.getHeight(), true);
				bigWheelBitmap = Bitmap.createScaledBitmap(bigWheelBitmap, overlayView.getWidth(),
						overlayView.getHeight(), true);
				lockBitmap = Bitmap.createScaledBitmap(lockBitmap, overlayView.getWidth(), overlayView.getHeight(),
						true);
				lockSelBitmap = Bitmap.createScaledBitmap(lockSelBitmap, overlayView.getWidth(), overlayView.getHeight(),
						true);

				// With scale 1 and offset 0 these steps leave each matrix as the identity, so
				// every wheel starts at angle 0.
				int scalePositionX = 0;
				int scalePositionY = 0;
				float scaleX = 1f;
				float scaleY = 1f;

				smallWheelMatrix.postScale(scaleX, scaleY);
				smallWheelMatrix.postTranslate(scalePositionX, scalePositionY);
				// MATRIX scale type makes the view draw through the wheel's matrix, which every
				// later rotation updates.
				smallWheelView.setScaleType(ImageView.ScaleType.MATRIX);
				smallWheelView.setImageMatrix(smallWheelMatrix);
				smallWheelView.setImageBitmap(smallWheelBitmap);

				mediumWheelMatrix.postScale(scaleX, scaleY);
				mediumWheelMatrix.postTranslate(scalePositionX, scalePositionY);
				mediumWheelView.setScaleType(ImageView.ScaleType.MATRIX);
				mediumWheelView.setImageMatrix(mediumWheelMatrix);
				mediumWheelView.setImageBitmap(mediumWheelBitmap);

				bigWheelMatrix.postScale(scaleX, scaleY);
				bigWheelMatrix.postTranslate(scalePositionX, scalePositionY);
				bigWheelView.setScaleType(ImageView.ScaleType.MATRIX);
				bigWheelView.setImageMatrix(bigWheelMatrix);
				bigWheelView.setImageBitmap(bigWheelBitmap);

				buttonView.setImageBitmap(lockBitmap);
			}
		});

		// Picks the active wheel on touch-down from the mask pixel under the finger. The first of
		// three fixed colour values selects the small wheel, the second the medium and the third
		// the big, each only while wheelIdle is true. Any other colour, or a spinner still
		// running, clears all three flags.
		maskView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// The mask colour under the finger tells which wheel was touched
					if (maskBitmap.getPixel((int) event.getX(), (int) event.getY()) == 0xff0000ff && wheelIdle) {
						smallWheelActive = true;
						mediumWheelActive = false;
						bigWheelActive = false;
						touchConsumed = false;
					} else if (maskBitmap.getPixel((int) event.getX(), (int) event.getY()) == 0xff00ff00 && wheelIdle) {
						smallWheelActive = false;
						mediumWheelActive = true;
						bigWheelActive = false;
						touchConsumed = false;
					} else if (maskBitmap.getPixel((int) event.getX(), (int) event.getY()) == 0xffff0000 && wheelIdle) {
						smallWheelActive = false;
						mediumWheelActive = false;
						bigWheelActive = true;
						touchConsumed = false;
					} else {
						smallWheelActive = false;
						mediumWheelActive = false;
						bigWheelActive = false;
						touchConsumed = false;
					}
					break;
				}
				// touchConsumed is false on every path, so the mask never consumes the touch and
				// the down event goes on to other views in the hierarchy.
				return touchConsumed;
			}
		});

		// Tracks the finger's angle about the centre. Each move rotates the active wheel by the
		// change since the last event, and release starts a spinner that settles the wheel onto
		// its snapped step.
		smallWheelView.setOnTouchListener(new View.OnTouchListener() {
			private double lastAngle;

			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastAngle = getTouchAngle(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					// Example: a matrix angle of 40 snaps to 36, so a delta of 4 makes the spinner
					// turn the wheel four one-degree steps, after which it reads 36.
					smallWheelAngle = getWheelAngle(smallWheelMatrix);
					int rounded = snapToStep(smallWheelAngle);
					int delta = smallWheelAngle - rounded;
					smallWheelView.post(new SmallWheelSpinner(delta, 1));
					break;
				case MotionEvent.ACTION_MOVE:
					double currentAngle = getTouchAngle(event.getX(), event.getY());
					// Old minus new negates the change: touch angles grow counterclockwise with y
					// pointing up, while a positive postRotate turns clockwise on screen, so the
					// wheel follows the finger.
					rotateActiveWheel((float) (lastAngle - currentAngle));
					lastAngle = currentAngle;
					break;
				}
				// Returning false on the down event, when this wheel was not chosen, stops this
				// view from receiving the move and up events of that gesture.
				return smallWheelActive;
			}
		});

		// Same handling as the small wheel's listener, for the medium wheel and its matrix.
		mediumWheelView.setOnTouchListener(new View.OnTouchListener() {
			private double lastAngle;

			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastAngle = getTouchAngle(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					mediumWheelAngle = getWheelAngle(mediumWheelMatrix);
					int rounded = snapToStep(mediumWheelAngle);
					int delta = mediumWheelAngle - rounded;
					mediumWheelView.post(new MediumWheelSpinner(delta, 1));
					break;
				case MotionEvent.ACTION_MOVE:
					double currentAngle = getTouchAngle(event.getX(), event.getY());
					rotateActiveWheel((float) (lastAngle - currentAngle));
					lastAngle = currentAngle;
					break;
				}
				return mediumWheelActive;
			}
		});

		// Same handling as the small wheel's listener, for the big wheel and its matrix.
		bigWheelView.setOnTouchListener(new View.OnTouchListener() {
			private double lastAngle;

			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastAngle = getTouchAngle(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					bigWheelAngle = getWheelAngle(bigWheelMatrix);
					int rounded = snapToStep(bigWheelAngle);
					int delta = bigWheelAngle - rounded;
					bigWheelView.post(new BigWheelSpinner(delta, 1));
					break;
				case MotionEvent.ACTION_MOVE:
					double currentAngle = getTouchAngle(event.getX(), event.getY());
					rotateActiveWheel((float) (lastAngle - currentAngle));
					lastAngle = currentAngle;
					break;
				}
				return bigWheelActive;
			}
		});
		refreshTheme();
	}

	/**
	 * Assigned only false; the mask's touch listener returns it.
	 */
	boolean touchConsumed = false;
	/**
	 * False while a spinner runs and after the code is saved; the mask selects a wheel only while
	 * it is true.
	 */
	boolean wheelIdle = true;

	/**
	 * Turns a touch point into an angle from 0 to 360 degrees, counterclockwise about the mask's
	 * centre. asin gives -90 to 90, so each quadrant maps it into its own range. A point straight
	 * left of centre is quadrant 2 with asin 0, giving 180; the point (-1, -1) is quadrant 3 with
	 * asin -45, giving 225.
	 */
	private double getTouchAngle(double eventX, double eventY) {
		double coordinateX = eventX - maskBitmap.getWidth() / 2.0;
		// Screen y grows downward, so height minus y minus half the height makes y positive above
		// the centre.
		double coordinateY = maskBitmap.getHeight() - eventY - maskBitmap.getHeight() / 2.0;
		switch (getQuadrant(coordinateX, coordinateY)) {
		case 1:
			return Math.asin(coordinateY / Math.hypot(coordinateX, coordinateY)) * 180 / Math.PI;
		case 2:
		case 3:
			return 180 - (Math.asin(coordinateY / Math.hypot(coordinateX, coordinateY)) * 180 / Math.PI);
		case 4:
			return 360 + Math.asin(coordinateY / Math.hypot(coordinateX, coordinateY)) * 180 / Math.PI;
		// getQuadrant returns only 1 to 4, so this branch is not reached.
		default:
			return 0;
		}
	}

	/**
	 * Points on an axis go to the quadrant on the non-negative side; for example, (0, -5) is
	 * quadrant 4.
	 */
	private static int getQuadrant(double x, double y) {
		if (x >= 0) {
			return y >= 0 ? 1 : 4;
		} else {
			return y >= 0 ? 2 : 3;
		}
	}

	/**
	 * Reads the wheel's rotation back as the atan2 of the x skew and x scale entries, rounded to
	 * whole degrees in -180 to 180. For a pure rotation these entries are minus the sine and the
	 * cosine, so a wheel turned by postRotate(-40) reads 40.
	 */
	private int getWheelAngle(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		double rounded = Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
		return (int) rounded;
	}

	/**
	 * Snaps a raw angle to the nearest multiple of 36 between 0 and 180, keeping its sign.
	 * Angles outside -180..180 give 0.
	 */
	private int snapToStep(int angle) {
		// 0 takes sign -1 but still snaps to 0.
		int sign = angle > 0 ? 1 : -1;
		int absAngle = Math.abs(angle);
		int result;
		// Each band is 36 degrees wide and centred on its step: 40 gives 36, -100 gives -108 and
		// 10 gives 0.
		if (absAngle >= 18 && absAngle < 54)
			result = 36;
		else if (absAngle >= 54 && absAngle < 90)
			result = 72;
		else if (absAngle >= 90 && absAngle < 126)
			result = 108;
		else if (absAngle >= 126 && absAngle < 162)
			result = 144;
		else if (absAngle >= 162 && absAngle <= 180)
			result = 180;
		else
			result = 0;
		return result * sign;
	}

	@Override
	public void onResult(int actionId) {
		if (actionId == getResources().getInteger(R.integer.Back)) {
			this.finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	@Override
	public void onBannerLoaded(boolean success) {
		if (success && adView != null && bannerHolder != null) {
			bannerHolder.removeAllViews();
			bannerHolder.addView(adView);
			bannerHolder.setVisibility(View.VISIBLE);
		}
	}

	private void rotateSmallWheel(float degrees) {
		// The pivot is half the mask's size, which is the overlay's centre once the layout
		// listener has scaled the mask.
		smallWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
		smallWheelView.setImageMatrix(smallWheelMatrix);
	}

	private void rotateMediumWheel(float degrees) {
		mediumWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
		mediumWheelView.setImageMatrix(mediumWheelMatrix);
	}

	private void rotateBigWheel(float degrees) {
		bigWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
		bigWheelView.setImageMatrix(bigWheelMatrix);
	}

	/**
	 * Rotates whichever wheel is flagged, falling back to the big wheel when neither the small nor
	 * the medium flag is set. Each call adds to the matrix, so a drag accumulates.
	 */
	private void rotateActiveWheel(float degrees) {
		if (smallWheelActive) {
			smallWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
			smallWheelView.setImageMatrix(smallWheelMatrix);
		} else if (mediumWheelActive) {
			mediumWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
			mediumWheelView.setImageMatrix(mediumWheelMatrix);
		} else {
			bigWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
			bigWheelView.setImageMatrix(bigWheelMatrix);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.entry_back_button:
			onBackPressed();
			break;
		case R.id.set_safe_text:
			// The stored angles come from the last release, so they are snapped here. -180 and 180
			// are the same position and are both stored as 180, which leaves ten possible values
			// per wheel.
			int smallWheelValue = this.snapToStep(smallWheelAngle);
			if (smallWheelValue == 180 || smallWheelValue == -180) {
				smallWheelValue = 180;
			}
			// Each value goes through its own edit and asynchronous apply into the preferences
			// file named after the package.
			getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
					.putInt("KEY_PASSWORD_SAFE_SMALL_WHEEL", smallWheelValue).apply();
			int mediumWheelValue = this.snapToStep(mediumWheelAngle);
			if (mediumWheelValue == 180 || mediumWheelValue == -180) {
				mediumWheelValue = 180;
			}
			getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
					.putInt("KEY_PASSWORD_SAFE_MEDIUM_WHEEL", mediumWheelValue).apply();
			int bigWheelValue = this.snapToStep(bigWheelAngle);
			if (bigWheelValue == 180 || bigWheelValue == -180) {
				bigWheelValue = 180;
			}
			getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
					.putInt("KEY_PASSWORD_SAFE_BIG_WHEEL", bigWheelValue).apply();
			// Password type 3 marks the safe lock, and onReturnFromBackground checks it to pick which dialog
			// to show.
			getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putInt("KEY_PASSWORD_TYPE", 3).apply();
			Toast.makeText(this, AppUtils.getLocalizedString(getApplicationContext(), R.string.safe_saved),
					Toast.LENGTH_SHORT).show();
			// Clearing wheelIdle stops the mask from selecting a wheel while the screen closes.
			wheelIdle = false;
			onBackPressed();
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Destroys the ad view and recycles and clears every bitmap field. Each dialog is
		// dismissed in its own try block, so an exception from one does not leave the others
		// showing.
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}

		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		if (smallWheelBitmap != null) {
			smallWheelBitmap.recycle();
			smallWheelBitmap = null;
		}
		if (mediumWheelBitmap != null) {
			mediumWheelBitmap.recycle();
			mediumWheelBitmap = null;
		}
		if (bigWheelBitmap != null) {
			bigWheelBitmap.recycle();
			bigWheelBitmap = null;
		}
		if (maskBitmap != null) {
			maskBitmap.recycle();
			maskBitmap = null;
		}
		if (lockSelBitmap != null) {
			lockSelBitmap.recycle();
			lockSelBitmap = null;
		}
		if (lockBitmap != null) {
			lockBitmap.recycle();
			lockBitmap = null;
		}
		try {
			if (pinDialog != null) {
				if (pinDialog.isShowing()) {
					pinDialog.dismiss();
				}
				pinDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (patternDialog != null) {
				if (patternDialog.isShowing()) {
					patternDialog.dismiss();
				}
				patternDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (safeDialog != null) {
				if (safeDialog.isShowing()) {
					safeDialog.dismiss();
				}
				safeDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		if (AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
			// When an interstitial is shown, leaving for it sends the app to the background. The
			// flag makes onReturnFromBackground skip one lock prompt for that.
			skipNextPrompt = true;
		} else {
			// Without an interstitial, the activity closes at once with a fade.
			this.finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			super.onBackPressed();
		}
	}

	@Override
	public void onReturnFromBackground() {
		// The stored lock type picks the prompt: 1 is pin, 2 pattern and 3 safe. The default 0, or
		// any other value, shows none.
		if (skipNextPrompt) {
			skipNextPrompt = false;
		} else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
			showPinDialog();
		} else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
			showPatternDialog();
		} else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
			showSafeDialog();
		}
	}

	private void showPinDialog() {
		// The dialog is reused, and show runs only when it is not already showing, so repeated
		// returns never stack a second one; applyTheme runs after each show.
		if (pinDialog == null) {
			pinDialog = new PinLockDialog(this, display, this);
		}
		if (!pinDialog.isShowing()) {
			pinDialog.show();
			pinDialog.applyTheme();
		}
	}

	private void showPatternDialog() {
		if (patternDialog == null) {
			patternDialog = new PatternLockDialog(this, display, this);
		}
		if (!patternDialog.isShowing()) {
			patternDialog.show();
			patternDialog.applyTheme();
		}
	}

	private void showSafeDialog() {
		// Same reuse as showPinDialog, with the safe dialog refreshed after each show.
		if (safeDialog == null) {
			safeDialog = new SafeLockDialog(this, display, this);
		}
		if (!safeDialog.isShowing()) {
			safeDialog.show();
			safeDialog.refresh();
		}
	}

	@Override
	public void onUnlockResult(boolean success, boolean recoverPressed) {
		// Only a successful result dismisses anything, and just the first dialog found showing, in
		// the order pin, pattern, safe.
		if (success) {
			if ((pinDialog != null) && (pinDialog.isShowing())) {
				pinDialog.dismiss();
			} else if ((patternDialog != null) && (patternDialog.isShowing())) {
				patternDialog.dismiss();
			} else if ((safeDialog != null) && (safeDialog.isShowing())) {
				safeDialog.dismiss();
			}
		}
	}

	/**
	 * Animates the small wheel by one rotation per posted run on the view's message queue until
	 * remaining reaches zero. remaining drops by 1 each run, whatever the step size. With index 1
	 * it turns the wheel |angle| degrees; an index of 0 gives 2-degree steps, so twice the angle,
	 * and resets the matrix to the identity at the end.
	 */
	private class SmallWheelSpinner implements Runnable {
		private float remaining;
		private int stepSize;
		private int resetWhenDone;

		SmallWheelSpinner(float angle, int index) {
			remaining = angle;
			resetWhenDone = index;
			stepSize = index == 0 ? 2 : 1;
		}

		public void run() {
			// Clearing wheelIdle keeps the mask from choosing a new wheel until this spin
			// finishes.
			wheelIdle = false;
			// remaining starts as a whole number and moves by exactly 1, so it reaches zero: 4
			// takes four turning runs and a fifth that ends the spin.
			if (Math.abs(remaining) > 0) {
				if (remaining > 0) {
					rotateSmallWheel(stepSize);
				} else {
					rotateSmallWheel(-stepSize);
				}
				if (remaining > 0) {
					remaining = remaining - 1;
				} else {
					remaining = remaining + 1;
				}
				// Reposting itself queues the next step for a later pass of the main thread's
				// loop.
				smallWheelView.post(this);
			} else {
				wheelIdle = true;
				if (resetWhenDone == 0) {
					smallWheelMatrix.reset();
					smallWheelView.setImageMatrix(smallWheelMatrix);
				}
			}
		}
	}

	/**
	 * Same as SmallWheelSpinner, for the medium wheel and its matrix.
	 */
	private class MediumWheelSpinner implements Runnable {
		private float remaining;
		private int stepSize;
		private int resetWhenDone;

		MediumWheelSpinner(float angle, int index) {
			remaining = angle;
			resetWhenDone = index;
			stepSize = index == 0 ? 2 : 1;
		}

		public void run() {
			wheelIdle = false;
			if (Math.abs(remaining) > 0) {
				if (remaining > 0) {
					rotateMediumWheel(stepSize);
				} else {
					rotateMediumWheel(-stepSize);
				}
				if (remaining > 0) {
					remaining = remaining - 1;
				} else {
					remaining = remaining + 1;
				}
				mediumWheelView.post(this);
			} else {
				wheelIdle = true;
				if (resetWhenDone == 0) {
					mediumWheelMatrix.reset();
					mediumWheelView.setImageMatrix(mediumWheelMatrix);
				}
			}
		}
	}

	/**
	 * Same as SmallWheelSpinner, for the big wheel and its matrix.
	 */
	private class BigWheelSpinner implements Runnable {
		private float remaining;
		private int stepSize;
		private int resetWhenDone;

		BigWheelSpinner(float angle, int index) {
			remaining = angle;
			resetWhenDone = index;
			stepSize = index == 0 ? 2 : 1;
		}

		public void run() {
			wheelIdle = false;
			if (Math.abs(remaining) > 0) {
				if (remaining > 0) {
					rotateBigWheel(stepSize);
				} else {
					rotateBigWheel(-stepSize);
				}
				if (remaining > 0) {
					remaining = remaining - 1;
				} else {
					remaining = remaining + 1;
				}
				bigWheelView.post(this);
			} else {
				wheelIdle = true;
				if (resetWhenDone == 0) {
					bigWheelMatrix.reset();
					bigWheelView.setImageMatrix(bigWheelMatrix);
				}
			}
		}
	}
}
