package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.ClientUpdateResponse;

/**
 * postSuccess(String requestId, ClientUpdateResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class ClientUpdateResponseCallback extends BaseListener<ClientUpdateResponse> {

}
