/*
 * Launches the app as a user would and checks the first screen. Without permissions, LoginActivity
 * finishes and forwards to the setup screen; with all of them granted, it shows the login form.
 * Each test prints the screen's text so it can be read in the test output.
 */
package com.obrazo.alarmnew;

import android.app.Activity;
import android.content.Intent;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.NotActiveAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J0, the start: the launcher activity under ObrazoApplication, as a user starts the app. It is
 * also the README's start command, which prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        // Resets the shared components, so no login or settings left by other tests affect the
        // first screen.
        AppHarness.freshComponents();
    }

    @Test
    public void freshInstallShowsTheSetupScreen() {
        // ObrazoApplication ran: logging to files/logs, AppComponents, the foreground service.
        assertTrue(new File(AppHarness.app().getFilesDir(), "logs").isDirectory());
        assertNotNull(AppComponents.getInstance().getSettings());
        Intent service = shadowOf(AppHarness.app()).getNextStartedService();
        assertEquals(ObrazoForegroundService.class.getName(), service.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Without granted permissions the login screen finishes at once and starts the setup
        // screen.
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        // The runner records the started activity but does not open it, so it is built here from
        // the forwarded intent.
        Activity setup = Robolectric.buildActivity(NotActiveAppActivity.class, next).setup().get();
        String screen = AppHarness.screen(setup);
        System.out.println(screen);
        assertTrue(screen, screen.contains(setup.getString(se.sensec.personlarm.R.string.permission_button_settings_text)));
    }

    @Test
    public void withEverythingGrantedTheLoginFormShows() {
        AppHarness.grantAll();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String screen = AppHarness.screen(login);
        System.out.println(screen);
        assertTrue(screen, screen.contains(login.getString(se.sensec.personlarm.R.string.login)));
    }
}
