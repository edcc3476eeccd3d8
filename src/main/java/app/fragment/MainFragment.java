/*
 * Runs the alarm status screen: a pager of alarm buttons plus status lines for service mode,
 * response center, voice message, test alarm, triggers, safety timer, location and home beacon.
 * Collaborators are fetched from AppComponents in onCreate, listeners are attached in onResume
 * only when logged in, and they are detached in onPause. Each listener feeds one or more update
 * methods. Every update method first checks isAdded, then reads the service preference and clears
 * or hides its view when the service is off. The pager shows the app button first, then custom
 * buttons parsed from stored JSON, and holding a button posts a delayed message to buttonHandler.
 */
package app.fragment;

import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.AlarmButton;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;

import app.beacon.scan.BeaconInfo;
import app.beacon.scan.BeaconScanner;
import app.ble.NoOpDeviceListener;
import app.ble.SafeClickManager;
import alarm.controller.AlarmController;
import alarm.controller.BeaconSyncTask;
import alarm.controller.EmptyCallback;
import alarm.controller.SafetyTimerController;
import app.alarm.request.ClientSettingsCommand;
import app.device.AppUtils;
import app.location.EmptyLocationListener;
import app.location.LocationTrackerListener;
import app.location.LocationTracker;
import app.location.format.LocationFormatter;
import app.powersave.PowerSaveManager;
import app.settings.PreferenceStore;
import app.voice.recording.VoiceMessage;

