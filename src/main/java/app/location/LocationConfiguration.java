/*
 * Holds the settings for one tracking session: whether LocationTracker turns the provider off
 * after a first fix, and the required and acceptable periods. LocationTracker uses the difference
 * of those two periods as the delay before the next fix. Setters return the same object for
 * chaining.
 */
package app.location;

import app.time.TimeConstants;

public class LocationConfiguration {
    private boolean enabled = true;
    /**
     * The accuracy bounds have getters but no setters, so they stay at 0 and 5.
     */
    private float minAccuracy = 0;
    private float maxAccuracy = 5;
    private long acceptableTimePeriod = TimeConstants.TEN_SECONDS_MILLIS;
    private long requiredTimePeriod = TimeConstants.FIVE_MINUTES_MILLIS;

    public float getMaxAccuracy() {
        return maxAccuracy;
    }

    public long getAcceptableTimePeriod() {
        return acceptableTimePeriod;
    }

    public float getMinAccuracy() {
        return minAccuracy;
    }

    public long getRequiredTimePeriod() {
        return requiredTimePeriod;
    }

    public LocationConfiguration setAcceptableTimePeriod(long acceptableTimePeriod) {
        this.acceptableTimePeriod = acceptableTimePeriod;
        return this;
    }

    public LocationConfiguration setRequiredTimePeriod(long requiredTimePeriod) {
        this.requiredTimePeriod = requiredTimePeriod;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LocationConfiguration setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
