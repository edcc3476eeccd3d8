/*
 * Lets the user pick a safety-timer length in hours and minutes, enter a message and start the
 * timer. The hours and minutes fields are the shared state: onCreate restores them from the saved
 * bundle or from settings, the pickers change them, and onSaveInstanceState saves them. When there
 * is no last location, or neither GPS nor network is enabled, a ConfirmDialog asks before
 * starting; otherwise onConfirm runs at once. onConfirm stores the choice, posts the last location
 * if there is one, and hands the end time and message to SafetyTimerController.
 */
package app.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.obrazo.alarmnew.core.AppComponents;

import alarm.controller.SafetyTimerController;
import app.location.LocationTracker;
import app.settings.PreferenceStore;
import app.dialog.ConfirmDialog;

import java.util.Calendar;
import java.util.Locale;

import se.sensec.personlarm.R;

public class SafetyTimerFragment extends LoggingFragment implements ConfirmDialog.Listener {

    private NumberPicker hoursPicker;

    private NumberPicker minutesPicker;

    private TextInputEditText messageInput;
    private Button startButton;
    private PreferenceStore settings;
    private long endTimestamp;
    private int hours;
    private int minutes;
    private SafetyTimerController alarmScheduler;
    private LocationTracker locationProvider;
    /**
     * Labels shown by the minute picker. The picker value is an index into this array, and each
     * label parses back to its minute count.
     */
    private String[] minuteLabels;

    private NumberPicker.OnValueChangeListener valueChangeListener = (picker, oldVal, newVal) -> onPickerChanged(picker, oldVal, newVal);

    /**
     * Keeps hours and minutes in step with the pickers. A new hour rebuilds the minute labels and
     * reads minutes from the label at the current index; a minute change reads the label at the
     * new index. For example, with hour 0 the labels run from 01 to 59, so index 4 gives 5
     * minutes.
     */
    private void onPickerChanged(NumberPicker picker, int oldVal, int newVal) {

        if (picker == hoursPicker) {
            hours = hoursPicker.getValue();
            updateMinuteValues(hours);
            minutes = Integer.valueOf(minuteLabels[minutesPicker.getValue()]);
        } else if (picker == minutesPicker){
            minutes = Integer.valueOf(minuteLabels[newVal]);
        }

        updateMinuteValues(hours);
    }

    /**
     * On the Done action, hides the keyboard and reports the event as handled; any other action
     * passes through.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            handled = true;
        }
        return handled;
    }

    /**
     * When there is no last location, or neither GPS nor network is enabled, the user must confirm
     * through the dialog; otherwise the timer starts directly through onConfirm with the same tag.
     */
    private void onStartClicked(View view) {
        logger.trace("SafetySetTimerFragment press button start timer");

        Location lastLocation = locationProvider.getLastLocation();
        String confirmationTitle = null;

        if (lastLocation == null || (!locationProvider.isGpsEnabled() && !locationProvider.isNetworkEnabled())) {
            confirmationTitle = getString(R.string.safety_timer_location_permissions);
        }

        if (confirmationTitle != null) {
            ConfirmDialog dialog = ConfirmDialog.newInstance("WARNING_LOCATION_DIALOG_TAG", confirmationTitle, getString(R.string.safety_button_start), getString(R.string.cancel), true);
            dialog.setListener(this);
            dialog.show(getActivity().getSupportFragmentManager(), "WARNING_LOCATION_DIALOG_TAG");
        } else {
            onConfirm("WARNING_LOCATION_DIALOG_TAG");
        }

    }

    public static SafetyTimerFragment newInstance() {
        return new SafetyTimerFragment();
    }

