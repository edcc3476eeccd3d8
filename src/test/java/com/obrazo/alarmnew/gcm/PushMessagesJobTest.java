/*
 * Feeds Firebase data messages to ObrazoGcmListenerService and checks the effect of each command.
 * An error report is uploaded to the stub server, and an alarm is raised with the push's id and
 * flags. Logouts reach both the foreground service and the open screen, and plain text appears in
 * a dialog or a notification. push builds the Bundle that FCM delivers and calls onMessageReceived
 * on its own thread, joining it before returning; work handed on from there is awaited with
 * waitUntil. The components live for the whole JVM and are not rebuilt here, so setUp clears their
 * push listeners and tearDown ends alarms and clears the login.
 */
package com.obrazo.alarmnew.gcm;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import app.device.GlobalLogHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14: Firebase data messages delivered to ObrazoGcmListenerService.onMessageReceived as FCM
 * delivers them (a RemoteMessage from the message Bundle, on a background thread).
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesJobTest {
    private AlarmServerStub server;
    private ObrazoGcmListenerService service;

    @Before
    public void setUp() throws Exception {
        AppHarness.grantAll();
        // The problem report goes to the fixed report server URL (127.0.0.1:8080).
        server = AppHarness.startServer(8080);
        // Created once per test and shared by every push call.
        service = Robolectric.setupService(ObrazoGcmListenerService.class);
        // AppComponents lives for the whole JVM: screens other tests left resumed would still be
        // listening, as no screen of a new process is.
        Field listeners = AppComponents.class.getDeclaredField("pushListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(AppComponents.getInstance())).clear();
    }

    @After
    public void tearDown() {
        AppComponents.getInstance().getAlarmController().stopOperation();
        server.stop();
        AppComponents.getInstance().getLoginPresenter().clearCredentials();
    }


    private void push(String messageJson) throws InterruptedException {
        // Fields FCM sets on a data message, plus the app's "message" payload holding the JSON
        // command or plain text; the join makes onMessageReceived finish before the caller checks
        // anything it does synchronously.
        Bundle data = new Bundle();
        data.putString("google.message_id", "0:1");
        data.putLong("google.sent_time", System.currentTimeMillis());
        data.putString("from", "1234");
        data.putString("message", messageJson);
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        fcm.start();
        fcm.join();
    }

    private Notification pushNotification() {
        NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 102 for push texts, or null when none is posted.
        return shadowOf(nm).getNotification(102);
    }

    /** The ACTION_LOGOUT intent the app started the foreground service with. */
    private static Intent startedLogout() {
        Intent started;
        // Consumes the started-service queue until a logout intent is found, so a later call only
        // sees services started after it; an emptied queue fails the test.
        while ((started = shadowOf(AppHarness.app()).getNextStartedService()) != null) {
            if (ObrazoForegroundService.ACTION_LOGOUT.equals(started.getAction()))
                return started;
        }
        throw new AssertionError("no ACTION_LOGOUT");
    }

    /** The message of the error dialog the screen shows, or null. */
    private static String dialogMessage(MainActivity screen) {
        DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");
        // Null while the fragment is absent or its dialog not yet created, so callers can poll it.
        Dialog dialog = shown == null ? null : shown.getDialog();
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void errorReportPushUploadsAReportWithThePushId() throws Exception {
        AppHarness.login();
        push("{\"Command\":\"ErrorReport\",\"PushId\":\"P-77\",\"Timestamp\":\"2024-01-01T10:00:00\"}");

        // The report is uploaded from a background task; the first upload holds its named parts.
        AppHarness.waitUntil(() -> !server.uploads().isEmpty());
        AlarmServerStub.Upload report = server.uploads().get(0);
        String meta = new String(report.part("metainfo").data, StandardCharsets.UTF_8);
        // The metainfo part carries the push id, which ties the report to the push that asked for
        // it.
        assertTrue(meta, meta.contains("by demand with push id:P-77"));
        assertTrue(meta, meta.contains(AppHarness.app().getString(R.string.comment_report_problem_via_push)));
        assertTrue(report.part("appfiles").data.length > 0);
        // The task ended with a result posted: the app's count of commands in flight goes back to 0.
        AppHarness.waitUntil(() -> GlobalLogHolder.getGlobalLog().isIdleNow());
    }

    @Test
    public void triggerAlarmPushRaisesTheAlarmWithThePushesIdAndFlags() throws Exception {
        AppHarness.login();
        // Ends any alarm still active, so the push raises a fresh one.
        AppComponents.getInstance().getAlarmController().stopOperation();
        // The service on and no test alarm, whatever an earlier test left in the JVM-wide store.
        AppComponents.getInstance().getSettings().putBoolean(AppHarness.app().getString(R.string.key_obrazo_service), true);
        AppComponents.getInstance().getSettings().putBoolean(AppHarness.app().getString(R.string.key_test_alarm), false);
        push("{\"Command\":\"TriggerAlarm\",\"AlarmId\":\"PUSHALARM1\",\"Flags\":\"5\"}");

        AppHarness.waitUntil(() -> server.alarm("PUSHALARM1") != null);
        // The push's flags replace the source code (27 for a push without flags).
        String flags = server.alarm("PUSHALARM1").sends.get(0).get("flags");
        assertEquals("5", flags);
    }

    @Test
    public void logoutPushesClearTheLoginTellTheServiceAndTheOpenScreen() throws Exception {
        AppHarness.login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Clears services started by login and by the screen, so startedLogout only finds what the
        // push started.
        shadowOf(AppHarness.app()).clearStartedServices();

        push("{\"Command\":\"LoggedInOnOtherDevice\"}");

        String message = AppHarness.app().getString(R.string.message_logged_in_on_other_device);
        // Checked without waiting: the credentials are cleared before onMessageReceived returns.
        assertFalse(AppComponents.getInstance().getLoginPresenter().isLoggedIn());
        Intent logout = startedLogout();
        assertEquals(message, logout.getStringExtra(ObrazoForegroundService.EXTRA_MESSAGE));
        // The dialog on the resumed screen appears later, so it is polled.
        AppHarness.waitUntil(() -> message.equals(dialogMessage(main.get())));

        // The service shows the message as its notification's title; the notification opens login.
        ServiceController<ObrazoForegroundService> fg = Robolectric.buildService(ObrazoForegroundService.class, logout).create().startCommand(0, 1);
        AppHarness.waitUntil(() -> shadowOf(fg.get()).getLastForegroundNotification() != null);
        Notification n = shadowOf(fg.get()).getLastForegroundNotification();
        assertEquals(message, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The revoked account logs out the same way, with its own message.
        AppHarness.login();
        shadowOf(AppHarness.app()).clearStartedServices();
        // The revoked account takes the same path: the login is cleared at once and the logout
        // intent carries its own message.
        push("{\"Command\":\"AccountRevoked\"}");
        assertFalse(AppComponents.getInstance().getLoginPresenter().isLoggedIn());
        assertEquals(AppHarness.app().getString(R.string.message_account_revoked),
                startedLogout().getStringExtra(ObrazoForegroundService.EXTRA_MESSAGE));
        main.pause().stop().destroy();
    }

    @Test
    public void textPushGoesToTheOpenScreenElseToANotification() throws Exception {
        AppHarness.login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        push("Meeting at the front desk");
        // With a screen resumed, the text goes to its dialog and no notification is posted.
        AppHarness.waitUntil(() -> "Meeting at the front desk".equals(dialogMessage(main.get())));
        assertNull(pushNotification());
        // After destroy no screen listens, so the next text falls back to a notification.
        main.pause().stop().destroy();

        // No screen listens: notification 102 opens MainActivity with the text.
        push("Second message");
        // Read without waiting: the notification is posted before onMessageReceived returns.
        Notification n = pushNotification();
        assertEquals("Second message", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Tapping it opens MainActivity with the text under the "message" extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Second message", open.getStringExtra("message"));
    }

    @Test
    public void malformedJsonIsShownAsTextAndNothingActsWhenLoggedOut() throws Exception {
        AppHarness.login();
        // Cut-off JSON is not acted on as a command; it is shown as text and no alarm is sent.
        push("{\"Command\":\"TriggerAlarm\",");
        assertEquals("{\"Command\":\"TriggerAlarm\",", String.valueOf(pushNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Lets queued work run before checking that no T_Alarm arrived.
        AppHarness.waitUntil(() -> true);
        assertTrue(server.received("T_Alarm").isEmpty());

        AppComponents.getInstance().getLoginPresenter().clearCredentials();
        ((NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push("{\"Command\":\"TriggerAlarm\",\"AlarmId\":\"NOTLOGGEDIN\"}");
        push("{\"Command\":\"ErrorReport\",\"PushId\":\"P-1\"}");
        push("plain text");
        // Logged out, none of the three pushes acts: no notification, alarm or upload.
        AppHarness.waitUntil(() -> true);
        assertNull(pushNotification());
        assertTrue(server.received("T_Alarm").isEmpty());
        assertTrue(server.uploads().isEmpty());
    }
}
