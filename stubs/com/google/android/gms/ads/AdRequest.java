// Stand-in for the AdMob ad request: carries nothing; see README.
package com.google.android.gms.ads;

public class AdRequest {

    /** Builder for a request. */
    public static class Builder {

        /** Accepts a test device id and ignores it. */
        public Builder addTestDevice(String testDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
