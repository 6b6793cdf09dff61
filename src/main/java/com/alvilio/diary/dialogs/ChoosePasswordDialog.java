/*
 * Shows a full-screen dialog where the user picks a lock method (PIN, pattern or safe), skips
 * locking, or opens the recovery-mail screen. The constructor reads layout sizes and theme values
 * from two singletons. onCreate binds the views, reads the stored recovery mail from the
 * package-named SharedPreferences, and routes every tappable view to the single onClick.
 * applyTheme and refreshRecoveryMail can be called again later to repaint texts and colors. Both
 * skip any view that is still null, so before onCreate they change nothing on screen. Picking a
 * method clears KEY_FIRST_TIME and starts the matching activity. The recovery-mail link first
 * notifies the RecoveryMailListener.
 */
package com.alvilio.diary.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilio.diary.activities.PasswordRecoveryMailActivity;
import com.alvilio.diary.activities.PatternSetActivity;
import com.alvilio.diary.activities.PinSetActivity;
import com.alvilio.diary.activities.SafeSetActivity;
import com.alvilio.diary.helpers.AppUtils;
import com.tupe.my.baby.diary.R;

/**
 * Dialog that handles every click itself, switching on the view id in onClick.
 */
public class ChoosePasswordDialog extends Dialog implements View.OnClickListener {

    /**
     * Must be an Activity, because onClick casts it to call overridePendingTransition after each
     * startActivity.
     */
    private Context context;
    private RelativeLayout backgroundLayout;
    /**
     * Bound in onCreate and null until then; the null checks in applyTheme and refreshRecoveryMail
     * depend on that.
     */
    private TextView skipText, chooseTitle, pinOptionText, patternOptionText, safeOptionText, recoveryMailText;
    ImageView backButton;

    private com.alvilio.diary.helpers.LayoutSizes screenHelper;
    private com.alvilio.diary.helpers.AppSettings themeHelper;
    private Typeface typeface;
    /**
     * backgroundId is filled from getSavedFontColor, but the background drawable is always
     * resolved again by the name "bg" plus that value rather than read from this field.
     */
    private int textColor, backgroundId;
    /**
     * Set in onCreate; before that, refreshRecoveryMail keeps whatever recoveryMail already holds.
     */
    SharedPreferences prefs;
    /**
     * An empty string means no recovery mail is stored, and it selects the no_recovery_mail text
     * over the recovery_mail text.
     */
    String recoveryMail;
    /**
     * Called before PasswordRecoveryMailActivity is started, so the host learns of the request
     * first.
     */
    RecoveryMailListener listener;


    /**
     * Touches no views; computeLayout(display) has to run here because onCreate sizes the back
     * button from getLeftMiddleParams.
     */
    public ChoosePasswordDialog(Context ctx, Display display, RecoveryMailListener recoveryMailListener) {
        super(ctx);
        this.context = ctx;
        this.listener = recoveryMailListener;

        // Get screen sizes
        screenHelper = com.alvilio.diary.helpers.LayoutSizes.getInstance();
        // Recomputes the shared LayoutSizes for this display; every dialog built with a display
        // does the same on the singleton.
        screenHelper.computeLayout(display);

        // Get theme settings
        themeHelper = com.alvilio.diary.helpers.AppSettings.getInstance();
        typeface = themeHelper.getFont();
        textColor = themeHelper.getFontColor();
        backgroundId = themeHelper.getSavedFontColor();
    }

