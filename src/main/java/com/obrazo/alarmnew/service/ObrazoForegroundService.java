/*
 * Runs as the app's long-lived foreground service: it keeps one persistent notification up to date
 * and starts or stops the app's shared components from AppComponents according to login state, the
 * "obrazo service" setting and the permission problems reported by PermissionFlags. Each start
 * request is posted from onStartCommand to commandHandler and processed by handleCommand.
 * handleCommand picks the notification text, calls handleStartIntent to either initialise
 * everything through initServices or route a timer/heartbeat action, and always finishes by
 * calling startForeground. prepareStop undoes initServices. The isServiceStarted flag and the five
 * cached permission flags carry state between successive commands.
 */
package com.obrazo.alarmnew.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.receiver.SosButtonReceiver;
import com.obrazo.alarmnew.receiver.TripleClickOnNotificationBroadcastReceiver;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;
import com.obrazo.alarmnew.ui.activity.NotActiveAppActivity;
import com.obrazo.alarmnew.ui.activity.ObrazoLockActivity;

import alarm.controller.AlarmController;
import alarm.controller.BeaconSyncTask;
import alarm.controller.EmptyCallback;
import alarm.controller.RegistrationPresenter;
import alarm.controller.SafetyTimerController;
import app.alarm.request.ClientSettingsCommand;
import app.ble.NoOpDeviceListener;
import app.ble.SafeClickManager;
import app.beacon.BeaconSupport;
import app.beacon.scan.BeaconScanner;
import app.device.AlarmScheduler;
import app.device.AppUtils;
import app.device.IdUtils;
import app.device.PermissionFlags;
import app.location.LocationTracker;
import app.logging.LogWrapper;
import app.powersave.PowerSaveManager;
import app.settings.PreferenceStore;
import device.status.CallStateMonitor;
import com.splunk.mint.Mint;

