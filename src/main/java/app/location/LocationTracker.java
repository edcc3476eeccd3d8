/*
 * Fans out location fixes and provider state from one DefaultLocationProvider to weakly held
 * listeners. The provider calls this object back. Each fix is kept as the last location and posted
 * to a Handler, which saves it through the StorageManager and notifies listeners with isNew set to
 * whether it was stored. When the provider marks a fix as first and the configuration is enabled,
 * tracking stops and an actionGetLocation alarm is scheduled for the next round. Provider changes
 * update the flags, show or cancel a notification leading to location settings, and are passed on
 * to listeners.
 */
package app.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import app.device.AlarmScheduler;
import app.location.tracking.DefaultLocationProvider;
import app.logging.LogWrapper;
import app.settings.StorageManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import se.sensec.personlarm.R;

// Wrapper for the default location provider with support for several listeners
public class LocationTracker implements LocationTrackerListener {
    /**
     * Used both as the alarm action and, through its hashCode, as the request code, so scheduling
     * and unscheduling address the same alarm.
     */
    public static final String actionGetLocation = LocationTracker.class.getName() + ".ACTION_GET_LOCATION";
    /**
     * Weak references let a listener be garbage collected without unregistering, and cleared
     * entries are pruned during notification. The copy-on-write list lets entries be removed
     * inside a loop, because each iteration works on a snapshot.
     */
    private final CopyOnWriteArrayList<WeakReference<LocationTrackerListener>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by startWithConfiguration and reused by start(). onLocation reads it, so it must be set
     * before the provider delivers fixes.
     */
    private LocationConfiguration configuration;
    private DefaultLocationProvider provider;
    private Location lastLocation;
    private LogWrapper logger = LogWrapper.forClass(LocationTracker.class);
    private Context context;
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private NotificationManager notificationManager;
    private Handler handler;
    private StorageManager repository;

    public LocationTracker(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.repository = AppComponents.getInstance().getStorageManager();
        // The handler runs on the looper from AppComponents, so storing positions and notifying
        // listeners happen on that thread, not on the thread that delivered the fix.
        this.handler = new LocationHandler(AppComponents.getInstance().getLooper());
    }

    @Override
    public void onLocation(Location location, boolean isFirst) {
        logger.trace("notifyLocation, lat:" + location.getLatitude() + ",lon:" + location.getLongitude() + "accuracy:" + location.getAccuracy() + " with timestamp:" + location.getTime() + ",isNew:" + isFirst);
        this.lastLocation = location;
        // A message with what 0 carrying the Location is the only kind LocationHandler acts on.
        handler.sendMessage(Message.obtain(handler, 0, location));
        if (isFirst) {
            if (configuration.isEnabled()) {
                // stop() also cancels any pending actionGetLocation alarm before the new one is
                // scheduled.
                stop();
                // For example, a required period of 300000 ms and an acceptable period of 10000 ms
                // schedule the next request 290000 ms later.
                long timeDiffMillis = configuration.getRequiredTimePeriod() - configuration.getAcceptableTimePeriod();
                AlarmScheduler.scheduleAlarm(context, timeDiffMillis, actionGetLocation, actionGetLocation.hashCode(), logger);
            } else {
                logger.trace("current location configuration should not turn off location between updates");
            }
        }
    }

    @Override
    public void onProviderStateChanged(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled) {
        gpsEnabled = isGpsProviderEnabled;
        networkEnabled = isNetworkProviderEnabled;
        // 103 is the id of the location provider notification
        if(isGpsProviderEnabled && isNetworkProviderEnabled){
            notificationManager.cancel(103);
        } else{
            // The text names what is off: both providers, only GPS, or otherwise only network.
            String title = context.getString(R.string.LocationNotifyTitle);
            String notifyText;
            if(!isGpsProviderEnabled && !isNetworkProviderEnabled){
                notifyText = context.getString(R.string.LocationNotifyBoth);
            } else if(!isGpsProviderEnabled){
                notifyText = context.getString(R.string.LocationNotifyGPS);
            } else{
                notifyText = context.getString(R.string.LocationNotifyNetwork);
            }

            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Tapping the notification opens the system location settings, and auto-cancel then
            // removes it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 , intent, 0);

            // The notification channel id is the package name.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppComponents.getInstance().getPackageName( ));
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentTitle(title);
            builder.setContentText(notifyText);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setColor(ContextCompat.getColor(context, R.color.primary));
            Notification locationNotification = builder.build();
            notificationManager.notify(103, locationNotification);
        }
        // Listeners are told after the notification is updated, in every state.
        notifyProviderState(isGpsProviderEnabled, isNetworkProviderEnabled);
    }

