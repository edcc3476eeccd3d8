/*
 * Robolectric tests for developer mode: a special login or seven taps on the About text turn it
 * on, and DeveloperActivity then writes the chosen server into key_server_url in the
 * PreferenceStore that AppComponents holds. Every test starts from fresh components with all
 * permissions granted and one AlarmServerStub, and tearDown stops it together with the second
 * server when a test started one. The helpers drive the real screens: submitLogin fills and
 * submits LoginActivity, chooseServer clicks an item in the server list dialog, and enterCustomUrl
 * picks the entry after the named environments and types into the input dialog it opens.
 * Assertions read the stored preferences and the next activity each screen started.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.activity.DeveloperActivity;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import alarm.controller.LoginJobTest;
import app.config.ServerEnvironments;
import app.settings.PreferenceStore;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppHarness.PHONE;
import static testsupport.AppHarness.PIN;

/**
 * J2 developer mode and server choice: the hidden login and 7 taps on About's version turn it on;
 * DeveloperActivity/DeveloperFragment choose the server (key_server_url) the next request goes to.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperModeJobTest {

    /**
     * Server started for every test; the first test asserts that it receives nothing once another
     * server has been chosen.
     */
    private AlarmServerStub server;
    /**
     * Second server that only the first test starts; it stays null otherwise, which is why
     * tearDown checks it before stopping.
     */
    private AlarmServerStub chosen;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        // Port 0 lets the stub bind any free port, so tests must not rely on a fixed address and
        // read it from the stub instead, as the first test does with getUrl.
        server = AppHarness.startServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
        if (chosen != null) {
            chosen.stop();
        }
    }

    /**
     * Looked up through AppComponents.getInstance on every call rather than cached, so it returns
     * the store of whatever instance is current after freshComponents.
     */
    private static PreferenceStore settings() {
        return AppComponents.getInstance().getSettings();
    }

    /**
     * A null intent gives a plain launch; otherwise the intent another screen started is replayed.
     * setup() runs the lifecycle up to resumed before the fields are looked up, and the activity
     * is returned so the caller can inspect what it started or whether it finished.
     */
    private static LoginActivity submitLogin(Intent intent, String phone, String code) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editPhoneNumber)).setText(phone);
        ((EditText) login.findViewById(R.id.editAccessCode)).setText(code);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /** Opens the server choice, picks an item and presses OK. */
    private static void chooseServer(DeveloperActivity developer, int item) {
        // The dialog is taken as the latest one Robolectric saw, so this relies on no other
        // AlertDialog opening between the click and the lookup; item is the list position.
        developer.findViewById(R.id.buttonSelectServerUrl).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(item);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so any effect of this call comes from what waitUntil does
        // before its first check.
        AppHarness.waitUntil(() -> true);
    }

    /** Chooses "custom server URL", types the URL and presses OK. */
    private static void enterCustomUrl(DeveloperActivity developer, String url) {
        // The custom entry sits just past the named environments, so its position equals
        // environmentNames.length; with three names it would be item 3.
        chooseServer(developer, ServerEnvironments.environmentNames.length);
        // The input is a DialogFragment found by its tag, holding an androidx AlertDialog, a
        // different class from the platform AlertDialog used for the server list.
        DialogFragment input = (DialogFragment) developer.getSupportFragmentManager().findFragmentByTag("INPUT_DIALOG_CUSTOM_SERVER_URL");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) input.getDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> true);
    }

    @Test
    public void hiddenLoginOpensDeveloperScreenAndTheChosenServerGetsTheNextLogin() throws Exception {
        chosen = new AlarmServerStub(0).start();
        chosen.addAccount(PHONE, PIN);

        // Special number and code: instead of logging in they switch developer mode on and open
        // the developer screen.
        LoginActivity login = submitLogin(null, "+15555550100", "0000");
        // The default passed is false, so true here proves the flag was stored; extended logs are
        // switched on together with developer mode.
        assertTrue(settings().getBoolean("key_developer_mode_enabled", false));
        assertTrue(settings().getBoolean("key_extended_logs_enabled", false));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DeveloperActivity.class.getName(), next.getComponent().getClassName());

        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class, next).setup().get();
        assertEquals(developer.getString(R.string.title_developer), String.valueOf(developer.getSupportActionBar().getTitle()));
        // getUrl ends with a slash, and the stored value is expected without it, so the app strips
        // one trailing slash before saving.
        String url = chosen.getUrl();
        enterCustomUrl(developer, url);
        assertEquals(url.substring(0, url.length() - 1), settings().getString("key_server_url"));
        // A valid custom URL finishes the developer screen and sends the user back to login.
        assertTrue(developer.isFinishing());
        next = shadowOf(developer).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The next login goes to the chosen server only.
        LoginActivity again = submitLogin(next, PHONE, PIN);
        AppHarness.waitUntil(again::isFinishing);
        // The first request the chosen server records must be T_Initialize_Client, showing the
        // login started there.
        assertEquals("T_Initialize_Client", chosen.received().get(0).kind);
        // The received list is the failure message, so a stray request to the old server is shown
        // if this fails.
        assertTrue(server.received().toString(), server.received().isEmpty());
    }

    @Test
    public void sevenTapsOnAboutUnlockTheDeveloperEntryAndAServerChangeLogsOut() {
        // Logged in first so MainActivity opens its drawer rather than the login screen.
        AppHarness.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        // Before the taps the developer entry is hidden in the drawer.
        assertFalse(navigation.getMenu().findItem(R.id.drawer_developer).isVisible());
        navigation.getMenu().performIdentifierAction(R.id.drawer_about, 0);
        AppHarness.waitUntil(() -> true);

        // Six taps are one short: the flag stays off and the toast reports one tap left, the
        // format argument being 1.
        for (int tap = 1; tap <= 6; tap++) {
            main.findViewById(R.id.textViewAboutText).performClick();
        }
        assertFalse(settings().getBoolean("key_developer_mode_enabled", false));
        assertEquals(main.getString(R.string.number_clicks_left_to_activate_developer_mode, 1), ShadowToast.getTextOfLatestToast());
        // Seventh tap: both flags are set and the toast confirms activation.
        main.findViewById(R.id.textViewAboutText).performClick();
        assertTrue(settings().getBoolean("key_developer_mode_enabled", false));
        assertTrue(settings().getBoolean("key_extended_logs_enabled", false));
        assertEquals(main.getString(R.string.developer_mode_is_activated), ShadowToast.getTextOfLatestToast());

        // The drawer now has the developer entry; a server change from there logs out first.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        navigation = again.findViewById(R.id.navigation_view);
        assertTrue(navigation.getMenu().findItem(R.id.drawer_developer).isVisible());
        // Cleared so the next started activity read below comes from the drawer tap only.
        shadowOf(again).clearNextStartedActivities();
        navigation.getMenu().performIdentifierAction(R.id.drawer_developer, 0);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(DeveloperActivity.class.getName(), next.getComponent().getClassName());
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class, next).setup().get();
        // List positions match ServerEnvironments.endpointUrls, so item 2 stores endpointUrls[2].
        chooseServer(developer, 2);
        assertEquals(ServerEnvironments.endpointUrls[2], settings().getString("key_server_url"));
        // Changing the server logs the user out and opens login instead of keeping the old
        // session.
        assertFalse(AppComponents.getInstance().getLoginPresenter().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(developer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidUrlIsRefusedAndResetRestoresTheDefaults() {
        // Flags are set directly so the developer screen can be opened without the unlock steps.
        settings().putBoolean("key_developer_mode_enabled", true);
        settings().putBoolean("key_extended_logs_enabled", true);
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        String before = settings().getString("key_server_url");

        // Both a localhost URL and a non-http scheme are refused: each gives the invalid-URL
        // toast, key_server_url keeps its earlier value and the screen stays open.
        enterCustomUrl(developer, "http://localhost/");
        assertEquals(developer.getString(R.string.url_is_not_valid), ShadowToast.getTextOfLatestToast());
        enterCustomUrl(developer, "ftp://alarm.example");
        assertEquals(developer.getString(R.string.url_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(before, settings().getString("key_server_url"));
        assertFalse(developer.isFinishing());

        // Reset restores key_server_url to the server_uri string resource, clears both flags and
        // closes the screen.
        developer.findViewById(R.id.buttonResetSettings).performClick();
        assertEquals(developer.getString(R.string.server_uri), settings().getString("key_server_url"));
        // The default passed is true, so false here proves the flag was written as false rather
        // than left unset.
        assertFalse(settings().getBoolean("key_developer_mode_enabled", true));
        assertFalse(settings().getBoolean("key_extended_logs_enabled", true));
        assertTrue(developer.isFinishing());
    }
}
