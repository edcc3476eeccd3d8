/*
 * Millisecond durations from TimeUnit: ten seconds is 10000, five minutes 300000.
 */
package app.time;

import java.util.concurrent.TimeUnit;

public class TimeConstants {
    public static final long TEN_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(10);
    public static final long FIVE_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(5);
}
