package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.AlarmStateResponse;

/**
 * postSuccess(String requestId, AlarmStateResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class AlarmStateResponseCallback extends BaseListener<AlarmStateResponse> {

}
