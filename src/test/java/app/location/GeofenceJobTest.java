/*
 * Drives the geofence feature end to end against a stub alarm server. Each test sets the server's
 * GEOFENCE_EXIT setting, a semicolon list of latitude;longitude;radius triples, then logs in and
 * starts the foreground service. It then polls the geofencing client until the expected fences are
 * registered under the same PendingIntent the app uses. Fences are compared by their toString
 * prefix, which carries the request id, coordinates and radius. One test also delivers an exit
 * transition by hand and follows it through GeofenceTransitionsIntentService to the T_Alarm
 * request the server receives.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.GeofenceTransitionsIntentService;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: geofences. The server's GEOFENCE_EXIT setting becomes fences registered with Play services
 * (the geofencing stand-in) when the service starts; leaving one raises the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobTest {
    /**
     * Intent extra key under which the exit transition is sent to the fences' PendingIntent in the
     * first test.
     */
    private static final String TRANSITION = "com.google.android.location.intent.extra.transition";

    private AlarmServerStub server;
    private PendingIntent fenceIntent;
    private GeofencingClient playServices;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
        // Stored before login, so the fetch at login already sees this fence.
        server.setSetting(AppHarness.PHONE, "GEOFENCE_EXIT", "S", "59.3293;18.0686;250");
        AppHarness.login();
        // Built like the app's own fence intent (same request code and target service), so it
        // compares equal to the PendingIntent the fences are registered under and lets the test
        // list and remove them.
        fenceIntent = PendingIntent.getService(AppHarness.app(), 0,
                new Intent(AppHarness.app(), GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        playServices = LocationServices.getGeofencingClient(AppHarness.app());
        // Removes fences left registered by an earlier test, so the counts below see only this
        // test's fences.
        playServices.removeGeofences(fenceIntent);
    }

    /** The service starts (after login, or at boot): it arms the fences and begins the heartbeat. */
    private static void startService() {
        Robolectric.buildService(ObrazoForegroundService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        // Ends any alarm and stops the geofence manager before the server goes, then resets the
        // components for the next test.
        AppComponents.getInstance().getAlarmController().stopOperation();
        AppComponents.getInstance().getGeofenceManager().stop();
        server.stop();
        AppHarness.freshComponents();
    }

    /**
     * Lists the registered fences as strings such as "Geofence[0 59.3293,18.0686 r=250.0", and the
     * tests match on that prefix of request id, coordinates and radius.
     */
    private List<String> fences() {
        List<String> fences = new ArrayList<>();
        for (Geofence fence : playServices.getRegisteredGeofences(fenceIntent))
            fences.add(fence.toString());
        return fences;
    }

    @Test
    public void leavingTheFenceRaisesTheAlarm() throws Exception {
        startService();
        // Arming is asynchronous, so the test polls until the one fence from the setting
        // 59.3293;18.0686;250 is registered with request id 0.
        AppHarness.waitUntil(() -> fences().size() == 1);
        assertTrue(fences().get(0), fences().get(0).startsWith("Geofence[0 59.3293,18.0686 r=250.0"));

        // Play services sends the exit transition to the fences' PendingIntent
        fenceIntent.send(AppHarness.app(), 0, new Intent().putExtra(TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT));
        // Sending the PendingIntent only records a started service, and the queue may hold others
        // first, such as the foreground service, so entries are drained until the geofence
        // service's intent turns up.
        Intent delivered;
        do {
            delivered = shadowOf(AppHarness.app()).getNextStartedService();
        } while (!GeofenceTransitionsIntentService.class.getName().equals(delivered.getComponent().getClassName()));
        // Runs the transition service by hand with the delivered intent, since the test runner
        // records started services but does not run them.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, delivered).create().startCommand(0, 1);

        // The alarm reaches the server asynchronously, and the first T_Alarm must carry flags 7.
        AppHarness.waitUntil(() -> !server.received("T_Alarm").isEmpty());
        assertEquals("7", server.received("T_Alarm").get(0).attr("flags"));
    }

    @Test
    public void aStopBeforePlayServicesAnswersLeavesTheNextStartToArm() {
        GeofenceManager manager = AppComponents.getInstance().getGeofenceManager();
        // the add's answer comes later, on the main looper; a stop comes first
        manager.start();
        // The stop comes before the add's answer is handled, and it must not leave the manager
        // believing fences are armed.
        manager.stop();
        // The condition is already true, so this call only lets queued work such as the late
        // answer run before the second start.
        AppHarness.waitUntil(() -> true);
        manager.start();
        // The second start must arm again, leaving the one fence from the setting rather than
        // none.
        assertEquals(1, fences().size());
    }

    @Test
    public void aFenceNamedAfterTheServiceStartedIsArmedWhenItArrives() {
        // none at login: the service starts with nothing to arm; the server names one after that
        server.setSetting(AppHarness.PHONE, "GEOFENCE_EXIT", "S", "");
        // Logs in again after clearing credentials, so the login fetch sees the empty setting and
        // the service starts with nothing to arm.
        AppComponents.getInstance().getLoginPresenter().clearCredentials();
        AppHarness.login();
        // Changed after login, so only a fetch after the service starts can deliver this fence,
        // and the test waits for it.
        server.setSetting(AppHarness.PHONE, "GEOFENCE_EXIT", "S", "59.1;18.1;100");
        startService();

        AppHarness.waitUntil(() -> fences().size() == 1);
        assertTrue(fences().get(0), fences().get(0).startsWith("Geofence[0 59.1,18.1 r=100.0"));
    }

    @Test
    public void changedSettingRearmsTheFencesSkippingBadEntries() {
        // changed at the server after login: the service arms the old fence, its first heartbeat
        // fetches the new setting
        server.setSetting(AppHarness.PHONE, "GEOFENCE_EXIT", "S", "59.1;18.1;100;north;18.2;50;59.3;18.3;300;59.4;18.4");
        startService();

        // Waits past the first arming, which registers the single fence set at login (59.3293),
        // until the rearm leaves two fences starting at 59.1.
        AppHarness.waitUntil(() -> fences().size() == 2 && fences().get(0).startsWith("Geofence[0 59.1,"));
        assertTrue(fences().get(0), fences().get(0).startsWith("Geofence[0 59.1,18.1 r=100.0"));
        // Request ids count only accepted entries, so the third triple becomes id 1, not 2.
        assertTrue(fences().get(1), fences().get(1).startsWith("Geofence[1 59.3,18.3 r=300.0"));
    }

}
