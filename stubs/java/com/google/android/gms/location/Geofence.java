// Stand-in for Play services location's com.google.android.gms.location.Geofence (the package is
// served as play-services-location 21.0.1, but its geofencing client binds to Google Play services
// on the device, which this host lacks, so the package is replaced as a whole): the transition constants and the Builder the app uses. A built
// fence keeps what the builder was given.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * This stub checks only the request id. Play services' Builder also throws when no
         * transition types or no circular region were set, so fences that library rejects are
         * built here.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new CircularGeofence(requestId, latitude, longitude, radius, expirationDuration, transitionTypes);
        }

        private static final class CircularGeofence implements Geofence {
            private final String requestId;
            private final double latitude;
            private final double longitude;
            private final float radius;
            private final long expirationDuration;
            private final int transitionTypes;

            CircularGeofence(String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes) {
                this.requestId = requestId;
                this.latitude = latitude;
                this.longitude = longitude;
                this.radius = radius;
                this.expirationDuration = expirationDuration;
                this.transitionTypes = transitionTypes;
            }

            @Override
            public String getRequestId() {
                return requestId;
            }

            @Override
            public String toString() {
                return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                        + " expires=" + expirationDuration + " transitions=" + transitionTypes + "]";
            }
        }
    }
}
