package com.alvilio.diary.helpers;

import android.app.Application;

public class MyForegroundListenerApplication extends Application {

    // Here we store the reference to our BackgroundListener.
    private BackgroundListener listener;

    // We create our ForegroundTracker.ForegroundListener in which we invoke listener.onReturnFromBackground() whenever the app returns to the foreground.
    ForegroundTracker.ForegroundListener lifecycleListener = new ForegroundTracker.ForegroundListener() {
        @Override
        public void onForeground() {
            // Only the app's return to the foreground is reported. Nothing is reported when the app
            // goes to the background.
            if (listener != null) listener.onReturnFromBackground();
        }

        @Override
        public void onBackground() {
        }
    };

    // Receive the BackgroundListener reference from any component that wants to know
    // whenever the app returns to the foreground.
    public void setListener(BackgroundListener listener) {
        // Only one listener is held. A later call replaces the earlier one, and passing null stops
        // the notifications.
        this.listener = listener;
    }

    // Whenever the app (i.e. its process) starts up, we register lifecycleListener.
    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance registers the tracker with this Application on the first call only, so
        // lifecycleListener is added once for each process start.
        ForegroundTracker.getInstance(this).addListener(lifecycleListener);
    }

    // Listener set by a component through setListener.
    public interface BackgroundListener {
        void onReturnFromBackground();
    }
}
