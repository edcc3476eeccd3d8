/*
 * Runs a repeating client update loop that sends the device's position, a beacon reading and
 * battery levels to the server, then fetches server settings when they are needed. All network
 * work goes through SyncHandler on the shared looper: message 3377 sends an update and 4477
 * requests settings. Scanner callbacks, postLocation, startSync and the response callbacks post
 * these messages. A successful update saves the sent beacon's date, sends any further stored
 * beacon item right away, and otherwise sets the heartbeat alarm from the server's nextupdate
 * value. Both request kinds share failureCount and the retry rules, and stopOperation clears
 * pending messages, the scan and the alarm.
 */
package alarm.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.ResolveInfoModel;
import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.request.ClientUpdateRequest;
import com.obrazo.alarmnew.model.response.ClientSettingsResponse;
import com.obrazo.alarmnew.model.response.ClientUpdateResponse;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import alarm.controller.OperationStatus.OperationState;
import app.alarm.request.ClientSettingsCommand;
import app.alarm.request.ClientUpdateCommand;
import app.api.callback.ClientSettingsResponseCallback;
import app.api.callback.ClientUpdateResponseCallback;
import app.beacon.scan.BeaconInfo;
import app.beacon.scan.BeaconScanner;
import app.ble.SafeClickManager;
import app.command.Command;
import app.command.CommandManager;
import app.device.AlarmScheduler;
import app.device.BatteryOptimizationHelper;
import app.device.IdUtils;
import app.device.IntentUtils;
import app.device.NetworkUtils;
import app.location.format.LocationFormatter;
import app.settings.PreferenceStore;
import app.settings.StorageManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import se.sensec.personlarm.R;

public class BeaconSyncTask extends BaseOperation implements BeaconScanner.BeaconListener {
	/**
	 * Action for the heartbeat alarm; its hashCode is also used as the request code, so every
	 * scheduleAlarm and unschedule call addresses the same alarm.
	 */
	public static final String HEARTBEAT_ACTION =
			BeaconSyncTask.class.getCanonicalName() + ".EXTRA_ACTION_HEARTBEAT";
	/**
	 * Preference flag meaning a settings fetch is due; reads default to true, so a missing key
	 * counts as due.
	 */
	private static final String NEED_UPDATE_SETTINGS_KEY = BeaconSyncTask.class.getSimpleName() + ".NEED_UPDATE_SETTINGS";

	/**
	 * Heartbeat alarm delay, set on every failure path so the loop resumes even after fail().
	 */
	private static final long RETRY_DELAY = TimeUnit.MINUTES.toMillis(15);
	private static final long SHORT_DELAY = TimeUnit.SECONDS.toMillis(10);
	public static final String SET_DEFAULT_DIALER_ACTION = BeaconSyncTask.class.getCanonicalName() + ".ACTION_SET_DEFAULT_DIALER";
	public static final String NO_NEED_SET_DEFAULT_DIALER_ACTION = BeaconSyncTask.class.getCanonicalName() + ".ACTION_NO_NEED_SET_DEFAULT_DIALER";
	private NotificationManager notificationManager;
	private BeaconScanner beaconManager;
	private PreferenceStore preferences;
	/**
	 * Consecutive failures shared by update and settings requests; reset by startSync, a
	 * successful update and a successful settings fetch that follows failures.
	 */
	private int failureCount;
	/**
	 * nextUpdateMillis and lastUpdateTime come from the last successful update; the settings
	 * callback uses them to work out how much of the wait remains.
	 */
	private long nextUpdateMillis;
	private long lastUpdateTime;
	private SyncHandler syncHandler;
	private StorageManager beaconRepository;

	/**
	 * Set by startSync and cleared by stopOperation; a settings change restarts the scan only
	 * while this is true.
	 */
	private boolean started;
	/**
	 * Date of the beacon in the update now in flight; it is written to preferences only when that
	 * update succeeds.
	 */
	private Date lastBeaconSentDate;

	private Location lastLocation = null;
	private String pendingPositionRequestId = null;
	/**
	 * Formats the request time in UTC as date digits and time digits joined by a colon.
	 */
	private org.joda.time.format.DateTimeFormatter timeFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd:HHmmss").withZoneUTC();
	/**
	 * Volatile so shouldKeepScanning sees the value written by startBeaconScan and stopBeaconScan.
	 */
	private volatile boolean scanning = false;

