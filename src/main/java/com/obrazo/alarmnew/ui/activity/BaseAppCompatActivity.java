/*
 * Base activity that gives subclasses a shared preference store, a logger named per class, and
 * helpers that show or hide a tagged progress dialog and tagged message dialogs through the
 * support fragment manager. While resumed it listens for pushes and turns two push commands into
 * error dialogs. When a confirmed error code matches one of four string resources, it finishes and
 * opens the login screen. The logger is created in onCreate, so every helper and lifecycle method
 * that logs needs onCreate to have run first.
 */
package com.obrazo.alarmnew.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.dialog.ErrorReportDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.logging.LogWrapper;
import app.settings.PreferenceStore;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.gcm.ObrazoGcmListenerService;
import com.obrazo.alarmnew.model.Push;
import com.obrazo.alarmnew.model.response.ErrorResponse;

import se.sensec.personlarm.R;

/**
 * Serves as the listener for the message dialogs it creates and for the push service; each
 * lifecycle override logs its own name after calling super.
 */
public class BaseAppCompatActivity extends androidx.appcompat.app.AppCompatActivity implements ErrorReportDialogFragment.ErrorReportListener, ObrazoGcmListenerService.PushListener {

    /**
     * Read once from the app-wide component singleton when the activity object is built, before
     * onCreate runs.
     */
    protected final PreferenceStore preferenceStore = AppComponents.getInstance().getSettings();
    /**
     * Null until onCreate assigns a logger named after the concrete subclass.
     */
    protected LogWrapper logger;

    /**
     * Dismisses the dialog under the given tag, if there is one, and runs pending transactions so
     * the tag is free at once; showDialog relies on this before it adds a new dialog.
     */
    protected void dismissDialog(String tag) {
        androidx.fragment.app.DialogFragment prev = (ErrorReportDialogFragment)getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            // Allowing state loss lets this run even after the activity state has been saved,
            // where a plain dismiss would throw.
            prev.dismissAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Does nothing once the activity is finishing; any exception from the fragment work is logged
     * and swallowed, so callers need no handling.
     */
    protected void hideProgress() {
        logger.trace("hideProgress");
        try {
            if (!this.isFinishing()) {
                androidx.fragment.app.DialogFragment prev =
                        (ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("PROGRESS_FRAGMENT_TAG");
                if (prev != null) {
                    prev.dismissAllowingStateLoss();
                    // Flushing here means a showProgress call right after this finds no dialog
                    // under the tag and can show a new one.
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        } catch (Exception e) {
            logger.logError("exception in during of hiding progress, ex:", e);
            e.printStackTrace();
        }
    }

    /**
     * Shows a message dialog under dialogTag with this activity as its listener. If a dialog under
     * the tag already shows the same message, nothing changes; otherwise the old one is replaced.
     * For example, two pushes asking for the same message leave a single dialog, while a different
     * message replaces it.
     */
    protected void showDialog(String message, String dialogTag, boolean cancellable) {
        androidx.fragment.app.DialogFragment prev = (ErrorReportDialogFragment)getSupportFragmentManager().findFragmentByTag(dialogTag);
        // Skip if the same message is already shown under this tag
        if (prev != null && ((ErrorReportDialogFragment)prev).hasSameArguments(null, null, message, null)) {
            return;
        }
        dismissDialog(dialogTag);
        ErrorReportDialogFragment dialog =
                ErrorReportDialogFragment.newInstance(null, null, message, null, cancellable);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), dialogTag);
        // Committing now makes the new dialog findable by tag, so the next call's duplicate check
        // can see it.
        getSupportFragmentManager().executePendingTransactions();
    }

    protected void showErrorDialog(String message, boolean cancellable) {
        showDialog(message, "ERROR_FRAGMENT_TAG", cancellable);
    }

    /**
     * Shows at most one progress dialog: the tag lookup skips the show when one exists, and
     * flushing the transaction makes a second immediate call see it.
     */
    protected void showProgress() {
        logger.trace("showProgress");
        try {
            if (!this.isFinishing()) {
                if (getSupportFragmentManager().findFragmentByTag("PROGRESS_FRAGMENT_TAG") == null) {
                    ProgressDialogFragment.newInstance().show(getSupportFragmentManager(),"PROGRESS_FRAGMENT_TAG");
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        } catch (Exception e) {
            logger.logError("exception in during of showing progress, ex:", e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        logger.trace("onResumeFragments");
    }

    @Override
    public void onPush(Push push) {
        if (TextUtils.equals(push.getCommand().toLowerCase(),
                "loggedinonotherdevice".toLowerCase())) {
            showErrorDialog(getString(R.string.message_logged_in_on_other_device), true);
        } else if (TextUtils.equals(push.getCommand().toLowerCase(),
                "accountrevoked".toLowerCase())) {
            showErrorDialog(getString(R.string.message_account_revoked), true);
        }
    }

    @Override
    public void onToken(String token) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        logger.trace("onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = LogWrapper.forClass(getClass());
        logger.trace("onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("onDestroy");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.trace("onLowMemory");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.trace("onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.trace("onPause");
        // Paired with the registration in onResume, so pushes reach this activity only between
        // onResume and onPause.
        AppComponents.getInstance().removePushListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        logger.trace("onPostResume");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.trace("onResume");
        AppComponents.getInstance().addPushListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.trace("onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.trace("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.trace("onStop");
    }

    @Override
    public void onErrorConfirmed(String tag, String code, ErrorResponse error) {
        if (TextUtils.equals(code, getString(R.string.UserNotRegistered)) ||
                TextUtils.equals(code, getString(R.string.error_subscription_canceled)) ||
                TextUtils.equals(code, getString(R.string.message_logged_in_on_other_device)) ||
                TextUtils.equals(code, getString(R.string.message_account_revoked))) {

            finish();
            // Runs after finish() and still uses this activity as the context for the launch.
            LoginActivity.startLogin(BaseAppCompatActivity.this);
        }
    }
}
