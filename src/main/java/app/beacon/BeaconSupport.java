package app.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The one check for Bluetooth LE capability, used for beacon scanning and the SafeClick button.
 * It tells whether the device can do BLE at all (API 18 or later and the BLE system feature), not
 * whether Bluetooth is switched on now.
 */
public final class BeaconSupport {

    private BeaconSupport() {
    }

    public static boolean isAvailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
