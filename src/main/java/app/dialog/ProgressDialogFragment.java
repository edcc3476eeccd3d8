package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import se.sensec.personlarm.R;

/**
 * A dialog that shows waiting/progress indicator without any buttons.
 *
 */
public class ProgressDialogFragment extends LoggingDialogFragment {

    /**
     * Takes no arguments; the content is fixed in onCreateDialog.
     */
    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The only content is the please_wait text, and no buttons are added.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(R.string.please_wait);
        builder.widgetColorRes(R.color.accent);
        builder.autoDismiss(false);
        builder.cancelable(false);
        builder.progress(true, 0);

        return builder.build();
    }

}
