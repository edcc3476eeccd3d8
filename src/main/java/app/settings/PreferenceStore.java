package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.response.ClientSettingsEntry;
import com.obrazo.alarmnew.storage.database.greendao.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import se.sensec.personlarm.R;

/**
 * Takes care of application settings kept in SharedPreferences.
 * For the server keys the default value of a preference is taken from the
 * Setting downloaded from the server, if there is one.
 * A second store keeps flags for preferences that are tracked.
 */
public class PreferenceStore {
	private final SharedPreferences defaultPrefs;
	private final SharedPreferences.Editor defaultEditor;
	private final StorageManager settingsRepository;
	private final SharedPreferences trackingPrefs;
	private final SharedPreferences.Editor trackingEditor;
	private final HashMap<String, String> keyMap = new HashMap<>();
	private Context context;

	// keys whose defaults come from the settings downloaded from the server
	private HashSet<String> serverKeys = new HashSet<>();

	/**
	 * Every key added here takes its default from the downloaded Setting in the getters below. One
	 * key name comes from resources instead of a literal.
	 */
	public PreferenceStore(Context appContext) {
		this.context = appContext;

		serverKeys.add("BEACON_UUID");
		serverKeys.add("BEACON_UUID2");
		serverKeys.add("ALARM_INTENT_DOWN");
		serverKeys.add("ALARM_INTENT_UP");
		serverKeys.add("ALARM_INTENT_ACTIVATE_ALARM");
		serverKeys.add("BLE_SCAN_TIME1");
		serverKeys.add("BLE_SCAN_PERIOD1");
		serverKeys.add("BLE_SCAN_TIME2");
		serverKeys.add("BLE_SCAN_PERIOD2");
		serverKeys.add("BLE_SCAN_TIME3");
		serverKeys.add("BLEBUTTON_BATTERYLIMIT");
		serverKeys.add("BLEBUTTON_RECONNECT_BEEPLIMIT");
		serverKeys.add("BLEBUTTON_BATTERYLIMIT_BIISAFE");
		serverKeys.add("BLEBUTTON_BATTERYLIMIT_VALRT");
		serverKeys.add("BLEBUTTON_BATTERYLIMIT_CLIMAX");
		serverKeys.add("BLEBUTTON_VALRT_STEALTH");
		serverKeys.add("EC_SMS1");
		serverKeys.add("EC_PHONE1");
		serverKeys.add("EC_DISPLAYNAME");
		serverKeys.add("BEACON_SCAN_INTERVAL");
		serverKeys.add("BEACON_SCAN_TIME");
		serverKeys.add("GEOFENCE_EXIT");
		serverKeys.add("ALARMAPP_URL");
		serverKeys.add(appContext.getString(R.string.server_setting_app_version));
		serverKeys.add("ALARM_BUTTONS");
		serverKeys.add("ALARM_APP_BUTTON");

		serverKeys.add("TWILIO_TOKEN");

		serverKeys.add("TWILIO_TOKEN_REFRESH");
		serverKeys.add("HIDE_SAFETY_TIMER");
		serverKeys.add("HIDE_ALARM_LOGOS");
		serverKeys.add("POWERSAVE");

		serverKeys.add("BUTTON_CLICKPATTERN");
		serverKeys.add("CONNECT_SERVICE");
		serverKeys.add("BLEBUTTON_VALRT_CONNECTION");
		serverKeys.add("LOCKSCREEN_ALARMTIME");

		// Both editors are created once and reused. Each put, remove and clear below is written
		// out at once with apply or commit.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		trackingPrefs = context
				.getSharedPreferences("PreferencesForTracking", Context.MODE_PRIVATE);
		trackingEditor = trackingPrefs.edit();
		defaultEditor = defaultPrefs.edit();
		settingsRepository = AppComponents.getInstance().getStorageManager();

		// mapping (server) key -> (preference) key
		keyMap.put("HIDE_ALARM_LOGOS", context.getString(R.string.key_hide_alarm_logos));
		// Only these two server keys are copied into preferences by applyServerSettings; the
		// others are read through the getters.
		keyMap.put("POWERSAVE", context.getString(R.string.key_power_save));
	}

