/*
 * Robolectric tests of logging in through LoginActivity's form against the AlarmServerStub server.
 * Before each test the components are reset, permissions are granted and the server is started.
 * submit builds the form once per test and then refills and clicks it, so each test's later calls
 * reuse the same activity and its ActivityController. The tests check the two requests the login
 * sends in order (T_Initialize_Client, then T_Client_Settings_Req with the same ids) and what gets
 * stored. They also check the screens, results, error dialogs and notification, and which services
 * are started, using startedServices to get short names.
 */
package alarm.controller;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.LoginNotificationService;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import app.device.IdUtils;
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
import static testsupport.AppHarness.PHONE;
import static testsupport.AppHarness.PIN;

/**
 * J1 log in: the login form (LoginActivity, LoginFragment) through LoginPresenter's two commands,
 * T_Initialize_Client then T_Client_Settings_Req, against the stand-in server (this is also the
 * end-to-end proof of issue #3: the app's own command classes talk to the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private AlarmServerStub server;
    /**
     * Created by the first submit in a test and reused after that, so pause and resume act on the
     * same form.
     */
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
    }


    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the login form (once), types number and code and presses the login button. */
    private LoginActivity submit(Intent intent, String phone, String code) {
        // Built only once, so the intent given on later calls is ignored.
        if (controller == null) {
            controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        }
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.editPhoneNumber)).setText(phone);
        ((EditText) activity.findViewById(R.id.editAccessCode)).setText(code);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(AppHarness.app()).getAllStartedServices()) {
            // The regex removes everything up to the last dot, so
            // com.obrazo.alarmnew.service.ObrazoForegroundService with no action becomes
            // "ObrazoForegroundService null".
            names.add(intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + intent.getAction());
        }
        return names;
    }

    @Test
    public void loginFormLogsInThroughBothCommandsAndOpensMain() {
        server.setSetting(PHONE, "HIDE_ALARM_LOGOS", "B", "true");
        // The keep-alive service the login starts, as the system runs it: it stops on the result.
        LoginNotificationService keepAlive = Robolectric.buildService(LoginNotificationService.class).create().startCommand(0, 1).get();
        shadowOf(AppHarness.app()).clearStartedServices();
        LoginActivity activity = submit(null, PHONE, PIN);
        AppHarness.waitUntil(activity::isFinishing);
        assertTrue(shadowOf(keepAlive).isStoppedBySelf());

        // The app's InitializeClientCommand, then ClientSettingsCommand with the same ids.
        List<AlarmServerStub.Received> received = server.received();
        assertEquals("T_Initialize_Client", received.get(0).kind);
        assertEquals(PHONE, received.get(0).attr("phonenumber"));
        assertEquals(PIN, received.get(0).attr("pin"));
        assertEquals("T_Client_Settings_Req", received.get(1).kind);
        // The settings request must carry the same simid and phoneid as the initialize request,
        // and the server's answer to it must include the HIDE_ALARM_LOGOS setting set above.
        assertEquals(received.get(0).attr("simid"), received.get(1).attr("simid"));
        assertEquals(received.get(0).attr("phoneid"), received.get(1).attr("phoneid"));
        assertTrue(received.get(1).answer, received.get(1).answer.contains("HIDE_ALARM_LOGOS"));

        // Stored: the server's number and pin, its settings in the table and in preferences.
        PreferenceStore settings = AppComponents.getInstance().getSettings();
        assertEquals(PHONE, settings.getString("phonenumber"));
        assertEquals(PIN, settings.getString("accesscode"));
        assertNotNull(AppComponents.getInstance().getStorageManager().findSettingByKey("BEACON_SCAN_INTERVAL"));
        assertTrue(settings.getBoolean("key_hide_alarm_logos", false));
        // The Crashlytics user id is read by reflection and must equal the phone number run
        // through IdUtils.encodeAndReverse.
        assertEquals(IdUtils.encodeAndReverse(PHONE), ReflectionHelpers.getField(FirebaseCrashlytics.getInstance(), "userId"));

        // The login keep-alive and the foreground service were started, the main screen opens.
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains("LoginNotificationService null"));
        assertTrue(services.toString(), services.contains("ObrazoForegroundService null"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoginThatSucceedsWhileTheFormIsPausedOpensMainOnResume() {
        LoginActivity activity = submit(null, PHONE, PIN);
        // The form is paused right after the click. The login then completes in the background but
        // must not finish the form until it is resumed.
        controller.pause();
        AppHarness.waitUntil(() -> AppComponents.getInstance().getLoginPresenter().getStatus().getState() == OperationStatus.OperationState.COMPLETED_SUCCESS);
        assertFalse(activity.isFinishing());
        controller.resume();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fieldErrorsStopTheLoginBeforeAnyRequest() {
        // A number without a leading + and an empty code each show their own field error.
        LoginActivity activity = submit(null, "46701234567", "");
        TextInputLayout phoneLayout = activity.findViewById(R.id.textInputLayoutUsername);
        TextInputLayout codeLayout = activity.findViewById(R.id.textInputLayoutPassword);
        assertEquals(activity.getString(R.string.phonenumbermuststartwithplust), String.valueOf(phoneLayout.getError()));
        assertEquals(activity.getString(R.string.accesscodetoshort), String.valueOf(codeLayout.getError()));

        submit(null, "+4", PIN);
        assertEquals(activity.getString(R.string.phonenumbertoshort), String.valueOf(phoneLayout.getError()));
        // The second submit clears the code field's error, because the PIN is now valid.
        assertNull(codeLayout.getError());

        AppHarness.waitUntil(() -> true);
        // No request reached the server, so validation stops the login before the app contacts the
        // server.
        assertTrue(server.received().toString(), server.received().isEmpty());
        assertFalse(AppComponents.getInstance().getLoginPresenter().isLoggedIn());
    }

    @Test
    public void refusedLoginShowsTheMatchingErrorAndStoresNothing() {
        // All four cases reuse the same form. Each refusal must show its own message: a wrong PIN,
        // an unknown number, a revoked account, and then the server stopped, which gives the
        // unknown-host error.
        assertErrorShown(PHONE, "9999", R.string.WrongPin);
        assertErrorShown("+46709999999", PIN, R.string.UserNotRegistered);
        server.revoke(PHONE);
        assertErrorShown(PHONE, PIN, R.string.error_subscription_canceled);
        server.stop();
        assertErrorShown(PHONE, PIN, R.string.error_unknown_host);

        // In the background (no screen resumed) a failed login posts the "login failed" notification.
        controller.pause();
        AppComponents.getInstance().getLoginPresenter().login(PHONE, PIN);
        NotificationManager manager = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHarness.waitUntil(() -> shadowOf(manager).getNotification(106) != null);
        Notification notification = shadowOf(manager).getNotification(106);
        assertEquals(AppHarness.app().getString(R.string.login_failed_notification_title),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(AppHarness.app().getString(R.string.error_unknown_host),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private void assertErrorShown(String phone, String code, int text) {
        LoginActivity activity = submit(null, phone, code);
        String expected = activity.getString(text);
        // Waits for the dialog to show the expected text. The form must then stay open, the user
        // logged out and no access code stored.
        AppHarness.waitUntil(() -> expected.equals(shownError(activity)));
        assertFalse(activity.isFinishing());
        assertFalse(AppComponents.getInstance().getLoginPresenter().isLoggedIn());
        assertNull(AppComponents.getInstance().getSettings().getString("accesscode"));
    }

    private static String shownError(LoginActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");
        // Null while the dialog fragment is not added or its dialog is not yet created, so the
        // waitUntil caller keeps polling.
        if (dialog == null || dialog.getDialog() == null) {
            return null;
        }
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    @Test
    public void changeUserLogsInTheNewUserAndRestartsTheService() {
        // A first user is logged in and a second account is added to the server. The change-user
        // intent is taken from a plain activity's start-for-result and its record is cleared
        // before the form uses it.
        AppHarness.login();
        server.addAccount("+46707654321", "4321");
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        LoginActivity.startChangeUser(settings);
        Intent changeUser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).clearNextStartedActivities();

        LoginActivity activity = submit(changeUser, "+46707654321", "4321");
        AppHarness.waitUntil(activity::isFinishing);
        assertEquals("+46707654321", AppComponents.getInstance().getSettings().getString("phonenumber"));
        // A change of user ends with RESULT_OK and restarts the foreground service with
        // ACTION_CHANGE_USER. It does not open MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(startedServices().toString(),
                startedServices().contains("ObrazoForegroundService " + ObrazoForegroundService.ACTION_CHANGE_USER));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
