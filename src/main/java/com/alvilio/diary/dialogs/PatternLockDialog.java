/*
 * Shows a full-screen, non-cancelable unlock dialog that checks a drawn pattern against the one
 * stored under KEY_PASSWORD_PATTERN and reports the result through PatternCallback. onCreate binds
 * the views, puts MyPatternLayout into check mode with the stored pattern, and registers this
 * dialog as its PatternListener, so onMatch and onMismatch decide the outcome. applyTheme reloads
 * the theme values and the stored pattern and fills the title and recovery texts. The dialog
 * dismisses itself only when inflating the layout fails; after a result, the callback receiver
 * decides what happens next.
 */
package com.alvilio.diary.dialogs;

import android.app.Dialog;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.pattern.MyPatternLayout;
import com.alvilio.diary.pattern.PatternListener;
import com.tupe.my.baby.diary.R;

public class PatternLockDialog extends Dialog implements View.OnClickListener, PatternListener {
    /**
     * pass is true only from onMatch; recoverPressed is true only after a recovery mail returned a
     * non-empty result.
     */
    private PatternCallback callback;
    private Context context;
    private RelativeLayout backgroundLayout;
    /**
     * Its background is the drawable named "paper_" plus the paper style, set in applyTheme.
     */
    RelativeLayout paperOverlay;
    RelativeLayout contentHolder;
    com.alvilio.diary.helpers.LayoutSizes screenHelper;
    private com.alvilio.diary.helpers.AppSettings themeHelper;
    private Typeface typeface;
    private int textColor, paperColor;
    private TextView cancelText, title, okText, resetText, forgotPasswordText;
    private MyPatternLayout patternLayout;
    /**
     * Played on the title whenever a drawn pattern does not match.
     */
    private Animation wiggleAnimation;

    public interface PatternCallback {
        void onUnlockResult(boolean pass, boolean recoverPressed);
    }

    /**
     * Only stores references and reads theme values; the views do not exist until onCreate.
     */
    public PatternLockDialog(Context ctx, Display display, PatternCallback patternCallback) {
        super(ctx);
        this.context = ctx;
        this.callback = patternCallback;
        // Get screen sizes
        screenHelper = com.alvilio.diary.helpers.LayoutSizes.getInstance();
        screenHelper.computeLayout(display);

        // Get theme settings
        themeHelper = com.alvilio.diary.helpers.AppSettings.getInstance();
        typeface = themeHelper.getFont();
        textColor = themeHelper.getFontColor();
        // Holds the paper style value, which names the paper drawable, not a color.
        paperColor = themeHelper.getPaperStyle();
    }

    /**
     * Refreshes fonts, colors and texts on whichever views are bound, and reloads the pattern to
     * check against.
     */
    public void applyTheme() {
        // Get theme settings
        typeface = themeHelper.getFont();
        textColor = themeHelper.getFontColor();
        paperColor = themeHelper.getPaperStyle();

        if (backgroundLayout != null)
            backgroundLayout.setBackgroundResource(context.getResources().getIdentifier("bg" + themeHelper.getSavedFontColor(), "drawable", context.getPackageName()));
        if (paperOverlay != null)
            paperOverlay.setBackgroundResource(context.getResources().getIdentifier("paper_" + paperColor, "drawable", context.getPackageName()));
        if (title != null) {
            title.setTypeface(typeface);
            title.setTextColor(Color.WHITE);
            title.setText(AppUtils.getLocalizedString(context, R.string.draw_pattern));
        }
        if (cancelText != null) {
            cancelText.setTypeface(typeface);
            cancelText.setTextColor(textColor);
            cancelText.setText(AppUtils.getLocalizedString(context, R.string.cancel));
        }
        if (patternLayout != null) {
            // Read again on every show, so a pattern set since the dialog was built is checked.
            patternLayout.setPattern(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("KEY_PASSWORD_PATTERN", "1236"));
            patternLayout.setColor(textColor);
            // Set only here, not in onCreate, so the pattern view keeps its layout alpha until
            // applyTheme runs.
            patternLayout.setAlpha(120);
            patternLayout.setColorTheme(textColor);
        }
        // The recovery link text and the title text are filled only by applyTheme; onCreate just
        // binds these views.
        if (forgotPasswordText != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                forgotPasswordText.setText(Html.fromHtml(AppUtils.getLocalizedString(context, R.string.forgot_password), Html.FROM_HTML_MODE_LEGACY));
            else
                forgotPasswordText.setText(Html.fromHtml(AppUtils.getLocalizedString(context, R.string.forgot_password)));
            forgotPasswordText.setTextColor(textColor);
            forgotPasswordText.setTypeface(typeface);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If inflating the layout fails, including on OutOfMemoryError, the dialog dismisses
        // itself and stops here, before the views are looked up.
        try {
            setContentView(R.layout.dialog_pattern_lock);
        } catch (Exception | OutOfMemoryError e) {
            dismiss();
            return;
        }
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        setCancelable(false);
        // The size is applied after the content is set so the dialog fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
        paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);
        contentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
        // Sized from the LayoutSizes values computed for the display in the constructor.
        contentHolder.setLayoutParams(screenHelper.getListParams());

        title = (TextView) findViewById(R.id.set_pin_title);
        // Only the cancel text and the forgot link get listeners; the notify, ok and reset views
        // are hidden.
        findViewById(R.id.txtNotify).setVisibility(View.GONE);

        cancelText = (TextView) findViewById(R.id.cancel_pattern_text);
        cancelText.setOnClickListener(this);

        okText = (TextView) findViewById(R.id.ok_pattern_text);
        resetText = (TextView) findViewById(R.id.reset_pattern_text);

        okText.setVisibility(View.GONE);
        resetText.setVisibility(View.GONE);

        patternLayout = (MyPatternLayout) findViewById(R.id.my_pattern_lock);
        patternLayout.setListener(this);
        // In check mode the layout compares the drawn pattern with the one set next and answers
        // through onMatch or onMismatch.
        patternLayout.enterCheckMode();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The string literal is the value used when no pattern has been stored under the key.
        patternLayout.setPattern(prefs.getString("KEY_PASSWORD_PATTERN", "1236"));
        patternLayout.setColor(textColor);

        // Loaded once and reused on every mismatch.
        wiggleAnimation = AnimationUtils.loadAnimation(context, R.anim.wiggle_anim);

        forgotPasswordText = (TextView) findViewById(R.id.forgot_password);
        forgotPasswordText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_pattern_text:
                // Cancel reports a failed unlock with no recovery; the dialog stays shown until
                // the receiver closes it.
                callback.onUnlockResult(false, false);
                break;
            case R.id.forgot_password:
                // Recovery
                if (AppUtils.getConnectionType(context) != 0) {
                    String newPin = AppUtils.sendRecoveryMail(context);
                    // An empty result sends no callback, so the user stays on this dialog; any
                    // other result reports a recovery instead of an unlock.
                    if (!newPin.equals("")) {
                        callback.onUnlockResult(false, true);
                    }
                } else
                    Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.no_internet), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Left empty; the outcome arrives only through onMatch and onMismatch.
     */
    @Override
    public void onPatternEntered(String pattern) {
    }

    @Override
    public void onMatch() {
        // Reports success without dismissing; closing is up to the callback receiver.
        callback.onUnlockResult(true, false);
    }

    @Override
    public void onMismatch() {
        // Only the title wiggles; the layout stays in check mode for the next attempt.
        title.startAnimation(wiggleAnimation);
    }
}
