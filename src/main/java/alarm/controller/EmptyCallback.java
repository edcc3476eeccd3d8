/*
 * No-op implementation of every OperationCallback method, so a caller can override only the
 * notifications it needs.
 */
package alarm.controller;

public class EmptyCallback<T extends BaseOperation, K> implements BaseOperation.OperationCallback<T, K> {

    @Override
    public void onSuccess(T source) {

    }

    @Override
    public void onStart(T source) {

    }

    @Override
    public void onFailure(T source, String message, boolean isLoggedOut) {

    }

    @Override
    public void onProgress(T source, String stage, K item) {

    }
}
