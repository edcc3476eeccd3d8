/*
 * Describes one subscription point as a service, a characteristic and a descriptor, plus a
 * notifiable flag and an enabled flag. It has no setters, so values fixed at construction stay
 * fixed.
 */
package app.ble;

import java.util.UUID;

public final class ServiceConfig
{
    private UUID serviceUuid;
    private UUID charUuid;
    private UUID descUuid;
    private boolean notifiable;
    private boolean enabled;

    public UUID getCharUuid()
    {
        return charUuid;
    }

    public UUID getDescUuid()
    {
        return descUuid;
    }

    public UUID getServiceUuid()
    {
        return serviceUuid;
    }

    public boolean isNotifiable()
    {
        return notifiable;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public ServiceConfig(UUID serviceUuid, UUID charUuid, UUID descUuid, boolean notifiable, boolean enabled)
    {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
        this.descUuid = descUuid;
        this.notifiable = notifiable;
        this.enabled = enabled;
    }

    /**
     * Shorthand that leaves enabled false; both shown profiles build their service config through
     * it.
     */
    public ServiceConfig(UUID serviceUuid, UUID charUuid, UUID descUuid, boolean notifiable)
    {
        this(serviceUuid, charUuid, descUuid, notifiable, false);
    }
}
