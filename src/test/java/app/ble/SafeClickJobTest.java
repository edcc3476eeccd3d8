/*
 * Acts as the BLE alarm button on Robolectric's Bluetooth shadows and checks how SafeClickManager
 * finds it, connects, reads its battery, turns notified presses into an alarm sent to the stub,
 * and reports failures to its listeners. setUp turns on the BLE feature and the adapter, starts
 * the stub, logs in and takes the manager from the components; tearDown releases the manager,
 * stops any alarm operation, stops the stub and resets the components. vkButton and valrtButton
 * build a device through inRange, which also places it in the scanner's results; connected waits
 * for the app's GATT client and completes the connection; notify feeds values through the app's
 * own GATT callback.
 */
package app.ble;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import alarm.controller.AlarmController;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11: the SafeClick BLE button (SafeClickManager with the VK-1011 and V.ALRT profiles) on
 * Robolectric's Bluetooth shadows: the test plays the button's part (advertising, GATT services,
 * notifications of presses).
 */
@RunWith(RobolectricTestRunner.class)
public class SafeClickJobTest {
    private static final UUID IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID VK_BUTTON = UUID.fromString("00002a1b-0000-1000-8000-00805f9b34fb");
    private static final UUID VALRT_CONTROL = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    private static final UUID VALRT_BUTTON = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private AlarmServerStub server;
    private BluetoothAdapter adapter;
    private SafeClickManager manager;
    /**
     * Set by vkButton or valrtButton, so one of them must run before notify, which writes presses
     * through this characteristic.
     */
    private BluetoothGattCharacteristic button;
    /**
     * Set only by vkButton; the battery test changes its value later to simulate a new reading.
     */
    private BluetoothGattCharacteristic battery;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        shadowOf(AppHarness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        server = AppHarness.startServer(0);
        AppHarness.login();
        manager = AppComponents.getInstance().getSafeClickManager();
    }

    @After
    public void tearDown() throws Exception {
        manager.release();
        AppComponents.getInstance().getAlarmController().stopOperation();
        server.stop();
        AppHarness.freshComponents();
    }

