/*
 * Answers a ringing call as soon as the activity resumes, and closes the activity on the next
 * phone state broadcast. onResume registers a phone state receiver, sets the lock-screen window
 * flags and then tries to answer; onPause unregisters the receiver, so a receiver exists only
 * between resume and pause. How the call is answered depends on the API level: the telecom service
 * on newer releases, a media-button key sent to the telecom media session on middle releases, and
 * a shell key event or broadcast headset-button press on older ones. The keyguard and audio
 * services are fetched once in onCreate and reused later.
 */
package com.obrazo.alarmnew.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.obrazo.alarmnew.service.NotificationReceiverService;

import app.logging.LogWrapper;

import java.io.IOException;
import java.util.List;

public class AcceptCallActivity extends Activity {

    /**
     * Logger named after the runtime class of this instance.
     */
    private LogWrapper log = LogWrapper.forClass(getClass());

    private KeyguardManager keyguardManager;
    private AudioManager audioManager;
    /**
     * Set only while resumed and null otherwise, so onPause skips unregistering when nothing was
     * registered.
     */
    private CallStateReceiver callStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("onCreate");
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.trace("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.trace("onPause");
        if (callStateReceiver != null) {
            // Unregistering here pairs with the registration in each onResume; without it, every
            // resume would register a further receiver while the old one stayed registered.
            unregisterReceiver(callStateReceiver);
            callStateReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.trace("onResume");
        // The receiver is registered before answering so that the state change caused by accepting
        // the call reaches it and finishes the activity.
        registerCallStateReceiver();
        // The window flags are set before answering so that the activity can show over the lock
        // screen while the call is taken.
        applyKeyguardWindowFlags();
        acceptCall();
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.trace("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.trace("onStop");
    }


    private void acceptCall() {
        // answers the ringing call in the way available on this API level
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.O) {
            // Without this permission nothing is done on these releases, and no other answering
            // path is tried.
            if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
                if (telecomManager != null) {
                    telecomManager.acceptRingingCall();
                }
            }
        } else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            MediaSessionManager mediaSessionManager =
                    (MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (mediaSessionManager != null) {
                try {
                    // getActiveSessions is given the notification listener component; if that
                    // listener is not enabled the platform throws, and the catch below logs it.
                    List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                            new ComponentName(getApplicationContext(), NotificationReceiverService.class));
                    for (MediaController mediaController : controllers) {
                        // Only the session owned by the telecom package gets the key, and the
                        // break stops after the first match, so at most one down/up pair is sent.
                        if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                            // A full button press needs ACTION_DOWN followed by ACTION_UP of the
                            // headset hook key, which answers a ringing call.
                            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.logError("exception in acceptCall", e);
                }
            }
        } else {
            // On one manufacturer's devices with no wired headset, a headset is announced as
            // plugged in before the key press and as unplugged in finally, whichever path ran.
            boolean broadcastConnected = "HTC".equalsIgnoreCase(Build.MANUFACTURER) &&
                    !audioManager.isWiredHeadsetOn();
            log.trace("acceptCall, broadcastConnected:" + broadcastConnected);
            if (broadcastConnected) {
                broadcastHeadsetConnected(true);
            }
            try {
                log.trace("execute input keycode headset hook");
                String command = "input keyevent " +
                        Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
                // exec starts the input shell command to inject the hook key. Only an IOException
                // from starting the process falls back to the broadcasts, and the process's exit
                // status is not checked.
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                log.trace("send keycode headset hook intents");
                // Simulate a press of the headset hook button.
                Intent headSetButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT,
                                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                Intent headSetButtonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT,
                                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                // Down and then up are each sent as an ordered broadcast that only receivers
                // holding the privileged call permission receive.
                this.sendOrderedBroadcast(headSetButtonIntent, "android.permission.CALL_PRIVILEGED");
                this.sendOrderedBroadcast(headSetButtonUpIntent, "android.permission.CALL_PRIVILEGED");
            } finally {
                if (broadcastConnected) {
                    broadcastHeadsetConnected(false);
                }
            }
        }
    }

    /**
     * Sends a headset plug event with state 1 for connected and 0 for disconnected, delivered only
     * to dynamically registered receivers. A send failure is logged and swallowed, so acceptCall
     * carries on.
     */
    private void broadcastHeadsetConnected(boolean connected) {
        Intent headsetIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
        headsetIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        headsetIntent.putExtra("state", connected ? 1 : 0);
        headsetIntent.putExtra("name", "obrazo");
        try {
            sendOrderedBroadcast(headsetIntent, null);
        } catch (Exception e) {
            e.printStackTrace();
            log.logError("exception in broadcastHeadsetConnected, connected:" + connected, e);
        }
    }


    /**
     * A new receiver is made on each call, and the field keeps it so that onPause unregisters that
     * same instance.
     */
    private void registerCallStateReceiver() {
        callStateReceiver = new CallStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(callStateReceiver, filter);
    }

    private void applyKeyguardWindowFlags() {
        // show this activity over the lock screen while the keyguard is active
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }


    /**
     * Finishes this activity when the phone state changes.
     */
    private class CallStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            log.trace("callstatereceiver onReceive");
            // Any phone state broadcast, for example ringing to off-hook after answering, closes
            // the activity; the intent's extras are not read.
            finish();
        }

    }

}
