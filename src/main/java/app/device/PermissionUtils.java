/*
 * Checks the app's runtime permissions and special access. A static map ties each runtime
 * permission to a group. getDeniedPermissions and hasAllPermissions iterate over that map, while
 * location, background location, overlay and notification-listener access each have their own
 * check.
 */
package app.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PermissionUtils {

    public enum PermissionGroup {
        MICROPHONE,
        PHONE,
        LOCATION,
        CAMERA,
        SMS,
        STORAGE,
        CALL_LOG,
    }

    /**
     * Filled once in the static block. HashMap iteration order is unspecified, so lists built from
     * this map have no fixed order.
     */
    private static final HashMap<String, PermissionGroup> permissionGroups = new HashMap<>();

    static {
        permissionGroups.put(Manifest.permission.RECORD_AUDIO, PermissionGroup.MICROPHONE);
        permissionGroups.put(Manifest.permission.CALL_PHONE, PermissionGroup.PHONE);
        // ANSWER_PHONE_CALLS is mapped only from API 26, and ACCESS_BACKGROUND_LOCATION only on
        // API 29 exactly, so the set of required permissions depends on the device release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            permissionGroups.put(Manifest.permission.ANSWER_PHONE_CALLS, PermissionGroup.PHONE);
        permissionGroups.put(Manifest.permission.CAMERA, PermissionGroup.CAMERA);
        permissionGroups.put(Manifest.permission.ACCESS_FINE_LOCATION, PermissionGroup.LOCATION);
        permissionGroups.put(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionGroup.LOCATION);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            permissionGroups.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    PermissionGroup.LOCATION);
        permissionGroups.put(Manifest.permission.SEND_SMS, PermissionGroup.SMS);
        permissionGroups.put(Manifest.permission.READ_PHONE_STATE, PermissionGroup.PHONE);
        permissionGroups.put(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionGroup.STORAGE);
        permissionGroups.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionGroup.STORAGE);
    }

    public static ArrayList<String> getDeniedPermissions(Context context) {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (Map.Entry<String, PermissionGroup> entry : permissionGroups.entrySet()) {
            // Location permissions are skipped here, so a denied location permission never appears
            // in this list; hasAllPermissions does include them.
            if (entry.getValue() != PermissionGroup.LOCATION) {
                String permission = entry.getKey();

                if (ContextCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
        }
        return deniedPermissions;
    }

    public static boolean isBackgroundLocationGranted(Context context) {
        // Always true below API 30; from API 30 the background location permission must be
        // granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ||
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 29 overlays are treated as allowed. When Settings.canDrawOverlays says no, the
        // app-op mode for the overlay operation decides the result.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            boolean allowed = Settings.canDrawOverlays(context);
            if (!allowed) {
                AppOpsManager appOpsMgr = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
                int mode;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    mode = appOpsMgr.unsafeCheckOpNoThrow("android:system_alert_window",
                            android.os.Process.myUid(), context.getPackageName());
                else
                    mode = appOpsMgr.checkOpNoThrow("android:system_alert_window",
                            android.os.Process.myUid(), context.getPackageName());
                allowed = (mode == AppOpsManager.MODE_IGNORED);
            }
            return allowed;
        } else
            return true;
    }

    // true when this app is not among the enabled notification listeners
    static boolean isNotificationListenerDisabled(Context context) {
        // Only API 21 through 25 inspects the enabled listener packages; other releases report
        // false, meaning the listener is not disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
            return !packageNames.contains(context.getPackageName());
        } else
            return false;
    }

    /**
     * Both coarse and fine location must be granted; background location is also required, but
     * only on API 29.
     */
    public static boolean hasLocationPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns false at the first mapped permission that is denied, location included, and true
     * only when every one is granted.
     */
    static boolean hasAllPermissions(Context context) {
        for (Map.Entry<String, PermissionGroup> entry : permissionGroups.entrySet()) {
            String permission = entry.getKey();
            boolean hasPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission)
                return false;
        }

        return true;
    }

    /**
     * No FLAG_ACTIVITY_NEW_TASK is set, so the context should be an Activity. The screen opens for
     * this app's own package.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
