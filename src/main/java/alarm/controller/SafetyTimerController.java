/*
 * Keeps a safety timer on the server and the phone's local alarms in step, and shows the user
 * notifications about it. setTimer, clearTimer and queryTimer each build a request from the stored
 * phone number and access code and start it on the shared HTTP client. Each marks the operation
 * IN_PROGRESS and records the task in currentCommand. The matching callback then writes the
 * SAFETY_TIMER_* settings, reschedules or removes the expiry and reminder alarms, and reports
 * success, or routes the error to fail. Every notification uses id 108, so a new one replaces
 * whatever is showing.
 */
package alarm.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.request.TimerClearRequest;
import com.obrazo.alarmnew.model.request.TimerRequest;
import com.obrazo.alarmnew.model.request.TimerSetRequest;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.model.response.TimerClearResponse;
import com.obrazo.alarmnew.model.response.TimerResponse;
import com.obrazo.alarmnew.model.response.TimerSetResponse;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import alarm.controller.OperationStatus.OperationState;
import app.api.callback.TimerClearResponseCallback;
import app.api.callback.TimerResponseCallback;
import app.api.callback.TimerSetResponseCallback;
import app.alarm.request.HttpCommand;
import app.alarm.request.TimerClearTask;
import app.alarm.client.controller.network.request.TimerQueryTask;
import app.alarm.request.TimerSetTask;
import app.device.AlarmScheduler;
import app.device.IdUtils;
import app.device.NetworkUtils;

import app.command.Command.ErrorType;
import app.command.CommandManager;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;

import se.sensec.personlarm.R;

/**
 * Each public entry point both reports through BaseOperation (sendStart, sendSuccess, fail) and
 * moves the shared status, so callers observe progress only through those.
 */
public final class SafetyTimerController extends BaseOperation {
	/**
	 * The action strings are prefixed with the canonical class name so they stay distinct
	 * app-wide; each alarm is keyed by the action plus its hashCode, so schedule and unschedule
	 * must always pass the same pair to hit the same alarm.
	 */
	public static final String actionShowTimer = SafetyTimerController.class.getCanonicalName() + ".ACTION_SHOW_TIMER";
	public static final String actionSafetyTimerExpired = SafetyTimerController.class.getCanonicalName() + ".ACTION_SAFETY_TIMER_EXPIRED";
	public static final String actionPreliminaryWarning = SafetyTimerController.class.getCanonicalName() + ".ACTION_SAFETY_TIMER_PRELIMINARY_WARNING";
	public static final String actionPreliminaryWarning1 = SafetyTimerController.class.getCanonicalName() + ".ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1";
	public static final String actionPreliminaryWarning5 = SafetyTimerController.class.getCanonicalName() + ".ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5";
	/**
	 * Prints trigger times in UTC with a numeric offset; for example, epoch millisecond 0 prints
	 * as 1970-01-01T00:00:00+0000.
	 */
	private final org.joda.time.format.DateTimeFormatter timestampFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZoneUTC();
	private TimerSetResponseCallback setTimerListener = new TimerSetResponseCallback() {

		@Override
		public void postFailure(String reqId, TimerSetResponse errorResponse, ErrorType error) {
			super.postFailure(reqId, errorResponse, error);
			// A connection error reports serviceAvailable false; every other typed error counts as
			// the service being reachable.
			if (error == ErrorType.ERROR_CONNECTION) {
				fail(context.getString(R.string.error_unknown_host), false);
			} else
				fail(context.getString(R.string.error_during_starting_timer), true);
		}

		@Override
		public void postSuccess(String reqId, TimerSetResponse response) {
			super.postSuccess(reqId, response);

			// The flag is set only after the server confirms; the old expiry alarm is removed
			// before the new one is added, so at most one expiry alarm stays pending.
			settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", true);
			AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionSafetyTimerExpired, actionSafetyTimerExpired.hashCode(), log);
			// The alarm time comes from SAFETY_TIMER_TIMESTAMP in settings, not from the time sent
			// in the request, so that stored value must already hold the requested time for the
			// local alarm to match the server.
			long time = settings.getLong("SAFETY_TIMER_TIMESTAMP");
			AlarmScheduler.scheduleAlarmAt(AppComponents.getInstance().getContext(), time, actionSafetyTimerExpired, actionSafetyTimerExpired.hashCode(), true, log);
			scheduleReminders();

			sendSuccess();
			status.setState(OperationState.COMPLETED_SUCCESS);
		}

