package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.TimerResponse;

/**
 * postSuccess(String requestId, TimerResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class TimerResponseCallback extends BaseListener<TimerResponse> {

}
