/*
 * Collects permission and setup problems into one int bitmask with one bit per constant, so
 * callers test each bit with &. For example, a missing battery exemption plus missing overlay
 * access gives 0x4 | 0x10 = 0x14.
 */
package app.device;

import android.content.Context;

import com.obrazo.alarmnew.core.AppComponents;

import se.sensec.personlarm.R;

public final class PermissionFlags {
    public static final int NEW_APP_VERSION = 0x1;
    public static final int NO_PERMISSIONS = 0x2;
    public static final int BATTERY_OPTIMIZATIONS = 0x4;
    public static final int NOTIFICATION_LISTENER = 0x8;
    public static final int OVERLAY = 0x10;
    public static final int BACKGROUND_LOCATION_PERMISSION = 0x20;

    public static int getPermissionProblems(Context ctx) {
        // A stored server app version above 2051 sets NEW_APP_VERSION; when no value is stored,
        // the default 2051 leaves the bit clear.
        int appVersion = AppComponents.getInstance().getSettings().getInt(ctx.getString(R.string.server_setting_app_version),
                2051);
        int flags = 0;
        if (appVersion > 2051)
            flags |= NEW_APP_VERSION;
        if (!PermissionUtils.hasAllPermissions(ctx))
            flags |= NO_PERMISSIONS;
        if (!BatteryOptimizationHelper.isIgnoringBatteryOptimizations(ctx))
            flags |= BATTERY_OPTIMIZATIONS;
        // That check reports true only on API 21 to 25, so this bit can be set only on those
        // releases.
        if (PermissionUtils.isNotificationListenerDisabled(ctx))
            flags |= NOTIFICATION_LISTENER;
        if (!PermissionUtils.canDrawOverlays(ctx))
            flags |= OVERLAY;
        if (!PermissionUtils.isBackgroundLocationGranted(ctx))
            flags |= BACKGROUND_LOCATION_PERMISSION;
        return flags;
    }

}
