/*
 * Holds the app behind a blocking screen while PermissionFlags.getPermissionProblems reports any
 * bit: expired version, denied permissions, background location, battery optimization,
 * notification-listener access or overlay permission. Each onResume rereads the bits, shows the
 * text and button for the highest-priority problem, and forwards to the main or login screen once
 * the bits are zero. The settings button fixes one problem at a time by requesting permissions,
 * opening a system screen or starting an update download whose progress arrives through the
 * ApkDownloader listener. Dialogs that permission results need after state is saved are deferred
 * through flags and shown on the next onResume.
 */
package com.obrazo.alarmnew.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.core.ApkDownloader;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.service.UpdateAppIntentService;

import app.dialog.ConfirmDialog;
import app.device.IntentUtils;
import app.device.PermissionFlags;
import app.device.PermissionUtils;

import java.io.File;
import java.util.ArrayList;

import se.sensec.personlarm.R;

/**
 * Acts as listener both for its ConfirmDialogs, which it matches by tag, and for ApkDownloader,
 * which it registers in onResume and removes in onPause.
 */
public class NotActiveAppActivity extends BaseAppCompatActivity implements ConfirmDialog.Listener,  ApkDownloader.ApkDownloadListener {
  private static final String CONFIRM_DIALOG_TAG = "CONFIRM_FRAGMENT_TAG";
  private static final String PERMANENTLY_PERMISSIONS_DENIED_DLG = "PERMANENTLY_PERMISSIONS_DENIED_DIALOG";
  private static final String KEY_UPDATE_APP_WAS_STARTED = "KEY_UPDATE_APP_WAS_STARTED";
  private static final String LOCATION_PERMISSION_DIALOG_TAG = "LOCATION_PERMISSION_DIALOG_TAG";
  private static final String IGNORING_BATTERY_OPTIMIZATION_IN_SETTINGS_DIALOG_TAG = "IGNORING_BATTERY_OPTIMIZATION_IN_SETTINGS_DIALOG_TAG";

  /**
   * May carry null. updateCaptionViews reads it only when EXTRA_IS_WIZARD is true.
   */
  private static final String EXTRA_CAPTION_TEXT = "EXTRA_CAPTION_TEXT";
  private static final String EXTRA_IS_WIZARD = "EXTRA_IS_WIZARD";

  // Bits returned by PermissionFlags.getPermissionProblems()
  private static final int APP_VERSION_EXPIRED_FLAG = 1;
  private static final int PERMISSIONS_DENIED_FLAG = 2;
  private static final int BATTERY_OPTIMIZATION_FLAG = 4;
  private static final int NOTIFICATION_LISTENER_FLAG = 8;
  private static final int OVERDRAW_PERMISSION_FLAG = 0x10;
  private static final int LOCATION_BACKGROUND_PERMISSION_FLAG = 0x20;

  /**
   * onRequestPermissionsResult uses each code to choose how a denial is handled. Codes it does not
   * know go to super.
   */
  private static final int UNIVERSE_REQUEST_CODE = 1;
  private static final int LOCATION_BACKGROUND_REQUEST_CODE = 2;
  private static final int LOCATION_REQUEST_CODE = 3;

  /**
   * Becomes true when the user starts an update and survives recreation through
   * KEY_UPDATE_APP_WAS_STARTED. onResume uses it to show progress again or install the downloaded
   * file.
   */
  private boolean updateStarted = false;
  private ProgressDialog progressDialog;

  private ApkDownloader updateManager;

  /**
   * Both flags are set when a permission result needs a dialog but state is already saved.
   * DialogFragment.show commits a fragment transaction, which is not allowed after
   * onSaveInstanceState, so onResume shows the dialog later.
   */
  private boolean pendingPermissionDialog;
  private boolean pendingLocationDialog;
  /**
   * Set in onSaveInstanceState and cleared only in onRestoreInstanceState.
   */
  private boolean stateSaved;

