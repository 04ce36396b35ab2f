/*
 * Asks the server which class the student has now and passes the resulting certification type to
 * the activity given as context. Nothing is sent on construction: start() first calls the
 * inherited initConfig with the stored context and then onRunButtonPressed, and the overrides
 * below give the base class a GET call, the getCurrentClass URL and a JSON handler. The context
 * must be a CertMainActivity, because the success path casts it and calls setCertType. A failed
 * request or a false retValue is only logged and leaves the activity's type untouched.
 */
package com.seldatix.certuniv.attend;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ClassModule extends BaseHttpModule {
    private static final String LOG_TAG = "[ClassModule]";
    private static String TAG_CLASS = "[ClassModule]";
    private String mStrUniCD = null;
    private String mStrStudCD = null;
    private Context mCtx = null;
    private String mcert_type = null;

    private String mstudent_no;
    private String mstudent_name;
    private String mcoll_name;
    private String mdept_name;

    private String mclassday;
    private String mclass_cd;
    private String msubject_cd;
    private String msubject_div_cd;
    private String mclass_name;
    private String mprof_no;
    private String mprof_name;
    private String mclass_cert_time;
    private String mclass_cert_no;
    private String mclasshour_start_time;
    private String mclasshour_end_time;

    /**
     * The student number goes into mstudent_no, which the URL reads; mStrStudCD is not set here.
     */
    public ClassModule(String mStrUniCD, String mstudent_no, Context mCtx) {
        this.mStrUniCD = mStrUniCD;
        this.mstudent_no = mstudent_no;
        this.mCtx = mCtx;
    }
    /**
     * Must be called to send anything; initConfig runs with the stored context before the request
     * is started.
     */
    public void start() {
        super.initConfig(mCtx);

        onRunButtonPressed();
    }

    @Override
    public int getHttpTitle() {
        return R.string.app_name;
    }

    @Override
    public RequestHandle executeHttp(AsyncHttpClient client, String URL, Header[] headers, HttpEntity entity,
                                     ResponseHandlerInterface responseHandler) {
        // The entity is dropped and null is passed as params, so the values travel only in the
        // query string; the stored context is handed to the client.
        return client.get(mCtx, URL, headers, null, responseHandler);
    }

    @Override
    public String getDefaultURL() {
        // Neither value is URL-encoded, and a null one appears in the URL as the text null.
        return PROTOCOL + DOMAIN_IP + "/app/getCurrentClass?univ_cd=" + mStrUniCD + "&student_no=" + mstudent_no;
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
    public ResponseHandlerInterface getResponseHandler() {
        return new BaseJsonHttpResponseHandler<getClassResult>() {
            @Override
            public void onStart() {
                // called before request is started
                clearOutputs();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, getClassResult response) {
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                if(response == null) {
                    return;
                }
                debugResponse(LOG_TAG, rawJsonResponse);

                boolean success = response.getretValue();

                // When retValue is false nothing is set on the activity.
                if(success) {
                    getClassResult.objAttend objAtt = response.getobjAttend();

                    mcert_type = objAtt.getcert_type();
                    // Throws ClassCastException if the module was built with any other kind of
                    // context.
                    CertMainActivity act = (CertMainActivity)mCtx;

                    // Matching ignores case, so cert_num selects the number type as well; a null
                    // cert_type and any unrecognised value both end in type 3.
                    if ( mcert_type != null && mcert_type.equalsIgnoreCase("CERT_NUM") ) {
                        //자동인증학교
                        act.setCertType(CertMainActivity.CERT_TYPE_NUM);
                    } else if ( mcert_type != null && mcert_type.equalsIgnoreCase("PROF_AUTH") ) {
                        //교수인증학교
                        act.setCertType(CertMainActivity.CERT_TYPE_PROF);
                    } else if ( mcert_type == null ) {
                        //수업없음
                        act.setCertType(3);
                    } else {
                        // 서버에러
                        act.setCertType(3);
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, getClassResult errorResponse) {
                // Failures are only logged here; no certification type is set.
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                debugThrowable(LOG_TAG, throwable);
                if(errorResponse != null) {
                    debugResponse(LOG_TAG, rawJsonData);
                }
            }

            @Override
            protected getClassResult parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Reads only the first JSON value, for success and failure bodies alike.
                return new ObjectMapper()
                        .readValues(new JsonFactory().createParser(rawJsonData), getClassResult.class).next();
            }
        };
    }
}
