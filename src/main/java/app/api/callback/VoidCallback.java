package app.api.callback;

import app.command.BaseListener;
import app.command.Command;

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
	 * CommandManager posts this form when a command ended without a result; it goes to
	 * postFailure(requestId), which the listeners override.
	 */
	@Override
	public void postFailure(String requestId, Object data, Command.ErrorType errorType) {
		postFailure(requestId);
	}
	
	/**
	 * Success carries null data.
	 */
	public void postSuccess(String requestId) {
		super.postSuccess(requestId, null);
	}

}
