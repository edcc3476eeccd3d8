/*
 * Schedules one-shot wake-up alarms that start the app's foreground service with an action, and
 * cancels them. An alarm is identified by its action plus a request code. scheduleAlarmAt clears
 * any match through unschedule before registering a new PendingIntent, and isServiceScheduled
 * checks for that key without creating one.
 */
package app.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.logging.LogWrapper;

import com.obrazo.alarmnew.service.ObrazoForegroundService;

public final class AlarmScheduler {

    /**
     * The action and request code must match between scheduling and cancelling, since
     * PendingIntent lookup compares them; a null action leaves the intent without one.
     */
    private static Intent buildServiceIntent(Context context, String action) {
        Intent i = new Intent(context, ObrazoForegroundService.class);
        if (action != null)
            i.setAction(action);
        return i;
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating an entry, so this check never schedules
     * anything itself.
     */
    public static boolean isServiceScheduled(Context context, String command, int dedicatedPINTENT) {
        return PendingIntent.getService(context,
                dedicatedPINTENT,
                buildServiceIntent(context, command),
                PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static void scheduleAlarm(Context context,
                                     long interval,
                                     String action,
                                     int dedicatedPINTENT,
                                     LogWrapper lw) {
        scheduleAlarmAt(context, interval, action, dedicatedPINTENT, false, lw);
    }

    public static void scheduleAlarmAt(Context context,
                                       long interval,
                                       String action,
                                       int dedicatedPINTENT,
                                       boolean exactlyAt,
                                       LogWrapper lw) {
        lw.trace("schedule, action:" + action + ",interval:" + interval);

        unschedule(context, action, dedicatedPINTENT, lw);

        PendingIntent pintent = PendingIntent.getService(context,
                dedicatedPINTENT,
                buildServiceIntent(context, action),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // When exactlyAt is false, as scheduleAlarm always passes, interval is a delay added to
        // wall-clock time: 60000 at now 1000 fires at 61000. When true, it is already an absolute
        // epoch millisecond time.
        if (!exactlyAt)
            interval += System.currentTimeMillis();

        // RTC_WAKEUP wakes the device. From API 23 the alarm may also fire during Doze, from API
        // 19 it is exact, and older releases fall back to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    interval,
                    pintent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            manager.setExact(AlarmManager.RTC_WAKEUP,
                    interval,
                    pintent);
        else
            manager.set(AlarmManager.RTC_WAKEUP,
                    interval,
                    pintent);
    }

    public static void unschedule(Context context, String command, int dedicatedPINTENT, LogWrapper lw) {
        // Loops until no matching PendingIntent exists. pintent.cancel() is what makes the next
        // FLAG_NO_CREATE lookup return null, so without it this loop would never end.
        while (isServiceScheduled(context, command, dedicatedPINTENT)) {
            PendingIntent pintent = PendingIntent.getService(
                    context,
                    dedicatedPINTENT,
                    buildServiceIntent(context, command),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (pintent != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pintent);
                pintent.cancel();
                lw.trace("unSchedule, action:" + command);
            }
        }
    }
}
