/*
 * Shows the app version, unlocks developer mode after repeated taps on the version label, and lets
 * the user send a problem report from the options menu. A report goes through several steps. The
 * menu item opens ReportProblemDialog, and onSubmit starts an ErrorReportTask on the shared HTTP
 * client and shows a progress dialog. reportListener then hides the progress dialog, or swaps it
 * for an error dialog. The request id in reportCommandId links these steps, and it is saved in the
 * state bundle. onResume reattaches the report dialog's listener and hides the progress dialog
 * once the client no longer reports that request as pending.
 */
package app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obrazo.alarmnew.api.ObrazoApiClient;

import com.obrazo.alarmnew.core.AppComponents;

import app.alarm.request.ErrorReportTask;
import app.api.callback.VoidCallback;
import app.command.Command;
import app.device.AppUtils;
import app.device.NetworkUtils;
import app.dialog.ErrorReportDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.ReportProblemDialog;

import se.sensec.personlarm.R;

public class AboutFragment extends LoggingFragment implements ReportProblemDialog.Listener {
    /** Fragment tag for the progress dialog. */
    private static final String PROGRESS_FRAGMENT_TAG = "PROGRESS_FRAGMENT_TAG";

    /**
     * Bundle key for reportCommandId, written by onSaveInstanceState only while a report is in
     * flight.
     */
    private static final String KEY_REPORT_COMMAND_ID = "reportProblemCommandId";

    /** The fragment tag used for error message dialogs. */
    private static final String ERROR_FRAGMENT_TAG = "ERROR_FRAGMENT_TAG";

