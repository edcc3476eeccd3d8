/*
 * Decides from stored settings whether power saving applies now. When that changes, it switches
 * the location tracker's configuration, arms a wake-up at the next window boundary and tells
 * listeners. readState turns the settings into a mode plus an optional start and end.
 * checkPowerSaveMode compares that result with lastState and acts only on a change or when forced:
 * it cancels or schedules the alarm, queues the enable or disable runnable on the worker handler,
 * and posts listener calls to the main thread. release clears lastState and pending posts, so the
 * next check acts again.
 */
package app.powersave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrazo.alarmnew.core.AppComponents;

import alarm.controller.AlarmController;
import app.device.AlarmScheduler;
import app.location.LocationConfiguration;
import app.logging.LogWrapper;
import app.settings.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import se.sensec.personlarm.R;

public final class PowerSaveManager
{

    /**
     * Serves both as the alarm key and, through its hashCode, as the request code, so schedule and
     * unschedule calls here address the same wake-up.
     */
    public final static String EXTRA_POWER_SAVE_MODE_KEY = PowerSaveManager.class.getSimpleName() + ".EXTRA_POWER_SAVE_MODE";
    /**
     * Fifteen minutes, 900000 ms, given to enableTimer as its required time period.
     */
    public final static long POWER_SAVE_CHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Weak references, so registering does not keep a listener alive. Copy-on-write lets
     * notifyListeners remove collected entries while it iterates.
     */
    private final CopyOnWriteArrayList<WeakReference<PowerSaveListener>> listeners = new CopyOnWriteArrayList<>();
    private PreferenceStore settings;
    private Context context;
    private Handler workHandler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last state acted on. It is null before the first check and after release, which forces
     * the next checkPowerSaveMode to act.
     */
    private PowerSaveState lastState;
    private LogWrapper logger = LogWrapper.forClass(PowerSaveManager.class);

    private LocationConfiguration disableTimer;
    private LocationConfiguration enableTimer;

