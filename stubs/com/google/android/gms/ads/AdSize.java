// Stand-in for the AdMob ad size: one size constant for the banner; see README.
package com.google.android.gms.ads;

public final class AdSize {

    /** The banner size the app asks for. */
    public static final AdSize SMART_BANNER = new AdSize();
}
