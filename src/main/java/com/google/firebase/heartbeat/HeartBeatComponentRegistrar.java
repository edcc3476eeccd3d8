package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.e_2;
import com.google.firebase.components.h;

/**
 * Holds no state, so one shared instance serves every registration.
 */
final class HeartBeatComponentRegistrar implements h {
    private static final HeartBeatComponentRegistrar instance = new HeartBeatComponentRegistrar();

    private HeartBeatComponentRegistrar() {
    }

    public static h getInstance() {
        return instance;
    }

    @Override // com.google.firebase.components.h
    public Object a(e_2 container) {
        // Builds the controller from the container's Context and its set of HeartBeatConsumer
        // components.
        return new HeartBeatController(container.a(Context.class), container.b(HeartBeatConsumer.class));
    }
}