	/**
	 * Writes the mapped server settings into the preferences.
	 *
	 * @param settings     settings by server key
	 * @param allowChanges when set, changeable settings of tracked preferences are skipped
	 */
	public void applyServerSettings(HashMap<String, Setting> settings, boolean allowChanges) {
		// KEY_APPLICATION_VERSION_NAME is not a server key, so this reads only the stored value.
		// It is empty until the first call has written it.
		if (TextUtils.isEmpty(getString("KEY_APPLICATION_VERSION_NAME"))) {
			// initialize version name, only on first start
			putString("KEY_APPLICATION_VERSION_NAME",
					"3.3.24-p4");
			// From the first start on, power save counts as tracked. A changeable POWERSAVE
			// setting then leaves it alone whenever allowChanges is set.
			markTracked(context.getString(R.string.key_power_save));
		}

		for (String source_key : keyMap.keySet()) {
			if (settings.containsKey(source_key)) {
				Setting setting = settings.get(source_key);
				// we are satisfied with the key part, now set the target part
				String target_key = keyMap.get(source_key);

				// The server value is written unless all three hold: allowChanges is set, the
				// setting is changeable and the preference is tracked.
				if (!allowChanges || !setting.getChangeable() || !isTrackingFlagSet(target_key)) {
					// Check if value is a Boolean ..
					Boolean value = setting.getBoolValue();
					// Settings without a boolean value are ignored and leave the preference as it
					// is.
					if (value != null) {
						putBoolean(target_key, value);
						// Only a true POWERSAVE also writes list position 1. A false one leaves
						// the position unchanged.
						if (TextUtils.equals(source_key, "POWERSAVE") && value) {
							putInt(context.getString(R.string.key_power_save_enabled_list_position), 1);
						}
					}
				}
			}
		}

		if (settings.containsKey("BUTTON_CLICKPATTERN")) {
			Setting setting = settings.get("BUTTON_CLICKPATTERN");

			String alternatives = context.getString(R.string.default_safe_click_patterns_list);
			if (setting.getStringValue() != null) {
				alternatives = setting.getStringValue();
			}
			// the allowed patterns are separated by ;
			String[] parts = alternatives.split(";");
			// Comparison is exact. With "a;b", a current "b" is kept and a current "c" becomes
			// "a". An empty list splits to one empty string, which then becomes the pattern.
			String safe_click_pattern = getStringOrDefault(context.getString(R.string.key_safe_click_pattern), context.getString(R.string.default_safe_click_pattern));

			Boolean currentFound = false;
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].toString().equals(safe_click_pattern)) {
					currentFound = true;
					break;
				}
			}
			// keep the current pattern if it is allowed, else use the first allowed one
			if (currentFound) {
				// Writes the pattern back even when it only came from the default, so the key is
				// stored from then on.
				String value = getStringOrDefault(context.getString(R.string.key_safe_click_pattern), context.getString(R.string.default_safe_click_pattern));
				putString(context.getString(R.string.key_safe_click_pattern), value);
			} else {
				putString(context.getString(R.string.key_safe_click_pattern), parts[0].toString());
			}
		}
	}

	/**
	 * Deletes all preferences and tracking flags.
	 * If we have enabled developer mode we like to keep the developer settings.
	 */
	public void resetPreferences() {
		// The developer values are read before the clear wipes them.
		String url = getStringOrDefault("key_server_url", null);
		Boolean developerMode = getBoolean("key_developer_mode_enabled", false);
		Boolean extendedLogs = getBoolean("key_extended_logs_enabled", false);

		defaultEditor.clear();
		defaultEditor.commit();

		// restore the developer settings
		if (developerMode) {
			// Extended logs and the server URL are restored only together with developer mode.
			putBoolean("key_developer_mode_enabled", true);
			putBoolean("key_extended_logs_enabled", extendedLogs);
			if (url != null)
				putString("key_server_url", url);
		}

		// Tracking flags are cleared every time, even in developer mode.
		trackingEditor.clear();
		trackingEditor.commit();
	}

	/**
	 * Reads a boolean preference without specifying default value.
	 *
	 * @param key Preference key
	 * @return  Flag read from store
	 */
	public boolean getFlag(String key) {
		return getBoolean(key, false);
	}

	/**
	 * For a server key with a Setting that has a boolean value, the caller's default is replaced by
	 * that value. A stored value still wins over both.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		if (serverKeys.contains(key)) {
			Setting setting = AppComponents.getInstance().getStorageManager().findSettingByKey(key);
			if (setting != null && setting.getBoolValue() != null)
				defaultValue = setting.getBoolValue();
		}

		// The getters drop a value stored under another type, so the next read returns the
		// default.
		try {
			return defaultPrefs.getBoolean(key, defaultValue);
		} catch (ClassCastException ex) {
			// stored with another type: drop the value and fall back to the default
			defaultEditor.remove(key);
			defaultEditor.apply();

			return defaultValue;
		}
	}

	public int getInt(String key, int defaultValue) {
		if (serverKeys.contains(key)) {
			Setting setting = AppComponents.getInstance().getStorageManager().findSettingByKey(key);
			if (setting != null && setting.getIntValue() != null)
				defaultValue = setting.getIntValue();
		}

		try {
			return defaultPrefs.getInt(key, defaultValue);
		} catch (ClassCastException ex) {
			// stored with another type: drop the value and fall back to the default
			defaultEditor.remove(key);
			defaultEditor.apply();

			return defaultValue;
		}
	}

	public int getMaxInt(String key, int defaultValue) {
		if (serverKeys.contains(key)) {
			Setting setting = AppComponents.getInstance().getStorageManager().findSettingByKey(key);
			// Unlike getInt, the default here is the Setting's max, and only when a max is set.
			if (setting != null && setting.getMax() != null)
				defaultValue = setting.getMax().intValue();
		}

		try {
			return defaultPrefs.getInt(key, defaultValue);
		} catch (ClassCastException ex) {
			// stored with another type: drop the value and fall back to the default
			defaultEditor.remove(key);
			defaultEditor.apply();

			return defaultValue;
		}
	}

	public long getLong(String key) {
		return getLongOrDefault(key, 0);
	}

	/**
	 * The server default comes from the Setting's int value, widened to long.
	 */
	public long getLongOrDefault(String key, long defaultValue) {
		if (serverKeys.contains(key)) {
			Setting setting = AppComponents.getInstance().getStorageManager().findSettingByKey(key);
			if (setting != null && setting.getIntValue() != null)
				defaultValue = setting.getIntValue();
		}

		try {
			return defaultPrefs.getLong(key, defaultValue);
		} catch (ClassCastException ex) {
			// stored with another type: drop the value and fall back to the default
			defaultEditor.remove(key);
			defaultEditor.apply();

			return defaultValue;
		}
	}

	public String getString(String key) {
		return getStringOrDefault(key, null);
	}

	public String getStringOrDefault(String key, String defaultValue) {
		if (serverKeys.contains(key)) {
			Setting setting = AppComponents.getInstance().getStorageManager().findSettingByKey(key);
			// Once a Setting exists, its string replaces the caller's default even when that
			// string is null.
			if (setting != null)
				defaultValue = setting.getStringValue();
		}

		try {
			return defaultPrefs.getString(key, defaultValue);
		} catch (ClassCastException ex) {
			// stored with another type: drop the value and fall back to the default
			defaultEditor.remove(key);
			defaultEditor.apply();

			return defaultValue;
		}
	}

	/**
	 * Tracking flags live in their own file, apart from the values, and are false until
	 * markTracked.
	 */
	public boolean isTrackingFlagSet(String key) {
		return trackingPrefs.getBoolean(key, false);
	}

	public boolean hasKey(String key) {
		return defaultPrefs.contains(key);
	}

    /**
     * Hands the settings downloaded from the server, together with the
     * server keys, to the settings repository.
     *
     * @param settingsList Settings downloaded from Server
     * @return HashMap with settings for processing
     */
    public HashMap<String, Setting> parseSettings(ArrayList<ClientSettingsEntry> settingsList, boolean updateAllSettings) {
        // serverKeys is passed along with the list, so the repository receives the same key set
        // the getters use.
        return settingsRepository.syncSettings(settingsList, serverKeys, updateAllSettings);
    }

    public void removeKey(String key) {
	    defaultEditor.remove(key);
	    defaultEditor.apply();
    }

	public void putBoolean(String key, boolean value) {
		defaultEditor.putBoolean(key, value);
		defaultEditor.apply();
	}

	public void putInt(String key, int value) {
		defaultEditor.putInt(key, value);
		defaultEditor.apply();
	}

	public void putLong(String key, long value) {
		defaultEditor.putLong(key, value);
		defaultEditor.apply();
	}

	public void putString(String key, String value) {
		defaultEditor.putString(key, value);
		defaultEditor.apply();
	}

	public void markTracked(String key) {
		trackingEditor.putBoolean(key, true);
		trackingEditor.apply();
	}
}
