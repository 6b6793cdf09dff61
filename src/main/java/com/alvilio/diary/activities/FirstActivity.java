/*
 * Launch screen that covers itself with a loading overlay while the ad manager loads a start
 * interstitial, then either shows that ad or fades the overlay out and, on a first run, opens the
 * password-choosing dialog. Three callbacks can end the wait: onLoaded from the ad manager, the
 * countdown's onFinish, and onResult with the Start id after the start ad closes; each rereads
 * KEY_FIRST_TIME from the prefs opened in onCreate. The start and settings buttons store their
 * target in nextIntent and may first show a PIN, pattern or safe lock dialog, whose onUnlockResult
 * launches that intent on success. A native ad delivered by the manager is inflated into its
 * holder, and the previous ad is destroyed.
 */
package com.alvilio.diary.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.alvilio.diary.dialogs.ChoosePasswordDialog;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.ui.CountdownTimer;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class FirstActivity extends Activity implements View.OnClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, AlvilioAdManager.NativeAdListener, AlvilioAdManager.AdResultListener, AlvilioAdManager.AdLoadListener {

    TextView startButton;
    TextView settingsButton;
    RelativeLayout loadingHolder;
    AVLoadingIndicatorView loadingIndicator;
    CountdownTimer loadingCountdown;
    AppSettings fontSettings;
    Typeface typeface;
    LayoutSizes layoutHelper;
    SharedPreferences prefs;
    /**
     * Cached copy of KEY_FIRST_TIME; every path that ends the loading wait rereads the preference
     * before deciding on the first-run dialog.
     */
    boolean firstTime = true;
    /**
     * Set true when the countdown starts and false when the wait ends in onLoaded or in the
     * countdown's onFinish.
     */
    boolean loading = true;
    /**
     * Set once onPause has paused a live countdown, so onResume resumes only a timer that was
     * paused; nothing here resets it to false.
     */
    boolean wasPaused = false;
    boolean resumed = true;
    PinLockDialog pinLockDialog;
    PatternLockDialog patternLockDialog;
    SafeLockDialog safeLockDialog;
    /**
     * Destination chosen by onClick, kept in a field because the lock dialogs answer later through
     * onUnlockResult, which launches it.
     */
    Intent nextIntent;
    /**
     * The native ad currently shown, destroyed when a newer one arrives in onNativeLoaded and in
     * onDestroy.
     */
    UnifiedNativeAd nativeAd = null;
    RelativeLayout nativeAdHolder;
    ImageLoader imageLoader;
    Display display;
    ChoosePasswordDialog firstTimeDialog;

    ImageView logoImage;
    ImageView loadingLogo;


    /**
     * Detects an Espresso test run by looking up the Espresso class by name and caching the answer
     * in espressoFlag; synchronized so two first calls cannot both pass the null check, and later
     * calls return the cached value with no class lookup.
     */
    public static synchronized boolean isEspressoPresent() {
        if (espressoFlag == null) {
            boolean espressoPresent;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                espressoPresent = true;
            } catch (ClassNotFoundException cnf) {
                espressoPresent = false;
            }

            espressoFlag = new AtomicBoolean(espressoPresent);
        }

        return espressoFlag.get();
    }

    /**
     * Null until the first isEspressoPresent call, then holds the result of that single class
     * lookup.
     */
    private static AtomicBoolean espressoFlag;

    /**
     * Starts the fallback timer that ends the loading wait if the ad manager never reports; it
     * must run after setContentView for the view lookups and after loadPreferences because
     * onFinish reads prefs.
     */
    private void initLoadingCountdown() {
        loading = true;
        loadingHolder = (RelativeLayout) findViewById(R.id.loading_holder);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);

        // Under Espresso the overlay is hidden at once so tests can reach the buttons, while the
        // countdown still runs.
        if (isEspressoPresent()) {
            loadingHolder.setVisibility(View.GONE);
        }

        // onTick is empty, so the 1000 ms tick does no work and only the 10000 ms deadline in
        // onFinish matters.
        loadingCountdown = new CountdownTimer(10000, 1000) {  // gives the start interstitial up to 10 s to load

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.v("START_TEST", "counter finished");
                loadingIndicator.hide();
                loading = false;
                // When the start interstitial is shown, the overlay stays and the first-run check
                // is left to onResult with the Start id; otherwise the overlay fades to alpha 0
                // over 500 ms and is removed from layout when the animation ends.
                if (!AlvilioAdManager.getInstance().showStartInterstitial(FirstActivity.this)) {
                    loadingHolder.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            loadingHolder.setVisibility(View.GONE);
                        }
                    });


                    // Dropping the reference keeps onPause and onResume from pausing or resuming a
                    // timer that has already finished.
                    if (loadingCountdown != null) {
                        loadingCountdown = null;
                    }

                    // On a first run the password-choosing dialog opens; on a later run a
                    // first-run dialog left showing from an earlier call is dismissed.
                    firstTime = prefs.getBoolean("KEY_FIRST_TIME", true);
                    if (firstTime) {
                        Log.v("FIRST_TIME_TEST", "is first time");
                        showFirstTimeDialog();
                    } else if (firstTimeDialog != null) {
                        Log.v("FIRST_TIME_TEST", "not first time");
                        if (firstTimeDialog.isShowing()) {
                            firstTimeDialog.dismiss();
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the countdown here stops the remaining time from running out while the screen is
        // not in front, and wasPaused tells onResume to continue it.
        resumed = false;
        if (loadingCountdown != null) {
            loadingCountdown.pause();
            wasPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are reloaded on every resume, so a font or language changed on another screen
        // shows on the buttons when the user returns.
        refreshTexts();

        resumed = true;
        // On the first onResume after onCreate wasPaused is still false, so the already running
        // timer is not resumed a second time.
        if (loadingCountdown != null) {
            if (wasPaused == true) {
                loadingCountdown.resume();
            }
        }

        Log.v("FIRST_TIME_TEST", "onResume");

        // The drawable name is "logo_" plus the current locale tag, for example tag "en" gives
        // logo_en; getIdentifier returns 0 when no such drawable exists, and getDrawable(0) then
        // throws Resources.NotFoundException.
        if (logoImage != null) {
            logoImage.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("logo_" + AppUtils.getCurrentLocaleTag(this), "drawable", getPackageName())));
        }
        if (loadingLogo != null) {
            loadingLogo.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("logo_" + AppUtils.getCurrentLocaleTag(this), "drawable", getPackageName())));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad manager is set up with this activity before the native ad and all interstitial
        // loads are requested, so their callbacks have a target.
        AlvilioAdManager.getInstance().init(this, this, this);
        AlvilioAdManager.getInstance().setLogOn(true);

        AlvilioAdManager.getInstance().createNativeAd(this);

        AlvilioAdManager.getInstance().loadAllInterstitials();

        fontSettings = AppSettings.getInstance();
        fontSettings.load(getApplicationContext());
        typeface = fontSettings.getFont();
        layoutHelper = LayoutSizes.getInstance();

        // Every findViewById below, including those in initLoadingCountdown and bindButtons, needs
        // this layout set first.
        setContentView(R.layout.activity_first);

        logoImage = (ImageView) findViewById(R.id.logo);
        loadingLogo = (ImageView) findViewById(R.id.logo_loading);

        EntryStorage.loadEntries(this);

        nativeAdHolder = (RelativeLayout) findViewById(R.id.native_holder);

        // Order matters: loadPreferences must precede initLoadingCountdown because the end-of-wait
        // paths read prefs, and initDisplay sets display before any lock or first-run dialog is
        // built with it.
        initImageLoader();
        loadPreferences();
        initDisplay();

        initLoadingCountdown();

        // The buttons get their font and text in refreshTexts, which onResume calls after onCreate
        // returns.
        bindButtons();

        TextView privacyPolicyText = (TextView) findViewById(R.id.privacy_policy_text);
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FirstActivity.this, PrivacyPolicyActivity.class));
            }
        });
        privacyPolicyText.setTypeface(typeface);

        // Same locale-based logo lookup as in onResume, also throwing when no logo_ drawable
        // matches the tag.
        logoImage.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("logo_" + AppUtils.getCurrentLocaleTag(this), "drawable", getPackageName())));
        loadingLogo.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("logo_" + AppUtils.getCurrentLocaleTag(this), "drawable", getPackageName())));

        for (DiaryEntry entry : EntryRepository.entries) {
            Log.e("TIME_TEST", String.valueOf(entry.getDate()));
        }
    }

    /**
     * Configures the shared ImageLoader: images stretched exactly to their target size and decoded
     * as RGB_565, two bytes per pixel instead of four for ARGB_8888, so a 1000x1000 image takes
     * about 2 MB rather than 4 MB, with a weak-reference memory cache the garbage collector may
     * clear.
     */
    private void initImageLoader() {
        DisplayImageOptions BitmapOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(BitmapOptions).memoryCache(new WeakMemoryCache()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Computes the shared layout sizes from the default display; the same display is handed to
     * every dialog this screen builds.
     */
    private void initDisplay() {
        display = getWindowManager().getDefaultDisplay();
        layoutHelper.computeLayout(this.display);
    }

    /**
     * Rereads settings from storage before applying font and localized texts; the null checks
     * cover a call made before bindButtons has found the views.
     */
    private void refreshTexts() {
        fontSettings.load(getApplicationContext());
        typeface = fontSettings.getFont();

        if (settingsButton != null) {
            settingsButton.setTypeface(typeface);
            Log.v("LOCALE_TEST", "first, sett: " + Locale.getDefault());

            settingsButton.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.settings_activity_text));
        }

        if (startButton != null) {
            startButton.setTypeface(typeface);
            startButton.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.start));
        }
    }

    private void bindButtons() {
        startButton = (TextView) findViewById(R.id.start_app);
        startButton.setOnClickListener(this);
        settingsButton = (TextView) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
    }

    /**
     * Builds the first-run dialog once and reuses it, and shows it only when not already showing,
     * so several end-of-wait paths calling this cannot stack copies.
     */
    private void showFirstTimeDialog() {
        Log.v("FIRST_TIME_TEST", "showFirstTimeDialog");
        if (firstTimeDialog == null) {
            firstTimeDialog = new ChoosePasswordDialog(FirstActivity.this, display, new ChoosePasswordDialog.RecoveryMailListener() {
                @Override
                public void onRecoveryMailRequested() {

                }
            });
        }
        if (!firstTimeDialog.isShowing()) {
            firstTimeDialog.show();
            firstTimeDialog.applyTheme();
        }
    }

    private void loadPreferences() {
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        firstTime = prefs.getBoolean("KEY_FIRST_TIME", true);
    }

    /**
     * Builds the PIN dialog lazily; onUnlockResult drops the reference after each answer, so the
     * next call builds a fresh one.
     */
    private void showPinLockDialog() {
        if (pinLockDialog == null) {
            pinLockDialog = new PinLockDialog(this, display, this);
        }
        if (!pinLockDialog.isShowing()) {
            pinLockDialog.show();
            pinLockDialog.applyTheme();
        }
    }

    private void showPatternLockDialog() {
        if (patternLockDialog == null) {
            patternLockDialog = new PatternLockDialog(this, display, this);
        }
        if (!patternLockDialog.isShowing()) {
            patternLockDialog.show();
            patternLockDialog.applyTheme();
        }
    }

    /**
     * If show fails, including with OutOfMemoryError, the dialog is dismissed and refresh still
     * runs; the outer catch absorbs any Exception from construction or refresh, leaving the user
     * on this screen with nextIntent not launched.
     */
    private void showSafeLockDialog() {
        try {
            if (safeLockDialog == null) {
                safeLockDialog = new SafeLockDialog(this, display, this);
            }
            if (!safeLockDialog.isShowing()) {
                try {
                    safeLockDialog.show();
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    if (safeLockDialog != null) {
                        safeLockDialog.dismiss();
                    }
                }

                safeLockDialog.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Each open dialog is dismissed before super.onDestroy so none stays attached to the
        // window of the destroyed activity; the references are cleared as well.
        if (firstTimeDialog != null) {
            if (firstTimeDialog.isShowing()) {
                firstTimeDialog.dismiss();
            }
            firstTimeDialog = null;
        }

        if (pinLockDialog != null) {
            if (pinLockDialog.isShowing()) {
                pinLockDialog.dismiss();
            }
            pinLockDialog = null;
        }

        if (patternLockDialog != null) {
            if (patternLockDialog.isShowing()) {
                patternLockDialog.dismiss();
            }
            patternLockDialog = null;
        }

        if (safeLockDialog != null) {
            if (safeLockDialog.isShowing()) {
                safeLockDialog.dismiss();
            }
            safeLockDialog = null;
        }

        // Releases the native ad's resources; the holder view that showed it goes away with the
        // activity.
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share one flow and differ only in the target activity placed in nextIntent.
        switch (v.getId()) {
            case R.id.settings:
                nextIntent = new Intent(this, SettingsActivity.class);

                // KEY_PASSWORD_TYPE selects the lock: 1 is PIN, 2 is pattern, 3 is the safe lock.
                // Any other value, including the default 0, opens the target at once. nextIntent
                // is stored first so the lock callback knows where to go.
                if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                    showPinLockDialog();
                } else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                    showPatternLockDialog();
                } else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                    showSafeLockDialog();
                } else {
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;

            case R.id.start_app:
                // Same lock selection as the settings case, with StartActivity as the target.
                nextIntent = new Intent(this, StartActivity.class);

                if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                    showPinLockDialog();
                } else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                    showPatternLockDialog();
                } else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                    showSafeLockDialog();
                } else {
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
        }
    }

    @Override
    public void onUnlockResult(boolean isOkay, boolean forgotten) {
        if (pinLockDialog != null && pinLockDialog.isShowing()) {
            pinLockDialog.dismiss();
            pinLockDialog = null;

            if (isOkay) {
                startActivity(nextIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        } else if (patternLockDialog != null && patternLockDialog.isShowing()) {
            patternLockDialog.dismiss();
            patternLockDialog = null;

            if (isOkay) {
                startActivity(nextIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        } else if (safeLockDialog != null && safeLockDialog.isShowing()) {
            safeLockDialog.dismiss();
            safeLockDialog = null;

            if (isOkay) {
                startActivity(nextIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The screen is left only when the exit interstitial was not shown. When it is shown,
        // onResult with the Exit id finishes instead.
        // The Exit string resource must hold an integer, or parseInt throws NumberFormatException.
        if (!AlvilioAdManager.getInstance().showExitInterstitial(Integer.parseInt(getString(R.string.Exit)), this)) {
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Fills the inflated ad view: video ads use the MediaView and hide the image, other ads show
     * their first image and hide the MediaView; the asset views are registered before setNativeAd
     * so the SDK can track them.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        VideoController vc = nativeAd.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mediaView = (MediaView) adView.findViewById(R.id.mediaView);
        ImageView mainImage = (ImageView) adView.findViewById(R.id.imgMainImage);

        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImage.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImage);
            mediaView.setVisibility(View.GONE);

            try {
                // get(0) throws when the ad carries no images; the exception is caught and the
                // image view stays empty.
                mainImage.setImageDrawable(((NativeAd.Image) nativeAd.getImages().get(0)).getDrawable());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adView.setHeadlineView(adView.findViewById(R.id.txtTittle));
        adView.setBodyView(adView.findViewById(R.id.txtBody));
        adView.setCallToActionView(adView.findViewById(R.id.btnCTA));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onResult(int resultId) {
        // Result ids are matched against the Start and Exit integer resources; any other id is
        // ignored.
        if (resultId == getResources().getInteger(R.integer.Start)) {
            // pause() removes the timer's pending message, so its onFinish never runs.
            if (loadingCountdown != null) {
                loadingCountdown.pause();
                loadingCountdown = null;
            }
            firstTime = prefs.getBoolean("KEY_FIRST_TIME", true);
            if (firstTime) {
                showFirstTimeDialog();
            } else if (firstTimeDialog != null) {
                if (firstTimeDialog.isShowing()) {
                    firstTimeDialog.dismiss();
                }
            }

            // Hidden at once with no fade, since the start ad has just covered the screen.
            loadingHolder.setVisibility(View.GONE);
        } else if (resultId == getResources().getInteger(R.integer.Exit)) {
            // The exit interstitial has closed, so the screen is finished here instead of in
            // onBackPressed.
            System.gc();
            finish();
        }
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }

        UnifiedNativeAdView nativeAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.native_ad_app_install, null);

        this.nativeAd = nativeAd;
        Log.e("Native", "ID: " + this.nativeAd.toString());

        try {
            populateNativeAdView(this.nativeAd, nativeAdView);

            if (nativeAdHolder != null) {
                nativeAdHolder.removeAllViews();
                nativeAdHolder.addView(nativeAdView);
                nativeAdHolder.setVisibility(View.VISIBLE);
                Log.e("NATIVE", "ADDED!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaded(boolean isSuccess) {
        Log.v("START_TEST", "start on load " + isSuccess);
        loadingIndicator.hide();
        loading = false;

        if (isSuccess) {
            AlvilioAdManager.getInstance().showStartInterstitial(FirstActivity.this);
        } else {
            loadingHolder.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    loadingHolder.setVisibility(View.GONE);
                }
            });

            // The countdown is stopped for good: pause() removes its pending message, so onFinish
            // never runs, and with the reference dropped onPause and onResume leave it alone.
            if (loadingCountdown != null) {
                loadingCountdown.pause();
                loadingCountdown = null;
            }

            firstTime = prefs.getBoolean("KEY_FIRST_TIME", true);
            if (firstTime) {
                Log.v("FIRST_TIME_TEST", "is first time");

                showFirstTimeDialog();
            } else if (firstTimeDialog != null) {
                Log.v("FIRST_TIME_TEST", "not first time");

                if (firstTimeDialog.isShowing()) {
                    firstTimeDialog.dismiss();
                }
            }
        }
    }
}
