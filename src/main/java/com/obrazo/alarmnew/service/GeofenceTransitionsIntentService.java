/*
 * Handles geofence events that arrive as intents on the IntentService worker thread. It raises an
 * alarm from the geofence source when the device leaves a fenced area. Error events are logged
 * with their code and dropped before the transition is read.
 */
package com.obrazo.alarmnew.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.obrazo.alarmnew.core.AppComponents;

import app.logging.LogWrapper;

import alarm.controller.AlarmController;

public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    /**
     * The name passed here is used to name the worker thread.
     */
    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogWrapper logger = LogWrapper.forClass(getClass());

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            logger.trace("error happened, errorCode:" + geofencingEvent.getErrorCode());
            return;
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        logger.trace("geofenceTransition:" + geofenceTransition);
        // Only an exit raises the alarm; an enter, a dwell or any other transition is logged and
        // ignored.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            AlarmController alarmController = AppComponents.getInstance().getAlarmController();
            alarmController.triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceGeofence);
        } else {
            logger.trace("geofence_transition_invalid_type");
        }

    }
}
