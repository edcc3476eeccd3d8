package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.TimerClearResponse;

/**
 * postSuccess(String requestId, TimerClearResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class TimerClearResponseCallback extends BaseListener<TimerClearResponse> {

}
