/*
 * Builds the app's settings screen from the settings XML resource and binds its preferences each
 * time the fragment resumes. refreshPreferences reads PreferenceStore and any pushed server
 * setting from the storage manager, then attaches click and change listeners. Those listeners open
 * dialogs (access code, power save mode, time pickers, confirm dialogs) and write the results back
 * to the store. onAttach registers the fragment with SafeClickManager and onDetach removes it. The
 * manager's callbacks drive the shared connectingDialog and tryAgainDialog fields, and most of
 * them end in updateSafeClickConnected, which redraws the safe click row. Confirm dialog results
 * come back through onConfirm, keyed by dialog tag, and outward events go to an optional
 * SettingsCallback.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.customview.ListPreferenceWithSummary;

import app.beacon.BeaconSupport;
import app.ble.SafeClickManager;
import app.device.AppUtils;
import app.dialog.ConfirmDialog;
import app.location.LocationTracker;
import app.logging.LogWrapper;
import app.settings.PreferenceStore;

import java.util.ArrayList;
import java.util.regex.Pattern;

import se.sensec.personlarm.R;

/**
 * Settings screen fragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, SafeClickManager.SafeClickListener,
        ConfirmDialog.Listener {
    /**
     * Assigned in onCreatePreferences. refreshPreferences, run from onResume, and every preference
     * listener read it, so all of them depend on that callback having run first.
     */
    private PreferenceStore settingsStore;
    /**
     * Used only to post initializeSafeClick. The connect call then runs on a later turn of the
     * message loop, after onSafeClickToggled has returned and the progress dialog is on screen.
     */
    private Handler handler = new Handler();
    /**
     * Non-null while a retry dialog built by showTryAgainDialog is open. That method builds a new
     * dialog only when this is null, and the button handlers and safeClickConnected set it back to
     * null.
     */
    private MaterialDialog tryAgainDialog;
    /**
     * Progress dialog for a running connection attempt. Each attempt replaces it with a new
     * instance. The failure callbacks, the cancel buttons, safeClickConnected, or
     * updateSafeClickConnected after a confirmed connection close it.
     */
    private ProgressDialog connectingDialog;
    /**
     * Fetched from AppComponents in onAttach and may be null. Uses check for null directly, or run
     * only after isConnected has returned true on it.
     */
    private SafeClickManager safeClickService;
    /**
     * Named after the runtime class, so a subclass would log under its own class name.
     */
    private LogWrapper logger = LogWrapper.forName(getClass().getName());
    /**
     * Optional receiver for profile photo, safe click state and drawer navigation events. Each
     * call site checks it for null, so when it is unset those events are simply dropped.
     */
    private SettingsCallback settingsCallback;

    /**
     * Creates new instance of settings fragment
     *
     * @return settings fragment
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Shows Access Code Dialog
     */
    private void showAccessCodeDialog() {
        // Reached when the user unchecks the service box. onObrazoServiceChanged returns false at
        // that point, so the box stays checked unless the code typed here matches the stored
        // access code.
        MaterialDialog.Builder accessCodeDialog =
                new MaterialDialog.Builder(getActivity());

        accessCodeDialog.title(R.string.enter_access_code);

        int inputType = InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_TEXT_VARIATION_PASSWORD;

        accessCodeDialog.inputType(inputType);
        // the typed code is checked when the positive button is pressed
        accessCodeDialog.input(null, null, (dialog, input) -> {
        });

        accessCodeDialog.widgetColor(ContextCompat.getColor(getContext(), R.color.accent));

        accessCodeDialog.contentColor(ContextCompat.getColor(getContext(), R.color.accent));

        accessCodeDialog.positiveText(android.R.string.ok);
        accessCodeDialog.negativeText(android.R.string.cancel);

        // Back presses and outside taps cannot close the dialog, so it closes only through
        // onNegative or onPositive, which keep the service box in step with the service.
        accessCodeDialog.cancelable(false);

        accessCodeDialog.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                // In onNegative the service box is given setChecked(true) again, since the refused switch-off
                // left the service running.
                CheckBoxPreference serviceCheckBox =
                        findPreference(getString(R.string.key_obrazo_service));
                serviceCheckBox.setChecked(true);
                super.onNegative(dialog);
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                String accessCode = settingsStore.getString("accesscode");
                String typedPassword = dialog.getInputEditText().getText().toString();
                // TextUtils.equals gives false when only one side is null. The typed side comes
                // from toString, so it is never null, and a missing stored code therefore never
                // matches.
                boolean equal = TextUtils.equals(typedPassword, accessCode);

                if (equal) {
                    // The box and the stored flag are set off by hand here because the change
                    // listener returned false, so the preference itself never saved the unchecked
                    // state.
                    stopObrazoService(dialog.getInputEditText().getText().toString());
                    CheckBoxPreference serviceCheckBox =
                            findPreference(getString(R.string.key_obrazo_service));
                    serviceCheckBox.setChecked(false);
                    settingsStore.putBoolean(getString(R.string.key_obrazo_service), false);
                } else {
                    // On a wrong code only a toast is shown. The box keeps the checked state left
                    // by the earlier false return, and the user must uncheck it again to retry.
                    Toast.makeText(getActivity(),
                            R.string.WrongPin,
                            Toast.LENGTH_SHORT).show();
                }

                super.onPositive(dialog);
            }
        });
        accessCodeDialog.show();
    }

    /**
     * Opens user change screen.
     *
     * @see LoginActivity
     */
    private void openLoginScreen() {
        // Opens the login screen in its change-user mode, using the hosting activity as the
        // starting context.
        LoginActivity.startChangeUser(getActivity());
    }

    /**
     * Sets the safe click check box to the value stored in the default shared preferences.
     */
    private void refreshSafeClickSetting() {
        // Preference change events can arrive when the fragment has no activity, and getString and
        // findPreference both need an attached fragment, so the method stops early in that case.
        if (!isAdded() || isDetached() || getActivity() == null) {
            logger.trace("refreshSafeClickSetting activity is not added or is detached or is null");
            return;
        }

        // Reads the default shared preferences directly, not settingsStore. This is the same file
        // onAttach listens to, and a missing value counts as unchecked.
        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean status = sharedPref.getBoolean(getString(R.string.key_safe_click), false);
        logger.trace("refreshSafeClickSetting:" + status);
        CheckBoxPreference checkBoxSafeClick = findPreference(getString(R.string.key_safe_click));
        // The box is gone when the safe click category was removed below API 18, so a null here is
        // an expected case, not an error.
        if (checkBoxSafeClick == null) {
            return;
        }
        checkBoxSafeClick.setChecked(status);
    }

    /**
     * Starts the foreground service.
     */
    private void startObrazoService() {
        // Called only from onObrazoServiceChanged when the box is switched on. The hosting
        // activity is passed as the context.
        ObrazoForegroundService.startSelf(getActivity());
    }

    /**
     * Stops the foreground service.
     *
     * @param accessCode string access code.
     */
    private void stopObrazoService(String accessCode) {
        // Called only after the typed code matched the stored one, and that code is passed on with
        // the stop request.
        ObrazoForegroundService.stopSelf(getActivity(), accessCode);
    }

    /**
     * Updates the safe click preference summary and state from the connection state.
     *
     * @param forceDisable if true the safe click is shown as not connected.
     */
    private void updateSafeClickConnected(boolean forceDisable) {
        // Called from refreshPreferences, from the try-again and cancel handlers and from most
        // SafeClickManager callbacks. It can therefore run before the list view exists, which the
        // guard below handles.
        logger.trace("updateSafeClickConnected forceDisable:" + forceDisable);

        // This extends the usual guard with getListView() and its adapter, since both are used at the end
        // of the method.
        if (!isAdded() || isDetached() || getActivity() == null
                || getListView() == null || getListView().getAdapter() == null) {
            logger.trace("updateSafeClickConnected  activity is not added or is detached or is null");
            return;
        }

        CheckBoxPreference checkBoxSafeClick = findPreference(getString(R.string.key_safe_click));

        // Stays false on the forced path and when there is no manager. That keeps the progress
        // dialog open at the end of the method and selects the not-connected summary.
        boolean safeClickConnected = false;

        if (forceDisable) {
            checkBoxSafeClick.setSummary(R.string.safeclickIsNotConnectedLabel);
            // The click listener is cleared while the change listener from
            // getOnPreferenceChangeListener() is set back, so
            // onSafeClickToggled stays attached.
            Preference.OnPreferenceChangeListener l = checkBoxSafeClick.getOnPreferenceChangeListener();
            checkBoxSafeClick.setOnPreferenceClickListener(null);
            checkBoxSafeClick.setOnPreferenceChangeListener(l);
        } else {
            // The connected state comes only from isConnected on the manager. The stored checked
            // value is not consulted here.
            if (safeClickService != null) {
                safeClickConnected = safeClickService.isConnected();
            }

            logger.trace("updateSafeClickConnected safeClickConnected:" + safeClickConnected);
            if (safeClickConnected) {
                checkBoxSafeClick.setSummary(R.string.safeclickIsConnectedLabel);
                Preference.OnPreferenceChangeListener l = checkBoxSafeClick.getOnPreferenceChangeListener();
                checkBoxSafeClick.setOnPreferenceClickListener(null);
                // setChecked(true) runs between clearing the click listener and setting back the
                // same saved change listener.
                checkBoxSafeClick.setChecked(true);
                checkBoxSafeClick.setOnPreferenceChangeListener(l);

                // Touched only when connected. Otherwise its enabled state stays as
                // applySettingVisibility last set it in refreshPreferences.
                ListPreferenceWithSummary clickPatternPref =
                        findPreference(getString(R.string.key_safe_click_pattern));
                // The click pattern list gets setEnabled(false) while isNotInAlarm() is false,
                // and setEnabled(true) otherwise.
                if (!safeClickService.isNotInAlarm()) {
                    clickPatternPref.setEnabled(false);
                } else {
                    clickPatternPref.setEnabled(true);
                }
            } else {
                checkBoxSafeClick.setSummary(R.string.safeclickIsNotConnectedLabel);
                Preference.OnPreferenceChangeListener l = checkBoxSafeClick.getOnPreferenceChangeListener();
                checkBoxSafeClick.setOnPreferenceClickListener(null);
                checkBoxSafeClick.setOnPreferenceChangeListener(l);
            }
        }

        // Rebinds every row of the list so the summary and checked changes made above are shown.
        // This is also why the guard checks the adapter for null.
        getListView().getAdapter().notifyDataSetChanged();

        // Only a confirmed connection closes the progress dialog here. The failure paths close it
        // in their own callbacks.
        if (safeClickConnected) {
            if (connectingDialog != null && connectingDialog.isShowing())
                connectingDialog.dismiss();
        }

        // Fires on each pass past the guard, forced or not, after the list has been redrawn.
        if (settingsCallback != null) {
            settingsCallback.onSafeClickStateUpdated();
        }
    }

    /**
     * Shows the dialog to ask to try again the connection.
     *
     * @param connect value passed on when the connection is retried.
     * @param onlyDismiss only dismiss the dialog.
     */
    private void showTryAgainDialog(final boolean connect, boolean onlyDismiss) {
        // The progress dialog is closed before the attachment guard, so it goes away even when the
        // fragment is no longer added.
        if (connectingDialog != null && connectingDialog.isShowing())
            connectingDialog.dismiss();

        if (!isAdded() || isDetached() || getActivity() == null) {
            return;
        }

        final CheckBoxPreference checkBoxSafeClick =
                findPreference(getString(R.string.key_safe_click));
        // Any failure leaves the box unchecked. The positive button below checks it again when a
        // retry actually starts.
        checkBoxSafeClick.setChecked(false);

        logger.trace("Show the dialog Try again. onlyDismiss:" + onlyDismiss);
        // With onlyDismiss the box is left at setChecked(false) and no retry is offered. Failures with
        // reason NeedReset take this path.
        if (onlyDismiss) {
            return;
        }

        // Only one retry dialog is open at a time. Failure callbacks that arrive while it is open
        // are logged and otherwise ignored.
        if (tryAgainDialog == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

            builder.content(R.string.cannot_find_suitable_safeclick);

            builder.positiveText(R.string.try_again);

            builder.negativeText(R.string.cancel);

            builder.cancelable(false);
            // Auto-dismiss is off, so each button closes the dialog itself after clearing
            // tryAgainDialog or starting the retry.
            builder.autoDismiss(false);
            builder.callback(new MaterialDialog.ButtonCallback() {
                // Cancel handler for the progress dialog that a retry opens. It unchecks the box,
                // releases the manager, shows the forced not-connected summary and then closes the
                // dialog.
                private void onSafeClickCancelDialog(CheckBoxPreference checkBoxSafeClick,
                                                     DialogInterface dialog, int which) {
                    checkBoxSafeClick.setChecked(false);
                    if (safeClickService != null) {
                        safeClickService.release();
                    }
                    updateSafeClickConnected(true);
                    dialog.dismiss();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    super.onNegative(dialog);
                    dialog.dismiss();
                    // Cleared so the next failure callback can build a fresh dialog.
                    tryAgainDialog = null;
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    // Without a manager the dialog just closes and nothing is retried.
                    if (safeClickService != null) {
                        // The old session is released and the row redrawn before a new progress
                        // dialog replaces connectingDialog and the connect call starts.
                        safeClickService.release();
                        updateSafeClickConnected(false);
                        connectingDialog = new ProgressDialog(getActivity());
                        connectingDialog.setMessage(getString(R.string.connectingsafeclick));
                        connectingDialog.setCancelable(false);
                        connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getString(android.R.string.cancel),
                                (dialogInterface, i) -> onSafeClickCancelDialog(checkBoxSafeClick, dialogInterface, i));
                        connectingDialog.show();

                        // Checked again, undoing the setChecked(false) in the outer method now
                        // that a retry is running. connect carries the before flag of the failure
                        // callback that opened this dialog.
                        checkBoxSafeClick.setChecked(true);
                        logger.trace("ObrazoSettingsUI in button onclick, calling initializeSafeClickAndConnect, should I?: ");
                        safeClickService.initializeAndConnect(connect);
                    }

                    super.onPositive(dialog);
                    dialog.dismiss();
                    tryAgainDialog = null;
                }
            });

            // The built instance is kept, so later calls see it as already open until a button
            // clears it.
            tryAgainDialog = builder.build();
            tryAgainDialog.show();
        } else {
            logger.trace("The dialog Try again is already shown.");
        }
    }

    /**
     * Applies the stored setting, if there is one, to the check box value, visibility and enabled state.
     */
    private void applySettingPreference(String settingKey, CheckBoxPreference checkBoxPreference, String propertyId, boolean defaultValue, boolean defaultVisible, boolean defaultChangeable) {
        // A pushed setting replaces all three defaults, the value only when it has one. The value
        // is passed as the fallback argument to settingsStore.getBoolean, not applied directly.
        Setting pushSetting = AppComponents.getInstance().getStorageManager().findSettingByKey(settingKey);

        // Example: with a pushed setting whose bool value is null, the caller's defaultValue
        // stays, but visibility and changeability still come from the pushed setting.
        defaultValue = pushSetting != null && pushSetting.getBoolValue() != null ? pushSetting.getBoolValue() : defaultValue;
        defaultVisible = pushSetting != null ? pushSetting.getVisible() : defaultVisible;
        defaultChangeable = pushSetting != null ? pushSetting.getChangeable() : defaultChangeable;

        checkBoxPreference.setChecked(settingsStore.getBoolean(propertyId, defaultValue));

        // Visibility is checked first. A hidden preference is removed from the preference screen, and its changeable
        // flag is then ignored.
        if (!defaultVisible) {
            // Removal searches nested groups by key, so a box inside a category is found. Later
            // lookups of that key then return null, which is why the callers in refreshPreferences
            // null-check their findPreference results on later resumes.
            getPreferenceScreen().removePreferenceRecursively(checkBoxPreference.getKey());
        } else if (!defaultChangeable) {
            checkBoxPreference.setEnabled(false);
        } else {
            checkBoxPreference.setEnabled(true);
        }
    }

    /**
     * Applies the stored setting, if there is one, to the preference visibility and enabled state.
     */
    private void applySettingVisibility(String settingKey, Preference editTextPreference) {
        // Uses the same visibility and changeability rules as applySettingPreference, for a
        // preference whose value is not a boolean and is therefore left alone.
        Setting pushSetting = AppComponents.getInstance().getStorageManager().findSettingByKey(settingKey);
        // Without a pushed setting the preference is treated as visible and changeable, so it gets
        // setEnabled(true).
        boolean defaultVisible = pushSetting != null ? pushSetting.getVisible() : true;
        boolean defaultChangeable = pushSetting != null ? pushSetting.getChangeable() : true;

        if (!defaultVisible) {
            getPreferenceScreen().removePreferenceRecursively(editTextPreference.getKey());
        } else if (!defaultChangeable) {
            editTextPreference.setEnabled(false);
        } else {
            editTextPreference.setEnabled(true);
        }
    }

    /**
     * Binds the preferences to their stored values and listeners.
     */
    private void refreshPreferences() {
        // Used without a null check, so the settings XML must define this key.
        Preference uploadProfilePhoto = findPreference(getString(R.string.key_update_profile_photo));
        uploadProfilePhoto.setOnPreferenceClickListener(clickedPreference -> onProfilePhotoClicked(clickedPreference));

        // Foreground service
        CheckBoxPreference obrazoService = findPreference(getString(R.string.key_obrazo_service));
        if (obrazoService != null) {
            // CONNECT_SERVICE is the pushed-setting key, while the value itself is stored under
            // the preference key. The last two arguments keep the box visible and changeable
            // unless a pushed setting says otherwise.
            applySettingPreference("CONNECT_SERVICE", obrazoService, getString(R.string.key_obrazo_service),
                    getResources().getBoolean(R.bool.default_obrazo_service), true, true);
        }


        if (obrazoService != null) {
            // When this listener returns false the box keeps its old state. onObrazoServiceChanged
            // does that for every switch-off.
            obrazoService.setOnPreferenceChangeListener((preference, newValue) -> onObrazoServiceChanged(preference, newValue));
        }

        // Also used unguarded, so the change-user entry must exist in the XML.
        Preference changeUser = findPreference(getString(R.string.key_change_user));
        changeUser.setOnPreferenceClickListener(clickedPreference -> onChangeUserClicked(clickedPreference));

        // Bluetooth LE APIs start at API 18, so below that the whole SafeClick category is removed
        // from the preference screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            logger.trace("ObrazoSettingsUI, Android version is lesser than 4.3: ");
            PreferenceCategory safeClickBlock = findPreference(getString(R.string.key_safe_click_block_label));
            if (safeClickBlock != null) {
                getPreferenceScreen().removePreference(safeClickBlock);
            }
        } else {

            // Both preferences are used unguarded inside the availability check. Without that
            // support neither gets a listener, so taps on them skip all of the connect handling.
            final CheckBoxPreference checkBoxSafeClick = findPreference(getString(R.string.key_safe_click));
            final Preference addNewSafeClick = findPreference(getString(R.string.key_add_new_safe_click));
            // The SafeClick toggle and add-new listeners are only attached when
            // BeaconSupport.isAvailable reports true.
            if (BeaconSupport.isAvailable(getActivity())) {
                // The tracker is captured by both lambdas. It is used to check the location
                // providers before any connect attempt.
                final LocationTracker tracker = AppComponents.getInstance().getLocationTracker();

                checkBoxSafeClick.setOnPreferenceChangeListener((preference, newValue) -> onSafeClickToggled(tracker, checkBoxSafeClick, preference, newValue));
                addNewSafeClick.setOnPreferenceClickListener(clickedPreference -> onAddNewSafeClick(tracker, clickedPreference));
            }


            ListPreferenceWithSummary clickPatternPref =
                    findPreference(getString(R.string.key_safe_click_pattern));

            if (clickPatternPref != null) {
                applySettingVisibility("BUTTON_CLICKPATTERN", clickPatternPref);
                // Holds up to three semicolon-separated patterns and falls back to the default
                // list resource when nothing is stored.
                String clickPatternList = settingsStore.getStringOrDefault("BUTTON_CLICKPATTERN",
                        getString(R.string.default_safe_click_patterns_list));

                String[] patternArray = clickPatternList.split(";");

                // At most three entries are offered. For example, the list "a;b;c;d" gives an
                // array of length 3, and the fourth pattern is never read.
                CharSequence[] entries = new CharSequence[Math.min(3, patternArray.length)];

                // Each character must be 0, 1 or 2. In the labels, 1 reads as short and 2 as long,
                // and zeros are dropped.
                Pattern p = Pattern.compile("[0-2]+");
                for (int i = 0; i < patternArray.length && i < 3; i++) {
                    CharSequence pattern = patternArray[i];

                    // The two named patterns are tested first. For example, "200" would otherwise
                    // pass the checks and get the custom label with a single long step.
                    if (TextUtils.equals(pattern, "111")) {
                        entries[i] = getString(R.string.triple_press);
                        continue;
                    }

                    if (TextUtils.equals(pattern, "200")) {
                        entries[i] = getString(R.string.long_press);
                        continue;
                    }

                    // A wrong length, all zeros or any other character leaves entries[i] null, and
                    // the pattern is then dropped below. For example, "12" (length 2) and "130"
                    // (contains 3) are both skipped.
                    if (pattern.length() != 3
                            || pattern.equals("000")
                            || !p.matcher(pattern).matches()) {
                        continue;
                    }

                    // Zeros are stripped before the shape checks. For example, "102" becomes "12",
                    // whose only 2 is last, so it takes the first custom branch.
                    String innerPattern = pattern.toString().replaceAll("0", "");
                    int firstLong = innerPattern.indexOf("2");
                    if (innerPattern.length() <= 1
                            || firstLong < 0 || firstLong >= innerPattern.length() - 1
                            || innerPattern.indexOf("1") < 0) {
                        entries[i] = buildPatternSummary(getString(R.string.customized_activation), pattern.toString());
                        continue;
                    }

                    // A mixed pattern, such as "121" (short, long, short), is labelled the same way.
                    entries[i] = buildPatternSummary(getString(R.string.customized_activation), pattern.toString());
                }

                // A pattern without a label is left out of both the entries and the values.
                ArrayList<CharSequence> labels = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                // entries[i] pairs with patternArray[i] by index, so a skipped pattern is removed
                // from labels and values together and the two lists stay aligned.
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i] != null) {
                        labels.add(entries[i]);
                        values.add(patternArray[i]);
                    }
                }
                clickPatternPref.setEntries(labels.toArray(new CharSequence[0]));
                clickPatternPref.setEntryValues(values.toArray(new CharSequence[0]));

                // The stored choice is kept only while it is still among the offered values.
                // Otherwise the first offered value is selected.
                String checkSelected = settingsStore.getStringOrDefault(
                        getString(R.string.key_safe_click_pattern),
                        getString(R.string.default_safe_click_pattern));
                boolean found = false;
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i).equals(checkSelected)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    clickPatternPref.setValue(settingsStore.getStringOrDefault(getString(R.string.key_safe_click_pattern),
                            getString(R.string.default_safe_click_pattern)));
                } else {
                    // When every pattern was skipped, values is empty and the first raw pattern
                    // from the list is used. split always returns at least one element, so
                    // patternArray[0] exists even for an empty string.
                    clickPatternPref.setValue(values.isEmpty() ? patternArray[0] : values.get(0));
                }
            }
        }

        // Power save mode
        CheckBoxPreference powerSaveModeButton = findPreference(getString(R.string.key_power_save));
        if (powerSaveModeButton != null) {
            // POWERSAVE is the pushed-setting key. The mode dialog writes the stored flag under
            // the preference key.
            applySettingPreference("POWERSAVE", powerSaveModeButton, getString(R.string.key_power_save),
                    getResources().getBoolean(R.bool.default_power_save), true, true);
        }

        // When the settings XML has no power save check box, its category is removed from the
        // preference screen as well.
        if (powerSaveModeButton == null) {
            PreferenceCategory pcat = findPreference(getString(R.string.key_power_save_category));
            if (pcat != null) {
                getPreferenceScreen().removePreference(pcat);
            }
        } else {
            // Both time entries are used without null checks, so they must exist whenever the
            // power save box does.
            Preference powerSaveModeStart = findPreference(getString(R.string.key_power_save_start));
            Preference powerSaveModeEnd = findPreference(getString(R.string.key_power_save_stop));

            String powerSaveModeTime;
            String powerSaveModeEndTime;
            // position 0 is off, 1 is on and 2 is on with a time interval. The start and end
            // entries get setEnabled(true) only for 2. The stored ints default to 0, and times are
            // zero-padded, so hour 7 minute 5 shows "07:05".
            int position = settingsStore.getInt(getString(R.string.key_power_save_enabled_list_position), 0);
            powerSaveModeTime = String.format("%02d:%02d",
                    settingsStore.getInt(getString(R.string.key_power_save_start_hour), 0),
                    settingsStore.getInt(getString(R.string.key_power_save_start_minute), 0));

            powerSaveModeEndTime = String.format("%02d:%02d",
                    settingsStore.getInt(getString(R.string.key_power_save_stop_hour), 0),
                    settingsStore.getInt(getString(R.string.key_power_save_stop_minute), 0));


            powerSaveModeStart.setSummary(powerSaveModeTime);
            powerSaveModeEnd.setSummary(powerSaveModeEndTime);
            powerSaveModeStart.setEnabled(position > 1);
            powerSaveModeEnd.setEnabled(position > 1);

            // A position outside 0 to 2 leaves the summary as the XML set it.
            switch (position) {
                case 0:
                    powerSaveModeButton.setSummary(R.string.off);
                    break;
                case 1:
                    powerSaveModeButton.setSummary(R.string.on);
                    break;
                case 2:
                    powerSaveModeButton.setSummary(R.string.on_with_time_interval);
                    break;
            }

            // A tap toggles the box before this listener runs. showPowerSaveModeDialog then resets
            // it from the stored position, so only the choice made in the dialog changes it.
            powerSaveModeButton.setOnPreferenceClickListener(clicked -> showPowerSaveModeDialog(powerSaveModeButton, powerSaveModeStart, powerSaveModeEnd, clicked));
            powerSaveModeStart.setOnPreferenceClickListener(clicked -> onPowerSaveStartClicked(powerSaveModeStart, clicked));
            powerSaveModeEnd.setOnPreferenceClickListener(clicked -> onPowerSaveStopClicked(powerSaveModeEnd, clicked));
        }

        // Hide Alarm Logos
        CheckBoxPreference hideLogos = findPreference(getString(R.string.key_hide_alarm_logos));
        if (hideLogos != null) {
            // Without a pushed setting this box defaults to unchecked, visible and changeable.
            applySettingPreference("HIDE_ALARM_LOGOS", hideLogos, getString(R.string.key_hide_alarm_logos), false, true,
                    true);
        }

        // Redraws the safe click row on each resume when a manager exists.
        if (safeClickService != null) {
            updateSafeClickConnected(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        logger.trace("onCreate");
    }

    @Override
    public void onDestroyView() {
        logger.trace("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.trace("onDetach");

        // Undoes both registrations made in onAttach.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);

        if (safeClickService != null)
            safeClickService.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.trace("onResume");

        // A dialog restored by the fragment manager comes back without its listener. The location
        // warning is therefore found by tag and pointed back at this fragment.
        Fragment dialog = getParentFragmentManager().findFragmentByTag("LOCATION_WARNING_DIALOG");
        if (dialog != null) {
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            confirmDialog.setListener(this);
        }

        // Every resume rebinds the preferences, so stored or pushed values changed elsewhere show
        // up when the screen returns.
        refreshPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        logger.trace("onCreatePreferences");

        // Must be set here, before refreshPreferences runs from onResume, because that method
        // reads it throughout.
        settingsStore = AppComponents.getInstance().getSettings();
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onConfirm(String tag) {
        // The tags match the ones passed to newInstance and show in this class. An unknown tag
        // does nothing.
        if (TextUtils.equals(tag, "LOCATION_WARNING_DIALOG")) {
            // Opens the system location settings so the user can enable a provider, which the safe
            // click connect paths check for first.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } else if (TextUtils.equals(tag, "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG")) {
            final CheckBoxPreference checkBoxSafeClick = findPreference(getString(R.string.key_safe_click));
            if (safeClickService != null) {
                logger.trace("ObrazoSettingsUI, toggleButtonBleOn: OFF");
                // The change listener is held while it is set to null for the setChecked(true) call.
                // It is then handed back, so the onSafeClickToggled listener is attached again
                // afterwards.
                Preference.OnPreferenceChangeListener l = checkBoxSafeClick.getOnPreferenceChangeListener();
                checkBoxSafeClick.setOnPreferenceChangeListener(null);
                checkBoxSafeClick.setChecked(true);
                checkBoxSafeClick.setOnPreferenceChangeListener(l);
                // Any current session is released first, then connect starts with true, while the
                // plain toggle path passes false.
                safeClickService.release();
                updateSafeClickConnected(false);
                connectingDialog = new ProgressDialog(getActivity());
                connectingDialog.setMessage(getString(R.string.connectingsafeclick));
                connectingDialog.setCancelable(false);
                connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        (dialog, i) -> onNewSafeClickConnectingCancelled(checkBoxSafeClick, dialog, i));
                connectingDialog.show();
                logger.trace("ObrazoSettingsUI in button onclick, calling initializeSafeClickAndConnect, should I?: ");
                safeClickService.initializeAndConnect(true);
            }
        } else if (TextUtils.equals(tag, "SAFETY_TIMER_WARNING_DIALOG")) {
            if (settingsCallback != null) {
                settingsCallback.onNavigateToDrawerItem(R.id.drawer_safety_timer);
            }
        }
    }

    /**
     * Sets the settings callback.
     * @param settingsCallback the instance of
     * {@link SettingsFragment.SettingsCallback}
     */
    public void setSettingsCallback(SettingsCallback settingsCallback) {
        this.settingsCallback = settingsCallback;
    }

    /**
     * Cancelling any of the confirm dialogs changes nothing. Every path that opens one has already
     * returned false, so the preference stayed unchanged.
     */
    @Override
    public void onCancel(String tag) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        logger.trace("onSharedPreferenceChanged, key:" + key);
        // Runs before the attachment guard, so the changed key is recorded even when the guard
        // returns.
        settingsStore.markTracked(key);

        if (!isAdded() || isDetached() || getActivity() == null) {
            logger.trace("onSharedPreferenceChanged activity is not added or is detached or is null");
            return;
        }

        if (TextUtils.equals(key, getString(R.string.key_safe_click))) {
            refreshSafeClickSetting();
        } else if (TextUtils.equals(key, getString(R.string.key_test_alarm))) {
            // The controller rereads the alarm mode after the test alarm value changes. This
            // screen attaches no listener of its own to that key.
            AppComponents.getInstance().getAlarmController().updateAlarmMode();
        }
    }

    private boolean onProfilePhotoClicked(Preference clickedPreference) {
        if (settingsCallback != null) {
            settingsCallback.onProfilePhotoRequested();
        }

        return true;
    }

    private boolean onObrazoServiceChanged(Preference preference, Object newValue) {
        if (!(newValue instanceof Boolean)) {
            return false;
        }

        // Switching off never takes effect here. It returns false after either the safety timer
        // warning or the access code dialog, and only a correct code there turns the box off.
        if (((Boolean) newValue) == false) {
            AppUtils.updateSafetyTimerState();
            // When the SAFETY_TIMER_SET_ON_SERVER flag is set, the warning replaces the access
            // code dialog. Confirming it navigates to the safety timer screen through onConfirm.
            if (settingsStore.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)) {
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("SAFETY_TIMER_WARNING_DIALOG",
                        getString(R.string.app_name),
                        getString(R.string.safety_timer_warning_before_off),
                        false);
                confirmDialog.setListener(this);
                confirmDialog.show(getParentFragmentManager(), "SAFETY_TIMER_WARNING_DIALOG");
                return false;
            }

            showAccessCodeDialog();
            return false;
        } else {
            // Switching on starts the service at once and returns true, so the box becomes
            // checked.
            startObrazoService();
        }

        return true;
    }

    private boolean onPowerSaveStartClicked(Preference powerSaveModeStart, Preference clicked) {
        // The picker opens at the stored start time, with 0 as the fallback for hour and minute,
        // and in 12 or 24 hour form by the device setting.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (timePicker, hour, minute) -> onPowerSaveStartTimeSet(powerSaveModeStart, timePicker, hour, minute),
                settingsStore.getInt(getString(R.string.key_power_save_start_hour), 0),
                settingsStore.getInt(getString(R.string.key_power_save_start_minute), 0),
                DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.setTitle(R.string.power_save_start_time);
        timePickerDialog.show();
        return true;
    }

    private boolean onPowerSaveStopClicked(Preference powerSaveModeEnd, Preference clicked) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (timePicker, hour, minute) -> onPowerSaveStopTimeSet(powerSaveModeEnd, timePicker, hour, minute),
                settingsStore.getInt(getString(R.string.key_power_save_stop_hour), 0),
                settingsStore.getInt(getString(R.string.key_power_save_stop_minute), 0),
                DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.setTitle(R.string.power_save_end_time);
        timePickerDialog.show();
        return true;
    }

    /**
     * Same safety timer check as switching off the service. It returns false there, so the login
     * screen is not opened.
     */
    private boolean onChangeUserClicked(Preference clickedPreference) {
        AppUtils.updateSafetyTimerState();
        if (settingsStore.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)) {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance("SAFETY_TIMER_WARNING_DIALOG",
                    getString(R.string.app_name),
                    getString(R.string.safety_timer_warning_before_off),
                    false);
            confirmDialog.setListener(this);
            confirmDialog.show(getParentFragmentManager(), "SAFETY_TIMER_WARNING_DIALOG");
            return false;
        }

        openLoginScreen();
        return true;
    }

    private boolean onSafeClickToggled(LocationTracker tracker, final CheckBoxPreference checkBoxSafeClick, Preference preference, Object newValue) {
        // The cast relies on a check box change supplying a Boolean.
        boolean toggleButtonBleOn = (boolean) newValue;
        // Turning off releases the manager and shows the forced not-connected summary. Returning
        // true lets the box uncheck.
        if (!toggleButtonBleOn) {
            if (safeClickService != null) {
                safeClickService.release();
            }
            updateSafeClickConnected(true);

            return true;
        }

        // From API 23 a BLE scan needs location turned on. With neither the GPS nor the network
        // provider enabled, the warning is shown and the box stays unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!tracker.isGpsEnabled() && !tracker.isNetworkEnabled()) {
                logger.trace("show enable warning dialog");
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                        "LOCATION_WARNING_DIALOG",
                        getString(R.string.safeclick_need_location_enable_warning),
                        null,
                        true);
                confirmDialog.setListener(this);
                confirmDialog.show(getParentFragmentManager(), "LOCATION_WARNING_DIALOG");
                return false;
            }
        }

        logger.trace("toggleButtonBleOn: ON");

        // The progress dialog is shown first. The connect call is posted, so it runs after this
        // listener has returned true and the box is checked.
        connectingDialog = new ProgressDialog(getActivity());
        connectingDialog.setMessage(getString(R.string.connectingsafeclick));
        connectingDialog.setCancelable(false);
        connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                (dialog, i) -> onConnectingCancelled(checkBoxSafeClick, dialog, i));
        connectingDialog.show();
        handler.post(() -> initializeSafeClick());
        return true;
    }

    /**
     * Always returns false. The actual connect runs from onConfirm after the user accepts the
     * warning.
     */
    private boolean onAddNewSafeClick(LocationTracker tracker, Preference clickedPreference) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!tracker.isGpsEnabled() && !tracker.isNetworkEnabled()) {
                logger.trace("addNewSafeClick show enable warning dialog");
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                        "LOCATION_WARNING_DIALOG",
                        getString(R.string.safeclick_need_location_enable_warning),
                        null,
                        true);
                confirmDialog.setListener(this);
                confirmDialog.show(getParentFragmentManager(), "LOCATION_WARNING_DIALOG");
                return false;
            }
        }

        logger.trace("show connect to new safeclick warning dialog");
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG",
                getString(R.string.warning_message_connect_to_new_safeclick),
                getString(R.string.yes),
                getString(R.string.cancel),
                true);
        confirmDialog.setListener(this);
        confirmDialog.show(getParentFragmentManager(), "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG");
        return false;
    }

    /**
     * Reads the stored position on each click, so the dialog opens on the current mode and the box
     * is reset to match it.
     */
    private boolean showPowerSaveModeDialog(CheckBoxPreference powerSaveModeButton, Preference powerSaveModeStart, Preference powerSaveModeEnd, Preference clicked) {
        int position = settingsStore.getInt(getString(R.string.key_power_save_enabled_list_position), 0);
        powerSaveModeButton.setChecked(position > 0);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.powersavemode)
                .items(R.array.psavearray)
                .itemsCallbackSingleChoice(position, (dialog, itemView, pos, text)
                        -> onPowerSaveModeSelected(powerSaveModeButton, powerSaveModeStart, powerSaveModeEnd,
                        dialog, itemView, pos, text))
                .positiveText(R.string.ok);
        builder.show();

        return true;
    }

    /**
     * Stores the end hour and minute, shows them zero-padded, then calls refresh on the power save
     * manager.
     */
    private void onPowerSaveStopTimeSet(Preference powerSaveModeEnd, TimePicker timePicker, int hour, int minute) {
        settingsStore.putInt(getString(R.string.key_power_save_stop_hour), hour);
        settingsStore.putInt(getString(R.string.key_power_save_stop_minute), minute);
        String powerSaveModeEndTime = String.format("%02d:%02d", hour, minute);
        powerSaveModeEnd.setSummary(powerSaveModeEndTime);
        AppComponents.getInstance().getPowerSaveManager().refresh();
    }

    /**
     * Cancel handler for the progress dialog on the plain toggle path. It releases the manager,
     * unchecks the box, shows the forced summary and closes the dialog.
     */
    private void onConnectingCancelled(CheckBoxPreference checkBoxSafeClick, DialogInterface dialogInterface, int i) {
        if (safeClickService != null) {
            safeClickService.release();
        }

        checkBoxSafeClick.setChecked(false);
        updateSafeClickConnected(true);
        dialogInterface.dismiss();
    }

    /**
     * Cancel handler for the add-new path. It takes the same steps as onConnectingCancelled, but
     * unchecks the box before releasing.
     */
    private void onNewSafeClickConnectingCancelled(CheckBoxPreference checkBoxSafeClick, DialogInterface dialogInterface, int i) {
        logger.trace("user pressed Cancel in connecting safeclick dialog");
        checkBoxSafeClick.setChecked(false);
        if (safeClickService != null) {
            safeClickService.release();
        }

        updateSafeClickConnected(true);
        dialogInterface.dismiss();
    }

    /**
     * Runs from the handler post in onSafeClickToggled and passes false, where the add-new path
     * passes true.
     */
    private void initializeSafeClick() {
        logger.trace("calling initializeSafeClickAndConnect");
        if (safeClickService != null) {
            safeClickService.initializeAndConnect(false);
        }
    }

    private boolean onPowerSaveModeSelected(final CheckBoxPreference powerSaveModeButton, Preference powerSaveModeStart, Preference powerSaveModeEnd, MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // setChecked receives which > 0, so only position 0 gives false. Choosing 1 resets both times to
        // 00:00, while choosing 2 keeps the stored times.
        powerSaveModeButton.setChecked(which > 0);

        if (which == 0) {
            settingsStore.putBoolean(getString(R.string.key_power_save), false);
            settingsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
            settingsStore.putBoolean(getString(R.string.key_power_save), false);
            powerSaveModeButton.setSummary(R.string.off);
        } else if (which == 1) {
            settingsStore.putBoolean(getString(R.string.key_power_save), true);
            powerSaveModeButton.setSummary(R.string.on);
            settingsStore.putInt(getString(R.string.key_power_save_start_hour), 0);
            settingsStore.putInt(getString(R.string.key_power_save_start_minute), 0);
            settingsStore.putInt(getString(R.string.key_power_save_stop_hour), 0);
            settingsStore.putInt(getString(R.string.key_power_save_stop_minute), 0);
            settingsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
        } else {
            settingsStore.putBoolean(getString(R.string.key_power_save), true);
            powerSaveModeButton.setSummary(R.string.on_with_time_interval);
            settingsStore.putBoolean(getString(R.string.key_power_save), true);
            settingsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
        }

        // The time entries are usable only in the interval mode, the same rule refreshPreferences
        // applies when binding.
        powerSaveModeStart.setEnabled(which > 1);
        powerSaveModeEnd.setEnabled(which > 1);

        // Every power save change, including the two time pickers, ends with
        // getPowerSaveManager().refresh().
        AppComponents.getInstance().getPowerSaveManager().refresh();
        return true;
    }

    /**
     * Mirror of onPowerSaveStopTimeSet for the start time. For example, hour 22 and minute 5 store
     * those two ints and show "22:05".
     */
    private void onPowerSaveStartTimeSet(Preference powerSaveModeStart, TimePicker timePicker, int hour, int minute) {
        settingsStore.putInt(getString(R.string.key_power_save_start_hour), hour);
        settingsStore.putInt(getString(R.string.key_power_save_start_minute), minute);
        String powerSaveModeTime = String.format("%02d:%02d", hour, minute);
        powerSaveModeStart.setSummary(powerSaveModeTime);
        AppComponents.getInstance().getPowerSaveManager().refresh();
    }

    /**
     * Custom callback for the {@link SettingsFragment}.
     */
    public interface SettingsCallback {
        /**
         * Called when the profile photo update is requested.
         */
        void onProfilePhotoRequested();

        /**
         * Called when the safe click setting state changes.
         */
        void onSafeClickStateUpdated();

        /**
         * Called when the drawer view is requested.
         *
         * @param drawerId the id of the drawer item to be shown.
         */
        void onNavigateToDrawerItem(int drawerId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.trace("onAttach");

        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);

        // The manager may be absent. The listener is added only when it is present, matching the
        // removeListener call in onDetach.
        safeClickService = AppComponents.getInstance().getSafeClickManager();
        if (safeClickService != null)
            safeClickService.addListener(this);
    }

    //SafeClick Manager

    @Override
    public void safeClickUpdateUI() {
        // Manager callbacks can arrive while the fragment is not added, so each one returns early
        // in that case.
        if (!isAdded()) {
            return;
        }

        updateSafeClickConnected(false);
    }

    @Override
    public void safeClickConnected(boolean before) {
        if (!isAdded()) {
            return;
        }

        // On success both the progress and the retry dialogs are closed and cleared, so a later
        // failure can build a fresh retry dialog.
        if (connectingDialog != null &&
                connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }

        if (tryAgainDialog != null &&
                tryAgainDialog.isShowing()) {
            tryAgainDialog.dismiss();
            tryAgainDialog = null;
        }

        updateSafeClickConnected(false);
    }

    @Override
    public void safeClickConnectionFailed(boolean before, SafeClickManager.ConnectionFailureReason reason) {
        if (!isAdded()) {
            return;
        }

        // When before is false, NoNeedReset and CanNotFoundToConnect only close the progress
        // dialog. Every other case goes to showTryAgainDialog, where NeedReset passes onlyDismiss
        // and gets no dialog. For example, before true with NoNeedReset shows the try-again
        // dialog, while before false with NeedReset only passes false to setChecked.
        if (!before && (reason == SafeClickManager.ConnectionFailureReason.NoNeedReset
                || reason == SafeClickManager.ConnectionFailureReason.CanNotFoundToConnect)) {
            if (connectingDialog != null &&
                    connectingDialog.isShowing())
                connectingDialog.dismiss();
        } else {
            showTryAgainDialog(before, reason ==
                    SafeClickManager.ConnectionFailureReason.NeedReset);
        }

        // The row is redrawn after either branch.
        updateSafeClickConnected(false);
    }

    /**
     * This manager event needs no change on this screen.
     */
    @Override
    public void safeClickDismissBeep() {

    }

    @Override
    public void safeClickNotConnection(boolean before) {
        if (!isAdded()) {
            return;
        }

        // Same split as safeClickConnectionFailed, but without a reason. When before is false only
        // the progress dialog closes. When before is true a retry is offered.
        if (!before) {
            if (connectingDialog != null &&
                    connectingDialog.isShowing())
                connectingDialog.dismiss();
        } else {
            showTryAgainDialog(before, false);
        }

        updateSafeClickConnected(false);
    }

    @Override
    public void safeClickCanNotFindAny(boolean before) {
        if (!isAdded()) {
            return;
        }

        // Always reaches showTryAgainDialog with a retry offered. Unlike the other failure
        // callbacks, it does not call updateSafeClickConnected here.
        showTryAgainDialog(before, false);
    }

    /**
     * Builds the label followed by the steps in parentheses, with zeros removed. For example,
     * "120" gives the label, then the short string, a comma and the long string, inside the
     * parentheses.
     */
    private String buildPatternSummary(String patternSrc, String pattern) {
        StringBuilder patternBuilder = new StringBuilder();
        patternBuilder.append(patternSrc);
        patternBuilder.append(" (");

        String innerPattern = pattern.replaceAll("0", "");
        final int len = innerPattern.length();
        for (int i = 0; i < len; i++) {
            // Any character other than 1 reads as long. Both callers pass only patterns made of 0,
            // 1 and 2, so after the zeros are removed that means 2.
            if (innerPattern.charAt(i) == '1') {
                patternBuilder.append(getString(R.string.short_str));
            } else {
                patternBuilder.append(getString(R.string.long_str));
            }

            // No separator is added after the last step.
            if (i != len - 1) {
                patternBuilder.append(", ");
            }
        }

        patternBuilder.append(")");
        return patternBuilder.toString();
    }
}
