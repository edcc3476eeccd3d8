package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import org.joda.time.b_2;

import se.sensec.personlarm.R;

public class SafetyTimerFragment2 extends LoggingFragment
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
		logger.log("cancelDelayedAlarm,show Dialog");
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder
				.y(R.string.enter_access_code)
				.B(ContextCompat.getColor(getActivity(), R.color.accent))
				.h(ContextCompat.getColor(getActivity(), R.color.accent))
				.o(130);
		// Focuses the input field and raises the keyboard, so the code can be typed straight away.
		builder.m(null, null, (dialog, input) -> focusAndShowKeyboard(dialog, input));
		builder.u(android.R.string.ok);
		builder.s(android.R.string.cancel);
		builder.d(false);
		builder.a(false);
		builder.c(new MaterialDialog.ButtonCallback() {
			@Override
			public void a(MaterialDialog dialog) {
				super.a(dialog);
				logger.log("cancelDelayedAlarm,dialog negative button");
				dialog.dismiss();
			}

			@Override
			public void c(MaterialDialog dialog) {
				// Validate if correct accesscode
				String accessCode = settings.getStringOrDefault("accesscode", "NOTVALID");
				String enteredAccessCode = dialog.g().getText().toString();
				if (accessCode.equals(enteredAccessCode))
				{
					logger.log("cancelDelayedAlarm action");
					AppComponents.getInstance().getSyncManager().cancelDelayedAlarm();
					dialog.dismiss();
				} else
				{
					dialog.m(R.string.WrongPin);
					logger.log("cancelDelayedAlarm,dialog - WrongPin");
				}

			}
		});
		builder.x();

	}

	private void focusAndShowKeyboard(MaterialDialog dialog, CharSequence input) {
		dialog.g().requestFocus();
		InputMethodManager imm = (InputMethodManager) B1().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(dialog.g(), InputMethodManager.SHOW_IMPLICIT);
	}

	public static SafetyTimerFragment2 newInstance()
	{

		return new SafetyTimerFragment2();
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

		logger.log("SafetyTimerFragment updateUI");
		absoluteTimeText.setText(AppUtils.formatTime(z(), deadline));


		org.joda.time.t.d_2 now = b_2.M(org.joda.time.f_2.b);
		long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(deadline - now.e());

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
			AppComponents.getInstance().getSyncManager().onSafetyTimerExpired();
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
		logger.log("SafetyTimerFragment onCreate");

		settings = AppComponents.getInstance().getSettings();
		// The deadline is read once per creation, so a deadline changed while the fragment lives
		// is not picked up.
		deadline = settings.getLong("SAFETY_TIMER_TIMESTAMP");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger.log("SafetyTimerFragment onCreateView");
		View root = inflater.inflate(R.layout.fragment_safety_timer, container, false);
		countdownText = root.findViewById(R.id.textViewCountDownTime);
		absoluteTimeText = root.findViewById(R.id.textViewAbsoluteTime);

		Button cancelTimerButton = root.findViewById(R.id.buttonCancelTimer);
		cancelTimerButton.setEnabled(true);
		cancelTimerButton.setClickable(true);
		cancelTimerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.log("SafetyTimerFragment press on button cancel");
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
		logger.log("SafetyTimerFragment onDestroy");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		logger.log("SafetyTimerFragment onPause");

		// onResume always builds a fresh timer, so this one is stopped and dropped to keep it from
		// updating views while paused.
		countDownTimer.cancel();
		countDownTimer = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		logger.log("SafetyTimerFragment onResume");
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
		logger.log("SafetyTimerFragment onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		logger.log("SafetyTimerFragment onViewCreated");
		// Fills in both times right away instead of waiting for the first tick.
		updateUi();
	}


}
