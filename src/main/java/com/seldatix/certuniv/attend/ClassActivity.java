/*
 * Looks up the student's current class on the server and hands the details back to the caller
 * through setResult. onCreate reads uni_cd and stud_cd from the starting intent. If either is
 * missing or empty it returns cert_class "fail" at once; otherwise it calls onRunButtonPressed.
 * The overrides give BaseHttpActivity a GET to getDefaultURL with no request body and a handler
 * that parses the reply into getClassResult. A false retValue returns the incoming intent
 * unchanged. A found class returns its fields plus cert_class "success", and the screen closes two
 * seconds later. A network failure only shows a message.
 */
package com.seldatix.certuniv.attend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ClassActivity extends BaseHttpActivity {

	private String mstudent_no;
	private String mclass_cd;
	private String msubject_cd;
	private String msubject_div_cd;
	private String mclassday;
	private String mprof_no;
	private String mclasshour_start_time;
	private String mclasshour_end_time;
	private String mprof_name;
	private String mstudent_name;
	private String mcoll_name;
	private String mdept_name;
	private String mclass_name;
	private String mclass_cert_no;
	private String mclass_cert_time;
	private String mcert_type;
	private String mclassroom_no;
	private String mStrUniCD = null;
	private String mStrStudCD = null;
	private static int nCertTypeCnt = 0; 
	private TextView mtv_req_class;
	private boolean mbCertTypeRetry = false;
	
	private static final String LOG_TAG = "[ClassActivity]";
	static private String  TAG             = "seldaTix";
	static private String  TAG_CLASS       = "[ClassActivity]";
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class);

		mtv_req_class = (TextView) findViewById(R.id.tv_req_class);

		Intent inIntent = getIntent();

		if (inIntent.hasExtra("uni_cd")) {
			mStrUniCD = inIntent.getStringExtra("uni_cd");
		}
 
		if (inIntent.hasExtra("stud_cd")) {
			mStrStudCD = inIntent.getStringExtra("stud_cd");
		}

		// Only changes the waiting message. "yes" in any letter case shows the auth-method text,
		// any other value shows the class-lookup text, and an absent extra leaves the layout's
		// text.
		if (inIntent.hasExtra("cert_type_retry")) {
			String strCertRetry = inIntent.getStringExtra("cert_type_retry");
			if (strCertRetry.equalsIgnoreCase("yes")) {
				mtv_req_class.setText("인증방식을 확인중입니다.\n잠시만 기다리세요. ");
			} else {
				mtv_req_class.setText("강의정보 조회중입니다.\n잠시만 기다리세요. ");
			}
		}

		// The URL needs both codes. The fail result reuses the incoming intent, so the caller also
		// gets its own extras back, and the return keeps the request from starting after finish.
		if (mStrUniCD == null || mStrStudCD == null || mStrUniCD.isEmpty() || mStrStudCD.isEmpty()) {
			inIntent.putExtra("cert_class", "fail");
			setResult(RESULT_OK, inIntent);
			finish();
			return;
		}
		onRunButtonPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setDestroy();
	}

	@Override
	public RequestHandle executeHttp(AsyncHttpClient client, String url, Header[] headers, HttpEntity entity,
			ResponseHandlerInterface responseHandler) {
		// Passes null instead of entity, so the GET never carries a body whatever entity the base
		// class supplies.
		return client.get(this, url, headers, null, responseHandler);
	}

	@Override
	public void finish() {
		// Setting zero animations before finishing closes the screen with no transition, including
		// the delayed close after a success.
		overridePendingTransition(0, 0);
		super.finish();
	}

	@Override
	public String getDefaultURL() {
		// 현재 강의 조회
		// Values are joined without URL-encoding, e.g. "?univ_cd=A1&student_no=123", so they must
		// already be URL-safe.
		return PROTOCOL + DOMAIN_IP + "/app/getCurrentClass?univ_cd=" + mStrUniCD + "&student_no=" + mStrStudCD;
	}

	@Override
	public boolean isRequestBodyAllowed() {
		return false;
	}

	@Override
	public boolean isRequestHeadersAllowed() {
		return false;
	}

	@Override
	public ResponseHandlerInterface getResponseHandler() {
		return new BaseJsonHttpResponseHandler<getClassResult>() {
			@Override
			public void onStart() {
				clearOutputs();
			}

			@Override
			protected getClassResult parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				// Reads the reply as a stream of JSON values and returns only the first one,
				// mapped to getClassResult; any later values are ignored.
				ObjectMapper json_mapper = new ObjectMapper();

				JsonParser jp = new JsonFactory().createParser(rawJsonData);
				MappingIterator<getClassResult> mit = json_mapper.readValues(jp, getClassResult.class);
				return mit.next();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
								  getClassResult errorResponse) {
				debugHeaders(TAG_CLASS, headers);

				debugStatusCode(TAG_CLASS, statusCode);

				debugThrowable(TAG_CLASS, throwable);

				// The raw body is logged only when an error body was parsed into an object.
				if (errorResponse != null) {
					debugResponse(TAG_CLASS, rawJsonData);
				}
				// No result is set and the activity is not finished here.
				mtv_req_class.setText("네트웍 오류가 발생하였습니다.\n잠시후에 시도하세요.");
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, getClassResult response) {
				// A null parsed body ends the callback without setting a result or closing the
				// screen.
				if(response == null)
					return;
				
				// With no current class, the incoming intent goes back without a cert_class extra,
				// which sets this case apart from both the fail and success results.
				if(	!response.getretValue()){
					
					Intent break_intent = getIntent();
					setResult(RESULT_OK, break_intent);
					mtv_req_class.setText("출결 강의 조회 완료.\n현재 수강중인 강의가 없습니다.");
					finish();
					return;
				}
				
				// Each field is copied to a member and then put into the result under the same
				// name as the response field.
				getClassResult.objAttend objClassInfo = response.getobjAttend();
				
				msubject_cd = objClassInfo.getsubject_cd();
				msubject_div_cd = objClassInfo.getsubject_div_cd();
				mclass_cd = objClassInfo.getclass_cd();
				mclass_name = objClassInfo.getclass_name();
				mclassday = objClassInfo.getclassday();
				mclasshour_start_time = objClassInfo.getclasshour_start_time();
				mclasshour_end_time = objClassInfo.getclasshour_end_time();
				mprof_no = objClassInfo.getprof_no();
				mprof_name = objClassInfo.getprof_name();
				mstudent_no = objClassInfo.getstudent_no();
				mstudent_name=objClassInfo.getstudent_name();
				mcoll_name = objClassInfo.getcoll_name();
				mdept_name = objClassInfo.getdept_name();
				mclass_cert_no = objClassInfo.getclass_cert_no();
				mclass_cert_time = objClassInfo.getclass_cert_time();
				mcert_type = objClassInfo.getcert_type();
				mclassroom_no = objClassInfo.getclassroom_no();
				
				// Reusing getIntent keeps the caller's uni_cd and stud_cd extras in the returned
				// intent next to the class details.
				Intent break_intent = getIntent();
				
				break_intent.putExtra("subject_cd", msubject_cd);
				break_intent.putExtra("subject_div_cd", msubject_div_cd);
				break_intent.putExtra("class_cd", mclass_cd);
				break_intent.putExtra("class_name", mclass_name);
				break_intent.putExtra("classday", mclassday);
				break_intent.putExtra("classhour_start_time",mclasshour_start_time);
				break_intent.putExtra("classhour_end_time", mclasshour_end_time);
				break_intent.putExtra("prof_no", mprof_no);
				break_intent.putExtra("prof_name", mprof_name);
				break_intent.putExtra("student_no", mstudent_no);
				break_intent.putExtra("student_name", mstudent_name);
				break_intent.putExtra("coll_name", mcoll_name);
				break_intent.putExtra("dept_name", mdept_name);
				break_intent.putExtra("class_cert_no", mclass_cert_no);
				break_intent.putExtra("class_cert_time", mclass_cert_time);
				break_intent.putExtra("cert_type", mcert_type);
				break_intent.putExtra("classroom_no", mclassroom_no);
				break_intent.putExtra("cert_class", "success");
				setResult(RESULT_OK, break_intent);
				
				// The result is already set; the screen closes 2 seconds later without holding the
				// main thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
			}
		};
	}

	@Override
	public int getHttpTitle() {
		// Uses the app name string resource as the HTTP title.
		return R.string.app_name;
	}

}
