// Stand-in for the AdMob interstitial: it never loads, so it is never shown; see README.
package com.google.android.gms.ads;

import android.content.Context;

public class h {

    public h(Context context) {
    }

    /** Sets the ad unit id; ignored. */
    public void a(String adUnitId) {
    }

    /** Sets the listener; no callback ever comes. */
    public void a(a_2 listener) {
    }

    /** Load: nothing loads. */
    public void a(c_2 request) {
    }

    /** Is loaded: always false. */
    public boolean a() {
        return false;
    }

    /** Show: nothing to show. */
    public void b() {
    }
}
