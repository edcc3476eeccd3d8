package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.PositionUpdateResponse;

/**
 * postSuccess(String requestId, PositionUpdateResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class PositionUpdateResponseCallback extends BaseListener<PositionUpdateResponse> {

}
