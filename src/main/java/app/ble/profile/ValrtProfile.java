/*
 * Profile for devices whose name starts with "v.alrt", ignoring case. Most commands target a
 * vendor control service, alongside the standard immediate-alert characteristic. The stealth byte
 * and the eight-byte connection block are read from the settings store each time a list is built,
 * so edits apply to the next list. Setup writes an init payload, then an acknowledge byte, then
 * the config-entry packets, in that order.
 */
package app.ble.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import androidx.core.util.Pair;

import app.ble.CommandPacket;
import app.ble.ServiceConfig;
import app.settings.PreferenceStore;

import com.obrazo.alarmnew.core.AppComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ValrtProfile extends BaseProfile
{
    private static final UUID connectionChar = UUID.fromString("ffffccc2-00f7-4000-b000-000000000000");
    private static final UUID connectionService = UUID.fromString("ffffccc0-00f7-4000-b000-000000000000");
    private static final UUID commandService = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
    private static final UUID controlService = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    private static final UUID controlChar = UUID.fromString("fffffff1-00f7-4000-b000-000000000000");
    private static final UUID notifyChar = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    private static final UUID ackChar = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    private final static byte[] initPayload = new byte[]
            { (byte) 0x80, (byte) 0xbe, (byte) 0xf5, (byte) 0xac, (byte) 0xff };
    /**
     * Fetched from AppComponents at construction and queried on every call, so changed settings
     * reach the next command list.
     */
    private PreferenceStore settings;

    public ValrtProfile()
    {
        serviceUuids = new UUID[] { linkLossService, immediateAlertService, UUID.fromString(
                "00001804-0000-1000-8000-00805f9b34fb") };

        settings = AppComponents.getInstance().getSettings();
    }

    /**
     * Falls back to 0x03 only when the stored string is empty; otherwise Byte.valueOf parses it,
     * so "5" gives 0x05, while non-numeric text or a value outside -128..127 throws
     * NumberFormatException.
     */
    private CommandPacket getStealthCommand()
    {
        String stealthString = settings.getStringOrDefault("BLEBUTTON_VALRT_STEALTH", "3");
        byte stealthByte = (byte) 0x03;
        if (!TextUtils.isEmpty(stealthString))
            stealthByte = Byte.valueOf(stealthString);
        return new CommandPacket(controlService, controlChar, stealthByte);
    }

    @Override
    public boolean isDeviceMatch(BluetoothDevice device)
    {
        boolean match = super.isDeviceMatch(device);
        // The base check always returns false, so the name decides: "V.ALRT-1" lowercases to
        // "v.alrt-1" and matches, while a null device or empty name does not.
        if (!match && device != null && !TextUtils.isEmpty(device.getName()) &&
                device.getName().toLowerCase().startsWith("v.alrt"))
        {
            match = true;
        }
        return match;
    }

    @Override
    public List<CommandPacket> getStartupCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        // Alert level 0x00 comes first, then the stealth byte to the control characteristic;
        // getStopCommands builds the same two packets.
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x00));
        packets.add(getStealthCommand());
        return packets;
    }

    @Override
    public List<CommandPacket> getReadCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        packets.add(new CommandPacket(controlService, controlChar, (byte) 0x00));
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x02));
        return packets;
    }

    @Override
    public long getTimeoutMillis()
    {
        return TimeUnit.SECONDS.toMillis(20);
    }

    @Override
    public boolean isOffValue(BluetoothGattCharacteristic characteristic)
    {
        // Trimming removes readHexValue's trailing space before the suffix test, so "01 00 "
        // becomes "01 00" and counts as off; a null or empty value is neither off nor on.
        String hex = readHexValue(characteristic);
        return hex != null && hex.trim().endsWith("00");
    }

    @Override
    public boolean isOnValue(BluetoothGattCharacteristic characteristic)
    {
        String hex = readHexValue(characteristic);
        return hex != null && hex.trim().endsWith("01");
    }

    @Override
    public List<Pair<String, CommandPacket>> getConfigEntries()
    {
        List<Pair<String, CommandPacket>> packets = new ArrayList<>();
        // The default string gives the bytes 0x10 0x03 0x20 0x03 0x01 0x00 0x58 0x02.
        byte[] payload = new byte[8];
        String payloadStrings = settings.getStringOrDefault("BLEBUTTON_VALRT_CONNECTION",
                "16;3;32;3;1;0;88;2");
        String[] payloadValues = payloadStrings.split(";");
        // Any count other than eight values drops the connection entry entirely rather than
        // padding or truncating it.
        if (payloadValues != null && payloadValues.length == 8)
        {
            int index = 0;
            for (String value : payloadValues)
            {
                // Masking keeps the low eight bits, so "300" becomes 44 and "-1" becomes 0xFF;
                // non-numeric text throws NumberFormatException.
                payload[index++] = (byte) (Integer.valueOf(value) & 0xff);
            }
            packets.add(new Pair<>("BLEBUTTON_VALRT_CONNECTION", new CommandPacket(connectionService,
                    connectionChar, payload)));
        }

        // Unlike getStealthCommand, an empty stored value drops the stealth entry instead of using
        // 0x03.
        String stealthString = settings.getStringOrDefault("BLEBUTTON_VALRT_STEALTH", "3");
        if (!TextUtils.isEmpty(stealthString))
        {
            byte stealthByte = Byte.valueOf(stealthString);
            packets.add(new Pair<>("BLEBUTTON_VALRT_STEALTH", new CommandPacket(controlService, controlChar,
                    stealthByte)));
        }
        return packets;
    }

    @Override
    public ServiceConfig getServiceConfig()
    {
        // Subscribes to notifyChar on the control service through the standard client
        // configuration descriptor; enabled stays false.
        return new ServiceConfig(controlService, notifyChar, clientConfigDescriptor, true);
    }

    @Override
    public Pair<String, Pair<Integer, Integer>> getBatteryLimits()
    {
        return new Pair<>("BLEBUTTON_BATTERYLIMIT_VALRT", new Pair<>(2, 50));
    }

    @Override
    public List<CommandPacket> getStopCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x00));
        packets.add(getStealthCommand());
        return packets;
    }

    @Override
    public List<CommandPacket> getStartCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        packets.add(new CommandPacket(controlService, controlChar, (byte) 0x01));
        packets.add(new CommandPacket(immediateAlertService, alertLevelChar, (byte) 0x02));
        return packets;
    }

    @Override
    public List<CommandPacket> getSetupCommands()
    {
        List<CommandPacket> packets = new ArrayList<>();
        // The init payload goes first, then 0x01 to the ack characteristic, then each config-entry
        // packet in getConfigEntries order: the connection block, then stealth.
        packets.add(new CommandPacket(controlService, commandService, initPayload));
        packets.add(new CommandPacket(controlService, ackChar, (byte) 0x01));

        for (Pair<String, CommandPacket> configEntry : getConfigEntries())
        {
            packets.add(configEntry.second);
        }

        return packets;
    }

    @Override
    public boolean isWriteWithResponse()
    {
        return true;
    }
}
