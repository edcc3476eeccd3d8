package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.InitializeClientResponse;

/**
 * postSuccess(String requestId, InitializeClientResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class InitializeClientResponseCallback extends BaseListener<InitializeClientResponse> {

}
