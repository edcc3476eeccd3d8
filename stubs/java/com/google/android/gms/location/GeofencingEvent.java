// Stand-in for Play services location's com.google.android.gms.location.GeofencingEvent (part of
// play-services-location, replaced as a whole with the geofencing client stand-in: the served
// 21.0.1 binds to Google Play services on the device, which this host lacks): read from the intent Play services would send to the fence's PendingIntent. The
// extras are the int "gms_error_code" (absent: no error) and the int
// "com.google.android.location.intent.extra.transition" (a Geofence.GEOFENCE_TRANSITION_* value;
// absent: -1).
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    private static final String EXTRA_ERROR_CODE = "gms_error_code";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";

    private final int errorCode;
    private final int geofenceTransition;

    private GeofencingEvent(int errorCode, int geofenceTransition) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }
}
