// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the served firebase-iid
// 21.1.0 needs a configured FirebaseApp and Google's servers to issue a token, which this host
// cannot reach): getInstanceId() answers with a completed Task of the served
// play-services-tasks (listeners run on the main looper, as with the real one). The token is a
// random UUID made on first use and kept in the SharedPreferences "firebase_iid_stand_in" of the
// running application, so it stays the same across restarts until the app data is cleared.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String PREFERENCES_NAME = "firebase_iid_stand_in";
    private static final String KEY_TOKEN = "token";
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = getToken();
        return Tasks.forResult(() -> current);
    }

    private synchronized String getToken() {
        Application app = ActivityThread.currentApplication();
        SharedPreferences preferences = app == null ? null : app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            token = preferences.getString(KEY_TOKEN, null);
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (preferences != null) {
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        return token;
    }
}
