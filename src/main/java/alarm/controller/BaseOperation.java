/*
 * Tracks the status of one background operation and reports its start, success, failure and
 * progress to weakly held callbacks on the main thread. Worker code calls sendStart, sendSuccess,
 * fail or sendFailure, or sendMessage. Each of these posts a Message to a main-looper Handler,
 * whose handleMessage routes code 1 or 2 to notifyCallbacks, code 3 to notifyFailures and any
 * other code to notifyProgress. Those loops drop references whose targets were collected and hand
 * each live callback to notifyCallback, notifyFailure or dispatchProgress. Subclasses can override
 * those three methods to change how a code reaches a callback.
 */
package alarm.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import app.command.CommandManager;
import app.logging.LogWrapper;
import app.settings.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for background operations. Stores the state of the operation
 * and sends the results to registered {@link BaseOperation.OperationCallback}s.
 */
public abstract class BaseOperation {

    final protected CommandManager commandManager;
    final protected OperationStatus status;
    final protected Context context;

    final protected Handler handler;
    final protected LogWrapper logger;

    /**
     * Weak references mean registering does not keep a callback alive. The copy-on-write list lets
     * the notify loops and removeCallback remove entries while iterating a snapshot, without a
     * ConcurrentModificationException.
     */
    final protected CopyOnWriteArrayList<WeakReference<OperationCallback>> callbacks;
    final protected HashMap<Class, Object> instancesByClass;
    final protected HashMap<Class, Object> pendingByClass;
    protected final PreferenceStore settings;

    public BaseOperation(Context context, CommandManager commandManager) {
        this.callbacks = new CopyOnWriteArrayList<>();
        this.status = new OperationStatus();
        this.instancesByClass = new HashMap<>();
        this.pendingByClass = new HashMap<>();
        this.settings = AppComponents.getInstance().getSettings();

        this.commandManager = commandManager;
        this.context = context;
        this.logger = LogWrapper.forName(this.getClass().getName());
        // Bound to the main looper, so every callback runs on the main thread, whatever thread
        // called a send method.
        this.handler = new MainThreadHandler(Looper.getMainLooper());
    }

    /**
     * Adds a callback.
     *
     * @param aind Callback candidate.
     */
    public void addCallback(final OperationCallback aind) {
        // A null callback is ignored rather than stored.
        if (aind == null) {
            return;
        }

        // Duplicates are detected by identity, so registering the same object twice leaves a
        // single entry.
        for (WeakReference<OperationCallback> wr : this.callbacks) {
            if (wr.get() != null && wr.get() == aind) {
                return;
            }
        }

        // Only a weak reference is kept. If the caller drops its own reference, the callback can
        // be collected and is then pruned silently on the next notification.
        this.callbacks.add(new WeakReference<OperationCallback>(aind));
    }

    /**
     * Returns the status of the operation as an {@link OperationStatus} object.
     *
     * @return Operation's status.
     */
    public OperationStatus getStatus() {
        return this.status;
    }

    /**
     * Removes a callback.
     *
     * @param aind Callback to remove.
     */
    public void removeCallback(final OperationCallback aind) {
        if (aind == null) {
            return;
        }

        // Every matching entry is removed, not just the first.
        for (WeakReference<OperationCallback> wr : this.callbacks) {
            if (wr.get() != null && wr.get() == aind) {
                this.callbacks.remove(wr);
            }
        }
    }

    /**
     * Clears the stored credentials, then runs stopOperation, which a subclass may override, and
     * only then starts the foreground service with ACTION_LOGOUT and the given reason.
     */
    protected void logout(String reason) {
        AppComponents.getInstance().getLoginPresenter().clearCredentials();
        stopOperation();
        ObrazoForegroundService.startSelf(context, ObrazoForegroundService.ACTION_LOGOUT, reason);
    }

    /**
     * Stops the operation; the base implementation only logs.
     */
    public void stopOperation() {
        this.logger.trace("stop");
    }

    /**
     * The base does nothing, so progress codes of 4 and above reach no callback unless this method
     * is overridden.
     */
    protected void dispatchProgress(OperationCallback cb, int what, Object obj) {

    }

