// Stand-in for Firebase Messaging's com.google.firebase.messaging.RemoteMessage (not served here):
// built, as the real one, from the message Bundle. The keys "google.message_id",
// "google.sent_time" (long) and "google.ttl" (int) give the message id, sent time and TTL; every
// other String entry not starting with "google." or "gcm." (and not "from", "message_type",
// "collapse_key") is a data entry of getData().
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public long getSentTime() {
        return bundle.getLong("google.sent_time");
    }

    public int getTtl() {
        return bundle.getInt("google.ttl");
    }
}
