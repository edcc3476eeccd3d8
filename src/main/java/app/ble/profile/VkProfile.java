/*
 * Profile for devices whose name starts with "vk-1011", ignoring case, driven entirely through the
 * standard immediate-alert characteristic, with the battery service added to its service list. It
 * reports on, off and stealth states from the last two bytes of a characteristic's hex value and
 * subscribes to the battery status characteristic. It asks for a persistent, auto-reconnecting
 * connection with up to ten retries while turning auto-connect off.
 */
package app.ble.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import androidx.core.util.Pair;

import app.ble.CommandPacket;
import app.ble.ServiceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VkProfile extends BaseProfile
{
    /**
     * Used with the client configuration descriptor as the subscription target in
     * getServiceConfig.
     */
    private static final UUID batteryStatusChar = UUID.fromString("00002A1B-0000-1000-8000-00805f9b34fb");

    public VkProfile()
    {
        serviceUuids = new UUID[] { linkLossService, immediateAlertService, UUID.fromString(
                "00001804-0000-1000-8000-00805f9b34fb"), batteryService };
    }

    @Override
    public boolean isDeviceMatch(BluetoothDevice device)
    {
        boolean match = super.isDeviceMatch(device);
        // The base check returns false, so a name such as "VK-1011 tag" lowercases and matches; a
        // null device or empty name does not.
        if (!match && device != null && !TextUtils.isEmpty(device.getName()) &&
                device.getName().toLowerCase().startsWith("vk-1011"))
        {
            match = true;
        }
        return match;
    }

    @Override
    public List<CommandPacket> getStartupCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x00));
        return packets;
    }

    @Override
    public List<CommandPacket> getReadCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x02));
        return packets;
    }

    @Override
    public boolean isOffValue(BluetoothGattCharacteristic characteristic)
    {
        // The trimmed hex must end in the two bytes 01 00, so "05 01 00 " is off, "04 00 " is on
        // through isOnValue and "80 00 " is stealth through isStealthState; a single-byte value
        // matches none of them.
        String hex = readHexValue(characteristic);
        return hex != null && hex.trim().endsWith("01 00");
    }

    @Override
    public boolean isOnValue(BluetoothGattCharacteristic characteristic)
    {
        String hex = readHexValue(characteristic);
        return hex != null && hex.trim().endsWith("04 00");
    }

    @Override
    public ServiceConfig getServiceConfig()
    {
        return new ServiceConfig(batteryService, batteryStatusChar, clientConfigDescriptor, true);
    }

    @Override
    public Pair<String, Pair<Integer, Integer>> getBatteryLimits()
    {
        return new Pair<>("BLEBUTTON_BATTERYLIMIT", new Pair<>(60, 100));
    }

    @Override
    public boolean isStealthState(BluetoothGattCharacteristic characteristic)
    {
        String hex = readHexValue(characteristic);
        return hex != null && hex.trim().endsWith("80 00");
    }

    @Override
    public List<CommandPacket> getStopCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x00));
        return packets;
    }

    @Override
    public List<CommandPacket> getStartCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        // Start writes alert level 0x01, whereas getReadCommands holds 0x02, setup 0x20, and
        // startup and stop both 0x00.
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x01));
        return packets;
    }

    @Override
    public List<CommandPacket> getSetupCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x20));
        return packets;
    }

    @Override
    public boolean isAutoReconnect()
    {
        return true;
    }

    @Override
    public boolean isWriteWithResponse()
    {
        return true;
    }

    /**
     * The base default is true; this profile opts out while keeping auto-reconnect and a
     * persistent connection.
     */
    @Override
    public boolean isAutoConnect()
    {
        return false;
    }

    @Override
    public boolean isPersistentConnection()
    {
        return true;
    }

    @Override
    public int getMaxRetries()
    {
        return 10;
    }
}
