// Stand-in for Splunk MINT's com.splunk.mint.Mint (not served here): only the members the app
// calls. It keeps the session key, user, extra data and environment and sends nothing.
// initAndStartSession takes a Context, as the app passes its application Context typed as one.
package com.splunk.mint;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Mint {
    private static final Map<String, String> extraData = new ConcurrentHashMap<>();
    private static volatile String apiKey;
    private static volatile String userIdentifier;
    private static volatile String environment;

    private Mint() {
    }

    public static void initAndStartSession(Context context, String key) {
        apiKey = key;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void addExtraData(String key, String value) {
        extraData.put(key, value == null ? "" : value);
    }

    public static void setApplicationEnvironment(String env) {
        environment = env;
    }
}
