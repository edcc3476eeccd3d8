package com.google.firebase.heartbeat;

/**
 * Marker for components that consume heartbeat information; HeartBeatController receives the set
 * of them from the container.
 */
public interface HeartBeatConsumer {
}
