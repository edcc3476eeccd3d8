package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import se.sensec.personlarm.R;

/**
 * A dialog that shows waiting/progress indicator without any buttons.
 *
 */
public class ProgressDialog2 extends LoggingDialogFragment {

    /**
     * Takes no arguments; the content is fixed in f2.
     */
    public static ProgressDialog2 newInstance() {
        return new ProgressDialog2();
    }

    @Override
    public Dialog f2(Bundle savedInstanceState) {
        // The only content is the please_wait text, and no buttons are added.
        MaterialDialog.d_2 builder = new MaterialDialog.d_2(r());
        builder.f(R.string.please_wait);
        builder.C(R.color.accent);
        builder.a(false);
        builder.d(false);
        builder.w(true, 0);

        return builder.b();
    }

}
