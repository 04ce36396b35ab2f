package com.seldatix.certuniv.attend;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * One request to the attendance server, as BaseHttpActivity and BaseHttpModule run it: the URL,
 * headers and body that a subclass supplies, the client that sends them and the handler that reads
 * the answer.
 */
public interface HttpInterface {
    List<RequestHandle> getRequestHandles();

    void addRequestHandle(RequestHandle requestHandle);

    void onRunButtonPressed();

    void onCancelButtonPressed();

    Header[] getRequestHeaders();

    HttpEntity getRequestEntity();

    AsyncHttpClient getAsyncHttpClient();

    void setAsyncHttpClient(AsyncHttpClient client);

    AsyncHttpRequest getHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context);

    ResponseHandlerInterface getResponseHandler();

    String getDefaultURL();

    String getDefaultHeaders();

    boolean isRequestHeadersAllowed();

    boolean isRequestBodyAllowed();

    boolean isCancelButtonAllowed();

    int getHttpTitle();

    RequestHandle executeHttp(AsyncHttpClient client, String url, Header[] headers, HttpEntity entity, ResponseHandlerInterface responseHandler);
}
