/*
 * Handler that runs on the given Looper and, for each non-null message, triggers an alarm with the
 * in-app button as source, passing the message's obj as a string or null.
 */
package app.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrazo.alarmnew.core.AppComponents;

import alarm.controller.AlarmController;

public class ButtonEventHandler extends Handler {

    public ButtonEventHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg != null) {
            AppComponents.getInstance().getAlarmController()
                    .triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceButtonInApp, msg.obj != null ? String.valueOf(msg.obj) : null);
        }
    }
}