  /**
   * When logged in, the caption comes from the first set bit in the order expired, denied,
   * battery, notification, overdraw, background location, and wizard mode is off. For example,
   * bits 0x06 (denied plus battery) give the permission caption, and no bits give a null caption.
   * When logged out, the welcome caption is used and wizard mode stays on.
   */
  public static Intent createIntent(Context ctx) {
    int permissionProblems = PermissionFlags.getPermissionProblems(ctx);
    String actualCaption;
    boolean isWizard = true;

    if (AppComponents.getInstance().getLoginPresenter().isLoggedIn()) {
      if ((permissionProblems & APP_VERSION_EXPIRED_FLAG) == APP_VERSION_EXPIRED_FLAG) {
        actualCaption = ctx.getString(R.string.app_version_expired_text_caption_error);
      } else if ((permissionProblems & PERMISSIONS_DENIED_FLAG) == PERMISSIONS_DENIED_FLAG) {
        actualCaption = ctx.getString(R.string.permission_text_caption_error);
      } else if ((permissionProblems & BATTERY_OPTIMIZATION_FLAG) == BATTERY_OPTIMIZATION_FLAG) {
        actualCaption = ctx.getString(R.string.battery_optimization_text_caption_error);
      } else if ((permissionProblems & NOTIFICATION_LISTENER_FLAG) == NOTIFICATION_LISTENER_FLAG) {
        actualCaption = ctx.getString(R.string.notification_listener_text_caption_error);
      } else if ((permissionProblems & OVERDRAW_PERMISSION_FLAG) == OVERDRAW_PERMISSION_FLAG) {
        actualCaption = ctx.getString(R.string.overdraw_permission_text_caption_error);
      } else if ((permissionProblems & LOCATION_BACKGROUND_PERMISSION_FLAG) == LOCATION_BACKGROUND_PERMISSION_FLAG) {
        actualCaption = ctx.getString(R.string.background_location_permission_text_caption_error);
      } else {
        actualCaption = null;
      }
      isWizard = false;
    } else {
      actualCaption = ctx.getString(R.string.permission_or_battery_optimization_text_caption_welcome);
    }

    Intent i = new Intent(ctx, NotActiveAppActivity.class);
    i.putExtra(EXTRA_CAPTION_TEXT, actualCaption);
    i.putExtra(EXTRA_IS_WIZARD, isWizard);
    return i;
  }