    protected void fail(String message, boolean needRestart) {
        // setState runs before setResult because setState clears the message for other states.
        // The failure message is queued after both, so callbacks see this status from any thread.
        this.status.setState(OperationStatus.OperationState.COMPLETED_WITH_ERROR);
        this.status.setResult(message, needRestart);

        // A null or empty message still records the error status, but it fires no failure
        // callbacks.
        if (!TextUtils.isEmpty(message)) {
            sendFailure(message, needRestart);
        }
    }

    /**
     * Code 1 maps to onStart and code 2 to onSuccess. Any other code is ignored here.
     */
    protected void notifyCallback(final OperationCallback cb, final int what) {
        switch (what) {
            case 1:
                cb.onStart(this);
                break;
            case 2:
                cb.onSuccess(this);
                break;
        }
    }

    /**
     * Only code 3, the failure code, calls onFailure.
     */
    protected void notifyFailure(final OperationCallback cb, final int what, final String msg, final boolean needRestart) {
        switch (what) {
            case 3:
                cb.onFailure(this, msg, needRestart);
                break;
        }
    }

    final protected void notifyCallbacks(final int what) {
        for (WeakReference<OperationCallback> wrc : this.callbacks) {
            final OperationCallback cb = wrc.get();

            // A cleared reference means the callback was collected, so its entry is removed and
            // the loop moves on.
            if (cb == null) {
                this.callbacks.remove(wrc);
                continue;
            }

            notifyCallback(cb, what);
        }
    }

    final protected void notifyProgress(final int what, final Object obj) {
        for (WeakReference<OperationCallback> wrc : this.callbacks) {
            final OperationCallback cb = wrc.get();

            if (cb == null) {
                this.callbacks.remove(wrc);
                continue;
            }


            dispatchProgress(cb, what, obj);
        }
    }

    final protected void notifyFailures(final int what, final String msg, final boolean needRestart) {
        for (WeakReference<OperationCallback> wrc : this.callbacks) {
            final OperationCallback cb = wrc.get();

            if (cb == null) {
                this.callbacks.remove(wrc);
                continue;
            }


            notifyFailure(cb, what, msg, needRestart);
        }
    }

    protected void sendFailure(final String error, boolean needRestart) {
        // The error text travels as obj and the restart flag as arg1 (1 or 0). handleMessage
        // decodes the flag with arg1 == 1.
        Message msg = handler.obtainMessage(3, error);
        msg.arg1 = needRestart ? 1 : 0;
        msg.sendToTarget();
    }

    /**
     * Posts a progress message; codes 1 to 3 are reserved for start, success and failure.
     */
    protected void sendMessage(final int what, final Object o) {
        // Zero and negative codes are rejected as well. A valid call such as sendMessage(4, item)
        // falls through to the default branch of handleMessage, reaching notifyProgress(4, item)
        // and then dispatchProgress.
        if (what <= 3) {
            throw new AssertionError();
        }
        this.handler.obtainMessage(what, o).sendToTarget();
    }

    protected void sendStart() {
        // The callbacks run later on the main thread, not during this call.
        this.handler.sendEmptyMessage(1);
    }

    protected void sendSuccess() {
        this.handler.sendEmptyMessage(2);
    }

    @SuppressLint("HandlerLeak")
    final protected class MainThreadHandler extends Handler {
        public MainThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1: {
                    notifyCallbacks(1);
                    break;
                }
                case 2: {
                    notifyCallbacks(2);
                    break;
                }
                case 3: {
                    // Code 3 always carries a String from sendFailure, so the cast holds for
                    // messages posted by this class.
                    String text = (String) msg.obj;
                    notifyFailures(3, text, msg.arg1 == 1);
                    break;
                }
                default: {
                    notifyProgress(msg.what, msg.obj);
                }
            }
        }
    }

    /**
     * T types the source passed back to the callback, and K types the progress item. The base
     * class itself never calls onProgress, because its dispatchProgress is empty.
     */
    public interface OperationCallback<T extends BaseOperation, K> {

        /**
         * Called when an operation has completed successfully
         *
         * @param source The operation that completed
         */
        public abstract void onSuccess(T source);

        /**
         * Called when an operation has started
         *
         * @param source The operation that started
         */
        public abstract void onStart(T source);

        /**
         * When reached through fail, msg is never empty, and needRestart is the flag that fail
         * stored with the result.
         */
        public abstract void onFailure(T source, String msg, boolean needRestart);

        public void onProgress(T source, String stage, K item);
    }
}
