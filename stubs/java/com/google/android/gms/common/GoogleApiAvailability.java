// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not
// served here: it lives in play-services-base; the served play-services-basement holds only
// GoogleApiAvailabilityLight and ConnectionResult). Play services are not present here, so the
// check answers ConnectionResult.SERVICE_MISSING; the app then reports to its Splunk MINT
// stand-in instead of Crashlytics.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
