/*
 * Raises the alarm from the notification source when three broadcasts arrive with at most one
 * second between each pair. The click count and last-click time are kept on the AlarmController,
 * not in this receiver.
 */
package com.obrazo.alarmnew.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrazo.alarmnew.core.AppComponents;

import alarm.controller.AlarmController;

public class TripleClickOnNotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmController alarmController = AppComponents.getInstance().getAlarmController();

        // Counts clicks that follow each other within one second; the third one triggers the alarm.
        int counter = alarmController.getCounter();
        if (counter == 0) {
            alarmController.setCounter(1);
            alarmController.setDelay(System.currentTimeMillis());
        } else if (counter == 1) {
            // Example: clicks at 0, 600 and 1400 ms leave gaps of 600 and 800, both within 1000,
            // so the third click triggers. A gap over 1000 resets the count to zero, and that late
            // click does not start a new count.
            if (System.currentTimeMillis() - alarmController.getDelay() <= 1000) {
                alarmController.setCounter(2);
                alarmController.setDelay(System.currentTimeMillis());
            } else {
                alarmController.setCounter(0);
                alarmController.setDelay(0);
            }
        } else if (counter == 2) {
            if (System.currentTimeMillis() - alarmController.getDelay() <= 1000) {
                alarmController.triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceNotification);
            }
            // Reset after every third click, whether or not it triggered.
            alarmController.setCounter(0);
            alarmController.setDelay(0);
        }
    }
}