import se.sensec.personlarm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainFragment extends LoggingFragment {
    /**
     * One hour as 3,600,000 ms; a voice message recorded longer ago than this is shown in the
     * alert color.
     */
    private static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Created with no looper argument, so it uses the looper of the thread constructing the
     * fragment. It carries the posted view updates and the one-second safety timer tick, and
     * onPause clears all of them.
     */
    private Handler handler = new Handler();
    /**
     * Receives the delayed press messages from alarm buttons on the main looper: what 0 for the
     * app button, 1 for a custom button, with the button flags as obj. It is separate from
     * handler, so onPause's clearing of handler does not touch it.
     */
    private ButtonEventHandler buttonHandler = new ButtonEventHandler(Looper.getMainLooper());

    private PreferenceStore preferenceStore;
    private PowerSaveManager powerSaveManager;
    private BeaconSyncTask settingsNotifier;
    private VoiceMessage voiceMessage;
    private AlarmController alarmController;
    /**
     * May be null, so every use checks it; with no device the trigger line treats the state as
     * SAFECLICK_NOT_USED.
     */
    private SafeClickManager safeClickDevice;
    private LocationTracker locationProvider;
    /**
     * May be null as well; without it the home icon stays hidden.
     */
    private BeaconScanner beaconScanner;
    private SafetyTimerController safetyTimerController;

    private TextView serviceModeText;
    private TextView responseCenterText;
    private TextView messageText;
    private TextView testAlarmText;
    private TextView alarmStatusText;
    private TextView alarmTriggerText;
    private TextView bleTriggerText;
    private ImageView batteryLevelImage;
    private TextView locationText;
    private TextView positionStatusText;
    private ImageView homeImage;

    /**
     * Loaded in onCreateView; started only in the Active alarm state and cancelled on every other
     * path of updateSafetyTimer.
     */
    private ValueAnimator alarmTextAnimator;
    private ViewPager alarmButtonsPager;
    private TabLayout tabLayout;

    private PagerAdapter pagerAdapter;
    /**
     * Custom buttons from the ALARM_BUTTONS preference. A successful parse reassigns the field,
     * and the adapter reads it through the field at call time, so it sees the new list.
     */
    private ArrayList<AlarmButton> alarmButtons = new ArrayList<>();
    /**
     * Holds the app's own button, parsed from ALARM_APP_BUTTON or built from default colors and
     * text; its entries take the first pager positions.
     */
    private ArrayList<AlarmButton> appAlarmButtons = new ArrayList<>();

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    /**
     * A power-save change refreshes only the service mode line.
     */
    private PowerSaveManager.PowerSaveListener powerSaveListener = saveMode -> onPowerSaveChanged(saveMode);

    /**
     * Handles settings pushed through the beacon sync task; only ACTION_SETTING_CHANGED is acted
     * on, and data holds the changed keys.
     */
    private EmptyCallback<BeaconSyncTask, HashMap<String, String>> settingsListener = new EmptyCallback<BeaconSyncTask, HashMap<String, String>>() {
        @Override
        public void onProgress(BeaconSyncTask service, String action, HashMap<String, String> data) {
            super.onProgress(service, action, data);
            if (TextUtils.equals(ClientSettingsCommand.ACTION_SETTING_CHANGED, action)) {
                // A change map can hold the display name and a button key together: both are
                // checked.
                if (data.containsKey("EC_DISPLAYNAME")) {
                    updateResponseCenter();
                }
                if (data.containsKey("ALARM_BUTTONS") ||
                        data.containsKey("ALARM_APP_BUTTON")) {
                    updateAlarmButtons();
                }
            }
        }
    };

    /**
     * Duration changes are posted to handler rather than updating the text inside the callback.
     */
    private VoiceMessage.DurationListener voiceMessageListener = () -> scheduleMessageUpdate();

    private SafeClickManager.SafeClickListener safeClickListener = new NoOpDeviceListener() {
        @Override
        public void safeClickUpdateUI() {
            updateTriggerStatus();
        }
    };

    /**
     * Both scan events lead to updateHomeIcon, posted to handler so the view work runs on
     * handler's looper.
     */
    private BeaconScanner.BeaconListener beaconListener = new BeaconScanner.BeaconListener() {
        private void onScanStopUpdate() {
            updateHomeIcon();
        }

        private void onClosestBeaconUpdate() {
            updateHomeIcon();
        }

        @Override
        public void onScanStopped() {
            handler.post(() -> onScanStopUpdate());
        }

        @Override
        public void onClosestBeaconChanged(BeaconInfo info) {
            handler.post(() -> onClosestBeaconUpdate());
        }

        @Override
        public boolean shouldKeepScanning() {
            return false;
        }
    };

    /**
     * Location fixes and provider toggles both refresh the location text and the position source,
     * posted to handler.
     */
    private LocationTrackerListener locationListener = new EmptyLocationListener() {
        private void refreshLocation() {
            updateLocationText();
            updatePositionStatus();
        }

        private void refreshProviderState() {
            updateLocationText();
            updatePositionStatus();
        }

        @Override
        public void onLocation(Location location, boolean hasQuality) {
            handler.post(() -> refreshLocation());
        }

        @Override
        public void onProviderStateChanged(boolean gps, boolean network) {
            super.onProviderStateChanged(gps, network);
            handler.post(() -> refreshProviderState());
        }
    };

    private void onPowerSaveChanged(boolean powerSaveMode) {
        updateServiceMode();
    }

    private void scheduleMessageUpdate() {
        handler.post(() -> runMessageUpdate());
    }

    /**
     * Posted once per second by updateSafetyTimer while a countdown runs; kept in a field so
     * removeCallbacks can find and replace the pending tick.
     */
    private Runnable timerTickTask  = () -> runSafetyTimerTick();

    private void runSafetyTimerTick() {
        updateSafetyTimer();
    }

    /**
     * Kept in a field because SharedPreferences holds registered change listeners only weakly; an
     * inline lambda could be collected and stop receiving changes. It is registered in onResume
     * and unregistered in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes can arrive after the fragment has left its activity, and getString below needs
        // an attached fragment, so such calls are dropped.
        if(!isAdded() ||  isDetached() || getActivity() == null){
            logger.trace("onSharedPreferenceChanged activity is not added or is detached or is null");
            return;
        }
        String obrazoServiceKey =  getString(R.string.key_obrazo_service);
        String testAlarmKey = getString(R.string.key_test_alarm);
        // Toggling the service changes what every line shows, so all views are refreshed. The test
        // alarm key affects only its own label, and any other key is ignored.
        if (TextUtils.equals(obrazoServiceKey,key)) {
            refreshAll();
        } else if (TextUtils.equals(key, testAlarmKey)) {
            updateTestAlarm();
        }
    }

    private void runMessageUpdate() {
        updateMessageText();
    }

    /**
     * Any alarm progress, whatever the action, refreshes the trigger line, the status line and the
     * options menu.
     */
    private EmptyCallback<AlarmController, Alarm> alarmStateListener = new EmptyCallback<AlarmController, Alarm>() {
        @Override
        public void onProgress(AlarmController service, String action, Alarm data) {
            super.onProgress(service, action, data);
            updateTriggerStatus();
            updateSafetyTimer();
            refreshOptionsMenu();
        }
    };

    private EmptyCallback<SafetyTimerController, Object> safetyTimerListener = new EmptyCallback<SafetyTimerController, Object>() {
        @Override
        public void onSuccess(SafetyTimerController service) {
            updateSafetyTimer();
        }

        @Override
        public void onProgress(SafetyTimerController service, String action, Object data) {
            super.onProgress(service, action, data);
            // Only the action string "5" is handled, and only while alarmState is None; in Pending
            // and Active the status line shows fixed labels rather than the countdown.
            if (TextUtils.equals(String.valueOf(5), action)) {
                if (alarmController.alarmState == AlarmController.AlarmState.None) {
                    updateSafetyTimer();
                }
            }
        }
    };

    /**
     * Redraws every view from current state; called from onResume and when the service preference
     * flips. updateAlarmButtons runs last, rebuilds both button lists and notifies the pager
     * again.
     */
    private void refreshAll() {
        if(!isAdded()){
            return;
        }
        updateServiceMode();
        updateResponseCenter();
        updateMessageText();
        updateTestAlarm();
        updateTriggerStatus();
        updateSafetyTimer();
        notifyPagerChanged();
        updateLocationText();
        updateHomeIcon();
        updatePositionStatus();
        refreshOptionsMenu();
        updateAlarmButtons();
    }

    /**
     * Rebuilds both button lists from preferences, then redraws the pager. An empty or unparsable
     * ALARM_APP_BUTTON falls back to a default button built from color resources and the localized
     * main button text, so the app slot is filled even with no stored configuration.
     */
    private void updateAlarmButtons() {
        appAlarmButtons.clear();
        String appAlarmButtonJson = preferenceStore.getString("ALARM_APP_BUTTON");
        // Set for both a missing value and a JSON failure; either way the default button is built.
        boolean parseException = false;
        // parse App's alarm button
        if (!TextUtils.isEmpty(appAlarmButtonJson)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            try {
                Gson gson = gsonBuilder.create();
                AlarmButton appAlarmButton = gson.fromJson(appAlarmButtonJson, AlarmButton.class);
                appAlarmButtons.add(appAlarmButton);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                logger.logError("json exception in updateAlarmButtons: ", e);
                parseException = true;
            } catch (JsonParseException e) {
                e.printStackTrace();
                logger.logError("json exception in updateAlarmButtons: ", e);
                parseException = true;
            }
        } else {
            parseException = true;
        }
        if (parseException) {
            //create default app's alarm button
            AlarmButton appAlarmButton = new AlarmButton();
            // Null flags become the obj of the press message when this default button is held.
            appAlarmButton.setFlags(null);
            // Colors are stored as hex strings, so the adapter parses default and server buttons
            // the same way with Color.parseColor.
            appAlarmButton.setStartColor(AppUtils.toHexColor(ContextCompat.getColor(getContext(), R.color.alarm_button_start_color)));
            appAlarmButton.setEndColor(AppUtils.toHexColor(ContextCompat.getColor(getContext(), R.color.alarm_button_end_color)));
            appAlarmButton.setBorderColor(AppUtils.toHexColor(ContextCompat.getColor(getContext(), R.color.alarm_button_border_color)));
            appAlarmButton.setTextColor(AppUtils.toHexColor(ContextCompat.getColor(getContext(), R.color.alarm_button_text_color)));
            ArrayList<AlarmButton.LocalizedText> localizedTexts = new ArrayList<>();
            // A single text entry tagged with the current language, so getLocalizedText matches it
            // directly.
            AlarmButton.LocalizedText localizedText = new AlarmButton.LocalizedText(AppUtils.getLanguage(getContext()),
                    getString(R.string.main_alarm_button_text));
            localizedTexts.add(localizedText);
            appAlarmButton.setButtonText(localizedTexts);
            appAlarmButtons.add(appAlarmButton);
        }
        //parse the additional alarm buttons
        String alarmButtonsJson = preferenceStore.getString("ALARM_BUTTONS");
        // Cleared before parsing, so a missing key or a parse error leaves no custom buttons
        // instead of the previous ones.
        alarmButtons.clear();
        if (!TextUtils.isEmpty(alarmButtonsJson)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            try {
                Gson gson = gsonBuilder.create();
                Type type = new TypeToken<List<AlarmButton>>() {
                }.getType();
                // Replaces the list object rather than filling it; the TypeToken gives Gson the
                // element type, which erasure would otherwise hide.
                alarmButtons = gson.fromJson(alarmButtonsJson, type);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                logger.logError("json exception in updateAlarmButtons: ", e);
            } catch (JsonParseException e) {
                e.printStackTrace();
                logger.logError("json exception in updateAlarmButtons: ", e);
            }
        }
        // Tabs are hidden when only app button pages exist; for example, two custom buttons give
        // three pages and visible tabs.
        if (alarmButtons.isEmpty()) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
        // Requires tabLayout and pagerAdapter to exist. Callers reach this only from refreshAll or
        // the settings listener, both after onCreateView and onActivityCreated have run.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the text whose locale language equals AppUtils.getLanguage and skips entries with an
     * empty locale. With current language "sv" and entries en "Alarm", sv "Larm", it returns
     * "Larm"; with "de" it falls back to the first entry, "Alarm". Null or empty input gives null.
     */
    private String getLocalizedText(List<AlarmButton.LocalizedText> localizedTexts) {
        if (localizedTexts == null || localizedTexts.isEmpty()) {
            return null;
        }
        String currentLanguage = AppUtils.getLanguage(getContext());
        for (AlarmButton.LocalizedText localizedText : localizedTexts) {
            String loc = localizedText.getLocale();
            if (!TextUtils.isEmpty(loc)) {
                // Building a Locale lowercases the language part, so "SV" compares as "sv".
                Locale locale = new Locale(loc);
                String certainLanguage = locale.getLanguage();
                if (certainLanguage.equals(currentLanguage)) {
                    return localizedText.getValue();
                }
            }
        }
        return localizedTexts.get(0).getValue();
    }

    /**
     * Makes the pager rebuild its pages, so for example click handling follows a changed service
     * flag.
     */
    private void notifyPagerChanged() {
        if (!isAdded()) {
            return;
        }
        pagerAdapter.notifyDataSetChanged();
    }


    /**
     * Three outcomes: off when the service preference is false (default from R.bool), otherwise
     * power save or normal, as reported by powerSaveManager.
     */
    private void updateServiceMode() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        if (!service) {
            serviceModeText.setText(R.string.off);
        } else {
            boolean saveMode = powerSaveManager.isPowerSaveActive();
            if (saveMode) {
                serviceModeText.setText(R.string.power_save);
            } else {
                serviceModeText.setText(R.string.normal);
            }
        }
    }

    private void updateResponseCenter() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        if (!service) {
            responseCenterText.setText(null);
        } else {
            // The name comes from EC_DISPLAYNAME, which settingsListener refreshes when that key
            // changes.
            String displayName = preferenceStore.getString("EC_DISPLAYNAME");
            responseCenterText.setText(displayName);
        }
    }

    private void updateMessageText() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        if (!service) {
            messageText.setText(null);
        } else {
            // A duration of zero or less, or no recording time, counts as no message.
            long duration = voiceMessage.getDurationSeconds();
            org.joda.time.base.BaseDateTime recordedAt = voiceMessage.getRecordedAt();
            if (voiceMessage.getDurationSeconds() <= 0 || recordedAt == null) {
                messageText.setText(R.string.none);
                messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
            } else {
                // The display caps at five minutes: 42 shows "42 s", while 301 shows ">300 s".
                int maxDuration = 5 * 60;
                if (duration <= maxDuration) {
                    messageText.setText(String.format("%d s", duration));
                } else {
                    messageText.setText(String.format(">%d s", maxDuration));
                }

                // A recording made 61 minutes ago gives a difference of 3,660,000 ms, above
                // ONE_HOUR_MILLIS, so the text turns to the alert color.
                org.joda.time.base.BaseDateTime now = org.joda.time.DateTime.now(org.joda.time.DateTimeZone.UTC);
                if (now.getMillis() - recordedAt.getMillis() > ONE_HOUR_MILLIS) {
                    messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                } else {
                    messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                }
            }
        }
    }

    private void updateTestAlarm() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        // With the service off, the label is hidden whatever the test alarm flag says.
        if (!service) {
            testAlarmText.setVisibility(View.GONE);
            return;
        }
        boolean testAlarm = preferenceStore.getBoolean(getString(R.string.key_test_alarm), false);
        if (testAlarm) {
            testAlarmText.setVisibility(View.VISIBLE);
        } else {
            testAlarmText.setVisibility(View.GONE);
        }
    }

    private void updateTriggerStatus() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        // Defaults to SAFECLICK_NOT_USED, so with no device the switch takes the default branch
        // and the BLE line is blank.
        SafeClickManager.SafeClickState safeClickState = SafeClickManager.SafeClickState.SAFECLICK_NOT_USED;
        if (!service) {
            alarmTriggerText.setText(null);
            bleTriggerText.setText(null);
            batteryLevelImage.setVisibility(View.GONE);
        } else {
            alarmTriggerText.setText(getString(R.string.alarm_button));
            // A resource id of 0 means no battery icon, and the image is hidden.
            int icon = 0;
            if(safeClickDevice!=null) {
                icon = safeClickDevice.getBatteryIconRes();
            }
            if (icon != 0) {
                batteryLevelImage.setVisibility(View.VISIBLE);
                batteryLevelImage.setImageResource(icon);
            } else {
                batteryLevelImage.setVisibility(View.GONE);
            }
            if(safeClickDevice!=null){
                safeClickState = safeClickDevice.getState();
            }
            switch (safeClickState) {
                case SAFECLICK_CONNECTED:
                    bleTriggerText.setText(R.string.ble_button);
                    bleTriggerText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                    break;
                // Bluetooth off clears the text but still sets the alert color.
                case SAFECLICK_BT_OFF:
                    bleTriggerText.setText(null);
                    bleTriggerText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                    break;
                // Every in-progress connection state shares the searched label in the alert color.
                case SAFECLICK_CONNECTING:
                case SAFECLICK_BONDING:
                case SAFECLICK_DISCOVERING_SERVICES:
                    bleTriggerText.setText(R.string.ble_searched);
                    bleTriggerText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                    break;
                default:
                    bleTriggerText.setText(null);
                    break;
            }
        }
    }

    private void updateHomeIcon() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        if (!service) {
            homeImage.setVisibility(View.GONE);
        } else {
            BeaconInfo info = null;
            if(beaconScanner!=null) {
                info = beaconScanner.getClosestBeaconInfo();
            }
            // Shown only when the scanner reports a closest beacon whose beacon field is non-null.
            if (info!=null && info.beacon!=null) {
                homeImage.setVisibility(View.VISIBLE);
            }else{
                homeImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Invalidating makes the activity rebuild its options menu; the isAdded check keeps
     * getActivity non-null.
     */
    private void refreshOptionsMenu(){
        if(!isAdded()){
            return;
        }
        //noinspection ConstantConditions
        getActivity().invalidateOptionsMenu();
    }

    private void updateLocationText() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        if (!service) {
            locationText.setText(null);
        } else {
            // With both providers off the line is empty. With one on but no last fix it shows none
            // in the alert color; otherwise it shows the accuracy text from LocationFormatter.
            if(locationProvider.isGpsEnabled() || locationProvider.isNetworkEnabled()) {
                Location location = locationProvider.getLastLocation();
                if (location == null) {
                    locationText.setText(R.string.none);
                    locationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                } else {
                    locationText.setText(LocationFormatter.describeAccuracy(location));
                    locationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                }
            }else{
                locationText.setText(null);
            }
        }
    }

    private void updatePositionStatus() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        if (!service) {
            positionStatusText.setText(null);
            return;
        }
        if(!(locationProvider.isGpsEnabled() || locationProvider.isNetworkEnabled())){
            positionStatusText.setText(null);
            return;
        }
        Location location = locationProvider.getLastLocation();
        if (location!=null) {
            String provider = location.getProvider();
            logger.trace("updatePositionStatus, provider:" +  provider);
            // Only the GPS provider name gets the GPS label; any other provider string, including
            // null, shows network.
            if(TextUtils.equals(provider,LocationManager.GPS_PROVIDER)){
                positionStatusText.setText(R.string.gps);
            }else {
                positionStatusText.setText(R.string.network);
            }
        } else {
            positionStatusText.setText(null);
        }
    }

    /**
     * Drives the alarm status line from alarmController.alarmState. In None with a server timer
     * set, it shows the remaining time and reschedules itself every second through timerTickTask.
     * Pending shows a fixed label, and Active starts the color animator.
     */
    private void updateSafetyTimer() {
        if(!isAdded()){
            return;
        }
        boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
        // With the service off, no tick is scheduled, so any running countdown chain ends here.
        if (!service) {
            alarmStatusText.setText(null);
            alarmTextAnimator.cancel();
            alarmStatusText.clearAnimation();
        } else {
            AlarmController.AlarmState state = alarmController.alarmState;
            switch (state) {
                case None:
                    AppUtils.checkMainThread();
                    boolean timerSet = preferenceStore.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
                    if (timerSet) {
                        // Read as epoch milliseconds, since it is subtracted from the current UTC
                        // millis.
                        long timer_timestamp = preferenceStore.getLong("SAFETY_TIMER_TIMESTAMP");
                        org.joda.time.base.BaseDateTime now = org.joda.time.DateTime.now(org.joda.time.DateTimeZone.UTC);
                        long diff_millis = timer_timestamp - now.getMillis();
                        // Conversion truncates toward zero, so 900 ms left becomes 0 s and counts
                        // as expired below.
                        long diff_s = TimeUnit.MILLISECONDS.toSeconds(diff_millis);
                        long sec_per_hour = 60 * 60;
                        long sec_per_minute = 60;
                        // Split into h:m:s: 3725 s gives 1 hour, 2 minutes and 5 seconds, shown as
                        // "01:02:05".
                        long hours = diff_s / sec_per_hour;
                        long minutes = (diff_s - (hours * sec_per_hour)) / sec_per_minute;
                        long seconds = (diff_s - hours * sec_per_hour) - minutes * sec_per_minute;
                        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        alarmStatusText.setText(text);

                        long five_minutes = TimeUnit.MINUTES.toSeconds(5);
                        // The last five minutes (300 s or less) show in the alert color.
                        if(diff_s <= five_minutes) {
                            alarmStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                        }else{
                            alarmStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                        }

                        alarmTextAnimator.cancel();
                        alarmStatusText.clearAnimation();
                        // On expiry the server flag is cleared first, so the recursive call takes
                        // the --:-- branch instead of looping, and the triggered alert is shown
                        // once from this path.
                        if(diff_s <= 0) {
                            preferenceStore.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
                            AppComponents.getInstance().getSafetyTimerController().showTriggeredAlert();
                            updateSafetyTimer();
                        } else {
                            // tick the countdown once per second
                            long one_second = TimeUnit.SECONDS.toMillis(1);
                            // Removing first keeps a single pending tick. Otherwise every extra
                            // call from a listener would start another chain, and the countdown
                            // would update more often than once a second.
                            handler.removeCallbacks(timerTickTask);
                            handler.postDelayed(timerTickTask, one_second);
                        }
                    } else {
                        alarmTextAnimator.cancel();
                        alarmStatusText.clearAnimation();
                        alarmStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                        String text =  "--:--";
                        alarmStatusText.setText(text);
                    }
                    break;
                case Pending:
                    alarmTextAnimator.cancel();
                    alarmStatusText.clearAnimation();
                    alarmStatusText.setText(R.string.pending);
                    alarmStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                    break;
                case Active:
                    alarmStatusText.setText(R.string.active_alarm);
                    // Starting only when not already started keeps repeated calls from restarting
                    // the animation.
                    if(!alarmTextAnimator.isStarted()){
                        alarmTextAnimator.start();
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // All collaborators come from the AppComponents singleton. safeClickDevice and
        // beaconScanner are null-checked at each use; the rest are used directly.
        AppComponents components = AppComponents.getInstance();
        preferenceStore = components.getSettings();
        powerSaveManager = components.getPowerSaveManager();
        settingsNotifier = components.getBeaconSyncTask();
        voiceMessage = components.getVoiceMessage();
        alarmController = components.getAlarmController();
        safeClickDevice = components.getSafeClickManager();
        locationProvider = components.getLocationTracker();
        beaconScanner = components.getBeaconScanner();
        safetyTimerController = components.getSafetyTimerController();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here, and the update methods use these fields without null
        // checks, relying on isAdded and the lifecycle order.
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        alarmButtonsPager = v.findViewById(R.id.viewPagerAlarmButtons);
        tabLayout = v.findViewById(R.id.tabLayout);
        serviceModeText = v.findViewById(R.id.textViewServiceModeText);
        responseCenterText = v.findViewById(R.id.textViewResponseCenterText);
        messageText = v.findViewById(R.id.textViewMessageText);
        testAlarmText = v.findViewById(R.id.testAlarmTextView);
        alarmStatusText = v.findViewById(R.id.textViewAlarmStatusText);
        alarmTriggerText = v.findViewById(R.id.textViewAlarmTriggerText);
        bleTriggerText = v.findViewById(R.id.textViewBLETriggerText);
        batteryLevelImage = v.findViewById(R.id.imageViewBatteryLevel);
        locationText = v.findViewById(R.id.textViewLocationText);
        positionStatusText = v.findViewById(R.id.textViewPositionStatusText);
        homeImage = v.findViewById(R.id.imageViewHome);

        // The ArgbEvaluator makes the animator interpolate its values as ARGB colors, applied to
        // alarmStatusText.
        alarmTextAnimator = (ValueAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.alarm_text_animator);
        alarmTextAnimator.setEvaluator(new ArgbEvaluator());
        alarmTextAnimator.setTarget(alarmStatusText);
        return v;
    }

    /**
     * Returns false for every item, so the selection is left to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches each listener added in onResume, so no update runs on a paused fragment.
        powerSaveManager.removeListener(powerSaveListener);
        settingsNotifier.removeCallback(settingsListener);
        voiceMessage.setListener(null);
        alarmController.removeCallback(alarmStateListener);
        if(safeClickDevice!=null) {
            safeClickDevice.removeListener(safeClickListener);
        }
        locationProvider.removeListener(locationListener);
        if(beaconScanner!=null) {
            beaconScanner.removeListener(beaconListener);
        }
        safetyTimerController.removeCallback(safetyTimerListener);

        // A null token removes every pending post and message, including the safety timer tick, so
        // the countdown stops until onResume redraws it.
        handler.removeCallbacksAndMessages(null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        // When not logged in, nothing is registered and no view is refreshed, so the screen keeps
        // its inflated contents.
        if(!AppComponents.getInstance().getLoginPresenter().isLoggedIn()){
            return;
        }
        powerSaveManager.addListener(powerSaveListener);
        settingsNotifier.addCallback(settingsListener);
        voiceMessage.setListener(voiceMessageListener);
        alarmController.addCallback(alarmStateListener);
        if(safeClickDevice!=null) {
            safeClickDevice.addListener(safeClickListener);
        }
        locationProvider.addListener(locationListener);
        if(beaconScanner!=null) {
            beaconScanner.addListener(beaconListener);
        }
        safetyTimerController.addCallback(safetyTimerListener);
        // Redraws once with current values, since the listeners report only later changes.
        refreshAll();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created after onCreateView has set alarmButtonsPager and tabLayout, and
        // before onResume first uses it.
        pagerAdapter = new AlarmButtonPagerAdapter(getContext());
        alarmButtonsPager.setAdapter(pagerAdapter);
        // autoRefresh true makes the tabs follow later notifyDataSetChanged calls.
        tabLayout.setupWithViewPager(alarmButtonsPager, true);
    }

    /**
     * Pages hold the app buttons first, then the custom ones; a position past the app buttons
     * indexes alarmButtons with the app count subtracted.
     */
    private class AlarmButtonPagerAdapter extends PagerAdapter {
        private Context context;

        public AlarmButtonPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.alarm_button, collection, false);
            com.obrazo.alarmnew.ui.customview.AlarmButton button = layout.findViewById(R.id.buttonAlarm);
            AlarmButton clickedButton;
            // With one app button, position 0 is that button and position 2 is alarmButtons index
            // 1.
            if (position >= appAlarmButtons.size()) {
                clickedButton = alarmButtons.get(position - appAlarmButtons.size());
            } else {
                clickedButton = appAlarmButtons.get(position);
            }
            // Color.parseColor throws IllegalArgumentException on an unknown color string. The
            // catch then resets all four colors to the defaults, including any already parsed,
            // while the text already set stays.
            try {
                button.setText(getLocalizedText(clickedButton.getButtonText()));
                if (clickedButton.getStartColor() != null) {
                    int color = Color.parseColor(clickedButton.getStartColor());
                    button.setStartButtonColor(color);
                } else {
                    button.setStartButtonColor(ContextCompat.getColor(getContext(), R.color.alarm_button_start_color));
                }

                if (clickedButton.getEndColor() != null) {
                    int color = Color.parseColor(clickedButton.getEndColor());
                    button.setEndButtonColor(color);
                } else {
                    button.setEndButtonColor(ContextCompat.getColor(getContext(), R.color.alarm_button_end_color));
                }

                if (clickedButton.getBorderColor() != null) {
                    int color = Color.parseColor(clickedButton.getBorderColor());
                    button.setBorderColor(color);
                } else {
                    button.setBorderColor(ContextCompat.getColor(getContext(), R.color.alarm_button_border_color));
                }

                if (clickedButton.getTextColor() != null) {
                    int color = Color.parseColor(clickedButton.getTextColor());
                    button.setTextColor(color);
                } else {
                    button.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_button_text_color));
                }
            } catch (IllegalArgumentException e) {
                logger.logError("exception in instantiate item,ex:", e);
                button.setBorderColor(ContextCompat.getColor(getContext(), R.color.alarm_button_border_color));
                button.setStartButtonColor(ContextCompat.getColor(getContext(), R.color.alarm_button_start_color));
                button.setEndButtonColor(ContextCompat.getColor(getContext(), R.color.alarm_button_end_color));
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_button_text_color));
            }
            // The service flag is read when the page is built, so notifyPagerChanged must run
            // after it flips for the buttons to follow.
            boolean service = preferenceStore.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
            if (!service) {
                button.setClickable(false);
            } else {
                button.setClickable(true);
                button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        logger.trace("activationButton onTouch action:" + event.getAction());
                        // Press start posts a delayed message: what 0 with the app button's flags,
                        // or what 1 with the custom button's flags.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Message message;
                            if (position < appAlarmButtons.size()) {
                                message = Message.obtain(buttonHandler, 0, clickedButton.getFlags());
                            } else {
                                AlarmButton customButton = alarmButtons.get(position - appAlarmButtons.size());
                                message = Message.obtain(buttonHandler, 1, customButton.getFlags());
                            }
                            // the alarm fires only if the button is held until the delay passes
                            buttonHandler.sendMessageDelayed(message, 1700L);
                        }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            // Release or cancel removes every pending message on buttonHandler, so
                            // letting go before the delay sends nothing.
                            buttonHandler.removeCallbacksAndMessages(null);
                        }
                        // Returning false leaves the event to the button's own touch handling.
                        return false;
                    }
                });
            }
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Pages are removed here and recreated by instantiateItem after each data change.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // The page count is the app buttons plus the custom buttons; tab count and position
            // mapping both depend on it.
            return appAlarmButtons.size() + alarmButtons.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page layout itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Each notifyDataSetChanged makes the pages anew from the current lists.
            return POSITION_NONE;
        }
    }
}
