package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.RegisterClientResponse;

/**
 * postSuccess(String requestId, RegisterClientResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class RegisterClientResponseCallback extends BaseListener<RegisterClientResponse> {

}
