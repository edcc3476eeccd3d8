/*
 * Runs the emergency alarm lifecycle: a trigger creates a Pending alarm record, sends the alarm
 * request to the server and retries it until it succeeds, then marks the alarm Active and starts
 * the follow-up work. Follow-up work covers polling the alarm state, sending positions and beacon
 * locations, and uploading photos and sound. Database writes and follow-up steps run as numbered
 * messages on AlarmHandler's looper. Network replies arrive on callback objects that either
 * re-post a runnable on that handler or post message 11 with a bit mask naming which follow-ups
 * just succeeded. The shared fields alarmState, currentAlarm and the per-kind request ids decide
 * whether new work may start; stopAlarm clears them, drops everything queued and deletes the
 * stored alarm data. Call, beacon and photo callbacks feed into the same state.
 */
package alarm.controller;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Pair;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.model.request.AlarmStateRequest;
import com.obrazo.alarmnew.model.request.CallResultRequest;
import com.obrazo.alarmnew.model.request.LocationUpdateRequest;
import com.obrazo.alarmnew.model.request.PositionUpdateRequest;
import com.obrazo.alarmnew.model.request.RepeatAlarmRequest;
import com.obrazo.alarmnew.model.response.AlarmResponse;
import com.obrazo.alarmnew.model.response.AlarmStateResponse;
import com.obrazo.alarmnew.model.response.CallResultResponse;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.model.response.LocationUpdateResponse;
import com.obrazo.alarmnew.model.response.PositionUpdateResponse;
import com.obrazo.alarmnew.model.response.RepeatAlarmResponse;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;
import com.obrazo.alarmnew.storage.database.greendao.Position;

import app.beacon.scan.BeaconInfo;
import app.beacon.scan.BeaconScanner;
import app.ble.SafeClickManager;
import app.api.callback.AlarmResponseCallback;
import app.api.callback.AlarmStateResponseCallback;
import app.api.callback.CallResultResponseCallback;
import app.api.callback.HttpResponseCallback;
import app.api.callback.LocationUpdateResponseCallback;
import app.api.callback.PositionUpdateResponseCallback;
import app.api.callback.RepeatAlarmResponseCallback;
import app.api.command.UploadImageCommand;
import app.api.command.UploadSoundCommand;
import app.alarm.request.AlarmStateCommand;
import app.alarm.request.CallResultCommand;
import app.alarm.request.LocationUpdateCommand;
import app.alarm.request.PositionUpdateCommand;
import app.alarm.request.RepeatAlarmTask;
import app.alarm.request.RequestAlarmCommand;
import app.device.IdUtils;
import app.device.ImageHelper;
import app.device.NetworkUtils;
import app.location.EmptyLocationListener;
import app.location.LocationConfiguration;
import app.location.LocationTrackerListener;
import app.location.LocationTracker;
import app.location.format.LocationFormatter;
import photo.observer.PhotoObserver;
import app.voice.recording.VoiceMessage;
import device.status.BatteryMonitor;
import device.status.CallStateMonitor;
import app.settings.StorageManager;
import app.command.Command;
import app.command.CommandManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;

import retrofit.client.Response;

import se.sensec.personlarm.R;

/**
 * Stays registered as call, beacon and photo listener between alarms; each callback checks
 * alarmState itself, so events arriving while no alarm runs are ignored or only resume Pending
 * retries.
 */
