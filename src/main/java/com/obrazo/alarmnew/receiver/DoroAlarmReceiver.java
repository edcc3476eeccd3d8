/*
 * Raises an alarm from the AlarmSourceDoroButton source on every broadcast it receives. It does
 * not look at the intent's action or extras, and it keeps no state.
 */
package com.obrazo.alarmnew.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrazo.alarmnew.core.AppComponents;

import alarm.controller.AlarmController;

import app.logging.LogWrapper;

public class DoroAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogWrapper logger = LogWrapper.forClass(getClass());
        logger.trace("Received Doro Alarm !!!.....");

        AlarmController alarmController = AppComponents.getInstance().getAlarmController();
        alarmController.triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceDoroButton);
    }
}
