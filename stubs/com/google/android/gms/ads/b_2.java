// Stand-in for the AdMob native ad loader: loading never delivers an ad; see README.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.c;
import com.google.android.gms.ads.formats.j;

public class b_2 {

    /** Loads nothing: no native ad is ever delivered. */
    public void a(c_2 request) {
    }

    /** Builder for a loader. */
    public static class a {

        public a(Context context, String adUnitId) {
        }

        public a a(j.a listener) {
            return this;
        }

        public a a(c options) {
            return this;
        }

        public a a(a_2 listener) {
            return this;
        }

        public b_2 a() {
            return new b_2();
        }
    }
}