    /**
     * Rereads the mail from prefs once onCreate has set them, then rewrites the underlined link,
     * so a mail saved on another screen shows up without rebuilding the dialog.
     */
    public void refreshRecoveryMail() {
        if (prefs != null) {
            // The empty default makes a missing key behave exactly like a cleared mail.
            recoveryMail = prefs.getString("KEY_RECOVERY_MAIL", "");
        }
        if (recoveryMailText != null) {
            if (recoveryMail.equals("")) {
                // From API 24 (N) fromHtml takes a mode flag, while older versions use the
                // one-argument form; in both branches the localized text is wrapped in u tags so
                // it renders underlined.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    recoveryMailText.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedString(context, R.string.no_recovery_mail) + "</u>", Html.FROM_HTML_MODE_LEGACY));
                else
                    recoveryMailText.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedString(context, R.string.no_recovery_mail) + "</u>"));
            } else {
                // The stored mail is passed as the format argument of the recovery_mail string, so
                // the link shows the actual address.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    recoveryMailText.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedStringWithArg(context, R.string.recovery_mail, recoveryMail) + "</u>", Html.FROM_HTML_MODE_LEGACY));
                else
                    recoveryMailText.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedStringWithArg(context, R.string.recovery_mail, recoveryMail) + "</u>"));
            }
        }
    }
    /**
     * Rereads font and color from AppSettings and reapplies them to the bound views. Unlike
     * onCreate, it leaves the title and option colors alone, gives only the skip text the theme
     * color, and forces the recovery link white and visible. It does not reread the mail from
     * prefs; refreshRecoveryMail does that.
     */
    public void applyTheme() {
        // Get theme settings
        typeface = themeHelper.getFont();
        textColor = themeHelper.getFontColor();
        backgroundId = themeHelper.getSavedFontColor();

        // The drawable is looked up by the name "bg" plus the saved font color; getIdentifier
        // returns 0 when no such drawable exists, and setBackgroundResource(0) removes the
        // background.
        if (backgroundLayout != null)
            backgroundLayout.setBackgroundResource(context.getResources().getIdentifier("bg" + themeHelper.getSavedFontColor(), "drawable", context.getPackageName()));
        if (skipText != null) {
            skipText.setText(AppUtils.getLocalizedString(context, R.string.no_password));
            skipText.setTypeface(typeface);
            skipText.setTextColor(textColor);
        }
        if (chooseTitle != null) {
            chooseTitle.setText(AppUtils.getLocalizedString(context, R.string.choose_password));
            chooseTitle.setTypeface(typeface);
        }
        if (pinOptionText != null) {
            pinOptionText.setText(AppUtils.getLocalizedString(context, R.string.password_choice_pin));
            pinOptionText.setTypeface(typeface);
        }
        if (patternOptionText != null) {
            patternOptionText.setText(AppUtils.getLocalizedString(context, R.string.password_choice_pattern));
            patternOptionText.setTypeface(typeface);
        }
        if (safeOptionText != null) {
            safeOptionText.setText(AppUtils.getLocalizedString(context, R.string.password_choice_safe));
            safeOptionText.setTypeface(typeface);
        }
        if (recoveryMailText != null) {
            // recoveryMail is non-null here because onCreate reads it before recoveryMailText is
            // bound.
            if (recoveryMail.equals("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    recoveryMailText.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedString(context, R.string.no_recovery_mail) + "</u>", Html.FROM_HTML_MODE_LEGACY));
                else
                    recoveryMailText.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedString(context, R.string.no_recovery_mail) + "</u>"));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    recoveryMailText.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedStringWithArg(context, R.string.recovery_mail, recoveryMail) + "</u>", Html.FROM_HTML_MODE_LEGACY));
                else
                    recoveryMailText.setText(Html.fromHtml("<u>" + AppUtils.getLocalizedStringWithArg(context, R.string.recovery_mail, recoveryMail) + "</u>"));
            }
            recoveryMailText.setTypeface(typeface);
            recoveryMailText.setTextColor(Color.WHITE);
            recoveryMailText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or Android throws when the window feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_choose_password);
        try {
            // A transparent window lets the layout's own themed background fill the screen; a null
            // window is only logged.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // With cancel disabled, the base back handling does not close the dialog, so the
        // onBackPressed override below is what dismisses it.
        setCancelable(false);
        // Applied after setContentView so the dialog covers the whole screen instead of wrapping
        // its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The preference file is named after the package, the same file the lock dialogs read
        // their stored PIN and pattern from.
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Read before recoveryMailText is bound, which the unguarded equals in applyTheme relies
        // on.
        recoveryMail = prefs.getString("KEY_RECOVERY_MAIL", "");

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
        backgroundLayout.setBackgroundResource(context.getResources().getIdentifier("bg" + themeHelper.getSavedFontColor(), "drawable", context.getPackageName()));

        chooseTitle = (TextView) findViewById(R.id.choose_password_text);
        chooseTitle.setText(AppUtils.getLocalizedString(context, R.string.choose_password));
        chooseTitle.setTypeface(typeface);
        // onCreate paints the title and option texts white, while the skip text below takes the
        // theme font color.
        chooseTitle.setTextColor(Color.WHITE);

        pinOptionText = (TextView) findViewById(R.id.btn_choise_pin_text);
        pinOptionText.setText(AppUtils.getLocalizedString(context, R.string.password_choice_pin));
        pinOptionText.setTypeface(typeface);
        pinOptionText.setTextColor(Color.WHITE);

        patternOptionText = (TextView) findViewById(R.id.btn_choise_pattern_text);
        patternOptionText.setText(AppUtils.getLocalizedString(context, R.string.password_choice_pattern));
        patternOptionText.setTypeface(typeface);
        patternOptionText.setTextColor(Color.WHITE);

        safeOptionText = (TextView) findViewById(R.id.btn_choise_safe_text);
        safeOptionText.setText(AppUtils.getLocalizedString(context, R.string.password_choice_safe));
        safeOptionText.setTypeface(typeface);
        safeOptionText.setTextColor(Color.WHITE);

        skipText = (TextView) findViewById(R.id.choose_password_skip);
        skipText.setText(AppUtils.getLocalizedString(context, R.string.no_password));
        skipText.setTypeface(typeface);
        skipText.setTextColor(textColor);
        // The skip text acts as a button; onClick treats it as choosing no password.
        skipText.setOnClickListener(this);

        // The option icons are kept only as locals, since nothing but their click wiring is
        // needed.
        ImageView pinButton = (ImageView) findViewById(R.id.btn_choise_pin);
        pinButton.setOnClickListener(this);
        ImageView patternButton = (ImageView) findViewById(R.id.btn_choise_pattern);
        patternButton.setOnClickListener(this);
        ImageView safeButton = (ImageView) findViewById(R.id.btn_choise_safe);
        safeButton.setOnClickListener(this);

        // No text is set here; the link keeps its layout text until applyTheme or
        // refreshRecoveryMail runs.
        recoveryMailText = (TextView) findViewById(R.id.recovery_mail_text);
        recoveryMailText.setOnClickListener(this);
        recoveryMailText.setVisibility(View.VISIBLE);

        /**
         * button setting
         */
        backButton = (ImageView) findViewById(R.id.entry_back_button);
        // Setting back button params
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(screenHelper.getLeftMiddleParams().width, screenHelper.getLeftMiddleParams().height);
        // Pins the back button to the top-left corner, sized from the shared LayoutSizes.
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        // Offsets the button by half its own size from that corner; for example, 80 by 60 gives
        // margins of 40 left and 30 top, and an odd 81 floors to 40.
        p.setMargins((int) Math.floor(p.width / 2.0F), (int) Math.floor(p.height / 2.0F), 0, 0);
        backButton.setLayoutParams(p);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Closes without touching any preference, so the first-time flag stays as it was.
            case R.id.entry_back_button:
                dismiss();
                break;
            case R.id.btn_choise_pattern:
                Intent patternIntent = new Intent(context, PatternSetActivity.class);
                // KEY_FIRST_TIME is cleared before the setup activity starts; the dialog itself is
                // not dismissed here and stays underneath.
                prefs.edit().putBoolean("KEY_FIRST_TIME", false).apply();
                context.startActivity(patternIntent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_choise_pin:
                Intent pinIntent = new Intent(context, PinSetActivity.class);
                prefs.edit().putBoolean("KEY_FIRST_TIME", false).apply();
                context.startActivity(pinIntent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_choise_safe:
                Intent safeIntent = new Intent(context, SafeSetActivity.class);
                prefs.edit().putBoolean("KEY_FIRST_TIME", false).apply();
                context.startActivity(safeIntent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            // Skipping shows a toast, clears the first-time flag, stores password type 0, and is
            // the only option that also closes the dialog.
            case R.id.choose_password_skip:
                Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.first_time_later), Toast.LENGTH_SHORT).show();
                prefs.edit().putBoolean("KEY_FIRST_TIME", false).apply();
                prefs.edit().putInt("KEY_PASSWORD_TYPE", 0).apply();
                dismiss();
                break;
            case R.id.recovery_mail_text:
                // The listener runs before the recovery activity starts; the dialog stays open, so
                // refreshRecoveryMail can update the link when the user comes back.
                listener.onRecoveryMailRequested();
                Intent recoveryIntent = new Intent(context, PasswordRecoveryMailActivity.class);
                context.startActivity(recoveryIntent);
                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        // Because the dialog is not cancelable, the base call does not close it, and the explicit
        // dismiss does.
        super.onBackPressed();
        dismiss();
    }

    /**
     * Implemented by the host to react when the user asks to set a recovery mail.
     */
    public interface RecoveryMailListener {
        void onRecoveryMailRequested();
    }
}
