// Stand-in for the AdMob native ad loader: loading never delivers an ad; see README.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

    /** Loads nothing: no native ad is ever delivered. */
    public void loadAd(AdRequest request) {
    }

    /** Builder for a loader. */
    public static class Builder {

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            // Dropped: unlike AdMob, no failure is ever reported.
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}
