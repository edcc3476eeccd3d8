package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import com.obrazo.alarmnew.core.AppComponents;

import app.device.AppUtils;
import app.settings.PreferenceStore;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import se.sensec.personlarm.R;

public class SafetyTimerCountdownFragment extends LoggingFragment
{


	private TextView absoluteTimeText;
	private TextView countdownText;
	private long deadline;
	private CountDownTimer countDownTimer;
	private boolean timerExpired;
	private PreferenceStore settings;

	/**
	 * Only an entry equal to the stored "accesscode" setting cancels the delayed alarm. If no code
	 * is stored, the entry is compared with the default "NOTVALID" instead.
	 */
	private void showCancelDialog()
	{
		logger.trace("cancelDelayedAlarm,show Dialog");
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder
				.title(R.string.enter_access_code)
				.widgetColor(ContextCompat.getColor(getActivity(), R.color.accent))
				.contentColor(ContextCompat.getColor(getActivity(), R.color.accent))
				.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Focuses the input field and raises the keyboard, so the code can be typed straight away.
		builder.input(null, null, (dialog, input) -> focusAndShowKeyboard(dialog, input));
		builder.positiveText(android.R.string.ok);
		builder.negativeText(android.R.string.cancel);
		builder.cancelable(false);
		builder.autoDismiss(false);
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
				logger.trace("cancelDelayedAlarm,dialog negative button");
				dialog.dismiss();
			}

			@Override
			public void onPositive(MaterialDialog dialog) {
				// Validate if correct accesscode
				String accessCode = settings.getStringOrDefault("accesscode", "NOTVALID");
				String enteredAccessCode = dialog.getInputEditText().getText().toString();
				if (accessCode.equals(enteredAccessCode))
				{
					logger.trace("cancelDelayedAlarm action");
					AppComponents.getInstance().getSafetyTimerController().clearTimer();
					dialog.dismiss();
				} else
				{
					dialog.setContent(R.string.WrongPin);
					logger.trace("cancelDelayedAlarm,dialog - WrongPin");
				}

			}
		});
		builder.show();

	}

	private void focusAndShowKeyboard(MaterialDialog dialog, CharSequence input) {
		dialog.getInputEditText().requestFocus();
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(dialog.getInputEditText(), InputMethodManager.SHOW_IMPLICIT);
	}

	public static SafetyTimerCountdownFragment newInstance()
	{

		return new SafetyTimerCountdownFragment();
	}

	/**
	 * Splits the time left into hours, minutes and seconds, so 3725 s shows as 01:02:05. In the
	 * last five minutes (300 s or less) the text uses the alert colour.
	 */
	private void updateUi()
	{
		// Once expiry has been handled, later ticks and onFinish must not report it again.
		if (timerExpired)
			return;

		logger.trace("SafetyTimerFragment updateUI");
		absoluteTimeText.setText(AppUtils.formatTime(getContext(), deadline));


		org.joda.time.base.BaseDateTime now = DateTime.now(org.joda.time.DateTimeZone.UTC);
		long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(deadline - now.getMillis());

		long HH = totalSeconds / 3600;
		long seconds = totalSeconds - HH * 3600;
		long mm = seconds / 60;

		seconds = seconds - mm * 60;
		countdownText.setText(String.format("%02d:%02d:%02d", HH, mm, seconds));
		if (totalSeconds <= TimeUnit.MINUTES.toSeconds(5))
		{
			countdownText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
		} else
		{
			countdownText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
		}
		// Expiry clears the server flag, so later reminder switch changes stop pushing timer
		// updates. The sync manager is told only once.
		if (totalSeconds <= 0)
		{
			settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
			AppComponents.getInstance().getSafetyTimerController().showTriggeredAlert();
			timerExpired = true;
		}
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logger.trace("SafetyTimerFragment onCreate");

		settings = AppComponents.getInstance().getSettings();
		// The deadline is read once per creation, so a deadline changed while the fragment lives
		// is not picked up.
		deadline = settings.getLong("SAFETY_TIMER_TIMESTAMP");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger.trace("SafetyTimerFragment onCreateView");
		View root = inflater.inflate(R.layout.fragment_safety_timer, container, false);
		countdownText = root.findViewById(R.id.textViewCountDownTime);
		absoluteTimeText = root.findViewById(R.id.textViewAbsoluteTime);

		Button cancelTimerButton = root.findViewById(R.id.buttonCancelTimer);
		cancelTimerButton.setEnabled(true);
		cancelTimerButton.setClickable(true);
		cancelTimerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.trace("SafetyTimerFragment press on button cancel");
				showCancelDialog();
			}

		});
		new ReminderSwitches(root);
		return root;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		logger.trace("SafetyTimerFragment onDestroy");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		logger.trace("SafetyTimerFragment onPause");

		// onResume always builds a fresh timer, so this one is stopped and dropped to keep it from
		// updating views while paused.
		countDownTimer.cancel();
		countDownTimer = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		logger.trace("SafetyTimerFragment onResume");
		// Each resume starts a new one-second countdown from the stored deadline and allows expiry
		// to be handled again.
		timerExpired = false;
		countDownTimer = new CountDownTimer(deadline - System.currentTimeMillis(), 1000)
		{
			@Override
			public void onFinish()
			{
				updateUi();
			}

			@Override
			public void onTick(long millisUntilFinished)
			{
				updateUi();
			}
		};
		countDownTimer.start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		logger.trace("SafetyTimerFragment onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		logger.trace("SafetyTimerFragment onViewCreated");
		// Fills in both times right away instead of waiting for the first tick.
		updateUi();
	}


}
