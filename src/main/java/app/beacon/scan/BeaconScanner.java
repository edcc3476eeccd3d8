/*
 * Ranges for beacons whose first identifier matches one or two UUIDs taken from settings, and
 * reports the closest one. startScanning stops any earlier scan, builds one Region per UUID and
 * binds to the beacon service; onBeaconServiceConnect then attaches the ranging callback and
 * starts ranging. Each ranging result is filtered and reduced to the nearest beacon. Only a change
 * updates the shared closestBeaconInfo and posts it to a handler on the application looper, which
 * stores it and notifies weakly held listeners. stopScanning shuts everything down only when no
 * live listener asks to keep scanning.
 */
package app.beacon.scan;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.beacon.BeaconSupport;
import app.logging.LogWrapper;
import app.settings.PreferenceStore;
import app.settings.StorageManager;
import com.obrazo.alarmnew.core.AppComponents;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BeaconScanner implements BeaconConsumer {
    /**
     * Ten seconds expressed in milliseconds, which is 10000.
     */
    public static final long DEFAULT_SCAN_PERIOD = TimeUnit.SECONDS.toMillis(10);

    /**
     * Listeners are held by weak reference, so a caller must keep its own strong reference.
     * Cleared entries are pruned during notification, and the copy-on-write list allows removal
     * while it is being iterated.
     */
    private final CopyOnWriteArrayList<WeakReference<BeaconListener>> listeners;
    private BeaconManager beaconManager;
    /**
     * stopScan raises needStopScan before unbinding, so a service connection that arrives
     * afterwards does not start ranging. isScanning records whether ranging of the regions was
     * started.
     */
    private volatile boolean isScanning, needStopScan;
    private long scanInterval, scanTime;
    private Context context;
    private PreferenceStore settings;
    private BeaconInfo closestBeaconInfo;
    private StorageManager storage;
    private Handler handler;
    private final LogWrapper log = LogWrapper.forClass(BeaconScanner.class);

    /**
     * Regions are keyed by lower-cased UUID, and these keys are also the filter that decides which
     * ranged beacons count as ours.
     */
    private Map<String, Region> beaconUuids = new HashMap<>();

    /**
     * When beacon support is unavailable, only the listener list and the context are set and the
     * other fields stay null. The scanning methods check availability again before they use those
     * fields.
     */
    public BeaconScanner(Context context) {
        this.listeners = new CopyOnWriteArrayList<>();
        this.context = context;
        if (BeaconSupport.isAvailable(context)) {
            beaconManager = BeaconManager.getInstanceForApplication(context);
            settings = AppComponents.getInstance().getSettings();
            isScanning = false;
            needStopScan = false;
            // An empty record that the ranging callback updates in place and posts;
            // getClosestBeaconInfo returns this same instance.
            closestBeaconInfo = new BeaconInfo(null, null);
            handler = new ClosestBeaconHandler(AppComponents.getInstance().getLooper());
            storage = AppComponents.getInstance().getStorageManager();
            // Turns off the library's scheduled scan jobs, so scanning runs through the bound
            // service.
            beaconManager.setEnableScheduledScanJobs(false);
        }
    }

    /**
     * Adds a Region that matches any major and minor for a non-empty UUID, and reports whether one
     * was added; null or empty input adds nothing and returns false. Lower-casing makes the key
     * match the lower-cased IDs compared in onBeaconsRanged, and adding the same UUID twice keeps
     * a single region.
     */
    private boolean addBeaconUuid(String beaconUUID) {

        log.trace("startScan,beaconUUID:" + beaconUUID + ",scanTime(ms):" + scanTime + ",scanInterval(ms):" + scanInterval);

        if (!TextUtils.isEmpty(beaconUUID)) {
            beaconUUID = beaconUUID.toLowerCase();
            beaconUuids.put(beaconUUID, new Region(beaconUUID, null, null, null));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignores null and any listener that is already registered, compared by identity, so each
     * listener is notified once per event.
     */
    public void addListener(BeaconListener beaconListener) {
        if (beaconListener != null) {
            for (WeakReference ref : listeners) {
                if (ref.get() != null && ref.get() == beaconListener) {
                    return;
                }
            }
            listeners.add(new WeakReference(beaconListener));

        }
    }

    public BeaconInfo getClosestBeaconInfo() {
        return closestBeaconInfo;
    }

    /**
     * Removes every live entry that refers to this exact listener; null does nothing.
     */
    public void removeListener(BeaconListener beaconListener) {
        if (beaconListener != null) {
            for (WeakReference ref : listeners) {
                if (ref.get() != null && ref.get() == beaconListener) {
                    listeners.remove(ref);
                }
            }
        }
    }

    /**
     * Restarts scanning from scratch. Any running scan is stopped and unbound, the regions are
     * rebuilt from the BEACON_UUID and BEACON_UUID2 settings, and binding is requested only if at
     * least one region was added. Ranging itself starts later in onBeaconServiceConnect, using the
     * scanInterval and scanTime stored here in milliseconds.
     */
    public synchronized void startScanning(long scanInterval, long scanTime) {
        if (BeaconSupport.isAvailable(context)) {
            stopScan();
            beaconUuids.clear();
            // Must be cleared after stopScan, which sets it, or the coming service connection
            // would skip ranging.
            this.needStopScan = false;
            this.scanInterval = scanInterval;
            this.scanTime = scanTime;
            String beaconUUID = settings.getString("BEACON_UUID");
            String beaconUUID2 = settings.getString("BEACON_UUID2");
            boolean startScan = addBeaconUuid(beaconUUID);
            // The non-short-circuit |= always evaluates the second call. With only BEACON_UUID2
            // set, the result is false | true = true, and one region is ranged.
            startScan |= addBeaconUuid(beaconUUID2);
            if (startScan) {
                List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
                BeaconParser iBeaconParser = new BeaconParser();
                // Adds a parser with this layout to the manager's parser list before binding, so
                // ranged beacons are decoded with it.
                iBeaconParser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
                beaconParsers.add(iBeaconParser);
                beaconManager.bind(this);
            }
        }
    }

    /**
     * Stops only if no live listener returns true from shouldKeepScanning; the first listener that
     * does ends the loop and leaves scanning running. On stop, the closest beacon is cleared
     * directly, with no handler message or storage entry, and onScanStopped runs on the caller's
     * thread.
     */
    public synchronized void stopScanning() {
        if (BeaconSupport.isAvailable(context)) {
            boolean shouldStopScan = true;
            for (WeakReference<BeaconListener> ref : listeners) {
                BeaconListener listener = ref.get();
                if (listener == null) {
                    listeners.remove(ref);
                } else {
                    if (listener.shouldKeepScanning()) {
                        shouldStopScan = false;
                        break;
                    }

                }
            }
            if (shouldStopScan) {
                stopScan();
                closestBeaconInfo.beacon = null;
                notifyScanStopped();
            }
        }
    }

    // Keeps the closest of our beacons and posts a change to the handler
    private void onBeaconsRanged(Collection<Beacon> beacons, Region region) {
        Log.d(BeaconScanner.class.getSimpleName(), "beacons.size(): " + beacons.size());
        log.trace("beacons.size(): " + beacons.size());
        if (beacons.size() > 0) {

            ArrayList<Beacon> newBeaconsList = new ArrayList<>();

            for (Beacon beacon : beacons) {
                // A beacon counts as ours when its lower-cased first ID is a key in beaconUuids,
                // whichever region delivered it.
                if (beaconUuids.containsKey(beacon.getId1().toString().toLowerCase(Locale.getDefault()))) {
                    Log.d(BeaconScanner.class.getSimpleName(), "Found an beacon:" + beacon.getId1() + ", Major: "
                            + beacon.getId2() + ", Minor: " + beacon.getId3() + ", " + beacon.getDistance() + " meters away.");
                    log.trace("Found an beacon:" + beacon.getId1() + ", Major: "
                            + beacon.getId2() + ", Minor: " + beacon.getId3() + ", " + beacon.getDistance() + " meters away.");
                    newBeaconsList.add(beacon);

                } else {
                    Log.d(BeaconScanner.class.getSimpleName(), "Found an beacon that is NOT one of ours:" + beacon.getId1() + ", Major: "
                            + beacon.getId2() + ", Minor: " + beacon.getId3() + ", " + beacon.getDistance() + " meters away.");
                    log.trace("Found an beacon that is NOT one of ours:" + beacon.getId1() + ", Major: "
                            + beacon.getId2() + ", Minor: " + beacon.getId3() + ", " + beacon.getDistance() + " meters away.");

                }
            }
            // Returns null when none of the ranged beacons matched.
            Beacon foundBeacon = findClosestBeacon(newBeaconsList);

            if (foundBeacon != null) {
                Log.d(BeaconScanner.class.getSimpleName(), "this beacon is closest: " + foundBeacon.getId1() + ", Major: "
                        + foundBeacon.getId2() + ", Minor: " + foundBeacon.getId3() + ", " + foundBeacon.getDistance() + " meters away.");
                log.trace("this beacon is closest: " + foundBeacon.getId1() + ", Major: "
                        + foundBeacon.getId2() + ", Minor: " + foundBeacon.getId3() + ", " + foundBeacon.getDistance() + " meters away.");
                // A message is posted only when equals reports a different beacon from the last
                // one, so repeated sightings of the same beacon send nothing. The message carries
                // the shared closestBeaconInfo instance rather than a copy, so the handler reads
                // its fields as they are when it runs.
                if (!foundBeacon.equals(closestBeaconInfo.beacon)) {
                    closestBeaconInfo.beacon = foundBeacon;
                    closestBeaconInfo.dateTime = new DateTime(DateTimeZone.UTC);
                    Log.d(BeaconScanner.class.getSimpleName(), "closestBeacon: " + closestBeaconInfo);
                    log.trace("closestBeacon: " + closestBeaconInfo);
                    handler.sendMessage(Message.obtain(handler, 0, closestBeaconInfo));
                }
            } else {

                // Beacons were ranged but none is ours, so the closest beacon is cleared and one
                // message is posted. While it stays null, nothing more is posted.
                if (closestBeaconInfo.beacon != null) {
                    closestBeaconInfo.beacon = null;
                    closestBeaconInfo.dateTime = new DateTime(DateTimeZone.UTC);
                    handler.sendMessage(Message.obtain(handler, 0, closestBeaconInfo));
                }
            }
        } else {

            // An empty ranging result is handled the same way as a result with no match.
            if (closestBeaconInfo.beacon != null) {
                closestBeaconInfo.beacon = null;
                closestBeaconInfo.dateTime = new DateTime(DateTimeZone.UTC);
                handler.sendMessage(Message.obtain(handler, 0, closestBeaconInfo));
            }
        }
    }

    // Picks the beacon with the smallest estimated distance
    private Beacon findClosestBeacon(ArrayList<Beacon> beacons) {

        double closestBeaconDistance = 0.0;

        Beacon closestBeacon = null;

        // The first beacon seeds the minimum, and only a strictly smaller distance replaces it, so
        // ties keep the earlier beacon: distances 3.2, 1.5, 1.5 pick the second one. An empty list
        // returns null.
        for (int i = 0; i < beacons.size(); i++) {

            Beacon currentClosestBeacon = beacons.get(i);

            double currentClosestBeaconDistance = beacons.get(i).getDistance();

            if (closestBeacon == null) {

                closestBeacon = currentClosestBeacon;

                closestBeaconDistance = currentClosestBeaconDistance;
            }

            else {

                // check to see if this beacon is closer than the previous closest one
                if (currentClosestBeaconDistance < closestBeaconDistance) {

                    closestBeacon = currentClosestBeacon;

                    closestBeaconDistance = currentClosestBeaconDistance;
                }
            }
        }
        return closestBeacon;
    }

    /**
     * Called from ClosestBeaconHandler, so listeners are notified on the handler's looper thread;
     * cleared references are dropped along the way.
     */
    private void notifyClosestBeaconChanged(BeaconInfo beaconInfo) {
        log.trace("notifyListenersAboutClosestBeaconChange,beaconInfo:" + beaconInfo);
        for (WeakReference<BeaconListener> ref : listeners) {
            BeaconListener listener = ref.get();
            if (listener == null) {
                listeners.remove(ref);
            } else {
                listener.onClosestBeaconChanged(beaconInfo);
            }
        }
    }

    /**
     * Delivers and prunes like notifyClosestBeaconChanged, but runs on whichever thread called
     * stopScanning.
     */
    private void notifyScanStopped() {
        log.trace("notifyListenersAboutStopScanning");
        for (WeakReference<BeaconListener> ref : listeners) {
            BeaconListener listener = ref.get();
            if (listener == null) {
                listeners.remove(ref);
            } else {
                listener.onScanStopped();
            }
        }
    }

    private void stopScan() {

        // Raised first, so an onBeaconServiceConnect that arrives after this call does not start
        // ranging again.
        needStopScan = true;
        log.trace("stopScan,beaconUUIDs size:" + beaconUuids.size() + ",isBeaconScanningNow:" + isScanning);
        if (isScanning) {
            try {
                // Removing the notifiers before stopping the regions keeps further ranging results
                // from reaching onBeaconsRanged. A RemoteException is logged, and isScanning is
                // reset anyway.
                beaconManager.removeAllRangeNotifiers();
                for (Region r : beaconUuids.values()) {
                    beaconManager.stopRangingBeaconsInRegion(r);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                log.logError("exception in stop ranging", e);
            }
            isScanning = false;
        }
        // Unbinds only when bound, so stopScan may run when nothing is bound.
        if (beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }
    }

    /**
     * These BeaconConsumer binding methods delegate to the stored context.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.d(BeaconScanner.class.getSimpleName(), "onBeaconServiceConnect,needStopScan:" + needStopScan + ",isBeaconScanningNow:" + isScanning);
        log.trace("onBeaconServiceConnect,needStopScan:" + needStopScan + ",isBeaconScanningNow:" + isScanning);
        // Runs after bind connects. Replacing all notifiers leaves exactly one callback, even
        // after repeated connects. The scan periods are applied before ranging begins, and
        // isScanning becomes true only after every region started without a RemoteException.
        if (!needStopScan) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.addRangeNotifier((beacons, region) -> onBeaconsRanged(beacons, region));
            if (!isScanning) {
                beaconManager.setForegroundBetweenScanPeriod(scanInterval);
                beaconManager.setForegroundScanPeriod(scanTime);
                try {
                    for (Region r : beaconUuids.values()) {
                        beaconManager.startRangingBeaconsInRegion(r);
                    }
                    isScanning = true;
                } catch (RemoteException e) {
                    log.logError("onBeaconServiceConnect RemoteException", e);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return context.bindService(intent, serviceConnection, i);
    }

    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    /**
     * Callbacks for closest-beacon changes and for scan stop; through shouldKeepScanning, any live
     * listener can veto stopScanning.
     */
    public interface BeaconListener {
        void onClosestBeaconChanged(BeaconInfo beaconInfo);

        void onScanStopped();

        boolean shouldKeepScanning();
    }

    /**
     * Handles each posted BeaconInfo on the application looper: it is first stored through
     * insertBeaconItem, then listeners are notified. Messages without a BeaconInfo are ignored.
     */
    private final class ClosestBeaconHandler extends Handler {

        ClosestBeaconHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj instanceof BeaconInfo) {
                BeaconInfo beaconInfo = (BeaconInfo) msg.obj;
                log.trace("handleMessage what:" + msg.what + "beaconInfo beacon:" + beaconInfo.beacon + ",dateTime:" + beaconInfo.dateTime);
                storage.insertBeaconItem(beaconInfo);
                notifyClosestBeaconChanged(beaconInfo);
            }
        }
    }
}
