/*
 * Drives HTTP requests without being an Activity, taking its Context through initConfig.
 * initConfig must run first: it stores the context that onCancelButtonPressed cancels under,
 * clears the text fields and loads the server protocol and address into this class's static
 * fields. onRunButtonPressed then builds the URL, headers, body and response handler, hands them
 * to executeHttp and records the returned handle. The client defers request creation to
 * getHttpRequest whenever that hook returns non-null.
 */
package com.seldatix.certuniv.attend;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public abstract class BaseHttpModule implements HttpInterface {
    private static final String LOG_TAG = "[BaseHttpModule]";
    private String headersEditText;
    private String urlEditText;
    private String bodyEditText;
    /**
     * These statics are separate from the activity base's, and both stay at their initialisers
     * until initConfig runs.
     */
    protected static String PROTOCOL="http://";
    protected static final String PROTOCOL_HTTP="http://";
    protected static final String PROTOCOL_HTTPS="https://";
    protected static String DOMAIN_IP;
    private static int mUniv_no=1;
    /**
     * Null until initConfig; used as the cancellation key in onCancelButtonPressed.
     */
    private Context mCtx;
    /**
     * Library client that lets getHttpRequest supply the request object and falls back to the
     * library's own request when the hook returns null.
     */
    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            AsyncHttpRequest request = BaseHttpModule.this.getHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
            if (request != null) {
                return request;
            } else {
                return super.newAsyncHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
            }
        }
    };
    private final List<RequestHandle> requestHandles = new LinkedList<>();

    private boolean useHttps = true;

    public BaseHttpModule() {
    }

    protected void initConfig(Context ctx) {
        mCtx=ctx;
        headersEditText = null;
        urlEditText = null;
        bodyEditText = null;
        mUniv_no=1;

        // ctx must be non-null, because the resource lookups dereference it.
        PROTOCOL=ctx.getResources().getString(R.string.server_protocol);
        DOMAIN_IP=ctx.getResources().getString(R.string.server_url);
    }

    @Override
    public List<RequestHandle> getRequestHandles() {
        return requestHandles;
    }

    @Override
    public void addRequestHandle(RequestHandle requestHandle) {
        // Ignoring null keeps the list free of placeholders when executeHttp returns nothing.
        if (requestHandle != null) {
            requestHandles.add(requestHandle);
        }
    }

    @Override
    public void onRunButtonPressed() {
        // The URL falls back to getDefaultURL() only while no URL text is stored; headers and
        // entity come from the parsers below.
        addRequestHandle(executeHttp(getAsyncHttpClient(), getUrlText(getDefaultURL()), getRequestHeaders(), getRequestEntity(), getResponseHandler()));
    }

    @Override
    public void onCancelButtonPressed() {
        // Only requests tracked under the context given to initConfig are cancelled, and true lets
        // in-flight ones be interrupted.
        asyncHttpClient.cancelRequests(mCtx, true);
    }

    public List<Header> getRequestHeadersList() {
        List<Header> headers = new ArrayList<>();
        String rawHeaders = headersEditText;
        // Nothing is parsed unless the raw text exceeds three characters. Each LF- or
        // CRLF-separated line then becomes one header.
        if (rawHeaders != null && rawHeaders.length() > 3) {
            for (String header : rawHeaders.split("\\r?\\n")) {
                try {
                    int pos = header.indexOf('=');
                    // A pos of -1 (no '=') or 0 (empty key) throws, and the empty catch drops only
                    // that line.
                    if (1 > pos) {
                        throw new IllegalArgumentException("Wrong header format, may be 'Key=Value' only");
                    }
                    // Both parts are trimmed and only the first '=' splits, so "X-Id = 7=8" yields
                    // key "X-Id" and value "7=8".
                    String key = header.substring(0, pos).trim();
                    String value = header.substring(pos + 1).trim();
                    headers.add(new BasicHeader(key, value));
                } catch (Throwable t) {
                }
            }
        }
        return headers;
    }

    @Override
    public Header[] getRequestHeaders() {
        final List<Header> headers = getRequestHeadersList();
        return headers.toArray(new Header[headers.size()]);
    }

    @Override
    public HttpEntity getRequestEntity() {
        // No entity is built unless a body is allowed and text is present. An encoding failure
        // also falls back to null.
        if (isRequestBodyAllowed()) {
            String body = getBodyText();
            if (body != null) {
                try {
                    return new StringEntity(body);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return null;
    }

    public String getUrlText() {
        return getUrlText(null);
    }

    public String getUrlText(String defaultURL) {
        return urlEditText != null ? urlEditText : defaultURL;
    }

    public String getBodyText() {
        return getBodyText(null);
    }

    public String getBodyText(String defaultBody) {
        return bodyEditText != null ? bodyEditText : defaultBody;
    }


    public String getHeadersText() {
        return getHeadersText(null);
    }

    public String getHeadersText(String defaultHeaders) {
        return headersEditText != null ? headersEditText : defaultHeaders;
    }

    protected final void debugHeaders(String TAG, Header[] headers) {
        if (headers != null) {
            for (Header h : headers) {
                String message = String.format(Locale.US, "%s : %s", h.getName(), h.getValue());
            }
        }
    }

    /**
     * Null in, null out; otherwise the printed stack trace with its causes.
     */
    protected static String throwableToString(Throwable t) {
        if (t == null) {
            return null;
        }
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Clearing these makes every text getter return its default argument again.
     */
    protected final void clearOutputs() {
        headersEditText = null;
        urlEditText = null;
        bodyEditText = null;
    }

    @Override
    public AsyncHttpClient getAsyncHttpClient() {
        return asyncHttpClient;
    }

    @Override
    public void setAsyncHttpClient(AsyncHttpClient httpClient) {
        // Later runs and cancels use this client. The getHttpRequest hook applies only if the new
        // client routes newAsyncHttpRequest to it.
        asyncHttpClient = httpClient;
    }

    @Override
    public boolean isCancelButtonAllowed() {
        return false;
    }

    protected final void debugResponse(String TAG, String response) {
    }
    @Override
    public String getDefaultHeaders() {
        return null;
    }
    @Override
    public AsyncHttpRequest getHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
        return null;
    }
    protected final void debugThrowable(String TAG, Throwable t) {
    }

    protected  final void debugStatusCode(String TAG, int statusCode) {

    }
}
