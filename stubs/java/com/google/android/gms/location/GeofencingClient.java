// Stand-in for Play services location's com.google.android.gms.location.GeofencingClient (the
// served play-services-location 21.0.1 binds to Google Play services on the device, which this
// host lacks). It keeps the fences registered per PendingIntent
// (process-wide, as Play services would hold them outside the app) and answers each call with a
// completed Task of the served play-services-tasks, whose listeners run on the main looper. It does
// not watch the location, so it never fires a transition; GeofencingEvent reads one from an intent
// sent to that PendingIntent's target.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<PendingIntent, List<Geofence>> FENCES = new LinkedHashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (FENCES) {
            List<Geofence> fences = FENCES.get(pendingIntent);
            if (fences == null) {
                fences = new ArrayList<>();
                FENCES.put(pendingIntent, fences);
            }
            for (Geofence fence : request.getGeofences()) {
                // A fence with the same request id replaces the earlier one.
                for (int i = fences.size() - 1; i >= 0; i--) {
                    if (fences.get(i).getRequestId().equals(fence.getRequestId())) {
                        fences.remove(i);
                    }
                }
                fences.add(fence);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            FENCES.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /**
     * The fences currently registered with this PendingIntent (empty when none).
     */
    public List<Geofence> getRegisteredGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            List<Geofence> fences = FENCES.get(pendingIntent);
            return fences == null ? Collections.<Geofence>emptyList() : new ArrayList<>(fences);
        }
    }
}
