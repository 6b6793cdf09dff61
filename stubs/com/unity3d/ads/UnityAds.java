// Stand-in for Unity Ads: initialising does nothing and no ad is ever ready; see README.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

    private UnityAds() {
    }

    public static void setListener(IUnityAdsListener listener) {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
    }

    public static boolean isReady() {
        return false;
    }

    public static void show(Activity activity) {
    }

    /** How a shown ad ended. */
    public enum FinishState {
    }

    /** Why something failed. */
    public enum UnityAdsError {
    }
}