    /** Click counter for enabling developer mode */
    private int developerClickCount;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    /**
     * Request id of the report in flight, or null when none. It is set in onSubmit and cleared by
     * either callback, or by onResume when the client no longer reports it pending.
     */
    private String reportCommandId = null;
    /** A listener for the "report problem" command. */
    private VoidCallback reportListener = new VoidCallback() {
        @Override
        public void postFailure(final String commandId) {
            super.postFailure(commandId);
            reportCommandId = null;

            if (getActivity() != null) {
                // The dialog work is posted to the UI thread through the activity. If the fragment
                // is detached, no UI update happens.
                getActivity().runOnUiThread(() -> showReportError());
            }
        }

        @Override
        public void postSuccess(final String commandId) {
            super.postSuccess(commandId);
            reportCommandId = null;

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> hideProgressOnSuccess());
            }
        }

        // With a network connection the generic reporting error is shown with isFinish true.
        // Without one, the unknown-host message is shown with isFinish false.
        private void showReportError() {
            hideProgress();

            // check if activity still exists
            if (getActivity() != null && !getActivity().isFinishing()) {
                // check if network connection is available
                if (NetworkUtils.hasNetworkConnection(getActivity())) {
                    showErrorDialog(getString(R.string.error_during_reporting_problem), true);
                } else {
                    showErrorDialog(getString(R.string.error_unknown_host), false);
                }
            }
        }

        private void hideProgressOnSuccess() {
            hideProgress();
        }
    };

    private void showProgress() {
        logger.trace("showProgress");

        // Looking the dialog up by tag first means repeated calls reuse one dialog instead of
        // stacking several.
        ProgressDialogFragment blockingDialog = (ProgressDialogFragment) getParentFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);

        if (blockingDialog == null) {
            blockingDialog = ProgressDialogFragment.newInstance();
            blockingDialog.show(getParentFragmentManager(), PROGRESS_FRAGMENT_TAG);
            // Committing at once makes the dialog findable by tag right away, so a hideProgress
            // that follows quickly still finds and dismisses it.
            getParentFragmentManager().executePendingTransactions();
        }
    }

    private void hideProgress() {
        logger.trace("hideProgress");
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getParentFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);
        if (progressDialog != null) {
            // Allowing state loss lets a callback dismiss the dialog even after the activity has
            // saved its state.
            progressDialog.dismissAllowingStateLoss();
            getParentFragmentManager().executePendingTransactions();
        }
    }

    private void dismissErrorDialog() {
        ErrorReportDialogFragment errorDialog = (ErrorReportDialogFragment) getParentFragmentManager().findFragmentByTag(ERROR_FRAGMENT_TAG);

        if (errorDialog != null) {
            errorDialog.dismissAllowingStateLoss();
            getParentFragmentManager().executePendingTransactions();
        }
    }

    private void showErrorDialog(final String errorMessage, final boolean isFinish) {
        ErrorReportDialogFragment oldErrorDialog = (ErrorReportDialogFragment) getParentFragmentManager().findFragmentByTag(ERROR_FRAGMENT_TAG);
        boolean isUpdated = false;

        if (oldErrorDialog != null) {
            // The existing dialog counts as current only when its arguments match this message. A
            // different message replaces it.
            isUpdated = oldErrorDialog.hasSameArguments(null, null, errorMessage, null);
        }

        if (!isUpdated) {
            dismissErrorDialog();

            ErrorReportDialogFragment errorDialog = ErrorReportDialogFragment.newInstance(null, null, errorMessage, null, isFinish);

            errorDialog.setListener(null);
            errorDialog.show(getParentFragmentManager(), ERROR_FRAGMENT_TAG);
            getParentFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and the report menu item to appear.
        setHasOptionsMenu(true);
        // Kept across a recreation of the activity, so a pending report's result reaches the
        // fragment on screen and hides its progress dialog.
        setRetainInstance(true);
        developerClickCount = 0;

        if (savedInstanceState != null) {
            // Restores the pending request id when the fragment is re-created from saved state.
            reportCommandId = savedInstanceState.getString(KEY_REPORT_COMMAND_ID);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_about, menu);
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        TextView aboutText = root.findViewById(R.id.textViewAboutText);
        // The formatter receives the version name followed by a fixed build number in parentheses.
        // A version name X gives "X (2051)".
        aboutText.setText(String.format(getString(R.string.version_formatter), AppUtils.getVersionName() + " (" + String.valueOf(2051) + ")"));
        // The tap handler is attached only while developer mode is off.
        if (!AppComponents.getInstance().getSettings().getBoolean("key_developer_mode_enabled", false))
            aboutText.setOnClickListener((view) -> onVersionClicked(view));
        return root;
    }

    /**
     * Enable developer mode after few click on version label.
     */
    private void onVersionClicked(View view) {
        // Return if developer mode is enabled.
        if (AppComponents.getInstance().getSettings().getBoolean("key_developer_mode_enabled", false))
            return;

        // Taps 1 and 2 are silent. Taps 3 to 6 toast the remaining count, so tap 3 shows 4 left.
        // Tap 7 enables developer mode and extended logs, and later taps return at the settings
        // check above.
        developerClickCount += 1;

        if (developerClickCount >= 3) {
            if (developerClickCount == 7) {
                AppComponents.getInstance().getSettings().putBoolean("key_developer_mode_enabled", true);
                AppComponents.getInstance().getSettings().putBoolean("key_extended_logs_enabled", true);
                // Signals ObrazoApiClient that it needs a rebuild after these settings change.
                ObrazoApiClient.needRebuildApiClient();

                Toast.makeText(getContext(), getString(R.string.developer_mode_is_activated), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.number_clicks_left_to_activate_developer_mode, (7 - developerClickCount)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_report_problem:
                // The dialog's tag is its class name. onResume and onSubmit match on the same
                // string.
                ReportProblemDialog dialog = ReportProblemDialog.newInstance(
                        getString(R.string.send_error_report),
                        getString(R.string.submit),
                        getString(R.string.cancel),
                        ReportProblemDialog.class.getName(),
                        R.style.AppTheme_AlertDialogTheme
                );
                // The listener is set again in onResume, because a dialog restored by the fragment
                // manager does not keep it.
                dialog.setListener(this);

                dialog.show(getParentFragmentManager(), ReportProblemDialog.class.getName());
                break;

            default:
                // Returning false leaves unknown items to other handlers.
                return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the tap count, so all seven taps must happen within one resumed period.
        developerClickCount = 0;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Fragment fragment = getParentFragmentManager().findFragmentByTag(ReportProblemDialog.class.getName());

        if (fragment != null && fragment instanceof ReportProblemDialog) {
            ReportProblemDialog reportDialog = (ReportProblemDialog) fragment;
            reportDialog.setListener(this);
        }

        // Catches a report that finished while no callback cleared the id, and hides the stale
        // progress dialog.
        if (reportCommandId != null && !AppComponents.getInstance().getHttpClient().isPending(reportCommandId)) {
            reportCommandId = null;
            hideProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a report is in flight, so a restore without it leaves
        // reportCommandId null.
        if (reportCommandId != null) {
            outState.putString(KEY_REPORT_COMMAND_ID, reportCommandId);
        }
    }

    @Override
    public void onSubmit(String comment, String tag) {
        // Submits carrying another dialog's tag are ignored.
        if (TextUtils.equals(tag, ReportProblemDialog.class.getName()))
        {
            // The task gets the application-wide context from AppComponents, not this fragment's
            // context.
            Command<VoidCallback> command = new ErrorReportTask(AppComponents.getInstance().getContext(), comment);

            // The id is stored before the command starts, so the callbacks and onResume can match
            // it.
            reportCommandId = command.getRequestId();
            command.setListener(reportListener);
            AppComponents.getInstance().getHttpClient().startCommand(command);

            showProgress();
            logger.trace("report problem,comment:" + comment);
        }
    }

    @Override
    public void onCancelled(String tag) {
    }
}
