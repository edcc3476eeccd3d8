/*
 * Registers the client with the server, starting a new registration only when the status is not
 * IN_PROGRESS. Failures that carry a response or an error type schedule a retry alarm 60 seconds
 * later, a failure carrying only a message logs out instead, and success starts beacon sync.
 * Stopping the operation cancels any pending retry alarm.
 */
package alarm.controller;

import android.content.Context;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.request.RegisterClientRequest;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.model.response.RegisterClientResponse;

import alarm.controller.OperationStatus.OperationState;
import app.api.callback.RegisterClientResponseCallback;
import app.alarm.request.RegisterClientTask;
import app.device.AlarmScheduler;

import app.command.Command;
import app.command.CommandManager;

import java.util.concurrent.TimeUnit;

public class RegistrationPresenter extends BaseOperation {

    /**
     * Resolves to "alarm.controller.RegistrationPresenter.EXTRA_ACTION_REGISTER_CLIENT_CALLS"; it
     * serves both as the alarm extra and, through hashCode, as the alarm request code, so
     * scheduling and unscheduling address the same alarm.
     */
    public static final String REGISTER_CLIENT_CALLS_EXTRA = RegistrationPresenter.class.getCanonicalName() + ".EXTRA_ACTION_REGISTER_CLIENT_CALLS";

    /**
     * 60 sec
     */
    private static final long RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(60);



    private RegisterClientResponseCallback registerClientListener = new RegisterClientResponseCallback() {

        @Override
        public void postFailure(String requestId, RegisterClientResponse response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            // Only a connection error passes forceFailure false; the message is null, so no error
            // text is given.
            fail(null, errorType != Command.ErrorType.ERROR_CONNECTION);
            // Try again later
            AlarmScheduler.scheduleAlarm(context, RETRY_DELAY_MILLIS, REGISTER_CLIENT_CALLS_EXTRA, REGISTER_CLIENT_CALLS_EXTRA.hashCode(), log);
        }

        @Override
        public void postSuccess(String requestId, RegisterClientResponse response) {
            super.postSuccess(requestId, response);
            sendSuccess();
            status.setState(OperationState.COMPLETED_SUCCESS);
            // Beacon sync is started only after registration has succeeded.
            AppComponents.getInstance().getBeaconSyncTask().startSync();
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            fail(null, true);
            // Try again later
            AlarmScheduler.scheduleAlarm(context, RETRY_DELAY_MILLIS, REGISTER_CLIENT_CALLS_EXTRA, REGISTER_CLIENT_CALLS_EXTRA.hashCode(), log);
        }

        @Override
        public void postFailure(String requestId, String errorMessage) {
            super.postFailure(requestId, errorMessage);
            // This path schedules no retry alarm, unlike the other two failure paths; the client
            // is logged out with the message before fail runs.
            logout(errorMessage);
            fail(errorMessage, true);
        }
    };

    public RegistrationPresenter(Context context, CommandManager commandManager) {
        super(context, commandManager);
    }

    @Override
    public void stopOperation() {
        super.stopOperation();
        // Uses the same extra and request code as the scheduling calls, so the pending retry alarm
        // is the one removed.
        AlarmScheduler.unschedule(context, REGISTER_CLIENT_CALLS_EXTRA, REGISTER_CLIENT_CALLS_EXTRA.hashCode(), logger);
    }

    public void registerClient() {

        // A call made while a registration is in progress does nothing, so repeated calls never
        // start a second command.
        if (status.getState() != OperationState.IN_PROGRESS) {
            sendStart();

            // The request is sent without any fields set here.
            RegisterClientRequest request = new RegisterClientRequest();

            Command<RegisterClientResponseCallback> action = new RegisterClientTask(context, request);
            action.setListener(registerClientListener);
            commandManager.startCommand(action);

            this.status.setState(OperationState.IN_PROGRESS);
        }
    }
}
