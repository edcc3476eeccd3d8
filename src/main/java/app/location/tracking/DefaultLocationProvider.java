package app.location.tracking;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.location.LocationConfiguration;
import app.location.LocationTrackerListener;
import app.location.format.LocationFormatter;
import app.logging.LogWrapper;

/**
 * Listens to the GPS and network providers and forwards fixes and provider state to the callback.
 */
public class DefaultLocationProvider {

    private LocationManager locationManager;
    private LogWrapper log = LogWrapper.forClass(DefaultLocationProvider.class);
    private LocationConfiguration settings;
    private LocationTrackerListener callback;
    private boolean firstRun;
    /**
     * Separate listener instances let each provider's registration be removed on its own.
     */
    private LocationListener gpsListener = new LocationUpdateListener();
    private LocationListener networkListener = new LocationUpdateListener();

    private class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            log.trace("onLocationChanged, onLocationChanged");
            if (callback != null) {
               // Live fixes are flagged true; cached last-known fixes are flagged false.
               callback.onLocation(loc, true);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            log.trace("onProviderDisabled, provider:" + provider);

            // Reports the current state of both providers, not only the one that was disabled.
            final boolean isGpsEnabled = locationManager.isProviderEnabled(GPS_PROVIDER);
            final boolean isNetworkEnabled = locationManager.isProviderEnabled(NETWORK_PROVIDER);
            if (callback != null) {
               callback.onProviderStateChanged(isGpsEnabled, isNetworkEnabled);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            log.trace("onProviderEnabled, provider:" + provider);
            // Re-registers both providers. Last-known fixes are not re-sent, because firstRun is
            // already false.
            stop();
            start();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            log.trace("onStatusChanged, provider:" + provider + ",status:" + status + ",extras:" + extras);
        }
    }

    /**
     * The callback may be null or replaced later, so every use checks for null.
     */
    public DefaultLocationProvider(Context context, LocationConfiguration settings, LocationTrackerListener callback) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.settings = settings;
        this.callback = callback;
        this.firstRun = true;
    }

    private void notifyLastKnown(String provider) {
        try {
            Location loc = locationManager.getLastKnownLocation(provider);
            // isAcceptable drops a null or stale last-known location.
            if (LocationFormatter.isAcceptable(settings, loc)) {
                log.trace("notifyLastKnownLocation, provider:" + provider);
                if (callback != null) {
                   callback.onLocation(loc, false);
                }
            }
        } catch (SecurityException sex) {
            log.logError("exception inside notifyLastKnownLocation", sex);
        }
    }

    private void requestUpdates(String provider, LocationListener l) {
        try {
            log.trace("requestLocationUpdates, provider:" + provider);
            try {
                // Updates are delivered on the main looper.
                locationManager.requestLocationUpdates(
                    provider,
                    settings.getAcceptableTimePeriod(),
                    settings.getMinAccuracy(),
                    l, Looper.getMainLooper());
            } catch (IllegalArgumentException iex) {
                // Failures are logged, not thrown, so start still registers the other provider.
                log.logError("requestLocationUpdates exception", iex);
                iex.printStackTrace();
            } catch (RuntimeException ex) {
                log.logError("requestLocationUpdates exception", ex);
                ex.printStackTrace();
            }
        } catch (SecurityException sex) {
            log.logError("exception inside requestLocationUpdates", sex);
        }
    }

    public void setCallback(LocationTrackerListener callback) {
        this.callback = callback;
    }

    public void start() {
        // getting GPS status
        final boolean isGpsEnabled = locationManager.isProviderEnabled(GPS_PROVIDER);
        // getting network status
        final boolean isNetworkEnabled = locationManager.isProviderEnabled(NETWORK_PROVIDER);

        if (callback != null) {
           callback.onProviderStateChanged(isGpsEnabled, isNetworkEnabled);
        }

        // Cached fixes are delivered only on this instance's first start.
        if (firstRun) {
            notifyLastKnown(GPS_PROVIDER);
            notifyLastKnown(NETWORK_PROVIDER);
            firstRun = false;
        }

        requestUpdates(GPS_PROVIDER, gpsListener);
        requestUpdates(NETWORK_PROVIDER, networkListener);
    }

    public void stop() {
        try {
            log.trace("stop before remove updates");
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            log.trace("stop after remove updates");
        } catch (SecurityException ex) {
            ex.printStackTrace();
            log.logError("exception inside stop", ex);
        }
    }
}
