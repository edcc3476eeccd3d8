/*
 * Starts the foreground service on any broadcast it receives, but only while the auto-start
 * setting is on; the intent's action is not checked.
 */
package com.obrazo.alarmnew.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import app.logging.LogWrapper;

import se.sensec.personlarm.R;

public class BootReceiver extends BroadcastReceiver {

    private LogWrapper logger = LogWrapper.forName(getClass().getName());

    @Override
    public void onReceive(Context context, Intent intent) {

        // Reads the flag from the shared settings store, and uses the resource default when the
        // key has never been stored.
        boolean autoStartEnabled = AppComponents.getInstance().getSettings().getBoolean(context.getString(R.string.key_auto_start_enabled),context.getResources().getBoolean(R.bool.default_auto_start_enabled));
        logger.trace("onReceive,autostartEnabled:" + autoStartEnabled);
        if (autoStartEnabled) {
            ObrazoForegroundService.startSelf(context);
        }
    }
}
