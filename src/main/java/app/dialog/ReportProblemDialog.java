package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.logging.LogWrapper;

import se.sensec.personlarm.R;

/**
 *
 * Dialog for reporting problems. Lets the user add a description of the problem.
 *
 */
public class ReportProblemDialog extends LoggingDialogFragment {

    /**
     * Bundle keys; TITLE, OK_BUTTON and CANCEL_BUTTON lack the KEY_ prefix but must keep values
     * distinct from the others.
     */
    private static final String TITLE = "TITLE";
    private static final String OK_BUTTON = "OK_BUTTON";
    private static final String CANCEL_BUTTON = "CANCEL_BUTTON";
    private static final String KEY_TAG = "KEY_TAG";
    private static final String KEY_THEME = "KEY_THEME";

    private LogWrapper logger;
    private String title;
    private String okButton;
    private String cancelButton;
    private String tag;
    private int theme;
    private ReportProblemDialog.Listener listener;

    /**
     * Creates the report problem dialog
     *
     * @param title          Title of the dialog
     * @param okButton       Positive button text for report problem
     * @param cancelButton   Negative button text for cancelling the report
     * @param reportTag      Arbitrary tag of the report that will be sent to a caller
     * @param theme          Theme of the dialog
     * @return               Report problem dialog with text input
     */
    public static ReportProblemDialog newInstance(String title, String okButton, String cancelButton, String reportTag, int theme) {
        // reportTag is stored under KEY_TAG and handed back with both listener callbacks.
        ReportProblemDialog f = new ReportProblemDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(OK_BUTTON, okButton);
        args.putString(CANCEL_BUTTON, cancelButton);
        args.putString(KEY_TAG, reportTag);
        args.putInt(KEY_THEME, theme);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = LogWrapper.forName(getClass().getName());
        logger.trace("onCreate");
        title = getArguments().getString(TITLE);
        okButton = getArguments().getString(OK_BUTTON);
        cancelButton = getArguments().getString(CANCEL_BUTTON);
        tag = getArguments().getString(KEY_TAG);
        theme = getArguments().getInt(KEY_THEME);
        logger.trace("title:" + title + ",okButton:" + okButton + ",cancelButton:" + cancelButton + ",tag:" + tag +
                ",theme:" + theme);
    }

    @Override
    public void onDestroyView() {
        logger.trace("onDestroyView");

        // Clear the dismiss message before the view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.trace("onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), theme);
        // The title is passed without a null or empty check, unlike ConfirmDialog.
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_fragment_report_problem, (ViewGroup) getView(), false);
        // The same EditText instance is captured by the positive-button lambda and read when it is
        // clicked.
        final EditText editComment = view.findViewById(R.id.editComment);
        builder.setView(view);
        // Button texts are used as given; there is no fallback to platform strings as in
        // ConfirmDialog.
        builder.setPositiveButton(okButton, (dialog, which) -> onPositiveClick(editComment, dialog, which));
        builder.setNegativeButton(cancelButton, (dialog, which) -> onNegativeClick(dialog, which));
        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Requests the keyboard as soon as the dialog window takes focus, so the user can type at
        // once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Focus goes to the comment field, so typed text lands there.
        editComment.requestFocus();
        return alertDialog;
    }

    /**
     * Trimmed text may be "": a blank comment is still submitted, and the listener must accept it.
     */
    private void onPositiveClick(EditText editComment, DialogInterface dialog, int whichButton) {
        logger.trace("positive button click");
        if (listener != null) {
            listener.onSubmit(editComment.getText().toString().trim(), tag);
        }
    }

    /**
     * A cancel from back or outside does not come here, so onCancelled is reported only for the
     * negative button.
     */
    private void onNegativeClick(DialogInterface dialog, int whichButton) {
        logger.trace("negative button click");
        dialog.cancel();
        if (listener != null) {
            listener.onCancelled(tag);
        }
    }

    public void setListener(ReportProblemDialog.Listener listener) {
        this.listener = listener;
    }

    /**
     * Callback interface that defines events that can be detected in report problem dialog.
     *
     */
    public interface Listener {

        /**
         * Use this callback when the problem report has to be submitted.
         *
         * @param message  Report problem message
         * @param tag      Tag of the dialog
         */
        void onSubmit(String message, String tag);

        /**
         * Use this callback for notification about cancellation of report
         *
         * @param tag Tag of the dialog
         */
        void onCancelled(String tag);
    }
}
