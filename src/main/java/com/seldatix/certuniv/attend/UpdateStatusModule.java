/*
 * Sends the same status-update GET as the activity version, but without a screen. The constructor
 * stores five identifiers and a Context, and start() passes that Context to initConfig before
 * calling onRunButtonPressed. The query is built from the stored fields, and the request is issued
 * with the stored Context. Replies are parsed into getUpdateAppResult and only logged; nothing is
 * reported back to a caller.
 */
package com.seldatix.certuniv.attend;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class UpdateStatusModule extends BaseHttpModule {
    private static final String LOG_TAG = "[" + UpdateStatusModule.class.getSimpleName() + "]";

    private String muniv_cd = null;
    private String mstudent_no = null;
    private String mprof_no = null;
    private String mclass_cd = null;
    private String mclassday = null;
    private Context mCtx = null;


    @Override
    public int getHttpTitle() {
        return R.string.app_name;
    }

    /**
     * All five identifiers are Strings in the order univ_cd, class_cd, classday, prof_no,
     * student_no, so a caller that swaps two of them still compiles and sends the wrong values.
     */
    public UpdateStatusModule(String univ_cd, String class_cd, String classday, String prof_no, String student_no, Context context) {
        muniv_cd = univ_cd;
        mclass_cd = class_cd;
        mclassday = classday;
        mprof_no = prof_no;
        mstudent_no = student_no;
        mCtx = context;
    }

    public void start() {
        // initConfig receives the stored Context first; mCtx is also the context later handed to
        // client.get.
        super.initConfig(mCtx);
        onRunButtonPressed();
    }
    @Override
    public boolean isRequestHeadersAllowed() {
        return false;
    }

    @Override
    public boolean isRequestBodyAllowed() {
        return false;
    }

    @Override
    public String getDefaultURL() {
        // Same URL as the activity: class_cd and classday are UTF-8 percent-encoded, so a space in
        // classday becomes a plus, while the other three values are appended unencoded.
        String encoded_class_cd = null;
        String encoded_classday = null;
        try {
            encoded_class_cd=URLEncoder.encode(mclass_cd, "UTF-8");
            encoded_classday=URLEncoder.encode(mclassday, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return PROTOCOL +DOMAIN_IP +"/app/updateAppStatus?" +"univ_cd="+muniv_cd +"&student_no="
                +mstudent_no+"&prof_no="+mprof_no+"&class_cd="+encoded_class_cd+"&classday="+encoded_classday;
    }

    @Override
    public ResponseHandlerInterface getResponseHandler() {
        return new BaseJsonHttpResponseHandler<getUpdateAppResult>() {
            @Override
            protected getUpdateAppResult parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Parses the first JSON value of the body whether or not the request failed; a
                // body with no value makes next() throw.
                ObjectMapper mapper = new ObjectMapper();
                MappingIterator<getUpdateAppResult> iterator = mapper.readValues(new JsonFactory().createParser(rawJsonData), getUpdateAppResult.class);
                return iterator.next();
            }

            @Override
            public void onStart() {
                clearOutputs();
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, getUpdateAppResult response) {
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                // A null parse result ends the callback with nothing logged beyond the headers and
                // status.
                if (response == null){
                    return;
                } else {
                    debugResponse(LOG_TAG, rawJsonResponse);
                    response.getretValue();
                    try{
                        Thread.sleep(1000);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, getUpdateAppResult errorResponse) {
                // Unlike the activity, a failure here only logs; no message is shown and no state
                // changes.
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                debugThrowable(LOG_TAG, throwable);
                if(errorResponse!=null) {
                    debugResponse(LOG_TAG, rawJsonData);
                }
            }

        };
    }

    @Override
    public RequestHandle executeHttp(AsyncHttpClient client, String url, Header[] headers, HttpEntity entity, ResponseHandlerInterface responseHandler) {
        // Uses the stored Context rather than an activity, and sends no params because the query
        // is already in the URL.
        return client.get(mCtx, url, headers, null, responseHandler);
    }

}