		@Override
		public void postFailure(String reqId, ErrorResponse errorResponse) {
			super.postFailure(reqId, errorResponse);
			// The null check keeps contains from throwing; any server message containing that
			// phrase logs the user out before the failure is reported.
			if (errorResponse.getMessage() != null && errorResponse.getMessage().contains("User doesnt exist")) {
				logout(context.getString(R.string.UserNotRegistered));
				fail(context.getString(R.string.UserNotRegistered), true);
			} else
				fail(errorResponse.getMessage(), true);
		}

		@Override
		public void postFailure(String reqId, String errorMessage) {
			super.postFailure(reqId, errorMessage);
			// TextUtils.equals is null-safe, so a null message simply takes the second branch;
			// both branches fail with the same message, and only a canceled subscription also logs
			// out.
			if (TextUtils.equals(errorMessage, context.getString(R.string.error_subscription_canceled))) {
				logout(errorMessage);
				fail(errorMessage, true);
			} else
				fail(errorMessage, true);
		}
	};
	private TimerClearResponseCallback clearTimerListener = new TimerClearResponseCallback() {

		@Override
		public void postFailure(String reqId, TimerClearResponse errorResponse, ErrorType error) {
			super.postFailure(reqId, errorResponse, error);
			if (error == ErrorType.ERROR_CONNECTION) {
				fail(context.getString(R.string.error_unknown_host), false);
			} else
				fail(context.getString(R.string.error_during_canceling_timer), true);
		}

		@Override
		public void postSuccess(String reqId, TimerClearResponse response) {
			super.postSuccess(reqId, response);

			// Once the server has cleared the timer, the flag is reset and the expiry alarm and
			// all three reminder actions are removed.
			settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
			AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionSafetyTimerExpired, actionSafetyTimerExpired.hashCode(), log);
			AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning, actionPreliminaryWarning.hashCode(), log);
			AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning1, actionPreliminaryWarning1.hashCode(), log);
			AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning5, actionPreliminaryWarning5.hashCode(), log);

			sendSuccess();
			status.setState(OperationState.COMPLETED_SUCCESS);
		}

		@Override
		public void postFailure(String reqId, ErrorResponse errorResponse) {
			super.postFailure(reqId, errorResponse);
			if (errorResponse.getMessage() != null && errorResponse.getMessage().contains("User doesnt exist")) {
				logout(context.getString(R.string.UserNotRegistered));
				fail(context.getString(R.string.UserNotRegistered), true);
			} else
				fail(errorResponse.getMessage(), true);
		}

		@Override
		public void postFailure(String reqId, String errorMessage) {
			super.postFailure(reqId, errorMessage);
			if (TextUtils.equals(errorMessage, context.getString(R.string.error_subscription_canceled))) {
				logout(errorMessage);
				fail(errorMessage, true);
			} else
				fail(errorMessage, true);
		}
	};
	private TimerResponseCallback queryTimerListener = new TimerResponseCallback() {

		@Override
		public void postFailure(String reqId, TimerResponse errorResponse, ErrorType error) {
			super.postFailure(reqId, errorResponse, error);
			// A failed query never shows the server's text; it reports only whether the device has
			// network, through reportConnectionState.
			reportConnectionState();
		}

		@Override
		public void postSuccess(String reqId, TimerResponse response) {
			super.postSuccess(reqId, response);

			// A non-null trigger time means the server holds a timer, and its message and time
			// overwrite the local settings; this is how a timer set elsewhere or before a
			// reinstall gets its local alarms back.
			if (response.getTriggertime() != null) {
				settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", true);
				settings.putString("SAFETY_TIMER_MESSAGE", response.getTextmessage());
				settings.putLong("SAFETY_TIMER_TIMESTAMP", response.getTriggertime().getTime());
				AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionSafetyTimerExpired, actionSafetyTimerExpired.hashCode(), log);
				long time = settings.getLong("SAFETY_TIMER_TIMESTAMP");
				AlarmScheduler.scheduleAlarmAt(AppComponents.getInstance().getContext(), time, actionSafetyTimerExpired, actionSafetyTimerExpired.hashCode(), true, log);
				scheduleReminders();
			} else {
				// With no timer on the server, the flag is cleared and every local timer alarm is
				// removed, even if the phone still had one scheduled.
				settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
				AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionSafetyTimerExpired, actionSafetyTimerExpired.hashCode(), log);
				AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning, actionPreliminaryWarning.hashCode(), log);
				AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning1, actionPreliminaryWarning1.hashCode(), log);
				AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning5, actionPreliminaryWarning5.hashCode(), log);
			}

			// A query that finds no timer still counts as a success.
			sendSuccess();
			status.setState(OperationState.COMPLETED_SUCCESS);
		}

		@Override
		public void postFailure(String reqId, ErrorResponse errorResponse) {
			super.postFailure(reqId, errorResponse);
			if (errorResponse.getMessage() != null && errorResponse.getMessage().contains("User doesnt exist")) {
				logout(context.getString(R.string.UserNotRegistered));
				// An unknown-user error still logs out and fails with a message; every other
				// server error falls back to the network check.
				fail(context.getString(R.string.UserNotRegistered), true);
			} else
				reportConnectionState();
		}

		@Override
		public void postFailure(String reqId, String errorMessage) {
			super.postFailure(reqId, errorMessage);
			if (TextUtils.equals(errorMessage, context.getString(R.string.error_subscription_canceled))) {
				logout(errorMessage);
				fail(errorMessage, true);
			} else
				reportConnectionState();
		}
	};
	/**
	 * Created once from the context given to the constructor; it posts and cancels every
	 * notification this class shows.
	 */
	private NotificationManager notificationManager;
	/**
	 * Holds the last task started by set, clear or query; fail uses its type to choose the
	 * notification title and to suppress notifications for queries.
	 */
	private HttpCommand currentCommand;

	public SafetyTimerController(Context context, CommandManager commandManager) {
		super(context, commandManager);

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The message is always null here, so the failure carries only whether the network is up.
	 */
	private void reportConnectionState() {
		if (NetworkUtils.hasNetworkConnection(context))
			fail(null, true);
		else
			fail(null, false);
	}

	/**
	 * Returns at once while any timer request is in progress, so a query never overwrites
	 * currentCommand or status mid-request.
	 */
	public void queryTimer() {
		if (status.getState() == OperationState.IN_PROGRESS)
			return;
		sendStart();

		String phoneNumber = settings.getString("phonenumber");
		String accessCode = settings.getString("accesscode");

		TimerRequest queryTimerRequest = new TimerRequest();
		queryTimerRequest.setPin(accessCode);
		// The padded form of the phone number is the SIM id, while the raw number is also sent
		// separately.
		queryTimerRequest.setSimid(IdUtils.getPaddedId(phoneNumber));
		queryTimerRequest.setPhoneid(IdUtils.getDeviceId());
		queryTimerRequest.setPhonenumber(phoneNumber);

		TimerQueryTask queryTimer = new TimerQueryTask(context, queryTimerRequest);
		queryTimer.setListener(queryTimerListener);
		AppComponents.getInstance().getHttpClient().startCommand(queryTimer);

		// Status and currentCommand are updated only after the task is handed to the HTTP client.
		status.setState(OperationState.IN_PROGRESS);
		currentCommand = queryTimer;
	}

	/**
	 * Only informs listeners through message type 5 and posts no system notification.
	 */
	public void showTriggeredAlert() {
		showTriggeredNotification(false);
	}

	public void showTriggeredNotification(boolean showNotification) {
		// dispatchProgress forwards only type 5, so this is the one message that reaches listeners
		// from this class.
		sendMessage(5, null);
		if (showNotification) {
			Intent intent = MainActivity.createMessageIntent(context, actionShowTimer, null);
			// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for this
			// activity intent, so tapping opens MainActivity with the show-timer action.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppComponents.getInstance().getPackageName());
			builder.setSmallIcon(R.drawable.notification_icon);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(context.getString(R.string.safety_timer_has_been_triggered));
			builder.setAutoCancel(true);
			builder.setContentIntent(pendingIntent);
			builder.setColor(ContextCompat.getColor(context, R.color.primary));
			// From Android O on, sound and priority come from the notification channel (here named
			// by the package name), so the builder sets defaults and priority only on older
			// versions.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				builder.setDefaults(7);
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			}
			notificationManager.notify(108, builder.build());
		}
	}

	/**
	 * Uses the same tap action and id as the triggered notification; the caller supplies the body
	 * text, and the title is fixed.
	 */
	public void showReminderNotification(String message) {
		Intent intent = MainActivity.createMessageIntent(context, actionShowTimer, null);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppComponents.getInstance().getPackageName());
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(context.getString(R.string.safety_timer_remind_title));
		builder.setContentText(message);
		builder.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);
		builder.setColor(ContextCompat.getColor(context, R.color.primary));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder.setDefaults(7);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}
		notificationManager.notify(108, builder.build());
	}

	public void setTimer(long time, String message) {
		// Removing the current notification first means a stale reminder or error does not outlive
		// the new request.
		notificationManager.cancel(108);
		sendStart();

		// The flag is cleared before the server answers, so a failed set leaves it false;
		// reminders stay scheduled until postSuccess reschedules them.
		settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
		AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionSafetyTimerExpired, actionSafetyTimerExpired.hashCode(), logger);

		String phoneNumber = settings.getString("phonenumber");
		String accessCode = settings.getString("accesscode");

		// The time is epoch milliseconds; for example, 60000 becomes 1970-01-01T00:01:00+0000 in
		// the request.
		org.joda.time.DateTime dateTime = new org.joda.time.DateTime(time, DateTimeZone.UTC);
		TimerSetRequest setTimerRequest = new TimerSetRequest();
		setTimerRequest.setPin(accessCode);
		setTimerRequest.setSimid(IdUtils.getPaddedId(phoneNumber));
		setTimerRequest.setPhoneid(IdUtils.getDeviceId());
		setTimerRequest.setPhonenumber(phoneNumber);
		setTimerRequest.setTriggertime(timestampFormatter.print(dateTime));
		setTimerRequest.setTextmessage(message);

		TimerSetTask setTimer = new TimerSetTask(context, setTimerRequest);
		setTimer.setListener(setTimerListener);
		AppComponents.getInstance().getHttpClient().startCommand(setTimer);

		status.setState(OperationState.IN_PROGRESS);
		currentCommand = setTimer;
	}

	/**
	 * Clears all three reminder actions, then schedules only the 1-minute and 5-minute ones;
	 * actionPreliminaryWarning is removed here but never scheduled by this method.
	 */
	public void scheduleReminders() {
		AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning, actionPreliminaryWarning.hashCode(), logger);
		AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning1, actionPreliminaryWarning1.hashCode(), logger);
		AlarmScheduler.unschedule(AppComponents.getInstance().getContext(), actionPreliminaryWarning5, actionPreliminaryWarning5.hashCode(), logger);

		// Each reminder is placed relative to the trigger time, if enough time is left before it
		long time = settings.getLong("SAFETY_TIMER_TIMESTAMP");
		// The reminder settings default to true when absent. With a trigger 3 minutes away, 180000
		// > 60000 schedules the 1-minute reminder at trigger minus 60000, while 180000 ≤ 300000
		// skips the 5-minute one.
		if (settings.getBoolean("safety_timer_reminder_1", true) && time - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1)) {
			AlarmScheduler.scheduleAlarmAt(AppComponents.getInstance().getContext(), time - TimeUnit.MINUTES.toMillis(1), actionPreliminaryWarning1, actionPreliminaryWarning1.hashCode(), true, logger);
		}
		if (settings.getBoolean("safety_timer_reminder_5", true) && time - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(5)) {
			AlarmScheduler.scheduleAlarmAt(AppComponents.getInstance().getContext(), time - TimeUnit.MINUTES.toMillis(5), actionPreliminaryWarning5, actionPreliminaryWarning5.hashCode(), true, logger);
		}
	}

	/**
	 * The base failure report always runs first; the notification below is extra and appears only
	 * when no activity is resumed and the last task was not a query.
	 */
	@Override
	protected void fail(String message, boolean serviceAvailable) {
		super.fail(message, serviceAvailable);

		if (AppComponents.getInstance().isActivityResumed())
			return;

		// Failed timer queries are not shown as a notification
		if ((currentCommand instanceof TimerQueryTask))
			return;

		// The title stays empty when currentCommand is null or is none of the timer tasks.
		String title = "";
		if (currentCommand instanceof TimerClearTask)
			title = context.getString(R.string.error_during_canceling_timer);
		else if (currentCommand instanceof TimerSetTask)
			title = context.getString(R.string.error_during_starting_timer);

		Intent intent = MainActivity.createMessageIntent(context, null, null);
		// This intent carries no action, and FLAG_UPDATE_CURRENT keeps the existing pending intent
		// for request code 0 while updating its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppComponents.getInstance().getPackageName());
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setAutoCancel(true);
		// Marked ongoing, so the user cannot swipe it away; it leaves when tapped (auto-cancel),
		// when stopOperation, setTimer or clearTimer cancel id 108, or when a later notification
		// replaces it.
		builder.setOngoing(true);
		builder.setContentIntent(pendingIntent);
		builder.setColor(ContextCompat.getColor(context, R.color.primary));
		notificationManager.notify(108, builder.build());
	}

	@Override
	protected void dispatchProgress(OperationCallback listener, int type, Object progress) {
		// Every other progress type is dropped, and the type reaches listeners as the string "5".
		if (type == 5)
			listener.onProgress(this, String.valueOf(type), progress);
	}

	@Override
	public void stopOperation() {
		super.stopOperation();

		// Stopping the operation also removes whichever timer notification is showing, since all
		// of them share id 108.
		notificationManager.cancel(108);
	}

	/**
	 * Local alarms and the server flag stay unchanged until the server confirms the clear in
	 * clearTimerListener.
	 */
	public void clearTimer() {
		notificationManager.cancel(108);
		sendStart();

		String phoneNumber = settings.getString("phonenumber");
		String accessCode = settings.getString("accesscode");

		TimerClearRequest clearTimerRequest = new TimerClearRequest();
		clearTimerRequest.setPin(accessCode);
		clearTimerRequest.setSimid(IdUtils.getPaddedId(phoneNumber));
		clearTimerRequest.setPhoneid(IdUtils.getDeviceId());
		clearTimerRequest.setPhonenumber(phoneNumber);

		TimerClearTask clearTimer = new TimerClearTask(context, clearTimerRequest);
		clearTimer.setListener(clearTimerListener);
		AppComponents.getInstance().getHttpClient().startCommand(clearTimer);

		status.setState(OperationState.IN_PROGRESS);
		// currentCommand is replaced here, so a later failure notification is titled for
		// canceling.
		currentCommand = clearTimer;
	}
}
