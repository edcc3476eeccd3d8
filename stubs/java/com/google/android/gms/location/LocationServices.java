// Stand-in for Play services location's com.google.android.gms.location.LocationServices (the
// served play-services-location 21.0.1 binds to Google Play services on the device, which this
// host lacks): only getGeofencingClient, giving the GeofencingClient stand-in.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
