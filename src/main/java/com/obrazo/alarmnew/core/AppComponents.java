/*
 * Process-wide registry that opens the app database and builds shared components on demand.
 * init(Application) must run first: it stores the application context, opens the database with
 * write-ahead logging, creates one DAO session, counts resumed activities, starts a worker
 * HandlerThread and creates the notification channel. Most getters create their component on first
 * use, using double-checked locking on the class object and volatile fields. Several of those
 * components receive the one CommandManager returned by getHttpClient. Push listeners get token
 * and push callbacks, which are posted to mainHandler.
 */
package com.obrazo.alarmnew.core;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.gcm.ObrazoGcmListenerService;
import com.obrazo.alarmnew.model.Push;
import com.obrazo.alarmnew.storage.database.ObrazoDevOpenHelper;
import com.obrazo.alarmnew.storage.database.greendao.DaoMaster;
import com.obrazo.alarmnew.storage.database.greendao.DaoSession;

import app.beacon.BeaconSupport;
import app.ble.SafeClickManager;
import app.beacon.scan.BeaconScanner;
import alarm.controller.AlarmController;
import alarm.controller.BeaconSyncTask;
import alarm.controller.LoginPresenter;
import alarm.controller.ProfilePhotoPresenter;
import alarm.controller.RegistrationPresenter;
import alarm.controller.SafetyTimerController;
import device.status.BatteryMonitor;
import device.status.CallStateMonitor;
import app.location.GeofenceManager;
import app.location.LocationTracker;
import app.logging.LogWrapper;
import app.misc.PlaceholderHolder;
import app.powersave.PowerSaveManager;
import app.settings.PreferenceStore;
import app.settings.StorageManager;
import app.voice.recording.VoiceMessage;
import app.command.CommandManager;

import com.splunk.mint.Mint;

import net.danlew.android.joda.JodaTimeAndroid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import se.sensec.personlarm.R;

public final class AppComponents {
    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance is the only
     * way to obtain it.
     */
    private static AppComponents instance = new AppComponents();
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase database;
    /**
     * addPushListener keeps duplicates out of this list.
     */
    private List<ObrazoGcmListenerService.PushListener> pushListeners = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that loads this class, normally
     * the main thread via ObrazoApplication.onCreate. Posted listener callbacks run there.
     */
    private Handler mainHandler = new Handler();
    /**
     * Set by init. Getters called before init pass a null context to the components they build.
     */
    private Context appContext;
    // number of activities currently in the resumed state
    private long resumedActivityCount;
    private LogWrapper dbLogger;
    private Process logcatProcess;
    private PreferenceStore preferenceStore;
    private HandlerThread workerThread;
    /**
     * The lazily built fields are volatile so the unlocked first null check in double-checked
     * locking sees a fully constructed object.
     */
    private volatile CommandManager httpClient;
    private volatile AlarmController alarmController;
    private volatile LoginPresenter loginPresenter;
    private volatile RegistrationPresenter registrationPresenter;
    private volatile ProfilePhotoPresenter profilePhotoPresenter;
    private volatile BeaconSyncTask beaconSyncTask;
    private volatile VoiceMessage voiceMessage;
    private volatile SafeClickManager safeClickManager;
    private volatile PowerSaveManager powerSaveManager;
    private volatile LocationTracker locationTracker;
    private volatile GeofenceManager geofenceManager;
    private volatile BatteryMonitor batteryMonitor;
    private volatile CallStateMonitor callStateMonitor;
    private volatile BeaconScanner beaconScanner;
    private volatile ApkDownloader apkDownloader;
    private volatile StorageManager storageManager;
    private volatile String deviceId;
    private volatile SafetyTimerController safetyTimerController;
    private volatile PlaceholderHolder placeholderHolder;
    /**
     * Null until init has started the worker thread.
     */
    private Looper workerLooper;

    private AppComponents() {
    }

    /**
     * The channel id is the package name. Below Android O nothing is created, because notification
     * channels only exist from that API level.
     */
    private void createNotificationChannel() {
        // Get an instance of NotificationManager system service
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a new notification channel
            String name = appContext.getString(R.string.app_name);
            String channelId = getPackageName();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(appContext, R.color.primary));
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Result callback of the device-name lookup. On success the looked-up name is used; on error,
     * DeviceName.getDeviceName() is used instead. The latch is counted down in both cases, so the
     * waiting getDeviceId returns.
     */
    private void onDeviceIdFetched(CountDownLatch latch, com.jaredrummler.android.device.DeviceName.DeviceInfo result, Exception exception) {
        if (exception == null) {
            deviceId = result.getName();
        } else {
            deviceId = com.jaredrummler.android.device.DeviceName.getDeviceName();
        }
        latch.countDown();
    }

    public static AppComponents getInstance() {
        return instance;
    }

    public Looper getLooper() {
        return workerLooper;
    }

