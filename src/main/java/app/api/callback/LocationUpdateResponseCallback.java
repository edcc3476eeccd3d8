package app.api.callback;

import app.command.BaseListener;

import com.obrazo.alarmnew.model.response.LocationUpdateResponse;

/**
 * postSuccess(String requestId, LocationUpdateResponse data)
 * postFailure(String requestId, String errorMessage)
 * 
 */
public class LocationUpdateResponseCallback extends BaseListener<LocationUpdateResponse> {

}
