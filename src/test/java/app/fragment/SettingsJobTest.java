/*
 * Robolectric tests for the settings screen inside MainActivity: the power-save choice and time
 * window with the alarm that marks its next edge, test alarm mode, hidden logos, click patterns
 * sent by the server, change user, profile photo upload, and preferences the server manages. Each
 * test starts from fresh components with all permissions granted and an AlarmServerStub on port 0;
 * tearDown stops it, restores the Joda system clock and resets the components again. openSettings
 * and drawer switch screens through the navigation drawer, pref finds a preference in
 * SettingsFragment by its key resource, and powerSaveAlarmDelay reads the delay of the scheduled
 * power-save alarm from the shadow AlarmManager. fixClock pins Joda time, so a test that uses it
 * relies on tearDown to restore the clock.
 */
package app.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import alarm.controller.AlarmController;
import alarm.controller.LoginJobTest;
import app.powersave.PowerSaveManager;
import app.settings.PreferenceStore;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the settings screen in MainActivity, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private AlarmServerStub server;
    private Context app;
    /**
     * Taken after freshComponents, so it is the store of the instance every test uses.
     */
    private PreferenceStore settings;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
        app = AppHarness.app();
        settings = AppComponents.getInstance().getSettings();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Undoes fixClock; a fixed Joda clock would otherwise carry into later tests.
        DateTimeUtils.setCurrentMillisSystem();
        AppHarness.freshComponents();
    }

    /**
     * Returns the controller rather than the activity so tests can pause and resume it.
     */
    private static ActivityController<MainActivity> openSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        drawer(controller.get(), R.id.drawer_settings);
        return controller;
    }

    private static void drawer(MainActivity activity, int drawerId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(drawerId, 0);
        AppHarness.waitUntil(() -> true);
    }

    private static SettingsFragment fragment(MainActivity activity) {
        // The cast fails if the drawer did not put SettingsFragment into fragment_container.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * T is inferred from the caller's target type; the result is null for a preference the screen
     * removed, which the server-managed test relies on.
     */
    private <T extends Preference> T pref(MainActivity activity, int keyRes) {
        return fragment(activity).findPreference(app.getString(keyRes));
    }

    private void tap(MainActivity activity, int keyRes) {
        pref(activity, keyRes).performClick();
        AppHarness.waitUntil(() -> true);
    }

    /**
     * Positions are those of the power-save choice list: the tests use 1 for "On" and 2 for "On
     * with time interval".
     */
    private static void choosePowerSave(int position) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(position);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.waitUntil(() -> true);
    }

    /**
     * Sets the picker's time and presses OK, which stores the hour and updates the summary.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> true);
    }

    /** Delay from now to PowerSaveManager's alarm, or null when none is set. */
    private Long powerSaveAlarmDelay() {
        // Only the first alarm whose saved intent action is EXTRA_POWER_SAVE_MODE_KEY counts; the
        // delay is measured from System.currentTimeMillis.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (PowerSaveManager.EXTRA_POWER_SAVE_MODE_KEY.equals(intent.getAction())) {
                return alarm.getTriggerAtMs() - System.currentTimeMillis();
            }
        }
        return null;
    }

    private void assertDelayHours(double hours) {
        Long delay = powerSaveAlarmDelay();
        assertNotNull("no power-save alarm", delay);
        // One minute of tolerance: 10 hours expects 36,000,000 ms, accepting 35,940,000 to
        // 36,060,000.
        assertEquals(hours * TimeUnit.HOURS.toMillis(1), delay, TimeUnit.MINUTES.toMillis(1));
    }

    private static void fixClock(int hour, int minute) {
        // Pins Joda's current time to hour:minute on a fixed day in the default time zone.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 1, 15, hour, minute).getMillis());
    }

    @Test
    public void powerSaveWindowChosenInTheDialogSchedulesItsNextEdge() {
        AppHarness.login();
        fixClock(12, 0);
        MainActivity activity = openSettings().get();

        // Tap the power-save box: the choice dialog. Backing out changes nothing.
        tap(activity, R.string.key_power_save);
        // Cancelling the choice dialog leaves both the checkbox and the stored value unchecked.
        ShadowDialog.getLatestDialog().cancel();
        assertFalse(((CheckBoxPreference) pref(activity, R.string.key_power_save)).isChecked());
        assertFalse(settings.getBoolean(app.getString(R.string.key_power_save), false));
        // "On with time interval", then 22:00 to 06:00.
        tap(activity, R.string.key_power_save);
        // Interval mode enables the start and stop time preferences.
        choosePowerSave(2);
        assertTrue(pref(activity, R.string.key_power_save_start).isEnabled());
        tap(activity, R.string.key_power_save_start);
        pickTime(22, 0);
        tap(activity, R.string.key_power_save_stop);
        pickTime(6, 0);
        // The list position and both hours are stored as ints under their own keys.
        assertEquals(2, settings.getInt(app.getString(R.string.key_power_save_enabled_list_position), 0));
        assertEquals(22, settings.getInt(app.getString(R.string.key_power_save_start_hour), 0));
        assertEquals(6, settings.getInt(app.getString(R.string.key_power_save_stop_hour), 0));
        // The summary shows the picked time as HH:mm.
        assertEquals("06:00", String.valueOf(pref(activity, R.string.key_power_save_stop).getSummary()));
        // At 12:00 the window is ahead: no power save now, the alarm at 22:00.
        assertFalse(AppComponents.getInstance().getPowerSaveManager().isPowerSaveActive());
        assertDelayHours(10);

        // "On": always, no alarm; the main screen's listener shows it.
        tap(activity, R.string.key_power_save);
        // Plain "On" checks the box, is active at all times, and so schedules no alarm.
        choosePowerSave(1);
        assertTrue(((CheckBoxPreference) pref(activity, R.string.key_power_save)).isChecked());
        assertNull(powerSaveAlarmDelay());
        drawer(activity, R.id.drawer_main);
        // The main screen shows the power-save label in brackets; the message is the screen text
        // for diagnosis.
        assertTrue(AppHarness.screen(activity), AppHarness.screen(activity).contains("[" + app.getString(R.string.power_save) + "]"));
    }

    @Test
    public void powerSaveWindowEdges() {
        PowerSaveManager powerSave = AppComponents.getInstance().getPowerSaveManager();
        // Interval mode is set straight in the store, then each case changes only the hours and
        // the clock.
        settings.putBoolean(app.getString(R.string.key_power_save), true);
        settings.putInt(app.getString(R.string.key_power_save_enabled_list_position), 2);
        // {start, stop, now, active now, hours to the next edge}
        int[][] cases = {
                {8, 17, 6, 0, 2}, {8, 17, 12, 1, 5}, {8, 17, 18, 0, 14},
                {22, 6, 23, 1, 7}, {22, 6, 5, 1, 1}, {22, 6, 12, 0, 10}};
        for (int[] c : cases) {
            settings.putInt(app.getString(R.string.key_power_save_start_hour), c[0]);
            settings.putInt(app.getString(R.string.key_power_save_stop_hour), c[1]);
            fixClock(c[2], 0);
            // Each case re-evaluates the mode directly rather than waiting for the alarm to fire.
            powerSave.checkPowerSaveMode(true);
            String at = Arrays.toString(c);
            assertEquals(at, c[3] == 1, powerSave.isPowerSaveActive());
            Long delay = powerSaveAlarmDelay();
            assertNotNull(at, delay);
            assertEquals(at, c[4] * TimeUnit.HOURS.toMillis(1), delay, TimeUnit.MINUTES.toMillis(1));
        }
    }

    @Test
    public void testAlarmModeHideLogosAndClickPattern() throws Exception {
        // Four patterns arrive as one semicolon-separated string setting of type S.
        server.setSetting(AppHarness.PHONE, "BUTTON_CLICKPATTERN", "S", "111;200;120;210");
        AppHarness.login();
        settings.putString(app.getString(R.string.key_safe_click_pattern), "210");
        MainActivity activity = openSettings().get();

        tap(activity, R.string.key_test_alarm);
        assertTrue(settings.getBoolean(app.getString(R.string.key_test_alarm), false));
        // alarmMode is private, so it is read through reflection to confirm the switch reached
        // AlarmController.
        Field mode = AlarmController.class.getDeclaredField("alarmMode");
        mode.setAccessible(true);
        assertEquals(AlarmController.AlarmMode.Test, mode.get(AppComponents.getInstance().getAlarmController()));
        tap(activity, R.string.key_hide_alarm_logos);
        assertTrue(settings.getBoolean(app.getString(R.string.key_hide_alarm_logos), false));

        // Four patterns from the server: three labelled, values aligned with the labels.
        ListPreference patterns = pref(activity, R.string.key_safe_click_pattern);
        // Only the first three server patterns are listed, each label paired with its value in the
        // same order.
        assertArrayEquals(new CharSequence[]{app.getString(R.string.triple_press), app.getString(R.string.long_press),
                        app.getString(R.string.customized_activation) + " (" + app.getString(R.string.short_str) + ", "
                                + app.getString(R.string.long_str) + ")"},
                patterns.getEntries());
        assertArrayEquals(new CharSequence[]{"111", "200", "120"}, patterns.getEntryValues());
        // The summary follows the entry of the selected value.
        patterns.setValue("200");
        assertEquals(app.getString(R.string.long_press), String.valueOf(patterns.getSummary()));

        drawer(activity, R.id.drawer_main);
        // With test alarm on, the main screen shows the test alarm text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.testAlarmTextView).getVisibility());

        // New patterns from the heartbeat: 121 (short, long, short) gets its label, the malformed
        // 30 is left out of labels and values, 122 past the third is not listed; the stored 122
        // gives way to the first listed one.
        server.setSetting(AppHarness.PHONE, "BUTTON_CLICKPATTERN", "S", "111;121;30;122");
        // A stored value that will not be offered must fall back once the list is rebuilt.
        settings.putString(app.getString(R.string.key_safe_click_pattern), "122");
        // A sync fetches the new setting; the wait ends when the stored pattern string has been
        // replaced.
        AppComponents.getInstance().getBeaconSyncTask().startSync();
        AppHarness.waitUntil(() -> settings.getString("BUTTON_CLICKPATTERN").startsWith("111;121"));
        // Reopening settings rebuilds the pattern list from the newly stored string.
        drawer(activity, R.id.drawer_settings);
        patterns = pref(activity, R.string.key_safe_click_pattern);
        assertArrayEquals(new CharSequence[]{app.getString(R.string.triple_press),
                        app.getString(R.string.customized_activation) + " (" + app.getString(R.string.short_str) + ", "
                                + app.getString(R.string.long_str) + ", " + app.getString(R.string.short_str) + ")"},
                patterns.getEntries());
        assertArrayEquals(new CharSequence[]{"111", "121"}, patterns.getEntryValues());
        // The stored 122 is not listed, so the value falls back to the first entry, 111.
        assertEquals("111", patterns.getValue());
        tap(activity, R.string.key_safe_click_pattern);
    }

    @Test
    public void changeUserAndProfilePhoto() throws Exception {
        AppHarness.login();
        ActivityController<MainActivity> controller = openSettings();
        MainActivity activity = controller.get();

        // Change user: login in change-user mode for request 200; its OK brings back the main screen.
        tap(activity, R.string.key_change_user);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(200, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        AppHarness.waitUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        // While a timer runs on the server the change is blocked with the warning.
        settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", true);
        settings.putLong("SAFETY_TIMER_TIMESTAMP", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
        drawer(activity, R.id.drawer_settings);
        // Cleared so the null check below refers only to this tap.
        shadowOf(activity).clearNextStartedActivities();
        tap(activity, R.string.key_change_user);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SAFETY_TIMER_WARNING_DIALOG"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SAFETY_TIMER_WARNING_DIALOG")).dismiss();

        // Profile photo: the image chooser; a picked image goes to the server.
        File image = new File(app.getCacheDir(), "picked.jpg");
        // A small JPEG written to the cache dir serves as the image the chooser returns.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        tap(activity, R.string.key_update_profile_photo);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Waits up to 10,000 ms for the first profilephoto request at the server.
        assertTrue(server.await("profilephoto", 1, 10000));
        AlarmServerStub.Media photo = server.profilePhotos().get(0);
        assertEquals(AppHarness.PHONE, photo.phoneNumber);
        assertTrue(photo.data.length > 0);

        // A failed upload while the app is in the background: notification 107.
        server.revoke(AppHarness.PHONE);
        tap(activity, R.string.key_update_profile_photo);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Paused before the upload finishes, so the failure is reported as notification 107 rather
        // than on screen.
        controller.pause();
        // Count 2 means the second, failing request reached the server.
        assertTrue(server.await("profilephoto", 2, 10000));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHarness.waitUntil(() -> shadowOf(notifications).getNotification(107) != null);
        Notification failed = shadowOf(notifications).getNotification(107);
        assertEquals(app.getString(R.string.error_during_sending_profile_photo),
                String.valueOf(failed.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void serverSwitchesWithoutAValueReadAsTheirDefaults() {
        // A boolean setting with a value that is not "true", or with an empty value, leaves the
        // checkbox unchecked and power save off.
        server.setSetting(AppHarness.PHONE, "HIDE_ALARM_LOGOS", "B", "ja");
        server.setSetting(AppHarness.PHONE, "POWERSAVE", "B", "");
        AppHarness.login();
        MainActivity activity = openSettings().get();

        assertFalse(((CheckBoxPreference) pref(activity, R.string.key_hide_alarm_logos)).isChecked());
        assertFalse(((CheckBoxPreference) pref(activity, R.string.key_power_save)).isChecked());
        assertFalse(AppComponents.getInstance().getPowerSaveManager().isPowerSaveActive());
    }

    @Test
    public void serverManagedPreferencesAreAppliedOnEachResume() {
        // Server settings with extra arguments: the test expects the click pattern and logo
        // switches to be removed and power save to be shown checked but disabled.
        server.setSetting(AppHarness.PHONE, "BUTTON_CLICKPATTERN", "S", "111;200", false, null);
        server.setSetting(AppHarness.PHONE, "HIDE_ALARM_LOGOS", "B", "true", false, null);
        server.setSetting(AppHarness.PHONE, "POWERSAVE", "B", "true", null, false);
        AppHarness.login();
        ActivityController<MainActivity> controller = openSettings();
        MainActivity activity = controller.get();

        assertNull(pref(activity, R.string.key_safe_click_pattern));
        assertNull(pref(activity, R.string.key_hide_alarm_logos));
        CheckBoxPreference powerSave = pref(activity, R.string.key_power_save);
        assertTrue(powerSave.isChecked());
        assertFalse(powerSave.isEnabled());
        // The next resume runs over the hidden list again.
        controller.pause().resume();
        AppHarness.waitUntil(() -> true);
        assertNull(pref(activity, R.string.key_safe_click_pattern));
        assertFalse(((CheckBoxPreference) pref(activity, R.string.key_power_save)).isEnabled());
    }
}
