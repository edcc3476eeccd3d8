/*
 * No-op LocationTrackerListener: the location and provider-state callbacks both ignore their
 * arguments.
 */
package app.location;

import android.location.Location;

public class EmptyLocationListener implements LocationTrackerListener {
    @Override
    public void onLocation(Location location, boolean isNew) {

    }

    @Override
    public void onProviderStateChanged(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled) {

    }
}
