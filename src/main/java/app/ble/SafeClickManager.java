/*
 * initializeAndConnect scans for a button in up to three timed rounds with pauses between them. A
 * matching advertisement ends the scan and opens a GATT connection, guarded by the profile's
 * timeout and retry count. Once the button characteristic is found, the address is stored, and the
 * setup, startup, notification and battery operations run through a queue that sends one at a
 * time. Button notifications build a click string that is checked against the stored pattern.
 * Handler runnables and GATT callbacks change state only through synchronized methods, and release
 * cancels every pending runnable.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import alarm.controller.AlarmController;
import app.ble.profile.DeviceProfile;
import app.ble.profile.ValrtProfile;
import app.ble.profile.VkProfile;
import app.logging.LogWrapper;
import app.settings.PreferenceStore;

import com.obrazo.alarmnew.core.AppComponents;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import se.sensec.personlarm.R;

/**
 * Finds, connects and watches one SafeClick BLE button of a known profile (VK-1011, V.ALRT).
 * Presses are decoded into the click pattern of key_safe_click_pattern and then raise a SafeClick
 * alarm. GATT callbacks arrive on binder threads; listeners and the alarm are called on the main
 * looper.
 */
public class SafeClickManager
{
    /**
     * Every callback is posted to the main looper. before tells whether a button address was
     * stored when the current attempt began.
     */
    public interface SafeClickListener
    {
        void safeClickUpdateUI();
        /**
         * Sent with the known flag when Bluetooth is off, and with true when an established link
         * is lost.
         */
        void safeClickNotConnection(boolean before);
        void safeClickConnectionFailed(boolean before, ConnectionFailureReason reason);
        /**
         * Sent when no address was stored and no matching button appeared in any scan round.
         */
        void safeClickCanNotFindAny(boolean before);
        void safeClickConnected(boolean before);
        void safeClickDismissBeep();
    }

    /**
     * NoNeedReset covers timeouts and dropped or refused connections. CanNotFoundToConnect covers
     * a known button that no scan round found. NeedReset covers a device without the profile's
     * button characteristic.
     */
    public enum ConnectionFailureReason
    {
        NoNeedReset,
        CanNotFoundToConnect,
        NeedReset
    }

    public enum SafeClickState
    {
        SAFECLICK_NOT_USED,
        SAFECLICK_CONNECTED,
        SAFECLICK_BT_OFF,
        SAFECLICK_CONNECTING,
        SAFECLICK_BONDING,
        SAFECLICK_DISCOVERING_SERVICES
    }

    // Address of the last connected button; a stored address means "a device was known before".
    private static final String DEVICE_ADDRESS_KEY = "SAFECLICK_DEVICE_ADDRESS";
    // A press held at least this long counts as long ('2'), shorter as short ('1').
    private static final long LONG_PRESS_MS = 1000;
    // A press starting later than this after the last release begins a new pattern.
    private static final long PRESS_GAP_MS = 2000;
    private static final long BUZZ_MS = 1000;
    // BLE_SCAN_TIME1..3 (scan windows) and BLE_SCAN_PERIOD1..2 (pauses between them), in seconds.
    private static final int SCAN_ROUNDS = 3;
    /**
     * These are used when a round's setting is absent. With the defaults a full search takes 10 +
     * 10 + 10 + 10 + 10 = 50 seconds: three scans and two pauses.
     */
    private static final int DEFAULT_SCAN_TIME_S = 10;
    private static final int DEFAULT_SCAN_PERIOD_S = 10;

    private final LogWrapper log = LogWrapper.forClass(SafeClickManager.class);
    private final Context context;
    private final PreferenceStore settings;
    /**
     * Timeouts, listener calls, silencing and the alarm trigger all run on this main-looper
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the main looper iterate a snapshot while listeners are added or removed
     * on other threads.
     */
    private final CopyOnWriteArrayList<SafeClickListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The order matters because findProfile returns the first match, so VK is tried before V.ALRT.
     */
    private final List<DeviceProfile> profiles = new ArrayList<>();
    private final LinkedList<GattHandler> gattQueue = new LinkedList<>();

