/*
 * Verifies a typed student number against the server for the university passed in by the caller,
 * then returns the outcome. onCreate reads the uni_name and uni_cd extras. The button stores the
 * entered number and opens StudInfoActivity, and onRunButtonPressed is called only when that
 * screen returns status ok. getDefaultURL, executeHttp and getResponseHandler then describe a GET
 * to checkStudentNo and how its JSON reply is handled. A success reply shows a dialog whose button
 * returns RESULT_OK with cert_uni_cd success and stud_cd; failures show an error and keep the
 * screen open for another try.
 */
package com.seldatix.certuniv.attend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class StudActivity extends BaseHttpActivity {
	static final int PROCESS_SUCCESS = 1;

	/**
	 * Debug tag
	 */
	private static final String LOG_TAG = "[StudActivity]";

	private boolean mbCheckNumber = false;
	private EditText et_stud_number = null;
	private Button bt_check_number = null;
	private TextView tv_univ_name = null;
	private String mStrUnivName = null;
	private String mStrUniCD = null;
	/**
	 * Set from the text field on each button click, then used both as the student_no query value
	 * and as the stud_cd result extra, so it must be set before the request runs.
	 */
	private String mStrStudCD = null;
	private LinearLayout ll_check_studno = null;
	private LinearLayout ll_stud_info = null;
	private String mStrStudSMSCD = null;

	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED, which the caller can tell apart from the RESULT_OK paths
		// that mark cert_uni_cd as success.
		setResult(RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}
	
	/**
	 * Shows a one-button alert; pressing its button is how the server success path finishes,
	 * returning RESULT_OK with cert_uni_cd set to success and stud_cd set to the checked number.
	 */
	void display_message(String message)
	{
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppTheme);
		AlertDialog.Builder alert_box = new AlertDialog.Builder(ctw);
		alert_box.setPositiveButton("확인", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reuses the launching intent as the result, so extras it carried such as uni_name
				// and uni_cd go back to the caller alongside the new ones.
				Intent intent = getIntent();
				intent.putExtra("cert_uni_cd", "success");
				intent.putExtra("stud_cd", mStrStudCD);
				setResult(RESULT_OK, intent);
				dialog.dismiss();
				finish();
			}
		});

		alert_box.setMessage(message);
		alert_box.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	
		setDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child activities return RESULT_OK even when the user backs out, so the status
		// extra, not the result code, decides whether to continue; only status ok proceeds.
		if (resultCode == RESULT_OK) {
			if(data != null
					&& data.hasExtra("status") == true
					&& data.getStringExtra("status").equalsIgnoreCase("ok") == true) {
			
				switch (requestCode) {
				case CommonConst.REQUEST.REQ_CONFIRM_STUD_INFO: // StudInfoActivity
					// After the user confirms the number, the inherited onRunButtonPressed is
					// invoked; the overrides below supply the GET URL and the handler for the
					// server check.
					onRunButtonPressed();
					break;

				case CommonConst.REQUEST.REQ_CONFIRM_STUD_SMS: // StudSMSActivity
					// A matching SMS code ends this screen with the same success result as the
					// server path.
					Intent intent = getIntent();
					intent.putExtra("cert_uni_cd", "success");
					intent.putExtra("stud_cd", mStrStudCD);
					setResult(RESULT_OK, intent);
					finish();
					
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void confirmStudInfo() {
		Intent i_stud_info = new Intent(this, StudInfoActivity.class);
		i_stud_info.putExtra("student_no", this.mStrStudCD);
		startActivityForResult(i_stud_info, CommonConst.REQUEST.REQ_CONFIRM_STUD_INFO);
	}

	private void confirmStudSMS() {
		Intent i_stud_info = new Intent(this, StudSMSActivity.class);
		i_stud_info.putExtra(StudSMSActivity.EXTRA_CONFIRM_SMS_NUMBER, this.mStrStudSMSCD);
		startActivityForResult(i_stud_info, CommonConst.REQUEST.REQ_CONFIRM_STUD_SMS);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stud);
		et_stud_number = (EditText) findViewById(R.id.et_stud_number);
		bt_check_number = (Button) findViewById(R.id.bt_check_number);
		tv_univ_name = (TextView) findViewById(R.id.tv_univ_name);
		ll_check_studno = (LinearLayout) findViewById(R.id.ll_check_studno);
		ll_stud_info = (LinearLayout) findViewById(R.id.ll_stud_info);
		
		Intent intent = getIntent();
		if(intent.hasExtra("uni_name") == true)
		{
		this.mStrUnivName = intent.getStringExtra("uni_name");
		tv_univ_name.setText(this.mStrUnivName);
		}
		
		if(intent.hasExtra("uni_cd") == true)
			this.mStrUniCD = intent.getStringExtra("uni_cd");
		
		mbCheckNumber = false;
		bt_check_number.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input stops here with an error and no screen is launched; any non-empty
				// text, including only spaces, goes on to confirmation.
				mStrStudCD = et_stud_number.getText().toString();
				if(mStrStudCD.isEmpty()) {
					error_message("학번을 입력하세요.");
					return;
				}
				confirmStudInfo();
			}
		});
	}
	
	@Override
	public int getHttpTitle() {
		return R.string.app_name;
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
	public RequestHandle executeHttp(AsyncHttpClient client, String URL, Header[] headers, HttpEntity entity, ResponseHandlerInterface responseHandler) {
		// The entity and request params are dropped, matching isRequestBodyAllowed returning
		// false; all data travels in the query string built by getDefaultURL.
		return client.get(this, URL, headers, null, responseHandler);
	}
    
	@Override
	public String getDefaultURL() {
		// Values are appended as is, e.g. univ code A1 and student number 2020123 give
		// /app/checkStudentNo?univ_cd=A1&student_no=2020123; a null code appears as the text null.
		return PROTOCOL + DOMAIN_IP + "/app/checkStudentNo?univ_cd=" + mStrUniCD + "&student_no=" + mStrStudCD;
	}
	
	@Override
	public ResponseHandlerInterface getResponseHandler() {
		return new BaseJsonHttpResponseHandler<getStudResult>() {
			@Override
			public void onStart() {
				// While the request runs, the student info panel is hidden and the checking panel
				// is shown; both completion callbacks swap them back.
				clearOutputs();
				ll_stud_info.setVisibility(View.GONE);
				ll_check_studno.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, getStudResult response) {
				ll_stud_info.setVisibility(View.VISIBLE);
				ll_check_studno.setVisibility(View.GONE);
				// A null parse result leaves the panels restored but shows no message.
				if(response == null)
					return;

				// 0 means the check failed and 2 that the attempt limit was reached; any other
				// value, such as 1, is treated as success.
				if(response.getretValue() == 0)
				{
					error_message("학번인증 실패하였습니다.\n다시 인증하세요.");
					mbCheckNumber = false;
				}
				else if(response.getretValue() == 2)
				{
					error_message("인증횟수를 초과했습니다. \n관리자(학사지원팀)에게 문의하시기 바랍니다.");
					mbCheckNumber = false;
				}
				else
				{
						display_message("학번인증하였습니다.");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, getStudResult response) {
				ll_stud_info.setVisibility(View.VISIBLE);
				ll_check_studno.setVisibility(View.GONE);
				error_message("네트웍 오류가 발생하였습니다.\n잠시후에 시도하세요.");
			}
			
			@Override
			protected getStudResult parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				// Parses only the first JSON value in the body into getStudResult; isFailure is
				// not consulted, so failed responses are parsed the same way.
				return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), getStudResult.class).next();
				}
		};
	}
	
	/**
	 * Records first-run state in install.dat inside the private app directory named isbae: if the
	 * file is absent it is created holding the single byte '1', otherwise its first byte is read
	 * into firstInstall. Any I/O error is printed and swallowed.
	 */
	public void checkFirstInstall()
	{
		ContextWrapper contextWrapper = new ContextWrapper(this);
		File dir = contextWrapper.getDir("isbae", Context.MODE_PRIVATE);
		String apkPath = contextWrapper.getPackageCodePath();
		File apkcache = contextWrapper.getCacheDir();
		String filename = dir.getAbsolutePath() + "/install.dat";
		File apkFile = null;
		FileInputStream apkStream = null;
		FileOutputStream fos = null;
		byte firstInstall[] = new byte[1];
		
		try {
			apkFile = new File(filename);
			if(apkFile.exists() == false)
			{
				if(apkFile.createNewFile())
				{
					fos = new FileOutputStream(apkFile);
					firstInstall[0] = '1';
					fos.write(firstInstall);
					fos.close();		
				}
			}
			else
			{
				apkStream = new FileInputStream(apkFile);
				apkStream.read(firstInstall);
				apkStream.close();
				if(firstInstall[0] == '0')
				{
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
