package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.TimerSetResponse;

/**
 * postSuccess(String requestId, TimerSetResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class TimerSetResponseCallback extends BaseListener<TimerSetResponse> {

}
