// Stand-in for the AdMob SDK set-up: initialising does nothing; see README.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /** A no-op. */
    public static void initialize(Context context, String appId) {
    }
}
