/*
 * Shows a full-screen combination-lock dialog with three concentric wheels and a lock button drawn
 * as stacked images, and reports the outcome through SafeLockListener. A hidden colour mask
 * decides on each touch-down which wheel or the button was hit. The chosen wheel then follows the
 * finger by matrix rotation about the mask centre, and on release it snaps to one of ten 36-degree
 * positions. Releasing the button snaps all three angles and compares them with three integers
 * read from the app's shared preferences: a match reports success, and a mismatch spins every
 * turned wheel back to zero and blinks an error title. Spinner runnables repost themselves on the
 * view queue and share the wheelsIdle flag, which blocks new selections while they run.
 */
package com.alvilio.diary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tupe.my.baby.diary.R;

import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;

/**
 * Holds the selection flags, measured angles and rotation matrices shared by the touch listeners
 * and the spinner runnables, all of which run on the UI thread.
 */
public class SafeLockDialog extends Dialog implements View.OnClickListener {

	private RelativeLayout backgroundLayout, entryPaperOverlay, contentHolder;
	private TextView pinTitle, setSafeText, forgotPasswordText, cancelText;
	private ImageView smallWheelImage, mediumWheelImage, bigWheelImage,
			topOverlayImage, overlayImage, maskImage, buttonImage;
	private Animation blinkAnimation;
	private Context context;
	private Typeface typeface;
	private int textColor, paperStyle;
	private AppSettings themeHelper;
	private LayoutSizes screenHelper;
	/**
	 * Each starts as a decoded resource and is replaced after the first layout by a copy scaled to
	 * the overlay view, so mask pixels line up with touch coordinates.
	 */
	private Bitmap smallWheelBitmap, mediumWheelBitmap, bigWheelBitmap, maskBitmap, overlayBitmap, lockBitmap, lockSelBitmap;
	private Matrix smallWheelMatrix = new Matrix(), mediumWheelMatrix = new Matrix(), bigWheelMatrix = new Matrix();
	/**
	 * At most one is set at a time; ACTION_DOWN on the mask picks it, and each wheel's listener
	 * keeps a gesture only while its own flag is true.
	 */
	private boolean touchingSmall = false, touchingMedium = false, touchingBig = false;
	/**
	 * Last angles in degrees, from -180 to 180, read back from each matrix when its wheel is
	 * released; their sign is opposite to the total passed to postRotate.
	 */
	private int smallWheelAngle = 0, mediumWheelAngle = 0, bigWheelAngle = 0;
	/**
	 * buttonPressed marks a touch-down on the button area; wheelsIdle is false while a spinner
	 * runs, and touch-downs then select nothing.
	 */
	private boolean buttonPressed = false, wheelsIdle = true;
	private SafeLockListener listener;

	public interface SafeLockListener {

		/**
		 * Called when the safe code was accepted, the dialog was cancelled or
		 * the password was reported as forgotten.
		 * 
		 * @param success
		 *            - <code>true</code> if the code was correct
		 * @param forget
		 *            - <code>true</code> if password was forgotten
		 */
		void onUnlockResult(boolean success, boolean forget);
	}

	/**
	 * Measures the layout for the given display before any view exists, so the content holder can
	 * take its size in onCreate, and snapshots the current theme.
	 */
	public SafeLockDialog(Context context, Display display,
			SafeLockListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		screenHelper = LayoutSizes.getInstance();
		screenHelper.computeLayout(display);
		themeHelper = AppSettings.getInstance();
		typeface = themeHelper.getFont();
		textColor = themeHelper.getFontColor();
		paperStyle = themeHelper.getPaperStyle();
	}