public class AlarmController extends BaseOperation
        implements CallStateMonitor.CallListener, BeaconScanner.BeaconListener, PhotoObserver.PhotoListener {
    /**
     * Used only as the acceptable time period of the location configuration built in the
     * constructor: 30 000 ms.
     */
    private static final long START_DELAY_MS = TimeUnit.SECONDS.toMillis(30);
    /**
     * A vibrate call less than 3 000 ms after the time recorded by the previous call is postponed
     * by this same amount.
     */
    private static final long MIN_VIBRATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(3);
    /**
     * Delay before the first alarm-state poll after a successful alarm request when the response
     * carries no hold value: 40 000 ms.
     */
    private static final long ALARM_STATE_DELAY_MS = TimeUnit.SECONDS.toMillis(40);
    /**
     * Despite the name, this is the alarm-state polling interval and the retry delay after a
     * failed state poll: 20 000 ms.
     */
    public static final long POSITION_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(20);
    private static final long CALL_RESULT_RETRY_MS = TimeUnit.SECONDS.toMillis(20);
    /**
     * Shared by plain alarm request retries and repeat alarm retries: 5 000 ms.
     */
    public static final long ALARM_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Used by scheduleRetry only after it has toggled Wi-Fi for a non-HTTP error, to give the
     * network time to change: 15 000 ms.
     */
    public static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(15);

    /**
     * These four delays belong to failed position updates, beacon location updates, photo uploads
     * and sound uploads; each failure re-posts its runnable once, so retries go on only while the
     * failure callbacks still see alarmState as Active.
     */
    private static final long POSITION_RETRY_MS = TimeUnit.SECONDS.toMillis(5);
    private static final long LOCATION_RETRY_MS = TimeUnit.SECONDS.toMillis(3);
    private static final long PHOTO_RETRY_MS = TimeUnit.SECONDS.toMillis(15);
    private static final long SOUND_RETRY_MS =TimeUnit.SECONDS.toMillis( 15);

    /**
     * When no photo has been uploaded for the alarm yet, the search for earlier photos starts this
     * far before the alarm time, i.e. one hour.
     */
    private static final long PHOTO_WINDOW_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * Android Vibrator pattern: wait 0 ms, vibrate 1000, pause 500, vibrate 1000; it is played
     * with repeat index -1, so it runs once.
     */
    private static final long[] VIBRATE_PATTERN = { 0, 1000, 500, 1000 };

    /**
     * getCode gives the numeric code of a trigger source; getSourceCode separately maps each
     * source to the flag string stored on the alarm when no explicit flags are given.
     */
    public enum AlarmSource {
        AlarmSourceNotification(0),
        AlarmSourceSafeClick(1),
        AlarmSourcePush(2),
        AlarmSourceDoroButton(3),
        AlarmSourceSosButton(4),
        AlarmSourceButtonInApp(5),
        AlarmSourceLockScreen(6),
        AlarmSourceTimed(7),
        AlarmSourceIntent(8),
        AlarmSourceGeofence(9),
        AlarmSourceSamsungXcover3ExternalKey(10);

        private final int code;

        AlarmSource(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The code is what Alarm.state stores in the database; the constructor maps it back through
     * fromCode.
     */
    public enum AlarmState {
        None(0),
        Pending(1),
        Active(2);

        private final int code;

        AlarmState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Reverse of getCode for 0, 1 and 2; any other stored code yields null.
         */
        public static AlarmState fromCode(int code) {
            switch (code) {
                case 0: return None;
                case 1: return Pending;
                case 2: return Active;
                default: return null;
            }
        }
    }

    /**
     * Bound to the shared application looper, so every database change and follow-up step is
     * serialised there; resetAlarmState drops all of its queued messages and runnables at once.
     */
    private AlarmHandler alarmHandler;

    private StorageManager alarmDatabase;

    private int counter = 0;

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Test mode comes from the key_test_alarm preference. It skips SMS sending and child alarms
     * and appends flag 18 in getSourceCode; stopAlarm with sync switches it back to Normal.
     */
    public enum AlarmMode {
        Normal(0),
        Test(1);

        AlarmMode(int value) {
        }
    }
    private long delay;
    private LocationTracker locationProvider;
    /**
     * Built once with a 30 000 ms acceptable time period and passed to startWithConfiguration each
     * time an alarm starts or resumes.
     */
    private final LocationConfiguration locationConfiguration;
    private Vibrator vibrator;
    private SafeClickManager safeClickManager;
    private CallStateMonitor callManager;
    private BatteryMonitor batteryMonitor;
    private PhotoObserver photoObserver;
    private VoiceMessage soundRecorder;
    private BeaconSyncTask beaconSyncTask;
    private BeaconScanner beaconScanner;

    /**
     * Counts alarm request sends since the last success or reset; sendAlarmMessage increments it
     * and the alarm failure callbacks branch on the values 3 and 6.
     */
    private int retryCount;
    /**
     * Time of the last vibration that started throttling; null means the next vibrate call runs at
     * once and records a new time.
     */
    private org.joda.time.DateTime lastVibrateTime;
    /**
     * Set only by vibrateDeferred so that the postponed vibration neither gets throttled again nor
     * records a new time.
     */
    private boolean inDeferredVibration = false;

    /**
     * The root alarm being handled. It is loaded from the database in the constructor and replaced
     * only when triggerAlarm starts a new root alarm; stopAlarm leaves it set.
     */
    private Alarm currentAlarm;

    /**
     * Volatile because network and sensor callbacks read it outside AlarmHandler. It becomes
     * Pending on trigger, Active on the first successful alarm response and None in stopAlarm.
     */
    public volatile AlarmState alarmState;
    private AlarmMode alarmMode;

    /**
     * Error type of the last alarm request that failed at network level; a success or a server
     * error response resets it to null, which makes scheduleRetry take the plain 5 s path.
     */
    private Command.ErrorType lastError;

    /**
     * Each of the three ids is non-null while a request of that kind is outstanding, and live
     * events of that kind are ignored meanwhile. A failure leaves the id set while the runnable
     * retries, and only the matching success bit in handleNeededActions clears it.
     */
    private String positionRequestId;
    private String beaconRequestId;
    private String photoRequestId;

    /**
     * Send times of the item most recently sent of each kind; case 11 copies them onto the alarm
     * when the matching success bit arrives, which moves the database cursor forward.
     */
    private Date lastPositionDate;
    private Date lastBeaconDate;
    private Date lastPhotoDate;
    /**
     * Kept so that photoUploadRunnable can resend exactly the same photo after a failure.
     */
    private Pair<Uri, Long> currentUploadingPhoto;
    /**
     * Alarm id suffix: a 14-digit UTC timestamp (year down to second) appended to the device id in
     * createAlarm.
     */
    private final org.joda.time.format.DateTimeFormatter dateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMddHHmmss").withZoneUTC();
    /**
     * The date and time formatters split the alarm time, in UTC, into the separate date and time
     * request fields.
     */
    private final org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
    private final org.joda.time.format.DateTimeFormatter timeFormatter = org.joda.time.format.DateTimeFormat.forPattern("HH:mm:ss").withZoneUTC();
    /**
     * Non-null while a sound upload is outstanding, which stops handleNeededActions from starting
     * another upload or a new recording; it is cleared when success bit 0x40 is handled.
     */
    private File currentUploadingSound;

    /**
     * Gets collaborators from AppComponents, registers as location and call listener, and restores
     * the alarm state from the stored root alarm. A logged-in user's unfinished alarm is resumed
     * through message 14, which the handler processes after the constructor returns.
     */
    public AlarmController(Context context, CommandManager commandManager) {
        super(context, commandManager);
        counter = 0;
        alarmHandler = new AlarmHandler(AppComponents.getInstance().getLooper());
        alarmDatabase = AppComponents.getInstance().getStorageManager();
        locationProvider = AppComponents.getInstance().getLocationTracker();
        locationProvider.addListener(this.locationListener);
        LocationConfiguration configuration = new LocationConfiguration();
        configuration.setAcceptableTimePeriod(START_DELAY_MS);
        configuration.setEnabled(false);
        locationConfiguration = configuration;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        safeClickManager = AppComponents.getInstance().getSafeClickManager();
        callManager = AppComponents.getInstance().getCallStateMonitor();
        callManager.setListener(this);
        batteryMonitor = AppComponents.getInstance().getBatteryMonitor();
        retryCount = 0;
        beaconScanner = AppComponents.getInstance().getBeaconScanner();
        photoObserver = new PhotoObserver(context ,alarmHandler ,this);

        soundRecorder = AppComponents.getInstance().getVoiceMessage();

        beaconSyncTask = AppComponents.getInstance().getBeaconSyncTask();
        AppComponents.getInstance().getPlaceholderHolder();

        currentAlarm = alarmDatabase.findRootAlarm();
        // With no stored root alarm the state is None; otherwise the stored code decides between
        // None, Pending and Active.
        alarmState = (currentAlarm == null) ? AlarmState.None : AlarmState.fromCode(currentAlarm.getState());
        alarmMode = (settings.getBoolean(context.getString(R.string.key_test_alarm), false)) ?
                AlarmMode.Test : AlarmMode.Normal;

        logger.trace("constructor of alarmController, alarmState:" + alarmState + ",alarmMode:" + alarmMode);

        // A Pending or Active alarm is resumed only for a logged-in user; otherwise the stored
        // state is kept but no work is scheduled.
        if (AppComponents.getInstance().getLoginPresenter().isLoggedIn()) {
            if (alarmState == AlarmState.Pending) {
                // Message 14 with arg1 0 resends the SMS if not yet sent and the alarm request,
                // and restarts location, beacon and photo tracking; with no bits set,
                // handleNeededActions starts no follow-ups.
                alarmHandler.sendMessage(Message.obtain(alarmHandler, 14, currentAlarm));
                sendMessage(14, currentAlarm);
            }
            else if (alarmState == AlarmState.Active) {
                // resume all follow-up actions of the running alarm
                alarmHandler.sendMessage(Message.obtain(alarmHandler, 14, 63, 0, currentAlarm));
                // Listeners of the operation receive progress code 14 with the alarm, in the same
                // way as the other message codes.
                sendMessage(14, currentAlarm);

                // Polls the alarm state at once instead of waiting for the delay used after a
                // fresh alarm success.
                alarmHandler.post(alarmStateRunnable);
                // The photo observer is told the alarm time before it is registered, so it knows
                // where photo tracking for this alarm starts.
                photoObserver.setStartTimestamp(currentAlarm.getDateTime().getTime());
                context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photoObserver);
            }
        }
    }

    /**
     * Processes the numbered alarm steps on the alarm looper: 10 starts a root alarm, 14 resumes
     * one, 11 records a follow-up success, 12 deletes alarm data and 13 stores a child alarm. For
     * 11 and 14, arg1 is a bit mask handed on to handleNeededActions.
     */
    private final class AlarmHandler extends Handler {
        public AlarmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message is processed only when it carries an Alarm; any other message is dropped.
            if (msg!= null && msg.obj instanceof Alarm) {
                logger.trace("handleMessage what:" + msg.what + ",arg1:" + msg.arg1 + ",msg.arg2:" + msg.arg2 + ",currentUploadingSound:" + currentUploadingSound);
                switch (msg.what) {
                    // Starts a new root alarm. The SMS result is set before insertAlarm, so the
                    // inserted record already holds smsSent. The alarm request, location tracking,
                    // beacon scanning and photo observation follow.
                    case 10: {
                        final Alarm alarm = (Alarm) msg.obj;
                        if (alarmMode != AlarmMode.Test) {
                            if (sendAlarmSms(alarm)) {
                                alarm.setSmsSent(true);
                            } else {
                                alarm.setSmsSent(false);
                            }
                        }

                        alarmDatabase.insertAlarm(alarm);

                        sendAlarmMessage(alarm);

                        // Restarted for every new or resumed alarm; resetAlarmState stops beacon
                        // scanning and the photo observer again, but not the location tracker.
                        locationProvider.startWithConfiguration(locationConfiguration);

                        if (beaconScanner != null) {
                            beaconScanner.addListener(AlarmController.this);
                            beaconScanner.startScanning(500, BeaconScanner.DEFAULT_SCAN_PERIOD);
                        }

                        photoObserver.setStartTimestamp(alarm.getDateTime().getTime());
                        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photoObserver);
                        break;
                    }
                    // Resumes a stored alarm. Only a Pending alarm resends the SMS and the alarm
                    // request; an Active one just restarts tracking and runs the follow-ups
                    // selected by arg1.
                    case 14: {
                        Alarm alarm = (Alarm) msg.obj;
                        if (alarmState == AlarmState.Pending) {
                            // A null smsSent counts as not sent, so records from before the flag
                            // existed also get an SMS.
                            if (alarm.getSmsSent() == null || !alarm.getSmsSent()) {
                                if (alarmMode != AlarmMode.Test) {
                                    if (sendAlarmSms(alarm)) {
                                        alarm.setSmsSent(true);
                                    } else {
                                        alarm.setSmsSent(false);
                                    }
                                }
                                alarmDatabase.updateAlarm(alarm);
                            }

                            sendAlarmMessage(alarm);
                        }

                        locationProvider.startWithConfiguration(locationConfiguration);

                        if (beaconScanner != null) {
                            beaconScanner.addListener(AlarmController.this);
                            beaconScanner.startScanning(500, BeaconScanner.DEFAULT_SCAN_PERIOD);
                        }

                        photoObserver.setStartTimestamp(alarm.getDateTime().getTime());
                        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photoObserver);

                        handleNeededActions(msg, alarm);
                        break;
                    }
                    // Records what a follow-up success changed and persists it before
                    // handleNeededActions reads the root alarm again. Bits: 2 position, 4 beacon,
                    // 8 photo, 0x40 sound upload. For example arg1 2 copies lastPositionDate onto
                    // the alarm, deletes stored positions and then sends the next stored position.
                    case 11: {
                        Alarm alarm = (Alarm) msg.obj;
                        if ((msg.arg1 & 2) == 2) {
                            if (lastPositionDate != null) {
                                alarm.setLastSentPositionDate(lastPositionDate);
                            }
                            alarmDatabase.deletePositions(20);
                        }

                        if ((msg.arg1 & 4) == 4) {
                            if (lastBeaconDate != null) {
                                alarm.setLastSentBeaconDate(lastBeaconDate);
                                // The beacon send time is also kept in the settings under
                                // lastBeaconSentDate, outside the alarm record.
                                settings.putLong("lastBeaconSentDate", lastBeaconDate.getTime());
                            }
                            alarmDatabase.deleteBeaconItems(20);
                        }

                        if ((msg.arg1 & 8) == 8) {
                            if (lastPhotoDate != null) {
                                logger.trace("ImageHelper set lastUploadedPhotoDateTaken:" + lastPhotoDate.getTime());
                                alarm.setLastUploadedPhotoDateTaken(lastPhotoDate);
                            }

                            // A photo taken at or before the alarm time raises the pre-alarm photo
                            // count read from the stored root alarm, with null counted as 0. For
                            // example, count 1 becomes 2, after which handleNeededActions stops
                            // looking for photos taken before the alarm.
                            if (lastPhotoDate != null && lastPhotoDate.getTime() <= alarm.getDateTime().getTime()) {
                                Alarm rootAlarm = alarmDatabase.findRootAlarm();
                                alarm.setCountUploadedPhotosTakenBeforeAlarm((((rootAlarm.getCountUploadedPhotosTakenBeforeAlarm() != null) ?
                                        rootAlarm.getCountUploadedPhotosTakenBeforeAlarm() : 0) + 1));
                            }
                        }

                        if ((msg.arg1 & 0x40) == 0x40) {
                            if (currentUploadingSound != null) {
                                logger.trace("handleMessage NEED_SOUND_UPLOAD_SUCCESS, currentUploadingSound:" + currentUploadingSound.getAbsolutePath());
                            } else {
                                logger.trace("handleMessage NEED_SOUND_UPLOAD_SUCCESS, currentUploadingSound is null");
                            }

                            // handle personal message upload success
                            if (currentUploadingSound != null && currentUploadingSound.getAbsolutePath().equals(soundRecorder.getPmFile().getAbsolutePath())) {
                                // Storing the recorded-at date is what marks the personal message
                                // as uploaded; handleNeededActions uploads it only while this date
                                // is null on the root alarm.
                                org.joda.time.base.AbstractInstant fileDate = soundRecorder.getRecordedAt();
                                if (fileDate != null) {
                                    alarm.setLastModifiedDateOfPrivateAudioMessage(fileDate.toDate());
                                }
                            }

                            // Clearing this field lets handleNeededActions start the next sound
                            // upload.
                            currentUploadingSound = null;
                        }

                        // Persisted first because handleNeededActions reloads the root alarm and
                        // must see the dates just set.
                        alarmDatabase.updateAlarm(alarm);
                        handleNeededActions(msg, alarm);
                        break;
                    }
                    // Posted by stopAlarm after the queue was cleared; removes the alarm with its
                    // children plus stored beacon items and positions.
                    case 12: {
                        Alarm alarm = (Alarm)msg.obj;
                        alarmDatabase.deleteAlarmWithChildren(alarm);
                        alarmDatabase.deleteBeaconItems(20);
                        alarmDatabase.deletePositions(20);
                        break;
                    }
                    // Stores a child alarm. It is sent as a repeat alarm at once only while the
                    // root alarm is Active. While Pending it stays in the database, and bit 1 of
                    // the success mask 63 sends it later through findPendingAlarm.
                    case 13: {
                        Alarm alarm = (Alarm)msg.obj;
                        if (alarmMode != AlarmMode.Test) {
                            if (sendAlarmSms(alarm)) {
                                alarm.setSmsSent(true);
                            } else {
                                alarm.setSmsSent(false);
                            }
                        }

                        alarmDatabase.insertAlarm(alarm);

                        if (alarmState == AlarmState.Active) {
                            sendRepeatAlarm(alarm);
                        }

                        break;
                    }
                }
            }
        }

        /**
         * Starts the next step of every follow-up whose bit is set in arg1: 1 repeat alarm, 2
         * position, 4 beacon, 8 photo, 0x20 voice recording, and 0x10 or 0x40 sound upload. The
         * alarm success sends 63 = 1+2+4+8+16+32, which starts every kind; a repeat success sends
         * 49 = 1+16+32.
         */
        private void handleNeededActions(Message msg, Alarm alarm) {
            logger.trace("handleNeededAlarmActions,currentUploadingSound:" + currentUploadingSound);

            // determine if need repeat alarm message
            Alarm rootAlarm = alarmDatabase.findRootAlarm();

            // A repeat success marks the alarm it found as None and posts 11 with bit 1 again, so
            // the lookup runs once more after every successful repeat. On a resume (what 14), a
            // found alarm whose SMS was not sent gets it before the repeat request.
            if ((msg.arg1 & 1) == 1) {
                Alarm updatedAlarm = alarmDatabase.findPendingAlarm(alarm.getAlarmId());
                if (updatedAlarm != null) {
                    if (msg.what == 14 &&
                            ((updatedAlarm.getSmsSent() == null || !updatedAlarm.getSmsSent()))) {
                        if (alarmMode != AlarmMode.Test) {
                            if (sendAlarmSms(updatedAlarm)) {
                                updatedAlarm.setSmsSent(true);
                            } else {
                                updatedAlarm.setSmsSent(false);
                            }
                        }
                        alarmDatabase.updateAlarm(updatedAlarm);
                    }
                    sendRepeatAlarm(updatedAlarm);
                }
            }

            // determine if need position update
            Pair<Uri, Long> position = null;
            // Clearing the id reopens live position updates from locationListener; a stored
            // position found since the last sent date is sent first and sets the id again.
            if ((msg.arg1 & 2) == 2) {
                positionRequestId = null;
                if (alarmState == AlarmState.Active) {
                    Position pos = alarmDatabase.findLatestPosition(rootAlarm.getLastSentPositionDate());
                    if (pos != null) {
                        handleStoredPosition(pos);
                    }
                }
            }

            // determine if need beacon update
            if ((msg.arg1 & 4) == 4) {
                // Falls back to the alarm time as lower bound when no beacon location has been
                // sent for this alarm yet.
                beaconRequestId = null;
                if (alarmState == AlarmState.Active) {
                    BeaconItem beaconItem = alarmDatabase.findLatestBeaconItem((rootAlarm.getLastSentBeaconDate() == null) ? alarm.getDateTime() : rootAlarm.getLastSentBeaconDate());
                    if (beaconItem != null) {
                        handleBeaconUpdate(new BeaconInfo(beaconItem));
                    }
                }
            }

            // determine if need photo upload
            if ((msg.arg1 & 8) == 8) {
                // Photo order: first photos taken in the hour before the alarm, at most two of
                // them, then photos taken after the alarm, oldest bound first. Each upload success
                // posts bit 8 back here, so photos go up one at a time.
                photoRequestId = null;
                if (alarmState == AlarmState.Active) {
                    // process photos
                    Date lastUploadedPhotoDateTakenForCurrentAlarm = rootAlarm.getLastUploadedPhotoDateTaken();
                    if (lastUploadedPhotoDateTakenForCurrentAlarm == null) {
                        // no photo uploaded before
                        position = ImageHelper.getPhotoBetweenTimestamps(context, 0,alarm.getDateTime().getTime() - PHOTO_WINDOW_MS, alarm.getDateTime().getTime(), logger);
                        // Example: alarm at T with nothing uploaded searches from T - 3 600 000 to
                        // T. After a photo taken at P <= T was uploaded, the search runs from P +
                        // 1001 to T, so P itself is not picked again.
                        logger.trace("ImageHelper NEED_CHECK_PHOTO_UPDATE lastUploadedPhotoDateTakenForCurrentAlarm == null,"
                                + " photo:" + position);
                    }
                    else if ((rootAlarm.getCountUploadedPhotosTakenBeforeAlarm() < 2 ) && (lastUploadedPhotoDateTakenForCurrentAlarm.getTime() < alarm.getDateTime().getTime())){
                        // at most 2 photos taken before the alarm are uploaded
                        position = ImageHelper.getPhotoBetweenTimestamps(context, 0,lastUploadedPhotoDateTakenForCurrentAlarm.getTime() + 1001, alarm.getDateTime().getTime(), logger);
                        logger.trace("ImageHelper NEED_CHECK_PHOTO_UPDATE lastUploadedPhotoDateTakenForCurrentAlarm.getTime() < alarm.getDateTime(),"
                                + " photo:" + position);
                    }

                    // Nothing was found before the alarm, or the limit of two was reached, so the
                    // search moves to photos taken after the alarm, up to now.
                    if (position == null) {
                        // no photo left from before the alarm, look for newer ones
                        if (lastUploadedPhotoDateTakenForCurrentAlarm == null) {
                            position = ImageHelper.getPhotoBetweenTimestamps(context, 0,alarm.getDateTime().getTime()+ 1001, org.joda.time.DateTime.now(DateTimeZone.UTC).toDate().getTime(), logger);
                            logger.trace("ImageHelper NEED_CHECK_PHOTO_UPDATE lastUploadedPhotoDateTakenForCurrentAlarm == null && photo == null,"
                                    + " photo:" + position);
                        } else {
                            // The lower bound is past both the alarm time and the last uploaded
                            // photo. Example: T = 1 000 000 and P = 1 200 000 give 1 201 001; with
                            // P before T the bound is T + 1001.
                            long todayTimestamp = Math.max(alarm.getDateTime().getTime() + 1001,lastUploadedPhotoDateTakenForCurrentAlarm.getTime() + 1001);
                            position = ImageHelper.getPhotoBetweenTimestamps(context, 0, todayTimestamp, org.joda.time.DateTime.now(DateTimeZone.UTC).toDate().getTime(), logger);
                            logger.trace("ImageHelper NEED_CHECK_PHOTO_UPDATE lastUploadedPhotoDateTakenForCurrentAlarm != null && photo == null,"
                                    + " photo:" + position);
                        }

                    }

                    // uploadPhoto sets photoRequestId, so onPhotoChanged ignores new photos until
                    // this chain clears it again.
                    if (position != null) {
                        uploadPhoto(position);
                    }
                }
            }

            // determine if sound recording is needed
            if ((msg.arg1 & 0x20) == 0x20 &&
                    currentUploadingSound == null && alarmState == AlarmState.Active) {
                // Recording is prepared only when no upload is outstanding, so a file that is
                // being uploaded is not touched.
                soundRecorder.prepareVoiceBuffer();
            }

            // determine if need sound upload
            if (((msg.arg1 & 0x10) == 0x10 || (msg.arg1 & 0x40) == 0x40) &&
                    currentUploadingSound == null) {
                logger.trace("handleNeededAlarmActions sound check,alarmState:" + alarmState);
                if (alarmState == AlarmState.Active) {
                    // The personal message goes first, once: only if its file is non-empty and the
                    // root alarm has no upload date for it. Otherwise the voice buffer is
                    // uploaded, and a zero-length buffer file is deleted instead.
                    File personalMessage = soundRecorder.getPmFile();
                    if (personalMessage.exists() && personalMessage.length() > 0 &&
                            rootAlarm.getLastModifiedDateOfPrivateAudioMessage() == null) {
                        // the personal message has not been uploaded
                        logger.trace("handleNeededAlarmActions uploadSound,personalMessage");

                        uploadSound(personalMessage);
                    } else {
                        File voiceBuffer = soundRecorder.getVoiceBufferFile();
                        if (voiceBuffer.exists() && voiceBuffer.length() > 0) {
                            logger.trace("handleNeededAlarmActions uploadSound,voiceBuffer");

                            uploadSound(voiceBuffer);
                        } else {
                            if (voiceBuffer.exists() && voiceBuffer.length() == 0) {
                                logger.trace("handleNeededAlarmActions no uploadSound,before voice buffer delete");
                                voiceBuffer.delete();
                            } else {
                                logger.trace("handleNeededAlarmActions no uploadSound");
                            }

                        }
                    }
                }
            } else if (((msg.arg1 & 0x10) == 0x10 || (msg.arg1 & 0x40) == 0x40)) {
                // With an upload outstanding, the sound bits only log; that upload's success posts
                // 0x40, which brings control back to this check.
                logger.trace("handleNeededAlarmActions sound check,currentUploadingSound:" + currentUploadingSound);
            }
        }
    }


    /**
     * Sends a live fix only when it is a foreground fix, the alarm is Active and no position
     * request is outstanding; other fixes are dropped here.
     */
    private LocationTrackerListener locationListener = new EmptyLocationListener() {
        @Override
        public void onLocation(Location location, boolean isForeground) {
            super.onLocation(location, isForeground);

            if (isForeground && alarmState == AlarmState.Active && positionRequestId == null) {
                handleLocationUpdate(location);
            }
        }
    };

    /**
     * A retry resends the request last stored for PositionUpdateRequest, so it carries the same
     * position as the failed attempt.
     */
    private Runnable positionUpdateRunnable = () -> runPositionUpdate();

    /**
     * A result equal to NOT_ACTIVE in any letter case stops the alarm with sync. Other failures
     * retry after 5 s, and success posts message 11 with bit 2 to move on to the next position.
     */
    private PositionUpdateResponseCallback positionUpdateListener = new PositionUpdateResponseCallback() {
        @Override
        public void postFailure(String requestId, PositionUpdateResponse response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);

            if (alarmState == AlarmState.Active) {
                if (response != null && response.getResult() != null && response.getResult().toUpperCase().equals("NOT_ACTIVE")) {
                    stopAlarm(true);
                } else {
                    alarmHandler.postDelayed(positionUpdateRunnable, POSITION_RETRY_MS);
                }
            }
        }

        @Override
        public void postSuccess(String requestId, PositionUpdateResponse response) {
            super.postSuccess(requestId, response);
            if (alarmState == AlarmState.Active) {
                alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, 2, 0, currentAlarm));
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);

            if (alarmState == AlarmState.Active) {
                alarmHandler.postDelayed(positionUpdateRunnable, POSITION_RETRY_MS);
            }
        }
    };


    /**
     * Creates a new command for the stored request; startPositionUpdate writes the new command's
     * id to positionRequestId, keeping live fixes blocked during the retry.
     */
    private void runPositionUpdate() {
        logger.trace("inside runnablePositionUpdateRequest");
        PositionUpdateRequest positionUpdateRequest = (PositionUpdateRequest) instancesByClass.get(PositionUpdateRequest.class);
        if (positionUpdateRequest == null) {
            logger.trace("inside runnablePositionUpdateRequest request is null");
        }
        startPositionUpdate(positionUpdateRequest);
    }

    private  Runnable locationUpdateRunnable = () -> runLocationUpdate();

    /**
     * Resends the stored beacon location through startLocationUpdate, which records the new
     * command's id in beaconRequestId.
     */
    private void runLocationUpdate() {
        logger.trace("inside runnableLocationUpdateRequest");
        LocationUpdateRequest locationUpdateRequest = (LocationUpdateRequest) instancesByClass.get(LocationUpdateRequest.class);
        if (locationUpdateRequest == null) {
            logger.trace("inside runnableLocationUpdateRequest request is null");
        }
        startLocationUpdate(locationUpdateRequest);
    }

    /**
     * Clearing lastVibrateTime and setting the flag makes vibrate take its unthrottled branch.
     * That branch resets the flag without recording a time, so a postponed vibration never
     * throttles the call after it.
     */
    private void vibrateDeferred(long mills, long[] pattern) {
        inDeferredVibration = true;
        lastVibrateTime = null;
        vibrate(mills, pattern);
    }

    /**
     * Reports beacon-based locations. Success posts message 11 with bit 4, the exact message Cant
     * find alarm stops the alarm, and other failures retry after 3 s.
     */
    private LocationUpdateResponseCallback locationUpdateListener = new LocationUpdateResponseCallback() {
        @Override
        public void postFailure(String requestId, LocationUpdateResponse response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);

            if (alarmState == AlarmState.Active) {
                alarmHandler.postDelayed(locationUpdateRunnable, LOCATION_RETRY_MS);
            }
        }

        @Override
        public void postSuccess(String requestId, LocationUpdateResponse response) {
            super.postSuccess(requestId, response);

            if (alarmState == AlarmState.Active) {
                alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, 4, 0, currentAlarm));
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);

            if (alarmState == AlarmState.Active) {
                if (TextUtils.equals(response.getMessage(), "Cant find alarm")) {
                    stopAlarm(true);
                } else {
                    alarmHandler.postDelayed(locationUpdateRunnable, LOCATION_RETRY_MS);
                }
            }
        }

    };

    /**
     * Runs only in Normal mode. createAlarm keeps the non-empty root id, so the child shares the
     * root alarm's id and gets it as parent id too; message 13 stores it and sends it as a repeat
     * alarm if the root is Active.
     */
    private void triggerChildAlarm(AlarmSource source, String flags) {
        if (alarmMode == AlarmMode.Normal) {
            Alarm alarm = createAlarm(currentAlarm.getAlarmId(), source, flags);
            alarm.setParentAlarmId(currentAlarm.getAlarmId());

            alarmHandler.sendMessage(Message.obtain(alarmHandler, 13, alarm));
            sendMessage(13, alarm);

            vibrate(1000L, null);
        }
    }

    /**
     * Builds and sends the alarm request for an alarm. The main position is taken from the newest
     * stored fix since the alarm time when it is newer than the one on the alarm, and up to nine
     * further positions fill setPosition1 to setPosition9.
     */
    private void sendAlarmMessage(Alarm alarm) {
        logger.trace("sendAlarmMessage,alarmId:" + alarm.getAlarmId());

        // Every call counts, retries included. Example: the first send makes it 1; after two
        // failed attempts and two 5 s retries the third send makes it 3, which the failure
        // callbacks treat as the emergency call point.
        retryCount++;

        String phoneNum = settings.getString("phonenumber");

        AlarmRequest alarmRequest = new AlarmRequest();
        alarmRequest.setSimid(IdUtils.getPaddedId(phoneNum));
        alarmRequest.setPhoneid(IdUtils.getDeviceId());
        alarmRequest.setProductid("Android_2");
        alarmRequest.setId(alarm.getAlarmId());
        alarmRequest.setFlags(alarm.getFlags());

        // update position if needed
        Position pos = alarmDatabase.findPositionSince(alarm.getDateTime());
        // The alarm's position is replaced only when it has none or the stored fix is strictly
        // newer; the position text and method come from LocationFormatter.formatPosition.
        if (pos != null && (alarm.getDateTimePosition() == null ||
                alarm.getDateTimePosition().getTime() < pos.getDateTime().getTime())) {
            Pair<String, String> positionPair = LocationFormatter.formatPosition(pos);

            alarm.setPosition((positionPair != null) ? positionPair.first : null);
            alarm.setPosMethod((positionPair != null) ? positionPair.second : null);

            alarm.setDateTimePosition(pos.getDateTime());
        }

        // Empty fields are sent as NOGPSDATA and UNKNOWN instead of blank strings.
        alarmRequest.setAlarmposition(TextUtils.isEmpty(alarm.getPosition()) ? "NOGPSDATA" : alarm.getPosition());
        alarmRequest.setPosmethod(TextUtils.isEmpty(alarm.getPosMethod()) ? "UNKNOWN" : alarm.getPosMethod());
        // Extra positions are added only when the alarm has a position time; a stored fix with
        // exactly that time is skipped because it is already the main position.
        if (alarm.getDateTimePosition() != null) {
            int pos_number = 1;
            List<Position> positions = alarmDatabase.findPositionsSince(10, alarm.getDateTime());
            for (int i = 0; i < positions.size(); i++) {
                Position position = positions.get(i);
                if (alarm.getDateTimePosition().getTime() != position.getDateTime().getTime()) {
                    Pair<String, String> positionPair = LocationFormatter.formatPosition(position);
                    try {
                        // The setter is found by name through reflection. pos_number goes from 1
                        // up; after setPosition9 it becomes 10 and the loop stops. A failed lookup
                        // or call is logged and its number is reused.
                        Method method = AlarmRequest.class.getMethod(String.format("setPosition%d", pos_number), String.class);
                        method.invoke(alarmRequest, positionPair.first);
                        pos_number++;
                        if (pos_number > 9) {
                            break;
                        }
                    } catch (NoSuchMethodException e) {
                        logger.logError("call set position method exception", e);
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        logger.logError("call set position method exception", e);
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        logger.logError("call set position method exception", e);
                        e.printStackTrace();
                    }
                }
            }

            // lastPositionDate becomes the main position's time, so the position success bit later
            // records that fix as the last one sent.
            lastPositionDate = new org.joda.time.DateTime(alarm.getDateTimePosition().getTime(), DateTimeZone.UTC).toDate();
        } else {
            lastPositionDate = null;
        }

        org.joda.time.DateTime dateAndTime = new org.joda.time.DateTime(alarm.getDateTime(), DateTimeZone.UTC);

        alarmRequest.setDayte(dateFormatter.print(dateAndTime));
        alarmRequest.setTime(timeFormatter.print(dateAndTime));

        alarmRequest.setBatterystrength(batteryMonitor.getLevel());

        Integer cellId = callManager.getCellId();
        // A missing cell id is sent as 00.
        alarmRequest.setCellid((cellId != null) ? String.valueOf(cellId) : "00");
        alarmRequest.setNetworkmode(callManager.getNetworkTypeName());
        // A signal strength of 99 is sent as - dBm; any other value, e.g. -85, becomes -85 dBm.
        alarmRequest.setSignalstrength((callManager.getSignalStrength() != 99) ?
                String.format("%d dBm", callManager.getSignalStrength()) : "- dBm");
        alarmRequest.setSignalquality(callManager.getSignalLevel());
        alarmRequest.setOperator(callManager.getOperatorName());
        alarmRequest.setContrycode(callManager.getCountryCode());
        alarmRequest.setFirmware(Build.VERSION.RELEASE);
        alarmRequest.setManufacturer(Build.MANUFACTURER);
        alarmRequest.setModel(Build.MODEL);

        Command<AlarmResponseCallback> command = new RequestAlarmCommand(context, alarmRequest);
        command.setListener(alarmListener);

        commandManager.startCommand(command);
    }

    /**
     * Texts the SMS contact from EC_SMS1 unless it is empty or starts with +99. The result is true
     * as soon as sendTextMessage has been called; delivery is not tracked. The message holds alarm
     * id, padded SIM id, country code, battery level and the compact last location.
     */
    private boolean sendAlarmSms(Alarm alarm) {
        boolean result = false;

        String destinationAddress = settings.getString("EC_SMS1");
        logger.trace("sendAlarmSms,destinationAddress:" + IdUtils.encodeAndReverse(destinationAddress));
        if (!TextUtils.isEmpty(destinationAddress) && !destinationAddress.startsWith("+99")) {
            String ccCode = callManager.getCountryCode();
            Pair<String, String> position = LocationFormatter.formatCompact(locationProvider.getLastLocation());
            int battery = AppComponents.getInstance().getBatteryMonitor().getLevel();
            String simid = IdUtils.getPaddedId(settings.getString("phonenumber"));
            String message = String.format(
                    Locale.getDefault(),
                    "position id=%s sim=%s cc=%s b=%d pm=%s pos=%s",
                    alarm.getAlarmId(),
                    simid,
                    (ccCode == null) ? "" : ccCode,
                    battery,
                    position.second,
                    position.first);
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(destinationAddress, null, message, null, null);

            // Only the logged copy has its sim value replaced by IdUtils.encodeAndReverse of it;
            // the text already sent keeps the plain value.
            String encodedMessage = message.replace("sim=" + simid, "sim=" + IdUtils.encodeAndReverse(simid));

            logger.trace("sendAlarmSms text:" + encodedMessage);
            result = true;
        }

        return result;
    }

    /**
     * Polls the alarm state with the battery level; alarmStateListener decides whether and when to
     * poll again.
     */
    private void sendAlarmState(String alarmId) {
        logger.trace("sendAlarmState,alarmId:" + alarmId);

        AlarmStateRequest alarmStateRequest = new AlarmStateRequest();
        alarmStateRequest.setAlarmid(alarmId);
        alarmStateRequest.setBatterystrength(batteryMonitor.getLevel());

        Command<AlarmStateResponseCallback> command = new AlarmStateCommand(context, alarmStateRequest);
        command.setListener(alarmStateListener);

        commandManager.startCommand(command);
    }

    /**
     * The outcome code comes from the call callbacks: 1 and 0 for completed calls, 5 for a failed
     * call and 6 for a rejected one.
     */
    private void sendCallResult(int outcome, String phoneNumber, Integer duration) {
        CallResultRequest callResultRequest = new CallResultRequest();
        callResultRequest.setAlarmid(currentAlarm.getAlarmId());
        callResultRequest.setOutcome(outcome);
        callResultRequest.setTelephonenumber(phoneNumber);
        callResultRequest.setDuration(duration);

        startCallResultRequest(callResultRequest);
    }

    /**
     * Stores the request so that callResultRunnable can resend the same outcome after a failure.
     */
    private void startCallResultRequest(CallResultRequest callResultRequest) {
        instancesByClass.put(CallResultRequest.class, callResultRequest);

        Command<CallResultResponseCallback> command = new CallResultCommand(context, callResultRequest);
        command.setListener(callResultListener);

        commandManager.startCommand(command);
    }

    /**
     * A beacon read from the database carries its own stored time; a live scan result uses its
     * scan time. Synchronized because beacon callbacks and handler steps can both call it.
     */
    private synchronized  void handleBeaconUpdate(BeaconInfo beaconInfo) {

        if (beaconInfo.beaconItem == null) {
            lastBeaconDate = beaconInfo.dateTime.toDate();
        } else {
            lastBeaconDate = beaconInfo.beaconItem.getDateTime();
        }

        LocationUpdateRequest locationUpdateRequest = new LocationUpdateRequest();
        locationUpdateRequest.setAlarmid(currentAlarm.getAlarmId());
        locationUpdateRequest.setLocation(beaconInfo.toString());

        instancesByClass.put(LocationUpdateRequest.class, locationUpdateRequest);

        startLocationUpdate(locationUpdateRequest);
    }

    /**
     * Setting beaconRequestId here, also on retries, keeps onClosestBeaconChanged from starting a
     * second beacon request.
     */
    private void startLocationUpdate(LocationUpdateRequest locationUpdateRequest) {
        Command<LocationUpdateResponseCallback> command = new LocationUpdateCommand(context, locationUpdateRequest);
        command.setListener(locationUpdateListener);

        beaconRequestId = command.getRequestId();

        commandManager.startCommand(command);
    }

    /**
     * lastPositionDate takes the fix's own time, not the send time, so the position success bit
     * records when the fix was made.
     */
    private synchronized  void handleLocationUpdate(Location location) {
        lastPositionDate = new org.joda.time.DateTime(location.getTime(), DateTimeZone.UTC).toDate();

        PositionUpdateRequest positionUpdateRequest = new PositionUpdateRequest();
        positionUpdateRequest.setAlarmid(currentAlarm.getAlarmId());
        Pair<String, String> positionPair = LocationFormatter.formatFull(location);
        positionUpdateRequest.setPosition(positionPair.first);
        positionUpdateRequest.setPosmethod(positionPair.second);

        instancesByClass.put(PositionUpdateRequest.class, positionUpdateRequest);

        startPositionUpdate(positionUpdateRequest);
    }

    /**
     * Records the command id in positionRequestId before starting, so locationListener ignores
     * fixes while this request is outstanding.
     */
    private void startPositionUpdate(PositionUpdateRequest positionUpdateRequest) {
        Command<PositionUpdateResponseCallback> command = new PositionUpdateCommand(context, positionUpdateRequest);
        command.setListener(positionUpdateListener);

        positionRequestId = command.getRequestId();

        commandManager.startCommand(command);
    }

    /**
     * Same as handleLocationUpdate, but for a position loaded from the database; its stored time
     * becomes lastPositionDate.
     */
    private synchronized void handleStoredPosition(Position pos) {
        lastPositionDate = pos.getDateTime();

        PositionUpdateRequest positionUpdateRequest = new PositionUpdateRequest();
        positionUpdateRequest.setAlarmid(currentAlarm.getAlarmId());
        Pair<String, String> positionPair = LocationFormatter.formatPosition(pos);
        positionUpdateRequest.setPosition(positionPair.first);
        positionUpdateRequest.setPosmethod(positionPair.second);

        instancesByClass.put(PositionUpdateRequest.class, positionUpdateRequest);

        startPositionUpdate(positionUpdateRequest);
    }

    /**
     * Sends a repeat alarm with the same identity, time, battery and network fields as
     * sendAlarmMessage, but without flags, positions or device firmware and model.
     */
    private void sendRepeatAlarm(Alarm alarm) {
        logger.trace("sendRepeatAlarmMessage,alarmId:" + alarm.getAlarmId());

        String phoneNum = settings.getString("phonenumber");
        RepeatAlarmRequest repeatAlarmRequest = new RepeatAlarmRequest();

        repeatAlarmRequest.setSimid(IdUtils.getPaddedId(phoneNum));
        repeatAlarmRequest.setPhoneid(IdUtils.getDeviceId());
        repeatAlarmRequest.setId(alarm.getAlarmId());

        org.joda.time.DateTime dateAndTime = new org.joda.time.DateTime(alarm.getDateTime(), DateTimeZone.UTC);

        repeatAlarmRequest.setDayte(dateFormatter.print(dateAndTime));
        repeatAlarmRequest.setTime(timeFormatter.print(dateAndTime));

        repeatAlarmRequest.setBatterystrength(batteryMonitor.getLevel());

        Integer cellId = callManager.getCellId();
        repeatAlarmRequest.setCellid((cellId != null) ? String.valueOf(cellId) : "00");
        repeatAlarmRequest.setNetworkmode(callManager.getNetworkTypeName());
        repeatAlarmRequest.setSignalstrength((callManager.getSignalStrength() != 99) ?
                String.format("%d dBm", callManager.getSignalStrength()) : "- dBm");
        repeatAlarmRequest.setSignalquality(callManager.getSignalLevel());
        repeatAlarmRequest.setOperator(callManager.getOperatorName());
        repeatAlarmRequest.setContrycode(callManager.getCountryCode());

        Command<RepeatAlarmResponseCallback> command = new RepeatAlarmTask(context, repeatAlarmRequest);
        command.setListener(repeatAlarmListener);

        commandManager.startCommand(command);
    }

    /**
     * Each failure path first removes any queued repeat runnable, so only one repeat retry is ever
     * waiting.
     */
    private RepeatAlarmResponseCallback repeatAlarmListener = new RepeatAlarmResponseCallback() {
        @Override
        public void postFailure(String requestId, RepeatAlarmResponse response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);

            if (alarmState == AlarmState.Active) {
                alarmHandler.removeCallbacks(repeatAlarmRunnable);
                alarmHandler.postDelayed(repeatAlarmRunnable, ALARM_RETRY_DELAY_MS);
            }
        }

        @Override
        public void postSuccess(String requestId, RepeatAlarmResponse response) {
            super.postSuccess(requestId, response);

            if (alarmState == AlarmState.Active) {
                // A repeat success vibrates, marks the stored pending alarm None and posts 11 with
                // arg1 49, which rechecks for pending alarms and sound work.
                vibrate(0, VIBRATE_PATTERN);

                Alarm alarm = alarmDatabase.findPendingAlarm(currentAlarm.getAlarmId());
                if (alarm != null) {
                    alarm.setState(AlarmState.None.getCode());
                    alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, 49, 0, alarm));

                    sendMessage(11, alarm);
                }
            }

        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);

            // An unknown user logs out and fails the operation whatever the alarm state is.
            if (response.getMessage() != null && response.getMessage().contains("User doesnt exist")) {
                logout(context.getString(R.string.UserNotRegistered));
                fail(context.getString(R.string.UserNotRegistered), true);
            } else if (alarmState == AlarmState.Active) {
                // Only this exact message, which contains the current alarm id, stops the alarm;
                // any other error retries after 5 s.
                if (TextUtils.equals(response.getMessage(), "Could not find alarm with alarm id: " + currentAlarm.getAlarmId())) {
                    stopAlarm(true);
                } else {
                    alarmHandler.removeCallbacks(repeatAlarmRunnable);
                    alarmHandler.postDelayed(repeatAlarmRunnable, ALARM_RETRY_DELAY_MS);
                }
            }
        }
    };

    /**
     * The pending alarm is looked up again on each run, so a retry is skipped once the alarm is no
     * longer pending.
     */
    private Runnable repeatAlarmRunnable = new Runnable() {
        @Override
        public void run() {
            logger.trace("inside runnableRepeatAlarmRequest,alarmState:" + alarmState);
            if (alarmState == AlarmState.Active) {
                Alarm alarm = alarmDatabase.findPendingAlarm(currentAlarm.getAlarmId());
                if (alarm != null) {
                    sendRepeatAlarm(alarm);
                }
            }
        }
    };

    /**
     * Handles the alarm request. A success makes the alarm Active and starts all follow-ups;
     * failures retry, with escalation at the third and sixth attempt.
     */
    private AlarmResponseCallback alarmListener = new AlarmResponseCallback() {
        @Override
        public void postFailure(String requestId, AlarmResponse response, Command.ErrorType errorType) {
            // A network-level failure stores its error type so that scheduleRetry can pick the
            // Wi-Fi toggle path.
            super.postFailure(requestId, response, errorType);
            lastError = errorType;

            // retryCount counts alarm sends, so this is the 3rd failed attempt. An emergency call
            // is placed when EC_PHONE1 is set and does not start with "+99". Alarm retries then
            // resume from onCallCompleted or onCallFailed while Pending, or at once when no call is dialled.
            if (retryCount == 3) {
                String ec_num = settings.getString("EC_PHONE1");
                if (!TextUtils.isEmpty(ec_num) && !ec_num.startsWith("+99")) {
                    dialNumber(ec_num);
                    // No call is dialled (and no call callback follows) with a call status set.
                    if (currentAlarm.getCallStatus() != null)
                        scheduleRetry();
                } else {
                    scheduleRetry();
                }
            } else if (retryCount == 6) {
                scheduleRetry();
            } else {
                alarmHandler.postDelayed(alarmRunnable, ALARM_RETRY_DELAY_MS);
            }

        }

        @Override
        public void postSuccess(String requestId, AlarmResponse response) {
            // The state is set to Active before message 11 with 63 is posted, because
            // handleNeededActions starts follow-ups only for an Active alarm.
            super.postSuccess(requestId, response);
            lastError = null;
            retryCount = 0;

            alarmState = AlarmState.Active;
            vibrate(0, VIBRATE_PATTERN);
            currentAlarm.setState(alarmState.getCode());
            alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, 63, 0, currentAlarm));
            sendMessage(11, currentAlarm);

            if (!response.isNocall()) {
                // A hold of, say, 10 seconds delays the first state poll to 10 000 ms and returns,
                // skipping the 40 s default. An autoanswer value is read in minutes and passed to
                // acceptCall. Otherwise a call number without the +99 prefix is dialled.
                if (response.getHold() != null) {
                    alarmHandler.postDelayed(alarmStateRunnable, TimeUnit.SECONDS.toMillis(response.getHold()));

                    return;
                } else if (response.getAutoanswer() != null) {
                    if (currentAlarm.getCallStatus() == null) {
                        callManager.acceptCall(TimeUnit.MINUTES.toMillis(response.getAutoanswer()));
                    }
                } else {
                    if (!TextUtils.isEmpty(response.getCall()) && !response.getCall().startsWith("+99")) {
                        dialNumber(response.getCall());
                    }
                }
            }

            // Default first poll; from then on alarmStateListener keeps polling every 20 s.
            alarmHandler.postDelayed(alarmStateRunnable, ALARM_STATE_DELAY_MS);

        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            lastError = null;

            if (response.getMessage() != null && response.getMessage().contains("User doesnt exist")) {
                logout(context.getString(R.string.UserNotRegistered));
                fail(context.getString(R.string.UserNotRegistered), true);
            } else if (retryCount == 3) {
                String ec_num = settings.getString("EC_PHONE1");
                if (!TextUtils.isEmpty(ec_num) && !ec_num.startsWith("+99")) {
                    dialNumber(ec_num);
                    // No call is dialled (and no call callback follows) with a call status set.
                    if (currentAlarm.getCallStatus() != null)
                        alarmHandler.postDelayed(alarmRunnable, ALARM_RETRY_DELAY_MS);
                } else {
                    alarmHandler.postDelayed(alarmRunnable, ALARM_RETRY_DELAY_MS);
                }
            } else {
                alarmHandler.postDelayed(alarmRunnable, ALARM_RETRY_DELAY_MS);
            }
        }
    };

    /**
     * At most one call per alarm call status: once any call callback has set a status, no more
     * numbers are dialled.
     */
    private void dialNumber(String ecPhone) {
        if (currentAlarm.getCallStatus() == null) {
            handler.post(() -> dialPhone(ecPhone));
        }
    }

    /**
     * Resends the current root alarm; each run raises retryCount again through sendAlarmMessage.
     */
    private Runnable alarmRunnable = new Runnable() {
        @Override
        public void run() {
            logger.trace("inside runnableAlarmRequest:" +  retryCount);
            sendAlarmMessage(currentAlarm);
        }
    };

    /**
     * With no error or an HTTP error it retries after 5 s. For other network errors it switches
     * Wi-Fi to the opposite of its connected state, e.g. off when connected, and retries after 15
     * s.
     */
    private void scheduleRetry() {
        if (lastError == null || lastError == Command.ErrorType.ERROR_HTTP) {
            alarmHandler.postDelayed(alarmRunnable, ALARM_RETRY_DELAY_MS);
        } else {
            // toggle the network before retrying on a connection error
            NetworkUtils.setWifiState(context, !NetworkUtils.isWifiConnected(context));
            alarmHandler.postDelayed(alarmRunnable, RETRY_DELAY_MS);
        }
    }

    /**
     * Keeps polling the alarm state while Active. NOT ACTIVE (with a space) stops the alarm, a
     * hold value sets the next poll time, and the reply may also trigger auto answer or a call.
     */
    private AlarmStateResponseCallback alarmStateListener = new AlarmStateResponseCallback() {
        @Override
        public void postFailure(String requestId, AlarmStateResponse response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);

            if (alarmState == AlarmState.Active) {
                alarmHandler.postDelayed(alarmStateRunnable, POSITION_RETRY_DELAY_MS);
            }
        }

        @Override
        public void postSuccess(String requestId, AlarmStateResponse response) {
            super.postSuccess(requestId, response);

            if (alarmState == AlarmState.Active) {
                if (TextUtils.equals(response.getState(), "NOT ACTIVE")) {
                    stopAlarm(true);
                } else {
                    if (!response.isNocall()) {
                        if (response.getHold() != null) {
                            // Removing queued polls before posting keeps only one poll pending,
                            // because the success, call-result and resume paths can all schedule
                            // one.
                            alarmHandler.removeCallbacks(alarmStateRunnable);
                            alarmHandler.postDelayed(alarmStateRunnable, TimeUnit.SECONDS.toMillis(response.getHold()));

                            return;
                        }

                        if (response.getAutoanswer() != null) {
                            if (currentAlarm.getCallStatus() == null) {
                                callManager.acceptCall(TimeUnit.MINUTES.toMillis(response.getAutoanswer()));
                            }
                        } else {
                            if (!TextUtils.isEmpty(response.getCall()) && currentAlarm.getCallStatus() == null && !response.getCall().startsWith("+99")) {
                                dialNumber(response.getCall());
                            }
                        }
                    }
                    alarmHandler.removeCallbacks(alarmStateRunnable);
                    alarmHandler.postDelayed(alarmStateRunnable, POSITION_RETRY_DELAY_MS);
                }
            }

        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            if (alarmState == AlarmState.Active) {
                alarmHandler.postDelayed(alarmStateRunnable, POSITION_RETRY_DELAY_MS);
            }
        }
    };

    /**
     * Polls with the id of currentAlarm at the time it runs, not at the time it was posted.
     */
    private Runnable alarmStateRunnable = new Runnable() {
        @Override
        public void run() {
            logger.trace("inside runnableAlarmStateRequest");
            sendAlarmState(currentAlarm.getAlarmId());
        }
    };

    /**
     * A call result reply may change the next poll time or start auto answer or a call; the exact
     * error Non existing alarmid stops the alarm, and other failures resend after 20 s.
     */
    private CallResultResponseCallback callResultListener = new CallResultResponseCallback() {
        @Override
        public void postFailure(String requestId, CallResultResponse response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);

            if (alarmState == AlarmState.Active) {
                alarmHandler.postDelayed(callResultRunnable, CALL_RESULT_RETRY_MS);
            }
        }

        @Override
        public void postSuccess(String requestId, CallResultResponse response) {
            super.postSuccess(requestId, response);

            if (alarmState == AlarmState.Active) {
                if (!response.isNocall()) {
                    if (response.getHold() != null) {
                        alarmHandler.removeCallbacks(alarmStateRunnable);
                        alarmHandler.postDelayed(alarmStateRunnable, TimeUnit.SECONDS.toMillis(response.getHold()));
                    } else if (response.getAutoanswer() != null) {
                        if (currentAlarm.getCallStatus() == null) {
                            callManager.acceptCall(TimeUnit.MINUTES.toMillis(response.getAutoanswer()));
                        }
                    } else {
                        if (!TextUtils.isEmpty(response.getCall()) && !response.getCall().startsWith("+99")) {
                            dialNumber(response.getCall());
                        }
                    }
                }
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);

            if (alarmState == AlarmState.Active) {
                if ("Non existing alarmid".equals(response.getMessage())) {
                    stopAlarm(true);
                } else {
                    alarmHandler.postDelayed(callResultRunnable, CALL_RESULT_RETRY_MS);
                }
            }
        }
    };

    /**
     * Resends the request stored by startCallResultRequest.
     */
    private Runnable callResultRunnable = new Runnable() {
        @Override
        public void run() {
            logger.trace("inside runnableCallResultRequest");
            CallResultRequest callResultRequest = (CallResultRequest) instancesByClass.get(CallResultRequest.class);
            startCallResultRequest(callResultRequest);
        }
    };


    /**
     * Success posts bit 8, which clears photoRequestId and looks for the next photo; failure
     * resends the same photo after 15 s.
     */
    private HttpResponseCallback photoUploadListener = new HttpResponseCallback() {
        @Override
        public void postFailure(String requestId, Response response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);

            if (alarmState == AlarmState.Active) {
                alarmHandler.postDelayed(photoUploadRunnable, PHOTO_RETRY_MS);
            }
        }

        @Override
        public void postSuccess(String requestId, Response response) {
            super.postSuccess(requestId, response);

            if (alarmState == AlarmState.Active) {
                alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, 8, 0, currentAlarm));
            }
        }
    };

    private Runnable photoUploadRunnable = new Runnable() {
        @Override
        public void run() {
            logger.trace("inside runnablePhotoUploadRequest,currentUploadingPhoto:" + currentUploadingPhoto);
            if (currentUploadingPhoto != null) {
                uploadPhoto(currentUploadingPhoto);
            }
        }
    };

    /**
     * The photo's Long value is read as milliseconds and becomes lastPhotoDate; setting
     * photoRequestId keeps onPhotoChanged from starting a second upload.
     */
    private synchronized void uploadPhoto(Pair<Uri, Long> photo) {
        currentUploadingPhoto = photo;
        lastPhotoDate = new org.joda.time.DateTime(photo.second, DateTimeZone.UTC).toDate();
        logger.trace("ImageHelper uploadPhoto lastUploadedPhotoDateTaken:" + lastPhotoDate.getTime());

        Command<HttpResponseCallback> command = new UploadImageCommand(context, currentAlarm.getAlarmId(), photo.first);
        command.setListener(photoUploadListener);

        photoRequestId = command.getRequestId();

        commandManager.startCommand(command);
    }

    /**
     * Success posts bit 0x40, which records a personal message upload, clears
     * currentUploadingSound and looks for more sound to send.
     */
    private HttpResponseCallback soundUploadListener = new HttpResponseCallback() {
        @Override
        public void postFailure(String requestId, Response response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);

            logger.trace("sound listener failure,alarmState:" + alarmState);
            if (alarmState == AlarmState.Active) {
                alarmHandler.postDelayed(soundUploadRunnable, SOUND_RETRY_MS);
            }
        }

        @Override
        public void postSuccess(String requestId, Response response) {
            super.postSuccess(requestId, response);

            logger.trace("sound listener success,alarmState:" + alarmState);
            if (alarmState == AlarmState.Active) {
                alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, 0x40, 0, currentAlarm));
            }
        }
    };

    private Runnable soundUploadRunnable = new Runnable() {
        @Override
        public void run() {
            logger.trace("inside runnableSoundUploadRequest,currentUploadingSound:" + currentUploadingSound);
            // A null file means the alarm stopped in the meantime, so nothing is resent.
            if (currentUploadingSound != null) {
                uploadSound(currentUploadingSound);
            }
        }
    };

    /**
     * Marks the file as the one being uploaded, which blocks further sound uploads and new
     * recordings and lets the runnable resend it. No request id is kept for sound, unlike photos.
     */
    private synchronized void uploadSound(File sound) {
        currentUploadingSound = sound;

        boolean isPersonalMessage = !sound.getAbsolutePath().equals(soundRecorder.getPmFile().getAbsolutePath());

        Command<HttpResponseCallback> command = new UploadSoundCommand(context, currentAlarm.getAlarmId(), sound.getAbsolutePath(), isPersonalMessage);
        command.setListener(soundUploadListener);

        commandManager.startCommand(command);
    }

    /**
     * Without an id, one is made from the device id plus the 14-digit UTC time. The alarm is
     * stored as Pending with the last known location, if any, as its position.
     */
    private Alarm createAlarm(String alarmId, AlarmSource source, String flags) {
        org.joda.time.DateTime now = new org.joda.time.DateTime(DateTimeZone.UTC);
        String newAlarmId = (TextUtils.isEmpty(alarmId)) ? String.format("%s%s", IdUtils.getDeviceId(), dateTimeFormatter.print(now)) : alarmId;
        String sourceCode = getSourceCode(source, flags);
        Location location = locationProvider.getLastLocation();
        Pair<String, String> lastKnownPosition = LocationFormatter.formatFull(location);
        String positionText = (lastKnownPosition != null) ? lastKnownPosition.first : null;
        String positionMethod = (lastKnownPosition != null) ? lastKnownPosition.second : null;
        Date dateTimePosition = (location != null) ? new org.joda.time.DateTime(location.getTime(), DateTimeZone.UTC).toDate() : null;

        return alarmDatabase.createAlarm(newAlarmId, source, now,
                sourceCode, positionText, positionMethod, dateTimePosition, AlarmState.Pending);
    }

    /**
     * Throttles vibrations. A call with no recorded time vibrates and records now. A call within 3
     * s of it is postponed 3 s and clears the record. Example: a call at 0 s vibrates, one at 1 s
     * vibrates at 4 s without recording, and one at 5 s vibrates and records again.
     */
    private void vibrate(long mills, long[] pattern) {
        if (lastVibrateTime == null) {
            if (!inDeferredVibration) {
                lastVibrateTime = new org.joda.time.DateTime(DateTimeZone.UTC);
            } else {
                inDeferredVibration = false;
            }
        } else {
            long diff = new org.joda.time.DateTime(DateTimeZone.UTC).getMillis() - lastVibrateTime.getMillis();

            if (diff < MIN_VIBRATE_INTERVAL_MS) {
                handler.postDelayed(() -> vibrateDeferred(mills, pattern), MIN_VIBRATE_INTERVAL_MS);
                lastVibrateTime = null;

                return;
            }

            lastVibrateTime = null;
        }

        logger.trace("inside vibrate, ms:" + mills + ", pattern:" + pattern);

        // A plain duration also buzzes the safe-click device once; a pattern, played once with
        // repeat index -1, buzzes it twice.
        if (pattern == null) {
            vibrator.vibrate(mills);

            if (safeClickManager != null) {
                safeClickManager.buzzSafeClick();
            }
        } else {
            vibrator.vibrate(pattern, -1);

            if (safeClickManager != null) {
                safeClickManager.buzzSafeClick();
                safeClickManager.buzzSafeClick();
            }
        }
    }

    /**
     * Explicit flags override the source mapping. Test mode appends 18. Example: the lock screen
     * source in Test mode gives 22,18, and flags 5 in Test mode give 5,18.
     */
    private String getSourceCode(AlarmSource source, String flags) {
        String result = flags;

        if (TextUtils.isEmpty(result)) {
            switch (source) {
                case AlarmSourceSafeClick:
                    result = "3";
                    break;
                case AlarmSourceTimed:
                    result = "19";
                    break;
                case AlarmSourceButtonInApp:
                    result = "20";
                    break;
                case AlarmSourceLockScreen:
                    result = "22";
                    break;
                case AlarmSourceSamsungXcover3ExternalKey:
                case AlarmSourceSosButton:
                case AlarmSourceDoroButton:
                    result = "25";
                    break;
                case AlarmSourceNotification:
                    result = "26";
                    break;
                case AlarmSourcePush:
                    result = "27";
                    break;
                case AlarmSourceIntent:
                    result = "28";
                    break;
                case AlarmSourceGeofence:
                    result = "7";
                    break;
                default:
                    result = "";
            }
        }

        if (alarmMode == AlarmMode.Test) {
            if (TextUtils.isEmpty(result)) {
                result = "18";
            } else {
                result +=",18";
            }
        }

        return result;
    }

    /**
     * Both overloads start an alarm with no given id, so triggerAlarm builds a new one when no
     * alarm runs.
     */
    public void triggerAlarmFromSource(AlarmSource source) {
        triggerAlarmFromSource(source, null);
    }

    public void triggerAlarmFromSource(AlarmSource source, String flags) {
        triggerAlarm(source, null, flags);
    }

    /**
     * A stopped scan needs no action here; scanning is stopped and listeners are removed in
     * resetAlarmState.
     */
    @Override
    public void onScanStopped() {
    }

    /**
     * The mode is re-read first so that a test preference changed since construction takes effect.
     * When the service setting is off, nothing happens. No alarm creates a root alarm; a Pending
     * or Active alarm gets a child alarm.
     */
    public void triggerAlarm(AlarmSource source, String alarmId, String flags) {
        updateAlarmMode();

        logger.trace("triggerAlarm source:" + source + ",alarmId:" + alarmId + ",flags:" + flags +
                ",alarmState:" + alarmState + ",alarmMode:" + alarmMode);

        if (!settings.getBoolean(context.getString(R.string.key_obrazo_service), context.getResources().getBoolean(R.bool.default_obrazo_service))) {
            logger.trace("contoso service is not active");

            return;
        }

        switch (alarmState) {
            case None:
                alarmState = AlarmState.Pending;
                currentAlarm = createAlarm(alarmId, source, flags);

                // The root alarm is assigned before message 10 is queued, because callbacks and
                // runnables read currentAlarm rather than the message.
                alarmHandler.sendMessage(Message.obtain(alarmHandler, 10, currentAlarm));
                sendMessage(10, currentAlarm);
                vibrate(1000L, null);

                // The operation held in beaconSyncTask is stopped when a root alarm starts.
                beaconSyncTask.stopOperation();

                break;
            case Pending:
                triggerChildAlarm(source, flags);
                break;
            case Active:
                triggerChildAlarm(source, flags);
                break;
        }

    }

    /**
     * The state is set to None first, so callbacks arriving later ignore the alarm. Message 12 is
     * posted only after resetAlarmState has emptied the handler queue, or it would be removed too.
     * With syncAlarms, sync, geofences, power-save checks and the safety timer start again.
     */
    private synchronized void stopAlarm(boolean syncAlarms) {
        alarmState = AlarmState.None;
        resetAlarmState();

        alarmHandler.sendMessage(Message.obtain(alarmHandler, 12, currentAlarm));
        sendMessage(12, currentAlarm);

        if (syncAlarms) {
            beaconSyncTask.startSync();
            AppComponents.getInstance().getGeofenceManager().stop();
            AppComponents.getInstance().getGeofenceManager().start();
            AppComponents.getInstance().getPowerSaveManager().checkPowerSaveMode(true);
            if (alarmMode == AlarmMode.Test) {
                settings.putBoolean(context.getString(R.string.key_test_alarm), false);
                alarmMode = AlarmMode.Normal;

                // Progress code 16 tells listeners that Test mode has been switched off.
                sendMessage(16, currentAlarm);
            }

            handler.post(() -> AppComponents.getInstance().getSafetyTimerController().queryTimer());
        }
    }

    private void dialPhone(String phone) {
        callManager.placeCall(phone);
    }

    /**
     * Clears retry and request state and stops beacon and photo tracking. The location tracker
     * keeps running; locationListener ignores fixes once the alarm is no longer Active.
     */
    private void resetAlarmState() {
        retryCount = 0;
        lastError = null;
        callManager.reset();

        // Removes every queued runnable and message on both handlers, including postponed
        // vibrations, pending dial posts, polls and upload retries.
        handler.removeCallbacksAndMessages(null);
        alarmHandler.removeCallbacksAndMessages(null);

        if (beaconScanner != null) {
            beaconScanner.removeListener(this);
            beaconScanner.stopScanning();
        }

        context.getContentResolver().unregisterContentObserver(photoObserver);

        photoRequestId = beaconRequestId = positionRequestId = null;
        currentUploadingPhoto = null;
        currentUploadingSound = null;
        lastPhotoDate = lastBeaconDate = lastPositionDate = null;
    }

    /**
     * While Active, it records the call status, which blocks further dialling, and persists it
     * with message 11 and arg1 0, so no follow-ups start; it then reports outcome 1 for an
     * accepted and 0 for a placed call. While Pending, a finished emergency call resumes alarm
     * retries.
     */
    @Override
    public void onCallCompleted(CallStateMonitor.CallState state, String telephoneNumber, int duration) {
        logger.trace("callFinished:" + state + " phoneNumber:" + telephoneNumber + "duration:" + duration +
                " alarmState:" + alarmState);

        if (alarmState == AlarmState.Active) {
            currentAlarm.setCallStatus(state.getValue());
            // Other call states update only the status; no call result is sent for them.
            alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, currentAlarm));

            switch (state) {
                case AcceptingCall:
                    sendCallResult(1, telephoneNumber, duration);
                    break;
                case DoingCall:
                    sendCallResult(0, telephoneNumber, duration);
                    break;
            }
        } else if (alarmState == AlarmState.Pending) {
            scheduleRetry();
        }
    }

    @Override
    protected void dispatchProgress(OperationCallback listener, int code, Object result) {
        // Forwards codes 10 to 16 to the listener as their decimal strings, e.g. 11 becomes 11;
        // any other code is dropped.
        switch (code) {
            case 10: {
                listener.onProgress(this, String.valueOf(10), result);
                break;
            }
            case 11: {
                listener.onProgress(this, String.valueOf(11), result);
                break;
            }
            case 12: {
                listener.onProgress(this, String.valueOf(12), result);
                break;
            }
            case 13: {
                listener.onProgress(this, String.valueOf(13), result);
                break;
            }
            case 14: {
                listener.onProgress(this, String.valueOf(14), result);
                break;
            }
            case 15: {
                listener.onProgress(this, String.valueOf(15), result);
                break;
            }
            case 16: {
                listener.onProgress(this, String.valueOf(16), result);
                break;
            }
        }
    }

    @Override
    public void onClosestBeaconChanged(BeaconInfo beaconInfo) {
        // Ignored while a beacon location request is outstanding; the beacon success bit later
        // sends the newest stored beacon item instead.
        if (alarmState == AlarmState.Active && beaconRequestId == null) {
            handleBeaconUpdate(beaconInfo);
        }
    }

    /**
     * While Active it reports outcome 6 when the call monitor saw a rejection and 5 otherwise;
     * while Pending it resumes alarm retries.
     */
    @Override
    public void onCallFailed(CallStateMonitor.CallState state, String telephoneNumber) {
        logger.trace("callFailed:" + state + " phoneNumber:" + telephoneNumber + " alarmState:" + alarmState);

        if (alarmState == AlarmState.Active) {
            currentAlarm.setCallStatus(state.getValue());
            alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, currentAlarm));

            if (callManager.wasCallRejected()) {
                sendCallResult(6, telephoneNumber, null);
            } else {
                sendCallResult(5, telephoneNumber, null);
            }
        } else if (alarmState == AlarmState.Pending) {
            scheduleRetry();
        }
    }

    /**
     * An ended call counts as a placed call for the status and is reported with outcome 6; while
     * Pending it resumes alarm retries.
     */
    @Override
    public void onCallEnded(String telephoneNumber) {
        logger.trace("callRejected:" + telephoneNumber + "alarmState:" + alarmState);

        if (alarmState == AlarmState.Active) {
            currentAlarm.setCallStatus(CallStateMonitor.CallState.DoingCall.getValue());
            alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, currentAlarm));

            sendCallResult(6, telephoneNumber, null);
        } else if (alarmState == AlarmState.Pending) {
            scheduleRetry();
        }
    }

    @Override
    public void onAcceptTimeout() {
        logger.trace("noAutoAnswer:" + alarmState);

        // An auto-answer timeout records the accepting status, which stops further auto-answer and
        // dialling, and reports 6 or 5 without number or duration.
        if (alarmState == AlarmState.Active) {
            currentAlarm.setCallStatus(CallStateMonitor.CallState.AcceptingCall.getValue());
            alarmHandler.sendMessage(Message.obtain(alarmHandler, 11, currentAlarm));

            if (callManager.wasCallRejected()) {
                sendCallResult(6, null, null);
            } else {
                sendCallResult(5, null, null);
            }
        }
    }

    @Override
    public boolean shouldKeepScanning() {
        // Scanning continues for Pending as well as Active alarms, so beacons seen before the
        // alarm succeeds are still collected.
        return (alarmState != AlarmState.None);
    }

    /**
     * Reads the test alarm preference; defaults to Normal when it is missing.
     */
    public void updateAlarmMode() {
        alarmMode = (settings.getBoolean(context.getString(R.string.key_test_alarm), false)) ?
                AlarmMode.Test : AlarmMode.Normal;
    }

    @Override
    public void onPhotoChanged(Pair<Uri, Long> newPhoto) {
        logger.trace("onNewPhoto, newPhoto uri:" + newPhoto.first + ",timestamp:" + newPhoto.second);
        // Ignored unless Active and no photo upload is outstanding; photos skipped here can still
        // be found later by the time-window search in handleNeededActions.
        if (alarmState == AlarmState.Active && photoRequestId == null) {
            uploadPhoto(newPhoto);
        }
    }

    /**
     * Stopping the operation ends a running alarm without sync: local alarm data is deleted, but
     * geofences, sync and the safety timer are not restarted.
     */
    @Override
    public void stopOperation()
    {
        super.stopOperation();
        if (alarmState != AlarmState.None) {
            stopAlarm(false);
        }
    }
}
