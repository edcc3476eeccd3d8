/*
 * Supplies default DeviceProfile behaviour so that concrete profiles override only what differs.
 * It stores scan callbacks handed in by callers, defines the standard GATT UUIDs that subclasses
 * build commands from, and offers helpers that read a characteristic's first byte or render its
 * whole value as hex text for the on, off and stealth checks. It leaves getSetupCommands,
 * getBatteryLimits, getServiceConfig and isOffValue unimplemented, so each subclass must provide
 * them. Each list-returning default builds a fresh empty ArrayList, so a caller may add to the
 * result without affecting later calls.
 */
package app.ble.profile;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import androidx.core.util.Pair;

import app.ble.BatteryCharacteristic;
import app.ble.CommandPacket;
import app.ble.ServiceConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class BaseProfile implements DeviceProfile
{
    /**
     * Set by setScanCallback and returned unchanged by getScanCallback; nothing here invokes it.
     */
    protected ScanCallback scanCallback;

    @Override
    public void setScanCallback(ScanCallback scanCallback)
    {
        this.scanCallback = scanCallback;
    }

    @Override
    public BluetoothAdapter.LeScanCallback getLeScanCallback()
    {
        return leScanCallback;
    }

    @Override
    public List<CommandPacket> getStartupCommands()
    {
        return new ArrayList<>();
    }

    /**
     * Standard Bluetooth SIG 16-bit UUIDs expanded onto the base UUID; subclasses use them in
     * their service lists and alert-level commands.
     */
    protected static final UUID linkLossService = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    protected static final UUID immediateAlertService = UUID.fromString("00001802-0000-1000-8000-00805F9B34FB");
    protected static final UUID alertLevelChar = UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB");

    /**
     * True only for a write of the single byte 0x00 to the alert-level characteristic of the
     * immediate-alert service; a payload of {0x00, 0x00}, or the same byte on another service,
     * does not match, and a null packet returns false.
     */
    @Override
    public boolean isSilenceCommand(CommandPacket packet)
    {
        return packet != null &&
                packet.getServiceUuid().equals(immediateAlertService) &&
                packet.getCharUuid().equals(alertLevelChar) &&
                Arrays.equals(packet.getPayload(), new byte[] { 0x00 });
    }

    @Override
    public boolean isAlertLevelUuid(UUID charUuid)
    {
        // A null UUID returns false instead of throwing.
        return charUuid != null && alertLevelChar.equals(charUuid);
    }

    @Override
    public ScanCallback getScanCallback()
    {
        return scanCallback;
    }

    protected static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected static final UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    protected static final UUID deviceInformationService = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    protected static final UUID humanInterfaceDeviceService = UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");
    protected static final UUID scanParametersService = UUID.fromString("00001813-0000-1000-8000-00805F9B34FB");
    protected static final UUID batteryLevelCharacteristic = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * Assigned by each subclass constructor; until then getServiceUuids returns null.
     */
    protected UUID[] serviceUuids;

    @Override
    public UUID[] getServiceUuids()
    {
        return serviceUuids;
    }

    protected BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Reads offset 0 as an unsigned 8-bit value, so byte 0xFF gives 255; below API 18 it returns
     * null without touching the characteristic.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected Integer readIntValue(BluetoothGattCharacteristic characteristic)
    {
        Integer result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        return result;
    }

    // Formats the characteristic value as space-separated hex bytes, e.g. "01 00 "
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected String readHexValue(BluetoothGattCharacteristic characteristic)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            byte[] data = characteristic.getValue();
            // A null or empty value falls through to the null return, as does an API level below
            // 18, so callers must check for null.
            if (data != null && data.length > 0)
            {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                {
                    // For a byte argument %02X prints the unsigned two-digit form, so -128 becomes
                    // 80; each byte is followed by a space, which leaves a trailing one.
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                return stringBuilder.toString();
            }
        }
        return null;
    }

    @Override
    public List<CommandPacket> getReadCommands()
    {
        return new ArrayList<>();
    }

    @Override
    public List<Pair<String, CommandPacket>> getConfigEntries()
    {
        return new ArrayList<>();
    }

    @Override
    public void setLeScanCallback(BluetoothAdapter.LeScanCallback leScanCallback)
    {
        this.leScanCallback = leScanCallback;
    }

    /**
     * Builds a new instance on each call from the standard battery service and battery level
     * characteristic.
     */
    @Override
    public BatteryCharacteristic getBatteryCharacteristic()
    {
        return new BatteryCharacteristic(batteryService, batteryLevelCharacteristic);
    }

    /**
     * Nothing matches by default; both subclasses call this first and then test the device name.
     */
    @Override
    public boolean isDeviceMatch(BluetoothDevice device)
    {
        return false;
    }

    @Override
    public boolean isBondingRequired()
    {
        return false;
    }

    @Override
    public boolean isAutoReconnect()
    {
        return false;
    }

    @Override
    public boolean isWriteWithResponse()
    {
        return false;
    }

    @Override
    public boolean isIndicationCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        return false;
    }

    @Override
    public long getTimeoutMillis()
    {
        return -1;
    }

    @Override
    public int getResponseCode(BluetoothGattCharacteristic characteristic)
    {
        return 0;
    }

    /**
     * The defaults connect automatically, retry and scan, with getMaxRetries giving 1; VkProfile
     * turns auto-connect off and raises retries to 10.
     */
    @Override
    public boolean isAutoConnect()
    {
        return true;
    }

    @Override
    public boolean isOnValue(BluetoothGattCharacteristic characteristic)
    {
        return false;
    }

    @Override
    public boolean isRetryEnabled()
    {
        return true;
    }

    @Override
    public boolean isScanEnabled()
    {
        return true;
    }

    @Override
    public boolean isNotifyCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        return false;
    }

    @Override
    public boolean isPersistentConnection()
    {
        return false;
    }

    @Override
    public boolean isStealthState(BluetoothGattCharacteristic characteristic)
    {
        return false;
    }

    /**
     * Same test as isSilenceCommand, but for the one-byte payload {0x02}.
     */
    @Override
    public boolean isAlertCommand(CommandPacket packet)
    {
        return packet != null &&
                packet.getServiceUuid().equals(immediateAlertService) &&
                packet.getCharUuid().equals(alertLevelChar) &&
                Arrays.equals(packet.getPayload(), new byte[] { 0x02 });
    }

    @Override
    public List<CommandPacket> getStopCommands()
    {
        return new ArrayList<>();
    }

    @Override
    public List<CommandPacket> getStartCommands()
    {
        return new ArrayList<>();
    }

    @Override
    public boolean isAutoStart()
    {
        return false;
    }

    @Override
    public int getMaxRetries()
    {
        return 1;
    }

    /**
     * Null means no default config; neither shown subclass overrides it, so callers must handle
     * null.
     */
    @Override
    public ServiceConfig getDefaultConfig()
    {
        return null;
    }
}
