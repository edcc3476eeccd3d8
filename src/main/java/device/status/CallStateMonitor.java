/*
 * Follows the phone's call state to run one call at a time through a small state machine:
 * acceptCall or placeCall move it out of Idle, going off-hook makes it InCall, and returning to
 * idle schedules a delayed report of the call's duration to the listener. An accept timeout on the
 * main-thread handler ends a wait for an incoming call that never comes. Call-state changes also
 * stop voice recording while the line is ringing or off-hook and restart it when idle, and set the
 * speakerphone and call volume. Signal strength, signal level, network type, operator, cell id and
 * country code are exposed for status reporting.
 */
package device.status;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.activity.AcceptCallActivity;

import app.device.IdUtils;
import app.logging.LogWrapper;
import app.settings.PreferenceStore;
import app.voice.recording.VoiceMessage;

import se.sensec.personlarm.R;

public class CallStateMonitor {
    /**
     * Each constant carries an int from getValue, and callType reuses AcceptingCall or DoingCall
     * to tell the listener which direction a call took.
     */
    public enum CallState {
        Idle(0),
        DoingCall(1), 
        AcceptingCall(2), 
        InCall(3);
        private final int value;

        private CallState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public interface CallListener {
        void onAcceptTimeout();
        void onCallEnded(String number);

        void onCallCompleted(CallState callState,  String number, int duration);
        void onCallFailed(CallState callState,  String number);
    }

    private LogWrapper logger;

    private Context context;
    private TelephonyManager telephonyManager;
    /**
     * Holds the previous TelephonyManager call state; it is updated only after the switch in
     * onCallStateChanged, so every branch there compares against the state before the current
     * event.
     */
    private int lastCallState;
    /**
     * Holds dBm for GSM and CDMA phones, the raw value 99 when GSM reports unknown, and 0 for
     * other phone types.
     */
    private int signalStrength;
    /**
     * Null until the first signal callback on API 23 or later, and on older releases it is never
     * set.
     */
    private Integer signalLevel;
    private CallState state;
    private PreferenceStore settings;
    private VoiceMessage voiceMessage;
    private AudioManager audioManager;
    private CallListener listener;
    private Handler mainHandler;
    private Handler workerHandler;
    private String phoneNumber;
    private CallState callType;
    // Set when the line goes idle straight from ringing (the call was rejected or missed).
    private boolean callRejected;

