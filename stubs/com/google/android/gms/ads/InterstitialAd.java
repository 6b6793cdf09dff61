// Stand-in for the AdMob interstitial: it never loads, so it is never shown; see README.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** Ignored. */
    public void setAdUnitId(String adUnitId) {
    }

    /** No callback ever comes. */
    public void setAdListener(AdListener listener) {
    }

    /** Nothing loads. */
    public void loadAd(AdRequest request) {
    }

    /** Always false. */
    public boolean isLoaded() {
        return false;
    }

    /** Nothing to show. */
    public void show() {
    }
}