	public BeaconSyncTask(Context context, CommandManager operationManager) {
		super(context, operationManager);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		beaconManager = AppComponents.getInstance().getBeaconScanner();
		preferences = AppComponents.getInstance().getSettings();
		// The handler runs on the shared app looper, so queued updates and settings requests are
		// handled one at a time in order.
		syncHandler = new SyncHandler(AppComponents.getInstance().getLooper());
		beaconRepository = AppComponents.getInstance().getStorageManager();
	}

	/**
	 * The foreground service is started only when isIgnoringBatteryOptimizations returns false.
	 */
	private void ensureServiceRunning() {
		if (!BatteryOptimizationHelper.isIgnoringBatteryOptimizations(context))
			ObrazoForegroundService.startSelf(context);
	}

	synchronized private Location getLastLocation(){
		return lastLocation;
	}

	/**
	 * Sends an update for message 3377 and requests settings for message 4477; other codes and
	 * null messages are ignored.
	 */
	private final class SyncHandler extends Handler {
		SyncHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
					case 3377: {
						// obj is a BeaconInfo from the scanner, a Location from postLocation, or
						// null from startSync and retries; any other type is treated like null.
						Object data = msg.obj;
						Location location = null;
						BeaconInfo beacon = null;
						if (data != null) {
							if (data instanceof BeaconInfo) {
								beacon = (BeaconInfo) data;
							} else if (data instanceof Location) {
								location = (Location) data;
							}
						}
						sendBeaconUpdate(beacon, location);
						break;
					}
					case 4477:
						requestSettings();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Counts a settings failure. With a network, failures one to four retry the fetch after ten
	 * seconds, and the fifth calls fail(null, true); without a network it calls fail(null, false)
	 * at once. Example: with failureCount at 3 and a network, the count becomes 4 and a retry is
	 * queued. If that retry also fails, the count becomes 5 and the task fails.
	 */
	private void scheduleSettingsRetry() {
		failureCount++;
		if (NetworkUtils.hasNetworkConnection(context)) {
			if (failureCount < 5) {
				AlarmScheduler.scheduleAlarm(context, RETRY_DELAY, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), logger);
				// Removing first keeps at most one queued retry.
				syncHandler.removeMessages(4477);
				syncHandler.sendMessageDelayed(syncHandler.obtainMessage(4477), SHORT_DELAY);
			} else {
				AlarmScheduler.scheduleAlarm(context, RETRY_DELAY, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), logger);
				fail(null, true);
			}
		} else {
			AlarmScheduler.scheduleAlarm(context, RETRY_DELAY, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), logger);
			fail(null, false);
		}
	}

	/**
	 * Same rules as scheduleSettingsRetry, but the retry is an empty 3377 message, so it reuses
	 * the cached location and looks up a stored beacon item.
	 */
	private void scheduleBeaconRetry() {
		failureCount++;
		if (NetworkUtils.hasNetworkConnection(context)) {
			if (failureCount < 5) {
				AlarmScheduler.scheduleAlarm(context, RETRY_DELAY, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), logger);
				syncHandler.removeMessages(3377);
				syncHandler.sendMessageDelayed(syncHandler.obtainMessage(3377), SHORT_DELAY);
			} else {
				AlarmScheduler.scheduleAlarm(context, RETRY_DELAY, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), logger);
				fail(null, true);
			}
		} else {
			AlarmScheduler.scheduleAlarm(context, RETRY_DELAY, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), logger);
			fail(null, false);
		}
	}

	/**
	 * Asynchronous; the result arrives in settingsListener.
	 */
	private void requestSettings() {
		ClientSettingsRequest request = new ClientSettingsRequest();
		String phoneNo = IdUtils.getPaddedId(preferences.getString("phonenumber"));
		request.setSimid(phoneNo);
		request.setPhoneid(IdUtils.getDeviceId());
		ClientSettingsCommand command = new ClientSettingsCommand(context, request, false);
		command.setListener(settingsListener);
		commandManager.startCommand(command);
	}

	/**
	 * Builds and starts one update request. A null location falls back to the cached one, and a
	 * null beacon falls back to a stored item found by the saved last sent date. Ends by marking
	 * the task IN_PROGRESS.
	 */
	private void sendBeaconUpdate(BeaconInfo beacon, Location location) {
		final ClientUpdateRequest request = new ClientUpdateRequest();
		String phoneNo = IdUtils.getPaddedId(preferences.getString("phonenumber"));
		request.setSimid(phoneNo);
		request.setPhoneid(IdUtils.getDeviceId());
		request.setProductid("Android_2");
		// Map position
		if (location != null) {
			// Caching the new location lets later updates without a location still report a
			// position.
			setLastLocation(location);
		}

		if (location == null) {
			location = getLastLocation();
		}
		if (location != null) {
			Pair<String, String> pair = LocationFormatter.formatFull(location);
			request.setPosition(pair.first);
			request.setPosMethod(pair.second);
		}

		if (beacon != null) {
			request.setLocation(beacon.toString());
		} else {
			// Look up a stored beacon item relative to the last sent date
			long lastDate = preferences.getLong("lastBeaconSentDate");
			// A saved value of 0 means no beacon was ever sent, so null is passed in its place.
			BeaconItem item = beaconRepository.findLatestBeaconItem(lastDate != 0 ? new Date(lastDate) : null);
			if (item != null) {
				beacon = new BeaconInfo(item);
				request.setLocation(beacon.toString());
			}
		}
		// A stored item supplies its own date; a live scan supplies its scan time. With no beacon
		// the field becomes null, so a success does not overwrite the saved date.
		if (beacon != null) {
			if (beacon.beaconItem == null)
				lastBeaconSentDate = beacon.dateTime.toDate();
			else
				lastBeaconSentDate = beacon.beaconItem.getDateTime();
		} else {
			lastBeaconSentDate = null;
		}

		// External device and phone battery levels
		SafeClickManager safeClickManager = AppComponents.getInstance().getSafeClickManager();
		if (safeClickManager != null && safeClickManager.isConnected()) {
			safeClickManager.requestBatteryLevel();
			// A level of -1 or lower leaves the external battery field unset.
			if (safeClickManager.getBatteryLevel() > -1)
				request.setBatteryext(String.format(Locale.getDefault(), "%d", safeClickManager.getBatteryLevel()));
		}
		request.setBattery(String.format(Locale.getDefault(), "%d", AppComponents.getInstance().getBatteryMonitor().getLevel()));
		request.setTime(timeFormatter.print(new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC)));
		Command<ClientUpdateResponseCallback> command = new ClientUpdateCommand(context, request);
		command.setListener(updateListener);
		String id = commandManager.startCommand(command);
		// The request id is kept only when a position was included in the request.
		if (request.getPosition() != null) {
			pendingPositionRequestId = id;
		}
		// IN_PROGRESS makes startSync ignore calls until this round completes or stops.
		status.setState(OperationState.IN_PROGRESS);
	}

	synchronized private void setLastLocation(Location location) {
		lastLocation = location;
	}

	/**
	 * Settings are in seconds and are converted to milliseconds; for example interval 60 and
	 * duration 5 become 60000 and 5000. A missing or zero value stops any running scan.
	 */
	private void startBeaconScan() {
		if (beaconManager != null) {
			long interval = preferences.getLongOrDefault("BEACON_SCAN_INTERVAL", 0);
			long duration = preferences.getLongOrDefault("BEACON_SCAN_TIME", 0);
			if (interval > 0 && duration > 0) {
				scanning = true;
				beaconManager.addListener(this);
				beaconManager.startScanning(TimeUnit.SECONDS.toMillis(interval), TimeUnit.SECONDS.toMillis(duration));
			} else {
				stopBeaconScan();
			}
		}
	}

	private void stopBeaconScan() {
		if (beaconManager != null) {
			beaconManager.removeListener(this);
			scanning = false;
			beaconManager.stopScanning();
		}
	}

	/**
	 * Handles the update response: a success continues the loop, a missing user or canceled
	 * subscription logs out, and other failures retry.
	 */
	private ClientUpdateResponseCallback updateListener = new ClientUpdateResponseCallback() {

		@Override
		public void postFailure(String requestId, ClientUpdateResponse response, Command.ErrorType errorType) {
			super.postFailure(requestId, response, errorType);
			scheduleBeaconRetry();
		}

		@Override
		public void postSuccess(String requestId, ClientUpdateResponse response) {
			super.postSuccess(requestId, response);
			failureCount = 0;
			if (lastBeaconSentDate != null)
				preferences.putLong("lastBeaconSentDate", lastBeaconSentDate.getTime());

			// nextupdate is in seconds; for example 300 becomes 300000 ms.
			nextUpdateMillis = TimeUnit.SECONDS.toMillis(response.getNextupdate());
			lastUpdateTime = System.currentTimeMillis();
			if (TextUtils.equals(pendingPositionRequestId, requestId)) {
				setLastLocation(lastLocation);
			}

			beaconRepository.deleteBeaconItems(20);
			BeaconItem item;
			// Uses the in-memory date when a beacon was just sent, otherwise the saved date.
			if (lastBeaconSentDate != null) {
				item = beaconRepository.findLatestBeaconItem(lastBeaconSentDate);
			} else {
				long lastDate = preferences.getLong("lastBeaconSentDate");
				item = beaconRepository.findLatestBeaconItem(lastDate != 0 ? new Date(lastDate) : null);
			}
			// The heartbeat alarm is set only when no stored item remains; a found item is instead
			// sent at once below.
			if (item == null) {
				AlarmScheduler.scheduleAlarm(context, nextUpdateMillis, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), log);

			}

			boolean needMigration = preferences.hasKey(context.getString(R.string.key_migration_from_old_app_needed));
			// Runs once, when the marker key is absent, and forces one settings fetch.
			if (!preferences.hasKey("key_need_settings_update_by_beacon2_reason")) {
				preferences.putBoolean("key_need_settings_update_by_beacon2_reason", true);
				preferences.putBoolean(NEED_UPDATE_SETTINGS_KEY, true);
			}

			// When settings are due, the fetch is queued only if no stored item remains; the flag
			// stays set, so a later round with no item does the fetch. Success is reported only
			// when no fetch is due.
			if (response.isNewsettings() || preferences.getBoolean(NEED_UPDATE_SETTINGS_KEY, true) || needMigration) {
				if (response.isNewsettings()){
					preferences.putBoolean(NEED_UPDATE_SETTINGS_KEY, true);
				}
				if (item == null){
					syncHandler.removeMessages(4477);
					syncHandler.sendMessage(syncHandler.obtainMessage(4477));
				}
			} else {
				sendSuccess();
				status.setState(OperationState.COMPLETED_SUCCESS);
			}
			if (item != null) {
				syncHandler.removeMessages(3377);
				syncHandler.sendMessage(syncHandler.obtainMessage(3377, new BeaconInfo(item)));
			}

		}

		@Override
		public void postFailure(String requestId, ErrorResponse response) {
			super.postFailure(requestId, response);
			// A message containing this text logs the user out and fails with the error shown to
			// the user.
			if (response.getMessage() != null && response.getMessage().contains("User doesnt exist")) {
				logout(context.getString(R.string.UserNotRegistered));
				fail(context.getString(R.string.UserNotRegistered), true);
			} else {
				scheduleBeaconRetry();
			}
		}

		@Override
		public void postFailure(String requestId, String errorMessage) {
			super.postFailure(requestId, errorMessage);
			if (TextUtils.equals(errorMessage, context.getString(R.string.error_subscription_canceled))) {
				logout(errorMessage);
				fail(errorMessage, true);
			} else {
				scheduleBeaconRetry();
			}
		}
	};

	/**
	 * Handles the settings response: a success applies and broadcasts the settings, and failures
	 * retry unless the user no longer exists.
	 */
	private ClientSettingsResponseCallback settingsListener = new ClientSettingsResponseCallback() {

		@Override
		public void postFailure(String requestId, ClientSettingsResponse response, Command.ErrorType errorType) {
			super.postFailure(requestId, response, errorType);
			scheduleSettingsRetry();
		}

		@Override
		public void postSuccess(String requestId, ClientSettingsResponse response, HashMap<String, Setting> settings) {
			super.postSuccess(requestId, response, settings);

			// Clearing the migration key stops it from forcing more fetches in the update
			// callback.
			if (preferences.hasKey(context.getString(R.string.key_migration_from_old_app_needed))) {
				preferences.removeKey(context.getString(R.string.key_migration_from_old_app_needed));
			}

			preferences.applyServerSettings(settings, true);
			preferences.putBoolean(NEED_UPDATE_SETTINGS_KEY, false);
			if (settings.containsKey(context.getString(R.string.server_setting_app_version))) {
				// Only a stored version value above 2051 starts the foreground service, whatever
				// the battery optimization state.
				int version = preferences.getInt(context.getString(R.string.server_setting_app_version), 2051);
				if (version > 2051) {
					ObrazoForegroundService.startSelf(context);
				}
			}
			// The scan restarts only while started and only when a scan setting (times or beacon
			// UUIDs) arrived. startBeaconScan stops it if either time is now 0.
			if (started && (settings.containsKey("BEACON_SCAN_TIME") ||
					settings.containsKey("BEACON_SCAN_INTERVAL") ||
					settings.containsKey("BEACON_UUID") || settings.containsKey("BEACON_UUID2")))
				startBeaconScan();
			// Message 11 reaches callbacks as ACTION_SETTING_CHANGED with the settings map.
			sendMessage(11, settings);
			sendSuccess();
			status.setState(OperationState.COMPLETED_SUCCESS);
			// After a recovery the remaining wait is restored. Example: nextUpdateMillis 300000
			// with 120000 ms elapsed gives an alarm in 180000 ms. If the wait has already passed,
			// startSync runs now; it proceeds because the state was just set to COMPLETED_SUCCESS.
			if (failureCount > 0) {
				failureCount = 0;
				long delay = nextUpdateMillis - (System.currentTimeMillis() - lastUpdateTime);
				if (delay > 0) {
					AlarmScheduler.scheduleAlarm(context, delay, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), log);
				} else {
					startSync();
				}
			}
		}

		@Override
		public void postFailure(String requestId, ErrorResponse response) {
			super.postFailure(requestId, response);
			if (response.getMessage() != null && response.getMessage().contains("User doesnt exist")) {
				logout(context.getString(R.string.UserNotRegistered));
				fail(context.getString(R.string.UserNotRegistered), true);
			} else {
				scheduleSettingsRetry();
			}
		}

		@Override
		public void postFailure(String requestId, String errorMessage) {
			super.postFailure(requestId, errorMessage);
			scheduleSettingsRetry();
		}
	};

	/**
	 * Notification id 105 is shared with the notify call in updateDialerApps.
	 */
	public void cancelDialerNotification() {
		notificationManager.cancel(105);
	}

	/**
	 * Compares the installed dialer apps with the JSON list in preferences, in order and by
	 * package name. On any change it rewrites the list and the default dialer, which is set only
	 * when exactly one dialer exists. Then it either posts the set-default notification or clears
	 * it.
	 */
	public void updateDialerApps() {
		List<ResolveInfo> newApps = IntentUtils.getDialerApps(context);

		final String jsonResolveInfos = preferences.getString("DIALER_APPS");

		boolean isChanged = true;

		if (!TextUtils.isEmpty(jsonResolveInfos)) {
			Gson gson = new GsonBuilder().create();
			Type listType = new TypeToken<List<ResolveInfoModel>>() {
			}.getType();

			List<ResolveInfoModel> infoModels = gson.fromJson(jsonResolveInfos, listType);
			// A different count counts as a change; with equal counts, the same packages in a new
			// order also count as a change.
			if (newApps.size() == infoModels.size()) {
				isChanged = false;
				for (int i = 0; i < infoModels.size(); i++) {
					ResolveInfoModel infoModel = infoModels.get(i);
					ResolveInfo resolveInfo = newApps.get(i);
					if (!TextUtils.equals(infoModel.getPackageName(),
							resolveInfo.activityInfo.packageName)) {
						isChanged = true;
						break;
					}

				}
			}
		}

		if (isChanged) {
			String json = null;
			// An empty dialer list stores null.
			if (newApps.size() > 0) {
				Gson gson = new GsonBuilder().create();
				Type listType = new TypeToken<List<ResolveInfoModel>>() {
				}.getType();

				List<ResolveInfoModel> infoModels = new ArrayList<>();
				for (ResolveInfo resolveInfo : newApps) {
					infoModels.add(new ResolveInfoModel(resolveInfo.activityInfo.packageName, resolveInfo.loadLabel(context.getPackageManager()).toString()));
				}

				json = gson.toJson(infoModels, listType);
			}

			preferences.putString("DIALER_APPS", json);

			String name = null;
			String packageName = null;
			if (newApps.size() == 1) {
				packageName = newApps.get(0).activityInfo.packageName;
				name = newApps.get(0).activityInfo.name;
			}
			preferences.putString("DEFAULT_CALL_DIALLER_PACKAGE_NAME", packageName);
			preferences.putString("DEFAULT_CALL_DIALLER_ACTIVITY_INFO_NAME", name);
		}

		// With several dialers and no default, it shows notification 105 and sends message 12;
		// otherwise it sends message 13 and cancels the notification.
		if (newApps.size() > 1 && TextUtils.isEmpty(preferences.getString("DEFAULT_CALL_DIALLER_PACKAGE_NAME"))) {
			Intent intent;
			intent = MainActivity.createMessageIntent(context, SET_DEFAULT_DIALER_ACTION, null);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, AppComponents.getInstance().getPackageName())
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(context.getString(R.string.dialers_being_changed))
					.setContentText(context.getString(R.string.please_set_default_dialer))
					.setAutoCancel(true)
					.setOngoing(true)
					.setContentIntent(pendingIntent)
					.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary));

			notificationManager.notify(105, notificationBuilder.build());
			sendMessage(12, null);
		} else {
			sendMessage(13, null);
			cancelDialerNotification();
		}
	}


	/**
	 * Maps internal message codes 11, 12 and 13 to the actions sent to callbacks; other codes are
	 * dropped.
	 */
	@Override
	protected void dispatchProgress(OperationCallback callback, int type, Object data) {
		switch (type) {
			case 11:
				callback.onProgress(this, ClientSettingsCommand.ACTION_SETTING_CHANGED, data);
				break;
			case 12:
				callback.onProgress(this, SET_DEFAULT_DIALER_ACTION, data);
				break;
			case 13:
				callback.onProgress(this, NO_NEED_SET_DEFAULT_DIALER_ACTION, data);
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces any queued 3377 message, so only the newest location waits to be sent.
	 */
	public void postLocation(Location location) {
		syncHandler.removeMessages(3377);
		Message message = syncHandler.obtainMessage(3377);
		message.obj = location;
		syncHandler.sendMessage(message);
	}

	@Override
	public boolean shouldKeepScanning() {
		return scanning;
	}

	@Override
	public void onScanStopped() {
		
	}

	/**
	 * Scan results are dropped when there is no network. Queued messages are not removed, so each
	 * result received while online is sent.
	 */
	@Override
	public void onClosestBeaconChanged(final BeaconInfo beacon) {
		if (NetworkUtils.hasNetworkConnection(context)) {
			Message message = syncHandler.obtainMessage(3377, beacon);
			syncHandler.sendMessage(message);
		}
	}

	/**
	 * Starts a round only when none is in progress and the alarm controller is in state None. It
	 * refreshes dialer apps, starts the service if needed, sends an immediate update and starts
	 * the scan.
	 */
	public void startSync() {
		if (status.getState() != OperationState.IN_PROGRESS &&
				AppComponents.getInstance().getAlarmController().alarmState == AlarmController.AlarmState.None) {
			failureCount = 0;
			started = true;
			updateDialerApps();
			ensureServiceRunning();
			sendStart();
			syncHandler.removeMessages(3377);
			syncHandler.sendMessage(syncHandler.obtainMessage(3377));
			startBeaconScan();
		}
	}

	/**
	 * Clears all queued messages and the heartbeat alarm, so no retry or scheduled update can
	 * restart the loop.
	 */
	@Override
	public void stopOperation() {
		started = false;
		stopBeaconScan();
		status.setState(OperationState.IDLE);
		syncHandler.removeCallbacksAndMessages(null);
		AlarmScheduler.unschedule(context, HEARTBEAT_ACTION, HEARTBEAT_ACTION.hashCode(), logger);
	}
}
