package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;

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
    private com.google.firebase.inject.Provider<HeartBeatStorage> storageProvider;

    HeartBeatController(Context context, Set<HeartBeatConsumer> set) {
        // Allows at most one worker thread, started on demand. An idle worker ends after 30
        // seconds, and the unbounded queue holds tasks waiting meanwhile.
        this(new Lazy(HeartBeatStorageProvider.create(context)), set, new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory));
    }

    HeartBeatController(com.google.firebase.inject.Provider<HeartBeatStorage> storageProvider, Set<HeartBeatConsumer> set, Executor executor) {
        this.storageProvider = storageProvider;
    }

    /**
     * Declares HeartBeatInfo with a Context dependency and a HeartBeatConsumer set dependency,
     * built by the shared registrar.
     */
    public static Component<HeartBeatInfo> createComponent() {
        Component.Builder builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        builder.factory(HeartBeatComponentRegistrar.getInstance());
        return builder.build();
    }

    @Override // com.google.firebase.heartbeat.HeartBeatInfo
    public HeartBeatInfo.HeartBeatCode getHeartBeatCode(String heartBeatTag) {
        // One timestamp is used for both checks so they judge the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldSendSdkHeartBeat = this.storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, currentTimeMillis);
        boolean shouldSendGlobalHeartBeat = this.storageProvider.get().shouldSendGlobalHeartBeat(currentTimeMillis);
        // Both flags set gives COMBINED. Otherwise global wins over SDK, and neither flag gives
        // NONE.
        return (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) ? HeartBeatInfo.HeartBeatCode.COMBINED : shouldSendGlobalHeartBeat ? HeartBeatInfo.HeartBeatCode.GLOBAL : shouldSendSdkHeartBeat ? HeartBeatInfo.HeartBeatCode.SDK : HeartBeatInfo.HeartBeatCode.NONE;
    }
}
