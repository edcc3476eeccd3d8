package app.command;

import android.util.Log;

import app.logging.LogWrapper;

import com.obrazo.alarmnew.model.response.ErrorResponse;

/**
 * Base class for a typesafe listener of a {@link Command}.
 * <p>
 * It provides methods for returning success or failure from your command and allows you to minimise
 * your command code into a small unit of work.
 * </p>
 * <p>
 * Result codes: 0 = success, -1 = failure, 1 = progress, -2 = canceled.
 * </p>
 *
 * @param <T> The data type you wish to have returned from the success case. It is sent as the
 * payload to the listener.
 */

public abstract class BaseListener<T> {
    private boolean resultPosted = false;

    /**
     * Log class created with a name of the listener so that you can see where the messages come from.
     */
    protected final LogWrapper log = LogWrapper.forClass(getClass());

    /**
     * Generic result handling for the success and failure results sent to this listener. It logs
     * the result and marks the listener as completed on success or failure.
     *
     * @param requestId The id of the request the result belongs to.
     * @param resultCode The result code: 0 = success, -1 = failure, 1 = progress, -2 = canceled.
     * @param data The data to return to the executed command with a successful or other result.
     * @param error An optional error class for passing back specific error detail.
     */
    protected void postResult(final String requestId, final int resultCode, final T data,
                              final ErrorResponse error) {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + " postResult with resultCode:" + resultCode);
        int code = resultCode;
        final String resultName = resultCodeName(code);
        String logData = null;
        if (data != null) {
            logData = data.toString();
        } else if (error != null) {
            logData = error.toString();
        }

        log.trace(resultName + " for " + requestId + logData);
        // 0 = success
        if( code == 0 ) {
            Log.d(getClass().getSimpleName(),"*** Response OK ***");
        }
        else{
            Log.d(getClass().getSimpleName(),"*** Response NOT OK ***");
        }

        // Note: request is complete only if code is RESULT_FAILURE (-1) or RESULT_SUCCESS (0)
        if (code == 0 || code == -1) {
            resultPosted = true;
        }
    }

    /**
     * Returns true if the command has posted a failed or successful result, meaning that it is completed.
     *
     * @return true if result was posted otherwise false
     */
    public boolean isResultPosted() {
        return resultPosted;
    }

    public void postFailure(String requestId, T data ,final Command.ErrorType errorType){
        postResult(requestId, -1, null, null);
    }
    public void postSuccess(String requestId,final T data ){
        postResult(requestId, 0, data, null);
    }
    /**
     * Helper method for posting a failure result with a message.
     *
     * @param message The failure message (not passed on).
     */
    public void postFailure(String requestId, final String message) {
        postResult(requestId, -1, null, null);
    }
    /**
     * Helper method for posting a failure result with an ErrorResponse.
     *
     * @param error The error directly from the failed request/response.
     */
    public void postFailure(String requestId, final ErrorResponse error) {
        postResult(requestId, -1, null, error);
    }

    /**
     * Helper method for converting the result code integer into a string for logging.
     *
     * @param resultCode A numeric result code passed to postResult().
     * @return A string representation of the result code (for the logs).
     */
    private String resultCodeName(int resultCode) {
        switch (resultCode) {
            case -1:
                return "RESULT_FAILURE";
            case 1:
                return "RESULT_PROGRESS";
            case 0:
                return "RESULT_SUCCESSFUL";
            case -2:
                return "RESULT_CANCELED";
        }
        return "<UNKNOWN>";
    }
}
