/*
 * Shows a full-screen four-digit PIN unlock dialog. onCreate binds the keypad, the four dot views
 * and the recovery link and routes every tap to onClick. applyTheme must follow onCreate and come
 * before any entry, because it loads storedPin from prefs and calls clearPin, which starts a fresh
 * empty entry. Each digit is appended to enteredPin and fills one dot. At four digits the entry is
 * compared with storedPin: a match reports success through PinCallback, and anything else resets
 * the entry and wiggles the dots. Cancel is visible only while the entry is empty; backspace is
 * visible only while it is not.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilio.diary.helpers.AppUtils;
import com.tupe.my.baby.diary.R;

/**
 * Keeps the typed PIN only in enteredPin and compares it against storedPin in memory.
 */
public class PinLockDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private PinCallback callback;
    private com.alvilio.diary.helpers.LayoutSizes screenHelper;
    private com.alvilio.diary.helpers.AppSettings themeHelper;
    private Typeface typeface;
    private int textColor, paperColor;
    private RelativeLayout backgroundLayout;
    private RelativeLayout contentHolder;
    private RelativeLayout paperOverlay;
    private TextView title, forgotPasswordText;
    private ImageView
            button1,
            button2,
            button3,
            button4,
            button5,
            button6,
            button7,
            button8,
            button9,
            button0,
            backspaceButton,
            cancelButton;
    /**
     * Dot i is filled while enteredPin has more than i characters; the array length is what limits
     * entry to four digits.
     */
    private ImageView[] pinDots;
    private LinearLayout pinsHolder;
    /**
     * Reset to an empty string by clearPin, so applyTheme has to run before the first digit.
     */
    private String enteredPin;
    /**
     * Loaded in applyTheme and overwritten in memory by a successful recovery.
     */
    private String storedPin;
    private Animation wiggleAnimation;

    public interface PinCallback {
        void onUnlockResult(boolean pass, boolean recoverPressed);
    }

    /**
     * Only stores references and theme values; the stored PIN is not read until applyTheme.
     */
    public PinLockDialog(Context ctx, Display display, PinCallback pinCallback) {
        super(ctx);
        this.context = ctx;
        this.callback = pinCallback;

        // Screen dimensions
        screenHelper = com.alvilio.diary.helpers.LayoutSizes.getInstance();
        screenHelper.computeLayout(display);

        // Theme settings
        themeHelper = com.alvilio.diary.helpers.AppSettings.getInstance();
        typeface = themeHelper.getFont();
        textColor = themeHelper.getFontColor();
        paperColor = themeHelper.getPaperStyle();
    }

    /**
     * Updates themes and the stored PIN, then resets the entry, so calling it while the user is
     * typing discards the partial PIN.
     */
    public void applyTheme() {
        // Update themes on change
        typeface = themeHelper.getFont();
        textColor = themeHelper.getFontColor();
        paperColor = themeHelper.getPaperStyle();

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Read again on every call, so a PIN changed elsewhere takes effect the next time
        // applyTheme runs; the literal is the value used when the key is absent.
        storedPin = prefs.getString("KEY_PASSWORD_PIN", "0000");

        if (backgroundLayout != null)
            backgroundLayout.setBackgroundResource(context.getResources().getIdentifier("bg" + themeHelper.getSavedFontColor(), "drawable", context.getPackageName()));

        if (paperOverlay != null) {
            // If setting the paper drawable throws, including OutOfMemoryError, the overlay falls
            // back to plain white.
            try {
                paperOverlay.setBackgroundResource(context.getResources().getIdentifier("paper_" + paperColor, "drawable", context.getPackageName()));
            } catch (Exception | OutOfMemoryError e) {
                paperOverlay.setBackgroundColor(Color.WHITE);
            }
        }

        if (title != null) {
            title.setText(AppUtils.getLocalizedString(context, R.string.enter_password));
            title.setTypeface(typeface);
            title.setTextColor(Color.WHITE);
        }

        // Update colors of buttons
        if (button1 != null)
            button1.setColorFilter(textColor);
        if (button2 != null)
            button2.setColorFilter(textColor);
        if (button3 != null)
            button3.setColorFilter(textColor);
        if (button4 != null)
            button4.setColorFilter(textColor);
        if (button5 != null)
            button5.setColorFilter(textColor);
        if (button6 != null)
            button6.setColorFilter(textColor);
        if (button7 != null)
            button7.setColorFilter(textColor);
        if (button8 != null)
            button8.setColorFilter(textColor);
        if (button9 != null)
            button9.setColorFilter(textColor);
        if (button0 != null)
            button0.setColorFilter(textColor);
        if (backspaceButton != null)
            backspaceButton.setColorFilter(textColor);
        if (cancelButton != null)
            cancelButton.setColorFilter(textColor);
        // Each dot is tinted separately, so full and empty dots both follow the font color.
        if (pinDots != null) {
            for (ImageView pin : pinDots) {
                if (pin != null)
                    pin.setColorFilter(textColor);
            }
        }

        // Text for recovery
        if (forgotPasswordText != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                forgotPasswordText.setText(Html.fromHtml(AppUtils.getLocalizedString(context, R.string.forgot_password), Html.FROM_HTML_MODE_LEGACY));
            else
                forgotPasswordText.setText(Html.fromHtml(AppUtils.getLocalizedString(context, R.string.forgot_password)));
            forgotPasswordText.setTextColor(textColor);
            forgotPasswordText.setTypeface(typeface);
        }

        // clearPin uses pinDots and the keypad views without null checks, so this call requires
        // onCreate to have run.
        clearPin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is set after the title feature is requested and before the window is resized,
        // matching the order the other dialogs use.
        setContentView(R.layout.dialog_pin_lock);
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Get views
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
        paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);
        contentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
        // Sized from the LayoutSizes values computed for the display in the constructor.
        contentHolder.setLayoutParams(screenHelper.getListParams());
        title = (TextView) findViewById(R.id.set_pin_title);
        // This holder is hidden in the unlock dialog.
        findViewById(R.id.traka_holder).setVisibility(View.GONE);

        // Get the pad buttons
        button1 = (ImageView) findViewById(R.id.pin_btn_1);
        button2 = (ImageView) findViewById(R.id.pin_btn_2);
        button3 = (ImageView) findViewById(R.id.pin_btn_3);
        button4 = (ImageView) findViewById(R.id.pin_btn_4);
        button5 = (ImageView) findViewById(R.id.pin_btn_5);
        button6 = (ImageView) findViewById(R.id.pin_btn_6);
        button7 = (ImageView) findViewById(R.id.pin_btn_7);
        button8 = (ImageView) findViewById(R.id.pin_btn_8);
        button9 = (ImageView) findViewById(R.id.pin_btn_9);
        button0 = (ImageView) findViewById(R.id.pin_btn_0);
        backspaceButton = (ImageView) findViewById(R.id.pin_btn_backspace);
        cancelButton = (ImageView) findViewById(R.id.pin_btn_cancel);

        // Add event listeners to touches
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        button0.setOnClickListener(this);
        backspaceButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Get the 4 pins
        pinDots = new ImageView[4];
        pinDots[0] = (ImageView) findViewById(R.id.pin_1);
        pinDots[1] = (ImageView) findViewById(R.id.pin_2);
        pinDots[2] = (ImageView) findViewById(R.id.pin_3);
        pinDots[3] = (ImageView) findViewById(R.id.pin_4);

        pinsHolder = (LinearLayout) findViewById(R.id.pins_holder);

        wiggleAnimation = AnimationUtils.loadAnimation(context, R.anim.wiggle_anim);

        forgotPasswordText = (TextView) findViewById(R.id.forgot_password);
        forgotPasswordText.setOnClickListener(this);
    }

    /**
     * Empties the entry, blanks all dots, and shows cancel in place of backspace.
     */
    private void clearPin() {
        enteredPin = "";
        for (ImageView pin : pinDots) {
            pin.setImageResource(R.drawable.pin_empty);
        }
        backspaceButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Example: with "12" entered, pressing 3 gives "123" and fills dot index 2; pressing 4 gives
     * "1234", which is then compared with storedPin.
     */
    private void appendDigit(int digit) {
        try {
            enteredPin = enteredPin + String.valueOf(digit);
            // The length after appending picks the dot, so a length past four throws, and the
            // catch below resets the entry.
            pinDots[enteredPin.length() - 1].setImageResource(R.drawable.pin_full);
            backspaceButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);

            // Only a full four-digit entry is compared; shorter entries just wait for more digits.
            if (enteredPin.length() == 4) {
                if (enteredPin.equalsIgnoreCase(storedPin)) {
                    System.gc();
                    callback.onUnlockResult(true, false);
                } else {
                    // The entry is cleared before the wiggle, so the user starts again from an
                    // empty PIN.
                    clearPin();
                    pinsHolder.startAnimation(wiggleAnimation);
                }
            }
        } catch (Throwable e) {
            clearPin();
            pinsHolder.startAnimation(wiggleAnimation);
        }
    }

    /**
     * Example: "123" empties dot index 2 and becomes "12"; from "1" it becomes empty, and cancel
     * replaces backspace.
     */
    private void deleteLastDigit() {
        try {
            if (enteredPin.length() > 0) {
                pinDots[enteredPin.length() - 1].setImageResource(R.drawable.pin_empty);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);

                if (enteredPin.length() == 0) {
                    backspaceButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                }
            } else {
                // With nothing to delete, it only makes sure cancel is shown.
                backspaceButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            clearPin();
            pinsHolder.startAnimation(wiggleAnimation);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pin_btn_1:
                appendDigit(1);
                break;
            case R.id.pin_btn_2:
                appendDigit(2);
                break;
            case R.id.pin_btn_3:
                appendDigit(3);
                break;
            case R.id.pin_btn_4:
                appendDigit(4);
                break;
            case R.id.pin_btn_5:
                appendDigit(5);
                break;
            case R.id.pin_btn_6:
                appendDigit(6);
                break;
            case R.id.pin_btn_7:
                appendDigit(7);
                break;
            case R.id.pin_btn_8:
                appendDigit(8);
                break;
            case R.id.pin_btn_9:
                appendDigit(9);
                break;
            case R.id.pin_btn_0:
                appendDigit(0);
                break;
            case R.id.pin_btn_backspace:
                deleteLastDigit();
                break;
            case R.id.pin_btn_cancel:
                // Cancel clears the entry before reporting failure; the dialog is not dismissed
                // here.
                clearPin();
                System.gc();
                callback.onUnlockResult(false, false);
                break;
            case R.id.forgot_password:
                // A connection type of 0 shows the no-internet toast and sends nothing.
                if (AppUtils.getConnectionType(context) != 0) {
                    String newPin = AppUtils.sendRecoveryMail(context);
                    if (!newPin.equals("")) {
                        // The returned value replaces storedPin only in memory; no callback fires,
                        // the user enters it on this keypad, and the next applyTheme rereads
                        // KEY_PASSWORD_PIN from prefs.
                        storedPin = newPin;
                    }
                } else
                    Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.no_internet), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
