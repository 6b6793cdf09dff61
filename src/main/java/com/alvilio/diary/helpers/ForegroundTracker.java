package com.alvilio.diary.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Anyone can add regular callbacks, e.g.
 * <pre>
 * ForegroundTracker.getInstance(this).addListener(new ForegroundTracker.ForegroundListener() {
 *   public void onForeground() {
 *     // Do foreground stuff
 *   }
 *   public void onBackground() {
 *     // Do background stuff
 *   }
 * });
 * </pre>
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static ForegroundTracker instance;
    private boolean inForeground = false;
    private boolean paused = true;
    private Runnable pendingPause;
    /**
     * The Handler binds to the looper of the thread that creates the tracker, so the delayed
     * checks run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * A copy-on-write list lets listeners be added while a notification loop is iterating over it.
     */
    private List listeners = new CopyOnWriteArrayList();

    /**
     * Initialize the ForegroundTracker and register it for the activity lifecycle callbacks
     * of the given application. Returns the singleton instance.
     */
    public static ForegroundTracker init(Application app) {
        if (instance == null) {
            instance = new ForegroundTracker();
            // Callbacks are registered only when the instance is first created. Later calls with
            // another Application reuse the first registration.
            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Returns the singleton instance, initializing it with
     * {@link ForegroundTracker#init(Application)} if needed.
     *
     * @param app Application.
     * @return Singleton instance of ForegroundTracker.
     */
    public static ForegroundTracker getInstance(Application app) {
        if (instance == null) init(app);
        return instance;
    }

    /**
     * Add a foreground listener.
     */
    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a foreground listener, e.g. when the activity that added it is destroyed.
     */
    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !inForeground;
        inForeground = true;
        // Cancelling the pending check means a pause followed quickly by a resume, such as
        // switching between activities, never reports a background state.
        if (pendingPause != null) {
            handler.removeCallbacks(pendingPause);
        }
        if (wasBackground) {
            // Listeners are notified only on the change from background to foreground, not on
            // every resume. Exceptions from listeners are swallowed so one listener cannot stop
            // the others.
            for (Object l : listeners) {
                try {
                    ((ForegroundListener) l).onForeground();
                } catch (Exception exc) {}
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (pendingPause != null) {
            handler.removeCallbacks(pendingPause);
        }
        // The app counts as backgrounded only if no activity resumes within 500 ms.
        handler.postDelayed(pendingPause = new Runnable() {
            @Override
            public void run() {
                // After 500 ms, the app is reported as backgrounded only if no activity has
                // resumed meanwhile and the app had not already been reported as backgrounded.
                if (inForeground && paused) {
                    inForeground = false;
                    for (Object l : listeners) {
                        try {
                            ((ForegroundListener) l).onBackground();
                        } catch (Exception exc) {}
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface ForegroundListener {
        public void onForeground();

        public void onBackground();
    }
}
