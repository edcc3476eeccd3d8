package app.location;

import android.location.Location;

public interface LocationTrackerListener {
    /**
     * isNew is passed through from the source of the update.
     */
    void onLocation(Location location, boolean isNew);
    void onProviderStateChanged(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled);
}
