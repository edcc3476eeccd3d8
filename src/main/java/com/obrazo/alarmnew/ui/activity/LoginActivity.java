/*
 * Shows the login screen and decides where to go once a user is logged in. onCreate either leaves
 * at once, because of permission problems or an already logged-in user in normal mode, or builds
 * the layout and adds the login fragment. The shared LoginPresenter runs the login, and this
 * activity listens to it only between onResume and onPause, re-reading its status on resume to
 * catch up on anything that happened while paused. In change-user mode, set by an intent extra,
 * success tells the foreground service to switch user and returns RESULT_OK to the caller instead
 * of opening the main screen.
 */
package com.obrazo.alarmnew.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import alarm.controller.EmptyCallback;
import alarm.controller.LoginPresenter;
import alarm.controller.OperationStatus;
import app.dialog.ErrorReportDialogFragment;
import app.fragment.LoginFragment;
import app.device.AppUtils;
import app.device.PermissionFlags;

import se.sensec.personlarm.R;

public class LoginActivity extends BaseAppCompatActivity implements ErrorReportDialogFragment.ErrorReportListener {

    /**
     * The extra key is prefixed with this class's package name.
     */
    private static final String EXTRA_CHANGE_USER = LoginActivity.class.getPackage().getName() + ".CHANGE_USER";

    /**
     * SINGLE_TOP reuses an instance already on top and sends it to onNewIntent, and
     * REORDER_TO_FRONT brings an existing instance forward in its task.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * The caller is finished after the inactive-app screen starts, so going back does not return
     * to it.
     */
    public static void finishForInactiveApp(Activity activity) {
        NotActiveAppActivity.start(activity);
        activity.finish();
    }

    public static void startLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Request code 200 identifies this result; the caller gets RESULT_OK only after a successful
     * login, set in navigateAfterLogin.
     */
    public static void startChangeUser(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(EXTRA_CHANGE_USER, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activity.startActivityForResult(intent, 200);
    }

    private LoginPresenter loginController;
    /**
     * Read from the start intent once in onCreate; it stays false for plain logins.
     */
    private boolean changeUser = false;
    /**
     * Snapshot taken in onPause and used in onResume to tell whether a success arrived while the
     * activity was paused.
     */
    private boolean loginInProgressAtPause = false;

    /**
     * finish runs in both branches, so this activity never stays open after a successful login.
     */
    private void navigateAfterLogin() {
        if (!changeUser) {
            MainActivity.start(this);
        } else {
            ObrazoForegroundService.startSelf(this, ObrazoForegroundService.ACTION_CHANGE_USER);
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginController = AppComponents.getInstance().getLoginPresenter();

        // Any nonzero result counts as a problem, and the return skips all further setup.
        if (PermissionFlags.getPermissionProblems(this) != 0) {
            finishForInactiveApp(this);
            return;
        }

        if (getIntent() != null) {
            changeUser = getIntent().getBooleanExtra(EXTRA_CHANGE_USER, false);
        }

        // A logged-in user skips the form unless a user change was requested; the return skips
        // layout setup because the activity is finishing.
        if (!changeUser && loginController.isLoggedIn()) {
            navigateAfterLogin();
            return;
        }

        AppUtils.setupWindow(this);

        getWindow().setBackgroundDrawableResource(R.drawable.background_login);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (changeUser) {
            // Change-user mode shows an up arrow so the user can cancel; onOptionsItemSelected
            // sends it to onBackPressed.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        // Looking up the fragment by tag first avoids adding a second copy when the activity is
        // recreated and the fragment manager has restored the earlier one.
        LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT_TAG");
        if (loginFragment == null) {
            loginFragment = LoginFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, loginFragment, "LOGIN_FRAGMENT_TAG");
            ft.commit();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.trace("onNewIntent");
        // The permission check is repeated because a reused instance receives new intents without
        // onCreate running again.
        if (PermissionFlags.getPermissionProblems(this) != 0) {
            LoginActivity.finishForInactiveApp(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The callback is removed first so that no login events reach a paused activity; the
        // in-progress state is then recorded for onResume.
        loginController.removeCallback(loginCallback);
        loginInProgressAtPause = loginController.getStatus().getState() == OperationStatus.OperationState.IN_PROGRESS;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginController.addCallback(loginCallback);
        // Callbacks fired while paused were missed, so the status is read again; progress stays
        // only while the login is still in progress, and a login that was in progress at the
        // pause and has succeeded since goes on as onSuccess would.
        if (loginController.getStatus().getState() != OperationStatus.OperationState.IN_PROGRESS) {
            hideProgress();
        }
        if (loginController.getStatus().getState() == OperationStatus.OperationState.COMPLETED_WITH_ERROR) {
            showErrorDialog(loginController.getStatus().getMessage(), loginController.getStatus().isError());
            // Resetting to IDLE keeps the same error from being shown again on a later resume.
            loginController.getStatus().setState(OperationStatus.OperationState.IDLE);
        }
        // Example: paused while IN_PROGRESS, then the login succeeded, so the state is now
        // COMPLETED_SUCCESS and navigation runs. A COMPLETED_SUCCESS that was already there before
        // the pause is ignored.
        if (loginInProgressAtPause && loginController.getStatus().getState() == OperationStatus.OperationState.COMPLETED_SUCCESS) {
            navigateAfterLogin();
        }
    }

    @Override
    public void onErrorConfirmed(String dialogTag, String action, ErrorResponse errorResponse) {
        // Confirming the error dialog returns the presenter to IDLE, so the status no longer
        // reports the failure.
        loginController.getStatus().setState(OperationStatus.OperationState.IDLE);
    }

    /**
     * Registered only while resumed, it handles the UI side of each login stage reported by the
     * presenter.
     */
    private EmptyCallback<LoginPresenter, Object> loginCallback = new EmptyCallback<LoginPresenter, Object>() {
        @Override
        public void onStart(LoginPresenter loginPresenter) {
            super.onStart(loginPresenter);
            // The keyboard is hidden before the progress indicator is shown.
            hideKeyboard();
            showProgress();
        }

        @Override
        public void onFailure(LoginPresenter loginPresenter, String message, boolean error) {
            super.onFailure(loginPresenter, message, error);
            hideProgress();
            showErrorDialog(message, error);

        }

        @Override
        public void onSuccess(LoginPresenter loginPresenter) {
            super.onSuccess(loginPresenter);
            hideProgress();
            navigateAfterLogin();
        }
    };

}
