/*
 * Keeps a set of exit-only geofences registered with Google Play services geofencing, built from
 * the GEOFENCE_EXIT setting. It re-registers them whenever that setting changes, a location
 * provider goes off, or the system broadcasts a provider change. start() subscribes to setting
 * changes and provider state, parses the setting into geofenceList, then removes the fences tied
 * to the shared PendingIntent and adds the new ones. The add result arrives asynchronously, and
 * only a success marks the manager started and registers the providers-changed receiver. stop()
 * undoes the subscriptions and removes the fences, and every restart path is stop() followed by
 * start().
 */
package app.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.GeofenceTransitionsIntentService;

import alarm.controller.AlarmController;
import alarm.controller.BeaconSyncTask;
import alarm.controller.EmptyCallback;
import app.alarm.request.ClientSettingsCommand;
import app.logging.LogWrapper;
import app.settings.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeofenceManager {

    private LogWrapper logger = LogWrapper.forClass(GeofenceManager.class);
    /**
     * Fences for the next add request. startMonitoring rebuilds this list only when the setting
     * yields at least one entry; otherwise the previous contents stay.
     */
    private List<Geofence> geofenceList = new ArrayList<>();
    private Context context;
    private GeofencingClient geofencingClient;
    /**
     * Written by the add-success callback on the main thread and read in start(), hence volatile.
     */
    private volatile boolean started = false;
    /**
     * Set when an add is issued and cleared by stop(), so an add answered after a stop() (whose
     * removal took its fences) does not count as started.
     */
    private volatile boolean addIssued = false;
    private AlarmController alarmController;
    private LocationTracker locationTracker;
    private BeaconSyncTask configurationSource;
    private PendingIntent pendingIntent;
    private PreferenceStore settings;
    /**
     * Registered for PROVIDERS_CHANGED_ACTION only after a successful add, and unregistered in
     * stop().
     */
    private GpsLocationReceiver gpsReceiver = new GpsLocationReceiver();
    /**
     * Restarts monitoring when the tracker reports either provider off; when both are on, nothing
     * happens. It is kept in a field because LocationTracker holds listeners only through weak
     * references.
     */
    private LocationTrackerListener providerListener = new LocationTrackerListener() {
        @Override
        public void onProviderStateChanged(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled) {
            if(!(isGpsProviderEnabled && isNetworkProviderEnabled)){
                //restart monitoring when a provider is disabled
                stop();
                start();
            }
        }

        @Override
        public void onLocation(Location location, boolean isFirst) {

        }
    };
    /**
     * Restarts monitoring only when a settings-changed progress message carries a GEOFENCE_EXIT
     * key, so other setting changes leave the fences alone.
     */
    private EmptyCallback<BeaconSyncTask, HashMap<String, String>> settingListener = new EmptyCallback<BeaconSyncTask, HashMap<String, String>>() {
        @Override
        public void onProgress(BeaconSyncTask sender, String statusMessage, HashMap<String, String> result) {
            super.onProgress(sender, statusMessage, result);
            if (TextUtils.equals(ClientSettingsCommand.ACTION_SETTING_CHANGED, statusMessage) && result.containsKey("GEOFENCE_EXIT")) {
                stop();
                start();
            }
        }
    };

    /**
     * Takes its collaborators from the AppComponents singleton, which must already be set up when
     * this is constructed.
     */
    public GeofenceManager(Context context) {
        this.context = context;
        configurationSource = AppComponents.getInstance().getBeaconSyncTask();
        locationTracker = AppComponents.getInstance().getLocationTracker();
        alarmController = AppComponents.getInstance().getAlarmController();
        settings = AppComponents.getInstance().getSettings();
        geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * Each fence is a circle that never expires and reports only exit transitions. Its request id
     * is the entry's sequence number from readGeofenceEntries.
     */
    private void addGeofenceEntry(String requestId, double fenceLat, double fenceLon, float fenceRadiusMeters) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(requestId);
        builder.setCircularRegion(fenceLat, fenceLon, fenceRadiusMeters);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        Geofence geofence = builder.build();
        geofenceList.add(geofence);
    }
    /**
     * Permission is checked again because it can change between calls. addIssued is set before the
     * asynchronous call so onGeofencesAdded can tell whether a stop() came in between. Without
     * permission nothing is added and started stays false.
     */
    private void addGeofences() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            addIssued = true;
            geofencingClient.addGeofences(buildGeofencingRequest(),
                    getPendingIntent())
                    .addOnSuccessListener(result -> onGeofencesAdded(result))
                    .addOnFailureListener(exception -> onAddFailed(exception));
        } else{
            logger.trace("addGeofences, there is not location permission to add geofences");
        }
    }

    // setting format: "lat;lon;radius;lat;lon;radius;..."
    private List<GeofenceEntry> readGeofenceEntries() {
        List<GeofenceEntry> geofenceEntries = new ArrayList<>();
        String input_from_backend = settings.getString("GEOFENCE_EXIT");
        if (!TextUtils.isEmpty(input_from_backend)) {
            String[] array = input_from_backend.split(";");
            // With two or fewer fields no complete triple exists, so an empty list is returned, as
            // it is for an empty or missing setting.
            if (array.length > 2) {
                double fenceLat, fenceLon;
                float fenceRadiusMeters;
                int geofenceId = 0;
                // Steps three fields at a time and stops once fewer than three remain. For seven
                // fields, i takes 0 and 3 and the seventh field is ignored;
                // "59.3;18.0;100;60.1;24.9;250" yields two entries.
                for (int i = 0; i < array.length - 2; i = i + 3) {
                    try {
                        fenceLat = Double.parseDouble(array[i]);
                        fenceLon = Double.parseDouble(array[i + 1]);
                        fenceRadiusMeters = Float.parseFloat(array[i + 2]);
                        // geofenceId is incremented only after all three fields parse, so a bad
                        // triple is skipped without leaving a gap: the ids stay "0", "1", … over
                        // the valid triples.
                        geofenceEntries.add(new GeofenceEntry(String.valueOf(geofenceId++), fenceLat, fenceLon, fenceRadiusMeters));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        logger.logError("exception in startMonitoring:", e);
                    }
                }
            }
        }
        return geofenceEntries;
    }
    /**
     * Created once and reused, so removeGeofences, which goes by this intent, removes the fences
     * that addGeofences registered with the same intent.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT points transition events at the service that
        // handles them.
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_EXIT makes Play services report an exit right away for any fence the
        // device is already outside when it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Synchronized with start() and stop(). If stop() cleared addIssued before this result
     * arrived, the result is ignored: started is not set and the receiver is not registered for
     * fences that were already removed.
     */
    private synchronized void onGeofencesAdded(Void result) {
        if (!addIssued) {
            return;
        }
        started = true;
        context.registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        logger.trace("geofences have been added successfully");
    }

    /**
     * Every add failure, whatever its cause, raises a geofence-source alarm through
     * AlarmController.
     */
    private void onAddFailed(Exception e) {
        logger.logError("failed addGeofence, error:", e);
        alarmController.triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceGeofence);
    }

    /**
     * Only logs the outcome; a failed removal changes no state here.
     */
    private void onRemoveResult(Task<Void> task) {
        logger.trace("remove geofences status success:"+task.isSuccessful()+", complete:"+task.isComplete()+", canceled:"+task.isCanceled());
    }
    /**
     * Removal goes by the shared PendingIntent, so it drops every fence this manager added. The
     * result is reported asynchronously to onRemoveResult.
     */
    private void removeGeofences() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            geofencingClient.removeGeofences(getPendingIntent()).addOnCompleteListener(task -> onRemoveResult(task));
        } else{
            logger.trace("removeGeofences, there is not location permission to remove geofences");
        }
    }

    /**
     * Builds the fence list, then issues remove before add so the previous set is cleared before
     * the new one goes in. Both calls are asynchronous, and canMonitoring only records that they
     * were issued.
     */
    private void startMonitoring() {
        List<GeofenceEntry> geofenceEntries = readGeofenceEntries();
        boolean canMonitoring = false;
        if (geofenceEntries.size() > 0) {
            geofenceList.clear();
            for (GeofenceEntry fence : geofenceEntries) {
                addGeofenceEntry(fence.getId(), fence.getLatitude(), fence.getLongitude(), fence.getRadius());
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                logger.trace("startMonitoring");
                removeGeofences();
                addGeofences();
                canMonitoring = true;
            } else{
                logger.trace("there is not access fine location permission");
            }
        }
        if(!canMonitoring){
            // With no fences or no permission, stop() also drops the settings callback; it is added
            // back so that a later GEOFENCE_EXIT change still starts monitoring.
            stop();
            configurationSource.addCallback(settingListener);
        }
    }
    /**
     * Does nothing once an add has succeeded. Until then, each call reattaches the listeners and
     * reissues remove and add; LocationTracker.addListener skips a listener it already holds.
     */
    public synchronized void start() {
        logger.trace("start,isStartedSuccessfully:"+started);
        if(!started){
            configurationSource.addCallback(settingListener);
            locationTracker.addListener(providerListener);
            startMonitoring();
        }
    }

    /**
     * Resets both flags so a late add result is discarded. May be called when the receiver was
     * never registered; unregisterReceiver then throws IllegalArgumentException, which is only
     * logged.
     */
    public synchronized void stop() {
        logger.trace("stop");
        configurationSource.removeCallback(settingListener);
        locationTracker.removeListener(providerListener);
        if(geofencingClient != null){
            removeGeofences();
        }
        started = false;
        addIssued = false;
        try {
            context.unregisterReceiver(gpsReceiver);
        } catch (IllegalArgumentException e) {
            logger.logError("unregisterReceiver in stop exception", e);
        }
    }

    // restarts monitoring whenever the location providers change
    class GpsLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any providers-changed broadcast triggers a full stop and start. The stop also
            // unregisters this receiver until the new add succeeds.
            logger.trace("gps location receiver call");
            stop();
            start();
        }
    }

    /**
     * Value holder for one parsed latitude, longitude and radius triple, with its sequence id.
     */
    class GeofenceEntry {
        private String id;
        private double latitude;
        private double longitude;
        private float radius;
        GeofenceEntry(String id, double latitude, double longitude, float radius) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
        public String getId() {
            return id;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getRadius() {
            return radius;
        }
    }
}
