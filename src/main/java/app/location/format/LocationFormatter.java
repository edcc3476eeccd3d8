/*
 * Turns Android Location fixes, or stored Position records rebuilt as a Location, into
 * colon-separated text messages paired with a second string about the fix's origin. formatFull and
 * formatCompact sort the provider into GPS, network or other, print the fix time in UTC through
 * the shared TIMESTAMP_FORMAT and write numbers with six decimals. describeAccuracy maps the
 * accuracy radius to a coarse label, and isAcceptable checks a fix's age and accuracy against a
 * LocationConfiguration.
 */
package app.location.format;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Pair;

import com.obrazo.alarmnew.storage.database.greendao.Position;

import app.location.LocationConfiguration;

import java.util.Date;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class LocationFormatter {

    /**
     * Date and time separated by a colon, always printed in UTC, so the text does not depend on
     * the device time zone.
     */
    public static final DateTimeFormatter TIMESTAMP_FORMAT = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd:HHmmss").withZoneUTC();

    /**
     * Returns null for a null location. Otherwise the first element holds latitude, longitude,
     * altitude, speed, accuracy in fields five to seven, timestamp and type letter. The second
     * holds the source name, which is empty for providers other than GPS and network.
     */
    public static Pair<String, String> formatFull(Location location) {
        if (location != null) {
            String source;
            String type;
            String provider = location.getProvider();
            if (TextUtils.equals(provider, LocationManager.GPS_PROVIDER)) {
                type = "I";
                source = "INTERNAL";
            } else if (TextUtils.equals(provider, LocationManager.NETWORK_PROVIDER)) {
                type = "N";
                source = "NETWORK";
            } else {
                type = "U";
                source = "";
            }
            org.joda.time.DateTime dateTime = new org.joda.time.DateTime(location.getTime(), DateTimeZone.UTC);
            String locationMsg = String.format("%.6f:%.6f:%.6f:%.6f:%.6f:%.6f:%.6f:%s:%s", location.getLatitude(), location.getLongitude(),
                    location.getAltitude(), location.getSpeed(), location.getAccuracy(), location.getAccuracy(),
                    location.getAccuracy(), TIMESTAMP_FORMAT.print(dateTime), type);
            return new Pair<>(locationMsg, source);
        }
        return null;
    }

    public static Pair<String, String> formatPosition(Position position) {
        // Copies the stored fields into a Location under the stored provider name, so formatFull
        // classifies it the same way as a live fix.
        Location location = new Location(position.getProvider());
        location.setAltitude(position.getAltitude());
        location.setLongitude(position.getLongitude());
        location.setLatitude(position.getLatitude());
        location.setAccuracy(position.getAccuracy());
        location.setSpeed(position.getSpeed());
        location.setTime(position.getDateTime().getTime());
        return formatFull(location);
    }

    /**
     * Unlike formatFull, the second element is the one-letter type rather than a source name, and
     * speed and three other slots are written as literal zeros.
     */
    public static Pair<String, String> formatCompact(Location location) {
        if (location != null) {
            String type;
            String provider = location.getProvider();
            if (TextUtils.equals(provider, LocationManager.GPS_PROVIDER)) {
                type = "I";
            } else if (TextUtils.equals(provider, LocationManager.NETWORK_PROVIDER)) {
                type = "N";
            } else {
                type = "U";
            }
            final org.joda.time.DateTime locationTime = new org.joda.time.DateTime(location.getTime(), DateTimeZone.UTC);
            final String formatLocationMsg = String.format("%.6f:%.6f:%.6f:0:0:%.6f:0:%s", location.getLatitude(),
                    location.getLongitude(), location.getAltitude(), location.getAccuracy(),
                    TIMESTAMP_FORMAT.print(locationTime));
            return new Pair<>(formatLocationMsg, type);
        } else {
            // With no fix, every numeric field is zero, the timestamp is the current time instead
            // of a fix time, and the type is V.
            final String formatLocationMsg = String.format("0:0:0:0:0:0:0:%s",
                    TIMESTAMP_FORMAT.print(new org.joda.time.DateTime(DateTimeZone.UTC)));

            return new Pair<>(formatLocationMsg, "V");
        }
    }

    public static String describeAccuracy(Location location) {
        final String accuracy;
        final float accuracyInMeters = location.getAccuracy();
        // Each test is strict, so a boundary value lands in the next bucket up: 35 m gives <50m,
        // exactly 100 m gives <500m, and 3000 m or more gives >3km.
        if (accuracyInMeters < 3000) {
            if (accuracyInMeters < 2000) {
                if (accuracyInMeters < 1000) {
                    if (accuracyInMeters < 500) {
                        if (accuracyInMeters < 100) {
                            if (accuracyInMeters < 50) {
                                if (accuracyInMeters < 20) {
                                    accuracy = "<20m";
                                } else {
                                    accuracy = "<50m";
                                }
                            } else {
                                accuracy = "<100m";
                            }
                        } else {
                            accuracy = "<500m";
                        }
                    } else {
                        accuracy = "<1km";
                    }
                } else {
                    accuracy = "<2km";
                }
            } else {
                accuracy = "<3km";
            }
        } else {
            accuracy = ">3km";
        }
        return accuracy;
    }

    public static boolean isAcceptable(LocationConfiguration locConfig, Location location) {
        if (location != null) {
            final long newTime = location.getTime();
            final long now = new Date().getTime();
            // The period is subtracted from a millisecond clock, so it is in milliseconds, and
            // both limits are inclusive. With a period of 300000, a fix that is 200000 ms old
            // passes the time test and is accepted only if its accuracy is at most getMaxAccuracy.
            final boolean inTimeInterval = now - locConfig.getAcceptableTimePeriod() <= newTime;
            if (inTimeInterval && location.getAccuracy() <= locConfig.getMaxAccuracy()) {
                return true;
            }
        }
        return false;
    }
}
