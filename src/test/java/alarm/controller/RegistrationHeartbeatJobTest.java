/*
 * Drives push-token registration and the heartbeat against a local server stub under Robolectric,
 * and checks what reaches the stub, what lands in the app's settings, which notification is posted
 * and when the next heartbeat alarm is due. Before each test the components are reset, all
 * permissions are granted, the stub is started with a 300 s next-update interval and the user is
 * logged in; after each test the stub is stopped. The helpers all work through the heartbeat task
 * held by AppComponents: roundDone waits for that task to report success, heartbeatDueIn inspects
 * its scheduled alarm, and retriedSoon moves the main looper's clock forward until a delayed retry
 * has reached the stub.
 */
package alarm.controller;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.net.Uri;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.gcm.ObrazoGcmListenerService;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.service.ServiceHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import alarm.controller.OperationStatus.OperationState;
import app.alarm.request.ClientSettingsCommand;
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
 * J5: push-token registration (T_Register_Client), the heartbeat (T_Client_Update_Req) with its
 * next-update alarm and settings fetch, and the default-dialer check.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationHeartbeatJobTest {
    /**
     * The stub for the current test: created in setUp and stopped in tearDown, and queried by
     * request kind for everything the app sent to it.
     */
    private AlarmServerStub server;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
        // Login comes after this line, so the first heartbeat answer already carries the 300 s
        // interval that every heartbeatDueIn(300) check in this class relies on.
        server.setNextUpdate(300);
        AppHarness.login();
    }

    @After
    public void tearDown() {
        // Stopping the stub here lets the next test's setUp start a fresh one with nothing
        // recorded.
        server.stop();
    }

    /**
     * Looked up on every call instead of being cached in a field, because setUp replaces the
     * components and a cached task would belong to an earlier test.
     */
    private static BeaconSyncTask heartbeat() {
        return AppComponents.getInstance().getBeaconSyncTask();
    }

    private static void roundDone() {
        // Only COMPLETED_SUCCESS ends this wait; a round that finishes in any other state keeps it
        // waiting.
        AppHarness.waitUntil(() -> heartbeat().getStatus().getState() == OperationState.COMPLETED_SUCCESS);
    }

    /** Asserts the heartbeat alarm is due in about `seconds` from now (the round took a moment). */
    private static void heartbeatDueIn(long seconds) {
        ShadowAlarmManager.ScheduledAlarm alarm = ServiceHarness.scheduled(BeaconSyncTask.HEARTBEAT_ACTION);
        assertNotNull(alarm);
        // The accepted window is (seconds - 30, seconds] in milliseconds. For 300 that is 270001
        // to 300000 ms, which allows up to 30 s of the round to have passed since the alarm was
        // set, while an alarm further off than the interval itself fails.
        long left = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("due in " + left + " ms", left > TimeUnit.SECONDS.toMillis(seconds - 30) && left <= TimeUnit.SECONDS.toMillis(seconds));
    }

    /** The clock runs on (a second a step) until the retry of this request has reached the server. */
    private void retriedSoon(String kind, int count) {
        AppHarness.waitUntil(() -> {
            // Each poll moves Robolectric's main-looper clock forward one second, so a retry
            // posted with a delay comes due. The comparison is an exact count: the wait ends when
            // the stub holds exactly `count` requests of this kind.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return server.received(kind).size() == count;
        });
    }

    /** Two dialers signed like the platform, none chosen. */
    private static void installTwoDialers() {
        // The same Signature object goes on the package "android" and on both dialers, so the
        // dialers carry the platform's signature.
        Signature platform = new Signature(new byte[]{1, 2, 3});
        PackageInfo android = new PackageInfo();
        android.packageName = "android";
        android.signatures = new Signature[]{platform};
        shadowOf(AppHarness.app().getPackageManager()).installPackage(android);
        for (String pkg : new String[]{"com.example.dialer1", "com.example.dialer2"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.signatures = new Signature[]{platform};
            shadowOf(AppHarness.app().getPackageManager()).installPackage(info);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = pkg;
            resolve.activityInfo.name = pkg + ".Call";
            resolve.nonLocalizedLabel = pkg;
            // Both resolve infos are registered for the same ACTION_CALL tel: intent, so a query
            // for that intent finds two handlers and neither is the default.
            shadowOf(AppHarness.app().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_CALL, Uri.parse("tel:0123456789")), resolve);
        }
    }

    @Test
    public void registrationSendsTheTokenThenHeartbeatsBringNewSettings() {
        // The dialers are installed before the service starts, so the first round already sees two
        // of them.
        installTwoDialers();
        Map<String, Object> changed = new HashMap<>();
        // Collects every item announced with the ACTION_SETTING_CHANGED stage; the wait further
        // down polls this map for EC_DISPLAYNAME.
        EmptyCallback<BeaconSyncTask, HashMap<String, ?>> listener = new EmptyCallback<BeaconSyncTask, HashMap<String, ?>>() {
            @Override
            public void onProgress(BeaconSyncTask source, String stage, HashMap<String, ?> item) {
                if (ClientSettingsCommand.ACTION_SETTING_CHANGED.equals(stage)) {
                    changed.putAll(item);
                }
            }
        };
        heartbeat().addCallback(listener);
        // A sticky battery broadcast with level 57 is in place before the first heartbeat, which
        // is expected to send it as the string "57".
        AppHarness.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));

        ServiceHarness.startAsTheAppDid();
        // Only the first heartbeat is awaited; registration has to have happened before it, since
        // the token is checked on the T_Register_Client request right after.
        AppHarness.waitUntil(() -> server.received("T_Client_Update_Req").size() == 1);
        roundDone();
        // The token the app keeps in this preferences file must match both the devicetoken sent on
        // registration and the token the stub stored for the phone.
        String token = AppHarness.app().getSharedPreferences("firebase_iid_stand_in", Context.MODE_PRIVATE).getString("token", null);
        assertEquals(token, server.received("T_Register_Client").get(0).attributes.get("devicetoken"));
        assertEquals(token, server.client(AppHarness.PHONE).deviceToken);
        assertTrue(AppComponents.getInstance().getSettings().getBoolean("IS_PUSH_TOKEN_SENT", false));
        assertEquals("57", server.received("T_Client_Update_Req").get(0).attributes.get("battery"));
        heartbeatDueIn(300);

        // Several dialers and no default: the list is kept and the user is asked to choose.
        assertTrue(AppComponents.getInstance().getSettings().getString("DIALER_APPS").contains("com.example.dialer2"));
        NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 105 is expected to carry the please-set-default-dialer text.
        assertEquals(AppHarness.app().getString(R.string.please_set_default_dialer),
                shadowOf(nm).getNotification(105).extras.getString(android.app.Notification.EXTRA_TEXT));

        // A position to send and a changed setting on the server: the beat carries the position,
        // its answer says newsettings, the settings are fetched, stored and announced.
        server.setSetting(AppHarness.PHONE, "EC_DISPLAYNAME", "S", "Alarm centre");
        Location location = new Location("gps");
        location.setLatitude(59.3293);
        location.setLongitude(18.0686);
        location.setTime(System.currentTimeMillis());
        heartbeat().postLocation(location);
        AppHarness.waitUntil(() -> changed.containsKey("EC_DISPLAYNAME"));
        // Index 1 is the second heartbeat, the one caused by postLocation; its position attribute
        // contains the latitude as text.
        assertTrue(server.received("T_Client_Update_Req").get(1).attributes.get("position").contains("59.3293"));
        assertEquals("Alarm centre", AppComponents.getInstance().getSettings().getString("EC_DISPLAYNAME"));
        // The listener is removed so that it does not stay attached to the task once the test has
        // finished.
        heartbeat().removeCallback(listener);
    }

    @Test
    public void aFailedRegistrationRetriesByItsAlarmAndARefusedOneLogsOut() {
        // Only the first registration is failed; the retry that the alarm sets off goes through.
        server.failNext("T_Register_Client", 1);
        ServiceController<ObrazoForegroundService> service = ServiceHarness.startAsTheAppDid();
        AppHarness.waitUntil(() -> ServiceHarness.scheduled(RegistrationPresenter.REGISTER_CLIENT_CALLS_EXTRA) != null);
        long left = ServiceHarness.scheduled(RegistrationPresenter.REGISTER_CLIENT_CALLS_EXTRA).triggerAtTime - System.currentTimeMillis();
        // The retry alarm is expected between 50 and 60 s ahead, which leaves room for the time
        // spent before this check.
        assertTrue("retry in " + left, left > 50000 && left <= 60000);
        // No heartbeat goes out while registration has not yet succeeded.
        assertEquals(0, server.received("T_Client_Update_Req").size());
        // Firing the retry alarm hands its intent to the service; after the second registration
        // succeeds, the first heartbeat follows.
        ServiceHarness.fire(service, RegistrationPresenter.REGISTER_CLIENT_CALLS_EXTRA);
        AppHarness.waitUntil(() -> server.received("T_Client_Update_Req").size() == 1);
        roundDone();

        // A new push token re-registers; the server has revoked the account: logged out.
        server.revoke(AppHarness.PHONE);
        // Read once before the new token and the result dropped, so that the start picked up by
        // the wait below comes after onNewToken.
        ServiceHarness.lastServiceStart();
        Robolectric.buildService(ObrazoGcmListenerService.class).create().get().onNewToken("new-token");
        // A one-element array lets the lambda store the intent it found, since a local variable
        // captured by a lambda must be effectively final.
        Intent[] started = new Intent[1];
        AppHarness.waitUntil(() -> (started[0] = ServiceHarness.lastServiceStart()) != null);
        assertFalse(AppComponents.getInstance().getLoginPresenter().isLoggedIn());
        // Three registrations: the failed one, its retry by alarm, and the one set off by the new
        // token.
        assertEquals(3, server.received("T_Register_Client").size());
        Intent logout = started[0];
        assertEquals(ObrazoForegroundService.ACTION_LOGOUT, logout.getAction());
        assertEquals(AppHarness.app().getString(R.string.error_subscription_canceled),
                logout.getStringExtra(ObrazoForegroundService.EXTRA_MESSAGE));
        // After logout no registration retry alarm is left.
        assertNull(ServiceHarness.scheduled(RegistrationPresenter.REGISTER_CLIENT_CALLS_EXTRA));
    }

    @Test
    public void aFailedHeartbeatRetriesSoonAndThenKeepsTheServerInterval() {
        ServiceHarness.startAsTheAppDid();
        roundDone();
        AppHarness.waitUntil(() -> server.received("T_Client_Update_Req").size() == 1);

        // The server fails the beat: a retry 10 s later, the 15-minute alarm as fallback.
        server.failNext("T_Client_Update_Req", 1);
        // The next beat is started at once instead of waiting for the 300 s alarm.
        heartbeat().startSync();
        AppHarness.waitUntil(() -> server.received("T_Client_Update_Req").size() == 2);
        // The threshold is 14 minutes rather than 15 so that time already passed in the round does
        // not make the check fail.
        AppHarness.waitUntil(() -> {
            ShadowAlarmManager.ScheduledAlarm alarm = ServiceHarness.scheduled(BeaconSyncTask.HEARTBEAT_ACTION);
            return alarm != null && alarm.triggerAtTime > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(14);
        });
        // The third beat is the short-delay retry; retriedSoon advances the clock until it
        // arrives.
        retriedSoon("T_Client_Update_Req", 3);
        roundDone();
        // Once the retry succeeds, the server's 300 s interval replaces the 15-minute fallback.
        heartbeatDueIn(300);

        // The beat passes but the settings fetch fails once: after its retry the next beat is
        // due when the server's interval ends, not after the time that has passed.
        server.setSetting(AppHarness.PHONE, "EC_DISPLAYNAME", "S", "Alarm centre");
        // The beat itself passes and only its settings fetch fails, once.
        server.failNext("T_Client_Settings_Req", 1);
        heartbeat().startSync();
        // Advances the clock until the stub has seen four settings requests in this test, so the
        // failed fetch has been retried.
        retriedSoon("T_Client_Settings_Req", 4);
        roundDone();
        assertEquals("Alarm centre", AppComponents.getInstance().getSettings().getString("EC_DISPLAYNAME"));
        heartbeatDueIn(300);

        // A cancelled subscription on the beat logs out.
        server.revoke(AppHarness.PHONE);
        // A beat against a revoked account is expected to end with the user logged out.
        heartbeat().startSync();
        AppHarness.waitUntil(() -> !AppComponents.getInstance().getLoginPresenter().isLoggedIn());
    }
}
