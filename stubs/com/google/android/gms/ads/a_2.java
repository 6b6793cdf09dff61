// Stand-in for the AdMob ad listener: every callback is a no-op for callers to override; see README.
package com.google.android.gms.ads;

public abstract class a_2 {

    /** An ad loaded. */
    public void a() {
    }

    /** An ad failed to load with the given error code. */
    public void a(int errorCode) {
    }

    /** An ad opened. */
    public void b() {
    }

    /** An ad closed. */
    public void c() {
    }

    /** An ad left the application. */
    public void d() {
    }

    /** An ad was clicked. */
    public void e() {
    }

    /** An ad made an impression. */
    public void f() {
    }
}
