package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Holds no state, so one shared instance serves every registration.
 */
final class HeartBeatComponentRegistrar implements ComponentFactory {
    private static final HeartBeatComponentRegistrar instance = new HeartBeatComponentRegistrar();

    private HeartBeatComponentRegistrar() {
    }

    public static ComponentFactory getInstance() {
        return instance;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(ComponentContainer container) {
        // Builds the controller from the container's Context and its set of HeartBeatConsumer
        // components.
        return new HeartBeatController(container.get(Context.class), container.setOf(HeartBeatConsumer.class));
    }
}
