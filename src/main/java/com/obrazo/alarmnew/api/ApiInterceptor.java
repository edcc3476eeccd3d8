package com.obrazo.alarmnew.api;

import app.logging.LogWrapper;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.UnknownHostException;

/**
 * Registered as a network interceptor, so it logs the headers actually sent, including ones the
 * client adds. The request is forwarded unchanged.
 */
class ApiInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LogWrapper.forClass(getClass()).trace("Headers:" + request.headers());
        return chain.proceed(request);
    }

}
