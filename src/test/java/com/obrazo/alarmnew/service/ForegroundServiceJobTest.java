/*
 * Runs ObrazoForegroundService under Robolectric after a login against an AlarmServerStub, and
 * checks its foreground notification, the requests it sends, its heartbeat alarm, the Settings
 * switch guarded by the access code, and the notifications shown when a permission is missing or
 * on logout. Service starts the app makes are only recorded, so the tests read them through
 * ServiceHarness.lastServiceStart and deliver them to the controller with startCommand. Each
 * delivery uses a higher start id (1, 2, 3, 4).
 */
package com.obrazo.alarmnew.service;

import android.app.Notification;
import android.content.Intent;

import androidx.preference.CheckBoxPreference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;
import com.obrazo.alarmnew.ui.activity.NotActiveAppActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import alarm.controller.BeaconSyncTask;
import alarm.controller.OperationStatus.OperationState;
import app.fragment.SettingsFragment;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: the foreground service as the app starts it after login: its status notification, what
 * initServices starts, the alarms scheduled to it, and turning it off and on in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceJobTest {
    /**
     * A new server is started for each test in setUp and stopped in tearDown.
     */
    private AlarmServerStub server;

    @Before
    public void setUp() throws Exception {
        // Login comes last, because startAsTheAppDid asserts that the app has already recorded a
        // start intent for the service.
        AppHarness.freshComponents();
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
        AppHarness.login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the title extra of the notification the service last put in the foreground. This fails
     * if the service has not yet posted one.
     */
    private static String title(ServiceController<ObrazoForegroundService> service) {
        return shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    /** Running: the triple-press hint as title or text (which one depends on the location providers). */
    private static boolean running(ServiceController<ObrazoForegroundService> service) {
        // Which of the two fields holds the hint varies, so both the title and the text are
        // compared.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        String hint = AppHarness.app().getString(R.string.triple_press_icon_to_activate_alarm);
        return hint.equals(n.extras.getString(Notification.EXTRA_TITLE)) || hint.equals(n.extras.getString(Notification.EXTRA_TEXT));
    }

    private static String opens(ServiceController<ObrazoForegroundService> service) {
        // Returns the class that the notification's content intent would open, read from the
        // intent saved in its PendingIntent.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static void roundDone() {
        // Blocks until the beacon sync task reports COMPLETED_SUCCESS. The tests wait for this
        // before they fire the heartbeat alarm or open Settings.
        AppHarness.waitUntil(() -> AppComponents.getInstance().getBeaconSyncTask().getStatus().getState() == OperationState.COMPLETED_SUCCESS);
    }

    @Test
    public void startedAfterLoginItRunsWithItsNotificationAndHeartbeatAlarm() {
        ServiceController<ObrazoForegroundService> service = ServiceHarness.startAsTheAppDid();
        // The first round must have sent exactly one update request and one timer request.
        AppHarness.waitUntil(() -> server.received("T_Client_Update_Req").size() == 1
                && server.received("T_Timer_Req").size() == 1);
        assertEquals(1, server.received("T_Register_Client").size());

        Notification status = shadowOf(service.get()).getLastForegroundNotification();
        // The service is expected to post its status notification with id 100 on this channel.
        assertEquals(100, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("OBRAZO_FOREGROUND_SERVICE_CHANNEL_ID", status.getChannelId());
        assertTrue(running(service));
        assertEquals(MainActivity.class.getName(), opens(service));

        // The heartbeat alarm, fired as the system does, reaches the service and beats again.
        roundDone();
        // fire finds the alarm by its intent action, cancels it the way the system would consume
        // it, and delivers its saved intent with start id 2. A second update request at the server
        // then shows that the heartbeat was handled.
        ServiceHarness.fire(service, BeaconSyncTask.HEARTBEAT_ACTION);
        AppHarness.waitUntil(() -> server.received("T_Client_Update_Req").size() == 2);
    }

    @Test
    public void serviceOffInSettingsNeedsTheAccessCodeAndOnStartsItAgain() {
        ServiceController<ObrazoForegroundService> service = ServiceHarness.startAsTheAppDid();
        roundDone();
        // The Settings screen is reached through the drawer, so the fragment and its preference
        // are the ones a user sees.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        AppHarness.waitUntil(() -> true);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        CheckBoxPreference box = settings.findPreference(activity.getString(R.string.key_obrazo_service));
        String key = activity.getString(R.string.key_obrazo_service);
        // Empties the earlier starts, so that the assertNull after the wrong code checks only what
        // the dialog caused.
        ServiceHarness.lastServiceStart();

        // A wrong code is refused with its message; nothing reaches the service.
        box.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.enter_access_code), dialog.getTitleView().getText().toString());
        dialog.getInputEditText().setText("9999");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.waitUntil(() -> true);
        assertEquals(activity.getString(R.string.WrongPin), ShadowToast.getTextOfLatestToast());
        // After the refused code the box stays checked and no start is recorded.
        assertTrue(box.isChecked());
        assertNull(ServiceHarness.lastServiceStart());
        // Nor does the service stop for a wrong code sent to it.
        ObrazoForegroundService.stopSelf(activity, "9999");
        // The current notification is kept so the wait below can detect when the service posts a
        // new one after handling the intent.
        Notification before = shadowOf(service.get()).getLastForegroundNotification();
        service.withIntent(ServiceHarness.lastServiceStart()).startCommand(0, 2);
        AppHarness.waitUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != before);
        assertTrue(running(service));
        // The heartbeat alarm is still scheduled, which shows the refused stop left the service
        // running.
        assertNotNull(ServiceHarness.scheduled(BeaconSyncTask.HEARTBEAT_ACTION));

        // The right code stops it: the "not active" notification, no heartbeat alarm left.
        box.performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // AppHarness.PIN is the code this dialog accepts.
        dialog.getInputEditText().setText(AppHarness.PIN);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.waitUntil(() -> true);
        assertFalse(box.isChecked());
        // The default true is passed, so a false result shows that false was actually stored.
        assertFalse(AppComponents.getInstance().getSettings().getBoolean(key, true));
        Intent stop = ServiceHarness.lastServiceStart();
        service.withIntent(stop).startCommand(0, 3);
        // The expected title is the not-active format with the app name filled in.
        String notActive = String.format(activity.getString(R.string.app_not_active_notification_title), activity.getString(R.string.app_name));
        AppHarness.waitUntil(() -> notActive.equals(title(service)));
        assertEquals(NotActiveAppActivity.class.getName(), opens(service));
        // Once stopped, no alarm with the heartbeat action remains scheduled.
        assertNull(ServiceHarness.scheduled(BeaconSyncTask.HEARTBEAT_ACTION));

        // On starts it again: it registers anew.
        box.performClick();
        assertTrue(AppComponents.getInstance().getSettings().getBoolean(key, false));
        service.withIntent(ServiceHarness.lastServiceStart()).startCommand(0, 4);
        // A second T_Register_Client at the server shows that the restarted service registered
        // anew.
        AppHarness.waitUntil(() -> server.received("T_Register_Client").size() == 2);
        assertTrue(running(service));
    }

    @Test
    public void aMissingGrantOrALogoutShowsWhyAndWhereToGo() {
        // Overlay permission taken back: the "not active" notification, nothing started.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<ObrazoForegroundService> service = ServiceHarness.startAsTheAppDid();
        String notActive = String.format(AppHarness.app().getString(R.string.app_not_active_notification_title),
                AppHarness.app().getString(R.string.app_name));
        // The wait only needs any foreground notification to exist before its title is read.
        AppHarness.waitUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        assertEquals(notActive, title(service));
        assertEquals(NotActiveAppActivity.class.getName(), opens(service));
        // No registration reached the server, so the service started nothing while the grant was
        // missing.
        assertEquals(0, server.received("T_Register_Client").size());

        // A logout (as the app sends it) shows its message and opens the login screen.
        ObrazoForegroundService.startSelf(AppHarness.app(), ObrazoForegroundService.ACTION_LOGOUT, "Logged out");
        service.withIntent(ServiceHarness.lastServiceStart()).startCommand(0, 2);
        AppHarness.waitUntil(() -> "Logged out".equals(title(service)));
        assertEquals(LoginActivity.class.getName(), opens(service));
    }
}
