// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessagingService (not
// served here; Google's services are not reachable): a plain android.app.Service with the two hooks
// the app overrides. Nothing delivers messages or tokens by itself; a test (or any caller holding
// the service) calls onMessageReceived(RemoteMessage) / onNewToken(String) as FCM would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
