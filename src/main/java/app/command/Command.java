package app.command;

import android.content.Context;
import android.os.Bundle;

import app.logging.LogWrapper;

import java.util.UUID;

/**
 * The base command for a Command Pattern.
 * <p>
 * This base class encapsulates a simple unit of work required to service your request that accepts
 * a bundle of arguments in the constructor. Each command gets a random request id and reports its
 * result to its listener.
 * </p>
 */
public abstract class Command<T extends BaseListener> implements Runnable {

    public enum ErrorType {
        ERROR_CONNECTION,
        ERROR_HTTP,
        ERROR_PARSE_SERVER_RESPONSE,
        ERROR_CANCELED,
        ERROR_UNKNOWN
    }

    protected T listener;
    protected final LogWrapper log = LogWrapper.forClass(getClass());
    final protected String requestId;
    protected Context context;

    public Command(Context context, Bundle args){
        this.requestId = UUID.randomUUID().toString();
        this.context = context;
    }

    /**
     * Method to allow you to get the listener that is attempting to retrieve the result from your
     * Command.
     *
     * @return The listener that is expecting a result from the command.
     */
    public T getListener() {
        return listener;
    }

    public String getRequestId(){
        return requestId;
    }

    /**
     * Logs the run and calls the doWork() method.
     *
     */
    @Override
    public void run() {
        log.trace("run command");
        doWork();
    }

    public void setListener(T listener) {
        this.listener = listener;
    }

    /**
     * The do work method, override this with a single unit of work required for this command.
     * <p>
     * The concrete class of the command performs a unit of work here and posts its result to the
     * listener.
     * </p>
     */
    protected abstract void doWork();
}
