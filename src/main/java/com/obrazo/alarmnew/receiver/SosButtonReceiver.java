/*
 * Turns hardware button broadcasts into alarms by matching each action against three action names
 * read from settings. An activate action raises the alarm at once. A down action starts a
 * two-second timer that raises the alarm when it finishes, and an up action cancels that timer, so
 * only a press held for two seconds counts. The timer and the down flag are instance fields, so
 * only calls on the same receiver instance share them.
 */
package com.obrazo.alarmnew.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import com.obrazo.alarmnew.core.AppComponents;

import alarm.controller.AlarmController;

import app.logging.LogWrapper;

import app.settings.PreferenceStore;

public class SosButtonReceiver extends BroadcastReceiver {

    private CountDownTimer countDownTimer;
    /**
     * Set by the first down event and cleared by the next up event, so repeated down broadcasts
     * while the button is held do not start a second timer.
     */
    private boolean buttonDownHandled = false;

    private enum ButtonState {ButtonNone, ButtonDown, ButtonUp }

    public void onReceive(Context context, Intent intent) {
        LogWrapper logger = LogWrapper.forClass(SosButtonReceiver.class);
        PreferenceStore preferenceStore = AppComponents.getInstance().getSettings();

        logger.trace("in hardwareSosButtonHandler, onReceive: " + intent.getAction());

        // Action names come from settings, and the comparisons below ignore case.
        String alarmIntentDown = preferenceStore.getStringOrDefault("ALARM_INTENT_DOWN", "");
        String alarmIntentUp = preferenceStore.getStringOrDefault("ALARM_INTENT_UP", "");
        String alarmIntentActivateAlarm = preferenceStore.getStringOrDefault("ALARM_INTENT_ACTIVATE_ALARM","");

        if (intent.getAction().equalsIgnoreCase(alarmIntentActivateAlarm)) {
            AlarmController alarmController = AppComponents.getInstance().getAlarmController();
            alarmController.triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceSosButton);
        } else {
            // An action that matches neither name stays ButtonNone and falls through both branches
            // untouched.
            ButtonState buttonState = ButtonState.ButtonNone;

            if (intent.getAction().equalsIgnoreCase(alarmIntentDown)) {
                buttonState = ButtonState.ButtonDown;
            } else if (intent.getAction().equalsIgnoreCase(alarmIntentUp)) {
                buttonState = ButtonState.ButtonUp;
            }

            logger.trace("buttonState:" + buttonState + ",repeatButtonDownBlock:" + buttonDownHandled);

            if (buttonState == ButtonState.ButtonDown && !buttonDownHandled) {

                Log.w("sosbutton", "Button Down...");

                // Start a timer for the alarm, if it gets canceled while it runs, the alarm is aborted.
                countDownTimer = new CountDownTimer(2000, 1000) {
                    // Runs 2000 ms after the down event unless cancel was called first; onTick
                    // fires every 1000 ms and does nothing.
                    public void onFinish() {
                        AlarmController alarmController = AppComponents.getInstance().getAlarmController();
                        alarmController.triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceSosButton);
                    }

                    public void onTick(long millisUntilFinished) {
                        // Not used...
                    }
                }.start();

                buttonDownHandled = true;
            } else if (buttonState == ButtonState.ButtonUp) {

                Log.w("sosbutton", "Button Up...");

                // Still non-null after the timer has finished, and cancelling it then does not
                // undo the alarm already raised.
                if (countDownTimer != null) {
                    // If triggered, stop running timer....
                    countDownTimer.cancel();
                    countDownTimer = null;
                    Log.w("sosbutton", "Alarm Canceled, longpress aborted...");
                }

                // Cleared even when no timer was running, so the next down event starts a fresh
                // countdown.
                buttonDownHandled = false;
            }
        }
    }
}
