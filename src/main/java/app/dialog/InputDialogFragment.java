/*
 * Shows a themed AlertDialog with one text field, prefilled from the arguments Bundle. It passes
 * the trimmed text, or a cancel, to an InputDialogListener together with the caller's tag. The OK
 * button is enabled only while the trimmed text is non-empty; this is checked when the dialog is
 * shown and after each edit. The keyboard Done action clicks OK under the same rule.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.logging.LogWrapper;

import se.sensec.personlarm.R;

public class InputDialogFragment extends LoggingDialogFragment {
    private LogWrapper logger;

    private String tag;
    private String title;
    private String okButtonText;
    private String existingValue;
    private String cancelButtonText;
    private int theme;
    private InputDialogListener listener;

    public interface InputDialogListener {
        public void onSubmit(String text, String tag);
        public void onCancelled(String tag);
    }

    /**
     * The text is trimmed before it is handed on; for example "  abc " arrives as "abc".
     */
    private void onPositiveClicked(EditText text, DialogInterface dialog, int id) {
        logger.trace("positive button");
        if (listener != null)
            listener.onSubmit(text.getText().toString().trim(), tag);
    }

    /**
     * Only this button calls onCancelled; a back-key cancel goes to DialogFragment.onCancel, which
     * neither class here overrides.
     */
    private void onNegativeClicked(DialogInterface dialog, int id) {
        logger.trace("negative button,cancel");
        dialog.cancel();
        if (listener != null)
            listener.onCancelled(tag);
    }

    /**
     * The theme is a style resource id handed to AlertDialog.Builder; all values travel in the
     * arguments so recreation restores them.
     */
    public static InputDialogFragment newInstance(String title,
                                                  String okButtonText,
                                                  String cancelButtonText,
                                                  String existingValue,
                                                  String tag,
                                                  int theme) {
        InputDialogFragment frag = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("OK_BUTTON", okButtonText);
        args.putString("CANCEL_BUTTON", cancelButtonText);
        args.putString("EXISTING_VALUE", existingValue);
        args.putString("KEY_TAG", tag);
        args.putInt("KEY_THEME", theme);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = LogWrapper.forName(getClass().getName());
        logger.trace("onCreate");

        title = getArguments().getString("TITLE");
        okButtonText = getArguments().getString("OK_BUTTON");
        cancelButtonText = getArguments().getString("CANCEL_BUTTON");
        existingValue = getArguments().getString("EXISTING_VALUE");
        tag = getArguments().getString("KEY_TAG");
        theme = getArguments().getInt("KEY_THEME");

        logger.trace("title:" + title + " okButton:" + okButtonText +
                " cancelButton:" + cancelButtonText + " existingValue:" + existingValue +
                " tag:" + tag + " theme:" + theme);
    }

    @Override
    public void onDestroyView() {
        logger.trace("onDestroyView");

        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.trace("onCreateDialog");

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), theme);
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching to a parent; the builder takes ownership through setView.
        View view = inflater.inflate(R.layout.dialog_fragment_input, (ViewGroup) getView(), false);
        final EditText editText = view.findViewById(R.id.editText);
        builder.setView(view);

        editText.clearFocus();
        editText.setText(existingValue);
        // Puts the cursor after the existing text, for example at position 3 for "abc"; an empty
        // or null value skips this.
        if (!TextUtils.isEmpty(existingValue))
            editText.setSelection(existingValue.length());

        builder.setPositiveButton(okButtonText, (dialog, id) -> {
            onPositiveClicked(editText, dialog, id);
        });

        builder.setNegativeButton(cancelButtonText, (dialog, id) -> {
            onNegativeClicked(dialog, id);
        });

        // Create the AlertDialog and return
        final AlertDialog dialog = builder.create();

        // show the soft keyboard together with the dialog
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // OK button is enabled only for non-blank input
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input such as "   " trims to empty and disables OK.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
                else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                    // Done clicks OK only for non-blank text, so it can never submit what the
                    // disabled button would block.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            // Returning false leaves the editor's default handling of the action in place.
            return false;
        });
        // The initial button state is set here because getButton has buttons only once the dialog
        // is shown, and the setText above ran before the watcher was added.
        dialog.setOnShowListener(shownDialog -> {
            if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                ((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
            else {
                ((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        return dialog;
    }

    /**
     * The listener is not stored in the arguments, so it is null after recreation until set again.
     */
    public void setListener(InputDialogListener listener) {
        this.listener = listener;
    }
}
