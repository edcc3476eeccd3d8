/*
 * Value object for one GATT write: a service UUID, a characteristic UUID within it, and the bytes
 * to send. Profiles build lists of these, and equality is by content, so a packet can be compared
 * against a reference command.
 */
package app.ble;

import java.util.Arrays;
import java.util.UUID;

public final class CommandPacket
{
    private UUID serviceUuid;
    private UUID charUuid;
    private byte[] payload;

    public UUID getCharUuid()
    {
        return charUuid;
    }

    public UUID getServiceUuid()
    {
        return serviceUuid;
    }

    /**
     * Returns the internal array itself, so a caller that changes it also changes this packet's
     * equality and hash.
     */
    public byte[] getPayload()
    {
        return payload;
    }

    public CommandPacket(UUID serviceUuid, UUID charUuid, byte[] payload)
    {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
        this.payload = payload;
    }

    /**
     * Shorthand for one-byte commands; for example, value 0x02 gives the payload {0x02}.
     */
    public CommandPacket(UUID serviceUuid, UUID charUuid, byte value)
    {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
        this.payload = new byte[1];
        this.payload[0] = value;
    }

    /**
     * Compares contents, using Arrays.equals on payloads so it agrees with hashCode; both methods
     * need non-null UUID fields.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommandPacket that = (CommandPacket) o;

        if (!serviceUuid.equals(that.serviceUuid)) return false;
        if (!charUuid.equals(that.charUuid)) return false;
        if (!Arrays.equals(payload, that.payload)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = serviceUuid.hashCode();
        result = 31 * result + charUuid.hashCode();
        result = 31 * result + Arrays.hashCode(payload);
        return result;
    }
}
