/*
 * Checks an SMS code typed by the user against the expected code passed in the
 * EXTRA_CONFIRM_SMS_NUMBER extra. A match shows a dialog whose button returns RESULT_OK with
 * status ok. A mismatch shows a dialog that only closes, leaving the user on the screen. The back
 * key also returns RESULT_OK but with status back, so callers must check the status extra rather
 * than the result code.
 */
package com.seldatix.certuniv.attend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class StudSMSActivity extends AppCompatActivity {
	/**
	 * Key under which the caller passes the expected code; onCreate reads it back from the
	 * launching intent.
	 */
	public static String EXTRA_CONFIRM_SMS_NUMBER = "student_confirm_sms";
	private EditText et_stud_sms_number = null;
	private String mStud_SMS_no = null;
	private Button bt_check_number = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stud_sms_confirm);
		getSupportActionBar().hide();
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		et_stud_sms_number = (EditText) findViewById(R.id.et_stud_sms_number);
		bt_check_number = (Button) findViewById(R.id.bt_check_number);
		Intent intent = getIntent();
		// Without the expected code the activity finishes; finish only schedules closing, so the
		// rest of onCreate still runs.
		if(intent.hasExtra(EXTRA_CONFIRM_SMS_NUMBER) == true) {
			mStud_SMS_no = intent.getStringExtra(EXTRA_CONFIRM_SMS_NUMBER);
		}
		else
			finish();

		bt_check_number.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The comparison ignores case, so an entered code differing only in letter case,
				// for example abc against ABC, counts as a match.
				if(mStud_SMS_no.equalsIgnoreCase(et_stud_sms_number.getText().toString())) {
					display_message(true, "인증되었습니다.");
				}
				else
					display_message(false, "인증번호가 옳바르지 않습니다.");
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent i_back = getIntent();
		i_back.putExtra("status", "back");
		setResult(RESULT_OK, i_back);
		super.onBackPressed();
	}

	void display_message(Boolean bResultOk, String message)
	{
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppTheme);
		AlertDialog.Builder alert_box = new AlertDialog.Builder(ctw);
		alert_box.setPositiveButton("확인", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only a match returns a result; a mismatch just closes the dialog so the user can
				// retry.
				if(bResultOk == true) {
					Intent i_back = getIntent();
					i_back.putExtra("status", "ok");
					setResult(RESULT_OK, i_back);
					dialog.dismiss();
					finish();
				}
				else
					dialog.dismiss();
			}
		});

		alert_box.setMessage(message);
		alert_box.show();
	}
}
