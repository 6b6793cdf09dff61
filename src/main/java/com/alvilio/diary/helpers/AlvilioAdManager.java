/*
 * Wraps AdMob and Unity Ads for the app. init records the activity, starts the AdMob SDK, prepares
 * one start interstitial and registers a Unity Ads listener; after that, callers ask for start,
 * per-action, exit, banner and native ads. Per-action interstitials are built once by
 * loadAllInterstitials from three parallel resource arrays. Each one is throttled by a countdown
 * kept in the "MY_PREF" shared preferences under "RATE" plus its id. When an action interstitial
 * is due but not loaded, the Unity ad is shown instead, and its finish is reported through the
 * shared resultListener with the stored exitCode. Each of the manager's show methods catches its
 * own exceptions and returns false.
 */
package com.alvilio.diary.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.tupe.my.baby.diary.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class AlvilioAdManager {
    private static final String ALVILIO_AD_MANAGER = "ALVILIO_AD_MANAGER";

    /**
     * The single shared instance, created on the first getInstance call; its fields keep whatever
     * the last init or show call stored.
     */
    private static AlvilioAdManager instance;
    /**
     * Guards loadAllInterstitials so the per-action map is built at most once per instance.
     */
    private boolean allLoaded = false;

    /**
     * Application context taken from the activity in init; it stays null until init runs, and
     * UnityListener checks it before reporting a result.
     */
    private Context context;
    private Activity activity;
    /**
     * Per-action interstitials keyed by their index in the action_names array; null until
     * loadAllInterstitials runs.
     */
    private SparseArray<Interstitial> interstitials;

    private AdLoadListener loadListener;
    /**
     * Receives Unity exit-ad results; every showExitInterstitial call replaces it, so only the
     * most recent caller hears about the finish.
     */
    private AdResultListener resultListener;
    private Interstitial startInterstitial;

    /**
     * Static, so setLogOn on the shared instance also switches the static log helpers; logging is
     * off by default.
     */
    private static boolean logEnabled = false;
    /**
     * Action code handed back to resultListener when the Unity ad finishes; an action interstitial
     * that falls back to Unity passes its own id here.
     */
    private int exitCode;
    private String testDeviceId = "";
    private UnityListener unityListener;

    /**
     * Call this method to get an instance of AlvilioAdManager.
     */
    public static AlvilioAdManager getInstance() {
        // Lazily creates the instance on the first call; later calls return the same object.
        if (instance == null)
            instance = new AlvilioAdManager();
        return instance;
    }

    /* Constructor */
    private AlvilioAdManager() {

    }

    /* You need to call this method after creating the AlvilioAdManager instance. */
    public void init(Activity activity, AdResultListener adResultListener, AdLoadListener listener) {
        // These two lines call Log.v directly, so they print whatever logEnabled says.
        Log.v(ALVILIO_AD_MANAGER, "To see AlvilioAdManager Ad Logs filter logcat with ALVILIO_AD_MANAGER");
        Log.v(ALVILIO_AD_MANAGER, "To turn logs off after getting an instance of AlvilioAdManager call method setLogOnOf(false)");

        this.activity = activity;

        // AdMob ads and preferences are built on the application context, while the Unity SDK and
        // its id lookup use the activity itself.
        this.context = activity.getApplicationContext();
        this.resultListener = adResultListener;
        this.loadListener = listener;
        MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        // Must come after the listener assignments above, because the start interstitial captures
        // resultListener and loadListener when it is built and begins loading at once.
        initStartInterstitial();
        initUnityAds();
    }

    private void initUnityAds() {
        unityListener = new UnityListener();
        UnityAds.setListener(unityListener);
        // The same listener is set globally and also passed to initialize; the
        // exit_unity_interstitial_id string is what the SDK is initialized with.
        UnityAds.initialize(activity, activity.getString(R.string.exit_unity_interstitial_id), unityListener);
    }

    public boolean showExitInterstitial(int exitCode, AdResultListener resultListener) {
        try {
            // Stored before the readiness check so that the finish callback can report this code;
            // the value is kept even when nothing is shown.
            this.exitCode = exitCode;
            this.resultListener = resultListener;

            // When no Unity ad is ready, nothing is shown and false is returned straight away,
            // with no waiting.
            if (UnityAds.isReady()){
                logError("showExitInterstitial true");
                UnityAds.show(activity);
                return true;
            }
            logError("showExitInterstitial false");
            return false;
        }catch (Exception e){
            return false;
        }

    }

    /* Start interstitial */
    private void initStartInterstitial() {
        String startId = activity.getString(R.string.start_admob_interstitial_id);

        // The id given to the start interstitial comes from the Start integer resource, so
        // onResult for a closed start ad carries that value.
        startInterstitial = new Interstitial(context, resultListener, loadListener, startId, context.getResources().getInteger(R.integer.Start));
    }

    private void loadInterstitials() {
        try {
            // The map is rebuilt from scratch on each call; loadAllInterstitials makes sure that
            // happens only once.
            interstitials = new SparseArray<>();

            if (context != null) {
                logError("LoadInterstitial using getApplicationContext!");
                // The loop length comes from action_names, and index i reads the same slot of
                // admob_interstitial_id and interstital_fire_rate, so both arrays need at least as
                // many entries. A shorter one throws; the exception is caught below and leaves the
                // map holding the entries made so far.
                for (int i = 0; i < context.getResources().getStringArray(R.array.action_names).length; ++i) {
                    // Each entry starts loading its ad in its constructor and writes its fire rate
                    // to preferences, replacing any countdown stored before.
                    Interstitial interstitial = new Interstitial(context, context.getResources().getStringArray(R.array.admob_interstitial_id)[i], i, context.getResources().getIntArray(R.array.interstital_fire_rate)[i]);
                    interstitials.append(i, interstitial);
                }
            } else if (activity != null) {
                logError("LoadInterstitial using Activity!");
                for (int i = 0; i < activity.getResources().getStringArray(R.array.action_names).length; ++i) {
                    Interstitial interstitial = new Interstitial(context, context.getResources().getStringArray(R.array.admob_interstitial_id)[i], i, context.getResources().getIntArray(R.array.interstital_fire_rate)[i]);
                    interstitials.append(i, interstitial);
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Call this method when the app launched - this will show interstitial after the first action.
     *
     * @return true if it was fired
     */
    public boolean showStartInterstitial(AdResultListener adResultListener) {
        try {
            // Returns false without throwing when init has not built the start interstitial.
            return startInterstitial != null && startInterstitial.showStart(adResultListener);
        }catch (Throwable t) {return false;}
    }

    /**
     * Some action from the app. When some action occurs like pressing button calling this method will show a interstitial
     * after a configured number of repetitions.
     *
     * @param id - interstitial id.
     * @return true if it was fired
     */
    public boolean showInterstitial(int id, AdResultListener adResultListener) {
        try {
            // An id with no entry makes get return null; the resulting exception is caught, so an
            // unknown id simply returns false.
            return interstitials != null && interstitials.get(id).show(adResultListener);
        } catch (Throwable t) {return false;}
    }

    /**
     * Call this method when you want to laod all interstitials.
     */
    public void loadAllInterstitials() {
        // Later calls only log; the map is not rebuilt, even if building stopped part way.
        if (!allLoaded) {
            Log.e(ALVILIO_AD_MANAGER, "LoadAllInterstititials");
            loadInterstitials();
            allLoaded = true;
        } else {
            Log.e(ALVILIO_AD_MANAGER, "LoadAllInterstititials Not Needed!");
        }
    }

    /**
     * Builds a smart-banner AdView, starts its load and returns it at once; the view is not
     * attached to any layout here. listener hears true or false when the load ends and must not be
     * null, since both callbacks call it directly. Any exception while building returns null.
     */
    public AdView createBannerAd(Context ctx, final BannerAdListener listener) {
        logVerbose("create Admob Banner");

        try {
            AdView mAdView = new AdView(ctx);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(ctx.getString(R.string.admob_banner_id));
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    logError("Admob Banner onAdFailedToLoad: " + errorCode);
                    listener.onBannerLoaded(false);
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    logVerbose("Admob Banner onAdLoaded");
                    listener.onBannerLoaded(true);
                    super.onAdLoaded();
                }
            };
            mAdView.setAdListener(adListener);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(testDeviceId)
                    .build();

            mAdView.loadAd(adRequest);

            return mAdView;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set to false if you don't want to see logs in logcat (default: off).
     * @param isOn true to enable logging
     */
    public void setLogOn(boolean isOn) {
        // Writes the static flag, so it also affects logVerbose and logError wherever they are
        // called from.
        logEnabled = isOn;
    }

    public static void logVerbose(String msg) {
        if (logEnabled)
            Log.v(ALVILIO_AD_MANAGER, msg);
    }

    public static void logError(String msg) {
        if (logEnabled)
            Log.e(ALVILIO_AD_MANAGER, msg);
    }



    /**
     * One AdMob interstitial with a countdown kept in shared preferences under "RATE" plus
     * interstitialId, so two objects built with the same id share one counter.
     */
    public class Interstitial {
        private Context context;
        private int rate;
        private int interstitialId;
        /**
         * Makes the first show call on this object fire whatever the stored countdown says; the
         * flag lives in the object and is not saved to preferences.
         */
        private boolean firstLoad = true;

        private InterstitialAd adInterstitial;
        /**
         * Listener told when the ad closes; each show or showStart call replaces it.
         */
        private AdResultListener resultListener;

        /**
         * Constructor for the start ad. rate is fixed at 1, so showStart tries to show on every
         * call, and load success or failure goes to loadListener. The ad is requested once, at the
         * end of this constructor.
         */
        public Interstitial(Context ctx, final AdResultListener resultListener, final AdLoadListener loadListener, String startInterstitialId, final int id) {
            Log.e("Create Interstitial", "START - ID: " + id);
            this.rate = 1;
            interstitialId = id;
            this.context = ctx;
            // Every construction overwrites any stored countdown for this id with 1.
            this.context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + interstitialId, rate).apply();

            adInterstitial = new InterstitialAd(ctx);
            adInterstitial.setAdUnitId(startInterstitialId);
            this.resultListener = resultListener;

            adInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Reads the field rather than the parameter, so the listener from the latest
                    // showStart call is the one notified.
                    Interstitial.this.resultListener.onResult(id);
                    logError("Action Start AdMob closed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    logError("Action Start AdMob onAdFailedToLoad: " + errorCode);
                    loadListener.onLoaded(false);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logError("Action Start AdMob onAdLeftApplication");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logError("Action Start AdMob onAdOpened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logError("Action Start AdMob onAdLoaded");
                    loadListener.onLoaded(true);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    logVerbose("Action Start AdMob onAdClicked");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    logVerbose("Action Start AdMob onAdImpression");
                }
            });
            adInterstitial.loadAd(new AdRequest.Builder().addTestDevice(testDeviceId).build());
        }

        /**
         * Constructor for per-action ads: fireRate is how many show calls make one display after
         * the first call, which always fires.
         */
        public Interstitial(Context context, String adUnitId, final int id, final int fireRate) {
            this.rate = fireRate;
            this.interstitialId = id;
            this.context = context;

            adInterstitial = new InterstitialAd(context);
            adInterstitial.setAdUnitId(adUnitId);

            // A new object resets the saved countdown to fireRate, so counts are not carried over
            // from an earlier construction.
            this.context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE"+ this.interstitialId, fireRate).apply();

            adInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // This constructor has no parameter of this name, so it binds to the
                    // Interstitial field, which the first show call sets.
                    resultListener.onResult(id);
                    // Requests the next ad after a display so that later show calls can find one
                    // loaded.
                    if (!adInterstitial.isLoaded()) {
                        adInterstitial.loadAd(new AdRequest.Builder().addTestDevice(testDeviceId).build());
                    }
                    logVerbose("Action AdMob closed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    logError("Action AdMob onAdFailedToLoad: " + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logVerbose("Action AdMob onAdLeftApplication " + id);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logVerbose("Action AdMob onAdOpened " + id);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logVerbose("Action  AdMob onAdLoaded " + id);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    logVerbose("Action  AdMob onAdClicked " + id);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    logVerbose("Action AdMob onAdImpression " + id);
                }
            });
            adInterstitial.loadAd(new AdRequest.Builder().addTestDevice(testDeviceId).build());
        }

        /* START */
        public boolean showStart(AdResultListener resultListener) {
            this.resultListener = resultListener;
            // Falls back to rate when nothing is stored yet.
            int counter = context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).getInt("RATE" + this.interstitialId, this.rate);
            counter -= 1;
            Log.e("RATE_start", "Interstitial ID: " + this.interstitialId + " Rate: " + counter);

            // With rate 1 this branch runs every time: the stored value is 1, minus 1 gives 0, the
            // count is reset to 1, and the ad is shown if loaded.
            if (counter <= 0) {
                // The count is reset before the show attempt, so a call that finds no loaded ad
                // still uses up its turn.
                context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + this.interstitialId, this.rate).apply();

                if (adInterstitial != null && adInterstitial.isLoaded()) {
                    adInterstitial.show();
                    logError("SHOW START INTERSTITIAL!");
                    return true;
                } else {
                    logError("FAIL TO SHOW START INTERSTITIAL!");
                    return false;
                }
            } else {
                context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + this.interstitialId, counter).apply();
                return false;
            }
        }

        /**
         * Worked example with fireRate 3: the first call fires through firstLoad and stores 3. The
         * next calls store 2, then 1. The call after that reads 1, gets 0, stores 3 and fires
         * again. So after the first call, the ad fires on every third call.
         */
        public boolean show(AdResultListener resultListener) {
            this.resultListener = resultListener;
            int counter = context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).getInt("RATE" + this.interstitialId, this.rate);
            counter -= 1;
            if (this.firstLoad) {
                counter = 0;
                this.firstLoad = false;
            }
            Log.e("RATE", "Interstitial ID: " + this.interstitialId + " Rate: " + counter);

            if (counter <= 0) {
                context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + this.interstitialId, this.rate).apply();

                if (adInterstitial != null && adInterstitial.isLoaded()) {
                    adInterstitial.show();
                    logError("SHOW INTERSTITIAL!");
                    return true;
                } else {
                    // Show Exit Interstitial
                    return AlvilioAdManager.this.showExitInterstitial(interstitialId, resultListener);
                }
            } else {
                context.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + this.interstitialId, counter).apply();
                return false;
            }
        }
    }

    /**
     * Receives the action id of the ad that closed or finished; start ads report the Start
     * resource value.
     */
    public interface AdResultListener {
        void onResult(int actionId);
    }

    /**
     * Told whether the start interstitial loaded; only the start constructor calls it.
     */
    public interface AdLoadListener {
        void onLoaded(boolean success);
    }

    public interface NativeAdListener {
        void onNativeLoaded(UnifiedNativeAd nativeAd);
    }

    /**
     * Loads one unified native ad with default video options and hands it to listener, using the
     * context set in init. Load failures are only logged, so the listener is not called for them.
     */
    public void createNativeAd(final NativeAdListener listener) {
        AdLoader.Builder builder = new AdLoader.Builder(context, context.getString(R.string.admob_native_id));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                listener.onNativeLoaded(nativeAd);
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .build();

        NativeAdOptions option = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(option);

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                logError("Native failed to load: " + errorCode);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                logError("Native clicked");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                logError("Native opened");
                // Opening an ad requests a replacement for the same listener, so the listener can
                // be called again with a fresh ad.
                createNativeAd(listener);
            }
        }).build()
                .loadAd(new AdRequest.Builder()
                        .addTestDevice(testDeviceId)
                        .build());
    }

    public interface BannerAdListener {
        void onBannerLoaded(boolean success);
    }

    /**
     * Unity Ads callbacks; only the finish event acts, and the others just log.
     */
    private class UnityListener implements IUnityAdsListener{

        @Override
        public void onUnityAdsReady(String placementId) {
            logError("onUnityAdsReady " + placementId);
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            logError("onUnityAdsStart " + placementId);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            logError("onUnityAdsFinish " + placementId + ", finish state: " + finishState.toString());
            // Reports exitCode whatever the finish state, skipped and errored displays included;
            // the context check skips reporting when init never ran.
            if (context != null)
                resultListener.onResult(exitCode);
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            logError("onUnityAdsError " + message + ", error: " + unityAdsError.toString());
        }
    }
}