    /** A VK-1011 in range: immediate alert, battery level and the button's battery-status char. */
    private BluetoothDevice vkButton(int batteryRaw) {
        battery = characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
        // The raw level is stored as an unsigned byte at offset 0, the value the app reads once it
        // is connected.
        battery.setValue(batteryRaw, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        button = characteristic(VK_BUTTON, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return inRange("VK-1011 A1", "AA:BB:CC:DD:EE:01", service(IMMEDIATE_ALERT,
                characteristic(ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE)),
                service(BATTERY_SERVICE, battery, button));
    }

    private BluetoothDevice valrtButton() {
        button = characteristic(VALRT_BUTTON, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return inRange("V.ALRT 5E", "AA:BB:CC:DD:EE:02", service(VALRT_CONTROL, button));
    }

    private BluetoothDevice inRange(String name, String address, BluetoothGattService... services) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The interceptor runs when the app opens its GATT connection and adds the services, so
        // the app's service discovery finds them.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services)
                shadowOf(gatt).addDiscoverableService(service);
        });
        // Adding the device to the LE scanner's results, with no scan record and an RSSI of -60,
        // is what lets the app's scan find it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        return device;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, property, 0);
        // Every characteristic gets this descriptor, so a write the app makes to it has a target
        // no matter which characteristic it concerns.
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics)
            service.addCharacteristic(c);
        return service;
    }

    /** The button accepts the GATT connection the app opened. */
    private BluetoothGatt connected(BluetoothDevice device) {
        // The order matters: first wait until the app has opened a GATT client for the device,
        // then report the connection as successful, then wait until the manager counts itself
        // connected.
        AppHarness.waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AppHarness.waitUntil(manager::isConnected);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** The button notifies its value, as the GATT client's callback receives it. */
    private void notify(BluetoothGatt gatt, byte... value) {
        // The value is set on the characteristic and also passed to the callback, so it reaches
        // the app whether it reads the argument or the characteristic.
        button.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button, value);
    }

    @Test
    public void threeShortPressesOnTheButtonRaiseTheAlarm() {
        // A raw level of 100 is the top of the profile's range, so the full-battery icon is
        // expected.
        BluetoothDevice device = vkButton(100);
        // The safe-click setting is switched on before the service starts, so starting the service
        // alone leads to a connection.
        AppComponents.getInstance().getSettings().putBoolean(AppHarness.app().getString(R.string.key_safe_click), true);

        ObrazoForegroundService service = Robolectric.buildService(ObrazoForegroundService.class).create().startCommand(0, 1).get();
        BluetoothGatt gatt = connected(device);
        assertEquals(R.drawable.ic_battery_full, manager.getBatteryIconRes());
        Notification status = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's RemoteViews are inflated so that the status text can be
        // read from the resulting view.
        TextView text = status.contentView.apply(AppHarness.app(), null).findViewById(R.id.text);
        assertEquals(AppHarness.app().getString(R.string.safeclick_connected), text.getText().toString());

        for (int i = 0; i < 3; i++) {
            // Each pass notifies 04 00 and then 01 00, one press as the test's name counts them;
            // after three passes the alarm is expected with flags "3".
            notify(gatt, (byte) 0x04, (byte) 0x00);
            notify(gatt, (byte) 0x01, (byte) 0x00);
        }
        AppHarness.waitUntil(() -> !server.received("T_Alarm").isEmpty());
        assertEquals("3", server.received("T_Alarm").get(0).attr("flags"));
    }

    @Test
    public void longPressPatternOnAValrtButton() {
        // The pattern is stored before the button exists and before the connection is started;
        // with it, a short press is expected to be ignored and a 1.5 s hold to raise the alarm.
        AppComponents.getInstance().getSettings().putString(AppHarness.app().getString(R.string.key_safe_click_pattern), "200");
        BluetoothDevice device = valrtButton();
        manager.initializeAndConnect(true);
        BluetoothGatt gatt = connected(device);

        // a short press (on 01, off 00) is not the pattern
        notify(gatt, (byte) 0x01);
        notify(gatt, (byte) 0x00);
        // Three seconds of main-looper time let any delayed handling of the short press run out
        // before the state is checked to be None.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(AlarmController.AlarmState.None, AppComponents.getInstance().getAlarmController().alarmState);

        notify(gatt, (byte) 0x01);
        // The button stays pressed for 1.5 s of looper time before it is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        notify(gatt, (byte) 0x00);
        AppHarness.waitUntil(() -> !server.received("T_Alarm").isEmpty());
    }

    @Test
    public void batteryLevelBetweenTheProfileLimitsGivesTheIcon() {
        // VK-1011: raw 60..100 is 0..100 %
        BluetoothDevice device = vkButton(80);
        manager.initializeAndConnect(true);
        connected(device);
        // Raw 80 maps to (80 - 60) / 40 * 100 = 50 %, which gives the medium icon.
        assertEquals(50, manager.getBatteryLevel());
        assertEquals(R.drawable.ic_battery_medium, manager.getBatteryIconRes());

        battery.setValue(62, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        manager.requestBatteryLevel();
        // No wait follows the request, so the new reading is expected by the time it returns: raw
        // 62 maps to (62 - 60) / 40 * 100 = 5 %, which gives the low icon.
        assertEquals(5, manager.getBatteryLevel());
        assertEquals(R.drawable.ic_battery_low, manager.getBatteryIconRes());

        manager.release();
        // After release the icon resource is 0, meaning there is no battery icon to show.
        assertEquals(0, manager.getBatteryIconRes());
    }

    @Test
    public void connectionProblemsAreReportedToTheListeners() {
        List<String> heard = new ArrayList<>();
        // Each callback is recorded as a string with its `before` flag, so the order and arguments
        // of the reports can be compared one by one.
        manager.addListener(new NoOpDeviceListener() {
            @Override
            public void safeClickNotConnection(boolean before) {
                heard.add("not connected " + before);
            }

            @Override
            public void safeClickCanNotFindAny(boolean before) {
                heard.add("none found " + before);
            }

            @Override
            public void safeClickConnectionFailed(boolean before, SafeClickManager.ConnectionFailureReason reason) {
                heard.add("failed " + before + " " + reason);
            }
        });

        // Bluetooth is off
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the first report is not-connected and the state becomes
        // SAFECLICK_BT_OFF.
        manager.initializeAndConnect(true);
        AppHarness.waitUntil(() -> heard.size() == 1);
        assertEquals("not connected false", heard.get(0));
        assertEquals(SafeClickManager.SafeClickState.SAFECLICK_BT_OFF, manager.getState());

        // no button in range during the three scan windows
        shadowOf(adapter).setEnabled(true);
        manager.initializeAndConnect(true);
        // One minute of looper time covers all three scan windows, after which the none-found
        // report is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("none found false", heard.get(1));

        // a V.ALRT that never answers: 20 s, one retry, then given up
        BluetoothDevice device = valrtButton();
        manager.initializeAndConnect(true);
        // 45 s covers the first 20 s attempt and its retry; two GATT clients are then expected,
        // one per attempt, and the manager ends in SAFECLICK_NOT_USED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals("failed false NoNeedReset", heard.get(2));
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertEquals(SafeClickManager.SafeClickState.SAFECLICK_NOT_USED, manager.getState());
    }

}
