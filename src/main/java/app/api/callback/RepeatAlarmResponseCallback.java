package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.RepeatAlarmResponse;

/**
 * postSuccess(String requestId, RepeatAlarmResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class RepeatAlarmResponseCallback extends BaseListener<RepeatAlarmResponse> {

}
