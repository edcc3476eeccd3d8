/*
 * Shows a themed alert dialog with a title, a list of option strings and a Cancel button, and
 * reports which row the user tapped. newInstance puts the title, options, theme and tag in the
 * argument Bundle, onCreate reads them back into fields, and onCreateDialog builds the list from
 * those fields. A tap passes the row position and the tag to the listener and then dismisses the
 * dialog; Cancel only cancels it and calls no listener method.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.logging.LogWrapper;

import java.util.ArrayList;

import se.sensec.personlarm.R;

/**
 * Dialog with few options to select from.
 */
public class OptionsDialog extends LoggingDialogFragment {

    /**
     * Keys for this dialog's own argument Bundle; they must match between newInstance and onCreate.
     */
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_OPTIONS = "KEY_OPTIONS";
    private static final String KEY_THEME = "KEY_THEME";
    private static final String KEY_TAG = "KEY_TAG";

    private LogWrapper logger;
    private String title;
    private String tag;
    private ArrayList<String> options;
    private int theme;
    /**
     * Set only through setListener and not kept in the argument Bundle, so a dialog that never had
     * setListener called reports its selections to no one.
     */
    private OptionsDialog.Listener listener;

    /**
     * options may be null; onCreateDialog then leaves the list without an adapter.
     */
    public static OptionsDialog newInstance(String title, ArrayList<String> options, int theme, String tag) {
        OptionsDialog f = new OptionsDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putStringArrayList(KEY_OPTIONS, options);
        args.putInt(KEY_THEME, theme);
        args.putString(KEY_TAG, tag);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = LogWrapper.forName(getClass().getName());
        logger.trace("onCreate");
        title = getArguments().getString(KEY_TITLE);
        options = getArguments().getStringArrayList(KEY_OPTIONS);
        theme = getArguments().getInt(KEY_THEME);
        tag = getArguments().getString(KEY_TAG);
        logger.trace("title:" + title + " options:" + options + " theme:" + theme + " tag:" + tag);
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
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the inflated view is not added to any parent here and is
        // handed to the builder through setView instead.
        View view = inflater.inflate(R.layout.dialog_fragment_options, (ViewGroup) getView(), false);
        ListView optionsList = view.findViewById(R.id.listView);
        // With a null options list the ListView gets no adapter and shows no rows, but the dialog
        // still opens with its title and Cancel button.
        if (options != null) {
            optionsList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, options));
        }
        // position is the index in options as passed to newInstance, because the ArrayAdapter
        // shows the list in its own order; for options ["A", "B"], tapping B reports 1.
        optionsList.setOnItemClickListener((parent, itemView, position, id) -> onItemSelected(parent, itemView, position, id));

        builder.setView(view);
        // Cancel closes the dialog through dialog.cancel() and never calls onOptionSelected, so a
        // caller learns only of selections, not of cancellation.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClick(dialog, which));

        return builder.create();
    }

    /**
     * The listener is called before dismiss() runs; with no listener the selection is only logged.
     */
    private void onItemSelected(AdapterView parent, View view, int position, long id) {
        logger.trace("select option with position:" + position);
        if (listener != null) {
            listener.onOptionSelected(position, tag);
        }
        dismiss();
    }

    private void onCancelClick(DialogInterface dialog, int whichButton) {
        logger.trace("cancel by negative button");
        dialog.cancel();
    }

    /**
     * Returns the list read from the arguments in onCreate, or null before onCreate has run or
     * when none was passed.
     */
    public ArrayList<String> getOptions() {
        return options;
    }

    public void setListener(OptionsDialog.Listener listener) {
        this.listener = listener;
    }

    /**
     * Callback interface that defines events that can be detected in options dialog.
     */
    public interface Listener {

        void onOptionSelected(int position, String tag);
    }
}
