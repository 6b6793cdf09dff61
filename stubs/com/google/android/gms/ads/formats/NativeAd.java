// Stand-in for the AdMob native ad base, holding the image type; see README.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    /** An image of a native ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
