/*
 * Base DialogFragment that writes a trace line for each lifecycle callback it overrides and
 * otherwise keeps DialogFragment's behavior. The logger is named after the runtime class, so
 * subclasses log under their own names. Every override except onCreateView calls super first, so
 * their traces mark the end of the step; onCreateView logs before delegating.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.logging.LogWrapper;

import com.obrazo.alarmnew.core.AppComponents;

public class LoggingDialogFragment extends DialogFragment {
	private final LogWrapper logger;

	/**
	 * Runs on every instantiation, including framework recreation, so the logger exists before any
	 * callback uses it.
	 */
	public LoggingDialogFragment() {
		AppComponents.getInstance().getSettings();
		logger = LogWrapper.forName(getClass().getName());
	}


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.trace("onCreate");
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.trace("onCreateView");
		View result = super.onCreateView(inflater, container, savedInstanceState);
		return result;
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		logger.trace("onDestroy");
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.trace("onDestroyView");
	}

    @Override
	public void onDetach() {
		super.onDetach();
		logger.trace("onDetach");
	}

    @Override
	public void onPause() {
		super.onPause();
		logger.trace("onPause");
	}

    @Override
	public void onResume() {
		super.onResume();
		logger.trace("onResume");
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		logger.trace("onSaveInstanceState");
	}

    @Override
	public void onStart() {
		super.onStart();
		logger.trace("onStart");
	}

    @Override
	public void onStop() {
		super.onStop();
		logger.trace("onStop");
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        logger.trace("onDismiss");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        logger.trace("onLowMemory");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.trace("onAttach");
    }
}
