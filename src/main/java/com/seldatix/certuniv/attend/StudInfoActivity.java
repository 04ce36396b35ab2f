/*
 * Shows the student number passed in the student_no extra and lets the user confirm or go back.
 * Every exit sets RESULT_OK and reuses the launching intent as the result: status ok for the OK
 * button, status back for the back button or back key. The caller must therefore read the status
 * extra to tell them apart.
 */
package com.seldatix.certuniv.attend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class StudInfoActivity extends AppCompatActivity {
	private TextView tv_stud_no = null;
	private String mStud_no = null;
	private Button bt_ok = null;
	private Button bt_back = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stud_info);
		// getSupportActionBar returns null when the theme has no action bar, so this line relies
		// on the activity theme providing one.
		getSupportActionBar().hide();
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		tv_stud_no = (TextView) findViewById(R.id.tv_stud_no);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_back = (Button) findViewById(R.id.bt_back);
		Intent intent = getIntent();
		// Without the extra the label keeps its layout text.
		if(intent.hasExtra("student_no") == true) {
			mStud_no = intent.getStringExtra("student_no");
			tv_stud_no.setText("학번 : " + mStud_no);
		}

		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i_ok = getIntent();
				i_ok.putExtra("status", "ok");
				setResult(RESULT_OK, i_ok);
				finish();
			}
		});

		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i_back = getIntent();
				i_back.putExtra("status", "back");
				setResult(RESULT_OK, i_back);
				finish();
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
}
