/*
 * Keeps a started service alive until the shared LoginPresenter reports a login result, then stops
 * it. onCreate fetches the presenter and onStartCommand registers the callback with it. Either
 * outcome calls stopSelf, after which onDestroy unregisters the callback.
 */
package com.obrazo.alarmnew.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obrazo.alarmnew.core.AppComponents;

import alarm.controller.EmptyCallback;
import alarm.controller.LoginPresenter;

/**
 * Listens for the result of the login and stops itself once it is known.
 **/
public class LoginNotificationService extends Service {

    private EmptyCallback<LoginPresenter, Object> loginCallback =  new EmptyCallback<LoginPresenter, Object>() {
        @Override
        public void onFailure(LoginPresenter loginPresenter, String messages, boolean retry) {
            super.onFailure(loginPresenter, messages, retry);
            // Stop myself if the login failed...
            stopSelf();
        }

        @Override
        public void onSuccess(LoginPresenter loginPresenter) {
            super.onSuccess(loginPresenter);
            // Stop myself if the login went well...
            stopSelf();
        }
    };

    private LoginPresenter loginManager;

    public static void startSelf(Context context){
        Intent loginIntent = new Intent(context, LoginNotificationService.class);
        context.startService(loginIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, because onStartCommand and onDestroy both use it without a null check.
        loginManager = AppComponents.getInstance().getLoginPresenter();
    }

    @Override
    public void onDestroy() {
        loginManager.removeCallback(loginCallback);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        loginManager.addCallback(loginCallback);

        // START_STICKY asks the system to restart the service if it is killed before a result,
        // which registers the callback again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
