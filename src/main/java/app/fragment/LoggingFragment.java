/*
 * Base fragment that writes a trace line to its logger at each lifecycle callback it overrides and
 * otherwise keeps the default Fragment behaviour. Subclasses inherit both the logger and the
 * tracing as long as their overrides call through to super.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.logging.LogWrapper;

/**
 * Logging-enabled fragment. Writes fragment lifecycle callback events to the log.
 *
 */
public class LoggingFragment extends Fragment {

    /**
     * Initialised per instance with getClass(), so the log name is the runtime subclass name
     * rather than LoggingFragment.
     */
    protected final LogWrapper logger = LogWrapper.forName(getClass().getName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("onCreateView");
        // Returns whatever the default Fragment implementation returns; subclasses that inflate
        // their own layout override this without calling super, so their onCreateView is not
        // traced here.
        return super.onCreateView(inflater, container, savedInstanceState);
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
