/*
 * Runs the diary's settings screen. It builds a list of rows, styles them from AppSettings, and
 * sends each tap to another screen, a mail or store intent, or a lock dialog. Any action guarded
 * by a lock (change password, recovery mail, reset all data) first shows the dialog chosen by the
 * stored KEY_PASSWORD_TYPE: 0 means no lock, 1 PIN, 2 pattern, 3 safe. The flags pendingReset,
 * recoveryMailPending, unlockPromptPending, wasBackgrounded and skipBackground are set by onClick,
 * onChoice, onBackPressed, sendBugReport and onReturnFromBackground, and read by onUnlockResult to
 * decide what a finished unlock does. A banner ad is placed when the ad manager reports it loaded,
 * and an interstitial may delay finishing on back.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.dialogs.ChoosePasswordDialog;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.dialogs.YesNoDialog;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.tupe.my.baby.diary.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity passes itself as the listener to each dialog it creates, to the application in
 * onResume, and to the ad manager, so every callback below arrives on this instance.
 */
public class SettingsActivity extends Activity implements
        View.OnClickListener, ChoosePasswordDialog.RecoveryMailListener,
        PatternLockDialog.PatternCallback, PinLockDialog.PinCallback,
        SafeLockDialog.SafeLockListener, YesNoDialog.YesNoListener,
        MyForegroundListenerApplication.BackgroundListener,
        AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {

    /**
     * Cache for isTestEnvironment. It stays null until the first call and is then fixed for the
     * life of the process.
     */
    private static AtomicBoolean espressoDetected;

    // True when Espresso is on the classpath, i.e. the app runs under an instrumented test.
    public static synchronized boolean isTestEnvironment() {
        // The class lookup runs only on the first call. Later calls return the cached flag, and
        // the synchronized method keeps two first calls from racing.
        if (espressoDetected == null) {
            boolean detected = false;
            try {
                // Class.forName throws ClassNotFoundException when the class is absent, which
                // leaves detected false.
                Class.forName("android.support.test.espresso.Espresso");
                detected = true;
            } catch (ClassNotFoundException ignored) {
            }
            espressoDetected = new AtomicBoolean(detected);
        }
        return espressoDetected.get();
    }

    /**
     * Empty container that receives the banner view in onBannerLoaded.
     */
    RelativeLayout bannerHolder;
    LayoutSizes layoutSizes;
    Display display;
    AppSettings appSettings;
    /**
     * Colour applied to every row's text and icon tint. applyTheme reloads it on each resume.
     */
    int textColor;
    Typeface typeface;
    Drawable buttonBackground;
    AdView adView;
    /**
     * Index built into the drawable name "paper_" + index for the paper overlay.
     */
    private int paperStyleIndex;
    /**
     * Index built into the drawable names "btn_settings_list_" + index for the row background and
     * "bg" + index for the page background.
     */
    private int savedFontColorIndex;
    RelativeLayout backgroundLayout;
    RelativeLayout paperOverlay;
    /**
     * The dialog fields are created on first need, reused by the show methods, and dismissed and
     * nulled in onDestroy.
     */
    ChoosePasswordDialog choosePasswordDialog;
    PinLockDialog pinLockDialog;
    PatternLockDialog patternLockDialog;
    SafeLockDialog safeLockDialog;
    YesNoDialog resetDialog;
    RelativeLayout contentHolder;
    RelativeLayout calendarHeader;
    ImageView backButton;
    TextView titleView;
    RelativeLayout reminderRow;
    ImageView reminderIcon;
    TextView reminderText;
    RelativeLayout fontRow;
    ImageView fontIcon;
    TextView fontText;
    RelativeLayout fontColorRow;
    ImageView fontColorIcon;
    TextView fontColorText;
    RelativeLayout paperStyleRow;
    ImageView paperStyleIcon;
    TextView paperStyleText;
    RelativeLayout firstDayRow;
    ImageView firstDayIcon;
    TextView firstDayText;
    RelativeLayout languageRow;
    ImageView languageIcon;
    TextView languageText;
    RelativeLayout passwordRow;
    ImageView passwordIcon;
    TextView passwordText;
    RelativeLayout resetRow;
    ImageView resetDataIcon;
    TextView resetDataText;
    RelativeLayout backupRestoreRow;
    ImageView backupRestoreIcon;
    TextView backupRestoreText;
    RelativeLayout rateAppRow;
    ImageView rateAppIcon;
    TextView rateAppText;
    RelativeLayout bugRow;
    ImageView bugIcon;
    TextView bugText;
    RelativeLayout recoveryMailRow;
    ImageView recoveryMailIcon;
    TextView recoveryMailText;
    /**
     * One LayoutParams instance shared by all twelve row icons, sized in setupViews.
     */
    RelativeLayout.LayoutParams iconParams;
    RelativeLayout.LayoutParams textParams;
    /**
     * True while an unlock was asked for in order to open the recovery mail screen.
     */
    private boolean recoveryMailPending;
    /**
     * True while an unlock confirmed by the reset dialog must succeed before the entries are
     * erased.
     */
    private boolean pendingReset;
    /**
     * Set by onRecoveryMailRequested. onResume consumes it once and reopens the choose-password
     * dialog.
     */
    private boolean showChooseOnResume;
    /**
     * True from a lock shown by onReturnFromBackground until a successful unlock clears it.
     */
    private boolean wasBackgrounded;
    /**
     * True when a successful unlock should lead on to the choose-password dialog. It is false
     * while the lock only guards re-entry to the app.
     */
    private boolean unlockPromptPending;
    /**
     * Set just before the app is left on purpose (mail chooser, interstitial), so the next
     * onReturnFromBackground is skipped once instead of locking.
     */
    private boolean skipBackground;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bannerHolder = (RelativeLayout)findViewById(R.id.BannerHolder);
        // The layout must be computed from the display before setupViews, which reads row height
        // and the list and header params from LayoutSizes.
        layoutSizes = LayoutSizes.getInstance();
        display = getWindowManager().getDefaultDisplay();
        layoutSizes.computeLayout(display);
        appSettings = AppSettings.getInstance();
        // Settings are loaded before the getters below read font, colour and paper style.
        appSettings.load(getApplicationContext());
        typeface = appSettings.getFont();
        textColor = appSettings.getFontColor();
        paperStyleIndex = appSettings.getPaperStyle();
        savedFontColorIndex = appSettings.getSavedFontColor();
        // The ad manager reports back through onBannerLoaded. adView may be null, so every later
        // use checks it.
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);
        setupViews();
        // Under an instrumented test the choose-password dialog opens at once. It is a local
        // instance, not the field, so onResume and onDestroy do not dismiss it.
        if (isTestEnvironment()) {
            showInitialDialog();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
        ((MyForegroundListenerApplication)getApplication()).setListener(this);
        // Open choose-password and reset dialogs are closed on resume. If showChooseOnResume is
        // set, the choose-password dialog is reopened below after the theme is applied.
        if (choosePasswordDialog != null && choosePasswordDialog.isShowing()) {
            choosePasswordDialog.dismiss();
        }
        if (resetDialog != null && resetDialog.isShowing()) {
            resetDialog.dismiss();
        }
        // Reapplied on each resume so that font, colour, paper and language changes made in the
        // sub-screens show on return.
        applyTheme();
        if (showChooseOnResume) {
            showChoosePasswordDialog();
            // Cleared after showing so the dialog opens only once per request.
            showChooseOnResume = false;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }
    /**
     * Reads the current settings again and restyles every row. Resource names are built from the
     * indices: savedFontColorIndex 3 gives "btn_settings_list_3" and "bg3", and paperStyleIndex 2
     * gives "paper_2". getIdentifier returns 0 for a missing name, so each index must match an
     * existing drawable.
     */
    private void applyTheme() {
        typeface = appSettings.getFont();
        textColor = appSettings.getFontColor();
        paperStyleIndex = appSettings.getPaperStyle();
        savedFontColorIndex = appSettings.getSavedFontColor();
        // Context.getDrawable exists from API 21 on. Older devices go through
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = this.getDrawable(getResources().getIdentifier("btn_settings_list_" + savedFontColorIndex, "drawable", getPackageName()));
        }
        else {
            buttonBackground = getResources().getDrawable(getResources().getIdentifier("btn_settings_list_" + savedFontColorIndex, "drawable", getPackageName()));
        }
        if (rateAppText != null) {
            rateAppText.setTypeface(typeface);
            rateAppText.setTextColor(textColor);
            // Labels are fetched through AppUtils.getLocalizedString on every call, so a language
            // chosen in LanguageActivity applies when this screen resumes.
            rateAppText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.rate_app_title));
        }
        if (recoveryMailText != null) {
            recoveryMailText.setTypeface(typeface);
            recoveryMailText.setTextColor(textColor);
            recoveryMailText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.recovery_mail_title));
        }
        if (rateAppIcon != null) {
            rateAppIcon.setColorFilter(textColor);
        }
        if (recoveryMailIcon != null) {
            recoveryMailIcon.setColorFilter(textColor);
        }
        if (bugText != null) {
            bugText.setTypeface(typeface);
            bugText.setTextColor(textColor);
            bugText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.bug_title));
        }
        if (bugIcon != null) {
            bugIcon.setColorFilter(textColor);
        }
        if (backupRestoreText != null) {
            backupRestoreText.setTypeface(typeface);
            backupRestoreText.setTextColor(textColor);
            backupRestoreText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.backup_restore_title));
        }
        if (backupRestoreIcon != null) {
            backupRestoreIcon.setColorFilter(textColor);
        }
        if (resetDataText != null) {
            resetDataText.setTypeface(typeface);
            resetDataText.setTextColor(textColor);
            resetDataText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.reset_all_data_title));
        }
        if (resetDataIcon != null) {
            resetDataIcon.setColorFilter(textColor);
        }
        if (passwordText != null) {
            passwordText.setTypeface(typeface);
            passwordText.setTextColor(textColor);
            passwordText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.password_title));
        }
        if (passwordIcon != null) {
            passwordIcon.setColorFilter(textColor);
        }
        if (languageText != null) {
            languageText.setTypeface(typeface);
            languageText.setTextColor(textColor);
            languageText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.language_title));
        }
        if (languageIcon != null) {
            languageIcon.setColorFilter(textColor);
        }
        if (firstDayText != null) {
            firstDayText.setTypeface(typeface);
            firstDayText.setTextColor(textColor);
            firstDayText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.first_day_of_week_title));
        }
        if (firstDayIcon != null) {
            firstDayIcon.setColorFilter(textColor);
        }
        if (paperStyleText != null) {
            paperStyleText.setTypeface(typeface);
            paperStyleText.setTextColor(textColor);
            paperStyleText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.paper_style_title));
        }
        if (paperStyleIcon != null) {
            paperStyleIcon.setColorFilter(textColor);
        }
        if (fontColorText != null) {
            fontColorText.setTypeface(typeface);
            fontColorText.setTextColor(textColor);
            fontColorText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.font_color_title));
        }
        if (fontColorIcon != null) {
            fontColorIcon.setColorFilter(textColor);
        }
        if (fontText != null) {
            fontText.setTypeface(typeface);
            fontText.setTextColor(textColor);
            fontText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.font_title));
        }
        if (fontIcon != null) {
            fontIcon.setColorFilter(textColor);
        }
        if (reminderText != null) {
            reminderText.setTypeface(typeface);
            reminderText.setTextColor(textColor);
            reminderText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.reminders_title));
        }
        if (reminderIcon != null) {
            reminderIcon.setColorFilter(textColor);
        }
        if (titleView != null) {
            titleView.setTypeface(typeface);
            // The title stays white whatever font colour is chosen.
            titleView.setTextColor(Color.WHITE);
            titleView.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.settings_activity_text));
        }
        if (backgroundLayout != null) {
            backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg" + appSettings.getSavedFontColor(), "drawable", getPackageName()));
        }
        if (paperOverlay != null) {
            paperOverlay.setBackgroundResource(getResources().getIdentifier("paper_" + paperStyleIndex, "drawable", getPackageName()));
        }
        // Each row gets its own copy of the background, so rows share no bounds or state.
        if (reminderRow != null) reminderRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (fontRow != null) fontRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (fontColorRow != null) fontColorRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (paperStyleRow != null) paperStyleRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (firstDayRow != null) firstDayRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (languageRow != null) languageRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (passwordRow != null) passwordRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (resetRow != null) resetRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (backupRestoreRow != null) backupRestoreRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (bugRow != null) bugRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (rateAppRow != null) rateAppRow.setBackground(buttonBackground.getConstantState().newDrawable());
        if (recoveryMailRow != null) recoveryMailRow.setBackground(buttonBackground.getConstantState().newDrawable());
    }
    /**
     * Finds and sizes every view, registers clicks, resets the flow flags and styles the screen.
     * The header takes the row height, each icon is a square half that height with a right margin
     * of a third of its width, and the text box is half the header tall. For a row height of 120:
     * header 120, icon 60x60, margin 20, text height 60.
     */
    private void setupViews() {
        wasBackgrounded = false;
        backgroundLayout = (RelativeLayout)findViewById(R.id.background_layout);
        paperOverlay = (RelativeLayout)findViewById(R.id.entry_paper_overlay);
        contentHolder = (RelativeLayout)findViewById(R.id.entry_content_holder);
        contentHolder.setLayoutParams(layoutSizes.getListParams());
        skipBackground = false;
        // Starts true, so the first successful unlock from the password row goes on to the
        // choose-password dialog.
        unlockPromptPending = true;
        calendarHeader = (RelativeLayout)findViewById(R.id.calendar_header);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, layoutSizes.getRowHeight());
        calendarHeader.setLayoutParams(headerParams);
        backButton = (ImageView)findViewById(R.id.entry_back_button);
        backButton.setLayoutParams(layoutSizes.getTopCenterParams());
        backButton.setOnClickListener(this);
        titleView = (TextView)findViewById(R.id.settings_title);
        iconParams = new RelativeLayout.LayoutParams(
                (int) Math.floor(headerParams.height/2.0f), (int) Math.floor(headerParams.height/2.0f));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // Right margin only: 60 / 3.0 = 20, and 61 would also give 20.
        iconParams.setMargins(0, 0, (int) Math.floor(iconParams.width/3.0f), 0);
        textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int) Math.floor(headerParams.height/2.0f));
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        reminderRow = (RelativeLayout)findViewById(R.id.settings_reminder);
        reminderRow.setOnClickListener(this);
        reminderIcon = (ImageView) findViewById(R.id.settings_reminder_icon);
        reminderIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_reminder_icon);
        reminderText = (TextView) findViewById(R.id.settings_reminder_text);
        fontRow = (RelativeLayout)findViewById(R.id.settings_font);
        fontRow.setOnClickListener(this);
        fontIcon = (ImageView) findViewById(R.id.settings_font_icon);
        fontIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_font_icon);
        fontText = (TextView) findViewById(R.id.settings_font_text);
        fontColorRow = (RelativeLayout)findViewById(R.id.settings_font_color);
        fontColorRow.setOnClickListener(this);
        fontColorIcon = (ImageView) findViewById(R.id.settings_font_color_icon);
        fontColorIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_font_color_icon);
        fontColorText = (TextView) findViewById(R.id.settings_font_color_text);
        paperStyleRow = (RelativeLayout)findViewById(R.id.settings_paper_style);
        paperStyleRow.setOnClickListener(this);
        paperStyleIcon = (ImageView) findViewById(R.id.settings_paper_style_icon);
        paperStyleIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_paper_style_icon);
        paperStyleText = (TextView) findViewById(R.id.settings_paper_style_text);
        firstDayRow = (RelativeLayout)findViewById(R.id.settings_first_day_of_week);
        firstDayRow.setOnClickListener(this);
        firstDayIcon = (ImageView) findViewById(R.id.settings_first_day_of_week_icon);
        firstDayIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_first_day_of_week_icon);
        firstDayText = (TextView) findViewById(R.id.settings_first_day_of_week_text);
        languageRow = (RelativeLayout)findViewById(R.id.settings_language);
        languageRow.setOnClickListener(this);
        languageIcon = (ImageView) findViewById(R.id.settings_language_icon);
        languageIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_language_icon);
        languageText = (TextView) findViewById(R.id.settings_language_text);
        passwordRow = (RelativeLayout)findViewById(R.id.settings_password);
        passwordRow.setOnClickListener(this);
        passwordIcon = (ImageView) findViewById(R.id.settings_password_icon);
        passwordIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_password_icon);
        passwordText = (TextView) findViewById(R.id.settings_password_text);
        resetRow = (RelativeLayout)findViewById(R.id.settings_reset_all_data);
        resetRow.setOnClickListener(this);
        resetDataIcon = (ImageView) findViewById(R.id.settings_reset_all_data_icon);
        resetDataIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_reset_all_data_icon);
        resetDataText = (TextView) findViewById(R.id.settings_reset_all_data_text);
        backupRestoreRow = (RelativeLayout)findViewById(R.id.settings_backup_restore);
        backupRestoreRow.setOnClickListener(this);
        backupRestoreIcon = (ImageView) findViewById(R.id.settings_backup_restore_icon);
        backupRestoreIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_backup_restore_icon);
        backupRestoreText = (TextView) findViewById(R.id.settings_backup_restore_text);
        rateAppRow = (RelativeLayout)findViewById(R.id.settings_rate_app);
        rateAppRow.setOnClickListener(this);
        rateAppIcon = (ImageView) findViewById(R.id.settings_rate_app_icon);
        rateAppIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_rate_app_icon);
        rateAppText = (TextView) findViewById(R.id.settings_rate_app_text);
        bugRow = (RelativeLayout)findViewById(R.id.settings_bug);
        bugRow.setOnClickListener(this);
        bugIcon = (ImageView) findViewById(R.id.settings_bug_icon);
        bugIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_bug_icon);
        bugText = (TextView) findViewById(R.id.settings_bug_text);
        recoveryMailRow = (RelativeLayout)findViewById(R.id.settings_recovery_mail);
        recoveryMailRow.setOnClickListener(this);
        recoveryMailIcon = (ImageView) findViewById(R.id.settings_recovery_mail_icon);
        recoveryMailIcon.setLayoutParams(iconParams);
        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.settings_recovery_mail_icon);
        recoveryMailText = (TextView) findViewById(R.id.settings_recovery_mail_text);
        // Both pending actions start cleared, so no unlock result can act on a reset or
        // recovery-mail request from before setup.
        pendingReset = false;
        recoveryMailPending = false;
        showChooseOnResume = false;
        // Runs last because it styles the views found above. Its null checks let it also run
        // safely from onResume.
        applyTheme();
    }
    @Override
    public void onClick(View v) {
        // Routes taps by view id. Plain rows open a screen through startScreen. The password and
        // recovery-mail rows branch on the stored lock type, and any type outside 0 to 3 does
        // nothing.
        switch (v.getId()) {
            case R.id.entry_back_button:
                onBackPressed();
                break;
            case R.id.settings_reminder:
                startScreen(ReminderActivity.class);
                break;
            case R.id.settings_font:
                startScreen(FontActivity.class);
                break;
            case R.id.settings_font_color:
                startScreen(FontColorActivity.class);
                break;
            case R.id.settings_paper_style:
                startScreen(PaperStyleActivity.class);
                break;
            case R.id.settings_first_day_of_week:
                startScreen(FirstDayActivity.class);
                break;
            case R.id.settings_language:
                startScreen(LanguageActivity.class);
                break;
            case R.id.settings_password:
                // With no lock the choose-password dialog opens directly. For types 1 to 3 the
                // unlock result comes back to onUnlockResult, which opens the choose-password
                // dialog only if unlockPromptPending is still true.
                if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 0) {
                    showChoosePasswordDialog();
                }
                else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                    showPinDialog();
                }
                else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                    showPatternDialog();
                }
                else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                    showSafeDialog();
                }
                break;
            case R.id.settings_reset_all_data:
                showResetDialog();
                break;
            case R.id.settings_backup_restore:
                startScreen(GDriveActivity.class);
                break;
            case R.id.settings_rate_app:
                rateApp();
                break;
            case R.id.settings_recovery_mail:
                // Set before the unlock dialog opens. onUnlockResult clears it on the unlock's
                // result. With no lock set, the mail screen opens directly and the flag is cleared.
                recoveryMailPending = true;
                if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 0) {
                    recoveryMailPending = false;
                    startScreen(PasswordRecoveryMailActivity.class);
                } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                    showPinDialog();
                } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                    showPatternDialog();
                } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                    showSafeDialog();
                }
                break;
            case R.id.settings_bug:
                sendBugReport();
                break;
            default:
                break;
        }
    }
    private void showInitialDialog() {
        // Uses a local dialog rather than choosePasswordDialog, so it is not reused or tracked by
        // the field.
        ChoosePasswordDialog choosePasswordDialog = new ChoosePasswordDialog(this, display, this);
        choosePasswordDialog.show();
    }
    /**
     * Reuses a single dialog instance. Its show listener closes and drops the lock dialog that led
     * here, but only the first non-null one in the order PIN, pattern, safe, because of the
     * else-if chain.
     */
    private void showChoosePasswordDialog() {
        if (choosePasswordDialog == null) {
            choosePasswordDialog = new ChoosePasswordDialog(this, display, this);
        }
        // The guard stops a second show of the same dialog, which could also replace its show
        // listener while it is on screen.
        if (!choosePasswordDialog.isShowing()) {
            choosePasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (pinLockDialog != null) {
                        if (pinLockDialog.isShowing()) pinLockDialog.dismiss();
                        pinLockDialog = null;
                    }
                    else if (patternLockDialog != null) {
                        if (patternLockDialog.isShowing()) patternLockDialog.dismiss();
                        patternLockDialog = null;
                    }
                    else if (safeLockDialog != null) {
                        if (safeLockDialog.isShowing()) safeLockDialog.dismiss();
                        safeLockDialog = null;
                    }
                }
            });
            choosePasswordDialog.show();
            // Both refresh calls come after show, so they act on the shown dialog.
            choosePasswordDialog.refreshRecoveryMail();
            choosePasswordDialog.applyTheme();
        }
    }
    /**
     * Creates the PIN dialog once and shows it only if it is not already on screen. The theme is
     * applied after show, each time it opens.
     */
    private void showPinDialog() {
        if (pinLockDialog == null) {
            pinLockDialog = new PinLockDialog(this, display, this);
        }
        if (!pinLockDialog.isShowing()) {
            pinLockDialog.show();
            pinLockDialog.applyTheme();
        }
    }
    private void showPatternDialog() {
        if (patternLockDialog == null) {
            patternLockDialog = new PatternLockDialog(this, display, this);
        }
        if (!patternLockDialog.isShowing()) {
            patternLockDialog.show();
            patternLockDialog.applyTheme();
        }
    }
    /**
     * Same reuse pattern, but the safe dialog is refreshed instead of themed after show.
     */
    private void showSafeDialog() {
        if (safeLockDialog == null) {
            safeLockDialog = new SafeLockDialog(this, display, this);
        }
        if (!safeLockDialog.isShowing()) {
            safeLockDialog.show();
            safeLockDialog.refresh();
        }
    }
    /**
     * Builds the dialog once, with the localized title plus "?". Its typeface and colour are those
     * current at first creation. Id 1000 comes back in onChoice to mark the reset answer.
     */
    private void showResetDialog() {
        if (resetDialog == null) {
            resetDialog = new YesNoDialog(this, this,
                    AppUtils.getLocalizedString(getApplicationContext(), R.string.reset_all_data_title) + "?",
                    typeface, textColor, 1000);
        }
        if (!resetDialog.isShowing()) {
            resetDialog.show();
        }
    }
    /**
     * Destroys the banner, then dismisses and nulls every tracked dialog before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if(adView != null) adView.destroy();
        if(choosePasswordDialog != null) {
            if(choosePasswordDialog.isShowing()) choosePasswordDialog.dismiss();
            choosePasswordDialog = null;
        }
        if(pinLockDialog != null) {
            if(pinLockDialog.isShowing()) pinLockDialog.dismiss();
            pinLockDialog = null;
        }
        if(patternLockDialog != null) {
            if(patternLockDialog.isShowing()) patternLockDialog.dismiss();
            patternLockDialog = null;
        }
        if(safeLockDialog != null) {
            if(safeLockDialog.isShowing()) safeLockDialog.dismiss();
            safeLockDialog = null;
        }
        if(resetDialog != null) {
            if(resetDialog.isShowing()) resetDialog.dismiss();
            resetDialog = null;
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // If the interstitial is shown, the screen stays open until onResult reports the Back
        // action. skipBackground keeps the return from the ad from raising a lock.
        if(AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back),this)) {
            skipBackground = true;
        }
        else {
            // Without an ad, RESULT_OK is returned to the caller and the screen closes with a
            // fade.
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
    }
    /**
     * Opens the given activity with the same fade used on exit.
     */
    private void startScreen(Class<?> c) {
        Intent intent = new Intent(this, c);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    private void sendBugReport() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", AppSettings.TAG + "@gmail.com", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ", bug report");
        // Opening the mail chooser leaves the app. Setting this first stops onReturnFromBackground from
        // raising a lock dialog.
        skipBackground = true;
        startActivity(Intent.createChooser(intent,
                AppUtils.getLocalizedString(getApplicationContext(), R.string.send_email)));
    }
    /**
     * Tries the store app's market: link first. If no activity can handle it, startActivity
     * throws, and the web store link is tried next. A toast is shown only if both fail.
     */
    private void rateApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
            startActivity(intent);
        } catch (Exception e1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName()));
                startActivity(intent);
            } catch (Exception e2) {
                Toast.makeText(getApplicationContext(),
                        AppUtils.getLocalizedString(getApplicationContext(), R.string.rate_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    // Result of any lock dialog (pin, pattern or safe); the pending flags decide what follows.
    @Override
    public void onUnlockResult(boolean success, boolean forgotten) {
        // A cancelled unlock ends a pending reset, so a later unlock can't erase the entries.
        if (!success && !forgotten) pendingReset = false;
        // Entries are erased only on a successful unlock while a reset is pending. onBackPressed
        // then leaves the screen, possibly through an interstitial.
        if (pendingReset && success) {
            EntryStorage.resetEntries(this);
            onBackPressed();
        } else if (recoveryMailPending) {
            recoveryMailPending = false;
            if (success) {
                startScreen(PasswordRecoveryMailActivity.class);
            }
            if (pinLockDialog != null && pinLockDialog.isShowing()) pinLockDialog.dismiss();
            if (patternLockDialog != null && patternLockDialog.isShowing()) patternLockDialog.dismiss();
            if (safeLockDialog != null && safeLockDialog.isShowing()) safeLockDialog.dismiss();
        } else {
            // unlockPromptPending is false after onReturnFromBackground, so an unlock that only re-enters
            // the app does not open the choose-password dialog.
            if (success && unlockPromptPending) {
                showChoosePasswordDialog();
            } else if (!wasBackgrounded) {
                if (pinLockDialog != null && pinLockDialog.isShowing()) {
                    pinLockDialog.dismiss();
                    pinLockDialog = null;
                } else if (patternLockDialog != null && patternLockDialog.isShowing()) {
                    patternLockDialog.dismiss();
                    patternLockDialog = null;
                } else if (safeLockDialog != null && safeLockDialog.isShowing()) {
                    safeLockDialog.dismiss();
                    safeLockDialog = null;
                }
                unlockPromptPending = true;
            } else if (success && wasBackgrounded) {
                wasBackgrounded = false;
                unlockPromptPending = true;
                if (pinLockDialog != null && pinLockDialog.isShowing()) {
                    pinLockDialog.dismiss();
                    pinLockDialog = null;
                } else if (patternLockDialog != null && patternLockDialog.isShowing()) {
                    patternLockDialog.dismiss();
                    patternLockDialog = null;
                } else if (safeLockDialog != null && safeLockDialog.isShowing()) {
                    safeLockDialog.dismiss();
                    safeLockDialog = null;
                }
            }
            // A forgotten result always opens the PIN dialog, whatever the lock type. If it was
            // nulled above, a new one is created.
            if (forgotten) showPinDialog();
        }
    }
    @Override
    public void onChoice(boolean yes, int id) {
        // A No answer, or any id other than resetDialog's 1000, is ignored.
        if (id == 1000 && yes) {
            // With no lock, data is erased at once. Otherwise pendingReset waits for
            // onUnlockResult to confirm an unlock. Unknown types do nothing.
            switch (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0)) {
                case 0:
                    EntryStorage.resetEntries(this);
                    onBackPressed();
                    break;
                case 1:
                    pendingReset = true;
                    showPinDialog();
                    break;
                case 2:
                    pendingReset = true;
                    showPatternDialog();
                    break;
                case 3:
                    pendingReset = true;
                    showSafeDialog();
                    break;
            }
        }
    }
    @Override
    public void onReturnFromBackground() {
        // The skip flag is consumed by this one return, so the next return locks as usual.
        if (skipBackground) {
            skipBackground = false;
        } else {
            // Marks that the next unlock is a re-entry. It clears unlockPromptPending so that
            // unlock does not lead to the choose-password dialog, and ends a pending reset so that
            // unlock does not erase the entries. With lock type 0, nothing is shown.
            wasBackgrounded = true;
            pendingReset = false;
            if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                unlockPromptPending = false;
                showPinDialog();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                unlockPromptPending = false;
                showPatternDialog();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                unlockPromptPending = false;
                showSafeDialog();
            }
        }
    }
    @Override
    public void onRecoveryMailRequested() { showChooseOnResume = true; }
    @Override
    public void onResult(int actionId) {
        // Closes the screen after the interstitial started by onBackPressed. Other action ids are
        // ignored.
        if (actionId==getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
    @Override
    public void onBannerLoaded(boolean success) {
        // Old children are removed before adding, so the banner appears once. A failed load leaves
        // the holder unchanged.
        if(success && adView != null && bannerHolder != null) {
            bannerHolder.removeAllViews();
            bannerHolder.addView(adView);
            bannerHolder.setVisibility(View.VISIBLE);
        }
    }
}
