package com.google.firebase.heartbeat;

import android.content.Context;

/**
 * Defers building storage until get() is called; each get() goes through HeartBeatStorage.create
 * with the held Context.
 */
final class HeartBeatStorageProvider implements com.google.firebase.l.b_2<HeartBeatStorage> {
    private final Context context;

    private HeartBeatStorageProvider(Context context) {
        this.context = context;
    }

    public static com.google.firebase.l.b_2<HeartBeatStorage> create(Context context) {
        return new HeartBeatStorageProvider(context);
    }

    @Override // com.google.firebase.l.b_2
    public HeartBeatStorage get() {
        return HeartBeatStorage.create(this.context);
    }
}
