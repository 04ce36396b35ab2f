/*
 * Starts a class-attendance certification request behind a dimmed waiting screen, then hands the
 * server's verdict back to the screen that launched it. onCreate copies the class and student
 * values from the launching Intent's extras into fields, and its last step calls the inherited
 * onRunButtonPressed; the overrides below supply the base class with the GET call, the URL from
 * getDefaultURL and the JSON response handler. When a reply parses, the handler shows the server's
 * message, adds success or fail plus that message as extras to the launching Intent, returns it
 * with RESULT_OK and finishes a second later. On a network failure it logs and shows an error
 * message, sets no result and does not finish.
 */
package com.seldatix.certuniv.attend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ClassCertProcActivity extends BaseHttpActivity {
    private static final String LOG_TAG = "[ClassCertProcActivity]";
    private TextView tv_cert_class;
    /**
     * Filled once from the launching Intent in onCreate and read only by getDefaultURL; none of
     * these changes after that.
     */
    private String mStrUniCD    = null;
    private String mStrStudCD   = null;
    private String mStrClassCD   = null;
    private String mStrClassDay   = null;
    private String mStrProfNo   = null;
    private String mStrClassStartTime   = null;
    private String mStrClassCertNo   = null;
    private String mStrCertCheck    = null;
    /**
     * Holds the server's message after a successful parse; it is both shown on screen and sent
     * back as cert_proc_result.
     */
    private String mStrClassProcResult  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_cert_proc);

        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        // FLAG_DIM_BEHIND makes the 0.4 dimAmount below take effect. Plain assignment replaces
        // every other window flag.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.4f;
        getWindow().setAttributes(lpWindow);

        tv_cert_class = (TextView)findViewById(R.id.tv_cert_class);
        // Stays on screen until a parsed reply replaces it; a reply that parses to null leaves it
        // in place.
        tv_cert_class.setText("인증 중입니다.\n잠시만 기다리세요.");

        Intent intent = getIntent();
        // Missing extras leave their fields null.
        if ( intent.hasExtra("student_no") ) {
            mStrStudCD = intent.getStringExtra("student_no");
        }
        if ( intent.hasExtra("uni_cd") ) {
            mStrUniCD = intent.getStringExtra("uni_cd");
        }
        if ( intent.hasExtra("class_cd") ) {
            mStrClassCD = intent.getStringExtra("class_cd");
        }
        if ( intent.hasExtra("classday") ) {
            mStrClassDay = intent.getStringExtra("classday");
        }
        if ( intent.hasExtra("prof_no") ) {
            mStrProfNo = intent.getStringExtra("prof_no");
        }
        if ( intent.hasExtra("classhour_start_time") ) {
            mStrClassStartTime = intent.getStringExtra("classhour_start_time");
        }
        if ( intent.hasExtra("class_cert_no") ) {
            mStrClassCertNo = intent.getStringExtra("class_cert_no");
        }
        if ( intent.hasExtra("cert_check") ) {
            mStrCertCheck = intent.getStringExtra("cert_check");
        }

        // Must come after the extras are read, because getDefaultURL builds the request from these
        // fields.
        onRunButtonPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setDestroy();
    }

    @Override
    public RequestHandle executeHttp(AsyncHttpClient client, String URL, Header[] headers, HttpEntity entity,
                                     ResponseHandlerInterface responseHandler) {
        // Always a GET: the entity argument is ignored and null is passed as the request params,
        // so every value travels in the query string of URL.
        return client.get(this, URL, headers, null, responseHandler);
    }

    @Override
    public int getHttpTitle() {
        return R.string.app_name;
    }

    @Override
    public String getDefaultURL() {
        // Only class_cd and classday are URL-encoded as UTF-8, so a class_cd of A 1 becomes A+1;
        // the other fields go in as they are, and Java string joining writes any null field as the
        // text null.
        String strClassCD = null;
        String strClassDay = null;
        try {
            if (mStrClassCD != null) strClassCD = URLEncoder.encode(mStrClassCD, "UTF-8");
            if (mStrClassDay != null) strClassDay = URLEncoder.encode(mStrClassDay, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String strURL = PROTOCOL + DOMAIN_IP + "/app/classCertProc?univ_cd=" + mStrUniCD + "&student_no=" + mStrStudCD + "&class_cd="+strClassCD+"&classday="+strClassDay+"&prof_no="+mStrProfNo+"&classhour_start_time="+mStrClassStartTime+"&class_cert_no="+mStrClassCertNo;
        // cert_check is sent only when it holds text; a missing or empty extra leaves the
        // parameter off entirely.
        if ( mStrCertCheck != null && !mStrCertCheck.isEmpty() )
            strURL += "&cert_check="+mStrCertCheck;
        return strURL;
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
        return new BaseJsonHttpResponseHandler<getClassCertProcResult>() {
            @Override
            public void onStart() {
                // called before request is started
                clearOutputs();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, getClassCertProcResult response) {
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                // A reply that parsed to null stops here: no result is set and the activity does
                // not finish on its own.
                if(response == null) {
                    return;
                }
                debugResponse(LOG_TAG, rawJsonResponse);

                // retValue decides only the status extra; the message is shown and returned either
                // way.
                boolean success = response.getretValue();

                mStrClassProcResult = response.getresult();
                tv_cert_class.setText(mStrClassProcResult);

                // The launching Intent is reused as the result, so the caller also gets back every
                // extra it sent.
                Intent intent = getIntent();
                intent.putExtra("cert_proc_status", success?"success":"fail");
                intent.putExtra("cert_proc_result", mStrClassProcResult);
                setResult(RESULT_OK, intent);

                // Both the status and the result were set before this, so the caller sees
                // RESULT_OK with them; the result text stays on screen for a second first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, getClassCertProcResult errorResponse) {
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                debugThrowable(LOG_TAG, throwable);
                if(errorResponse != null) {
                    debugResponse(LOG_TAG, rawJsonData);
                }

                // Unlike the success path, this sets no result and does not finish the activity.
                error_message("네트웍 오류가 발생하였습니다.\n잠시후에 시도하세요.");
            }

            @Override
            protected getClassCertProcResult parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Serves both success and failure bodies, since isFailure is not checked; only the
                // first JSON value in the text is read.
                return new ObjectMapper()
                        .readValues(new JsonFactory().createParser(rawJsonData), getClassCertProcResult.class).next();
            }
        };
    }
}
