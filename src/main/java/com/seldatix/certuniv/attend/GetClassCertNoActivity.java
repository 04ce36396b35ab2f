/*
 * Looks up a class certification number from the server for one student's class, then hands the
 * attempt to ClassCertProcActivity. onCreate reads the class, student and beacon extras, treats a
 * non-empty UUID as beacon mode and starts the request; getDefaultURL builds a GET query from
 * those fields, and the response handler picks the next step. In beacon mode with USE_BEACON on, a
 * found number opens the processing screen at once and a miss returns to the caller; otherwise the
 * user types a number and taps the check button. onActivityResult checks the processing screen's
 * answer and passes only an accepted attempt back with success extras.
 */
package com.seldatix.certuniv.attend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class GetClassCertNoActivity extends BaseHttpActivity {

    private static final String LOG_TAG = "[GetClassCertNoAct]";

    // intent extra values
    private String mStrUniCD = null;
    private String mStrStudCD = null;
    private String mStrClassCD = null;
    private String mStrClassDay = null;
    private String mStrProfNo = null;
    private String mStrCertClassNo = null;
    private String mStrClassStartTime = null;
    /**
     * Result text received from the processing screen.
     */
    private String mClass_Proc_Result = null;


    private TextView tx_class_cert_no = null;
    private EditText et_class_cert_no = null;
    private Button bt_check_class = null;

    // beacon
    private String  mStrBeaconUUID = null;
    private String mstrBeaconPower = null;
    private String mstrBDName = null;
    /**
     * True only when a non-empty uuid extra arrived; set once in onCreate.
     */
    public boolean mbIsBeacon = false;
    /**
     * Set from retValue of the last parsed response and reported to the processing screen as
     * cert_check.
     */
    public boolean mbBeaconFromResult = false;
    /**
     * Set by a failed request and cleared by a success with a parsed body; while true the check
     * button only shows an error.
     */
    public boolean mbNetworkError = false;

    private LinearLayout ll_class_info = null;

    // cert type
    public int mnCertType = 0; // 자동이면 1 , 코드면 0
    public String mStrCertType = null;    // BEACON_AUTH

    /**
     * Created only in beacon mode with USE_BEACON on, and dismissed under the same condition, so
     * it is non-null whenever it is dismissed.
     */
    public ProgressDialog mprogressdlg;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_class_cert_no);

        ll_class_info = (LinearLayout)findViewById(R.id.ll_class_info);

        et_class_cert_no = (EditText)findViewById(R.id.et_class_cert_no);
        bt_check_class = (Button)findViewById(R.id.bt_check_class);
        tx_class_cert_no = (TextView)findViewById(R.id.tx_class_cert_no);


        Intent intent = getIntent();
        // An extra that is absent leaves its field null, which then appears as "null" in the
        // request URL.
        if (intent.hasExtra("student_no")) {
            mStrStudCD = intent.getStringExtra("student_no");

        }
        if (intent.hasExtra("uni_cd")) {
            mStrUniCD = intent.getStringExtra("uni_cd");
        }
        if (intent.hasExtra("class_cd")) {
            mStrClassCD = intent.getStringExtra("class_cd");
        }
        if (intent.hasExtra("classday")) {
            mStrClassDay = intent.getStringExtra("classday");
        }
        if (intent.hasExtra("prof_no")) {
            mStrProfNo = intent.getStringExtra("prof_no");
        }
        if (intent.hasExtra("classhour_start_time")) {
            mStrClassStartTime = intent.getStringExtra("classhour_start_time");
        }


        // beacon info
        if (intent.hasExtra("uuid")) {
            mStrBeaconUUID = intent.getStringExtra("uuid");
        }
        if (intent.hasExtra("bdname")) {
            mstrBDName = intent.getStringExtra("bdname");
        }


        // cert type 1 : 자동 인증번호
        mnCertType = 0;
        if (intent.hasExtra("cert_type")) {
            mStrCertType = intent.getStringExtra("cert_type");
            if (mStrCertType == null || mStrCertType.isEmpty()) {
                mnCertType = 0;
            } else {
                // Example: "beacon_auth" gives 1, and any other non-empty value leaves 0.
                if(mStrCertType.equalsIgnoreCase("BEACON_AUTH")) {
                    mnCertType = 1;
                }
            }
        }

        // UUID 가 있으면 비컨 인증
        if (mStrBeaconUUID == null || mStrBeaconUUID.isEmpty())
        {
            mbIsBeacon = false;
        } else {
            mbIsBeacon = true;
        }

        // The class info is hidden and a progress dialog shown while the beacon lookup runs.
        if (mbIsBeacon == true){
            if (CommonConst.USE_BEACON) {
                mprogressdlg = ProgressDialog.show(this, "비컨검색", "잠시만기다리세요", true);
                ll_class_info.setVisibility(View.GONE);
            }
        }



        // 비컨사용하는데, 블루투스 안켜져있는 경우 알림
        if (CommonConst.USE_BEACON && mbIsBeacon == false && mnCertType == 1) {  // 비콘사용이면
            ll_class_info.setVisibility(View.GONE);

            ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AppTheme );
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            builder.setMessage("비콘 정보를 수신할 수 없습니다.\n블루투스가 켜져있는지 확인해주세요.");
            builder.show();
        }

        // Runs after every extra and mode flag is set, so anything it triggers sees their final
        // values.
        onRunButtonPressed();

        bt_check_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual path: the typed number is checked before the processing screen is opened.
                mStrCertClassNo = et_class_cert_no.getText().toString();
                if (mStrCertClassNo.isEmpty()) {
                    error_message("인증번호를 입력하세요.");
                    return;
                }
                if (mbNetworkError == true) {
                    error_message("네트웍 또는 서버 오류가 발생했습니다.\n잠시후에 시도하세요.");
                    return;
                }

                callCertProc();


            }
        });

    }   // onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setDestroy();
    }


    /**
     * Always sends a GET; the entity is ignored and no params are passed, consistent with
     * isRequestBodyAllowed returning false.
     */
    public RequestHandle executeHttp(AsyncHttpClient client, String strUrl, Header[] headers, HttpEntity entity, ResponseHandlerInterface responseHandler) {
         return client.get(this, strUrl, headers, null, responseHandler);
    }


    /**
     * Class code, class day, UUID and bdname are URL-encoded, while university code, student
     * number and professor number are appended as they are. For example, a class code "A 1" is
     * sent as "A+1". A missing class code or class day is sent as "null". A missing or empty UUID
     * or bdname is sent as "NS".
     */
    @Override
    public String getDefaultURL() {
        String strClsCD= null;
        String strClsDay = null;

        try {
            // If encoding throws, the value stays null and is appended as "null".
            if (mStrClassCD != null) strClsCD= URLEncoder.encode(mStrClassCD, "UTF-8");
            if (mStrClassDay != null) strClsDay = URLEncoder.encode(mStrClassDay, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Example: uni "U1", student "S1", class "A 1", no class day, prof "P", no UUID, bdname
        // "B" gives
        // ...getClassCertNo?univ_cd=U1&student_no=S1&class_cd=A+1&classday=null&prof_no=P&uuid=NS&bdname=B.
        String strRequest = PROTOCOL + DOMAIN_IP + "/app/getClassCertNo?univ_cd=" + mStrUniCD + "&student_no=" + mStrStudCD + "&class_cd=" + strClsCD + "&classday=" + strClsDay + "&prof_no=" + mStrProfNo;

        if (mStrBeaconUUID != null && !mStrBeaconUUID.isEmpty()) {

            String strUUID = null;
            try {
                strUUID = URLEncoder.encode(mStrBeaconUUID, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            strRequest += "&uuid=" + strUUID;
        } else {
            strRequest += "&uuid=NS";
        }

        if (mstrBDName != null && !mstrBDName.isEmpty()) {

            String strBDname= null;
            try {
                strBDname = URLEncoder.encode(mstrBDName, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            strRequest += "&bdname=" + strBDname;
        } else {
            strRequest += "&bdname=NS";
        }

        return strRequest;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the processing screen is examined; anything else goes straight to
        // super.
        if (resultCode == Activity.RESULT_OK && requestCode == CommonConst.REQUEST.REQ_CERT_PROC) {

            if (data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // Without a cert_proc_status extra nothing is shown and the screen stays open.
            if (data.hasExtra("cert_proc_status") == true) {
                String strProcStatus = data.getStringExtra("cert_proc_status");
                mClass_Proc_Result = data.getStringExtra("cert_proc_result");
                if (mClass_Proc_Result == null || mClass_Proc_Result.isEmpty()) {
                    error_message("인증번호가 일치하지 않거나 강의시간이 아닙니다.");
                } else {

                    // Only this exact mismatch text, compared ignoring case, is rejected; any
                    // other non-empty result counts as success.
                    if (mClass_Proc_Result.equalsIgnoreCase("인증번호가 일치하지 않습니다.")) {
                        error_message("인증번호가 일치하지 않습니다.");
                    } else {
                        // Success is returned on the launch intent with four extras added.
                        Intent backIntent = getIntent();
                        backIntent.putExtra("cert_no_status", "success");
                        backIntent.putExtra("cert_class_no", mStrCertClassNo);
                        backIntent.putExtra("cert_proc_status", strProcStatus);
                        backIntent.putExtra("cert_proc_result", mClass_Proc_Result);
                        setResult(Activity.RESULT_OK, backIntent);
                        finish();
                    }
                }

            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void callCertProc() {
        Intent intent = new Intent(this, ClassCertProcActivity.class);
        intent.putExtra("student_no", mStrStudCD);
        intent.putExtra("uni_cd", mStrUniCD);
        intent.putExtra("class_cd", mStrClassCD);
        intent.putExtra("classday", mStrClassDay);
        intent.putExtra("prof_no", mStrProfNo);
        intent.putExtra("classhour_start_time", mStrClassStartTime);
        intent.putExtra("class_cert_no", mStrCertClassNo);


        // Tells the processing screen whether the last lookup returned retValue true.
        if (mbBeaconFromResult == true) {
            intent.putExtra("cert_check", "SUCCESS");
        } else {
            intent.putExtra("cert_check", "FAIL");
        }


        startActivityForResult(intent, CommonConst.REQUEST.REQ_CERT_PROC);
    }


    @Override
    public ResponseHandlerInterface getResponseHandler() {

        return new BaseJsonHttpResponseHandler<getClassCertNoResult>() {

            @Override
            public void onStart() {
                clearOutputs();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, getClassCertNoResult response) {
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                // With a null parsed body nothing below runs, so the flags keep their values and
                // the dialog stays up.
                if(response!=null) {
                    debugResponse(LOG_TAG, rawJsonResponse);
                    mbNetworkError = false;

                    try {
                        // Pauses this callback for half a second before the progress dialog is
                        // dismissed.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (mbIsBeacon == true) {
                        if (CommonConst.USE_BEACON) {
                            mprogressdlg.dismiss();
                        }
                    }
                    // No number was issued; in beacon mode the screen closes with OK and a launch
                    // intent that carries no cert_no_status extra.
                    if (response.getretValue() == false) {
                        et_class_cert_no.setFocusable(true);

                        mbBeaconFromResult = false;

                        if (mbIsBeacon == true) {
                            if (CommonConst.USE_BEACON) {
                                Intent intent = getIntent();
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }
                    } else {
                        mbBeaconFromResult = true;
                        String strCertNo = response.getclass_cert_no();
                        tx_class_cert_no.setText("인증번호 : " + strCertNo);
                        // The number is placed in the text view but kept invisible, so in manual
                        // mode the user still types it.
                        tx_class_cert_no.setVisibility(View.INVISIBLE);
                        et_class_cert_no.setFocusable(true);


                        if (mbIsBeacon == true) {
                            if (CommonConst.USE_BEACON) {
                                // Beacon mode skips manual entry and opens the processing screen
                                // with cert_check SUCCESS.
                                callCertProc();
                            }
                        }

                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, getClassCertNoResult response) {
                debugHeaders(LOG_TAG, headers);
                debugStatusCode(LOG_TAG, statusCode);
                debugThrowable(LOG_TAG, throwable);
                if(response!=null) {
                    debugResponse(LOG_TAG, rawJsonData);
                }


                // Same condition under which the dialog was created in onCreate.
                if (mbIsBeacon == true) {
                    if (CommonConst.USE_BEACON) {
                        mprogressdlg.dismiss();
                    }
                }

                tx_class_cert_no.setText("네트웍 또는 서버오류 발생" );
                // Blocks the check button until a later successful response clears it.
                mbNetworkError = true;
                error_message("네트웍 또는 서버 오류가 발생하였습니다.\n잠시후에 시도하세요.");
            }
            @Override
            protected getClassCertNoResult parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Maps the first JSON value in the body to getClassCertNoResult, for success and
                // failure bodies alike.
                return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), getClassCertNoResult.class).next();
            }
        };
    }

    @Override
    public int getHttpTitle() {
        return R.string.app_name;
    }

    @Override
    public boolean isRequestHeadersAllowed() {
        return false; //사용안함
    }

    @Override
    public boolean isRequestBodyAllowed() {
        return false;
    }
}
