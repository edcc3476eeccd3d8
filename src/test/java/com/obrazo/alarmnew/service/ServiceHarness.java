package com.obrazo.alarmnew.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.obrazo.alarmnew.core.AppComponents;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import testsupport.AppHarness;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the service job tests (J4, J5, J17, J18): the service as the system runs it. */
public final class ServiceHarness {
    private ServiceHarness() {
    }


    /** The last intent the app started ObrazoForegroundService with (null if none); drains the record. */
    public static Intent lastServiceStart() {
        Intent last = null;
        for (Intent next; (next = shadowOf(AppHarness.app()).getNextStartedService()) != null; ) {
            if (ObrazoForegroundService.class.getName().equals(next.getComponent().getClassName())) {
                last = next;
            }
        }
        return last;
    }

    /** Creates the service and delivers the app's last start intent to it, as the system does. */
    public static ServiceController<ObrazoForegroundService> startAsTheAppDid() {
        Intent start = lastServiceStart();
        assertNotNull(start);
        return Robolectric.buildService(ObrazoForegroundService.class, start).create().startCommand(0, 1);
    }

    /** The alarm scheduled for this service action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        AlarmManager am = (AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The system fires the alarm scheduled for this action: its intent reaches the service. */
    public static void fire(ServiceController<ObrazoForegroundService> service, String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(action);
        assertNotNull(action, alarm);
        AlarmManager am = (AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarm.operation);
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
    }
}
