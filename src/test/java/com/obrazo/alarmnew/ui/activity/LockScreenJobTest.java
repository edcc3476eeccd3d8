/*
 * Checks that, with the service running after login, each ACTION_SCREEN_ON broadcast starts
 * ObrazoLockActivity with the show-when-locked flag set. Pressing and holding its button sends
 * T_Alarm to the server and opens MainActivity. It also checks that a press released at once sends
 * nothing and finishes the activity. No lock screen is started for a screen-on right after the
 * charger is connected, during an off-hook call, or while the alarm logos are hidden.
 */
package com.obrazo.alarmnew.ui.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ServiceHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import alarm.controller.OperationStatus.OperationState;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18: with the service running, each screen-on shows the lock-screen alarm; holding its button
 * raises an alarm (lock-screen source).
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenJobTest {
    /**
     * A new server is started for each test and stopped in tearDown.
     */
    private AlarmServerStub server;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshComponents();
        AppHarness.grantAll();
        server = AppHarness.startServer(0);
        AppHarness.login();
        // The controller returned here is not kept; the tests only need the service to have been
        // started and its first sync round to have finished.
        ServiceHarness.startAsTheAppDid();
        AppHarness.waitUntil(() -> AppComponents.getInstance().getBeaconSyncTask().getStatus().getState() == OperationState.COMPLETED_SUCCESS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen comes on; returns the lock screen the service started, or null. */
    private static Intent screenOn() {
        while (shadowOf(AppHarness.app()).getNextStartedActivity() != null) ;
        // The empty while loop above drains earlier started activities, so the activity read below
        // can only come from this broadcast. Null means none was started.
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHarness.waitUntil(() -> true);
        return shadowOf(AppHarness.app()).getNextStartedActivity();
    }

    private static void touch(View view, int action) {
        // Sends one touch event at (10, 10) inside the view, with its down time and event time
        // both set to now.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void screenOnShowsTheLockScreenAndHoldingItRaisesTheAlarm() {
        Intent lock = screenOn();
        assertEquals(ObrazoLockActivity.class.getName(), lock.getComponent().getClassName());
        ObrazoLockActivity activity = Robolectric.buildActivity(ObrazoLockActivity.class, lock).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        // Only ACTION_DOWN is sent, so the button counts as held. The wait then covers the time
        // until the alarm reaches the server.
        touch(activity.findViewById(R.id.screenactivatorbutton), MotionEvent.ACTION_DOWN);
        AppHarness.waitUntil(() -> server.received("T_Alarm").size() == 1);
        assertEquals("22", server.received("T_Alarm").get(0).attributes.get("flags")); // lock-screen source
        // After raising the alarm, the lock screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(AppHarness.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEarlyReleaseRaisesNothingAndSomeScreenOnsShowNoLockScreen() throws Exception {
        ObrazoLockActivity activity = Robolectric.buildActivity(ObrazoLockActivity.class, screenOn()).setup().get();
        View button = activity.findViewById(R.id.screenactivatorbutton);
        touch(button, MotionEvent.ACTION_DOWN);
        // The release comes straight after the press, and the activity is then expected to be
        // finishing.
        touch(button, MotionEvent.ACTION_UP);
        assertTrue(activity.isFinishing());
        // A missing message cannot be awaited with waitUntil, so the test sleeps 2.5 s of real
        // time before checking that no T_Alarm arrived.
        Thread.sleep(2500);
        assertEquals(0, server.received("T_Alarm").size());

        // The screen came on because the charger was plugged in: no lock screen, the next time yes.
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Only the first screen-on after the power broadcast shows no lock screen; the next one
        // does.
        assertNull(screenOn());
        assertEquals(ObrazoLockActivity.class.getName(), screenOn().getComponent().getClassName());

        // During a call.
        shadowOf(AppHarness.app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+46700000000");
        AppHarness.waitUntil(() -> true);
        assertNull(screenOn());
        // The call state is set back to idle, so the last check depends on the logos setting
        // alone.
        shadowOf(AppHarness.app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        // With the alarm logos hidden.
        AppComponents.getInstance().getSettings().putBoolean(AppHarness.app().getString(R.string.key_hide_alarm_logos), true);
        assertNull(screenOn());
    }
}
