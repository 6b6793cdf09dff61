// Stand-in for the AdMob ad size: one size constant for the banner; see README.
package com.google.android.gms.ads;

public final class d_2 {

    /** The banner size the app asks for. */
    public static final d_2 g = new d_2();
}
