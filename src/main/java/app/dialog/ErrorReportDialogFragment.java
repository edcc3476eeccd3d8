/*
 * Shows an error alert with an OK button and, when enabled, a neutral button that opens a
 * ReportProblemDialog. Text submitted there starts an ErrorReportTask through the shared HTTP
 * client, and a progress dialog stays up while it runs. On success the command callback dismisses
 * this dialog and notifies the listener. On failure it adds a new error dialog, offering to send
 * again only when a network connection exists. The pending request id is saved with instance state
 * and checked in onResume, so a stale progress dialog is hidden once the client no longer reports
 * the request pending.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.callback.VoidCallback;
import app.alarm.request.ErrorReportTask;
import app.device.NetworkUtils;
import app.logging.LogWrapper;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.model.response.ErrorResponse;

import app.command.Command;

import se.sensec.personlarm.R;

public class ErrorReportDialogFragment extends LoggingDialogFragment implements ReportProblemDialog.Listener {
    /**
     * Id of the running report request: set in onSubmit, saved in onSaveInstanceState, restored in
     * onCreate, and cleared in onResume once the HTTP client no longer reports it pending.
     */
    private String reportCommandId = null;
    private LogWrapper logger;

    private String tag;
    private String title;
    private String message;
    private ErrorResponse error;
    private ErrorReportListener listener;

    /**
     * Read from KEY_ENABLE_REPORT_PROBLEM; when false, onCreateDialog adds no neutral button.
     */
    private boolean reportEnabled;

    /**
     * Returns early when a fragment already sits under PROGRESS_FRAGMENT_TAG, so repeated submits
     * never stack progress dialogs; executePendingTransactions makes the new fragment findable at
     * once by a following hideProgressDialog.
     */
    private void showProgressDialog() {
        logger.trace("showProgress");
        FragmentManager fm = getParentFragmentManager();
        if (fm == null)
            return;

        ProgressDialogFragment fragment = (ProgressDialogFragment) fm.findFragmentByTag("PROGRESS_FRAGMENT_TAG");
        if (fragment != null)
            return;
        fragment = ProgressDialogFragment.newInstance();
        fragment.show(fm, "PROGRESS_FRAGMENT_TAG");
        fm.executePendingTransactions();
    }

    /**
     * dismissAllowingStateLoss lets the command callback hide the progress dialog even after state
     * was saved, and executePendingTransactions applies the removal immediately.
     */
    private void hideProgressDialog() {
        logger.trace("hideProgress");
        FragmentManager fm = getParentFragmentManager();
        if (fm == null)
            return;

        ProgressDialogFragment fragment = (ProgressDialogFragment) fm.findFragmentByTag("PROGRESS_FRAGMENT_TAG");
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();

            fm.executePendingTransactions();
        }
    }

    /**
     * Called with this dialog's tag, message and error after OK, after a cancel, or after a report
     * was sent successfully.
     */
    public interface ErrorReportListener {
        void onErrorConfirmed(String tag, String message, ErrorResponse error);
    }

    /**
     * Both results are handed to runOnUiThread. When getActivity() is null the result is dropped, with no
     * dialog change.
     */
    private VoidCallback commandListener = new VoidCallback() {
        // Progress is hidden first; the new error dialog is then skipped when the activity is gone
        // or finishing, because showErrorDialog needs the fragment manager.
        private void showReportFailure() {
            hideProgressDialog();
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // offer to send the report again only while there is a network connection
            boolean hasNetwork = NetworkUtils.hasNetworkConnection(AppComponents.getInstance().getContext());
            if (hasNetwork) {
                showErrorDialog(getString(R.string.error_during_reporting_problem), true);
            }
            else {
                showErrorDialog(getString(R.string.error_unknown_host), false);
            }
        }

        @Override
        public void postFailure(String message) {
            super.postFailure(message);
            if (getActivity() != null) {
                // Results are handed to the UI thread because the dialog and fragment manager
                // calls below must run there.
                getActivity().runOnUiThread(() -> showReportFailure());
            }
        }

        @Override
        public void postSuccess(String message) {
            super.postSuccess(message);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This dialog is dismissed before notifying, so the listener receives the
                        // same three values as on OK.
                        dismissAllowingStateLoss();
                        hideProgressDialog();
                        if (listener != null) {
                            // The qualified this is needed because postSuccess's own parameter is
                            // also named message and would shadow the field.
                            listener.onErrorConfirmed(tag, ErrorReportDialogFragment.this.message, error);
                        }
                    }
                });
            }
        }
    };

    /**
     * All values go into the arguments Bundle so they survive recreation; onCreate reads them back
     * under the same keys.
     */
    public static ErrorReportDialogFragment newInstance(String tag, String title, String message, ErrorResponse error, boolean enableSend) {
        ErrorReportDialogFragment fragment = new ErrorReportDialogFragment();
        Bundle args = new Bundle();
        args.putString("KEY_TITLE", title);
        args.putString("KEY_TAG", tag);
        args.putString("KEY_MESSAGE", message);
        args.putParcelable("KEY_ERROR", error);
        args.putBoolean("KEY_ENABLE_REPORT_PROBLEM", enableSend);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skips adding when a fragment under ERROR_FRAGMENT_TAG already has this message with null
     * tag, title and error, so repeated failures don't stack identical dialogs.
     * commitNowAllowingStateLoss adds it synchronously, even after state was saved; its listener
     * is null, so pressing OK there notifies no one.
     */
    private void showErrorDialog(String message, boolean enableSend) {
        ErrorReportDialogFragment dFragment = (ErrorReportDialogFragment) getParentFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");
        if (dFragment != null && dFragment.hasSameArguments(null, null, message, null))
            return;

        ErrorReportDialogFragment frag = ErrorReportDialogFragment.newInstance(null, null, message, null, enableSend);
        frag.setListener(null);

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(frag, "ERROR_FRAGMENT_TAG");
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = LogWrapper.forName(getClass().getName());
        logger.trace("onCreate");

        // Requires arguments set by newInstance, since getArguments() is dereferenced without a
        // check.
        this.title = getArguments().getString("KEY_TITLE");
        this.tag = getArguments().getString("KEY_TAG");
        this.message = getArguments().getString("KEY_MESSAGE");
        this.error = getArguments().getParcelable("KEY_ERROR");
        this.reportEnabled = getArguments().getBoolean("KEY_ENABLE_REPORT_PROBLEM");

        logger.trace("title:" + this.title + ",tag:" + this.tag + ",message:" + this.message + ",error:" + this.error);

        // Restore fields values.
        if (savedInstanceState != null) {
            // Only the request id comes back; commandListener is attached only in onSubmit, so
            // onResume asks the HTTP client instead of waiting for a callback.
            this.reportCommandId = savedInstanceState.getString("reportProblemCommandId");
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared, so tearing down the view does
        // not dispatch a dismiss.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        logger.trace("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the report finished while this fragment was paused, the progress dialog left from
        // onSubmit is hidden here.
        if (reportCommandId != null) {
            if (!AppComponents.getInstance().getHttpClient().isPending(reportCommandId)) {
                reportCommandId = null;
                hideProgressDialog();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (reportCommandId != null) {
            outState.putString("reportProblemCommandId", reportCommandId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart shows the dialog, so its buttons exist now; a View listener set here
        // replaces the builder's handler, and tapping the button then opens the report dialog
        // without dismissing this one.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button btn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The report dialog's tag is its class name; onSubmit accepts only submissions
                    // carrying that same tag.
                    ReportProblemDialog dialog = ReportProblemDialog.newInstance(
                            getString(R.string.send_error_report),
                            getString(R.string.submit),
                            getString(R.string.cancel),
                            ReportProblemDialog.class.getName(),
                            R.style.AppTheme_AlertDialogTheme
                    );
                    dialog.setListener(ErrorReportDialogFragment.this);
                    dialog.show(getParentFragmentManager(), ReportProblemDialog.class.getName());
                }
            });
            btn.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.trace("onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(this.title);
        builder.setMessage(this.message);

        // positive OK button
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                logger.trace("click positive button");
                if (listener != null) {
                    listener.onErrorConfirmed(tag, message, error);
                }
            }
        });

        if (this.reportEnabled) {
            builder.setNeutralButton(R.string.send_error_report, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the actual listener is set on the button in onStart
                }
            });
        }

        AlertDialog dialog = builder.create();
        // Outside touches are ignored, but the back key still cancels and reaches onCancel, which
        // notifies the listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSubmit(String text, String tag) {
        if (TextUtils.equals(tag, ReportProblemDialog.class.getName())) {
            // The report carries the user's text plus this dialog's message.
            Command<VoidCallback> cmd = new ErrorReportTask(AppComponents.getInstance().getContext(), text, message);
            // The id is stored and the listener attached before startCommand, so a fast result is
            // not missed and the id is ready for onSaveInstanceState.
            reportCommandId = cmd.getRequestId();
            cmd.setListener(commandListener);
            AppComponents.getInstance().getHttpClient().startCommand(cmd);
            showProgressDialog();
        }
    }

    @Override
    public void onCancelled(String tag) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        logger.trace("onCancel");

        if (this.listener != null) {
            this.listener.onErrorConfirmed(this.tag, this.message, this.error);
        }
    }

    /**
     * Strings compare with TextUtils.equals, where null equals null; errors match when both are
     * null or both have equal getMessage(). Example: (null, null, "x", null) against a fragment
     * with message "x" and a non-null error gives false, because only one error is null.
     */
    public boolean hasSameArguments(String tag, String title, String message, ErrorResponse error) {
        boolean equalsArguments = TextUtils.equals(tag, this.tag);

        equalsArguments = equalsArguments && TextUtils.equals(title, this.title);
        equalsArguments = equalsArguments && TextUtils.equals(message, this.message);

        if (error == null && this.error == null) {
            // both without error: nothing more to compare
        } else if (error != null && this.error != null) {
            // compare the error messages
            equalsArguments = equalsArguments && TextUtils.equals(error.getMessage(), this.error.getMessage());
        } else {
            equalsArguments = false;
        }
        logger.trace("equalArguments:" + equalsArguments);
        return equalsArguments;
    }

    /**
     * The listener is a plain field, not part of the arguments, so after recreation it stays null
     * until set again.
     */
    public void setListener(ErrorReportListener listener) {
        // keep a reference to implementor
        this.listener = listener;
    }
}
