/*
 * Exercises the safety timer through the main activity's screens, the foreground service and the
 * timer controller against a local server stub, and checks the timer held by the stub, the values
 * in PreferenceStore, the expiry and reminder alarms and the text of the timer notification.
 * Before each test the components are reset, permissions are granted, the stub is started, the
 * user is logged in and the settings store is kept in a field; after each test the stub is
 * stopped. timerScreen opens the timer screen through the navigation drawer, scheduled and alarmAt
 * find pending alarms by their intent action, fire repeats what the system does when an alarm
 * comes due, and timerNotificationText reads notification 108.
 */
package alarm.controller;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import app.fragment.SafetyTimerFragment;
import app.fragment.SafetyTimerCountdownFragment;
import app.settings.PreferenceStore;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the safety timer, set and cancelled on the screens, queried at service start, reminders and expiry. */
@RunWith(RobolectricTestRunner.class)
public class SafetyTimerJobTest {
    /**
     * Reminder offsets are counted back from the end time: the 5-minute reminder is due at end - 5
     * * MINUTE and the 1-minute reminder at end - MINUTE.
     */
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    private AlarmServerStub server;
    /**
     * Taken after login from the current components, so it is the same store the app writes the
     * timer's keys to.
     */
    private PreferenceStore settings;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
        AppHarness.login();
        settings = AppComponents.getInstance().getSettings();
    }


    @After
    public void tearDown() {
        server.stop();
    }

    private static Fragment shown(MainActivity activity) {
        // Whichever fragment currently fills the main container; the tests tell the set screen
        // from the countdown screen by its type.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static MainActivity timerScreen() {
        // setup() takes the activity through create, start and resume before the drawer item is
        // selected.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(R.id.drawer_safety_timer, 0);
        AppHarness.waitUntil(() -> true);
        return activity;
    }

    /** The scheduled service alarm with this action, or null. */
    private static ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        AlarmManager alarmManager = (AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Alarms that have no PendingIntent operation are skipped, and the first alarm whose
            // saved intent has the action is returned.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static Long alarmAt(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(action);
        // Returns a boxed Long, so a test can compare it with an expected time or assert null when
        // no alarm is scheduled.
        return alarm == null ? null : alarm.triggerAtTime;
    }

    /** The alarm with this action is due: the system drops it and hands its intent to the service. */
    private static void fire(ServiceController<ObrazoForegroundService> service, String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(action);
        assertNotNull(action, alarm);
        ((AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // Start id 2 follows the 1 used when the service was started in the test.
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
    }

    /** The text of the timer's notification (id 108). */
    private static String timerNotificationText() {
        NotificationManager manager = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(108);
        // Returns null when notification 108 has not been posted; otherwise the text is turned
        // into a String so it can be compared with resource strings.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void setCountDownAndCancelWithTheAccessCodeOnTheScreens() {
        MainActivity activity = timerScreen();
        View set = shown(activity).requireView();
        ((EditText) set.findViewById(R.id.editTextMessage)).setText("walking home");
        // The timer is started before any location fix exists, which makes the app show the
        // location warning handled next.
        set.findViewById(R.id.buttonStartTimer).performClick();
        AppHarness.waitUntil(() -> true);

        // No location fix yet: the warning, and the user starts anyway.
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WARNING_LOCATION_DIALOG_TAG");
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> shown(activity) instanceof SafetyTimerCountdownFragment);

        // Default 1 h: the server holds it, expiry and both reminders are scheduled at absolute times.
        long end = settings.getLong("SAFETY_TIMER_TIMESTAMP");
        assertEquals("walking home", server.timer(AppHarness.PHONE).text);
        // Only whole seconds are compared, so a difference in milliseconds between the stub's time
        // and the local time does not matter.
        assertEquals(end / 1000, server.timer(AppHarness.PHONE).triggerMillis / 1000);
        assertTrue(settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false));
        assertEquals(Long.valueOf(end), alarmAt(SafetyTimerController.actionSafetyTimerExpired));
        // With end = T the expected reminder times are T - 300000 ms and T - 60000 ms, matching
        // the next line.
        assertEquals(Long.valueOf(end - 5 * MINUTE), alarmAt(SafetyTimerController.actionPreliminaryWarning5));
        assertEquals(Long.valueOf(end - MINUTE), alarmAt(SafetyTimerController.actionPreliminaryWarning1));
        String screen = AppHarness.screen(activity);
        // Either form of the countdown is accepted, because a second may already have ticked by
        // the time the screen text is read.
        assertTrue(screen, screen.contains("[01:00:00]") || screen.contains("[00:59:5"));

        // Cancel: a wrong code is refused, the right one clears the timer everywhere.
        shown(activity).requireView().findViewById(R.id.buttonCancelTimer).performClick();
        MaterialDialog pin = (MaterialDialog) ShadowDialog.getLatestDialog();
        // "0000" is used as the wrong code: the dialog stays open showing WrongPin and the stub
        // still holds the timer.
        pin.getInputEditText().setText("0000");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.WrongPin), pin.getContentView().getText().toString());
        assertNotNull(server.timer(AppHarness.PHONE));

        pin.getInputEditText().setText(AppHarness.PIN);
        // With the right code the app goes back to the set screen, and the stub, the flag and all
        // three alarms are cleared.
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.waitUntil(() -> shown(activity) instanceof SafetyTimerFragment);
        assertNull(server.timer(AppHarness.PHONE));
        assertFalse(settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", true));
        assertNull(alarmAt(SafetyTimerController.actionSafetyTimerExpired));
        assertNull(alarmAt(SafetyTimerController.actionPreliminaryWarning5));
        assertNull(alarmAt(SafetyTimerController.actionPreliminaryWarning1));
    }

    @Test
    public void serviceStartTakesTheServersTimerThenRemindsAndExpires() {
        // 3 minutes left: expiry and the 1-minute reminder, no 5-minute reminder.
        long end = (System.currentTimeMillis() / 1000 + 180) * 1000;
        server.setTimer(AppHarness.PHONE, end, "at the dentist");
        // Starting the service queries the stub's timer; the wait ends once the 1-minute reminder
        // alarm has been set from the result.
        ServiceController<ObrazoForegroundService> service = Robolectric.buildService(ObrazoForegroundService.class).create().startCommand(0, 1);
        AppHarness.waitUntil(() -> Long.valueOf(end - MINUTE).equals(alarmAt(SafetyTimerController.actionPreliminaryWarning1)));
        assertFalse(server.received("T_Timer_Req").isEmpty());
        assertTrue(settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false));
        assertEquals(end, settings.getLong("SAFETY_TIMER_TIMESTAMP"));
        assertEquals("at the dentist", settings.getString("SAFETY_TIMER_MESSAGE"));
        assertEquals(Long.valueOf(end), alarmAt(SafetyTimerController.actionSafetyTimerExpired));
        assertNull(alarmAt(SafetyTimerController.actionPreliminaryWarning5));

        // Firing the 1-minute reminder changes the timer notification to the reminder text; firing
        // the expiry changes it to the triggered text.
        fire(service, SafetyTimerController.actionPreliminaryWarning1);
        String remind1 = AppHarness.app().getString(R.string.safety_timer_remind_message_1);
        AppHarness.waitUntil(() -> remind1.equals(timerNotificationText()));
        fire(service, SafetyTimerController.actionSafetyTimerExpired);
        String triggered = AppHarness.app().getString(R.string.safety_timer_has_been_triggered);
        AppHarness.waitUntil(() -> triggered.equals(timerNotificationText()));

        // The server holds no timer any more: the next query clears the local one.
        assertTrue(settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false));
        // The stub is set to hold no timer, and the query is started directly on the controller
        // rather than through the service.
        server.setTimer(AppHarness.PHONE, -1, null);
        AppComponents.getInstance().getSafetyTimerController().queryTimer();
        AppHarness.waitUntil(() -> !settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", true));
    }

    @Test
    public void failedSetShowsTheErrorAndSchedulesNothing() {
        // The logged-in phone is added again with access code 9999, so the stub refuses the set;
        // the error text expected below is WRONG PIN.
        server.addAccount(AppHarness.PHONE, "9999");
        MainActivity activity = timerScreen();
        shown(activity).requireView().findViewById(R.id.buttonStartTimer).performClick();
        AppHarness.waitUntil(() -> true);
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WARNING_LOCATION_DIALOG_TAG");
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the error dialog fragment, which appears once the stub's refusal has come
        // back.
        AppHarness.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG") != null);

        String screen = AppHarness.screen(activity);
        // After the refused set the app stays on the set screen, and neither the stub nor the
        // alarm manager holds a timer.
        assertTrue(screen, shown(activity) instanceof SafetyTimerFragment);
        assertNull(server.timer(AppHarness.PHONE));
        assertFalse(settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", true));
        assertNull(alarmAt(SafetyTimerController.actionSafetyTimerExpired));
        assertNull(alarmAt(SafetyTimerController.actionPreliminaryWarning5));
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");
        // The error dialog's text is read from the platform message view, android.R.id.message.
        android.widget.TextView message = error.getDialog().findViewById(android.R.id.message);
        assertEquals("WRONG PIN", message.getText().toString());
    }

    @Test
    public void aReminderSwitchedOffOnTheCountdownIsNotScheduled() {
        // The end is 600 s ahead, so both reminders fall in the future, at end - 300 s and end -
        // 60 s.
        long end = (System.currentTimeMillis() / 1000 + 600) * 1000;
        server.setTimer(AppHarness.PHONE, end, null);
        // The timer is taken over by a direct query, with no service started; the 5-minute
        // reminder alarm shows that it was applied.
        AppComponents.getInstance().getSafetyTimerController().queryTimer();
        AppHarness.waitUntil(() -> alarmAt(SafetyTimerController.actionPreliminaryWarning5) != null);
        MainActivity activity = timerScreen();
        // With a timer already set, the timer screen opens on the countdown rather than the set
        // screen.
        assertTrue(shown(activity) instanceof SafetyTimerCountdownFragment);

        SwitchCompat remind5 = shown(activity).requireView().findViewById(R.id.switchReminder5);
        assertTrue(remind5.isChecked());
        // Switching the reminder off clears its preference and cancels only the 5-minute alarm;
        // the 1-minute alarm stays at end - MINUTE.
        remind5.performClick();
        assertFalse(settings.getBoolean("safety_timer_reminder_5", true));
        assertNull(alarmAt(SafetyTimerController.actionPreliminaryWarning5));
        assertEquals(Long.valueOf(end - MINUTE), alarmAt(SafetyTimerController.actionPreliminaryWarning1));
    }
}
