// Stand-in for the AdMob SDK set-up: initialising does nothing; see README.
package com.google.android.gms.ads;

import android.content.Context;

public final class i {

    private i() {
    }

    /** Initialise with the app id: a no-op. */
    public static void a(Context context, String appId) {
    }
}
