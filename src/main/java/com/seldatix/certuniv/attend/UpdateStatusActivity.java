/*
 * Sends one status update for a student's class to the server and hands the outcome back to the
 * launching activity. onCreate copies five identifiers from the intent, then either calls the
 * inherited onRunButtonPressed or, if any identifier is missing, closes. The overrides supply the
 * GET URL, the GET call and a handler that parses a getUpdateAppResult. A parsed reply is returned
 * through setResult before a delayed close, while a failure keeps the activity open.
 */
package com.seldatix.certuniv.attend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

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

public class UpdateStatusActivity extends BaseHttpActivity {
    private static final String LOG_TAG = "[" + UpdateStatusActivity.class.getSimpleName() + "]";

    private String muniv_cd = null;
    private String mstudent_no = null;
    private String mprof_no = null;
    private String mclass_cd = null;
    private String mclassday = null;

    @Override
    public int getHttpTitle() {
        return R.string.app_name;
    }

    public UpdateStatusActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update_status);

        // get parameters from previous activity
        boolean isAllOk = true;
        // All five extras are required; a missing one clears isAllOk, but the later checks still
        // run. The key uni_cd fills muniv_cd.
        Intent parent = getIntent();
        if (parent.hasExtra("student_no")) {
            mstudent_no = parent.getStringExtra("student_no");
        } else {
            isAllOk = false;
        }
        if (parent.hasExtra("uni_cd")) {
            muniv_cd = parent.getStringExtra("uni_cd");
        } else {
            isAllOk = false;
        }
        if (parent.hasExtra("class_cd")) {
            mclass_cd = parent.getStringExtra("class_cd");
        } else {
            isAllOk = false;
        }
        if (parent.hasExtra("classday")) {
            mclassday = parent.getStringExtra("classday");
        } else {
            isAllOk = false;
        }
        if (parent.hasExtra("prof_no")) {
            mprof_no = parent.getStringExtra("prof_no");
        } else {
            isAllOk = false;
        }

        if (isAllOk == true) {
            onRunButtonPressed();
        } else {
            // No setResult was called on this path, so the caller receives RESULT_CANCELED with no
            // data.
            finish();
        }
    }

    @Override
    public void finish() {
        // Every close in this class, including the missing-extras exit and the delayed close,
        // passes through here and requests zero enter and exit animations.
        super.overridePendingTransition(0, 0);
        super.finish();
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
        // Only class_cd and classday are UTF-8 percent-encoded; the other three values go in
        // unencoded. For example, class_cd A 1&B becomes A+1%26B, so its ampersand cannot start a
        // new parameter.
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
                // With no parsed result there is no setResult and no finish, so the activity stays
                // open.
                if (response == null){
                    return;
                } else {
                    debugResponse(LOG_TAG, rawJsonResponse);
                    boolean update_retValue =response.getretValue();

                    // The launching intent is reused, so the caller gets its five extras back plus
                    // update_status. A retValue of Success gives success, and anything else, such
                    // as FAIL, gives fail; both come under RESULT_OK.
                    Intent intent = getIntent();
                    if(update_retValue==false) {
                        intent.putExtra("update_status", "fail");
                    }else{
                        intent.putExtra("update_status", "success");
                    }
                    setResult(RESULT_OK, intent);
                    // The activity closes about a second after the result is set, without holding
                    // the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, getUpdateAppResult errorResponse) {
                // Neither sets a result nor finishes, so the activity stays open after the
                // message.
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                debugThrowable(LOG_TAG, throwable);
                if(errorResponse!=null) {
                    debugResponse(LOG_TAG, rawJsonData);
                }
                error_message("네트웍 오류가 발생하였습니다.\n잠시후에 시도하세요.");
            }


        };
    }

    @Override
    public RequestHandle executeHttp(AsyncHttpClient client, String url, Header[] headers, HttpEntity entity, ResponseHandlerInterface responseHandler) {
        // The query is already in the URL, so no params are sent and the entity argument goes
        // unused.
        return client.get(this, url, headers, null, responseHandler);
    }

}
