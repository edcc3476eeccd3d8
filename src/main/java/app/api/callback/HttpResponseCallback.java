package app.api.callback;

import app.command.BaseListener;

import retrofit.client.Response;

/**
 * postSuccess(String requestId, Response httpResponse)
 * postFailure(String requestId, String errorMessage)
 */
public class HttpResponseCallback extends BaseListener<Response> {

}