    /**
     * Rebuilds the minute labels for the given hour: 01 to 59 for hour 0, only 00 for hour 24, and
     * 00 to 59 otherwise, so the total stays between 1 minute and 24 hours. Displayed values are
     * cleared before the range changes. The picker then moves to the label equal to the previous
     * minutes, or to index 0 if there is none. On the first call minuteLabels is null, so oldValue
     * stays -1 and index 0 is used. For example, minutes 0 with hour 0 finds no 00 and lands on
     * 01.
     */
    private void updateMinuteValues(int hours) {

        int oldValue = -1;

        if (minuteLabels != null) {
            oldValue = minutes;
        }

        if (hours == 0) {
            minuteLabels = new String[59];

            for (int i = 1; i <= minuteLabels.length; i += 1) {
                minuteLabels[i - 1] = String.format(Locale.getDefault(), "%02d", i);
            }
        } else if (hours == 24) {
            minuteLabels = new String[1];

            minuteLabels[0] = "00";
        } else {
            minuteLabels = new String[60];

            for (int i = 0; i < minuteLabels.length; i += 1) {
                minuteLabels[i] = String.format(Locale.getDefault(), "%02d", i);
            }
        }

        if (oldValue >= 0) {

            minutesPicker.setDisplayedValues(null);
            minutesPicker.setMinValue(0);
            minutesPicker.setMaxValue(minuteLabels.length - 1);

            boolean found = false;
            if (oldValue >= 0) {
                Log.d("TEST", "oldValue:" + oldValue + ",hours:" + hours + ",minutes:" + minutes + ",numberPickerMinutes.getValue():" + minutesPicker.getValue() + ",minutesPickerValues.length:" + minuteLabels.length);

                for (int m = 0; m <= minuteLabels.length - 1; m += 1) {
                    int minuteValue = Integer.valueOf(minuteLabels[m]);

                    if (minuteValue == oldValue) {
                        Log.d("TEST", "set number picker minutes value, index:" + m + ",oldValue:" + oldValue);
                        minutesPicker.setValue(m);
                        found = true;
                        break;
                    }
                }
            }

            if (found == false) {
                minutesPicker.setValue(0);
            }
        } else {
            minutesPicker.setValue(0);
            minutesPicker.setDisplayedValues(null);
            minutesPicker.setMinValue(0);
            minutesPicker.setMaxValue(minuteLabels.length - 1);
        }

        minutesPicker.setDisplayedValues(minuteLabels);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After recreation, hours and minutes come from the saved bundle; otherwise they come from
        // settings. A stored hour below zero, including the -1 default when nothing is stored,
        // falls back to 1 hour 0 minutes.
        super.onCreate(savedInstanceState);

        logger.trace("SafetySetTimerFragment onCreate");

        AppComponents components = AppComponents.getInstance();

        settings = components.getSettings();
        alarmScheduler = components.getSafetyTimerController();
        locationProvider = components.getLocationTracker();

        if (savedInstanceState != null) {
            hours = savedInstanceState.getInt("key_hours");
            minutes = savedInstanceState.getInt("key_minutes");
        } else {
            hours = settings.getInt("SAFETY_TIMER_HOURS", -1);
            minutes = settings.getInt("SAFETY_TIMER_MINUTES", -1);

            if (hours < 0) {
                hours = 1;
                minutes = 0;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("SafetySetTimerFragment onCreateView");

        final View rootView = inflater.inflate(R.layout.fragment_safety_set_timer, container, false);
        messageInput = rootView.findViewById(R.id.editTextMessage);
        startButton = rootView.findViewById(R.id.buttonStartTimer);

        hoursPicker = rootView.findViewById(R.id.numberPickerHours);

        // Hours run from 0 to 24 with two-digit labels, and the 25-slot label array matches that
        // range exactly.
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(24);

        hoursPicker.setValue(hours);

        String[] hoursPickerValues = new String[25];

        for (int h = hoursPicker.getMinValue(); h <= hoursPicker.getMaxValue(); h += 1) {
            hoursPickerValues[h] = String.format(Locale.getDefault(), "%02d", h);
        }

        hoursPicker.setDisplayedValues(hoursPickerValues);

        minutesPicker = rootView.findViewById(R.id.numberPickerMinutes);

        updateMinuteValues(hours);

        messageInput.setOnEditorActionListener((textView, actionId, event) -> onEditorAction(textView, actionId, event));

        minutesPicker.setOnValueChangedListener(valueChangeListener);
        hoursPicker.setOnValueChangedListener(valueChangeListener);

        startButton.setOnClickListener(view -> onStartClicked(view));

        // Only a fresh start fills the message from settings.
        if (savedInstanceState == null) {
            messageInput.setText(settings.getString("SAFETY_TIMER_MESSAGE"));
        }

        updateMinuteValues(hours);

        // Constructed only for its effect on the view; the instance is not kept
        new ReminderSwitches(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("SafetySetTimerFragment onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();

        logger.trace("SafetySetTimerFragment onPause");

        if (getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.trace("SafetySetTimerFragment onResume");
        logger.trace("onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        logger.trace("SafetySetTimerFragment onSaveInstanceState");

        outState.putInt("key_hours", hours);
        outState.putInt("key_minutes", minutes);
    }

    /**
     * The confirmation dialog is found by tag and given this fragment as its listener again,
     * because the dialog can be restored apart from this instance. onStop removes the listener
     * while the fragment is stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("WARNING_LOCATION_DIALOG_TAG");

        if (dialog != null) {
            ((ConfirmDialog) dialog).setListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("WARNING_LOCATION_DIALOG_TAG");

        if (dialog != null) {
            ((ConfirmDialog) dialog).setListener(null);
        }
    }

    /**
     * Acts only for the location-warning tag. The end time is now plus the chosen hours and
     * minutes, in epoch milliseconds. Hours, minutes and message are stored, so a fresh start
     * reloads them in onCreate and onCreateView. The last location is posted if it is known, and
     * the controller gets the end time and the message.
     */
    @Override
    public void onConfirm(String tag) {
        if (TextUtils.equals(tag, "WARNING_LOCATION_DIALOG_TAG")){
            logger.trace("onMessageDialogPositive location - start timer");
            String message = messageInput.getText().toString();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, hours);
            calendar.add(Calendar.MINUTE, minutes);
            endTimestamp = calendar.getTime().getTime();

            settings.putLong("SAFETY_TIMER_TIMESTAMP", endTimestamp);
            settings.putInt("SAFETY_TIMER_HOURS", hours);
            settings.putInt("SAFETY_TIMER_MINUTES", minutes);
            settings.putString("SAFETY_TIMER_MESSAGE", messageInput.getText().toString());

            Location lastLocation = locationProvider.getLastLocation();

            if (lastLocation != null) {
                AppComponents.getInstance().getBeaconSyncTask().postLocation(lastLocation);
            }

            alarmScheduler.setTimer(endTimestamp, message);
        }
    }

    /**
     * Cancelling the dialog leaves the timer unset.
     */
    @Override
    public void onCancel(String tag) {

    }
}
