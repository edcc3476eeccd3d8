package com.google.firebase.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the time of the last heartbeat sent per SDK tag and globally in SharedPreferences, so
 * each heartbeat is due at most once per UTC day, also across process restarts.
 */
public class HeartBeatStorage {
    private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
    private static final String GLOBAL_KEY = "fire-global";
    private static HeartBeatStorage instance;
    private final SharedPreferences preferences;

    private HeartBeatStorage(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per process; later calls return it whatever Context they pass.
     */
    public static synchronized HeartBeatStorage create(Context context) {
        if (instance == null) {
            instance = new HeartBeatStorage(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * True, and the time stored, when no heartbeat for this tag was sent on the UTC day of millis.
     */
    public synchronized boolean shouldSendSdkHeartBeat(String heartBeatTag, long millis) {
        return markIfNewDay(heartBeatTag, millis);
    }

    public synchronized boolean shouldSendGlobalHeartBeat(long millis) {
        return markIfNewDay(GLOBAL_KEY, millis);
    }

    private boolean markIfNewDay(String key, long millis) {
        if (preferences.contains(key) && isSameUtcDay(preferences.getLong(key, -1), millis)) {
            return false;
        }
        preferences.edit().putLong(key, millis).apply();
        return true;
    }

    private static boolean isSameUtcDay(long first, long second) {
        long dayMillis = TimeUnit.DAYS.toMillis(1);
        return Math.floorDiv(first, dayMillis) == Math.floorDiv(second, dayMillis);
    }
}