	/**
	 * Re-reads the theme, reapplies it to whichever views exist and puts the safe back to its
	 * start state. The reset block uses the wheel and button views without null checks, so this
	 * must only run after onCreate has bound them.
	 */
	public void refresh() {
		typeface = themeHelper.getFont();
		textColor = themeHelper.getFontColor();
		paperStyle = themeHelper.getPaperStyle();
		// Drawables are looked up by name, e.g. a saved font colour of 3 resolves the drawable
		// named bg3.
		if (backgroundLayout != null)
			backgroundLayout
					.setBackgroundResource(context
							.getResources()
							.getIdentifier(
									"bg" + themeHelper.getSavedFontColor(),
									"drawable", context.getPackageName()));
		if (entryPaperOverlay != null)
			entryPaperOverlay.setBackgroundResource(context.getResources()
					.getIdentifier("paper_" + paperStyle, "drawable",
							context.getPackageName()));

		if (pinTitle != null) {
			pinTitle.setTypeface(typeface);
			pinTitle.setTextColor(Color.WHITE);
			pinTitle.setText(AppUtils.getLocalizedString(context, R.string.safe_enter));
		}

		if (cancelText != null) {
			cancelText.setTypeface(typeface);
			cancelText.setTextColor(textColor);
			cancelText.setText(AppUtils.getLocalizedString(context, R.string.cancel));
		}
		if (smallWheelImage != null) {
			smallWheelImage.setColorFilter(textColor);
		}
		if (mediumWheelImage != null) {
			mediumWheelImage.setColorFilter(textColor);
		}
		if (bigWheelImage != null) {
			bigWheelImage.setColorFilter(textColor);
		}
		if (overlayImage != null) {
			overlayImage.setColorFilter(textColor);
		}
		if (topOverlayImage != null) {
			topOverlayImage.setColorFilter(textColor);
		}
		if (maskImage != null) {
			maskImage.setColorFilter(textColor);
		}
		if (buttonImage != null) {
			buttonImage.setColorFilter(textColor);
		}
		if (forgotPasswordText != null) {
			// Android N added the flags overload of Html.fromHtml; older releases only have the
			// single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                forgotPasswordText.setText(Html.fromHtml(AppUtils.getLocalizedString(context, R.string.forgot_password), Html.FROM_HTML_MODE_LEGACY));
            } else {
				//noinspection deprecation
				forgotPasswordText.setText(Html.fromHtml(AppUtils.getLocalizedString(context, R.string.forgot_password)));
			}
			forgotPasswordText.setTextColor(textColor);
			forgotPasswordText.setTypeface(typeface);
		}

		// Reset Safe

