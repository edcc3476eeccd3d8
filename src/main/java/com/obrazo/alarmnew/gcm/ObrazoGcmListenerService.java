/*
 * Receives push data messages and new registration tokens. onMessageReceived drops a message when
 * the user is logged out or the "message" data entry is empty. Otherwise it parses that entry as
 * JSON into a Push and branches on its lowercased command: errorreport goes to the shared HTTP
 * client, triggeralarm goes to the alarm controller on the main thread, and the two logout
 * commands clear credentials and start the foreground service. Any other text is offered to string
 * listeners and, if none takes it, is shown as a notification that opens MainActivity. onNewToken
 * resets the sent-token setting and re-registers only while logged in.
 */
package com.obrazo.alarmnew.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.Push;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import alarm.controller.AlarmController;
import app.alarm.request.ErrorReportTask;
import app.api.callback.VoidCallback;
import app.logging.LogWrapper;

import se.sensec.personlarm.R;

public class ObrazoGcmListenerService extends FirebaseMessagingService {

    /**
     * Bound to the main looper when the service object is created; used only to move alarm
     * triggering off the thread that delivers the message.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Callback contract for token and parsed-push events; this class declares it but calls neither
     * method itself.
     */
    public interface PushListener {
        void onToken(String token);
        void onPush(Push push);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        LogWrapper log = LogWrapper.forClass(getClass());
        log.trace("push data message id:" + message.getMessageId() + ",sent time:" + message.getSentTime() + ",ttl:" + message.getTtl() + ",current time:" + System.currentTimeMillis());
        // Login is checked first, so a logged-out device ignores every command, including
        // triggeralarm and the two logout commands.
        if (!AppComponents.getInstance().getLoginPresenter().isLoggedIn()) {
            log.trace("onMessageReceived User is not logged in");
            return;
        }
        String messageBody = message.getData().get("message");
        // Only the "message" data key is read; a missing key gives null, which TextUtils.isEmpty
        // treats like an empty string, so the message is dropped.
        if (TextUtils.isEmpty(messageBody)) {
            return;
        }
        try {
            log.trace(messageBody);
            Push push = null;
            Gson gson = new GsonBuilder().create();
            // A body that is not valid JSON leaves push null; no command branch then matches, so
            // the raw text falls through to the string listeners and the notification below, as
            // does JSON without a Command.
            try {
                push = gson.fromJson(messageBody, Push.class);
            }
            catch (JsonSyntaxException e) {
                log.logError("JsonSyntaxException", e);
            }
            // Commands match case-insensitively because the incoming value is lowercased, so
            // "ErrorReport" and "errorreport" both take this branch; every command branch returns,
            // so a handled command never shows a notification.
            if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(), "errorreport")) {
                ErrorReportTask task = new ErrorReportTask(AppComponents.getInstance().getContext(), getString(R.string.comment_report_problem_via_push), push, null);
                // The task gets a VoidCallback listener and is handed to the shared HTTP client
                // without waiting for a result.
                task.setListener(new VoidCallback());
                AppComponents.getInstance().getHttpClient().startCommand(task);
                return;
            } else if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(), "triggeralarm")) {
                // The copy is needed because push is reassigned inside the try above, so it is not
                // effectively final and cannot be captured by the lambda.
                final Push alarmPush = push;
                // Posting queues triggerAlarm on the main thread, where it runs after this method
                // has returned, with the alarm id and flags taken from the push.
                mainHandler.post(() -> AppComponents.getInstance().getAlarmController().triggerAlarm(AlarmController.AlarmSource.AlarmSourcePush, alarmPush.getAlarmId(), alarmPush.getFlags()));
                return;
            } else if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(), "loggedinonotherdevice".toLowerCase())) {
                Log.d(getClass().getName(), "PUSH_TYPE_LOGGED_IN_ON_OTHER_DEVICE, foreground:" + AppComponents.getInstance().isActivityResumed());
                // This branch and the accountrevoked branch differ only in the message string
                // passed to the foreground service with ACTION_LOGOUT.
                AppComponents.getInstance().getLoginPresenter().clearCredentials();
                ObrazoForegroundService.startSelf(getApplicationContext(), ObrazoForegroundService.ACTION_LOGOUT, getString(R.string.message_logged_in_on_other_device));
                AppComponents.getInstance().notifyPushListeners(push);
                return;
            } else if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(), "accountrevoked".toLowerCase())) {
                Log.d(getClass().getName(), "PUSH_TYPE_ACCOUNT_REVOKED, foreground:" + AppComponents.getInstance().isActivityResumed());
                AppComponents.getInstance().getLoginPresenter().clearCredentials();
                ObrazoForegroundService.startSelf(getApplicationContext(), ObrazoForegroundService.ACTION_LOGOUT, getString(R.string.message_account_revoked));
                AppComponents.getInstance().notifyPushListeners(push);
                return;
            }
            else {
                // True means a string listener consumed the raw body, so no notification is shown;
                // false falls through to build one.
                if (AppComponents.getInstance().notifyStringListeners(messageBody)) {
                    return;
                }
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is required because a Service, not an Activity, is the starting context;
            // CLEAR_TOP reuses an existing MainActivity and closes activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("message", messageBody);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent matching
            // this one, so a tap delivers only the newest message extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // Vibration pattern of the notification
            long[] v = {0, 100, 200, 300};

            // The app's package name serves as the notification channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppComponents.getInstance().getPackageName());

            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(messageBody);
            builder.setAutoCancel(true);
            // Android reads the pattern as alternating off and on times in milliseconds: wait 0,
            // vibrate 100, pause 200, vibrate 300.
            builder.setVibrate(v);
            builder.setContentIntent(pendingIntent);
            builder.setColor(ContextCompat.getColor(getBaseContext(), R.color.primary));

            // The fixed id 102 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(102, builder.build());
        } catch (Throwable t) {
            // Any Throwable from the steps above, including listener or notification failures, is
            // logged and printed and is not rethrown.
            log.logError("throwable in onMessageReceived ", t);
            t.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppComponents appComponents = AppComponents.getInstance();
        // The sent flag is reset on every new token whatever the login state; registration runs
        // only when logged in, otherwise the flag simply stays false.
        appComponents.getSettings().putBoolean("IS_PUSH_TOKEN_SENT", false);
        if (AppComponents.getInstance().getLoginPresenter().isLoggedIn()) {
            appComponents.getRegistrationPresenter().registerClient();
        }
    }
}
