/*
 * Logs a client in with a two-step server exchange. login stores an initialize request and starts
 * it. The initialize callback saves its response and starts a client-settings command built from
 * the same request's phone and SIM ids. The settings callback applies the server settings,
 * persists the phone number and PIN, starts the foreground service and reports success. The maps
 * pendingByClass and instancesByClass carry responses and requests between these steps and are
 * cleared at the start of each login, while any failing step calls fail, which posts a
 * notification when no activity is resumed.
 */
package alarm.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.request.InitializeClientRequest;
import com.obrazo.alarmnew.model.response.ClientSettingsResponse;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.model.response.InitializeClientResponse;
import com.obrazo.alarmnew.service.LoginNotificationService;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.ui.activity.LoginActivity;

import alarm.controller.OperationStatus.OperationState;
import app.api.callback.ClientSettingsResponseCallback;
import app.api.callback.InitializeClientResponseCallback;
import app.alarm.request.ClientSettingsCommand;
import app.alarm.request.InitializeClientCommand;
import app.device.AppUtils;
import app.device.IdUtils;

import app.command.Command;
import app.command.CommandManager;

import java.util.HashMap;

import se.sensec.personlarm.R;

public class LoginPresenter extends BaseOperation {

    /**
     * Used both to post the login-failure notification under ID 106 and to cancel it when a new
     * login starts.
     */
    private NotificationManager notificationManager;

    /**
     * Handles the second step of the login; its success branch is what ends the whole login.
     */
    private ClientSettingsResponseCallback clientSettingsListener = new ClientSettingsResponseCallback() {

        @Override
        public void postFailure(String requestId, ClientSettingsResponse response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            // Connection errors pass forceFailure false; every other error type passes true with
            // the generic communication text.
            if (errorType == Command.ErrorType.ERROR_CONNECTION) {
                fail(context.getString(R.string.error_unknown_host), false);
            } else {
                fail(context.getString(R.string.login_error_communication_with_the_server), true);
            }
        }

        @Override
        public void postSuccess(String requestId, ClientSettingsResponse response, HashMap<String, Setting> settingMap) {
            super.postSuccess(requestId, response, settingMap);
            pendingByClass.put(ClientSettingsResponse.class, response);

            // Defaults and server settings are written through the handler instead of inline, so
            // they are applied separately from the credential persistence and success steps that
            // follow.
            handler.post( () -> applySettings(settingMap) );

            // Initializeclient has a response as well.
            // Set both to persistent values.

            InitializeClientResponse initializeResponse = (InitializeClientResponse) pendingByClass.get(InitializeClientResponse.class);
            // The initialize response is stored by the first step's callback; if it is absent, the
            // credentials are not persisted but the login still completes.
            if (initializeResponse != null) {
                settings.putString("phonenumber", initializeResponse.getPhoneno());
                settings.putString("accesscode", initializeResponse.getPin());
                // The crash reporter receives the phone number only as transformed by
                // IdUtils.encodeAndReverse, not as stored.
                FirebaseCrashlytics.getInstance().setUserId(IdUtils.encodeAndReverse(initializeResponse.getPhoneno()));
            }

            ObrazoForegroundService.startSelf(context);
            // Progress code 11 is the one dispatchProgress maps to
            // ClientSettingsCommand.ACTION_SETTING_CHANGED, carrying the settings map as its
            // value.
            sendMessage(11, settingMap);
            sendSuccess();
            status.setState(OperationState.COMPLETED_SUCCESS);
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            // A null message falls through to the generic communication error; only a message
            // containing the exact text "User doesnt exist" selects the not-registered text.
            if (response.getMessage() != null && response.getMessage().contains("User doesnt exist")) {
                fail(context.getString(R.string.UserNotRegistered), true);
            }else{
                fail(context.getString(R.string.login_error_communication_with_the_server), true);
            }
        }

        @Override
        public void postFailure(String requestId, String errorMessage) {
            super.postFailure(requestId, errorMessage);
            fail(errorMessage, true);
        }

        private void applySettings(HashMap<String, Setting> settingMap) {
            // With readAgain true, defaults from R.xml.settings are read again, filling in only
            // keys that have no stored value, before the server values are applied on top.
            PreferenceManager.setDefaultValues(context, R.xml.settings, true);
            settings.applyServerSettings(settingMap, false);

        }

    };

