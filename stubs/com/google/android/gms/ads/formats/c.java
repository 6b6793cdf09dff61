// Stand-in for the AdMob native ad options: carries nothing; see README.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.l;

public class c {

    /** Builder for the options. */
    public static class a {

        public a a(l videoOptions) {
            return this;
        }

        public c a() {
            return new c();
        }
    }
}
