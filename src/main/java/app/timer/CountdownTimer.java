package app.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Scheduled countdown timer. Callback methods are executed on the thread of the given looper.
 */
public abstract class CountdownTimer {
    /**
     * Duration and interval are in milliseconds, as is every time measured against
     * SystemClock.elapsedRealtime() below.
     */
    private final long millisInFuture;
    private final long countDownInterval;

    private long finishTime;
    private boolean cancelled = false;
    private Handler handler;

    /**
     * @param millisInFuture    The number of millis in the future from the call
     *   to {@link #start()} until the countdown is done and {@link #onFinish()}
     *   is called.
     * @param countDownInterval The interval along the way to receive
     *   {@link #onTick(long)} callbacks.
     */
    public CountdownTimer(Looper looper, long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Locks on the timer itself, the same lock cancel() and start() hold, so a tick
                // never interleaves with them.
                synchronized(CountdownTimer.this) {
                    // A tick already dispatched when cancel() ran escapes removeMessages; this
                    // check drops it.
                    if (cancelled) {
                        return;
                    }
                    final long millisLeft = finishTime - SystemClock.elapsedRealtime();
                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < countDownInterval) {
                        // no tick, just delay until done
                        sendMessageDelayed(obtainMessage(1), millisLeft);
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();
                        while (delay < 0) delay += countDownInterval;

                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            }
        };
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        cancelled = true;
        handler.removeMessages(1);
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountdownTimer start() {
        cancelled = false;
        // With zero or negative duration, onFinish runs at once on the caller's thread, not the
        // looper's.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        finishTime = SystemClock.elapsedRealtime() + millisInFuture;
        // The first tick is handled right away and reports nearly the full duration.
        handler.sendMessage(handler.obtainMessage(1));
        return this;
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
}
