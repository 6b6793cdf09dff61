// Stand-in for the AdMob app-install native ad: a type only, never instantiated; see README.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {
}