import se.sensec.personlarm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ObrazoForegroundService extends Service {

    /**
     * Action and extra names are the package name plus a suffix. ACTION_CHANGE_USER is the one
     * action that makes handleStartIntent run initServices again on a service that has already
     * started.
     */
    public static final String ACTION_CHANGE_USER = ObrazoForegroundService.class.getPackage().getName() + ".ACTION_CHANGE_USER";
    public static final String ACTION_LOGOUT = ObrazoForegroundService.class.getPackage().getName() + ".ACTION_LOGOUT";
    public static final String EXTRA_MESSAGE = ObrazoForegroundService.class.getPackage().getName() + ".EXTRA_MESSAGE";
    private static final String ACTION_RESTART = ObrazoForegroundService.class.getPackage().getName() + ".ACTION_RESTART";
    private static final String ACTION_STOP_SELF = ObrazoForegroundService.class.getPackage().getName() + ".ACTION_STOP_SELF";
    /**
     * Carries the code that handleCommand compares with the stored "accesscode" setting before it
     * honours ACTION_STOP_SELF. If the codes differ, the stop request is ignored.
     */
    private static final String EXTRA_ACCESS_CODE = ObrazoForegroundService.class.getPackage().getName() + ".EXTRA_ACCESS_CODE";
    /**
     * Delay for the restart alarm that onTaskRemoved schedules on Android releases containing
     * 4.4.1, 4.4.2 or 4.4.3.
     */
    private static final long TASK_REMOVED_RESTART_DELAY = TimeUnit.SECONDS.toMillis(10);
    // 15 minutes
    private static final long RESTART_INTERVAL = TimeUnit.MINUTES.toMillis(15);
    private final LogWrapper log = LogWrapper.forName("ObrazoForegroundService");
    /**
     * These five flags hold the permission results from the previous handleCommand run. A fresh
     * PermissionFlags result is compared against them to decide whether the notification and
     * service state need rebuilding.
     */
    private boolean permissionsMissing;
    private boolean backgroundLocationPermissionNeeded;
    private boolean batteryOptimized;
    private boolean accessNotificationListenerSettings;
    private boolean overlayPermissionNeeded;
    /**
     * Becomes true after handleCommand finds the user logged in, with no permission problems and
     * the service setting on. Every prepareStop caller clears it. While it is true, initServices
     * does not start the long-lived components a second time.
     */
    private boolean isServiceStarted = false;
    private PreferenceStore settings;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private SafeClickManager safeClickManager;
    /**
     * Both handlers post to the looper supplied by AppComponents. prepareStop clears only
     * workHandler's queue; commandHandler is cleared only in onDestroy, so commands already queued
     * still run after a stop.
     */
    private Handler workHandler;
    private Handler commandHandler;
    /**
     * Formats the time shown in the notification's time field, for example "14:05".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * The last arguments given to setNotificationAndStartForeground are kept in these four fields
     * so safeClickListener can rebuild the same notification with a new battery icon.
     * notificationContentIntent holds the body intent and notificationIconIntent the icon-click
     * intent.
     */
    private String notificationTitle;
    private String notificationMessage;
    private PendingIntent notificationIconIntent;
    private PendingIntent notificationContentIntent;
    // set when the power connection changes, so the following screen-on is not treated as a user action
    private boolean powerConnectionChanged = false;
    private SosButtonReceiver hardwareSosButtonReceiver = new SosButtonReceiver();
    /**
     * Holds the battery drawable currently shown, with 0 meaning no icon. It is volatile so that a
     * value written by setNotificationAndStartForeground is visible to the listener callback
     * whatever thread invokes it.
     */
    private volatile int batteryIconRes = 0;
    private NoOpDeviceListener safeClickListener = new NoOpDeviceListener() {
        @Override
        public void safeClickUpdateUI() {
            super.safeClickUpdateUI();
            if (BeaconSupport.isAvailable(getApplicationContext())) {
                // The notification is rebuilt only when the icon actually changes. For example,
                // going from 0 to a battery drawable after a connect triggers a rebuild, while a
                // repeat callback with the same drawable does nothing.
                int batteryIcon = safeClickManager.getBatteryIconRes();
                if (batteryIcon != batteryIconRes) {
                    setNotificationAndStartForeground(notificationTitle, notificationMessage, notificationContentIntent,
                            notificationIconIntent);
                }
            }
        }
    };
    private BroadcastReceiver powerConnectedDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set on any connect or disconnect. screenOnOffReceiver then uses the flag to consume
            // the next screen-on event.
            powerConnectionChanged = true;
        }
    };
    private BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The receiver is also registered for SCREEN_OFF, but only SCREEN_ON acts. After a
            // plug-in, the first screen-on just clears the flag, and the lock activity opens on
            // the following screen-on.
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
                if (!powerConnectionChanged) {
                    startLockScreenActivity();
                } else {
                    powerConnectionChanged = false;
                }
            }
        }
    };
    private BroadcastReceiver externalAppTriggerAlarm = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlarmController alarmController = AppComponents.getInstance().getAlarmController();
            // A broadcast with the ActivateAlarmEvent action, registered in initServices, raises
            // an alarm tagged with the intent source.
            alarmController.triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceIntent);
        }
    };
    private EmptyCallback<BeaconSyncTask, HashMap<String, String>> settingsCallback = new EmptyCallback<BeaconSyncTask, HashMap<String, String>>() {
        @Override
        public void onProgress(BeaconSyncTask operation, String status, HashMap<String, String> result) {
            super.onProgress(operation, status, result);

            if (TextUtils.equals(ClientSettingsCommand.ACTION_SETTING_CHANGED, status)) {
                // intent react on settings changes
                if (result.containsKey("ALARM_INTENT_DOWN") || result.containsKey("ALARM_INTENT_UP") ||
                        result.containsKey("ALARM_INTENT_ACTIVATE_ALARM")) {
                    try {
                        unregisterReceiver(hardwareSosButtonReceiver);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        log.logError("throwable after unregisterReceiver(hardwareSosButtonReceiver)", e);
                    }

                    registerHardwareSosReceivers();
                }
            }
        }
    };

    /**
     * Long-lived components start only while isServiceStarted is false. The settings callback,
     * client registration, safe-click setup, receivers and the timer query run on every call,
     * including a restart triggered by ACTION_CHANGE_USER.
     */
    private void initServices() {
        log.trace("doFirstCalls isServiceStarted:" + isServiceStarted);

        if (!isServiceStarted) {
            // Voice message start runs on workHandler, after the current command. It is dropped if
            // prepareStop clears that queue first.
            workHandler.post(() -> {
                AppComponents.getInstance().getVoiceMessage().start();
            });

            AppComponents.getInstance().getGeofenceManager().start();
            AppComponents.getInstance().getBatteryMonitor().start();
            AppComponents.getInstance().getCallStateMonitor().startListening();
            AppComponents.getInstance().getPowerSaveManager().checkPowerSaveMode(true);
        }

        AppComponents.getInstance().getBeaconSyncTask().addCallback(settingsCallback);

        // Client registration is skipped while an alarm is in progress, meaning any state other
        // than None.
        if (AppComponents.getInstance().getAlarmController().alarmState == AlarmController.AlarmState.None) {
            AppComponents.getInstance().getRegistrationPresenter().registerClient();
        }

        if (BeaconSupport.isAvailable(getApplicationContext())) {
            safeClickManager.addListener(safeClickListener);

            // With the safe-click setting on, the device is connected. Otherwise any existing
            // connection is released.
            if (settings.getBoolean(getString(R.string.key_safe_click), false)) {
                safeClickManager.initializeAndConnect(false);
            } else {
                safeClickManager.release();
            }
        }
        // These registrations are matched by the unregisterReceiver calls in prepareStop.
        registerReceiver(screenOnOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screenOnOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(powerConnectedDisconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(powerConnectedDisconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(externalAppTriggerAlarm, new IntentFilter("com.obrazo.alarmnew.service.ActivateAlarmEvent"));
        registerHardwareSosReceivers();

        AppComponents.getInstance().getSafetyTimerController().queryTimer();
    }

    /**
     * Stops everything, then shows a notification whose title is the EXTRA_MESSAGE text and whose
     * tap opens the login screen. With a null icon intent, the icon gets no click handler.
     */
    private void handleActionLogout(Intent intent) {
        log.trace("handleActionLogout");
        prepareStop();
        isServiceStarted = false;

        String message = intent.getStringExtra(EXTRA_MESSAGE);
        Intent resultIntent = LoginActivity.getStartIntent(this);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        setNotificationAndStartForeground(message, null, resultPendingIntent, null);
    }

    private void handleActionStop() {
        log.trace("handleActionStop");
        prepareStop();
        isServiceStarted = false;
    }

    private void handleStartIntent(Intent intent) {
        // If the service is already running and the action is not ACTION_CHANGE_USER, the action
        // is routed. For example, HEARTBEAT_ACTION starts a beacon sync, and a null or unknown
        // action does nothing. If the service is not yet started, or the action is
        // ACTION_CHANGE_USER, initServices runs.
        if (isServiceStarted && (intent == null || !TextUtils.equals(intent.getAction(), ACTION_CHANGE_USER))) {
            if (intent != null && TextUtils.equals(BeaconSyncTask.HEARTBEAT_ACTION, intent.getAction())) {
                AppComponents.getInstance().getBeaconSyncTask().startSync();
            } else if (intent != null && TextUtils.equals(RegistrationPresenter.REGISTER_CLIENT_CALLS_EXTRA, intent.getAction())) {
                AppComponents.getInstance().getRegistrationPresenter().registerClient();
            } else if (intent != null && TextUtils.equals(PowerSaveManager.EXTRA_POWER_SAVE_MODE_KEY, intent.getAction())) {
                AppComponents.getInstance().getPowerSaveManager().checkPowerSaveMode(true);
            } else if (intent != null && TextUtils.equals(LocationTracker.actionGetLocation, intent.getAction())) {
                AppComponents.getInstance().getLocationTracker().start();
            } else if (intent != null && TextUtils.equals(SafetyTimerController.actionSafetyTimerExpired, intent.getAction())) {
                AppComponents.getInstance().getSafetyTimerController().showTriggeredNotification(true);
            } else if (intent != null && TextUtils.equals(SafetyTimerController.actionPreliminaryWarning1, intent.getAction())) {
                // Show reminder notification
                AppComponents.getInstance().getSafetyTimerController().showReminderNotification(getString(R.string.safety_timer_remind_message_1));
            } else if (intent != null && TextUtils.equals(SafetyTimerController.actionPreliminaryWarning5, intent.getAction())) {
                // Show reminder notification
                AppComponents.getInstance().getSafetyTimerController().showReminderNotification(getString(R.string.safety_timer_remind_message_5));
            }
        } else {
            initServices();
        }
    }

    /**
     * The channel id must match the one the builder uses in onCreate. Low importance with
     * vibration off keeps the persistent notification quiet. Before Android O no channel is
     * created.
     */
    private void createForegroundChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = getString(R.string.notification_channel_persistent_notification);
            NotificationChannel channel = new NotificationChannel(
                    "OBRAZO_FOREGROUND_SERVICE_CHANNEL_ID",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(this, R.color.primary));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void startSelf(Context context) {
        startSelf(context, null);
    }

    /**
     * Sends the stop request as an ordinary start command. handleCommand only acts on it when
     * accessCode matches the stored code.
     */
    public static void stopSelf(Context context, String accessCode) {
        Intent i = new Intent(context, ObrazoForegroundService.class);
        i.setAction(ACTION_STOP_SELF);
        i.putExtra(EXTRA_ACCESS_CODE, accessCode);
        context.startService(i);
    }

    /**
     * Works out which notification to show from the action, login state, permissions and settings,
     * and changes service state to match. Every path, including logout, ends in
     * setNotificationAndStartForeground and therefore in startForeground.
     */
    private void handleCommand(Intent intent) {

        String title = null;
        String message = null;
        PendingIntent pendingIntentClick = null;
        PendingIntent pendingIntentIcon = null;
        // The stop branch does not return, so after handleActionStop the command continues through
        // the login checks and the notification update below.
        if (intent != null && ACTION_STOP_SELF.equals(intent.getAction())) {
            String accessCodeThis = settings.getString("accesscode");
            String accessCodeExtra = intent.getStringExtra(EXTRA_ACCESS_CODE);

            if (TextUtils.equals(accessCodeThis, accessCodeExtra)) {
                handleActionStop();
            }
        } else if (intent != null &&
                TextUtils.equals(intent.getAction(), ACTION_LOGOUT)) {
            handleActionLogout(intent);
            return;
        }

        if (AppComponents.getInstance().getLoginPresenter().isLoggedIn()) {
            boolean isServiceActive = settings.getBoolean(getString(R.string.key_obrazo_service),
                    getResources().getBoolean(R.bool.default_obrazo_service));
            String phoneNumber = settings.getString("phonenumber");
            // Crash reports get the user id through Mint when Google Play services is unavailable,
            // and through Crashlytics otherwise.
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != com.google.android.gms.common.ConnectionResult.SUCCESS) {
                Mint.setUserIdentifier(phoneNumber);
                Mint.addExtraData("skygduser", phoneNumber);
            } else {
                FirebaseCrashlytics.getInstance().setUserId(IdUtils.encodeAndReverse(phoneNumber));
            }

            // we need to check for permissions at this point
            int appActiveResult = PermissionFlags.getPermissionProblems(this);
            // Each flag is one bit of the PermissionFlags result. For example, a result with only
            // the OVERLAY bit set makes isOverlayPermissionNeeded true and the other four false.
            // Because the result is then non-zero, the service is treated as not active.
            boolean arePermissionsMissing = (appActiveResult & PermissionFlags.NO_PERMISSIONS) != 0;
            boolean isBatteryOptimized = (appActiveResult & PermissionFlags.BATTERY_OPTIMIZATIONS) != 0;
            boolean isAccessNotificationListenerSettings = (appActiveResult & PermissionFlags.NOTIFICATION_LISTENER) != 0;
            boolean isOverlayPermissionNeeded = (appActiveResult & PermissionFlags.OVERLAY) != 0;
            boolean isBackgroundLocationPermissionNeeded = (appActiveResult & PermissionFlags.BACKGROUND_LOCATION_PERMISSION) != 0;

            // When the service is running, there is no new-version bit and all five flags match
            // the cache, this branch leaves title null. The fallback below then builds the usual
            // notification.
            if (isServiceStarted && (appActiveResult & PermissionFlags.NEW_APP_VERSION) == 0
                    && permissionsMissing == arePermissionsMissing
                    && backgroundLocationPermissionNeeded == isBackgroundLocationPermissionNeeded
                    && batteryOptimized == isBatteryOptimized
                    && accessNotificationListenerSettings == isAccessNotificationListenerSettings
                    && overlayPermissionNeeded == isOverlayPermissionNeeded) {
                // No change, do nothing
            } else {
                permissionsMissing = arePermissionsMissing;
                backgroundLocationPermissionNeeded = isBackgroundLocationPermissionNeeded;
                batteryOptimized = isBatteryOptimized;
                accessNotificationListenerSettings = isAccessNotificationListenerSettings;
                overlayPermissionNeeded = isOverlayPermissionNeeded;

                log.trace("onStartCommand after updating permissions and battery optimization flags isServiceStarted:" + isServiceStarted +
                        ",arePermissionsMissing:" + permissionsMissing + ",isBatteryOptimized:" + batteryOptimized +
                        ",isAccessNotificationListenerSettings:" + accessNotificationListenerSettings + ",isOverlayPermissionNeeded:" + overlayPermissionNeeded + ",appActiveResult:" + appActiveResult + ",isBackgroundLocationPermissionNeeded:" + backgroundLocationPermissionNeeded
                        + ",isServiceActive:" + isServiceActive);

                // The full notification with triple-press actions requires both no permission
                // problems at all and the service setting on. Anything else stops the service and
                // links to the not-active screen.
                if (appActiveResult == 0 && isServiceActive) {
                    title = getString(R.string.skygdservicerunning);
                    message = getString(R.string.triple_press_icon_to_activate_alarm);
                    Intent myIntent = MainActivity.createMessageIntent(this, null, message);
                    pendingIntentClick = PendingIntent.getBroadcast(this, 0,
                            new Intent(this, TripleClickOnNotificationBroadcastReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    pendingIntentIcon = PendingIntent.getActivity(this, 0, myIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    prepareStop();
                    isServiceStarted = false;
                    title = String.format(getString(R.string.app_not_active_notification_title),
                            getString(R.string.app_name));
                    message = getString(R.string.app_not_active_notification_message);
                    Intent resultIntentNotActiveActivity = NotActiveAppActivity.createIntent(this);
                    pendingIntentIcon = PendingIntent.getActivity(this, 0, resultIntentNotActiveActivity,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }

            // handleStartIntent runs before isServiceStarted is set. On a first start,
            // initServices therefore still sees false and starts the long-lived components.
            if (appActiveResult == 0 && isServiceActive) {
                handleStartIntent(intent);

                if (!isServiceStarted) {
                    isServiceStarted = true;
                }
            }

            // On these Android releases a wake-up alarm is scheduled RESTART_INTERVAL ahead with
            // the ACTION_RESTART action on every logged-in command.
            if (Build.VERSION.RELEASE.contains("4.4.1") || Build.VERSION.RELEASE.contains("4.4.2") || Build.VERSION.RELEASE.contains("4.4.3")) {
                AlarmScheduler.scheduleAlarm(getApplicationContext(), RESTART_INTERVAL,
                        ACTION_RESTART, ACTION_RESTART.hashCode(), log);
                log.trace("Setting a wakeup alarm to go off due to Android 4.4.2 service restarting bug.");
            }
        } else {
            // A logged-out user gets the not-active notification from the fallback below.
            prepareStop();
            isServiceStarted = false;
        }

        // Title is still null here either when the permission check found no change or when the
        // user is logged out. The notification is then chosen from isServiceStarted alone.
        if (title == null) {
            if (isServiceStarted) {
                title = getString(R.string.skygdservicerunning);
                message = getString(R.string.triple_press_icon_to_activate_alarm);
                Intent myIntent = MainActivity.createMessageIntent(this, null, message);
                pendingIntentClick = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, TripleClickOnNotificationBroadcastReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntentIcon = PendingIntent.getActivity(this, 0, myIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                title = String.format(getString(R.string.app_not_active_notification_title), getString(R.string.app_name));
                message = getString(R.string.app_not_active_notification_message);
                Intent resultIntentNotActiveActivity = NotActiveAppActivity.createIntent(this);
                pendingIntentIcon = PendingIntent.getActivity(this, 0, resultIntentNotActiveActivity,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        // For a running service, the location providers pick the final text. With both GPS and
        // network off, it shows the "running" title. Otherwise the triple-press text becomes the
        // title and the location hint the message.
        if (isServiceStarted) {
            if (!AppComponents.getInstance().getLocationTracker().isGpsEnabled()
                    && !AppComponents.getInstance().getLocationTracker().isNetworkEnabled()) {
                title = getString(R.string.skygdservicerunning);
                message = getString(R.string.triple_press_icon_to_activate_alarm);
            } else {
                title = getString(R.string.triple_press_icon_to_activate_alarm);
                message = getString(R.string.foreground_service_location_hint);
            }
        }

        setNotificationAndStartForeground(title, message, pendingIntentIcon, pendingIntentClick);
    }

    /**
     * Reverses initServices: it clears queued work, stops the shared components and unregisters
     * every receiver. Each unregisterReceiver is wrapped because Android throws when the receiver
     * is not registered, which happens when this runs twice, for example on a logout after a stop.
     */
    private void prepareStop() {
        log.trace("prepareStop");
        workHandler.removeCallbacksAndMessages(null);
        AppComponents.getInstance().getBeaconSyncTask().removeCallback(settingsCallback);
        AppComponents.getInstance().getPowerSaveManager().release();
        AlarmScheduler.unschedule(getApplicationContext(), PowerSaveManager.EXTRA_POWER_SAVE_MODE_KEY, PowerSaveManager.EXTRA_POWER_SAVE_MODE_KEY.hashCode(), log);
        AppComponents.getInstance().getRegistrationPresenter().stopOperation();
        AppComponents.getInstance().getAlarmController().stopOperation();
        AppComponents.getInstance().getCallStateMonitor().stopListening();
        AppComponents.getInstance().getBeaconSyncTask().stopOperation();
        AppComponents.getInstance().getBatteryMonitor().stop();
        AppComponents.getInstance().getSafetyTimerController().stopOperation();
        BeaconScanner deviceScanner = AppComponents.getInstance().getBeaconScanner();

        // getBeaconScanner can return null, and in that case no scan is running to stop.
        if (deviceScanner != null) {
            deviceScanner.stopScanning();
        }
        AppComponents.getInstance().getGeofenceManager().stop();
        AppComponents.getInstance().getLocationTracker().stopTracking(true);

        if (BeaconSupport.isAvailable(getApplicationContext())) {
            safeClickManager.removeListener(safeClickListener);
            safeClickManager.release();
        }

        AppComponents.getInstance().getVoiceMessage().stop();

        try {
            unregisterReceiver(screenOnOffReceiver);
        } catch (Throwable e) {
            log.logError("unregisterReceiver(screenOnOffReceiver) exception", e);
        }

        try {
            unregisterReceiver(powerConnectedDisconnectedReceiver);
        } catch (Throwable e) {
            log.logError("unregisterReceiver(powerConnectedDisconnectedReceiver) exception", e);
        }

        try {
            unregisterReceiver(hardwareSosButtonReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
            log.logError("throwable after unregisterReceiver(hardwareSosButtonReceiver)", e);
        }

        try {
            unregisterReceiver(externalAppTriggerAlarm);
        } catch (Throwable e) {
            e.printStackTrace();
            log.logError("throwable after unregisterReceiver(externalAppTriggerAlarm)", e);
        }
    }

    private void registerHardwareSosReceivers() {
        // The three action names come from settings and may change later, which settingsCallback
        // handles. An empty string means the action is not configured.
        String ALARM_INTENT_DOWN = settings.getStringOrDefault("ALARM_INTENT_DOWN", "");
        String ALARM_INTENT_UP = settings.getStringOrDefault("ALARM_INTENT_UP", "");
        String ALARM_INTENT_ACTIVATE_ALARM = settings.getStringOrDefault("ALARM_INTENT_ACTIVATE_ALARM", "");

        log.trace("registerHardwareSosButtonReceiver:" + ALARM_INTENT_DOWN + " " + ALARM_INTENT_UP + " " + ALARM_INTENT_ACTIVATE_ALARM);

        // The up and down actions are registered only as a pair. Otherwise the receiver listens to
        // two placeholder actions, so it is registered in every case before the unregister calls
        // in settingsCallback and prepareStop.
        if (!TextUtils.isEmpty(ALARM_INTENT_UP) && !TextUtils.isEmpty(ALARM_INTENT_DOWN)) {
            registerReceiver(hardwareSosButtonReceiver, new IntentFilter(ALARM_INTENT_UP));
            registerReceiver(hardwareSosButtonReceiver, new IntentFilter(ALARM_INTENT_DOWN));
        } else {
            // dummy intent, will not occur
            registerReceiver(hardwareSosButtonReceiver, new IntentFilter("ALARM_OBRAZO_DUMMY_DOWN"));
            registerReceiver(hardwareSosButtonReceiver, new IntentFilter("ALARM_OBRAZO_DUMMY_UP"));
        }

        if (!TextUtils.isEmpty(ALARM_INTENT_ACTIVATE_ALARM)) {
            registerReceiver(hardwareSosButtonReceiver, new IntentFilter(ALARM_INTENT_ACTIVATE_ALARM));
        }
    }

    /**
     * Builds the custom RemoteViews notification and posts it with startForeground under id 100,
     * so each call replaces the same notification. The inputs are stored first so
     * safeClickListener can rebuild it.
     */
    private void setNotificationAndStartForeground(String title, String message, PendingIntent pendingIntentIcon, PendingIntent pendingIntentClick) {
        notificationTitle = title;
        notificationMessage = message;
        notificationContentIntent = pendingIntentIcon;
        notificationIconIntent = pendingIntentClick;

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);

        boolean isSafeClickEnabled = BeaconSupport.isAvailable(getApplicationContext());
        // The icon is reset before it is read. When BeaconSupport is unavailable it stays 0, the
        // battery view is hidden and the second text line is set to null.
        batteryIconRes = 0;
        if (isSafeClickEnabled) {
            batteryIconRes = safeClickManager.getBatteryIconRes();
        }

        String safeClickText = null;
        if (batteryIconRes != 0) {
            safeClickText = getString(R.string.safeclick_connected);
            contentView.setImageViewResource(R.id.imageViewBatteryLevel, batteryIconRes);
            contentView.setViewVisibility(R.id.imageViewBatteryLevel, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.imageViewBatteryLevel, View.GONE);
        }
        contentView.setViewVisibility(R.id.icon, View.VISIBLE);
        contentView.setViewVisibility(R.id.text2, View.VISIBLE);
        contentView.setViewVisibility(R.id.time, View.VISIBLE);
        contentView.setImageViewResource(R.id.icon, R.drawable.notification_icon);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, safeClickText);
        contentView.setTextViewText(R.id.text2, message);
        contentView.setTextViewText(R.id.time, timeFormat.format(new Date()));

        // The icon click is wired only when a click intent is given; the logout and not-active
        // notifications have none.
        if (pendingIntentClick != null) {
            contentView.setOnClickPendingIntent(R.id.icon, pendingIntentClick);
        }

        notificationBuilder.setContent(contentView);
        notificationBuilder.setContentIntent(pendingIntentIcon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps "clear all" from removing the persistent notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        log.trace("setNotificationAndStartForeground:" + title + " message:" + message);
        startForeground(100, notification);
    }

    private void startLockScreenActivity() {
        CallStateMonitor phoneListener = AppComponents.getInstance().getCallStateMonitor();
        log.trace("startLockScreenActivity:" + phoneListener.getLastCallState());
        // The lock activity is never started while the phone is ringing or a call is active.
        if (phoneListener.getLastCallState() != TelephonyManager.CALL_STATE_RINGING && phoneListener.getLastCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            boolean isLockScreenOffWhenBleOn = settings.getBoolean(
                    getString(R.string.key_safe_click_show_logo), false);
            boolean reallyConnected = safeClickManager != null && safeClickManager.isConnected();
            // The hide-logos value falls back first to the "HIDE_ALARM_LOGOS" setting and then to
            // the resource default.
            boolean isHideAlarmLogosEnabled = settings.getBoolean(getString(R.string.key_hide_alarm_logos),
                    settings.getBoolean("HIDE_ALARM_LOGOS", getResources().getBoolean(R.bool.default_hide_alarm_logos)));
            log.trace("in startLockScreenActivity, isHideAlarmLogosEnabled: " + isHideAlarmLogosEnabled + ",isLockScreenOffWhenBleOn:" + isLockScreenOffWhenBleOn + ",reallyConnected:" + reallyConnected);

            // The activity opens only when logos are not hidden and either the show-logo setting
            // is on or no safe-click device is connected. For example, connected with show-logo
            // off gives no activity.
            if ((isLockScreenOffWhenBleOn || !reallyConnected)
                    && !isHideAlarmLogosEnabled) {
                log.trace("before start ObrazoLockActivity");
                Intent intent = new Intent(this, ObrazoLockActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.trace("onCreate, versionApp name:3.3.24-p4,versionCode:" + String.valueOf(2051));

        settings = AppComponents.getInstance().getSettings();
        safeClickManager = AppComponents.getInstance().getSafeClickManager();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        createForegroundChannel();
        // The channel is created just before this builder uses its id. Ongoing and FLAG_NO_CLEAR
        // keep the notification fixed; only its content changes between builds.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "OBRAZO_FOREGROUND_SERVICE_CHANNEL_ID");

        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.primary));
        this.notificationBuilder = notificationBuilder;
        // Both handlers use the shared looper, so command handling and posted work run on that
        // thread and not inside the Service callbacks.
        workHandler = new Handler(AppComponents.getInstance().getLooper());
        commandHandler = new Handler(AppComponents.getInstance().getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.trace("onDestroy");
        // Only the handler queues are cleared here. Components and receivers are released through
        // prepareStop.
        commandHandler.removeCallbacksAndMessages(null);
        workHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log.trace("onLowMemory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.trace("onStartCommand intent:" + AppUtils.intentToString(intent) + ",flags:" + flags + ",startId:" + startId + ",logged in:" + AppComponents.getInstance().getLoginPresenter().isLoggedIn() + ",isServiceStarted:" + isServiceStarted +
                ",arePermissionsMissing:" + permissionsMissing + ",isBatteryOptimized:" + batteryOptimized +
                ",isAccessNotificationListenerSettings:" + accessNotificationListenerSettings + ",isOverlayPermissionNeeded:" + overlayPermissionNeeded);

        // The intent is handled later on commandHandler. START_REDELIVER_INTENT asks the system to
        // redeliver the last intent if the process is killed before the service stops.
        commandHandler.post(() -> handleCommand(intent));

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        log.trace("task removed");
        // Android 4.4.x may not restart the service after the task is removed, so schedule a restart
        if (Build.VERSION.RELEASE.contains("4.4.1") || Build.VERSION.RELEASE.contains("4.4.2") || Build.VERSION.RELEASE.contains("4.4.3")) {
            // The restart alarm reuses ACTION_RESTART and its hash as the request code, the same
            // as the 15-minute alarm in handleCommand.
            AlarmScheduler.scheduleAlarm(getApplicationContext(), TASK_REMOVED_RESTART_DELAY,
                    ACTION_RESTART, ACTION_RESTART.hashCode(), log);

            log.trace("Setting a wakeup alarm to go off due to Android 4.4.2 service restarting bug.");
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        log.trace("onTrimMemory:" + level);
    }

    public static void startSelf(Context context, String action) {
        startSelf(context, action, null);
    }

    /**
     * Empty or null action and message are left out of the intent. With no action set,
     * handleStartIntent only routes when it falls through to initServices.
     */
    public static void startSelf(Context context, String action, String message) {
        Intent i = new Intent(context, ObrazoForegroundService.class);
        if (!TextUtils.isEmpty(action)) {
            i.setAction(action);
        }
        if (!TextUtils.isEmpty(message)) {
            i.putExtra(ObrazoForegroundService.EXTRA_MESSAGE, message);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the service is started as a foreground service. This relies
            // on handleCommand always reaching startForeground.
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }
}
