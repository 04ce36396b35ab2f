/*
 * Base for activities that send HTTP requests through their own AsyncHttpClient and keep the
 * handles of the requests they start. onCreate loads the server protocol and address from string
 * resources into static fields. onRunButtonPressed then gathers the URL, parsed headers, optional
 * body and response handler and passes them to executeHttp, which this class does not define. The
 * client asks the getHttpRequest hook for a request object before building its own.
 */
package com.seldatix.certuniv.attend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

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

public abstract class BaseHttpActivity extends Activity implements HttpInterface {
    private static final String LOG_TAG = "[BaseHttpActivity]";
    private String headersEditText;
    private String urlEditText;
    private String bodyEditText;
    /**
     * Static, so one value is shared by every instance of every subclass, and the most recent
     * onCreate decides it.
     */
    protected static String PROTOCOL="http://";
    protected static final String PROTOCOL_HTTP="http://";
    protected static final String PROTOCOL_HTTPS="https://";
    /**
     * Stays null until the first onCreate fills it from the server_url resource.
     */
    protected static String DOMAIN_IP;
    private static int mUniv_no=1;
    /**
     * Only request creation changes. A non-null getHttpRequest result is used as is; otherwise the
     * library builds its default request, which is what happens here because the base hook returns
     * null.
     */
    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            AsyncHttpRequest request = BaseHttpActivity.this.getHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
            if (request != null) {
                return request;
            } else {
                return super.newAsyncHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
            }
        }
    };
    /**
     * Live list handed out by getRequestHandles. addRequestHandle appends to it, and nothing in
     * this class removes entries.
     */
    private final List<RequestHandle> requestHandles = new LinkedList<>();

    private boolean useHttps = true;

    public BaseHttpActivity() {
    }

    /**
     * Set by setDestroy and never cleared here. error_message checks it so that no dialog is built
     * after the owner marks the activity as going away.
     */
    private boolean mbIamDestroyed=false;
    public void setDestroy() {
        mbIamDestroyed=true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        headersEditText = null;
        urlEditText = null;
        bodyEditText = null;
        mUniv_no=1;

        PROTOCOL=getResources().getString(R.string.server_protocol);
        DOMAIN_IP=getResources().getString(R.string.server_url);
    }

    void error_message(String msg) {
        if(mbIamDestroyed) return;
        Context context = new ContextThemeWrapper(BaseHttpActivity.this, R.style.AppTheme);
        android.app.AlertDialog.Builder alert_confirm = new android.app.AlertDialog.Builder(context);
        alert_confirm.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert_confirm.setMessage(msg);
        android.app.AlertDialog alert = alert_confirm.create();
        alert.show();
    }
    @Override
    public List<RequestHandle> getRequestHandles() {
        return requestHandles;
    }

    @Override
    public void addRequestHandle(RequestHandle requestHandle) {
        if (requestHandle != null) {
            requestHandles.add(requestHandle);
        }
    }

    @Override
    public void onRunButtonPressed() {
        // Arguments are evaluated left to right: client, URL (the stored URL text if set, else
        // getDefaultURL()), headers, entity and handler. The returned handle is then recorded.
        addRequestHandle(executeHttp(getAsyncHttpClient(), getUrlText(getDefaultURL()), getRequestHeaders(), getRequestEntity(), getResponseHandler()));
    }

    @Override
    public void onCancelButtonPressed() {
        // Cancels the requests the client tracks under this activity as context. Passing true lets
        // requests that are already running be interrupted.
        asyncHttpClient.cancelRequests(BaseHttpActivity.this, true);
    }

    public List<Header> getRequestHeadersList() {
        List<Header> headers = new ArrayList<>();
        String rawHeaders = headersEditText;
        // Text of three characters or fewer yields no headers, so even "a=b" is ignored. Longer
        // text is split on LF or CRLF, giving one candidate header per line.
        if (rawHeaders != null && rawHeaders.length() > 3) {
            for (String header : rawHeaders.split("\\r?\\n")) {
                try {
                    int pos = header.indexOf('=');
                    // A line with no '=' gives -1, and one starting with '=' gives 0. Both throw,
                    // and the empty catch skips only that line while keeping the others.
                    if (1 > pos) {
                        throw new IllegalArgumentException("Wrong header format, may be 'Key=Value' only");
                    }
                    // Splits at the first '=' and trims both sides. For example, " Accept =
                    // text/html " gives key "Accept" and value "text/html", and "a=b=c" gives key
                    // "a" and value "b=c".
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
        // A body is sent only when isRequestBodyAllowed is true and body text exists. Otherwise,
        // or if StringEntity rejects the encoding, null means no entity.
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
        // Stored text takes priority; the default is returned only while the field is null.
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
     * Renders the full stack trace, including causes, into a string. A null throwable gives null
     * rather than an empty string.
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

    protected final void debugStatusCode(String TAG, int statusCode) {
        String message = String.format(Locale.US, "Return Status Code: %d", statusCode);
    }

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
        // Later runs and onCancelButtonPressed use the replacement. Unless it overrides
        // newAsyncHttpRequest itself, the getHttpRequest hook no longer applies.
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
}
