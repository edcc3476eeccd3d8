// Stand-in for Play services location's com.google.android.gms.location.LocationServices (not
// served here): only getGeofencingClient, giving the GeofencingClient stand-in.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
