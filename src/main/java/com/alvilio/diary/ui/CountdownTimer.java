package com.alvilio.diary.ui;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Like CountDownTimer but with pause and resume.
 */
public abstract class CountdownTimer {

    /**
     * Duration in millis from {@link #start()} until the countdown is done.
     */
    private final long millisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long countdownInterval;

    /**
     * Absolute deadline on the elapsedRealtime clock, so deep sleep and wall-clock changes do not
     * shift it.
     */
    private long stopTimeInMillis;

    /**
     * Set by pause() and read back by resume() to rebuild the deadline.
     */
    private long millisRemaining;

    /**
     * boolean representing if the timer was cancelled
     */
    private boolean cancelled = false;

    private boolean paused = false;

    /**
     * @param millisInFuture The number of millis in the future from the call to {@link #start()} until the countdown is done and {@link #onFinish()}is called.
     * @param countdownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
     */
    public CountdownTimer(long millisInFuture, long countdownInterval) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countdownInterval;
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountdownTimer start() {
        // A zero or negative duration finishes at once, with no tick and no message posted.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        stopTimeInMillis = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(1));
        cancelled = false;
        paused = false;
        return this;
    }

    public long pause(){
        // A second pause keeps the first snapshot; the old deadline no longer counts.
        if (paused) return millisRemaining;
        // Snapshot of time left; resume() measures from this value, not from the old deadline.
        millisRemaining = stopTimeInMillis - SystemClock.elapsedRealtime();
        paused = true;
        handler.removeMessages(1);
        return millisRemaining;
    }
    /**
     * The deadline becomes now plus the time left at pause. Without a pause() since the last
     * start or resume it does nothing, so only one message chain runs.
     */
    public long resume(){
        if (!paused) return millisRemaining;
        stopTimeInMillis = millisRemaining + SystemClock.elapsedRealtime();
        paused = false;
        handler.sendMessage(handler.obtainMessage(1));
        return millisRemaining;
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            synchronized (CountdownTimer.this) {

                // Drops a message that was already in flight when pause() cleared the queue.
                if (paused){
                    return;
                }

                final long millisLeft = stopTimeInMillis - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < countdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(1), millisLeft);
                } else {
                    // Taken before onTick so that the callback's own running time comes out of the
                    // next delay.
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + countdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += countdownInterval;

                    // cancelled is only ever cleared, in start(), so this stops rescheduling only if
                    // something else sets it.
                    if (!cancelled) {
                        sendMessageDelayed(obtainMessage(1), delay);
                    }

                }

            }

        }
    };
}