    /**
     * The state and battery level are volatile because getState, isConnected and getBatteryLevel
     * read them without the lock.
     */
    private volatile SafeClickState state = SafeClickState.SAFECLICK_NOT_USED;
    private volatile int batteryLevel = -1;
    private BluetoothLeScanner scanner;
    private BluetoothDevice device;
    /**
     * This is the current connection. Callbacks carrying any other BluetoothGatt are ignored.
     */
    private BluetoothGatt gatt;
    private DeviceProfile profile;
    private boolean before;
    private boolean gattBusy;
    /**
     * This counter is 0-based (0..SCAN_ROUNDS-1), while the setting keys use 1-based suffixes.
     */
    private int scanRound;
    private int retries;
    /**
     * A value of -1 means no press is in progress, so an off value without a preceding on value
     * adds nothing.
     */
    private long pressStart = -1;
    private long lastRelease;
    private String clicks = "";

    /**
     * These runnables are kept as fields so removeCallbacks can cancel exactly these instances.
     */
    private final Runnable scanTimeoutTask = () -> onScanTimeout();
    private final Runnable scanRestartTask = () -> startScan();
    private final Runnable connectTimeoutTask = () -> onConnectFailed(ConnectionFailureReason.NoNeedReset);
    private final Runnable silenceTask = () -> silence();

    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Every result is filtered in onDeviceFound, including results that arrive after the
            // scan was stopped.
            onDeviceFound(result);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            // The scan window's timeout moves on to the next round.
            log.trace("onScanFailed errorCode:" + errorCode);
        }
    };

    /**
     * Write and descriptor callbacks only free the operation queue; their status is not looked at.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            onGattConnectionChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            onGattServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
        {
            onButtonValue(g, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            onBatteryRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            onGattOperationDone(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            onGattOperationDone(g);
        }
    };

    /**
     * Must not reach getAlarmController: AlarmController's constructor asks AppComponents for this
     * manager.
     */
    public SafeClickManager(Context context)
    {
        this.context = context;
        this.settings = AppComponents.getInstance().getSettings();
        // Both profiles are registered at construction, in the order findProfile tries them.
        profiles.add(new VkProfile());
        profiles.add(new ValrtProfile());
    }

    public void addListener(SafeClickListener listener)
    {
        // Nulls and duplicates are skipped, so a listener registered twice is called once.
        if (listener != null)
            listeners.addIfAbsent(listener);
    }

    public void removeListener(SafeClickListener listener)
    {
        listeners.remove(listener);
    }

    public SafeClickState getState()
    {
        return state;
    }

    public boolean isConnected()
    {
        return state == SafeClickState.SAFECLICK_CONNECTED;
    }

    /**
     * False while an alarm is pending or active (the click pattern must not change then).
     */
    public boolean isNotInAlarm()
    {
        // This reads the alarm controller's alarmState field directly; None means no alarm.
        return AppComponents.getInstance().getAlarmController().alarmState == AlarmController.AlarmState.None;
    }

    /**
     * Battery level in percent between the profile's limits, -1 when unknown.
     */
    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    /**
     * 0 when no button is connected or its level is unknown.
     */
    public int getBatteryIconRes()
    {
        // The volatile field is copied once so that both checks and the thresholds see the same
        // value. For example, 33 gives low, 34 and 66 give medium, and 67 gives full.
        int level = batteryLevel;
        if (!isConnected() || level < 0)
            return 0;
        if (level < 34)
            return R.drawable.ic_battery_low;
        if (level < 67)
            return R.drawable.ic_battery_medium;
        return R.drawable.ic_battery_full;
    }

    /**
     * Drops any scan or connection and starts over: scans for the known button, or with newDevice
     * for any button of a known profile, then connects.
     */
    public synchronized void initializeAndConnect(boolean newDevice)
    {
        log.trace("initializeAndConnect newDevice:" + newDevice);
        // Everything is cancelled first, so a previous scan, connection or buzz cannot fire into
        // the new attempt.
        release();
        if (newDevice)
            settings.removeKey(DEVICE_ADDRESS_KEY);
        before = settings.getString(DEVICE_ADDRESS_KEY) != null;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        // The scanner is null when there is no manager, no adapter, or the adapter is switched
        // off.
        scanner = (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null)
        {
            setState(SafeClickState.SAFECLICK_BT_OFF);
            // before is copied because the posted lambda runs later, when the field may have
            // changed.
            final boolean wasKnown = before;
            notifyListeners(l -> l.safeClickNotConnection(wasKnown));
            return;
        }

        setState(SafeClickState.SAFECLICK_CONNECTING);
        // The search restarts from the first round's settings.
        scanRound = 0;
        startScan();
    }

    /**
     * Stops scanning, closes the connection and forgets the battery level. The known address is
     * kept.
     */
    public synchronized void release()
    {
        handler.removeCallbacks(scanTimeoutTask);
        handler.removeCallbacks(scanRestartTask);
        handler.removeCallbacks(connectTimeoutTask);
        handler.removeCallbacks(silenceTask);
        stopScan();
        closeGatt();
        // A null scanner also makes startScan and onDeviceFound return at once.
        scanner = null;
        device = null;
        profile = null;
        batteryLevel = -1;
        clicks = "";
        pressStart = -1;
        setState(SafeClickState.SAFECLICK_NOT_USED);
    }

    /**
     * Asks the button for its battery level; getBatteryLevel gives it once the read has answered.
     */
    public synchronized void requestBatteryLevel()
    {
        // Only the read is queued here; onBatteryRead stores the result and updates the UI.
        if (isConnected())
            addGattOperation(readBatteryOperation());
    }

    /**
     * Sounds the button through its immediate alert for BUZZ_MS, then silences it.
     */
    public synchronized void buzzSafeClick()
    {
        if (!isConnected())
            return;
        // The profile's commands are queued in order and sent one at a time.
        for (CommandPacket packet : profile.getReadCommands())
            addGattOperation(writeOperation(packet));
        // Buzzing again restarts the silence timer, so repeated calls lengthen the sound.
        handler.removeCallbacks(silenceTask);
        handler.postDelayed(silenceTask, BUZZ_MS);
    }

    private synchronized void silence()
    {
        // If the link was lost before the timer fired, no stop commands are sent and no dismiss is
        // reported.
        if (!isConnected())
            return;
        for (CommandPacket packet : profile.getStopCommands())
            addGattOperation(writeOperation(packet));
        notifyListeners(l -> l.safeClickDismissBeep());
    }

    private synchronized void startScan()
    {
        if (scanner == null)
            return;
        // Round 0 reads BLE_SCAN_TIME1, and round 2 reads BLE_SCAN_TIME3.
        int scanTime = settings.getInt("BLE_SCAN_TIME" + (scanRound + 1), DEFAULT_SCAN_TIME_S);
        log.trace("startScan round:" + scanRound + " time(s):" + scanTime);
        try
        {
            // A failure to start is only logged. The timeout below is still posted, so the rounds
            // continue.
            scanner.startScan(scanCallback);
        }
        catch (RuntimeException err)
        {
            log.logError("startScan", err);
        }
        handler.postDelayed(scanTimeoutTask, TimeUnit.SECONDS.toMillis(scanTime));
    }

    private void stopScan()
    {
        if (scanner == null)
            return;
        try
        {
            scanner.stopScan(scanCallback);
        }
        catch (RuntimeException err)
        {
            log.logError("stopScan", err);
        }
    }

    private synchronized void onScanTimeout()
    {
        stopScan();
        // With three rounds, the ends of rounds 0 and 1 schedule a pause and a rescan, and the end
        // of round 2 gives up.
        if (scanRound < SCAN_ROUNDS - 1)
        {
            // The pause is read before the increment, so the pause after round 0 comes from
            // BLE_SCAN_PERIOD1.
            int period = settings.getInt("BLE_SCAN_PERIOD" + (scanRound + 1), DEFAULT_SCAN_PERIOD_S);
            scanRound++;
            handler.postDelayed(scanRestartTask, TimeUnit.SECONDS.toMillis(period));
            return;
        }

        log.trace("onScanTimeout, no button found, before:" + before);
        scanner = null;
        setState(SafeClickState.SAFECLICK_NOT_USED);
        final boolean wasKnown = before;
        // A known button that was not found is reported as a connection failure; otherwise no
        // button was found at all.
        if (wasKnown)
            notifyListeners(l -> l.safeClickConnectionFailed(true, ConnectionFailureReason.CanNotFoundToConnect));
        else
            notifyListeners(l -> l.safeClickCanNotFindAny(false));
    }

    private synchronized void onDeviceFound(ScanResult result)
    {
        // Results are dropped once scanning has ended or a connection exists.
        if (scanner == null || gatt != null)
            return;
        BluetoothDevice found = result.getDevice();
        String knownAddress = settings.getString(DEVICE_ADDRESS_KEY);
        // When an address is stored, only that address is accepted, compared without regard to
        // case.
        if (knownAddress != null && !knownAddress.equalsIgnoreCase(found.getAddress()))
            return;
        DeviceProfile match = findProfile(found, result.getScanRecord());
        if (match == null)
            return;

        log.trace("onDeviceFound " + found.getAddress() + " profile:" + match.getClass().getSimpleName());
        // The pending timeout and restart are cancelled so the search cannot go on beside the
        // connection.
        handler.removeCallbacks(scanTimeoutTask);
        handler.removeCallbacks(scanRestartTask);
        stopScan();
        scanner = null;
        device = found;
        profile = match;
        // The retry budget starts fresh for each device found.
        retries = 0;
        connect(profile.isAutoConnect(), true);
    }

    /**
     * A device belongs to a profile by its name prefix, or when it advertises all of the
     * profile's service UUIDs.
     */
    private DeviceProfile findProfile(BluetoothDevice found, ScanRecord record)
    {
        // The advertisement may carry no service list; then only the name check can match.
        List<ParcelUuid> advertised = record != null ? record.getServiceUuids() : null;
        for (DeviceProfile candidate : profiles)
        {
            // A name match wins before any UUID check.
            if (candidate.isDeviceMatch(found))
                return candidate;
            if (advertised != null && candidate.getServiceUuids() != null)
            {
                boolean all = true;
                // Every UUID must be advertised. A profile with two UUIDs against an advertisement
                // holding one of them does not match, while an empty profile list matches any
                // non-null advertised list.
                for (UUID uuid : candidate.getServiceUuids())
                    all &= advertised.contains(new ParcelUuid(uuid));
                if (all)
                    return candidate;
            }
        }
        return null;
    }

    private void connect(boolean autoConnect, boolean withTimeout)
    {
        // Each attempt starts with an empty queue and no outstanding operation.
        setState(SafeClickState.SAFECLICK_CONNECTING);
        gattQueue.clear();
        gattBusy = false;
        try
        {
            // Every caller clears gatt beforehand, so it stays null when connectGatt throws or
            // returns null.
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        }
        catch (RuntimeException err)
        {
            log.logError("connectGatt", err);
        }
        if (gatt == null)
        {
            // An immediate failure goes through the same path as a timeout and uses up a retry.
            handler.post(connectTimeoutTask);
            return;
        }
        // A non-positive profile timeout, or withTimeout false as in background reconnects, leaves
        // the attempt waiting with no deadline.
        if (withTimeout && profile.getTimeoutMillis() > 0)
            handler.postDelayed(connectTimeoutTask, profile.getTimeoutMillis());
    }

    private void closeGatt()
    {
        BluetoothGatt g = gatt;
        // gatt is cleared before disconnecting, so the old connection's own callbacks fail the g
        // != gatt check and are ignored.
        gatt = null;
        gattQueue.clear();
        gattBusy = false;
        if (g != null)
        {
            try
            {
                g.disconnect();
                g.close();
            }
            catch (RuntimeException err)
            {
                log.logError("closeGatt", err);
            }
        }
    }

    /**
     * A connection that did not come up: retried as the profile allows, then reported.
     */
    private synchronized void onConnectFailed(ConnectionFailureReason reason)
    {
        handler.removeCallbacks(connectTimeoutTask);
        // A null device means the manager was released or has given up, so a late timeout does
        // nothing.
        if (device == null)
            return;
        closeGatt();
        // With maxRetries 2 there are up to three attempts in all before the failure is reported.
        if (profile.isRetryEnabled() && retries < profile.getMaxRetries())
        {
            retries++;
            log.trace("onConnectFailed " + reason + ", retry " + retries);
            connect(profile.isAutoConnect(), true);
            return;
        }

        log.trace("onConnectFailed " + reason + ", giving up");
        device = null;
        setState(SafeClickState.SAFECLICK_NOT_USED);
        final boolean wasKnown = before;
        notifyListeners(l -> l.safeClickConnectionFailed(wasKnown, reason));
    }

    private synchronized void onGattConnectionChange(BluetoothGatt g, int status, int newState)
    {
        log.trace("onConnectionStateChange status:" + status + " newState:" + newState + " state:" + state);
        // Callbacks from closed or replaced connections are ignored here.
        if (g != gatt)
            return;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
        {
            handler.removeCallbacks(connectTimeoutTask);
            setState(SafeClickState.SAFECLICK_DISCOVERING_SERVICES);
            // If discovery cannot be started, that counts as a failed connection.
            if (!g.discoverServices())
                onConnectFailed(ConnectionFailureReason.NoNeedReset);
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS)
        {
            // A drop after a full connection reconnects in the background. A drop during setup
            // counts as a failed attempt.
            if (isConnected())
            {
                // Link lost: wait in the background until the button is back in range.
                closeGatt();
                clicks = "";
                pressStart = -1;
                retries = 0;
                // The background reconnect uses autoConnect and no timeout, so it waits until the
                // button is back in range.
                connect(true, false);
                notifyListeners(l -> l.safeClickNotConnection(true));
            }
            else
            {
                onConnectFailed(ConnectionFailureReason.NoNeedReset);
            }
        }
    }

    private synchronized void onGattServicesDiscovered(BluetoothGatt g, int status)
    {
        if (g != gatt)
            return;
        ServiceConfig config = profile.getServiceConfig();
        BluetoothGattCharacteristic button = findCharacteristic(g, config.getServiceUuid(), config.getCharUuid());
        // Either a failed discovery or a missing button characteristic ends here.
        if (status != BluetoothGatt.GATT_SUCCESS || button == null)
        {
            // Not the button the profile describes.
            onConnectFailed(ConnectionFailureReason.NeedReset);
            return;
        }

        // The address is stored only after the characteristic check, so later searches accept only
        // this button.
        settings.putString(DEVICE_ADDRESS_KEY, g.getDevice().getAddress());
        // Queue order: setup commands, then startup commands, then enabling notifications, then
        // the first battery read.
        for (CommandPacket packet : profile.getSetupCommands())
            addGattOperation(writeOperation(packet));
        for (CommandPacket packet : profile.getStartupCommands())
            addGattOperation(writeOperation(packet));
        addGattOperation(notifyOperation(config));
        addGattOperation(readBatteryOperation());

        final boolean wasKnown = before;
        // From now on before is true, so later failures are reported as concerning a known button.
        before = true;
        setState(SafeClickState.SAFECLICK_CONNECTED);
        notifyListeners(l -> l.safeClickConnected(wasKnown));
    }

    /**
     * The button reports press (on) and release (off). Each release adds '1' (short) or '2' (long)
     * to the clicks; the pattern "111" is three short presses, "200" one long press (zeros are
     * padding).
     */
    private synchronized void onButtonValue(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
    {
        // Only notifications from the current connection on the profile's button characteristic
        // count.
        if (g != gatt || profile == null || !characteristic.getUuid().equals(profile.getServiceConfig().getCharUuid()))
            return;
        // elapsedRealtime is monotonic, so changes to the wall clock cannot distort press
        // durations.
        long now = SystemClock.elapsedRealtime();
        if (profile.isOnValue(characteristic))
        {
            // For example, after a release at t=0, a press at 2500 ms is more than 2000 ms later,
            // so it starts a new pattern.
            if (now - lastRelease > PRESS_GAP_MS)
                clicks = "";
            pressStart = now;
        }
        else if (profile.isOffValue(characteristic) && pressStart >= 0)
        {
            // For example, a press at 1000 and a release at 2200 last 1200 ms, which is at least
            // LONG_PRESS_MS, so '2' is added.
            clicks += (now - pressStart >= LONG_PRESS_MS) ? "2" : "1";
            pressStart = -1;
            lastRelease = now;
            checkClickPattern();
        }
    }

    private void checkClickPattern()
    {
        String pattern = settings.getStringOrDefault(context.getString(R.string.key_safe_click_pattern),
                context.getString(R.string.default_safe_click_pattern));
        // Zeros are removed, so "200" becomes "2". A null pattern becomes "", which never matches.
        pattern = pattern != null ? pattern.replace("0", "") : "";
        // Presses that cannot start the pattern are dropped from the front.
        while (!clicks.isEmpty() && !pattern.startsWith(clicks))
            clicks = clicks.substring(1);
        log.trace("checkClickPattern clicks:" + clicks + " pattern:" + pattern);
        // With pattern "21", a first short press gives "1", which is dropped because "21" does not
        // start with it. A long press then gives "2", and a short press gives "21", which matches.
        if (!pattern.isEmpty() && clicks.equals(pattern))
        {
            // The clicks are cleared so the next press starts a new pattern. The alarm is
            // triggered on the main looper.
            clicks = "";
            handler.post(() -> AppComponents.getInstance().getAlarmController()
                    .triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceSafeClick));
        }
    }

    private synchronized void onBatteryRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
    {
        if (g != gatt)
            return;
        BatteryCharacteristic battery = profile.getBatteryCharacteristic();
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(battery.getCharUuid()))
        {
            // The first byte of the value is read as an unsigned number.
            Integer raw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (raw != null)
            {
                // The profile's limits (server settings may override them) map to 0..100 %.
                Pair<String, Pair<Integer, Integer>> limits = profile.getBatteryLimits();
                // limits.first is the settings key, and limits.second holds the profile's
                // defaults.
                int low = settings.getInt(limits.first, limits.second.first);
                int high = settings.getMaxInt(limits.first, limits.second.second);
                // With low 100 and high 200, a raw value of 150 gives 50 %. A raw value of 90
                // gives -10, which is clamped to 0. When high is not above low, the raw value is
                // used as it is.
                int level = high > low ? (raw - low) * 100 / (high - low) : raw;
                batteryLevel = Math.max(0, Math.min(100, level));
                log.trace("battery raw:" + raw + " level:" + batteryLevel);
                notifyListeners(l -> l.safeClickUpdateUI());
            }
        }
        // The queue is freed whatever the outcome, including failures and other characteristics.
        onGattOperationDone(g);
    }

    private synchronized void onGattOperationDone(BluetoothGatt g)
    {
        if (g != gatt)
            return;
        gattBusy = false;
        runGattOperations();
    }

    /**
     * GATT allows one outstanding operation; the others wait in gattQueue. An operation marks
     * gattBusy before it starts, as its callback may come before the call returns (and then clears
     * it); a call that fails clears it.
     */
    private void addGattOperation(GattHandler operation)
    {
        gattQueue.add(operation);
        runGattOperations();
    }

    private void runGattOperations()
    {
        // The loop stops as soon as an operation marks the queue busy. An operation that finds no
        // characteristic leaves it free, so the next one runs straight away.
        while (!gattBusy && gatt != null && !gattQueue.isEmpty())
            gattQueue.poll().handleGatt(gatt);
    }

    private GattHandler writeOperation(final CommandPacket packet)
    {
        // The write type is fixed when the operation is created, from the profile in use at that
        // moment.
        final boolean withResponse = profile.isWriteWithResponse();
        return new GattHandler()
        {
            @Override
            public void handleGatt(BluetoothGatt g)
            {
                BluetoothGattCharacteristic characteristic = findCharacteristic(g, packet.getServiceUuid(), packet.getCharUuid());
                if (characteristic == null)
                    return;
                characteristic.setValue(packet.getPayload());
                characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gattBusy = true;
                gattBusy = g.writeCharacteristic(characteristic) && gattBusy;
            }
        };
    }

    private GattHandler notifyOperation(final ServiceConfig config)
    {
        return new GattHandler()
        {
            @Override
            public void handleGatt(BluetoothGatt g)
            {
                BluetoothGattCharacteristic characteristic = findCharacteristic(g, config.getServiceUuid(), config.getCharUuid());
                if (characteristic == null)
                    return;
                // This enables notifications on the phone's side; the descriptor write below asks
                // the button to send them.
                g.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(config.getDescUuid());
                if (descriptor == null)
                    return;
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gattBusy = true;
                gattBusy = g.writeDescriptor(descriptor) && gattBusy;
            }
        };
    }

    private GattHandler readBatteryOperation()
    {
        final BatteryCharacteristic battery = profile.getBatteryCharacteristic();
        return new GattHandler()
        {
            @Override
            public void handleGatt(BluetoothGatt g)
            {
                BluetoothGattCharacteristic characteristic = findCharacteristic(g, battery.getServiceUuid(), battery.getCharUuid());
                if (characteristic == null)
                    return;
                gattBusy = true;
                gattBusy = g.readCharacteristic(characteristic) && gattBusy;
            }
        };
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt g, UUID serviceUuid, UUID charUuid)
    {
        BluetoothGattService service = g.getService(serviceUuid);
        // null is returned when either the service or the characteristic is missing.
        return service != null ? service.getCharacteristic(charUuid) : null;
    }

    private void setState(SafeClickState newState)
    {
        // Listeners are updated only on real changes, so setting the same state again posts
        // nothing.
        if (state != newState)
        {
            state = newState;
            notifyListeners(l -> l.safeClickUpdateUI());
        }
    }

    private void notifyListeners(final Consumer<SafeClickListener> call)
    {
        // Listener calls always run on the main looper, in registration order, after the calling
        // method has returned.
        handler.post(() -> {
            for (SafeClickListener listener : listeners)
                call.accept(listener);
        });
    }
}
