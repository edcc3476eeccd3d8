package app.device;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public final class BatteryOptimizationHelper {

    /**
     * True when the app is exempt from battery optimisations. Below M there are none, so true.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
