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
     * Made in the field initializer so every callback can log. getClass() returns the runtime
     * subclass, so subclasses log under their own name.
     */
    protected final LogWrapper logger = LogWrapper.forName(getClass().getName());

    @Override
    public void C0(Bundle savedInstanceState) {
        super.C0(savedInstanceState);
        logger.trace("onCreate");
    }

    @Override
    public View G0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Traced before calling super, since the result of super is returned directly.
        logger.trace("onCreateView");
        return super.G0(inflater, container, savedInstanceState);
    }

    @Override
    public void H0() {
        super.H0();
        logger.trace("onDestroy");
    }

    @Override
    public void J0() {
        super.J0();
        logger.trace("onDestroyView");
    }

    @Override
    public void K0() {
        super.K0();
        logger.trace("onDetach");
    }

    @Override
    public void S0() {
        super.S0();
        logger.trace("onPause");
    }

    @Override
    public void X0() {
        super.X0();
        logger.trace("onResume");
    }

    @Override
    public void Y0(Bundle outState) {
        super.Y0(outState);
        logger.trace("onSaveInstanceState");
    }

    @Override
    public void Z0() {
        super.Z0();
        logger.trace("onStart");
    }

    @Override
    public void a1() {
        super.a1();
        logger.trace("onStop");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.trace("onLowMemory");
    }

    @Override
    public void z0(Context context) {
        super.z0(context);
        logger.trace("onAttach");
    }

}
