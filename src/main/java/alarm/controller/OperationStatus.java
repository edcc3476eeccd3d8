package alarm.controller;

/**
 * Status of a {@link BaseOperation}
 */
public class OperationStatus {

    /**
     * Set only by setResult; setState never resets it.
     */
    private boolean error;
    private OperationState state;
    private String message;

    public OperationStatus() {
        this.state = OperationState.IDLE;
    }

    /**
     * Returns the operation's error text, or null when no error has occurred.
     *
     * @return Operation's error text.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the flag stored together with the last result.
     *
     * @return The stored flag.
     */
    public boolean isError() {
        return this.error;
    }

    /**
     * Returns an operation's current state.
     *
     * @return Operation's current state.
     */
    public OperationState getState() {
        return this.state;
    }

    /**
     * BaseOperation.fail passes its needRestart flag as error.
     */
    public void setResult(final String text, boolean error) {
        this.message = text;
        this.error = error;
    }

    public void setState(final OperationState state) {
        this.state = state;

        // Any state other than COMPLETED_WITH_ERROR clears the message, so set the state before
        // the result.
        if (state != OperationState.COMPLETED_WITH_ERROR) {
            this.message = null;
        }
    }

    public enum OperationState {IDLE, IN_PROGRESS, COMPLETED_SUCCESS, COMPLETED_FAILURE, COMPLETED_WITH_ERROR}
}
