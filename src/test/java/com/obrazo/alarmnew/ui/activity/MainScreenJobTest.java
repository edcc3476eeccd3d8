/*
 * Tests MainActivity under Robolectric. The drawer and options menu swap fragments in the fragment
 * container, and message intents and pushed text appear as dialogs. The dashboard views reflect
 * stored settings, a recorded personal message, a GPS fix and settings served by AlarmServerStub,
 * and they update after a later sync round. Without a login the activity sends the user to
 * LoginActivity, and with a missing permission to NotActiveAppActivity. setUp does not log in, so
 * each test decides that itself; the last test relies on starting logged out.
 */
package com.obrazo.alarmnew.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.obrazo.alarmnew.core.AppComponents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import alarm.controller.AlarmController;
import alarm.controller.LoginJobTest;
import alarm.controller.SafetyTimerController;
import app.fragment.AboutFragment;
import app.fragment.MainFragment;
import app.fragment.PersonalDataFragment;
import app.fragment.RecordFragment;
import app.fragment.SafetyTimerFragment;
import app.fragment.SettingsFragment;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 and the way into J8-J10: MainActivity's drawer screens, its intents and menu, the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {
    private AlarmServerStub server;

    /**
     * There is no login here: the logged-out case in the last test needs the state as
     * freshComponents leaves it.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppHarness.freshComponents();
    }

    private static Fragment shown(MainActivity activity) {
        // Returns whatever fragment is currently in the container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void tap(MainActivity activity, int drawerId) {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // Triggers the drawer item as if it were chosen, then waits once, so the fragment change
        // is in place before the caller looks.
        navigation.getMenu().performIdentifierAction(drawerId, 0);
        AppHarness.waitUntil(() -> true);
    }

    private static String text(MainActivity activity, int id) {
        // String.valueOf turns a null text into the string null, so the comparison fails instead
        // of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message view of the latest dialog, which is where both message paths below put
        // their text.
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void drawerOpensEachScreenAndTheTimerIntentOpensTheTimer() {
        AppHarness.login();
        // Developer mode is enabled before the activity is built; the drawer_developer step later
        // in this test relies on it.
        AppComponents.getInstance().getSettings().putBoolean("key_developer_mode_enabled", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHarness.waitUntil(() -> true);
        assertTrue(shown(activity) instanceof MainFragment);

        // The options menu: settings while no alarm runs, none while one is pending.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());
        AlarmController alarms = AppComponents.getInstance().getAlarmController();
        // The state is set directly on the shared controller. The finally block puts None back
        // even if the assertion fails, so Pending does not stay behind.
        alarms.alarmState = AlarmController.AlarmState.Pending;
        try {
            activity.invalidateOptionsMenu();
            AppHarness.waitUntil(() -> true);
            assertFalse(menu.findItem(R.id.menu_settings).isVisible());
        } finally {
            alarms.alarmState = AlarmController.AlarmState.None;
        }
        // The menu is rebuilt again, so the Settings item is visible before it is clicked.
        activity.invalidateOptionsMenu();
        AppHarness.waitUntil(() -> true);
        menu.performIdentifierAction(R.id.menu_settings, 0);
        AppHarness.waitUntil(() -> true);
        assertTrue(shown(activity) instanceof SettingsFragment);

        tap(activity, R.id.drawer_record);
        assertTrue(shown(activity) instanceof RecordFragment);
        tap(activity, R.id.drawer_about);
        assertTrue(shown(activity) instanceof AboutFragment);
        // The screen text doubles as the failure message, so a failed check shows what the About
        // screen did contain.
        assertTrue(AppHarness.screen(activity), AppHarness.screen(activity).contains("Version 3.3.24-p4 (2051)"));
        tap(activity, R.id.drawer_personal_data);
        assertTrue(shown(activity) instanceof PersonalDataFragment);
        tap(activity, R.id.drawer_safety_timer);
        assertTrue(shown(activity) instanceof SafetyTimerFragment);
        tap(activity, R.id.drawer_developer);
        // The developer entry starts DeveloperActivity and does not swap a fragment, so the check
        // reads the next started activity.
        assertEquals(DeveloperActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(activity, R.id.drawer_main);
        assertTrue(shown(activity) instanceof MainFragment);

        // The timer notification's intent, a message from a notification, a text pushed while open.
        controller.newIntent(MainActivity.createMessageIntent(activity, SafetyTimerController.actionShowTimer, null));
        AppHarness.waitUntil(() -> true);
        assertTrue(shown(activity) instanceof SafetyTimerFragment);
        controller.newIntent(MainActivity.createMessageIntent(activity, null, "Message from the centre"));
        AppHarness.waitUntil(() -> true);
        assertEquals("Message from the centre", latestDialogText());
        // The call is asserted to return true while the activity is open, and the pushed text then
        // appears in a dialog.
        assertTrue(AppComponents.getInstance().notifyStringListeners("Pushed text"));
        AppHarness.waitUntil(() -> true);
        assertEquals("Pushed text", latestDialogText());
    }

    @Test
    public void dashboardShowsTheStoredSettingsAndComponents() throws Exception {
        // Both server settings are set before login. Later changes show up only after another sync
        // round, as the end of this test shows.
        server.setSetting(AppHarness.PHONE, "EC_DISPLAYNAME", "S", "Centre South");
        server.setSetting(AppHarness.PHONE, "ALARM_BUTTONS", "S",
                "[{\"buttonText\":[{\"locale\":\"sv\",\"value\":\"Overfall\"},{\"locale\":\"en\",\"value\":\"Assault\"}],\"flags\":\"30\"}]");
        AppHarness.login();
        Context app = AppHarness.app();
        AppComponents components = AppComponents.getInstance();
        components.getSettings().putBoolean(app.getString(R.string.key_test_alarm), true);
        components.getSettings().putBoolean(app.getString(R.string.key_power_save), true);
        // Together with key_power_save, list position 1 is what the service-mode text is expected
        // to show as power save.
        components.getSettings().putInt(app.getString(R.string.key_power_save_enabled_list_position), 1);
        // A 12 s personal message recorded two hours ago.
        File pm = components.getVoiceMessage().getPmFile();
        pm.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pm)) {
            // The file is 19206 bytes: 6 plus 1600 for each of the 12 seconds the dashboard is
            // expected to show.
            out.write(new byte[6 + 1600 * 12]);
        }
        pm.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        // The voice message is told the file changed, so it reads the new length and the age set
        // on the line above.
        components.getVoiceMessage().onRecordChanged();
        // Location as the service starts it (through the power-save check), then a GPS fix.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Both providers are enabled first, so the power-save check that starts location finds GPS
        // available. The wait then confirms that the tracker sees it.
        components.getPowerSaveManager().checkPowerSaveMode(true);
        AppHarness.waitUntil(() -> components.getLocationTracker().isGpsEnabled());

        // The activity is built before the fix is sent, so the fix reaches a dashboard that is
        // already showing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.06);
        fix.setAccuracy(3f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The position status turning to GPS shows the fix has been handled before the other views
        // are read.
        AppHarness.waitUntil(() -> text(activity, R.id.textViewPositionStatusText).equals(activity.getString(R.string.gps)));

        assertEquals(activity.getString(R.string.power_save), text(activity, R.id.textViewServiceModeText));
        assertEquals("Centre South", text(activity, R.id.textViewResponseCenterText));
        assertEquals("12 s", text(activity, R.id.textViewMessageText));
        // For this recording, the message text is expected in the alert colour.
        assertEquals(ContextCompat.getColor(activity, R.color.alert_text_color),
                ((TextView) activity.findViewById(R.id.textViewMessageText)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.testAlarmTextView).getVisibility());
        assertEquals(activity.getString(R.string.alarm_button), text(activity, R.id.textViewAlarmTriggerText));
        assertEquals("--:--", text(activity, R.id.textViewAlarmStatusText));
        // The fix's 3 m accuracy is expected to show as under 20 m.
        assertEquals("<20m", text(activity, R.id.textViewLocationText));
        // The app's button and the server's one, labelled in the device language.
        ViewPager pager = activity.findViewById(R.id.viewPagerAlarmButtons);
        // There are two pages: the app's own button and the one server button.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabLayout).getVisibility());
        pager.setCurrentItem(1);
        AppHarness.waitUntil(() -> true);
        // The device language picks the en label over the sv one.
        assertTrue(AppHarness.screen(activity), AppHarness.screen(activity).contains("[Assault]"));

        // A new response centre and new buttons in one settings change both reach the dashboard
        // with the next heartbeat.
        server.setSetting(AppHarness.PHONE, "EC_DISPLAYNAME", "S", "Centre North");
        server.setSetting(AppHarness.PHONE, "ALARM_BUTTONS", "S",
                "[{\"buttonText\":[{\"locale\":\"en\",\"value\":\"Fire\"}],\"flags\":\"30\"},"
                        + "{\"buttonText\":[{\"locale\":\"en\",\"value\":\"Flood\"}],\"flags\":\"30\"}]");
        // A sync round is started by hand instead of waiting for the heartbeat alarm.
        components.getBeaconSyncTask().startSync();
        AppHarness.waitUntil(() -> text(activity, R.id.textViewResponseCenterText).equals("Centre North"));
        // Three pages means the app's button plus the two new server buttons.
        AppHarness.waitUntil(() -> pager.getAdapter().getCount() == 3);
        // Page 1 is made anew from the new list.
        assertTrue(AppHarness.screen(activity), AppHarness.screen(activity).contains("[Fire]"));
        // Page 1 now shows the new first button, and the old label is gone.
        assertFalse(AppHarness.screen(activity), AppHarness.screen(activity).contains("[Assault]"));
    }

    @Test
    public void loggedOutUserGoesToLoginAndMissingGrantsToTheSetupScreen() {
        // With no login, the activity finishes itself at once and starts LoginActivity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppHarness.login();
        // setUp granted every permission, so only RECORD_AUDIO is taken back. With a login in
        // place, this sends the activity to NotActiveAppActivity.
        shadowOf(AppHarness.app()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(NotActiveAppActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
