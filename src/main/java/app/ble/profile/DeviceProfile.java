/*
 * Describes one kind of BLE device to the rest of the BLE code. It supplies policy flags for
 * connecting, scanning and retrying, the command lists written at each phase, and which
 * characteristic to subscribe to. It also has predicates that classify incoming characteristic
 * values and outgoing packets. BaseProfile supplies defaults, and ValrtProfile and VkProfile
 * specialise it.
 */
package app.ble.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;

import androidx.core.util.Pair;

import app.ble.BatteryCharacteristic;
import app.ble.CommandPacket;
import app.ble.ServiceConfig;

import java.util.List;
import java.util.UUID;

public interface DeviceProfile
{
    boolean isAutoStart();
    boolean isAutoConnect();
    boolean isPersistentConnection();
    boolean isScanEnabled();
    boolean isRetryEnabled();
    int getMaxRetries();

    void setScanCallback(ScanCallback scanCallback);
    void setLeScanCallback(BluetoothAdapter.LeScanCallback leScanCallback);
    BluetoothAdapter.LeScanCallback getLeScanCallback();
    ScanCallback getScanCallback();
    /**
     * Each phase has its own list; ValrtProfile's setup list, for instance, ends with the packets
     * from its config entries.
     */
    List<CommandPacket> getStartupCommands();
    List<CommandPacket> getSetupCommands();
    List<CommandPacket> getStartCommands();
    List<CommandPacket> getStopCommands();
    List<CommandPacket> getReadCommands();
    List<Pair<String, CommandPacket>> getConfigEntries();
    ServiceConfig getDefaultConfig();
    BatteryCharacteristic getBatteryCharacteristic();
    /**
     * A key string paired with two integers; ValrtProfile returns 2 and 50, VkProfile 60 and 100.
     */
    Pair<String, Pair<Integer, Integer>> getBatteryLimits();
    UUID[] getServiceUuids();
    ServiceConfig getServiceConfig();
    long getTimeoutMillis();
    int getResponseCode(BluetoothGattCharacteristic characteristic);
    boolean isDeviceMatch(BluetoothDevice device);
    boolean isBondingRequired();
    boolean isSilenceCommand(CommandPacket packet);
    boolean isAlertCommand(CommandPacket packet);
    boolean isAlertLevelUuid(UUID uuid);
    /**
     * These decide from the value currently stored in the characteristic; in both subclasses a
     * null or empty value gives false.
     */
    boolean isOnValue(BluetoothGattCharacteristic characteristic);
    boolean isOffValue(BluetoothGattCharacteristic characteristic);
    boolean isStealthState(BluetoothGattCharacteristic characteristic);
    boolean isIndicationCharacteristic(BluetoothGattCharacteristic characteristic);
    boolean isNotifyCharacteristic(BluetoothGattCharacteristic characteristic);
    boolean isWriteWithResponse();
    boolean isAutoReconnect();
}
