package com.google.firebase.heartbeat;

/**
 * Tells which heartbeats are due for an SDK at the time of the call.
 */
public interface HeartBeatInfo {

    /**
     * NONE: nothing due; SDK: only the SDK's own heartbeat; GLOBAL: only the global one;
     * COMBINED: both.
     */
    enum HeartBeatCode {
        NONE,
        SDK,
        GLOBAL,
        COMBINED
    }

    HeartBeatCode getHeartBeatCode(String heartBeatTag);
}