		bigWheelAngle = mediumWheelAngle = smallWheelAngle = 0;
		mediumWheelMatrix.reset();
		mediumWheelImage.setImageMatrix(mediumWheelMatrix);
		smallWheelMatrix.reset();
		smallWheelImage.setImageMatrix(smallWheelMatrix);
		bigWheelMatrix.reset();
		bigWheelImage.setImageMatrix(bigWheelMatrix);
		Log.e("SAFE CODE", "SET FONT CALLED!");
		buttonImage.setImageBitmap(lockBitmap);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_safe_lock);

		try {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Not cancelable, so back presses and outside touches do not close it.
		setCancelable(false);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
		entryPaperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);
		contentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
		contentHolder.setLayoutParams(screenHelper.getListParams());

		pinTitle = (TextView) findViewById(R.id.set_pin_title);
		findViewById(R.id.txtNotify).setVisibility(View.GONE);

		cancelText = (TextView) findViewById(R.id.cancel_safe_text);
		cancelText.setOnClickListener(this);

		setSafeText = (TextView) findViewById(R.id.set_safe_text);
		setSafeText.setVisibility(View.GONE);

		forgotPasswordText = (TextView) findViewById(R.id.forgot_password);
		forgotPasswordText.setOnClickListener(this);

		// Loaded once; the wrong-code branch restarts it on the title.
		blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blinking_anim);
		blinkAnimation.setAnimationListener(new Animation.AnimationListener() {

			// When the wrong-code blink finishes, the title goes back to the enter prompt.
			@Override
			public void onAnimationEnd(Animation animation) {
				pinTitle.setText(AppUtils.getLocalizedString(context, R.string.safe_enter));
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		// Decoded at resource size here and rescaled once the view sizes are known.
		maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask);
		overlayBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("wheel_overlay", "drawable", context.getPackageName()));
		smallWheelBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("wheel_small", "drawable", context.getPackageName()));
		mediumWheelBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("wheel_medium", "drawable", context.getPackageName()));
		bigWheelBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("wheel_big", "drawable", context.getPackageName()));
		lockBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lock);
		lockSelBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lock_sel);

		overlayImage = (ImageView) findViewById(R.id.imgOverlay);
		smallWheelImage = (ImageView) findViewById(R.id.imgSmallWheel);
		mediumWheelImage = (ImageView) findViewById(R.id.imgMediumWheel);
		bigWheelImage = (ImageView) findViewById(R.id.imgBigWheel);
		topOverlayImage = (ImageView) findViewById(R.id.imgOverlay);
		maskImage = (ImageView) findViewById(R.id.imgMask);
		buttonImage = (ImageView) findViewById(R.id.imgButton);



		

		// Runs once after the first layout pass, since it removes itself at once. Every bitmap is
		// scaled to the overlay view's size, so the mask centre is also the wheels' pivot and a
		// touch at view coordinates (x, y) reads the mask pixel at the same (x, y).
		topOverlayImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				topOverlayImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				maskBitmap = Bitmap.createScaledBitmap(maskBitmap, topOverlayImage.getWidth(), topOverlayImage.getHeight(), true);
				overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, topOverlayImage.getWidth(), topOverlayImage.getHeight(), true);
				smallWheelBitmap = Bitmap.createScaledBitmap(smallWheelBitmap, topOverlayImage.getWidth(), topOverlayImage.getHeight(), true);
				mediumWheelBitmap = Bitmap.createScaledBitmap(mediumWheelBitmap, topOverlayImage.getWidth(), topOverlayImage.getHeight(), true);
				bigWheelBitmap = Bitmap.createScaledBitmap(bigWheelBitmap, topOverlayImage.getWidth(), topOverlayImage.getHeight(), true);
				lockBitmap = Bitmap.createScaledBitmap(lockBitmap, topOverlayImage.getWidth(), topOverlayImage.getHeight(), true);
				lockSelBitmap = Bitmap.createScaledBitmap(lockSelBitmap, topOverlayImage.getWidth(), topOverlayImage.getHeight(), true);

				overlayImage.setImageBitmap(overlayBitmap);

				smallWheelMatrix.postScale(1, 1);
				smallWheelMatrix.postTranslate(0, 0);
				// MATRIX scale type makes the view draw the bitmap through the image matrix, which
				// is what the rotations change.
				smallWheelImage.setScaleType(ScaleType.MATRIX);
				smallWheelImage.setImageMatrix(smallWheelMatrix);
				smallWheelImage.setImageBitmap(smallWheelBitmap);

				mediumWheelMatrix.postScale(1, 1);
				mediumWheelMatrix.postTranslate(0, 0);
				mediumWheelImage.setScaleType(ScaleType.MATRIX);
				mediumWheelImage.setImageMatrix(mediumWheelMatrix);
				mediumWheelImage.setImageBitmap(mediumWheelBitmap);

				bigWheelMatrix.postScale(1, 1);
				bigWheelMatrix.postTranslate(0, 0);
				bigWheelImage.setScaleType(ScaleType.MATRIX);
				bigWheelImage.setImageMatrix(bigWheelMatrix);
				bigWheelImage.setImageBitmap(bigWheelBitmap);

				buttonImage.setImageBitmap(lockBitmap);
			}
		});





		// Classifies the hit by exact pixel colour: blue picks the small wheel, green the medium,
		// red the big, yellow the button, and anything else clears the selection.
		maskImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Figure out which part of the image is being touched.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						try {
							// A coordinate outside the scaled mask makes getPixel throw, which
							// lands in the catch and dismisses the dialog.
							if (maskBitmap.getPixel((int) event.getX(),	(int) event.getY()) == Color.BLUE && wheelsIdle) {
								touchingSmall = true;
								touchingMedium = false;
								touchingBig = false;
								buttonPressed = false;

							} else if (maskBitmap.getPixel((int) event.getX(), (int) event.getY()) == Color.GREEN && wheelsIdle) {
								touchingSmall = false;
								touchingMedium = true;
								touchingBig = false;
								buttonPressed = false;

							} else if (maskBitmap.getPixel((int) event.getX(), (int) event.getY()) == Color.RED	&& wheelsIdle) {
								touchingSmall = false;
								touchingMedium = false;
								touchingBig = true;
								buttonPressed = false;

							} else if (maskBitmap.getPixel((int) event.getX(), (int) event.getY()) == Color.YELLOW	&& wheelsIdle) {
								buttonImage.setImageBitmap(lockSelBitmap);
								buttonPressed = true;
								touchingSmall = touchingMedium = touchingBig = false;
							} else {
								touchingSmall = touchingMedium = touchingBig = false;
								buttonPressed = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
							dismiss();
						}
						break;
					// Only a gesture that began on the button reaches here with buttonPressed set,
					// because this listener consumes just that gesture.
					case MotionEvent.ACTION_UP:
						if (buttonPressed) {
							int smallDegree = snapAngle(smallWheelAngle);
							// Snapped angles run from -180 to 180, and -180 and 180 are the same
							// wheel position, so both are compared as 180.
							smallDegree = (smallDegree == 180 || smallDegree == -180) ? 180 : smallDegree;

							int mediumDegree = snapAngle(mediumWheelAngle);
							mediumDegree = (mediumDegree == 180 || mediumDegree == -180) ? 180 : mediumDegree;

							int bigDegree = snapAngle(bigWheelAngle);
							bigDegree = (bigDegree == 180 || bigDegree == -180) ? 180 : bigDegree;

							// Each snapped angle must equal its stored value; a key that was never
							// written reads as 0.
							if (smallDegree == context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_SAFE_SMALL_WHEEL", 0)
								&& mediumDegree == context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_SAFE_MEDIUM_WHEEL", 0)
								&& bigDegree == context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_SAFE_BIG_WHEEL", 0)) {

								listener.onUnlockResult(true, false);
								collectGarbage();
							} else {
								// Each turned wheel spins back at 2 degrees a frame, so half the
								// snapped angle is the frame count: for 72 degrees, 36 frames turn
								// it 72 degrees, then the spinner resets the matrix.
								if (smallWheelAngle != 0)
									smallWheelImage.post(new SmallWheelSpinner(snapAngle(smallWheelAngle) / 2, 0));
								if (mediumWheelAngle != 0)
									mediumWheelImage.post(new MediumWheelSpinner(snapAngle(mediumWheelAngle) / 2, 0));
								if (bigWheelAngle != 0)
									bigWheelImage.post(new BigWheelSpinner(snapAngle(bigWheelAngle) / 2, 0));
								
								// Stored angles are cleared at once; the matrices only reach zero
								// when the spinners finish.
								smallWheelAngle = mediumWheelAngle = bigWheelAngle = 0;
								buttonImage.setImageBitmap(lockBitmap);
								pinTitle.startAnimation(blinkAnimation);
								pinTitle.setText(AppUtils.getLocalizedString(context, R.string.safe_wrong));
							}
						}
						buttonPressed = false;
						break;
				}
				// Returning true only for a button touch-down keeps that gesture's ACTION_UP here;
				// any other touch-down returns false and passes to the views below.
				return buttonPressed;
			}
		});
		// Each wheel listener records the finger's angle on down, rotates the active wheel by each
		// change on move, and on release reads the angle back and snaps it.
		smallWheelImage.setOnTouchListener(new View.OnTouchListener() {
			private double lastAngle;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Figure out the angle between the vector from the center to
				// the initial touch point, and the vector from the center to
				// the current touch point.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastAngle = touchAngle(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						double newAngle = touchAngle(event.getX(), event.getY());
						// touchAngle grows counter-clockwise while a positive postRotate turns the
						// image clockwise on screen, so old minus new makes the wheel follow the
						// finger.
						rotateActiveWheel((float) (lastAngle - newAngle));
						lastAngle = newAngle;
						break;
					case MotionEvent.ACTION_UP:
						// The wheel is eased to the nearest 36-degree mark at 1 degree a frame and
						// left there; a reading of 50 snaps to 36, so 14 frames of 1 degree bring
						// it from 50 to 36.
						smallWheelAngle = angleOf(smallWheelMatrix);
						int nearest = snapAngle(smallWheelAngle);
						smallWheelImage.post(new SmallWheelSpinner(smallWheelAngle - nearest, 1));
						break;
				}
				// When this wheel was not picked, returning false on ACTION_DOWN lets the gesture
				// go to the view below, so only the picked wheel gets the move and up events.
				return touchingSmall;
			}
		});

		mediumWheelImage.setOnTouchListener(new View.OnTouchListener() {
			private double lastAngle;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Figure out the angle between the vector from the center to
				// the initial touch point, and the vector from the center to
				// the current touch point.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastAngle = touchAngle(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						double newAngle = touchAngle(event.getX(), event.getY());
						rotateActiveWheel((float) (lastAngle - newAngle));
						lastAngle = newAngle;
						break;
					case MotionEvent.ACTION_UP:
						mediumWheelAngle = angleOf(mediumWheelMatrix);
						int nearest = snapAngle(mediumWheelAngle);
						mediumWheelImage.post(new MediumWheelSpinner(mediumWheelAngle - nearest, 1));
						break;
				}
				return touchingMedium;
			}
		});

		bigWheelImage.setOnTouchListener(new View.OnTouchListener() {
			private double lastAngle;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Figure out the angle between the vector from the center to
				// the initial touch point, and the vector from the center to
				// the current touch point.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastAngle = touchAngle(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						double newAngle = touchAngle(event.getX(), event.getY());
						rotateActiveWheel((float) (lastAngle - newAngle));
						lastAngle = newAngle;
						break;
					case MotionEvent.ACTION_UP:
						bigWheelAngle = angleOf(bigWheelMatrix);
						int nearest = snapAngle(bigWheelAngle);
						// Here the spinner is posted only when the wheel is off its mark.
						if ((bigWheelAngle - nearest) != 0)
							bigWheelImage.post(new BigWheelSpinner(bigWheelAngle - nearest, 1));
						break;
				}
				return touchingBig;
			}
		});

	}

	//matrix rotation degrees
	private int angleOf(Matrix m) {
		// For a pure rotation by θ, MSKEW_X holds -sin θ and MSCALE_X holds cos θ, so atan2 yields
		// -θ, rounded to whole degrees in -180..180; the spinners rely on this opposite sign to
		// move toward the mark.
		float[] v = new float[9];
		m.getValues(v);
		return (int) Math.round(Math.atan2(v[Matrix.MSKEW_X], v[Matrix.MSCALE_X]) * (180 / Math.PI));
	}

	//snap to nearest position
	private int snapAngle(int angle) {
		// Zero and negatives take sign -1, but zero still snaps to 0. Each band is centred on its
		// 36-degree mark: 50 becomes 36, -100 becomes -108, 17 becomes 0.
		int sign = (angle > 0) ? 1 : -1;
		int absAngle = Math.abs(angle);
		int snapAngle = 0;
		if (absAngle >= 18 && absAngle < 54)
			snapAngle = 36;
		else if (absAngle >= 54 && absAngle < 90)
			snapAngle = 72;
		else if (absAngle >= 90 && absAngle < 126)
			snapAngle = 108;
		else if (absAngle >= 126 && absAngle < 162)
			snapAngle = 144;
		else if (absAngle >= 162 && absAngle <= 180)
			snapAngle = 180;
		return sign * snapAngle;
	}

	private void rotateSmallWheel(float degrees) {
		// Rotations pivot on the mask centre, which after scaling is the centre of every wheel
		// view.
		smallWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);

		smallWheelImage.setImageMatrix(smallWheelMatrix);
	}

	private void rotateMediumWheel(float degrees) {
		mediumWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
		mediumWheelImage.setImageMatrix(mediumWheelMatrix);

	}

	private void rotateBigWheel(float degrees) {
		bigWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
		bigWheelImage.setImageMatrix(bigWheelMatrix);

	}

	/**
	 * Called by the drag handlers with the change in finger angle.
	 */
	private void rotateActiveWheel(float degrees) {
		if (touchingSmall) {
			smallWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
			smallWheelImage.setImageMatrix(smallWheelMatrix);
		} else if (touchingMedium) {
			mediumWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
			mediumWheelImage.setImageMatrix(mediumWheelMatrix);

		} else {
			bigWheelMatrix.postRotate(degrees, maskBitmap.getWidth() / 2, maskBitmap.getHeight() / 2);
			bigWheelImage.setImageMatrix(bigWheelMatrix);
		}
	}

	// Given a touch event, return the angle between that point, the image
	// center, and the positive X axis.
	private double touchAngle(double x, double y) {
		// Moves the origin to the mask centre and makes y point up, since screen y grows
		// downwards; newY works out to half the height minus y.
		double newX = x - (maskBitmap.getWidth() / 2d);
		double newY = maskBitmap.getHeight() - y - (maskBitmap.getHeight() / 2d);
		// asin only covers -90 to 90, so the quadrant maps it onto 0 to 360 counter-clockwise from
		// the positive x axis: straight above the centre gives 90, straight left 180, straight
		// below 360 - 90 = 270.
		switch (quadrantOf(newX, newY)) {
			case 1:
				return Math.asin(newY / Math.hypot(newX, newY)) * 180 / Math.PI;
			case 2:
				return 180 - Math.asin(newY / Math.hypot(newX, newY)) * 180 / Math.PI;
			case 3:
				return 180 + (-1 * Math.asin(newY / Math.hypot(newX, newY)) * 180 / Math.PI);
			case 4:
				return 360 + Math.asin(newY / Math.hypot(newX, newY)) * 180 / Math.PI;
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Reports failure; this method does not dismiss the dialog.
			case R.id.cancel_safe_text:
				listener.onUnlockResult(false, false);
				break;
			case R.id.forgot_password:
				// With a connection type of 0 only a toast is shown.
				if (AppUtils.getConnectionType(context) != 0) {
					// An empty string from sendRecoveryMail ends the click without telling the
					// listener.
					if (AppUtils.sendRecoveryMail(context).equals(""))
						break;
					listener.onUnlockResult(false, true);
				} else
					Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.no_internet), Toast.LENGTH_SHORT).show();
				break;
		}
	}

	//which quadrant will be used in angle calculation after getting degree
	private static int quadrantOf(double x, double y) {
		// Points on an axis go to the quadrant with the non-negative coordinate, e.g. (0, -5) is
		// quadrant 4.
		if (x >= 0)
			return y >= 0 ? 1 : 4;
		else
			return y >= 0 ? 2 : 3;
	}

	//small wheel spin
	private class SmallWheelSpinner implements Runnable {
		/**
		 * Frames still to run, with the sign giving the turn direction; each frame moves it 1
		 * closer to 0.
		 */
		private float degrees = 1;
		private int stopped = 0;
		private int step = 1;

		/**
		 * stopState 1 eases to a snap mark at 1 degree a frame and leaves the wheel there; 0 turns
		 * 2 degrees a frame and then resets the matrix, so callers pass half the angle.
		 */
		SmallWheelSpinner(float degrees, int stopState) {
			this.degrees = degrees;
			this.stopped = stopState;
			step = stopped == 0 ? 2 : 1;
		}

		/**
		 * Each run turns one step and reposts itself, so the spin advances once per message on the
		 * view's queue until the count reaches 0.
		 */
		public void run() {
			wheelsIdle = false;
			if (Math.abs(degrees) > 0) {
				if (degrees > 0)
                    rotateSmallWheel(step);
				else
                    rotateSmallWheel(-step);

				if (degrees > 0)
					degrees -= 1;
				else
					degrees += 1;

				smallWheelImage.post(this);
			} else {
				wheelsIdle = true;

				if (stopped == 0) {
					// Resetting the matrix, rather than keeping the summed float rotations, puts
					// the wheel exactly at zero.
					smallWheelMatrix.reset();
					smallWheelImage.setImageMatrix(smallWheelMatrix);
				}
			}
		}
	}

	//medium wheel spin
	private class MediumWheelSpinner implements Runnable {
		private float degrees = 1;
		private int stopped = 0;
		private int step = 1;

		/**
		 * Same stepping as SmallWheelSpinner, applied to the medium wheel's matrix.
		 */
		MediumWheelSpinner(float degrees, int stopState) {
			this.degrees = degrees;
			this.stopped = stopState;
			step = stopped == 0 ? 2 : 1;
		}

		public void run() {
			wheelsIdle = false;
			if (Math.abs(degrees) > 0) {
				if (degrees > 0)
					rotateMediumWheel(step);
				else
					rotateMediumWheel(-step);

				if (degrees > 0)
					degrees -= 1;
				else
					degrees += 1;

				mediumWheelImage.post(this);
			} else {
				wheelsIdle = true;

				if (stopped == 0) {
					mediumWheelMatrix.reset();
					mediumWheelImage.setImageMatrix(mediumWheelMatrix);
				}
			}
		}
	}
	//big wheel spin
	private class BigWheelSpinner implements Runnable {
		private float degrees = 1;
		private int stopped = 0;
		private int step = 1;

		/**
		 * Same stepping as SmallWheelSpinner, applied to the big wheel's matrix.
		 */
		BigWheelSpinner(float degrees, int stopState) {
			this.degrees = degrees;
			this.stopped = stopState;
			step = stopped == 0 ? 2 : 1;
		}

		public void run() {
			wheelsIdle = false;
			if (Math.abs(degrees) > 0) {

				if (degrees > 0)
					rotateBigWheel(step);
				else
					rotateBigWheel(-step);

				if (degrees > 0)
					degrees -= 1;
				else
					degrees += 1;

				bigWheelImage.post(this);
			} else {
				wheelsIdle = true;

				if (stopped == 0) {
					bigWheelMatrix.reset();
					bigWheelImage.setImageMatrix(bigWheelMatrix);
				}
			}
		}
	}
	//memory cleaner
	private void collectGarbage() {
		// Called after a successful unlock; System.gc only requests a collection, which the
		// runtime may skip.
		System.gc();
	}

}
