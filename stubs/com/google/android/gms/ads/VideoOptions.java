// Stand-in for the AdMob video options: carries nothing; see README.
package com.google.android.gms.ads;

public class VideoOptions {

    /** Builder for the options. */
    public static class Builder {

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
