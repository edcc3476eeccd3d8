/*
 * Shows a square button over the lock screen that raises an alarm when it is held long enough.
 * Touching down starts a one-shot timer, LOCKSCREEN_ALARMTIME or 1700 ms by default, that triggers
 * the alarm, and releasing the button first cancels the timer and closes the screen. Without any
 * touch, a second timer closes the screen after 10 s. Motorola devices get a different release
 * rule: after a long click, release leaves the screen open and the next touch-down closes it.
 */
package com.obrazo.alarmnew.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.obrazo.alarmnew.core.AppComponents;

import alarm.controller.AlarmController;
import app.settings.PreferenceStore;

import java.util.Timer;
import java.util.TimerTask;

import se.sensec.personlarm.R;

public class ObrazoLockActivity extends BaseActivity {

  /**
   * Volatile because both the UI thread and the timer thread read it and set it to null.
   */
  private volatile Timer pressTimer = null;
  private TimerTask pressTask = null;
  private TimerTask closeTask;
  /**
   * Created once per instance, and Timer.cancel is permanent, so after the first touch the 10 s
   * auto-close cannot be scheduled again.
   */
  private Timer closeTimer;
  private boolean longPressOccurred = false;
  private Button activatorButton;
  private String manufacturer;
  private boolean isMotorola = false;
  /**
   * Set in onCreate and onResume. onPause turns the difference into elapsed milliseconds.
   */
  private Long startTime;
  private PreferenceStore settings;

  public ObrazoLockActivity() {
    closeTimer = new Timer("closeTimer");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    settings = AppComponents.getInstance().getSettings();

    startTime = System.nanoTime();

    // Lets the window appear over the keyguard.
    ObrazoLockActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    setContentView(R.layout.activity_obrazo_lock);
    activatorButton = findViewById(R.id.screenactivatorbutton);
    manufacturer = Build.MANUFACTURER;
    if (manufacturer.toUpperCase().equals("MOTOROLA"))
      isMotorola = true;

    ViewGroup.LayoutParams buttonParams = activatorButton.getLayoutParams();
    // Width and height are both set to the display width, which makes the button a square as wide
    // as the screen.
    buttonParams.width = getWindowManager().getDefaultDisplay().getWidth();
    buttonParams.height = getWindowManager().getDefaultDisplay().getWidth();

    activatorButton.setLayoutParams(buttonParams);

    this.activatorButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        logger.trace("event action:" + event.getAction() + ",longPressOccured:" + longPressOccurred);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

          // On Motorola, a long click means the earlier release was ignored, so this second
          // touch-down closes the screen.
          if (isMotorola && longPressOccurred) {
            if (pressTimer != null) {
              pressTimer.cancel();
              pressTimer = null;
            }
            closeTimer.cancel();
            activatorButton.setBackgroundResource(R.drawable.obrazo);
            Log.w("touchwiz", "timeout of lockscreen! calling finish() ...2");
            finish();
          }
          longPressOccurred = false;
          closeTimer.cancel();
          activatorButton.setBackgroundResource(R.drawable.obrazo_inv);

          // Only one press timer exists at a time; a second touch-down while one is pending does
          // not restart the delay.
          if (pressTimer == null) {
            pressTimer = new Timer("Press down timer");
            pressTask = null;
            pressTask = new TimerTask() {
              @Override
              public void run() {
                logger.trace("pressDownTimerTask run");
                triggerAlarm();
                Timer timer = pressTimer;
                if (timer != null) {
                  timer.cancel();
                  pressTimer = null;
                }
                if (isMotorola && longPressOccurred) {
                  closeTimer.cancel();
                  Log.w("touchwiz", "timeout of lockscreen! calling finish() ...3");
                  finish();
                }

              }
            };
            pressTimer.schedule(pressTask, settings.getLongOrDefault("LOCKSCREEN_ALARMTIME", 1700L));
          }

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

          // A release on any other device, or on Motorola before a long click, cancels the pending
          // alarm and closes the screen.
          if (!isMotorola || !longPressOccurred) {
            // Read once: the timer thread may clear the field between the check and the call.
            Timer timer = pressTimer;
            if (timer != null) {
              timer.cancel();
              pressTimer = null;
            }
            closeTimer.cancel();
            activatorButton.setBackgroundResource(R.drawable.obrazo);
            Log.w("touchwiz", "timeout of lockscreen! calling finish() ...4");
            finish();
          }
        }
        // Returning false lets the button keep handling the touch, so the long-click listener
        // below still fires.
        return false;
      }
    });
    this.activatorButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        logger.trace("onLongClick is happened");
        // Used only by the Motorola paths; onResume resets it.
        longPressOccurred = true;
        return true;
      }
    });
    closeTask = new TimerTask() {
      @Override
      public void run() {
        logger.trace("closeTask is happened");
        Log.w("touchwiz", "timeout of lockscreen! calling finish() ...5");
        finish();
      }
    };

    closeTimer.schedule(closeTask, 10000);
  }

  /**
   * Brings up the main screen and then triggers the alarm, tagged as coming from the lock screen.
   * It is called from the press timer's thread.
   */
  private void triggerAlarm() {

    logger.trace("sendAlarmActivationIntent");
    MainActivity.start(ObrazoLockActivity.this);

    AppComponents.getInstance().getAlarmController().triggerAlarmFromSource(AlarmController.AlarmSource.AlarmSourceLockScreen);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true marks the power key as handled, so super.onKeyDown does not process it.
    if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
      //this is power down case
      Log.e("sosbutton", "KEYCODE_POWER!!!");
      logger.trace("keycode power is pressed");
      return true; //cancel the event
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancelling here keeps a hold that is still pending from raising an alarm after the screen
    // loses focus.
    if (pressTimer != null) {
      pressTimer.cancel();
      pressTimer = null;
    }

    long currentTime = System.nanoTime();
    // Nanoseconds divided by 1,000,000 gives milliseconds. For example, 2,500,000,000 ns gives
    // 2500.
    long timeDiff = (currentTime - startTime) / 1000000;
    Log.e("sosbutton", "timeDiff: " + timeDiff + ",startTime:" + startTime);
    logger.trace("timeDiff in onPause:" + timeDiff);

  }

  @Override
  public void onResume() {
    super.onResume();
    // Restores the normal image and clears the long-click flag, so each resume starts from an
    // untouched state.
    activatorButton.setBackgroundResource(R.drawable.obrazo);
    longPressOccurred = false;

    startTime = System.nanoTime();
  }
}
