package app.ble;

import java.util.UUID;

/**
 * Names the service and characteristic that hold a device's battery level. Both are fixed at
 * construction.
 */
public final class BatteryCharacteristic
{
    private UUID serviceUuid;
    private UUID charUuid;

    public UUID getServiceUuid()
    {
        return serviceUuid;
    }

    public UUID getCharUuid()
    {
        return charUuid;
    }

    public BatteryCharacteristic(UUID serviceUuid, UUID charUuid)
    {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
    }
}
