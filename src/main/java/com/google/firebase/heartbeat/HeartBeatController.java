package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.d_2;
import com.google.firebase.components.q;
import com.google.firebase.components.t;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartBeatController implements HeartBeatInfo {
    /**
     * Named threads make the heartbeat worker easy to identify in thread dumps.
     */
    private static final ThreadFactory threadFactory = runnable -> new Thread(runnable, "heartbeat-information-executor");
    private com.google.firebase.l.b_2<HeartBeatStorage> storageProvider;

    HeartBeatController(Context context, Set<HeartBeatConsumer> set) {
        // Allows at most one worker thread, started on demand. An idle worker ends after 30
        // seconds, and the unbounded queue holds tasks waiting meanwhile.
        this(new t(HeartBeatStorageProvider.create(context)), set, new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory));
    }

    HeartBeatController(com.google.firebase.l.b_2<HeartBeatStorage> storageProvider, Set<HeartBeatConsumer> set, Executor executor) {
        this.storageProvider = storageProvider;
    }

    /**
     * Declares HeartBeatInfo with a Context dependency and a HeartBeatConsumer set dependency,
     * built by the shared registrar.
     */
    public static d_2<HeartBeatInfo> createComponent() {
        d_2.b_2 builder = d_2.a(HeartBeatInfo.class);
        builder.b(q.i(Context.class));
        builder.b(q.j(HeartBeatConsumer.class));
        builder.f(HeartBeatComponentRegistrar.getInstance());
        return builder.d();
    }

    @Override // com.google.firebase.heartbeat.HeartBeatInfo
    public HeartBeatInfo.HeartBeatCode getHeartBeatCode(String str) {
        // One timestamp is used for both checks so they judge the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldSendSdkHeartBeat = this.storageProvider.get().shouldSendSdkHeartBeat(str, currentTimeMillis);
        boolean shouldSendGlobalHeartBeat = this.storageProvider.get().shouldSendGlobalHeartBeat(currentTimeMillis);
        // Both flags set gives COMBINED. Otherwise global wins over SDK, and neither flag gives
        // NONE.
        return (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) ? HeartBeatInfo.HeartBeatCode.COMBINED : shouldSendGlobalHeartBeat ? HeartBeatInfo.HeartBeatCode.GLOBAL : shouldSendSdkHeartBeat ? HeartBeatInfo.HeartBeatCode.SDK : HeartBeatInfo.HeartBeatCode.NONE;
    }
}
