package com.google.firebase.heartbeat;

import android.content.Context;

/**
 * Defers building storage until get() is called; each get() goes through HeartBeatStorage.create
 * with the held Context.
 */
final class HeartBeatStorageProvider implements com.google.firebase.inject.Provider<HeartBeatStorage> {
    private final Context context;

    private HeartBeatStorageProvider(Context context) {
        this.context = context;
    }

    public static com.google.firebase.inject.Provider<HeartBeatStorage> create(Context context) {
        return new HeartBeatStorageProvider(context);
    }

    @Override // com.google.firebase.inject.Provider
    public HeartBeatStorage get() {
        return HeartBeatStorage.create(this.context);
    }
}