    private Runnable disableRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // While the alarm controller reports any state other than None, the tracker's
            // configuration is left unchanged. The same guard applies in enableRunnable.
            if (AppComponents.getInstance().getAlarmController().alarmState == AlarmController.AlarmState.None)
            {
                AppComponents.getInstance().getLocationTracker().startWithConfiguration(disableTimer);
            }
        }
    };

    private Runnable enableRunnable = new Runnable()
    {

        @Override
        public void run()
        {

            if (AppComponents.getInstance().getAlarmController().alarmState == AlarmController.AlarmState.None)
            {
                AppComponents.getInstance().getLocationTracker().startWithConfiguration(enableTimer);
            }
        }
    };

    public PowerSaveManager(Context context)
    {
        this.context = context;
        this.settings = AppComponents.getInstance().getSettings();
        this.workHandler = new Handler(AppComponents.getInstance().getLooper());

        // disableTimer keeps the default configuration. Only enableTimer sets the required time
        // period.
        this.disableTimer = new LocationConfiguration();

        this.enableTimer = new LocationConfiguration();
        this.enableTimer.setRequiredTimePeriod(POWER_SAVE_CHECK_INTERVAL_MS);
    }

    private void scheduleDisable()
    {
        AppComponents.getInstance().getVoiceMessage().onPowerSaveDisabled();

        // Passing null removes every pending runnable on the worker handler, so an enable queued
        // earlier cannot run after this disable. scheduleEnable does the same in reverse.
        this.workHandler.removeCallbacksAndMessages(null);
        this.workHandler.post(this.disableRunnable);
    }

    private void scheduleEnable()
    {
        AppComponents.getInstance().getVoiceMessage().onPowerSaveEnabled();

        this.workHandler.removeCallbacksAndMessages(null);
        this.workHandler.post(this.enableRunnable);
    }

    private PowerSaveState readState()
    {
        PowerSaveState powerSaveState = new PowerSaveState();

        // Reads the switch under its resource key, falling back to the value under "POWERSAVE" and
        // then to the boolean resource default.
        boolean powerSaveEnabled = this.settings.getBoolean(this.context.getString(R.string.key_power_save),
                this.settings.getBoolean("POWERSAVE", this.context.getResources().getBoolean(R.bool.default_power_save)));

        if (powerSaveEnabled)
        {
            // Position 0 yields ALWAYS_DISABLED and position 1 yields ALWAYS_ENABLED. Any other
            // value selects the daily time window.
            int mode = this.settings.getInt(this.context.getString(R.string.key_power_save_enabled_list_position), 0);
            if (mode == 0)
            {
                powerSaveState.mode = PowerSaveMode.ALWAYS_DISABLED;
            }
            else if (mode == 1)
            {
                powerSaveState.mode = PowerSaveMode.ALWAYS_ENABLED;
            }
            else
            {
                int startHour = this.settings.getInt(this.context.getString(R.string.key_power_save_start_hour), 0);
                int startMin = this.settings.getInt(this.context.getString(R.string.key_power_save_start_minute), 0);

                int stopHour = this.settings.getInt(this.context.getString(R.string.key_power_save_stop_hour), 0);
                int stopMin = this.settings.getInt(this.context.getString(R.string.key_power_save_stop_minute), 0);

                // Both times are placed on today's date in the default time zone.
                DateTime start = new DateTime().withTime(startHour, startMin, 0, 0);
                DateTime end = new DateTime().withTime(stopHour, stopMin, 0, 0);

                // Equal bounds, such as 00:00 to 00:00, mean power save for the whole day.
                if (end.isEqual(start))
                {
                    powerSaveState.mode = PowerSaveMode.ALWAYS_ENABLED;
                }
                else
                {
                    // A stop of 00:00 means the coming midnight. For example, 20:00–00:00 checked
                    // at 21:00 gives an end three hours ahead.
                    if (stopHour == 0 && stopMin == 0)
                    {
                        end = end.plusDays(1);
                    }

                    // An overnight window such as 22:00–06:00 has its end before its start on the
                    // same date, so the start moves back to yesterday 22:00.
                    if (end.isBefore(start))
                    {
                        start = start.minusDays(1);
                    }

                    // A window already over today moves on to its next occurrence.
                    if (end.isBeforeNow())
                    {
                        start = start.plusDays(1);
                        end = end.plusDays(1);
                    }

                    // For 22:00–06:00 checked at 23:00, the start is yesterday 22:00 and today's
                    // 06:00 end has passed, so both bounds shift to today 22:00 and tomorrow
                    // 06:00. That range contains now, giving ENABLED_NOW with 7 h (25200000 ms)
                    // left. Checked at 12:00, the same bounds lie ahead, giving DISABLED_NOW with
                    // 10 h until the start.
                    if ((start.isBeforeNow() || start.isEqualNow()) && (end.isAfterNow() || end.isEqualNow()))
                    {
                        powerSaveState.start = start;
                        powerSaveState.end = end;

                        // Counts down to the window end, when power save turns off.
                        powerSaveState.remainingMillis = end.getMillis() - DateTime.now().getMillis();
                        powerSaveState.mode = PowerSaveMode.ENABLED_NOW;
                    }
                    else
                    {
                        powerSaveState.start = start;
                        powerSaveState.end = end;

                        // Counts down to the next window start, when power save turns on.
                        powerSaveState.remainingMillis = start.getMillis() - DateTime.now().getMillis();
                        powerSaveState.mode = PowerSaveMode.DISABLED_NOW;
                    }
                }
            }
        }
        else
        {
            // With the switch off there is no window, so start and end stay null and
            // remainingMillis stays 0.
            powerSaveState.mode = PowerSaveMode.ALWAYS_DISABLED;
        }

        return powerSaveState;
    }

    private void notifyListeners(final boolean powerSaveEnabled)
    {
        for (WeakReference<PowerSaveListener> listenerRef : this.listeners)
        {
            final PowerSaveListener listener = listenerRef.get();
            if (listener == null)
            {
                this.listeners.remove(listenerRef);
            }
            else
            {
                // Calls are posted to the main looper, so listeners run on the main thread after
                // this method returns.
                this.mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        listener.onPowerSaveChanged(powerSaveEnabled);
                    }
                });
            }
        }
    }

    public void addListener(PowerSaveListener listener)
    {
        if (listener == null)
        {
            return;
        }

        for (WeakReference<PowerSaveListener> wr : this.listeners)
        {
            // Duplicates are detected by identity and are ignored.
            if (wr.get() != null && wr.get() == listener)
            {
                return;
            }
        }

        this.listeners.add(new WeakReference<>(listener));
    }

    /**
     * Not forced, so this acts only if the state differs from lastState.
     */
    public void refresh()
    {
        checkPowerSaveMode(false);
    }

    public void checkPowerSaveMode(boolean schedule)
    {

        PowerSaveState state = readState();

        // Acts when forced, on the first check, when the mode changes, or when either bound
        // appears, disappears or moves. A change in remainingMillis alone does not count, so
        // repeated refreshes do not replay voice messages, restart the tracker or re-notify
        // listeners.
        if (schedule
                || this.lastState == null
                || this.lastState.mode != state.mode
                || this.lastState.start == null && state.start != null
                || this.lastState.end == null && state.end != null
                || this.lastState.start != null && state.start == null
                || this.lastState.end != null && state.end == null
                || this.lastState.start != null && state.start != null && !this.lastState.start.equals(state.start)
                || this.lastState.end != null && state.end != null && !this.lastState.end.equals(state.end))
        {

            this.logger.trace("checkPowerSaveMode, powerSaveMode:" + state.mode + ",ms:" + state.remainingMillis);
            switch (state.mode)
            {
                case ALWAYS_DISABLED:
                    // Modes without a window cancel the boundary wake-up.
                    AlarmScheduler.unschedule(this.context, EXTRA_POWER_SAVE_MODE_KEY, EXTRA_POWER_SAVE_MODE_KEY.hashCode(), this.logger);
                    scheduleDisable();
                    notifyListeners(false);
                    break;
                case DISABLED_NOW:
                    // Arms a wake-up after remainingMillis, which falls at the window start while
                    // power save is off. In ENABLED_NOW it falls at the window end.
                    AlarmScheduler.scheduleAlarm(this.context, state.remainingMillis, EXTRA_POWER_SAVE_MODE_KEY, EXTRA_POWER_SAVE_MODE_KEY.hashCode(), this.logger);
                    scheduleDisable();
                    notifyListeners(false);
                    break;
                case ALWAYS_ENABLED:
                    AlarmScheduler.unschedule(this.context, EXTRA_POWER_SAVE_MODE_KEY, EXTRA_POWER_SAVE_MODE_KEY.hashCode(), this.logger);
                    scheduleEnable();
                    notifyListeners(true);
                    break;
                case ENABLED_NOW:
                    AlarmScheduler.scheduleAlarm(this.context, state.remainingMillis, EXTRA_POWER_SAVE_MODE_KEY, EXTRA_POWER_SAVE_MODE_KEY.hashCode(), this.logger);
                    scheduleEnable();
                    notifyListeners(true);
                    break;
            }

            // Updated only when the state was acted on, so a skipped check keeps the earlier
            // baseline.
            this.lastState = state;
        }
    }

    public boolean isPowerSaveActive()
    {
        // Reads the settings afresh instead of using lastState, so the answer follows the clock
        // even if no check has run since a boundary passed.
        PowerSaveState state = readState();

        // True only for ALWAYS_ENABLED and ENABLED_NOW.
        return state.mode != PowerSaveMode.ALWAYS_DISABLED && state.mode != PowerSaveMode.DISABLED_NOW;
    }

    public void removeListener(PowerSaveListener listener)
    {
        if (listener == null)
        {
            return;
        }

        // Every matching entry is removed.
        for (WeakReference<PowerSaveListener> wr : this.listeners)
        {
            if (wr.get() != null && wr.get() == listener)
            {
                this.listeners.remove(wr);
            }
        }
    }

    public void release()
    {
        // Listeners are kept and AlarmScheduler.unschedule is not called here. Only in-process
        // posts are dropped.
        this.lastState = null;
        this.workHandler.removeCallbacksAndMessages(null);
        this.mainHandler.removeCallbacksAndMessages(null);
    }

    private enum PowerSaveMode
    {
        ALWAYS_ENABLED,
        ALWAYS_DISABLED,
        ENABLED_NOW,
        DISABLED_NOW
    }

    private class PowerSaveState
    {
        PowerSaveMode mode;
        /**
         * start and end are null for the two ALWAYS modes, and remainingMillis is then 0.
         */
        DateTime start;
        DateTime end;
        long remainingMillis;
    }

    public interface PowerSaveListener
    {
        /**
         * Called on the main thread with true for ALWAYS_ENABLED or ENABLED_NOW, and false
         * otherwise.
         */
        void onPowerSaveChanged(boolean powerSaveActive);
    }
}
