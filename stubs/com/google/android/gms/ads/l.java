// Stand-in for the AdMob video options: carries nothing; see README.
package com.google.android.gms.ads;

public class l {

    /** Builder for the options. */
    public static class a {

        public l a() {
            return new l();
        }
    }
}
