/*
 * Abstract hook whose subclasses act on a BluetoothGatt passed to handleGatt.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

public abstract class GattHandler
{
    public abstract void handleGatt(BluetoothGatt gatt);
}
