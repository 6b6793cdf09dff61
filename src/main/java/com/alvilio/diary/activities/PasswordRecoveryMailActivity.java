/*
 * Lets the user store, replace or clear a recovery e-mail address. The address is kept in the
 * package's private SharedPreferences under KEY_RECOVERY_MAIL, and it can only be entered after
 * the user accepts a consent overlay, whose answer is stored under KEY_RECOVERY_CONSENT_ACCEPTED.
 * onCreate reads both keys and the shared theme and layout singletons, then initViews binds the
 * views and ends in applyTheme, which fills the label and both entry fields from the stored
 * address. Every click goes through one onClick switch: save validates both fields, forget opens a
 * yes/no dialog whose onChoice wipes the address and the consent flag, and the consent buttons
 * either store the flag or close the screen. Back goes through the ad manager, which may show an
 * interstitial and close the activity later through onResult; the banner joins its holder only
 * after it has loaded.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.dialogs.YesNoDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.tupe.my.baby.diary.R;

/**
 * Serves as its own listener for clicks, for text changes in both mail fields, for the forget
 * dialog's answer and for the ad manager's banner and interstitial results.
 */
public class PasswordRecoveryMailActivity extends Activity implements View.OnClickListener, TextWatcher, YesNoDialog.YesNoListener, AlvilioAdManager
        .BannerAdListener, AlvilioAdManager.AdResultListener {

    AppSettings themeManager;
    LayoutSizes screenLayout;
    Display display;

    EditText mailField, confirmMailField;
    RelativeLayout backgroundLayout, paperOverlay, bannerHolder;
    LinearLayout contentHolder;
    TextView titleView, recoverySetButton, mailLabel, enterRecoveryText, reenterRecoveryText, recoveryForgetButton;
    ImageView backButton;
    RelativeLayout calendarHeader;

    private int textColor;
    private int paperStyle;
    private int buttonTheme;
    SharedPreferences prefs;
    private boolean recoveryEmpty;
    Typeface typeface;
    /**
     * In-memory copy of the stored address, where "" means none is stored; applyTheme and onChoice
     * use it to choose between the address and the placeholder text.
     */
    String recoveryMail;

    RelativeLayout consentBackground, consentShortHolder, consentFullHolder;
    TextView consentTextView, consentAcceptButton, consentFullAcceptButton;
    ImageView consentCloseButton, consentFullCloseButton;

    /**
     * Read once in onCreate to decide whether the overlay starts visible; the consent buttons
     * later write the preference and toggle the overlay directly without updating this field.
     */
    boolean consentAccepted;

    YesNoDialog forgotDialog;
    AdView adView;

    private boolean backHandled;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery_mail);

        bannerHolder = findViewById(R.id.BannerHolder);

        screenLayout = LayoutSizes.getInstance();
        display = getWindowManager().getDefaultDisplay();
        // Runs before initViews, which reads the list, row-height and left-middle params from this
        // same singleton.
        screenLayout.computeLayout(display);

        themeManager = AppSettings.getInstance();

        typeface = themeManager.getFont();
        paperStyle = themeManager.getPaperStyle();
        textColor = themeManager.getFontColor();

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Defaults to "" when no address was ever saved, and "" is what the rest of the class
        // treats as no address.
        recoveryMail = prefs.getString("KEY_RECOVERY_MAIL", "");

        // Has to be read before initViews, because initViews uses it to show or hide the consent
        // overlay.
        consentAccepted = prefs.getBoolean("KEY_RECOVERY_CONSENT_ACCEPTED", false);

        // Passes this as the banner listener; the AdView is only placed on screen later, in
        // onBannerLoaded.
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);
        initViews();
    }

    private void applyTheme() {
        typeface = themeManager.getFont();
        paperStyle = themeManager.getPaperStyle();
        textColor = themeManager.getFontColor();
        // Used only to build the names of the mail fields' background drawables further down.
        buttonTheme = themeManager.getSavedFontColor();

        if (titleView != null) {
            titleView.setTypeface(typeface);
            titleView.setTextColor(Color.WHITE);
            titleView.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.recovery_mail_title));
        }

        // Looks the drawable up by name, so a saved value of 3 gives "bg3"; getIdentifier returns
        // 0 when no drawable has that name.
        if (backgroundLayout != null)
            backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg" + themeManager.getSavedFontColor(), "drawable", getPackageName()));

        if (paperOverlay != null)
            paperOverlay.setBackgroundResource(getResources().getIdentifier("paper_" + paperStyle, "drawable", getPackageName()));

        if (recoverySetButton != null) {

            // API 24 and later need the flag form of Html.fromHtml, while older releases only have
            // the one-argument form; the <u> tags underline the label so it reads as a link-style
            // button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recoverySetButton.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedString(this, R.string.save) + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                recoverySetButton.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedString(this, R.string.save) + "</u>"));
            }

            recoverySetButton.setTypeface(typeface);
            recoverySetButton.setTextColor(textColor);
        }

        if (recoveryForgetButton != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recoveryForgetButton.setText(Html.fromHtml("<u>" +
                        AppUtils.getLocalizedString(this, R.string.recovery_forget) + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                recoveryForgetButton.setText(Html.fromHtml("<u>" +
                        AppUtils.getLocalizedString(this, R.string.recovery_forget) + "</u>"));
            }
            recoveryForgetButton.setTypeface(typeface);
            recoveryForgetButton.setTextColor(textColor);
        }

        if (enterRecoveryText != null) {
            enterRecoveryText.setText(AppUtils.getLocalizedString(this, R.string.enter_recovery));
            enterRecoveryText.setTypeface(typeface);
            enterRecoveryText.setTextColor(textColor);
        }

        if (mailLabel != null) {

            // equalsIgnoreCase("") matches only the empty string, so the localized placeholder
            // shows exactly when no address is stored.
            if (recoveryMail.equalsIgnoreCase("")) {
                mailLabel.setText(AppUtils.getLocalizedString(this, R.string.no_valid_mail));
            } else {
                mailLabel.setText(recoveryMail);
            }

            mailLabel.setTypeface(typeface);
            mailLabel.setTextColor(textColor);
        }

        if (reenterRecoveryText != null) {
            reenterRecoveryText.setText(AppUtils.getLocalizedString(this, R.string.reenter_recovery));
            reenterRecoveryText.setTypeface(typeface);
            reenterRecoveryText.setTextColor(textColor);
        }

        if (mailField != null) {
            mailField.setTypeface(typeface);
            mailField.setTextColor(textColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mailField.setBackground(getDrawable(getResources().getIdentifier("btn_settings_list_" + buttonTheme,
                        "drawable", getPackageName())));
            else
                mailField.setBackground(getResources().getDrawable(getResources().getIdentifier("btn_settings_list_" + buttonTheme,
                        "drawable", getPackageName())));

            // Pre-fills both fields with the stored address, so pressing save without editing them
            // passes the match check.
            if (!recoveryMail.equalsIgnoreCase(""))
                mailField.setText(recoveryMail);
        }

        if (confirmMailField != null) {
            confirmMailField.setTypeface(typeface);
            confirmMailField.setTextColor(textColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                confirmMailField.setBackground(getDrawable(getResources().getIdentifier("btn_settings_list_" + buttonTheme,
                        "drawable", getPackageName())));
            else
                confirmMailField.setBackground(getResources().getDrawable(getResources().getIdentifier("btn_settings_list_" + buttonTheme,
                        "drawable", getPackageName())));

            if (!recoveryMail.equalsIgnoreCase(""))
                confirmMailField.setText(recoveryMail);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    public void onDestroy() {

        // The banner is destroyed before super.onDestroy, while the activity is still intact.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    private void showForgotDialog() {

        // The dialog is built once and then reused, so it keeps the typeface and text colour from
        // its first showing; the request code 0 comes back in onChoice, which does not read it.
        if (forgotDialog == null)
            forgotDialog = new YesNoDialog(this, this, AppUtils.getLocalizedString(getApplicationContext(), R.string.recovery_forget_question), typeface, textColor, 0);

        // Prevents a second show call while the dialog is already open.
        if (!forgotDialog.isShowing())
            forgotDialog.show();
    }

    private void initViews() {
        backHandled = false;
        backgroundLayout = findViewById(R.id.background_layout);
        paperOverlay = findViewById(R.id.entry_paper_overlay);
        calendarHeader = findViewById(R.id.calendar_header);

        contentHolder = findViewById(R.id.entry_content_holder);
        contentHolder.setLayoutParams(screenLayout.getListParams());

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getRowHeight());
        calendarHeader.setLayoutParams(headerParams);

        backButton = findViewById(R.id.entry_back_button);
        backButton.setLayoutParams(screenLayout.getLeftMiddleParams());

        backButton.setOnClickListener(this);

        titleView = findViewById(R.id.recovery_mail_title);
        recoverySetButton = findViewById(R.id.recovery_set);
        recoverySetButton.setOnClickListener(this);

        recoveryForgetButton = findViewById(R.id.recovery_forget);
        recoveryForgetButton.setOnClickListener(this);

        mailLabel = findViewById(R.id.recovery_mail_label);
        enterRecoveryText = findViewById(R.id.dialog_enter_recovery_text);
        reenterRecoveryText = findViewById(R.id.dialog_reenter_recovery_text);
        mailField = findViewById(R.id.recovery_edit_1);
        mailField.addTextChangedListener(this);
        confirmMailField = findViewById(R.id.recovery_edit_2);
        confirmMailField.addTextChangedListener(this);

        recoveryEmpty = true;

        consentBackground = findViewById(R.id.consent_bg);

        // While consent is not stored, the overlay covers the form until it is accepted or the
        // screen is closed.
        if(!consentAccepted)
            consentBackground.setVisibility(View.VISIBLE);
        else
            consentBackground.setVisibility(View.GONE);

        consentShortHolder = findViewById(R.id.recovery_mail_consent_short_holder);

        // This local variable shadows the field. On API 17 and later getRealSize includes the
        // system bars, so the height is the full physical screen height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        int height = size.y;

        // The short consent panel takes a fifth of the screen height, rounded down and pinned to
        // the bottom; a 1920 px screen gives 384 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.floor(height * 0.2f));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        consentShortHolder.setLayoutParams(params);

        consentFullHolder = findViewById(R.id.recovery_mail_consent_full_holder);
        // Starts hidden; ConsentLinkSpan swaps it in for the short panel.
        consentFullHolder.setVisibility(View.GONE);

        consentTextView = findViewById(R.id.recovery_mail_consent_text);
        SpannableString ss = new SpannableString(getString(R.string.consent_short_text));
        ClickableSpan clickableSpan = new ConsentLinkSpan();
        // The link covers characters 18 to 22 of consent_short_text, since the end index is
        // exclusive. These indices are fixed, so every translation must place the link text there,
        // and a string shorter than 23 characters makes setSpan throw IndexOutOfBoundsException.
        ss.setSpan(clickableSpan, 18, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        consentTextView.setText(ss);
        // A ClickableSpan only receives taps when LinkMovementMethod is set; the transparent
        // highlight removes the pressed-state background.
        consentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        consentTextView.setHighlightColor(Color.TRANSPARENT);

        consentCloseButton = findViewById(R.id.recovery_mail_consent_close);
        consentCloseButton.setColorFilter(Color.RED);
        consentCloseButton.setOnClickListener(this);

        consentFullCloseButton = findViewById(R.id.recovery_mail_consent_full_close);
        consentFullCloseButton.setColorFilter(Color.RED);
        consentFullCloseButton.setOnClickListener(this);

        consentAcceptButton = findViewById(R.id.recovery_mail_consent_accept);
        consentAcceptButton.setOnClickListener(this);

        consentFullAcceptButton = findViewById(R.id.recovery_mail_consent_full_accept);
        consentFullAcceptButton.setOnClickListener(this);

        // Comes last because it fills views that were bound above and copies recoveryMail into
        // both fields.
        applyTheme();

    }

    @Override
    public void onChoice(boolean yes, int requestedBy) {
        if (yes) {
            prefs.edit().putBoolean("KEY_RECOVERY_CONSENT_ACCEPTED", false).apply();
            prefs.edit().putString("KEY_RECOVERY_MAIL", "").apply();
            recoveryMail = "";
            mailLabel.setText(AppUtils.getLocalizedString(this, R.string.no_valid_mail));
            mailField.setText("");
            confirmMailField.setText("");
            consentBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResult(int resultCode) {
        // Reached after an interstitial started by onBackPressed. Only the Back code closes the
        // screen with a fade, and other codes are ignored.
        if (resultCode == getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBannerLoaded(boolean success) {
        if (success) {
            if (adView != null && bannerHolder != null) {
                bannerHolder.removeAllViews();
                bannerHolder.addView(adView);
                bannerHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.entry_back_button:
                this.onBackPressed();
                break;

            case R.id.recovery_forget:
                showForgotDialog();
                break;

            case R.id.recovery_set:

                if ((!mailField.getText().toString().equalsIgnoreCase(confirmMailField.getText().toString()) ||
                        !isValidEmail(mailField.getText().toString()) ||
                        !isValidEmail(confirmMailField.getText().toString())) &&
                        !(mailField.getText().toString().equals("") &&
                                confirmMailField.getText().toString().equals(""))) {
                    Toast.makeText(this, AppUtils.getLocalizedString(this, R.string.recovery_warning), Toast.LENGTH_SHORT).show();
                } else {

                    // Control reaches here with two equal valid addresses or with two empty
                    // fields. In the empty case recoveryMail becomes "" and only the warning
                    // shows, while the stored address stays as it was.
                    recoveryMail = mailField.getText().toString();

                    if (recoveryMail.equals("")) {
                        Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(this, R.string.recovery_warning), Toast.LENGTH_SHORT).show();
                    } else {
                        // Stores the first field's text exactly as typed, so the letter case shown
                        // in the label is that field's.
                        prefs.edit().putString("KEY_RECOVERY_MAIL", mailField.getText().toString()).apply();
                        mailLabel.setText(recoveryMail);
                    }

                }

                break;

            case R.id.recovery_mail_consent_close:
                // Declining consent records false and leaves the screen.
                prefs.edit().putBoolean("KEY_RECOVERY_CONSENT_ACCEPTED", false).apply();
                finish();
                break;

            case R.id.recovery_mail_consent_full_close:

                // Closing the full text only goes back to the short panel and stores nothing.
                consentFullHolder.setVisibility(View.GONE);
                consentShortHolder.setVisibility(View.VISIBLE);

                break;

            case R.id.recovery_mail_consent_full_accept:
                // Making the short panel visible again means the overlay that onChoice reopens
                // later starts at the short panel rather than the full text.
                consentFullHolder.setVisibility(View.GONE);
                consentShortHolder.setVisibility(View.VISIBLE);
                prefs.edit().putBoolean("KEY_RECOVERY_CONSENT_ACCEPTED", true).apply();
                consentBackground.setVisibility(View.GONE);
                break;

            case R.id.recovery_mail_consent_accept:
                prefs.edit().putBoolean("KEY_RECOVERY_CONSENT_ACCEPTED", true).apply();
                consentBackground.setVisibility(View.GONE);
                break;

            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {

        // When showInterstitial returns true the ad is on screen, and the activity stays open
        // until onResult receives the Back code; otherwise the screen closes at once with the
        // fade.
        if (AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            backHandled = true;
        } else {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.equals("")) {
            recoveryEmpty = true;
        } else {
            recoveryEmpty = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Returns false for null. Otherwise the whole text must match Patterns.EMAIL_ADDRESS, so "" or
     * an address with surrounding spaces fails.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * An inner class, so it can reach the consent holders; a tap on the link hides the short panel
     * and shows the full consent text.
     */
    class ConsentLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            consentShortHolder.setVisibility(View.GONE);
            consentFullHolder.setVisibility(View.VISIBLE);

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#009688"));
            ds.setUnderlineText(true);
        }
    }

}
