/*
 * Checks that a BOOT_COMPLETED broadcast starts ObrazoForegroundService while the auto-start
 * setting is unset or true, and starts nothing once it is stored as false. Each call to
 * ServiceHarness.lastServiceStart empties the record of started services, so each assertion sees
 * only the starts made since the previous call.
 */
package com.obrazo.alarmnew.receiver;

import android.content.Intent;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.service.ServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.sensec.personlarm.R;
import testsupport.AppHarness;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** J17: after boot the system's BOOT_COMPLETED starts the service, unless auto-start is off. */
@RunWith(RobolectricTestRunner.class)
public class BootJobTest {

    @Test
    public void bootStartsTheServiceOnlyWithAutoStartOn() throws Exception {
        AppHarness.freshComponents();
        // Empties the start made when the application came up, so the first assertion can only
        // pass on a start caused by the broadcast.
        ServiceHarness.lastServiceStart(); // the application's own start

        // Not set: the resource default (on).
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition always holds, so this wait takes only as long as one check by waitUntil;
        // it gives the broadcast's handling a turn before the record is read.
        AppHarness.waitUntil(() -> true);
        assertNotNull(ServiceHarness.lastServiceStart());

        // The value false is stored under the same resource key the boot handling reads.
        AppComponents.getInstance().getSettings().putBoolean(AppHarness.app().getString(R.string.key_auto_start_enabled), false);
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHarness.waitUntil(() -> true);
        // Null here means no new start, because the call at the previous assertion already emptied
        // the record.
        assertNull(ServiceHarness.lastServiceStart());
    }
}
