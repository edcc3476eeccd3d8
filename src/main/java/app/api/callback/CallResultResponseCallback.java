package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.CallResultResponse;

/**
 * postSuccess(String requestId, CallResultResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class CallResultResponseCallback extends BaseListener<CallResultResponse> {

}
