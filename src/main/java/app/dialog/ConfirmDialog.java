package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.logging.LogWrapper;

/**
 * A dialog that informs user about an input and prompts for the confirmation.
 */
public class ConfirmDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Bundle keys for the arguments; each read in onCreate must use the same key as the matching put in
     * the factory methods.
     */
    private static final String KEY_TAG = "KEY_TAG";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_IS_OK_AND_CANCEL = "KEY_IS_OK_AND_CANCEL";
    private static final String KEY_OK_BUTTON = "KEY_OK_BUTTON";
    private static final String KEY_CANCEL_BUTTON = "KEY_CANCEL_BUTTON";

    private String tag;
    private String title;
    private String message;
    private boolean isOkAndCancel;
    private String okButton;
    private String cancelButton;
    private LogWrapper logger;
    private ConfirmDialog.Listener listener;

    /**
     * Creates an alert dialog with explicit title and texts for all buttons.
     *
     * @param tag            Tag of the callback that will be called
     * @param title          Explicit title for a dialog
     * @param message        Message that is represented by the dialog
     * @param okButton       Text for OK button
     * @param cancelButton   Text for Cancel button
     * @param isOkAndCancel  Whether the dialog contains OK and Cancel button or only the OK button
     * @return               Constructed confirmation dialog
     */
    public static ConfirmDialog newInstance(String tag, String title, String message, String okButton, String cancelButton, boolean isOkAndCancel) {
        // Every value goes into the argument Bundle, not into fields, and onCreate reads it back through
        // getArguments() under the same keys.
        ConfirmDialog f = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_OK_BUTTON, okButton);
        args.putString(KEY_CANCEL_BUTTON, cancelButton);
        args.putBoolean(KEY_IS_OK_AND_CANCEL, isOkAndCancel);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates an alert dialog with explicit buttons.
     *
     * @param tag            Tag of the callback that will be called
     * @param message        Message that is represented by the dialog
     * @param okButton       Text for OK button
     * @param cancelButton   Text for Cancel button
     * @param isOkAndCancel  Whether the dialog contains OK and Cancel button or only the OK button
     * @return               Constructed confirmation dialog
     */
    public static ConfirmDialog newInstance(String tag, String message, String okButton, String cancelButton, boolean isOkAndCancel) {
        // No title is stored, so title reads back as null and onCreateDialog shows no title.
        ConfirmDialog f = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_OK_BUTTON, okButton);
        args.putString(KEY_CANCEL_BUTTON, cancelButton);
        args.putBoolean(KEY_IS_OK_AND_CANCEL, isOkAndCancel);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates an alert dialog.
     *
     * @param tag            Tag of the callback that will be called
     * @param title          Explicit title of a dialog
     * @param message        Message that is represented by the dialog
     * @param isOkAndCancel  Whether the dialog contains OK and Cancel button or only the OK button
     * @return               Constructed confirmation dialog with title
     */
    public static ConfirmDialog newInstance(String tag, String title, String message, boolean isOkAndCancel) {
        // No button texts are stored, so okButton and cancelButton read back as null and onCreateDialog falls
        // back to the platform OK and Cancel strings.
        ConfirmDialog f = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_IS_OK_AND_CANCEL, isOkAndCancel);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates an alert dialog without title.
     *
     * @param tag            Tag of the callback that will be called
     * @param message        Message that is represented by the dialog
     * @param isOkAndCancel  Whether the dialog contains OK and Cancel button or only the OK button
     * @return               Constructed confirmation dialog without title
     */
    public static ConfirmDialog newInstance(String tag, String message, boolean isOkAndCancel) {
        // Stores neither a title nor button texts: the dialog shows the message with platform OK,
        // plus platform Cancel when isOkAndCancel is set.
        ConfirmDialog f = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_MESSAGE, message);
        args.putBoolean(KEY_IS_OK_AND_CANCEL, isOkAndCancel);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = LogWrapper.forName(getClass().getName());
        logger.trace("onCreate");
        tag = getArguments().getString(KEY_TAG);
        title = getArguments().getString(KEY_TITLE);
        message = getArguments().getString(KEY_MESSAGE);
        // Bundle.getBoolean yields false for a missing key; every factory stores this key.
        isOkAndCancel = getArguments().getBoolean(KEY_IS_OK_AND_CANCEL);
        // Both button texts may be null here, because two factories never store them; onCreateDialog handles
        // null.
        okButton = getArguments().getString(KEY_OK_BUTTON);
        cancelButton = getArguments().getString(KEY_CANCEL_BUTTON);

        logger.trace("tag:" + tag + ",message:" + message + ", title:" + title
                + ",isOkAndCancelButtons:" + isOkAndCancel + ",okButton:" + okButton + ",cancelButton:" + cancelButton);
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

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // isEmpty covers both null and "", so neither an absent nor an empty title creates a title
        // area.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        // Only null falls back to the platform string; an empty but non-null okButton gives a
        // button with no text.
        builder.setPositiveButton(okButton != null ? okButton : getString(android.R.string.ok), (dialog, whichButton) -> onPositiveClick(dialog, whichButton));
        // Without isOkAndCancel no negative button is added, and cancelButton is ignored even if
        // it was given.
        if (isOkAndCancel) {
            builder.setNegativeButton(cancelButton != null ? cancelButton : getString(android.R.string.cancel), (dialog, whichButton) -> onNegativeClick(dialog, whichButton));
        }
        Dialog dialog = builder.create();
        // Touching outside does not close the dialog; any other cancellation still reaches
        // onCancel below.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        logger.trace("onCancel");
        if (listener != null) {
            listener.onCancel(tag);
        }
    }

    /**
     * The listener is kept only in a field, not in the arguments; an instance without setListener
     * just logs clicks.
     */
    private void onPositiveClick(DialogInterface dialog, int whichButton) {
        logger.trace("positive click");

        if (listener != null) {
            listener.onConfirm(tag);
        }
    }

    private void onNegativeClick(DialogInterface dialog, int whichButton) {
        logger.trace("negative click");

        if (listener != null) {
            listener.onCancel(tag);
        }
    }

    public void setListener(ConfirmDialog.Listener listener) {
        this.listener = listener;
    }

    /**
     * Callback interface that defines events that can be detected in confirmation dialog.
     *
     */
    public interface Listener {

        /**
         * Listener for successful confirmation.
         *
         * @param tag  Tag of the dialog
         */
        void onConfirm(String tag);

        /**
         * Listener for cancellation of the confirmation.
         *
         * @param tag  Tag of the dialog
         */
        void onCancel(String tag);
    }
}