    public void init(Application app) {
        // The context must be stored first, because every later step and every getter reads
        // appContext.
        appContext = app;
        // A non-zero result takes the first branch. Zero passes "anonymous" to Crashlytics, and
        // ObrazoApplication.onCreate later makes the same call with the encoded phone number.
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            Mint.initAndStartSession(appContext, appContext.getString(R.string.mint_key));
            Mint.setUserIdentifier("anonymous");
            Mint.addExtraData("skygduser", "anonymuser");
            Mint.setApplicationEnvironment("obrazo");
        } else {
            FirebaseCrashlytics.getInstance().setUserId("anonymous");
        }
        JodaTimeAndroid.init(appContext);
        dbLogger = LogWrapper.forName(AppComponents.class.getName());
        ObrazoDevOpenHelper helper = new ObrazoDevOpenHelper(appContext, appContext.getString(R.string.database_name), null);
        database = helper.getWritableDatabase();
        // The returned flag tells whether write-ahead logging was actually turned on, and it is
        // only logged.
        boolean writeAheadLogging = database.enableWriteAheadLogging();
        dbLogger.trace("db enableWriteAheadLogging:" + writeAheadLogging);
        daoMaster = new DaoMaster(database);
        // This single session is shared, for example by getStorageManager.
        daoSession = daoMaster.newSession();
        dbLogger.trace("init db:" + database.getPath());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Example: with activity A resumed the count is 1. Opening B pauses A (0) and then
                // resumes B (1), so the count stays above zero while any activity is in front.
                ++resumedActivityCount;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                --resumedActivityCount;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // The thread is started before getLooper, because HandlerThread.getLooper returns null for
        // a thread that has not been started.
        workerThread = new HandlerThread(AppComponents.class.getSimpleName());
        workerThread.start();
        workerLooper = workerThread.getLooper();

