package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.view.WindowManager;

import app.settings.PreferenceStore;

import com.obrazo.alarmnew.core.AppComponents;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public final class AppUtils {

    /**
     * The versionName of the app, also sent to the server as the client version.
     */
    public static String getVersionName() {
        return "3.3.24-p4";
    }

    /**
     * The time of day of ms in the device's time zone and 12/24-hour setting, e.g. "14:05".
     */
    public static String formatTime(Context context, long ms) {
        return DateFormat.getTimeFormat(context).format(new Date(ms));
    }

    /**
     * "#AARRGGBB", readable by Color.parseColor: 0xFFFF0000 gives "#FFFF0000".
     */
    public static String toHexColor(int color) {
        return String.format("#%08X", color);
    }

    /**
     * The ISO language of the current configuration, e.g. "sv".
     */
    public static String getLanguage(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = context.getResources().getConfiguration().getLocales().get(0);
        else
            locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }

    /**
     * Throws when not called on the main thread.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("not on the main thread");
    }

    /**
     * Clears SAFETY_TIMER_SET_ON_SERVER once the timer's deadline has passed.
     */
    public static void updateSafetyTimerState() {
        PreferenceStore settings = AppComponents.getInstance().getSettings();
        if (settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)
                && settings.getLong("SAFETY_TIMER_TIMESTAMP") <= System.currentTimeMillis())
            settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
    }

    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB"; units up to TB.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String getAvailableInternalMemory() {
        return formatBytes(getAvailableBytes(Environment.getDataDirectory()));
    }

    public static String getTotalInternalMemory() {
        return formatBytes(getTotalBytes(Environment.getDataDirectory()));
    }

    /**
     * "not mounted" when there is no external storage.
     */
    public static String getAvailableExternalMemory() {
        if (!isExternalMemoryMounted())
            return "not mounted";
        return formatBytes(getAvailableBytes(Environment.getExternalStorageDirectory()));
    }

    public static String getTotalExternalMemory() {
        if (!isExternalMemoryMounted())
            return "not mounted";
        return formatBytes(getTotalBytes(Environment.getExternalStorageDirectory()));
    }

    private static boolean isExternalMemoryMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static long getAvailableBytes(File path) {
        StatFs stat = new StatFs(path.getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    private static long getTotalBytes(File path) {
        StatFs stat = new StatFs(path.getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * Window setup done before setContentView: the window resizes above the soft keyboard.
     */
    public static void setupWindow(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * The intent and the keys of its extras as text for logs; "null" for no intent. Values are
     * left out: the service's intents can carry the access code, and logs go into error reports.
     */
    public static String intentToString(Intent intent) {
        if (intent == null)
            return "null";
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            text.append(" extras:").append(extras.keySet());
        }
        return text.toString();
    }
}