    /**
     * Ignores null and any listener already present by identity, so a client that registers again
     * does not get duplicate callbacks.
     */
    public void addListener(LocationTrackerListener listener) {
        if (listener != null) {
            //check existence of listener
            for(WeakReference<LocationTrackerListener> item : listeners) {
                if(item.get() != null && item.get() == listener){
                    return;
                }
            }
            listeners.add(new WeakReference<LocationTrackerListener>(listener));
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    /**
     * Called from LocationHandler on the looper thread; cleared references found on the way are
     * removed.
     */
    public final void notifyListeners(Location location, boolean isNew) {
        logger.trace("notifyListeners,location:" + location);
        for (WeakReference<LocationTrackerListener> listenerRef : listeners) {
            LocationTrackerListener listener = listenerRef.get();
            if (listener != null) {
                listener.onLocation(location, isNew);
            } else {
                listeners.remove(listenerRef);
            }
        }
    }

    public final void notifyProviderState(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled) {
        logger.trace("notifyListeners,isGpsProviderEnabled:" + isGpsProviderEnabled + ", isNetworkProviderEnabled:" + isNetworkProviderEnabled);
        for (WeakReference<LocationTrackerListener> listenerRef : listeners) {
            LocationTrackerListener listener = listenerRef.get();
            if (listener != null) {
                // The foreground service is started once per live listener, just before that
                // listener is called; with no live listeners it is not started.
                ObrazoForegroundService.startSelf(AppComponents.getInstance().getContext());
                listener.onProviderStateChanged(isGpsProviderEnabled, isNetworkProviderEnabled);
            } else {
                listeners.remove(listenerRef);
            }
        }
    }

    /**
     * Removes every entry referring to this exact instance; null or unknown listeners are ignored.
     */
    public void removeListener(LocationTrackerListener listener) {
        if (listener != null) {
            for(WeakReference<LocationTrackerListener> item : listeners){
                if(item.get() != null && item.get() == listener){
                    listeners.remove(item);
                }
            }
        }
    }

    // restarts tracking with the last used configuration
    public void start() {

        logger.trace("start()");
       // Before the first startWithConfiguration there is no configuration, so this does nothing.
       if (configuration != null) {
            startWithConfiguration(configuration);
        }
    }

    /**
     * Replaces any running provider: the old one is stopped and detached before a new one is
     * created with this tracker as its callback.
     */
    public synchronized void startWithConfiguration(LocationConfiguration configuration) {
        logger.trace("start, locationConfiguration required time period:" + configuration.getRequiredTimePeriod() + ", acceptable required time period:" + configuration.getAcceptableTimePeriod());
        this.configuration = configuration;
        this.stop();
        provider = new DefaultLocationProvider(this.context, configuration, this);
        provider.start();
    }

    public void stop() {
        stopTracking(false);
    }

    /**
     * Detaching the callback keeps a late fix from the old provider from reaching this tracker.
     * The scheduled fix alarm is always cancelled, and the provider notification only when
     * clearNotification is true.
     */
    public synchronized void stopTracking(boolean clearNotification) {
        if (provider != null) {
            logger.trace("stop");
            provider.stop();
            provider.setCallback(null);
            provider = null;
        } else {
            logger.trace("defaultLocationProvider is null");
        }
        AlarmScheduler.unschedule(this.context, actionGetLocation, actionGetLocation.hashCode(), logger);
        if(clearNotification){
            notificationManager.cancel(103);
        }
    }
    private final class LocationHandler extends Handler {
        public LocationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Other messages, or messages without a Location payload, are ignored.
            if (msg != null && msg.what == 0 && msg.obj != null && msg.obj instanceof Location) {
                Location location = (Location) msg.obj;
                //after saving of new location callback to clients
                if (repository.insertPositionIfNew(location)) {
                    logger.trace("repository save position with timestamp:" + location.getTime());
                    notifyListeners(location, true);
                }else{
                    logger.trace("repository does not save position because it exists already with timestamp:" + location.getTime());
                    notifyListeners(location, false);
                }
            }
        }
    }
}
