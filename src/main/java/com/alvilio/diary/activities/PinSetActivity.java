/*
 * Lets the user set a four-digit PIN. Two password fields start filled with the stored PIN, or
 * "0000" if none is stored. The save button writes the PIN and sets the lock type to 1 in the
 * package-named SharedPreferences, but only when both entries are four characters long and equal.
 * Theme values from AppSettings are read in onCreate and reapplied to the views on every onResume
 * through applyTheme. When the app comes back from the background, the activity shows the PIN,
 * pattern or safe lock dialog for the stored lock type, unless an interstitial was just shown on
 * back navigation. A banner ad is created at startup and is placed in its container only once it
 * reports a successful load.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.tupe.my.baby.diary.R;

/**
 * The activity is its own click listener and the callback target for the three lock dialogs, the
 * background listener and the ad manager, so every lock and ad flow calls back into this instance.
 */
public class PinSetActivity extends Activity implements View.OnClickListener,
		PatternLockDialog.PatternCallback,
		PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {

	RelativeLayout bannerContainer;
	LayoutSizes screenLayoutHelper;
	private int paperIndex;
	RelativeLayout backgroundLayout;
	RelativeLayout contentHolder;
	RelativeLayout calendarHeader;
    TextView titleText;
    ImageView backButton;
    /**
     * This default matches the fallback used when "KEY_PASSWORD_PIN" is read in initViews, so the
     * fields show "0000" when no PIN has been saved.
     */
    private String savedPin = "0000";
    /**
     * Holds the saved font color index, which picks the "btn_settings_list_" drawable used behind
     * both password fields.
     */
    private int themeIndex;
	RelativeLayout paperOverlay;
    TextView enterPasswordText;
    TextView reenterPasswordText;
    TextView okText;
    EditText firstPasswordField;
    EditText secondPasswordField;
    ImageView visibilityButton;
    Typeface typeface;

    private int textColor;

    /**
     * Toggled by the visibility button and reset to false in initViews, so a new screen starts
     * with masked fields.
     */
    private boolean passwordVisible;
    PinLockDialog pinDialog;
    PatternLockDialog patternDialog;
    SafeLockDialog safeDialog;
    AppSettings themeHelper;
	Display display;
	private SharedPreferences prefs;
	AdView adView;
	// set while an interstitial is shown, so returning from it does not ask for the lock
	private boolean skipLockCheck;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_set);

		bannerContainer = (RelativeLayout) findViewById(R.id.BannerHolder);
		screenLayoutHelper = LayoutSizes.getInstance();
		display = getWindowManager().getDefaultDisplay();
		// Runs before initViews, which reads its list, row height and left-middle layout values
		// from this same helper.
		screenLayoutHelper.computeLayout(display);


		themeHelper = AppSettings.getInstance();
		typeface = themeHelper.getFont();
		paperIndex = themeHelper.getPaperStyle();
		textColor = themeHelper.getFontColor();
		themeIndex = themeHelper.getSavedFontColor();
		themeIndex = themeHelper.getSavedFontColor();


        // The banner is only created here; it is added to bannerContainer later, in
        // onBannerLoaded, and only if loading succeeds.
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);
		initViews();
	}

	/**
	 * Re-reads every theme value on each call, so theme changes made while this screen was paused
	 * show up on resume. Drawables are looked up by a name built from an index, for example a
	 * paper style of 2 gives "paper_2". Each view is null-checked because this can run before the
	 * views are bound.
	 */
	private void applyTheme(){
		typeface = themeHelper.getFont();
		paperIndex = themeHelper.getPaperStyle();
		textColor = themeHelper.getFontColor();
		themeIndex = themeHelper.getSavedFontColor();
		themeIndex = themeHelper.getSavedFontColor();
		if (backgroundLayout != null) {
            // The background name comes from the saved font color index, so an index of 3 resolves
            // to drawable "bg3".
            backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg"+themeHelper.getSavedFontColor(), "drawable", getPackageName()));
        }

		if (paperOverlay != null) {
			paperOverlay.setBackgroundResource(getResources().getIdentifier("paper_"+paperIndex, "drawable", getPackageName()));
		}

		if (titleText != null) {
			titleText.setTypeface(typeface);
			titleText.setTextColor(Color.WHITE);
            titleText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.set_pin_title));
		}

		if (enterPasswordText != null) {
            enterPasswordText.setTypeface(typeface);
            enterPasswordText.setTextColor(textColor);
            enterPasswordText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.enter_password));
        }

		if (reenterPasswordText != null) {
            reenterPasswordText.setTypeface(typeface);
            reenterPasswordText.setTextColor(textColor);
            reenterPasswordText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.reenter_password));
        }

		if (okText != null) {
            okText.setTypeface(typeface);
            okText.setTextColor(textColor);
            okText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.save));
        }

		if (firstPasswordField != null) {
            firstPasswordField.setTypeface(typeface);
            firstPasswordField.setTextColor(textColor);
            // Context.getDrawable(int) exists only from API 21, so older devices load the same
            // drawable through Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                firstPasswordField.setBackground(getDrawable(getResources().getIdentifier("btn_settings_list_"+themeIndex, "drawable", getPackageName())));
            } else {
                firstPasswordField.setBackground(getResources().getDrawable(getResources().getIdentifier("btn_settings_list_"+themeIndex, "drawable", getPackageName())));
            }
        }

		if (secondPasswordField != null) {
            secondPasswordField.setTypeface(typeface);
            secondPasswordField.setTextColor(textColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                secondPasswordField.setBackground(getDrawable(getResources().getIdentifier("btn_settings_list_"+themeIndex, "drawable", getPackageName())));
            } else {
                secondPasswordField.setBackground(getResources().getDrawable(getResources().getIdentifier("btn_settings_list_"+themeIndex, "drawable", getPackageName())));
            }
        }

		if (visibilityButton != null) {
			visibilityButton.setColorFilter(textColor);
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
		((MyForegroundListenerApplication)getApplication()).setListener(this);
        // applyTheme runs on every resume, not only from initViews, so the views follow the
        // current AppSettings values.
        applyTheme();
	}

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    /**
     * skipLockCheck is consumed once: the first return after an interstitial clears it and shows
     * nothing. Otherwise lock type 1 shows the PIN dialog, 2 the pattern dialog and 3 the safe
     * dialog. Any other value, including the default 0, shows no dialog.
     */
    @Override
	public void onReturnFromBackground() {
		if (skipLockCheck) {
			skipLockCheck = false;
		} else {
            if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt ("KEY_PASSWORD_TYPE", 0) == 1) {
                showPinDialog();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                showPatternDialog();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                showSafeDialog();
            }
		}
	}

    /**
     * The dialog is created on first use and then reused. The isShowing check keeps a second
     * return from the background from showing it twice, and the theme is applied after show.
     */
    private void showPinDialog() {
        if (pinDialog == null) {
            pinDialog = new PinLockDialog(this, display, this);
        }
        if (!pinDialog.isShowing()){
            pinDialog.show();
            pinDialog.applyTheme();
        }
    }

    private void showPatternDialog() {
        if (patternDialog == null) {
            patternDialog = new PatternLockDialog(this, display, this);
        }
        if (!patternDialog.isShowing()){
            patternDialog.show();
            patternDialog.applyTheme();
        }
    }

    private void showSafeDialog() {
        if (safeDialog == null) {
            safeDialog = new SafeLockDialog(this, display, this);
        }
        if (!safeDialog.isShowing()){
            safeDialog.show();
            safeDialog.refresh();
        }
    }

	/**
	 * Each dialog is dismissed in its own try block, so an exception from one does not stop the
	 * others from being dismissed and cleared. The fields are then nulled before the activity is
	 * torn down.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) adView.destroy();
        try{
            if (pinDialog != null){
                if (pinDialog.isShowing()){
                    pinDialog.dismiss();
                }
                pinDialog = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try{
            if (patternDialog != null){
                if (patternDialog.isShowing()){
                    patternDialog.dismiss();
                }
                patternDialog = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try{
            if (safeDialog != null){
                if (safeDialog.isShowing()){
                    safeDialog.dismiss();
                }
                safeDialog = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
		super.onDestroy();
	}

	/**
	 * On success, closes the first dialog found showing, checked in the order PIN, pattern, safe.
	 * A failed attempt and recoverPressed are both ignored here, so the dialog stays open.
	 */
	@Override
	public void onUnlockResult(boolean success, boolean recoverPressed) {
        if(success) {
			if (pinDialog != null && pinDialog.isShowing()){
				pinDialog.dismiss();
			} else if (patternDialog != null && patternDialog.isShowing()){
				patternDialog.dismiss();
			} else if (safeDialog != null && safeDialog.isShowing()){
				safeDialog.dismiss();
			}
        }
	}

    private void initViews(){
		// Starts cleared so that the first return from the background always asks for the lock.
		skipLockCheck = false;
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
        paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);

		contentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
		contentHolder.setLayoutParams(screenLayoutHelper.getListParams());

		calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
		RelativeLayout.LayoutParams calendarParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenLayoutHelper.getRowHeight());
		calendarHeader.setLayoutParams(calendarParams);

		backButton = (ImageView) findViewById(R.id.entry_back_button);
		backButton.setLayoutParams(screenLayoutHelper.getLeftMiddleParams());
		backButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.set_pin_title);

        passwordVisible = false;
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        enterPasswordText = (TextView) findViewById(R.id.dialog_enter_password_text);
        reenterPasswordText = (TextView) findViewById(R.id.dialog_reenter_password_text);
        okText = (TextView) findViewById(R.id.dialog_password_ok_text);
        okText.setOnClickListener(this);
        firstPasswordField = (EditText) findViewById(R.id.password_edit_1);
        secondPasswordField = (EditText) findViewById(R.id.password_edit_2);
        visibilityButton = (ImageView) findViewById(R.id.password_visibility_btn);
        visibilityButton.setOnClickListener(this);

        // Prefilling both fields with the stored PIN means saving without edits keeps the same PIN
        // and still sets the lock type to 1.
        savedPin = prefs.getString("KEY_PASSWORD_PIN", "0000");
        firstPasswordField.setText(savedPin);
        secondPasswordField.setText(savedPin);

        applyTheme();
	}

    /**
     * A null transformation method shows plain text, while a new PasswordTransformationMethod
     * masks it, and the icon switches between btn_no_see and btn_see. The whole text of the
     * focused field is then selected. If neither field has focus, the first field takes focus, so
     * typing replaces the selected text.
     */
    void setPasswordVisible(boolean visible){
        if (visible){
            firstPasswordField.setTransformationMethod(null);
            secondPasswordField.setTransformationMethod(null);
            visibilityButton.setImageResource(R.drawable.btn_no_see);
            firstPasswordField.invalidate();
            secondPasswordField.invalidate();
            if (firstPasswordField.hasFocus()){
                firstPasswordField.setSelection(0, firstPasswordField.getText().length());
            } else if (secondPasswordField.hasFocus()){
                secondPasswordField.setSelection(0, secondPasswordField.getText().length());
            } else {
                firstPasswordField.requestFocus();
                firstPasswordField.setSelection(0, firstPasswordField.getText().length());
            }
        } else {
            firstPasswordField.setTransformationMethod(new PasswordTransformationMethod());
            secondPasswordField.setTransformationMethod(new PasswordTransformationMethod());
            visibilityButton.setImageResource(R.drawable.btn_see);
            firstPasswordField.invalidate();
            secondPasswordField.invalidate();
            if (firstPasswordField.hasFocus()){
                firstPasswordField.setSelection(0, firstPasswordField.getText().length());
            } else if (secondPasswordField.hasFocus()){
                secondPasswordField.setSelection(0, secondPasswordField.getText().length());
            } else {
                firstPasswordField.requestFocus();
                firstPasswordField.setSelection(0, firstPasswordField.getText().length());
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.entry_back_button:
			onBackPressed();
			break;
        case R.id.dialog_password_ok_text:
            // Both entries must be exactly four characters. For example, "123" and "123" gets the
            // enter_4_digit_pass toast, while "1234" and "1243" passes the length check and gets
            // the pass_no_match toast.
            if (firstPasswordField.getText().toString().length() == 4 && secondPasswordField.getText().toString().length() == 4){
                if (firstPasswordField.getText().toString().equals(secondPasswordField.getText().toString())){
                    // The PIN is written before the lock type is set to 1, so the next return from
                    // the background opens the PIN dialog against this value.
                    prefs.edit().putString("KEY_PASSWORD_PIN", firstPasswordField.getText().toString()).apply();
                    prefs.edit().putInt("KEY_PASSWORD_TYPE", 1).apply();
                    onBackPressed();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.pass_no_match, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.enter_4_digit_pass, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.password_visibility_btn:

            if (passwordVisible){
                passwordVisible = false;
            } else {
                passwordVisible = true;
            }
            setPasswordVisible(passwordVisible);
            break;
		default:
			break;
		}
	}

    @Override
	public void onBackPressed() {
		// If an interstitial is shown, the activity stays open and skipLockCheck is set, so
		// returning from the ad does not prompt for the lock. The finish then happens in onResult.
		// If no interstitial is shown, the activity finishes at once with a fade transition.
		if (AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
			skipLockCheck = true;
		} else {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			super.onBackPressed();
		}
	}

	@Override
	public void onResult(int result) {
		// Finishes only for the Back result code that onBackPressed passed to showInterstitial;
		// any other code leaves the activity open.
		if(result == getResources().getInteger(R.integer.Back)) {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	@Override
	public void onBannerLoaded(boolean success) {
		// Existing children are removed before the banner is added, so a repeated successful load
		// does not add a second copy.
		if (success && adView != null && bannerContainer != null) {
			bannerContainer.removeAllViews();
			bannerContainer.addView(adView);
			bannerContainer.setVisibility(View.VISIBLE);
		}
	}

}
