// Stand-in for the AdMob ad request: carries nothing; see README.
package com.google.android.gms.ads;

public class c_2 {

    /** Builder for a request. */
    public static class a {

        /** Accepts a test device id and ignores it. */
        public a b(String testDeviceId) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