  /**
   * Returns the wizard step number for the first problem found, in the order denied, background
   * location, battery, notification, overdraw, adjusted for API level. For example, the battery
   * bit gives step 3 on API 30 or later and step 2 below that. The expired bit is not checked, so
   * with only that bit set the result is 0.
   */
  private int getCurrentStep() {
    int permissionProblems = PermissionFlags.getPermissionProblems(this);

    if ((permissionProblems & PERMISSIONS_DENIED_FLAG) == PERMISSIONS_DENIED_FLAG) {
      return 1;
    }

    if ((permissionProblems & LOCATION_BACKGROUND_PERMISSION_FLAG) == LOCATION_BACKGROUND_PERMISSION_FLAG) {
      return 2;
    }

    if ((permissionProblems & BATTERY_OPTIMIZATION_FLAG) == BATTERY_OPTIMIZATION_FLAG) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return 3;
      }
      return 2;
    }

    if ((permissionProblems & NOTIFICATION_LISTENER_FLAG) == NOTIFICATION_LISTENER_FLAG) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return 3;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        return 1;
      }
      return 0;
    }

    if ((permissionProblems & OVERDRAW_PERMISSION_FLAG) == OVERDRAW_PERMISSION_FLAG) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return 4;
      }
      return 3;
    }

    return 0;
  }

  /**
   * Total wizard steps by API level: above Q gives 4, Q gives 3, O to P gives 2, M to N_MR1 gives
   * 3, Lollipop gives 1, older gives 0. On API 29, for example, the caption reads as step n of 3.
   */
  private int getTotalSteps() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      return 4;
    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      return 3;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return 2;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      return 3;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      return 1;
    } else {

      return 0;
    }
  }

  /**
   * finish() takes this screen off the back stack, so pressing back from the next screen does not
   * come back here.
   */
  private void goToNextScreen() {
    if (AppComponents.getInstance().getLoginPresenter().isLoggedIn()) {

      MainActivity.start(this);
    } else {

      LoginActivity.startLogin(this);
    }

    finish();
  }

  /**
   * FileProvider turns the path into a content URI under the authority made of the package name
   * plus ".fileProvider". The read-grant flag lets the installer open it. getUriForFile throws
   * IllegalArgumentException for a file outside the provider's configured paths.
   */
  private void installApk(String file) {
    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
    intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(file)),
      "application/vnd.android.package-archive");
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * updateStarted must be restored before onResume, which reads it to resume the update flow.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    updateManager = AppComponents.getInstance().getApkDownloader();

    if (savedInstanceState != null) {
      updateStarted = savedInstanceState.getBoolean(KEY_UPDATE_APP_WAS_STARTED, false);
    }

    // With no problems, the screen forwards at once and never inflates its layout.
    if (PermissionFlags.getPermissionProblems(this) == 0) {
      goToNextScreen();
    } else {

      setContentView(R.layout.activity_not_active_app);

      // The foreground service is started only for a logged-in user, while the screen still waits
      // on other problems.
      if (AppComponents.getInstance().getLoginPresenter().isLoggedIn()) {
        ObrazoForegroundService.startSelf(this);
      }
    }
  }

  /**
   * Removing the listener stops download callbacks from reaching a paused screen. The dialog is
   * dropped here, and onResume builds a new one if the temp file shows the download is still
   * running.
   */
  @Override
  protected void onPause() {
    super.onPause();

    updateManager.removeListener(this);

    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * The float is cut to an int for the dialog. For example, 42.9 shows as 42. Callbacks that
   * arrive with no dialog are ignored.
   */
  @Override
  public void onProgressChanged(float progressPercent) {
    if (progressDialog != null) progressDialog.setProgress((int) progressPercent);
  }

  /**
   * A null path means there is no file to install, so only the dialog is closed.
   */
  @Override
  public void onDownloadFinished(String apkPath) {
    if (progressDialog != null) progressDialog.dismiss();
    if (apkPath != null) {
      installApk(apkPath);
    }
  }

  /**
   * Cancelling any dialog does nothing; the screen stays as it is.
   */
  @Override
  public void onCancel(String tag) {

  }

  /**
   * Only grantResults[0] decides whether the request failed. An empty array, as from an
   * interrupted request, counts as a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    logger.trace("onRequestPermissionsResult, permissions size:" + permissions.length + ", grantResults size:" + grantResults.length);
    switch (requestCode) {
      case UNIVERSE_REQUEST_CODE: {
        if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
          // A permission with no rationale to show is treated as permanently denied, so the user
          // is sent to app settings instead of being asked again.
          for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
              if (!stateSaved) {
                showPermanentDeniedDialog();
              } else {
                pendingPermissionDialog = true;
              }
              // This break leaves only the loop, so at most one dialog is shown however many
              // permissions qualify.
              break;
            }
          }
        } else {
          // When the batch was granted but location is still missing, the location disclosure is
          // shown next so the user can grant it in a separate request.
          if (!PermissionUtils.hasLocationPermission(this)) {
            if (!stateSaved) {
              showLocationPermissionDialog();
            } else {
              pendingLocationDialog = true;
            }
          }
        }
        break;
      }
      case LOCATION_BACKGROUND_REQUEST_CODE: {
        if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
          // This request carries exactly one permission, so index 0 is the only entry; an
          // interrupted request comes back with none.
          if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            if (!stateSaved) {
              showPermanentDeniedDialog();
            } else {
              pendingPermissionDialog = true;
            }
          }
        }
        break;
      }
      // Handled like the first code, minus the location follow-up, since this request is the
      // location one.
      case LOCATION_REQUEST_CODE: {
        if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
          for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
              if (!stateSaved) {
                showPermanentDeniedDialog();
              } else {
                pendingPermissionDialog = true;
              }
              break;
            }
          }
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  /**
   * A restored instance has not saved state since it was created, so dialogs may be shown directly
   * again.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    stateSaved = false;
  }

  /**
   * The listener is registered again here because onPause removes it.
   */
  @Override
  protected void onResume() {
    super.onResume();

    updateManager.addListener(this);

    int permissionProblems = PermissionFlags.getPermissionProblems(this);
    boolean needUpdate = (permissionProblems & APP_VERSION_EXPIRED_FLAG) ==
      APP_VERSION_EXPIRED_FLAG;

    // A temp file that still exists means the download is in progress, so only the progress dialog
    // returns. If the final file exists instead, the download has finished and installation is
    // started.
    if (needUpdate && updateStarted && updateManager.getTempApkFile().exists()) {
      showProgressDialog();
    } else if (needUpdate && updateStarted && updateManager.getApkFile().exists()) {
      installApk(updateManager.getApkFile().getAbsolutePath());
    }

    // Problem bits are read again because the user may have fixed something in a system screen
    // while this one was paused.
    if (permissionProblems == 0) {
      goToNextScreen();
    } else {
      updateCaptionViews();
    }

    // Dialogs found by tag may be restored from a previous instance, so each is pointed at this
    // instance to deliver its confirm to the current screen.
    Fragment confirmDialog = getSupportFragmentManager().findFragmentByTag(CONFIRM_DIALOG_TAG);
    if (confirmDialog instanceof ConfirmDialog) {
      ((ConfirmDialog) confirmDialog).setListener(this);
    }

    Fragment permDeniedPermanentlyDialog = getSupportFragmentManager().findFragmentByTag(PERMANENTLY_PERMISSIONS_DENIED_DLG);
    if (permDeniedPermanentlyDialog instanceof ConfirmDialog) {
      ((ConfirmDialog) permDeniedPermanentlyDialog).setListener(this);
    }

    Fragment locationPermDialog = getSupportFragmentManager().findFragmentByTag(LOCATION_PERMISSION_DIALOG_TAG);
    if (locationPermDialog instanceof ConfirmDialog) {
      ((ConfirmDialog) locationPermDialog).setListener(this);
    }

    // Shows the dialogs deferred by onRequestPermissionsResult, each once, then clears its flag.
    if (pendingPermissionDialog) {
      showPermanentDeniedDialog();
      pendingPermissionDialog = false;
    }

    if (pendingLocationDialog) {
      showLocationPermissionDialog();
      pendingLocationDialog = false;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(KEY_UPDATE_APP_WAS_STARTED, updateStarted);
    // From here on, permission results defer their dialogs instead of showing them.
    stateSaved = true;
  }

  /**
   * The prompt is formatted with the app name. executePendingTransactions commits the show at
   * once, so findFragmentByTag can find the dialog right away.
   */
  private void showExitConfirm(View v) {
    ConfirmDialog dialog = ConfirmDialog.newInstance(CONFIRM_DIALOG_TAG, String.format(getString(R.string.permission_or_battery_optimization_confirm_exit), getString(R.string.app_name)), getString(R.string.yes), getString(R.string.cancel), true);
    dialog.setListener(this);
    dialog.show(getSupportFragmentManager(), CONFIRM_DIALOG_TAG);
    getSupportFragmentManager().executePendingTransactions();
  }

  /**
   * Uses the same priority as updateCaptionViews, so the button always fixes the problem its label
   * describes.
   */
  private void onSettingsClicked(View v) {
    int permissionProblems = PermissionFlags.getPermissionProblems(this);
    if ((permissionProblems & APP_VERSION_EXPIRED_FLAG) == APP_VERSION_EXPIRED_FLAG) {

      // Set before the download starts so that, if the screen is recreated, onResume knows to look
      // for the temp and final APK files.
      updateStarted = true;

      showProgressDialog();
      UpdateAppIntentService.startSelf(this);
    } else if ((permissionProblems & PERMISSIONS_DENIED_FLAG) == PERMISSIONS_DENIED_FLAG) {

      logger.trace("requestPermissions");
      final ArrayList<String> permissions = PermissionUtils.getDeniedPermissions(this);
      // Requests all denied permissions at once under one code. If none are denied but location is
      // missing, the disclosure dialog comes first, and its confirm makes the location request.
      if (!permissions.isEmpty()) {
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),
          UNIVERSE_REQUEST_CODE);
      } else {
        if (!PermissionUtils.hasLocationPermission(this)) {
          showLocationPermissionDialog();
        }
      }
    } else if ((permissionProblems & LOCATION_BACKGROUND_PERMISSION_FLAG) == LOCATION_BACKGROUND_PERMISSION_FLAG) {

      logger.trace("requestLocationBackgroundPermissions");

      // Background location is requested alone, which is why its result handler reads only index
      // 0.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
        LOCATION_BACKGROUND_REQUEST_CODE);
    } else if ((permissionProblems & BATTERY_OPTIMIZATION_FLAG) == BATTERY_OPTIMIZATION_FLAG) {

      requestIgnoreBatteryOptimization();
    } else if ((permissionProblems & NOTIFICATION_LISTENER_FLAG) == NOTIFICATION_LISTENER_FLAG) {

      openNotificationSettings();
    } else if ((permissionProblems & OVERDRAW_PERMISSION_FLAG) == OVERDRAW_PERMISSION_FLAG) {

      PermissionUtils.requestOverlayPermission(this);
    }
  }

  /**
   * Opens the notification-listener settings screen. The bit is checked again in onResume after
   * the user returns.
   */
  private void openNotificationSettings() {
    String action;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    } else {
      action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    }

    startActivity(new Intent(action));
  }

  /**
   * Asks the system to exempt this package from battery optimization. If no activity handles that
   * intent, the error is logged and a one-button dialog asks the user to do it manually.
   */
  @SuppressLint("BatteryLife")
  @TargetApi(Build.VERSION_CODES.M)
  private void requestIgnoreBatteryOptimization() {
    Intent intent = new Intent();
    String packageName = getPackageName();

    try {

      intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + packageName));
      startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      logger.logError("openBatterySettings exception: ", ex);

      ConfirmDialog dialog = ConfirmDialog.newInstance(IGNORING_BATTERY_OPTIMIZATION_IN_SETTINGS_DIALOG_TAG,
        getString(R.string.ignoring_battery_optimization_message_manually), false);
      dialog.show(getSupportFragmentManager(), IGNORING_BATTERY_OPTIMIZATION_IN_SETTINGS_DIALOG_TAG);
    }
  }

  /**
   * The Allow button reaches onConfirm, which makes the actual location permission request.
   */
  private void showLocationPermissionDialog() {
    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(LOCATION_PERMISSION_DIALOG_TAG,
      getString(R.string.location_permission_disclosure_title, getString(R.string.app_name)),
      getString(R.string.location_permission_disclosure_desc, getString(R.string.app_name)),
      getString(R.string.button_allow), getString(R.string.button_deny), true);
    confirmDialog.setListener(this);
    confirmDialog.show(getSupportFragmentManager(), LOCATION_PERMISSION_DIALOG_TAG);
  }

  /**
   * Confirming opens this app's system settings page, where a permanently denied permission can
   * still be granted.
   */
  private void showPermanentDeniedDialog() {
    ConfirmDialog dialog = ConfirmDialog.newInstance(PERMANENTLY_PERMISSIONS_DENIED_DLG, getString(R.string.permissions_permanently_denied_message), false);
    dialog.setListener(this);
    dialog.show(getSupportFragmentManager(), PERMANENTLY_PERMISSIONS_DENIED_DLG);
  }

  /**
   * Replaces any earlier reference. Progress values come from onProgressChanged.
   */
  private void showProgressDialog() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.show();
  }

  public static void start(Context ctx) {
    ctx.startActivity(createIntent(ctx));
  }

  /**
   * One branch per problem, in the same priority as onSettingsClicked. In wizard mode the caption
   * from the intent (the welcome) wins when it is not empty; otherwise each problem shows its own
   * caption, since the one the intent was made with may be fixed by now or come in another order.
   * Either caption is formatted with the app name as its only argument.
   */
  private void updateCaptionViews() {
    int permissionProblems = PermissionFlags.getPermissionProblems(this);

    boolean updateNeeded = (permissionProblems & APP_VERSION_EXPIRED_FLAG) ==
      APP_VERSION_EXPIRED_FLAG;

    // Click handlers are bound again on every refresh; each one reads the current problem bits
    // when tapped.
    findViewById(R.id.permission_button_exit).setOnClickListener(this::showExitConfirm);

    Button applySettingBtn = findViewById(R.id.permission_button_settings);
    applySettingBtn.setOnClickListener(this::onSettingsClicked);

    TextView caption = findViewById(R.id.permission_text_caption);
    TextView make_sure = findViewById(R.id.permission_text_make_sure);
    TextView please_click = findViewById(R.id.permission_text_please_click);
    TextView desc = findViewById(R.id.permission_text_description);

    // Outside wizard mode the intent caption is ignored and each branch uses its own string.
    // String.format ignores extra arguments, so a caption without a placeholder is shown
    // unchanged.
    String actualCaption = getIntent().getBooleanExtra(EXTRA_IS_WIZARD, false) ? getIntent().getStringExtra(EXTRA_CAPTION_TEXT) : null;
    boolean isWizard = getIntent().getBooleanExtra(EXTRA_IS_WIZARD, false);

    if (updateNeeded) {
      applySettingBtn.setText(R.string.update);

      please_click.setVisibility(View.GONE);
      desc.setVisibility(View.GONE);

      // The update branch has no step line, since getCurrentStep does not count the expired bit.
      actualCaption = String.format(TextUtils.isEmpty(actualCaption) ?
        getString(R.string.app_version_expired_text_caption_error) :
        actualCaption, getString(R.string.app_name));

      caption.setText(actualCaption);

      make_sure.setText(null);
    } else if ((permissionProblems & PERMISSIONS_DENIED_FLAG) == PERMISSIONS_DENIED_FLAG) {

      applySettingBtn.setText(R.string.permission_button_settings_text);

      please_click.setVisibility(View.VISIBLE);
      desc.setVisibility(View.VISIBLE);

      actualCaption = String.format(TextUtils.isEmpty(actualCaption) ?
        getString(R.string.permission_text_caption_error) :
        actualCaption, getString(R.string.app_name));

      // Adds a line such as step 1 of 4 (denied permissions on API 30 or later) under the caption.
      if (isWizard) {
        actualCaption += "\n";
        actualCaption += getString(R.string.step_n_of_m, getCurrentStep(), getTotalSteps());
      }

      caption.setText(actualCaption);

      make_sure.setText(String.format(getString(R.string.permission_text_make_sure), getString(R.string.app_name)));

      // Users flagged for migration from an older app see a different please-click text.
      boolean migrationNeeded = preferenceStore.getFlag(getString(R.string.key_migration_from_old_app_needed));
      if (migrationNeeded) {
        please_click.setText(R.string.permission_text_please_click_old_users);
      } else {
        please_click.setText(R.string.permission_text_please_click);
      }
    } else if ((permissionProblems & LOCATION_BACKGROUND_PERMISSION_FLAG) == LOCATION_BACKGROUND_PERMISSION_FLAG) {

      applySettingBtn.setText(R.string.background_location_permission_button_settings_text);

      please_click.setVisibility(View.GONE);
      desc.setVisibility(View.GONE);

      actualCaption = String.format(TextUtils.isEmpty(actualCaption) ?
        getString(R.string.background_location_permission_text_caption_error) :
        actualCaption, getString(R.string.app_name));

      if (isWizard) {
        actualCaption += "\n";
        actualCaption += getString(R.string.step_n_of_m, getCurrentStep(), getTotalSteps());
      }

      caption.setText(actualCaption);

      // getBackgroundPermissionOptionLabel returns the system's own label for the
      // allow-all-the-time choice, so the message names the exact option the user has to pick.
      make_sure.setText(getString(R.string.background_location_permission_message, getPackageManager().getBackgroundPermissionOptionLabel()));
    } else if ((permissionProblems & BATTERY_OPTIMIZATION_FLAG) == BATTERY_OPTIMIZATION_FLAG) {

      applySettingBtn.setText(R.string.battery_optimization_button_settings_text);

      please_click.setVisibility(View.GONE);
      desc.setVisibility(View.GONE);

      actualCaption = String.format(TextUtils.isEmpty(actualCaption) ?
        getString(R.string.battery_optimization_text_caption_error) :
        actualCaption, getString(R.string.app_name));

      if (isWizard) {
        actualCaption += "\n";
        actualCaption += getString(R.string.step_n_of_m, getCurrentStep(), getTotalSteps());
      }

      caption.setText(actualCaption);

      make_sure.setText(R.string.ignoring_battery_optimization_message);
    } else if ((permissionProblems & NOTIFICATION_LISTENER_FLAG) == NOTIFICATION_LISTENER_FLAG) {

      applySettingBtn.setText(R.string.notification_listener_button_settings_text);

      please_click.setVisibility(View.GONE);
      desc.setVisibility(View.GONE);

      actualCaption = String.format(TextUtils.isEmpty(actualCaption) ?
        getString(R.string.notification_listener_text_caption_error) :
        actualCaption, getString(R.string.app_name));

      if (isWizard) {
        actualCaption += "\n";
        actualCaption += getString(R.string.step_n_of_m, getCurrentStep(), getTotalSteps());
      }

      caption.setText(actualCaption);

      make_sure.setText(R.string.notification_listener_message);
    } else if ((permissionProblems & OVERDRAW_PERMISSION_FLAG) == OVERDRAW_PERMISSION_FLAG) {

      applySettingBtn.setText(R.string.overdraw_permission_button_settings_text);

      please_click.setVisibility(View.GONE);
      desc.setVisibility(View.GONE);

      actualCaption = String.format(TextUtils.isEmpty(actualCaption) ?
        getString(R.string.overdraw_permission_text_caption_error) :
        actualCaption, getString(R.string.app_name));

      if (isWizard) {
        actualCaption += "\n";
        actualCaption += getString(R.string.step_n_of_m, getCurrentStep(), getTotalSteps());
      }

      caption.setText(actualCaption);

      make_sure.setText(R.string.overdraw_permission_message);
    }
  }

  /**
   * Dispatches on the dialog tag. Tags not listed here, such as the battery-optimization notice,
   * have no effect.
   */
  @Override
  public void onConfirm(String tag) {
    if (TextUtils.equals(tag, CONFIRM_DIALOG_TAG)) {
      finish();

    } else if (TextUtils.equals(tag, PERMANENTLY_PERMISSIONS_DENIED_DLG)) {
      IntentUtils.openAppSettings(this);
    } else if (TextUtils.equals(tag, LOCATION_PERMISSION_DIALOG_TAG)) {
      // On API 29 background location can be requested together with foreground location. On other
      // levels only foreground location is requested here, and background location is a later step
      // with its own request code.
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
          LOCATION_REQUEST_CODE);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
          LOCATION_REQUEST_CODE);
      }
    }
  }
}