        createNotificationChannel();
    }

    public boolean isActivityResumed() {
        return resumedActivityCount > 0;
    }

    /**
     * Returns whether any listener existed. The callbacks run later on mainHandler, so true does
     * not mean they have run yet.
     */
    public boolean notifyStringListeners(final String token) {
        for (final ObrazoGcmListenerService.PushListener pushListener : pushListeners) {
            mainHandler.post(() -> pushListener.onToken(token));
        }
        return !pushListeners.isEmpty();
    }

    /**
     * Same delivery as notifyStringListeners, with the push passed to each listener's onPush.
     */
    public boolean notifyPushListeners(final Push push) {
        for (final ObrazoGcmListenerService.PushListener pushListener : pushListeners) {
            mainHandler.post(() -> pushListener.onPush(push));
        }
        return !pushListeners.isEmpty();
    }

    public void removePushListener(ObrazoGcmListenerService.PushListener pushListener) {
        pushListeners.remove(pushListener);
    }

    public void startLogcat() {
        try {
            // Uses the same files/logs folder that ObrazoApplication's rolling log appender writes
            // to.
            File file = new File(getContext().getFilesDir() + "/logs");
            if (!file.exists()) {
                file.mkdirs();
            }

            File output = new File(file, "logcat.txt");
            if (!output.exists()) {
                output.createNewFile();
            }

            // The logcat options rotate the output file at 1024 KB and keep 7 rotated files. The
            // process keeps running in the background until stopLogcat.
            String logcatParams = "logcat -f" + output.getAbsolutePath() + " -v threadtime -r 1024 -n 7 -D";
            logcatProcess = Runtime.getRuntime().exec(logcatParams);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopLogcat() {
        if (logcatProcess != null) {
            // The process is destroyed and the field cleared, so a second call does nothing.
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }

    public void addPushListener(ObrazoGcmListenerService.PushListener pushListener) {
        // contains compares with equals, so an equal listener is not registered twice.
        if (!pushListeners.contains(pushListener))
            pushListeners.add(pushListener);
    }

    public AlarmController getAlarmController() {
        if (alarmController == null) {
            synchronized (AppComponents.class) {
                if (alarmController == null) {
                    // getHttpClient takes the same class monitor again. Java locks are reentrant,
                    // so the nested call does not block.
                    alarmController = new AlarmController(appContext, getHttpClient());
                }
            }
        }
        return alarmController;
    }

    public VoiceMessage getVoiceMessage() {
        if (voiceMessage == null) {
            synchronized (AppComponents.class) {
                if (voiceMessage == null) {
                    voiceMessage = new VoiceMessage(appContext);
                }
            }
        }
        return voiceMessage;
    }

    public BatteryMonitor getBatteryMonitor() {
        if (batteryMonitor == null) {
            synchronized (AppComponents.class) {
                if (batteryMonitor == null) {
                    batteryMonitor = new BatteryMonitor(appContext);
                }
            }
        }
        return batteryMonitor;
    }

    public BeaconScanner getBeaconScanner() {
        // Returns null when beacons are not available and no scanner was created before. A scanner
        // created earlier is returned whatever the current check says.
        boolean beaconSupported = BeaconSupport.isAvailable(appContext);
        if (beaconSupported && beaconScanner == null) {
            synchronized (AppComponents.class) {
                if (beaconScanner == null) {
                    beaconScanner = new BeaconScanner(appContext);
                }
            }
        }
        return beaconScanner;
    }

    public CommandManager getHttpClient() {
        if (httpClient == null) {
            synchronized (AppComponents.class) {
                if (httpClient == null) {
                    httpClient = new CommandManager();
                }
            }
        }
        return httpClient;
    }

    public Context getContext() {
        return appContext;
    }

    public String getDeviceId() {
        if (deviceId == null) {
            synchronized (AppComponents.class) {
                if (deviceId == null) {
                    // block until the asynchronous lookup has delivered an id
                    CountDownLatch latch = new CountDownLatch(1);
                    // The lookup reports through onDeviceIdFetched, which sets deviceId and
                    // releases the latch.
                    com.jaredrummler.android.device.DeviceName.with(getContext())
                            .request((result, exception) -> onDeviceIdFetched(latch, result, exception));
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return deviceId;
    }

    public LocationTracker getLocationTracker() {
        if (locationTracker == null) {
            synchronized (AppComponents.class) {
                if (locationTracker == null) {
                    locationTracker = new LocationTracker(appContext);
                }
            }
        }
        return locationTracker;
    }

    public GeofenceManager getGeofenceManager() {
        if (geofenceManager == null) {
            synchronized (AppComponents.class) {
                if (geofenceManager == null) {
                    geofenceManager = new GeofenceManager(appContext);
                }
            }
        }
        return geofenceManager;
    }

    public BeaconSyncTask getBeaconSyncTask() {
        if (beaconSyncTask == null) {
            synchronized (AppComponents.class) {
                if (beaconSyncTask == null) {
                    beaconSyncTask = new BeaconSyncTask(appContext, getHttpClient());
                }
            }
        }
        return beaconSyncTask;
    }

    public LoginPresenter getLoginPresenter() {
        if (loginPresenter == null) {
            synchronized (AppComponents.class) {
                if (loginPresenter == null) {
                    loginPresenter = new LoginPresenter(appContext, getHttpClient());
                }
            }
        }
        return loginPresenter;
    }

    public String getPackageName() {
        return appContext.getPackageName();
    }

    public PowerSaveManager getPowerSaveManager() {
        if (powerSaveManager == null) {
            synchronized (AppComponents.class) {
                if (powerSaveManager == null) {
                    powerSaveManager = new PowerSaveManager(appContext);
                }
            }
        }
        return powerSaveManager;
    }

    public ProfilePhotoPresenter getProfilePhotoPresenter() {
        if (profilePhotoPresenter == null) {
            synchronized (AppComponents.class) {
                if (profilePhotoPresenter == null) {
                    profilePhotoPresenter = new ProfilePhotoPresenter(appContext, getHttpClient());
                }
            }
        }
        return profilePhotoPresenter;
    }

    public RegistrationPresenter getRegistrationPresenter() {
        if (registrationPresenter == null) {
            synchronized (AppComponents.class) {
                if (registrationPresenter == null) {
                    registrationPresenter = new RegistrationPresenter(appContext, getHttpClient());
                }
            }
        }
        return registrationPresenter;
    }

    public StorageManager getStorageManager() {
        if (storageManager == null) {
            synchronized (AppComponents.class) {
                if (storageManager == null) {
                    // Built on the single session from init, so init must have run before this is
                    // first called.
                    storageManager = new StorageManager(daoSession);
                }
            }
        }
        return storageManager;
    }

    public SafeClickManager getSafeClickManager() {
        boolean beaconSupported = BeaconSupport.isAvailable(appContext);
        // Same availability rule as getBeaconScanner: null is returned until beacons are available
        // when this is first called.
        if (beaconSupported && safeClickManager == null) {
            synchronized (AppComponents.class) {
                if (safeClickManager == null) {
                    safeClickManager = new SafeClickManager(appContext);
                }
            }
        }
        return safeClickManager;
    }

    public SafetyTimerController getSafetyTimerController() {
        if (safetyTimerController == null) {
            synchronized (AppComponents.class) {
                if (safetyTimerController == null) {
                    safetyTimerController = new SafetyTimerController(appContext, getHttpClient());
                }
            }
        }
        return safetyTimerController;
    }

    public CallStateMonitor getCallStateMonitor() {
        if (callStateMonitor == null) {
            synchronized (AppComponents.class) {
                if (callStateMonitor == null) {
                    callStateMonitor = new CallStateMonitor(appContext, null);
                }
            }
        }
        return callStateMonitor;
    }

    public PlaceholderHolder getPlaceholderHolder() {
        return placeholderHolder;
    }

    public ApkDownloader getApkDownloader() {
        if (apkDownloader == null) {
            synchronized (AppComponents.class) {
                if (apkDownloader == null) {
                    apkDownloader = new ApkDownloader(appContext);
                }
            }
        }
        return apkDownloader;
    }

    public PreferenceStore getSettings() {
        // Created on the first call and reused after that. ApkDownloader and
        // ObrazoApplication.onCreate read settings through this method.
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(appContext);
        }
        return preferenceStore;
    }
}
