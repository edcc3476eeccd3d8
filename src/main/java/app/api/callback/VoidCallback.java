package app.api.callback;

import app.command.BaseListener;

/**
 * postSuccess(String requestId)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class VoidCallback extends BaseListener<Object> {
	
	/**
	 * Failures from this callback carry an empty message.
	 */
	public void postFailure(String requestId) {
		super.postFailure(requestId, "");
	}
	
	/**
	 * Success carries null data.
	 */
	public void postSuccess(String requestId) {
		super.postSuccess(requestId, null);
	}

}
