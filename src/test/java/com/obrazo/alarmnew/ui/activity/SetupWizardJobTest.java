/*
 * Runs the setup screen that LoginActivity opens under Robolectric and checks each step, and the
 * forced update that downloads an APK from a local AlarmServerStub and hands it to the installer.
 * Each test queues its screens in screens, drives them through clicks, permission results and
 * pause/resume, and reads the started activities and services off the shadow application. Those
 * queues are consumed as they are read. Tests that keep a server on port 8080 leave a raised
 * version stored in the app, which tearDown puts back by logging in again against a fresh server.
 */
package com.obrazo.alarmnew.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.service.UpdateAppIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/**
 * J3: the setup screen (NotActiveAppActivity) as LoginActivity opens it, walked step by step, and
 * the forced update that downloads the APK from the stand-in (fixed URL 127.0.0.1:8080/app.apk).
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardJobTest {
    /**
     * The settings key of the app version: setSetting sends it with type "I" and the value as
     * text, and loginWithVersion reads it back with getInt.
     */
    private static final String APP_VERSION = "APP_VERSION"; // R.string.server_setting_app_version

    /**
     * Set only by the update tests; tearDown takes a non-null value to mean the stored version
     * must be reset.
     */
    private AlarmServerStub server;
    /** The screens a test opened; closed afterwards, so they stop listening to the app. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Order matters: screens are closed before the version is reset, and credentials are cleared
     * last so the next test starts logged out.
     */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            try {
                // If one step throws, the later steps for that screen are skipped, but the loop
                // goes on to the other screens.
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished screens may be past some of these steps
            }
        }
        if (server != null) {
            // The server's version setting stays stored in the app: put it back to this version.
            server.stop();
            // A new server on the same port holds version 2051, and logging in against it
            // overwrites the raised version the test stored.
            server = AppHarness.startServer(8080);
            try {
                server.setSetting(AppHarness.PHONE, APP_VERSION, "I", "2051");
                loginWithVersion(2051);
            } finally {
                // The finally block stops the server even when waitUntil fails with its timeout
                // assertion after 10 seconds.
                server.stop();
            }
        }
        AppComponents.getInstance().getLoginPresenter().clearCredentials();
    }


    /** Logs in afresh and waits until the server's version setting is stored. */
    private static void loginWithVersion(int version) {
        // Clearing credentials first forces a real login, so the server's settings are fetched and
        // stored again.
        AppComponents.getInstance().getLoginPresenter().clearCredentials();
        AppHarness.login();
        // A missing key gives the default 0, which never equals the positive versions passed here.
        AppHarness.waitUntil(() -> AppComponents.getInstance().getSettings().getInt(APP_VERSION, 0) == version);
    }

    /** LoginActivity sends the user on to the setup screen. */
    private ActivityController<NotActiveAppActivity> openSetupFromLauncher() {
        // Drops intents left from earlier steps, so nextStarted finds the one this LoginActivity
        // starts.
        shadowOf(AppHarness.app()).clearNextStartedActivities();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        screens.add(login);
        // The setup screen is built from the exact intent LoginActivity started, so any extras it
        // passed arrive. Both controllers are added to screens, so tearDown closes them.
        Intent next = nextStarted(NotActiveAppActivity.class);
        ActivityController<NotActiveAppActivity> setup = Robolectric.buildActivity(NotActiveAppActivity.class, next).setup();
        screens.add(setup);
        return setup;
    }

    private static Button button(Activity a) {
        return a.findViewById(R.id.permission_button_settings);
    }

    private static String caption(Activity a) {
        return ((android.widget.TextView) a.findViewById(R.id.permission_text_caption)).getText().toString();
    }

    /** The next screen of that class started (screens left open by other tests may start others). */
    private static Intent nextStarted(Class<? extends Activity> screen) {
        Intent started;
        // Each read removes an intent from the queue, so intents skipped before the match are gone
        // for later calls. Intents with no component, such as settings actions, never match.
        while ((started = shadowOf(AppHarness.app()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && screen.getName().equals(started.getComponent().getClassName()))
                return started;
        }
        throw new AssertionError("not started: " + screen);
    }

    /** The next screen started with that action, or null. */
    private static Intent nextStartedAction(String action) {
        Intent started;
        // Consumes the queue like nextStarted and gives null once the queue is empty, which the
        // failure test asserts.
        while ((started = shadowOf(AppHarness.app()).getNextStartedActivity()) != null) {
            if (action.equals(started.getAction()))
                return started;
        }
        return null;
    }

    /** The system permission dialog: the user allows everything it asks, the activity gets the result. */
    private static void allowRequested(ActivityController<NotActiveAppActivity> c, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        // The request code shows which step asked: 1 for the first permissions, 3 for location
        // after the disclosure, 2 for background location.
        assertEquals(requestCode, request.requestCode);
        Intent dialog = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The pause before the result and the resume after it act as the system dialog covering
        // the screen and then closing. The activity can then check the permissions again when it
        // resumes.
        c.pause();
        // The grant goes on the shadow application, so later permission checks see it, not only
        // the result intent.
        shadowOf(AppHarness.app()).grantPermissions(request.requestedPermissions);
        // One GRANTED entry per requested permission, so the names and results arrays line up
        // index by index.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(c.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        c.resume();
        // Drops whatever the resumed screen started, so the next step's lookup starts from a clean
        // queue.
        shadowOf(AppHarness.app()).clearNextStartedActivities();
    }

    /** The started service of that class (others are started on the way). */
    private static Intent startedService(Class<?> service) {
        Intent started;
        while ((started = shadowOf(AppHarness.app()).getNextStartedService()) != null) {
            // Services started on the way are consumed and skipped until the requested class is
            // found.
            if (service.getName().equals(started.getComponent().getClassName()))
                return started;
        }
        throw new AssertionError("not started: " + service);
    }

    @Test
    public void wizardWalksEveryStepToTheLoginScreen() {
        AppComponents.getInstance().getLoginPresenter().clearCredentials();
        ActivityController<NotActiveAppActivity> c = openSetupFromLauncher();
        NotActiveAppActivity a = c.get();
        // Each wizard caption is this welcome text, a line break, then "step n of 4".
        String welcome = a.getString(R.string.permission_or_battery_optimization_text_caption_welcome, a.getString(R.string.app_name));

        // Step 1: the runtime permissions, then the location disclosure before location is asked.
        assertEquals(welcome + "\n" + a.getString(R.string.step_n_of_m, 1, 4), caption(a));
        assertEquals(a.getString(R.string.permission_button_settings_text), button(a).getText().toString());
        button(a).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Fine location is left out of the first request; it is asked only after the disclosure
        // dialog is accepted.
        assertFalse(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        allowRequested(c, 1);
        DialogFragment disclosure = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("LOCATION_PERMISSION_DIALOG_TAG");
        ((AlertDialog) disclosure.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive click posted to the main looper, which makes the location
        // request that follows.
        ShadowLooper.idleMainLooper();
        allowRequested(c, 3);

        // Step 2: background location.
        assertEquals(welcome + "\n" + a.getString(R.string.step_n_of_m, 2, 4), caption(a));
        assertEquals(a.getString(R.string.background_location_permission_button_settings_text), button(a).getText().toString());
        button(a).performClick();
        allowRequested(c, 2);

        // Step 3: battery optimisation, through the system's request screen.
        assertEquals(welcome + "\n" + a.getString(R.string.step_n_of_m, 3, 4), caption(a));
        button(a).performClick();
        Intent battery = nextStartedAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request names this app through a package: URI.
        assertEquals("package:" + a.getPackageName(), battery.getDataString());
        // Pausing, setting the new state and resuming acts as the user coming back from the
        // settings screen. The step advances only on that resume.
        c.pause();
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        c.resume();

        // Step 4: drawing over other apps.
        assertEquals(welcome + "\n" + a.getString(R.string.step_n_of_m, 4, 4), caption(a));
        assertEquals(a.getString(R.string.overdraw_permission_button_settings_text), button(a).getText().toString());
        button(a).performClick();
        assertNotNull(nextStartedAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        c.pause();
        ShadowSettings.setCanDrawOverlays(true);
        c.resume();

        // Nothing left: on to the login form.
        assertTrue(a.isFinishing());
        nextStarted(LoginActivity.class);
    }

    @Test
    public void loggedInEachProblemShowsItsOwnCaptionThenTheMainScreen() throws Exception {
        // Everything is granted, then background location and battery exemption are taken away, so
        // exactly two problems remain.
        AppHarness.grantAll();
        // Port 0 gives a free port. The server is not stored in the field, so tearDown does not
        // reset a version for this test.
        AlarmServerStub account = AppHarness.startServer(0);
        AppHarness.login();
        account.stop();
        shadowOf(AppHarness.app()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PowerManager power = (PowerManager) AppHarness.app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(AppHarness.app().getPackageName(), false);
        // Cleared so startedService finds the foreground service the setup screen itself starts.
        shadowOf(AppHarness.app()).clearStartedServices();

        ActivityController<NotActiveAppActivity> c = openSetupFromLauncher();
        NotActiveAppActivity a = c.get();
        startedService(ObrazoForegroundService.class);
        String app = a.getString(R.string.app_name);
        // When logged in, the caption shows only the current problem's error text, without step
        // numbers.
        assertEquals(a.getString(R.string.background_location_permission_text_caption_error, app), caption(a));
        assertEquals(a.getString(R.string.background_location_permission_button_settings_text), button(a).getText().toString());

        // Exit asks first; cancelled, the screen stays.
        a.findViewById(R.id.permission_button_exit).performClick();
        // The negative button dismisses the confirmation; the activity must not be finishing
        // afterwards.
        DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CONFIRM_FRAGMENT_TAG");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());

        // An interrupted request comes back empty: the screen stays on this step.
        button(a).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled result with null data grants nothing, so the caption stays on background
        // location.
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.background_location_permission_text_caption_error, app), caption(a));

        button(a).performClick();
        allowRequested(c, 2);
        assertEquals(a.getString(R.string.battery_optimization_text_caption_error, app), caption(a));
        assertEquals(a.getString(R.string.battery_optimization_button_settings_text), button(a).getText().toString());
        button(a).performClick();
        c.pause();
        shadowOf(power).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        c.resume();
        assertTrue(a.isFinishing());
        // Logged in, the screen ends at MainActivity rather than LoginActivity.
        nextStarted(MainActivity.class);
    }

    @Test
    public void forcedUpdateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        AppHarness.grantAll();
        server = AppHarness.startServer(8080);
        // ISO-8859-1 maps each character to one byte, so the array matches the downloaded bytes
        // exactly.
        byte[] apk = "PK\3\4 the new version".getBytes("ISO-8859-1");
        server.setApk(apk);
        // 2060 is above the 2051 that tearDown restores, so the app treats itself as expired and
        // shows the update caption.
        server.setSetting(AppHarness.PHONE, APP_VERSION, "I", "2060");
        loginWithVersion(2060);

        NotActiveAppActivity a = openSetupFromLauncher().get();
        assertEquals(a.getString(R.string.app_version_expired_text_caption_error, a.getString(R.string.app_name)), caption(a));
        assertEquals(a.getString(R.string.update), button(a).getText().toString());
        button(a).performClick();
        // The click shows the progress dialog, so it is the latest dialog at this point.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The started intent is only recorded, so the test builds the service from it and delivers
        // the command itself (flags 0, start id 1).
        Robolectric.buildService(UpdateAppIntentService.class, startedService(UpdateAppIntentService.class)).create().startCommand(0, 1);

        // The dialog closes when the download ends; by then the progress must have reached 100.
        AppHarness.waitUntil(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        Intent install = nextStartedAction(Intent.ACTION_INSTALL_PACKAGE);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file is the download of the stand-in's APK.
        File downloaded = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app2060.apk");
        // The installer gets a content URI from the FileProvider whose authority is the package
        // name plus ".fileProvider", readable through the grant flag checked above.
        assertEquals(FileProvider.getUriForFile(a, a.getPackageName() + ".fileProvider", downloaded), install.getData());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void failedDownloadClosesTheProgressAndStartsNoInstaller() throws Exception {
        AppHarness.grantAll();
        server = AppHarness.startServer(8080);
        // No APK is set on this server, so its error reply is the first failure.
        server.setSetting(AppHarness.PHONE, APP_VERSION, "I", "2061");
        loginWithVersion(2061);

        // The server has no APK and answers with an error page: no APK is kept, no installer starts.
        NotActiveAppActivity a = openSetupFromLauncher().get();
        button(a).performClick();
        ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
        Robolectric.buildService(UpdateAppIntentService.class, startedService(UpdateAppIntentService.class)).create().startCommand(0, 1);
        AppHarness.waitUntil(() -> !first.isShowing());
        assertNull(nextStartedAction(Intent.ACTION_INSTALL_PACKAGE));
        assertFalse(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app2061.apk").exists());

        // With the server stopped, the second attempt fails to connect rather than getting an
        // error page.
        server.stop();
        button(a).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Robolectric.buildService(UpdateAppIntentService.class, startedService(UpdateAppIntentService.class)).create().startCommand(0, 1);

        AppHarness.waitUntil(() -> !progress.isShowing());
        assertNull(nextStartedAction(Intent.ACTION_INSTALL_PACKAGE));
        // The button still reads Update after a failure, so the user can try again.
        assertEquals(a.getString(R.string.update), button(a).getText().toString());
    }
}
