/*
 * Uploads a profile photo, given either as a Uri or as a path string, through the app-wide HTTP
 * client and reports start, success or failure through the base operation. Each upload first
 * clears the previous failure notification, and fail posts a new one under the same ID while no
 * activity is resumed, with a tap opening the main activity.
 */
package alarm.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import alarm.controller.OperationStatus.OperationState;
import app.api.callback.HttpResponseCallback;
import app.api.command.UploadProfilePhotoCommand;

import app.command.Command;
import app.command.CommandManager;

import retrofit.client.Response;

import se.sensec.personlarm.R;

public class ProfilePhotoPresenter extends BaseOperation {

    /**
     * Shared by fail and both upload methods so the failure notification with ID 107 can be posted
     * and later cancelled.
     */
    private NotificationManager notificationManager;

    private HttpResponseCallback photoUploadListener = new HttpResponseCallback() {
        @Override
        public void postFailure(String requestId, Response response, Command.ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            // Connection errors pass forceFailure false; any other error type uses the
            // photo-sending error text with forceFailure true.
            if(errorType == Command.ErrorType.ERROR_CONNECTION) {
                fail(context.getString(R.string.error_unknown_host), false);
            } else {
                fail(context.getString(R.string.error_during_sending_profile_photo), true);
            }
        }

        @Override
        public void postSuccess(String requestId, Response response) {
            super.postSuccess(requestId, response);
            sendSuccess();
            status.setState(OperationState.COMPLETED_SUCCESS);
        }
    };

    public ProfilePhotoPresenter(Context context, CommandManager commandManager) {
        super(context, commandManager);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void fail(String errorMessage, boolean forceFailure) {
        super.fail(errorMessage, forceFailure);
        // The user is notified only when no activity is resumed; otherwise only super.fail runs.
        if(!AppComponents.getInstance().isActivityResumed()) {

            // Notify the user
            Intent notifyIntent = MainActivity.createMessageIntent(context, null, null);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for repeated
            // failures, updating its extras each time.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, AppComponents.getInstance().getPackageName());
            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            notificationBuilder.setContentTitle(context.getString(R.string.error_during_sending_profile_photo));
            notificationBuilder.setContentText(errorMessage);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.primary));

            notificationManager.notify(107, notificationBuilder.build());
        }
    }

    /**
     * Starts the command on the HTTP client taken from AppComponents, not on the commandManager
     * passed to the constructor.
     */
    public void uploadProfilePhoto(Uri photoUri) {
        // Cancel upload failed notification if present.
        notificationManager.cancel(107);
        sendStart();

        Command<HttpResponseCallback> command = new UploadProfilePhotoCommand(context, photoUri);
        command.setListener(photoUploadListener);
        AppComponents.getInstance().getHttpClient().startCommand(command);
        // Marked in progress after the command is started; the success callback later sets
        // COMPLETED_SUCCESS.
        status.setState(OperationState.IN_PROGRESS);
    }

    /**
     * Same steps as uploadProfilePhoto, but the command receives a path string instead of a Uri.
     */
    public void uploadProfilePhotoFromPath(String photoUri) {
        // Cancel upload failed notification if present.
        notificationManager.cancel(107);
        sendStart();

        Command<HttpResponseCallback> command = new UploadProfilePhotoCommand(context, photoUri);
        command.setListener(photoUploadListener);
        AppComponents.getInstance().getHttpClient().startCommand(command);
        status.setState(OperationState.IN_PROGRESS);
    }
}
