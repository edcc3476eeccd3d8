package app.device;

/**
 * Counts the commands in flight: stopGlobalLog when one starts, startGlobalLog when it ends.
 * Idle while the count is 0.
 */
public final class GlobalLogHolder {

    private static final Counter globalLog = new Counter();

    public static void stopGlobalLog() {
        globalLog.increment();
    }

    public static void startGlobalLog() {
        globalLog.decrement();
    }

    public static Counter getGlobalLog() {
        return globalLog;
    }

    public static final class Counter {
        private int count;

        synchronized void increment() {
            count++;
        }

        /**
         * Never goes below 0.
         */
        synchronized void decrement() {
            if (count > 0)
                count--;
        }

        public synchronized boolean isIdleNow() {
            return count == 0;
        }
    }
}