    private InitializeClientResponseCallback initializeClientListener = new InitializeClientResponseCallback() {

        @Override
        public void postFailure(String requestId, InitializeClientResponse response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            if (Command.ErrorType.ERROR_CONNECTION.equals(errorType)) {
                fail(context.getString(R.string.error_unknown_host), false);
            } else {
                fail(context.getString(R.string.login_error_communication_with_the_server), true);
            }
        }

        @Override
        public void postSuccess(String requestId, final InitializeClientResponse response) {
            super.postSuccess(requestId, response);
            pendingByClass.put(InitializeClientResponse.class, response);
            // The response is stored before the next step starts because the settings callback
            // reads it back to persist the phone number and PIN.
            loadClientSettings();
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            fail(context.getString(R.string.login_error_communication_with_the_server), true);
        }

        @Override
        public void postFailure(String requestId, String errorMessage) {
            super.postFailure(requestId, errorMessage);
            fail(errorMessage, true);
        }

    };

    public LoginPresenter(Context context, CommandManager commandManager) {
        super(context, commandManager);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Requires initializeClient to have stored its request in instancesByClass during the same
     * login, since its phone and SIM ids are reused here; login clears that map, so a call outside
     * this sequence finds no request.
     */
    private void loadClientSettings() {

        InitializeClientRequest initRequest = (InitializeClientRequest) instancesByClass.get(InitializeClientRequest.class);

        ClientSettingsRequest request = new ClientSettingsRequest();
        request.setPhoneid(initRequest.getPhoneid());
        request.setSimid(initRequest.getSimid());

        Command<ClientSettingsResponseCallback> action = new ClientSettingsCommand(context, request, true);
        action.setListener(clientSettingsListener);
        commandManager.startCommand(action);

    }

    private void initializeClient(String phonenumber, String pin) {

        InitializeClientRequest request = new InitializeClientRequest();
        request.setPhonenumber(phonenumber);
        request.setPin(pin);
        // The SIM id is derived from the phone number through IdUtils.getPaddedId rather than read
        // from the device.
        request.setSimid(IdUtils.getPaddedId(phonenumber));
        request.setPhoneid(IdUtils.getDeviceId());
        request.setProductid("Android_2");
        request.setVersion(AppUtils.getVersionName());
        // Kept so loadClientSettings can reuse the same phone and SIM ids once the asynchronous
        // initialize step returns.
        instancesByClass.put(InitializeClientRequest.class, request);

        Command<InitializeClientResponseCallback> action = new InitializeClientCommand(context, request);
        action.setListener(initializeClientListener);
        commandManager.startCommand(action);

        this.status.setState(OperationState.IN_PROGRESS);

    }

    public void login(String phonenumber, String pin) {

        // Removes any earlier login-failure notification, which fail posts under this same ID 106.
        notificationManager.cancel(106);
        LoginNotificationService.startSelf(context);
        sendStart();
        // Clearing both maps keeps a response or request left from a previous login from being
        // read by this login's callbacks.
        pendingByClass.clear();
        instancesByClass.clear();

        // Start initializeClient, and then get client settings.
        initializeClient(phonenumber, pin);

    }

    /**
     * Overwrites the stored credentials instead of removing them; the "NOTVALID" marker is what
     * isLoggedIn treats as logged out.
     */
    public void clearCredentials() {
        settings.putString("phonenumber", "NOTVALID");
        settings.putString("accesscode", "NOTVALID");
        FirebaseCrashlytics.getInstance().setUserId("anonymous");
    }

    @Override
    protected void dispatchProgress(OperationCallback callback, int progress, Object value) {
        // Only code 11 is forwarded to the callback; any other progress code is dropped.
        switch (progress) {
            case 11:
                callback.onProgress(this, ClientSettingsCommand.ACTION_SETTING_CHANGED, value);
                break;
            default:
                break;
        }
    }

    @Override
    protected void fail(String errorMessage, boolean forceFailure) {
        super.fail(errorMessage, forceFailure);

        // While an activity is resumed only super.fail runs and no notification is posted.
        if (!AppComponents.getInstance().isActivityResumed()) {

            // Notify the user
            Intent notifyIntent = LoginActivity.getStartIntent(context);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
            // failures, replacing its extras with those of the latest intent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The notification channel id passed here is the app's package name.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, AppComponents.getInstance().getPackageName());
            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            notificationBuilder.setContentTitle(context.getString(R.string.login_failed_notification_title));
            notificationBuilder.setContentText(errorMessage);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.primary));

            notificationManager.notify(106, notificationBuilder.build());

        }

    }

    public boolean isLoggedIn() {
        // Example: after clearCredentials the stored value is "NOTVALID", so this returns false;
        // an empty value also returns false.
        return !TextUtils.isEmpty(settings.getString("phonenumber")) && !"NOTVALID".equals(settings.getString("phonenumber"));
    }

}