    /**
     * Posted by acceptCall and cancelled once the incoming call goes off-hook, is followed by an
     * idle event, or reset runs.
     */
    private Runnable acceptTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (CallStateMonitor.this.listener != null) {
                CallStateMonitor.this.listener.onAcceptTimeout();
            }
            CallStateMonitor.this.state = CallState.Idle;
        }
    };

    // Report time for incoming and outgoing calls.
    private Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // Returning to Idle before the listener runs lets the listener start the next call
            // from its callback.
            CallStateMonitor.this.state = CallState.Idle;
            if (CallStateMonitor.this.listener != null) {
                CallStateMonitor.this.listener.onCallCompleted(CallStateMonitor.this.callType, 
                    CallStateMonitor.this.phoneNumber,
                    IdUtils.getLastPhoneCallDuration(
                        CallStateMonitor.this.context, 
                        CallStateMonitor.this.phoneNumber,
                        CallStateMonitor.this.logger));
            }
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            CallStateMonitor.this.logger.trace(
                "onCallStateChanged, state:" + state + ",incomingNumber:" + IdUtils.encodeAndReverse(incomingNumber));
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                // Recording resumes whenever the line goes idle, whatever state this monitor is
                // in.
                CallStateMonitor.this.voiceMessage.startRecording();
                // The OR keeps the flag set across later events until acceptCall, placeCall or
                // reset clears it.
                CallStateMonitor.this.callRejected |= CallStateMonitor.this.lastCallState == TelephonyManager.CALL_STATE_RINGING;
                if (CallStateMonitor.this.state ==  CallState.InCall) {
                    // The report waits 4000 ms on the worker looper, and only then does IdUtils
                    // read the call's duration for phoneNumber.
                    CallStateMonitor.this.workerHandler.postDelayed(reportTask, 4000);
                    CallStateMonitor.this.mainHandler.removeCallbacks(acceptTimeoutTask);
                } else if (CallStateMonitor.this.state ==  CallState.DoingCall && 
                    CallStateMonitor.this.lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    if (CallStateMonitor.this.listener != null) {
                        CallStateMonitor.this.listener.onCallEnded(CallStateMonitor.this.phoneNumber);
                    }
                }
                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                CallStateMonitor.this.voiceMessage.stopRecording();
                // For an accepted call the number is only known here, from the off-hook event, and
                // it is the one later passed to the report.
                if (CallStateMonitor.this.state ==  CallState.AcceptingCall) {
                    CallStateMonitor.this.state = CallState.InCall;
                    CallStateMonitor.this.phoneNumber = incomingNumber;
                    CallStateMonitor.this.mainHandler.removeCallbacks(acceptTimeoutTask);
                } else if (CallStateMonitor.this.state ==  CallState.DoingCall) {
                    CallStateMonitor.this.state = CallState.InCall;
                }
                if (CallStateMonitor.this.state ==  CallState.InCall) {
                    // The silent-alarm setting, read with its resource default, picks the earpiece
                    // over the speaker; both paths set the voice-call stream to its maximum.
                    if (!CallStateMonitor.this.settings.getBoolean(
                        CallStateMonitor.this.context.getString(R.string.key_silent_alarm),
                            CallStateMonitor.this.context.getResources().getBoolean(R.bool.default_silent_alarm))) {
                        CallStateMonitor.this.audioManager.setSpeakerphoneOn(true);
                        // The last argument 1 is AudioManager.FLAG_SHOW_UI, which shows the volume
                        // panel.
                        CallStateMonitor.this.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                CallStateMonitor.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 1);
                    } else {
                        CallStateMonitor.this.audioManager.setSpeakerphoneOn(false);
                        CallStateMonitor.this.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                CallStateMonitor.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 1);
                    }
                }
                break; }
            case TelephonyManager.CALL_STATE_RINGING: {
                CallStateMonitor.this.voiceMessage.stopRecording();
                // Ringing while waiting to accept opens AcceptCallActivity in a new cleared task
                // that is left out of recents; ringing in any other state only stops recording.
                if (CallStateMonitor.this.state ==  CallState.AcceptingCall) {
                    Intent intent = new Intent(CallStateMonitor.this.context, AcceptCallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    CallStateMonitor.this.context.startActivity(intent);
                }

                break; }
            }
            CallStateMonitor.this.lastCallState = state;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // GSM values are in ASU from 0 to 31 and are converted with dBm = 2 * ASU - 113, so
            // ASU 20 gives -73 dBm; 99 means unknown and is kept as it is.
            if (CallStateMonitor.this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                CallStateMonitor.this.signalStrength = signalStrength.getGsmSignalStrength();
                if (CallStateMonitor.this.signalStrength < 99) {
                    CallStateMonitor.this.signalStrength = CallStateMonitor.this.signalStrength * 2 - 113;
                }
            } else if (CallStateMonitor.this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CallStateMonitor.this.signalStrength = signalStrength.getCdmaDbm();
            } else {
                CallStateMonitor.this.signalStrength = 0;
            }

            // SignalStrength.getLevel exists only from API 23, which is why the level is left
            // untouched on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (signalStrength != null) {
                    CallStateMonitor.this.signalLevel = signalStrength.getLevel();
                } else {
                    CallStateMonitor.this.signalLevel = null;
                }
            }
        }
    };

    public CallStateMonitor(Context ctx, CallListener listener) {
        this.logger = LogWrapper.forClass(CallStateMonitor.class);
        this.context = ctx;
        this.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        this.signalStrength = 0;
        this.state = CallState.Idle;
        this.voiceMessage = AppComponents.getInstance().getVoiceMessage();
        this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        // A Handler created without a Looper binds to the calling thread's looper, so the
        // constructor must run on a thread that has one, normally the main thread.
        this.mainHandler = new Handler();
        this.workerHandler = new Handler(AppComponents.getInstance().getLooper());
        this.settings = AppComponents.getInstance().getSettings();
    }

    public String getNetworkTypeName() {
        int network = this.telephonyManager.getNetworkType();
        String networkName = "UNKNOWN";
        // Only the listed network types get a name; any other type, including newer ones, returns
        // "UNKNOWN".
        switch (network) {        
            case TelephonyManager.NETWORK_TYPE_1xRTT: {
                networkName = "1xRTT";
                break; }
            case TelephonyManager.NETWORK_TYPE_CDMA: {
                networkName = "CDMA";
                break; }
            case TelephonyManager.NETWORK_TYPE_EDGE: {
                networkName = "EDGE";
                break; }
            case TelephonyManager.NETWORK_TYPE_EVDO_0: {
                networkName = "EVDO_0";
                break; }
            case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                networkName = "EVDO_A";
                break; }
            case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                networkName = "EVDO_B";
                break; }
            case TelephonyManager.NETWORK_TYPE_GPRS: {
                networkName = "GPRS";
                break; }
            case TelephonyManager.NETWORK_TYPE_HSDPA: {
                networkName = "HSDPA";
                break; }
            case TelephonyManager.NETWORK_TYPE_HSPA: {
                networkName = "HSPA";
                break; }
            case TelephonyManager.NETWORK_TYPE_HSUPA: {
                networkName = "HSUPA";
                break; }
            case TelephonyManager.NETWORK_TYPE_IDEN: {
                networkName = "IDEN";
                break; }
            case TelephonyManager.NETWORK_TYPE_LTE: {
                networkName = "LTE";
                break; }
            case TelephonyManager.NETWORK_TYPE_UMTS: {
                networkName = "UMTS";
                break; }
        }
        return networkName; 
 
    }

    public String getOperatorName() {
        // A single space, not null, is returned when the SIM is not ready, when the name is empty
        // or when reading it throws.
        String operatorName = " ";
        int simState = this.telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            try {
                String simOperatorName = this.telephonyManager.getSimOperatorName();
                if (simOperatorName.length() != 0) {
                    operatorName = simOperatorName;
                }
            } catch (Exception err) {
                this.logger.logError("getOperatorName exception,", err);
            }
        } else {
            this.logger.trace("getOperatorName simState is not ready:" + simState);
        }
        return operatorName;
    }

    public Integer getSignalLevel() {
        return this.signalLevel;
    }

    public int getSignalStrength() {
        return this.signalStrength;
    }

    public int getLastCallState() {
        return this.lastCallState;
    }

    public boolean wasCallRejected() {
        return this.callRejected;
    }

    public boolean isSimReady() {
        int simState = this.telephonyManager.getSimState();
        return (simState == TelephonyManager.SIM_STATE_READY);
    }
    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    public void startListening() {
        this.telephonyManager.listen(
            this.phoneStateListener, 
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * reset after unregistering cancels a pending timeout or report, so no callback reaches the
     * listener after listening stops.
     */
    public void stopListening() {
        this.telephonyManager.listen(this.phoneStateListener,  PhoneStateListener.LISTEN_NONE);
        this.reset();
    }

    public void acceptCall(long timeoutMs) {
        // Calls while another call is being accepted, placed or reported are ignored.
        if (this.state == CallState.Idle) {
            this.state = CallState.AcceptingCall;
            this.callType = CallState.AcceptingCall;
            this.callRejected = false;
            if (!this.isSimReady()) {
                if (this.listener != null) {
                    this.listener.onCallFailed(this.callType, this.phoneNumber);
                }
                this.state = CallState.Idle;
            } else {
                // The timeout runs on the main handler; timeoutMs is the wait for the incoming
                // call to go off-hook.
                this.mainHandler.postDelayed(this.acceptTimeoutTask, timeoutMs);
            }
        }
    }

    /**
     * Ignored unless Idle. A SIM that is not ready, a missing CALL_PHONE permission or a failed
     * start reports onCallFailed and returns to Idle.
     */
    public void placeCall(String callNumber) {
        if (this.state != CallState.Idle) {
            return;
        }

        this.state = CallState.DoingCall;
        this.callType = this.state;
        this.callRejected = false;
        if (!this.isSimReady()) {
            if (this.listener != null) {
                this.listener.onCallFailed(this.callType, callNumber);
            }
            this.state = CallState.Idle;
            return;
        }

        // Without CALL_PHONE granted, ACTION_CALL cannot be started, so the call fails at once and
        // the state returns to Idle.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            this.logger.trace("Start call intent = " + IdUtils.encodeAndReverse(callNumber));
            try {
                Intent intent = null;
                // Both keys may be unset; an empty package name leads to the system's default
                // ACTION_CALL handler.
                String dialerPackageName = AppComponents.getInstance().getSettings().getString("DEFAULT_CALL_DIALLER_PACKAGE_NAME");
                String dialerActivityInfoName = AppComponents.getInstance().getSettings().getString("DEFAULT_CALL_DIALLER_ACTIVITY_INFO_NAME");

                if (!TextUtils.isEmpty(dialerPackageName)) {
                    // The stored dialer's launch intent is turned into an ACTION_CALL for the
                    // number, keeping the component it resolved to.
                    intent = this.context.getPackageManager().getLaunchIntentForPackage(dialerPackageName);
                    if (intent != null) {
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + callNumber));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }

                // Reached when no dialer is stored or it has no launch intent; the fallback is
                // pinned to the stored package and activity name when a package is given.
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + callNumber));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (!TextUtils.isEmpty(dialerPackageName)) {
                        intent.setPackage(dialerPackageName);
                        ComponentName cn = new ComponentName(dialerPackageName, dialerActivityInfoName);
                        intent.setComponent(cn);
                    }
                }

                this.context.startActivity(intent);
                // phoneNumber is only updated once startActivity has returned without throwing, so
                // a failed start leaves the previous number in place.
                this.phoneNumber = callNumber;
            } catch (Throwable err) {
                this.logger.logError("throwable when trying call", err);
                err.printStackTrace();
                if (this.listener != null) {
                    this.listener.onCallFailed(this.callType, callNumber);
                }
                this.state = CallState.Idle;
            }
        } else {
            if (this.listener != null) {
                this.listener.onCallFailed(this.callType, callNumber);
            }
            this.state = CallState.Idle;
        }
    }

    /**
     * Clears the state and both pending tasks without telling the listener, so a call in progress
     * is no longer reported.
     */
    public void reset() {
        this.state = CallState.Idle;
        this.callRejected = false;
        this.mainHandler.removeCallbacks(this.acceptTimeoutTask);
        this.workerHandler.removeCallbacks(this.reportTask);
    }

    /**
     * Returns null when there is no cell location, when it is neither GSM nor CDMA, or when a
     * SecurityException is thrown; for CDMA the base station id is used.
     */
    public Integer getCellId() {
        Integer cid = null;
        try {
            CellLocation cellLocation = this.telephonyManager.getCellLocation();
            if (cellLocation != null) {
                if ((cellLocation instanceof GsmCellLocation)) {
                    cid = ((GsmCellLocation) cellLocation).getCid();
                } else if ((cellLocation instanceof CdmaCellLocation)) {
                    cid = ((CdmaCellLocation) cellLocation).getBaseStationId();
                }
            }
        } catch (SecurityException err) {
            this.logger.logError("getCellId security exception", err);
        }
        return cid;
    }

    public String getCountryCode() {
        String countryCode = null;
        int simState = this.telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            try {
                String networkOperator = this.telephonyManager.getNetworkOperator();
                // The network operator string starts with the three-digit mobile country code, so
                // "12345" gives "123"; a shorter string throws, which is caught and leaves null.
                countryCode = networkOperator.substring(0, 3);
            } catch (Exception err) {
                this.logger.logError("getCountryCode exception,", err);
            }
        } else {
            this.logger.trace("getCountryCode simState is not ready:" + simState);
        }
        return countryCode;
    }
}
