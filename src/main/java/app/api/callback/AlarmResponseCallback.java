package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.AlarmResponse;

/**
 * postSuccess(String requestId, AlarmResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class AlarmResponseCallback extends BaseListener<AlarmResponse> {

}
