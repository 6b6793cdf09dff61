// Stand-in for the AdMob native ad type the loader delivers; no instance is ever made; see README.
package com.google.android.gms.ads.formats;

public abstract class j extends UnifiedNativeAd {

    /** Receives a loaded native ad. */
    public interface a {
        void a(j nativeAd);
    }
}
