package app.beacon.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import alarm.controller.AlarmController;
import alarm.controller.OperationStatus.OperationState;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12: beacons. The server names our beacon UUID; AltBeacon's ranging results (Beacon objects
 * built here, handed to the range notifier as the library does) give the closest of ours, which is
 * stored and sent to the alarm centre during an alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobTest {
    private static final String OUR_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final String OTHER_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private AlarmServerStub server;
    private ServiceController<BeaconService> beaconService;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        shadowOf(AppHarness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // AltBeacon's scanning service sets a distance model; this one grows with the signal loss
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));
        // the library's manager outlives a test: drop the notifiers of earlier tests' scanners
        BeaconManager.getInstanceForApplication(AppHarness.app()).removeAllRangeNotifiers();
        // AltBeacon's scanning service runs in the app's process: binding to it gives its messenger
        beaconService = Robolectric.buildService(BeaconService.class).create();
        shadowOf(AppHarness.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHarness.app(), BeaconService.class), beaconService.get().onBind(null));
        server = AppHarness.startServer(0);
        server.setSetting(AppHarness.PHONE, "BEACON_UUID", "S", OUR_UUID.toUpperCase());
        AppHarness.login();
    }

    @After
    public void tearDown() throws Exception {
        AppComponents.getInstance().getAlarmController().stopOperation();
        beaconService.destroy();
        server.stop();
        AppHarness.freshComponents();
    }

    private static Beacon beacon(String uuid, String major, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2(major).setId3("7").setTxPower(-59).setRssi(rssi).build();
    }

    /** AltBeacon reports one ranging cycle to the notifiers the app registered. */
    private static void ranged(Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(AppHarness.app());
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("all", null, null, null));
        }
    }

    private static boolean ranging() {
        return !BeaconManager.getInstanceForApplication(AppHarness.app()).getRangingNotifiers().isEmpty();
    }

    @Test
    public void closestBeaconIsStoredShownAsHomeAndSentDuringAnAlarm() {
        View home = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.imageViewHome);
        assertEquals(View.GONE, home.getVisibility());
        AlarmController controller = AppComponents.getInstance().getAlarmController();
        controller.triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceButtonInApp);
        AppHarness.waitUntil(() -> controller.alarmState == AlarmController.AlarmState.Active && ranging());

        // the nearest one (-50 dBm) is not ours
        ranged(beacon(OTHER_UUID, "1", -50), beacon(OUR_UUID, "2", -80), beacon(OUR_UUID, "3", -65));
        AppHarness.waitUntil(() -> !server.received("T_Location_Update").isEmpty());

        String sent = server.received("T_Location_Update").get(0).attr("location");
        assertTrue(sent, sent.endsWith(":" + OUR_UUID.toUpperCase() + "_3_7"));
        BeaconItem row = AppComponents.getInstance().getStorageManager().findLatestBeaconItem(null);
        assertEquals(OUR_UUID, row.getId1());
        assertEquals("3", row.getId2());
        AppHarness.waitUntil(() -> home.getVisibility() == View.VISIBLE);
    }

    @Test
    public void heartbeatScanSendsOurBeaconAtOnceAndIgnoresOthers() {
        server.setSetting(AppHarness.PHONE, "BEACON_SCAN_INTERVAL", "I", "60");
        server.setSetting(AppHarness.PHONE, "BEACON_SCAN_TIME", "I", "5");
        // the service's first heartbeat fetches the scan settings and starts the background scan
        Robolectric.buildService(ObrazoForegroundService.class).create().startCommand(0, 1);
        AppHarness.waitUntil(BeaconJobTest::ranging);

        // a cycle with only another organisation's beacon is no sighting; the first row and the
        // first heartbeat carrying a beacon are ours
        ranged(beacon(OTHER_UUID, "1", -50));
        ranged(beacon(OTHER_UUID, "1", -50), beacon(OUR_UUID, "4", -70));
        AppHarness.waitUntil(() -> heartbeatWithBeacon() != null);
        assertTrue(heartbeatWithBeacon(), heartbeatWithBeacon().endsWith(":" + OUR_UUID.toUpperCase() + "_4_7"));
        assertEquals("4", AppComponents.getInstance().getStorageManager().findLatestBeaconItem(null).getId2());

        // The server names the other UUID as our second one: the scan restarts with it.
        server.setSetting(AppHarness.PHONE, "BEACON_UUID2", "S", OTHER_UUID);
        AppHarness.waitUntil(() -> AppComponents.getInstance().getBeaconSyncTask().getStatus().getState() != OperationState.IN_PROGRESS);
        AppComponents.getInstance().getBeaconSyncTask().startSync();
        AppHarness.waitUntil(() -> {
            ranged(beacon(OTHER_UUID, "5", -40));
            return server.received("T_Client_Update_Req").stream().anyMatch(heartbeat ->
                    String.valueOf(heartbeat.attr("location")).endsWith(":" + OTHER_UUID.toUpperCase() + "_5_7"));
        });
    }

    private String heartbeatWithBeacon() {
        for (AlarmServerStub.Received heartbeat : server.received("T_Client_Update_Req"))
            if (heartbeat.attr("location") != null)
                return heartbeat.attr("location");
        return null;
    }

}
