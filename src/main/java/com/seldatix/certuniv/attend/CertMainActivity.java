/*
 * Runs the attendance screen, which takes a student through loading a saved student code, fetching
 * the current class and sending an attendance certificate. Each step starts another activity for a
 * result, and onActivityResult handles the reply. onCreate takes one of two entry paths: a normal
 * launch clears the views and asks for the student code or the class, while a launch from a
 * service refills the fields from intent extras. The class reply fixes the certification type,
 * which then either stops there, starts CertCheckService, starts BLE beacon scanning, or starts a
 * 15-second poller that reloads the class until a type arrives. Session values live in fields, and
 * some are mirrored into CommonPrefs so that a later launch can show them.
 */
package com.seldatix.certuniv.attend;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sysanex.sdk.central.Central;
import com.sysanex.sdk.central.CentralManager;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CertMainActivity extends AppCompatActivity {

	private static String    TAG  = "seldaTix";
	private static String    TAG_CLASS  = "[CertMainActivity]";

	private Date expireDay = new Date(2015-1900,3,30);
	// 오류 코드
	private int ERR_CHECK_STUD_NO = -1000;
	/**
	 * mErrorCode holds one of these negative codes after a failed step, and 0 until one fails;
	 * a class lookup that succeeds sets it back to 0.
	 */
	private int ERR_GET_CLASS_INFO = -1001;
	private int ERR_GET_CERT_NO = -1002;
	private int ERR_CLASS_CERT_PROC = -1003;
	private int mErrorCode = 0;

	private LinearLayout ll_select_university   = null;
	private LinearLayout ll_select_number       = null;
	private LinearLayout ll_checkin             = null;

	private TextView tv_uni_name                = null;
	private TextView tv_stud_name               = null;
	private TextView tv_student_number          = null;
	private TextView tv_coll_name               = null;

	private TextView tv_dept_name               = null;
	private TextView tv_class_name              = null;
	private TextView tv_prof_name               = null;
	private TextView tv_class_day               = null;
	private TextView tv_class_mid               = null;
	private TextView tv_class_start             = null;
	private TextView tv_class_end               = null;
	private TextView tv_cert_status             = null;
	private TextView tv_checkin                 = null;
	private TextView tv_now_day                 = null;
	private TextView tv_now_mon_year            = null;
	private TextView tv_home_page_address       = null;
	private TextView tv_class_no                = null;

	private String mUni_name                    = null;
	private String mUni_cd                      = null;
	private String mStud_cd                     = null;
	private boolean mbCalledService             = false;
	private String msubject_cd                  = null;
	private String msubject_div_cd              = null;
	private String mclass_cd                    = null;
	private String mclass_name                  = null;
	private String mclassday                    = null;
	private String mclasshour_start_time        = null;
	private String mclasshour_end_time          = null;
	private String mprof_no                     = null;
	private String mprof_name                   = null;
	private String mstudent_no                  = null;
	private String mstudent_name                = null;
	private String mcoll_name                   = null;
	private String mdept_name                   = null;
	private String mclass_cert_no               = null;
	private String mclass_cert_time             = null;
	private String mcert_type                   = null;
	private String mclassroom_no                = null;
	private String mClass_Proc_Result           = null;

	private int    mCheckTime                   = 0;
	private int    mCheckTimeOrigin             = 0;

	/**
	 * Keeps the cert-type poller looping while true. Only setCertType's default branch or a
	 * CERT_TYPE_NULL message sets it true; a known type, finish and onDestroy set it false.
	 */
	private boolean mbCheckClassCertType        = false;
	/**
	 * After its first pass the poller reloads only while this is true. getCertTypeFromServer
	 * clears it, and setCertType's default branch or any of the three handled messages sets it
	 * again.
	 */
	public boolean mbGetReturnFromNetwork       = false;
	/**
	 * Counts poller starts. The code here never resets it, so at most one poller thread is started
	 * per activity instance, even though every reload comes back through onActivityResult.
	 */
	public int mGetCertTypeCnt                  = 0;

	// Variable for BEACON
	private boolean mbIsSetBeacon               = false;
	private boolean mbIsSupportBLE              = false;
	private boolean mbIsSuportAPI               = false;
	/**
	 * Becomes false only when turnOnBluetooth had to enable the adapter, so onDestroy switches
	 * Bluetooth back off only in that case.
	 */
	private boolean mbPrevBlueToothOn           = true;

	private CentralManager centralManager;
	/**
	 * items keeps peripherals in first-seen order for building the pipe-joined strings, while
	 * itemMap, keyed by proximity UUID, stops a UUID from being added twice. stop_beacon clears
	 * both together.
	 */
	private HashMap<String, Peripheral>  itemMap = new HashMap<>();
	private ArrayList<Peripheral> items = new ArrayList<>();
	/**
	 * Timestamps that throttle scan callbacks to one handled per second. Both start at -1 and are
	 * set to the current time when the manager is set up.
	 */
	private long mlPrevMillTime= -1;
	private long mlNowMillTime = -1;
	/**
	 * Beacon data sent with every certificate request. The UUID string stays empty until the first
	 * accepted scan, and the check-in button uses that emptiness to tell the user scanning is
	 * still under way.
	 */
	private String mStrBeaconUUID  = "";
	private String mStrBeaconPower = "";
	private String mStrBDName      = "";

	/**
	 * Counts beacon certificate retries started by retryCert. onActivityResult shows an error and
	 * resets it once the second retry has failed too.
	 */
	private int mnErrCnt = 0;

	// Handle Msg processing
	static final int CERT_TYPE_NULL = -999;
	/**
	 * Type codes read from msg.arg1 and passed to setCertType; setCertType also treats 4 as
	 * BEACON_AUTH and any other value as unknown.
	 */
	static final int CERT_TYPE_PROF = 1;
	static final int CERT_TYPE_NUM  = 2;

	/**
	 * Dispatches on msg.arg1. CERT_TYPE_NULL keeps the poller running and the two known types stop
	 * it, while all three mark that a reply arrived so the poller may reload again. Other arg1
	 * values change nothing.
	 */
	public Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.arg1)
			{
				// 사용자가 아직 인증을 받지 않았음
				case CERT_TYPE_NULL:
				{
					mbCheckClassCertType = true;
					mbGetReturnFromNetwork = true;
				}
				break;

				//교수확인 인증방식
				case CERT_TYPE_PROF:
				{
					mbCheckClassCertType = false;
					mbGetReturnFromNetwork = true;
				}
				break;

				// 강의인증 인증방식
				case CERT_TYPE_NUM:
				{
					mbCheckClassCertType = false;
					mbGetReturnFromNetwork = true;
				}
				break;
			}
		}
	};

	/**
	 * Sets up the scan manager and its listener, then checks BLE support and turns Bluetooth on.
	 * It returns false when beacons are off in CommonConst, when mbIsSuportAPI is false or when
	 * BLE is unsupported. The listener is registered before the support check, so it is already in
	 * place when false is returned for missing BLE.
	 */
	private boolean setCentralManager(){
		if(!CommonConst.USE_BEACON){return false;}
		if(!mbIsSuportAPI){return false;}

		// Seeding both times with now makes the throttle drop callbacks during the first second
		// after setup as well.
		mlNowMillTime = mlPrevMillTime = System.currentTimeMillis();

		centralManager = CentralManager.getInstance();
		centralManager.init(getApplicationContext());
		centralManager.setPeripheralScanListener(new PeripheralScanListener() {
			@Override
			public void onPeripheralScan(Central central, final Peripheral peripheral) {
				// The listener's work is moved to the UI thread, so the throttle fields and item
				// lists are updated there.
				runOnUiThread(new Runnable() {
					public void run() {
						mlNowMillTime = System.currentTimeMillis();
						// Drops any callback less than 1000 ms after the last accepted one. With
						// setup at t=0, callbacks at 400 and 1900 ms are dropped, and callbacks at
						// 1200 and 2300 ms are accepted.
						if( (mlNowMillTime - mlPrevMillTime) < 1000) {return;}
						mlPrevMillTime = mlNowMillTime;

						peripheral.getBDAddress();
						peripheral.getBDName();
						peripheral.getDistance();
						peripheral.getProximityUUID();
						peripheral.getMajor();
						peripheral.getMinor();
						peripheral.getBroadcastTime();
						peripheral.getMeasuredPower();
						peripheral.getProximity();
						peripheral.getRssi();
						peripheral.getCharacteristics();

						addOrUpdateItem(peripheral);
					}
				});
			}
		});

		if(!terminateIfNotBLE()){return false;}
		turnOnBluetooth();
		return true;
	}

	/**
	 * Adds the peripheral if its proximity UUID has not been seen, then rebuilds the UUID and name
	 * strings from all kept peripherals in insertion order. A peripheral whose UUID is already
	 * present is not stored again, so the name used is that of the first one seen for that UUID.
	 */
	public synchronized void addOrUpdateItem(Peripheral access) {
		if(!CommonConst.USE_BEACON){return;}

		if (!itemMap.containsKey(access.getProximityUUID())) {
			items.add(access);
			itemMap.put(access.getProximityUUID(), access);
		}

		int     i;
		String  strTmp   = "";
		String  strU     = "";
		String  strB     = "";
        int     nItemCnt = items.size();

        // Builds pipe-separated lists with no trailing separator, writing NS for a null or empty
        // value. For UUID A with a null name followed by UUID B named x, strU becomes A|B and strB
        // becomes NS|x.
        for( i = 0; i < nItemCnt; i++ ) {
			Peripheral PerialBeacon = items.get(i);

			strTmp = PerialBeacon.getProximityUUID();
			if(strTmp == null){strTmp = "NS";}
			else{ if(strTmp.isEmpty()){strTmp = "NS";}}
            strU += strTmp;

			strTmp = PerialBeacon.getBDName();
			if(strTmp == null){strTmp = "NS";}
			else{ if(strTmp.isEmpty()){strTmp = "NS";}}
			strB += strTmp;

			if(nItemCnt > 1){
				if((i+1) != nItemCnt){ strU += "|";}
				if((i+1) != nItemCnt){ strB += "|";}
			}
		}

		mStrBeaconUUID  = strU;
		mStrBeaconPower = "";
		mStrBDName      = strB;
	}

	/**
	 * Sets mbIsSupportBLE when the manager reports BLE support. Otherwise it shows a long toast
	 * and returns false, leaving the flag false so that scan_beacon and stop_beacon do nothing.
	 */
	private boolean terminateIfNotBLE() {
		if(!CommonConst.USE_BEACON){return false;}
		if(!mbIsSuportAPI){return false;}

		boolean isSupport = centralManager.isBLESupported();
		if (!isSupport) {
			Toast.makeText(this, R.string.error_ble_not_support, Toast.LENGTH_LONG).show();
			return false;
		} else {
			mbIsSupportBLE = true;
			return true;
		}
	}

	/**
	 * Enables the default adapter only when it is off, records that in mbPrevBlueToothOn, then
	 * waits 500 ms on the calling thread; an interrupted sleep is ignored.
	 */
	private void turnOnBluetooth(){
		if(!CommonConst.USE_BEACON){return;}
		if(!mbIsSuportAPI){return;}

		if (!centralManager.isBluetoothEnabled()) {
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			adapter.enable();
			mbPrevBlueToothOn = false;
			try {
				Thread.sleep(500);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Starts scanning as soon as Bluetooth reports enabled, checking at most five times. Each
	 * failed check calls turnOnBluetooth, which waits 500 ms while the adapter is off, so this can
	 * block for about 2.5 seconds. If Bluetooth never comes on, no scan starts and mbIsSetBeacon
	 * is left unchanged.
	 */
	private void scan_beacon(){
		if(!CommonConst.USE_BEACON){return;}
		if(!mbIsSuportAPI){return;}
		if(!mbIsSupportBLE){return;}

		int i=0;
		do {
			if (centralManager.isBluetoothEnabled()) {
				mbIsSetBeacon = true;
				centralManager.startScanning();
				return;
			}

			i++;
			turnOnBluetooth();
		}
		while (i!=5);
	}

	/**
	 * Stops an active scan and forgets all collected peripherals. When no scan is running, the
	 * lists are kept.
	 */
	private void stop_beacon(){
		if(!CommonConst.USE_BEACON){return;}
		if(!mbIsSuportAPI){return;}
		if(!mbIsSupportBLE){return;}

		if(centralManager != null) {
			if(centralManager.isScanning()) {
				centralManager.stopScanning();
				items.clear();
				itemMap.clear();
			}
		}
	}

	/**
	 * Reads the university code and name from string resources. clearDisplay and resetData both
	 * call this, so both restore these two fields after clearing.
	 */
	private void setUniversity() {
		mUni_cd = getResources().getString(R.string.univ_cd);
		mUni_name = getResources().getString(R.string.app_name);
	}

	/**
	 * Loads the saved student code and copies it into mstudent_no when present. With none saved,
	 * it stores the current university code and name and returns false. setUniversity must have
	 * run first, or the null initial values are what get passed.
	 */
	private boolean isExistStudNumber() {

		Context applicationContext = CertMainActivity.this.getApplicationContext();

		boolean rslt = false;

		mStud_cd = CommonPrefs.getStudCD(applicationContext);

		if(mStud_cd != null && !mStud_cd.isEmpty()){
			rslt = true; // 이미저장된학번이있다는뜻.
			mstudent_no = mStud_cd;
		}

		if (!rslt) {
			CommonPrefs.saveUniCD(applicationContext, mUni_cd);
			CommonPrefs.saveUniName(applicationContext, mUni_name);
		}

		return rslt;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mbCheckClassCertType = false;	// getCertType 스레드 종료

		// When scanning was set up, this stops it, closes the manager and turns Bluetooth off only
		// if turnOnBluetooth had switched it on. Otherwise any manager that was created is just
		// closed.
		if(mbIsSetBeacon && CommonConst.USE_BEACON) {
			stop_beacon();
			if (centralManager != null) {centralManager.close();}
			if (!mbPrevBlueToothOn) {
				final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				adapter.disable();
			}
		}
		else if (centralManager != null) {centralManager.close();}
	}

	@Override
	public void finish() {
		super.finish();

		mbCheckClassCertType = false;	// getCertType 스레드 종료
	}

	protected void onPause() {
		super.onPause();

		Context applicationContext = CertMainActivity.this.getApplicationContext();
		ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

		if (taskInfo.isEmpty()==false) {
			ComponentName componentName = taskInfo.get(0).topActivity;

			if (componentName.getPackageName().equals(applicationContext.getPackageName())) {
				return;
			}
		}
	}

	/**
	 * Persists mStud_cd and mirrors it into mstudent_no, the field that the certificate request
	 * and the update module send.
	 */
	private void setStudInfo() {
		CommonPrefs.saveStudCD(CertMainActivity.this.getApplicationContext(), mStud_cd);
		mstudent_no = mStud_cd;
	}

	/**
	 * Syncs mStud_cd from mstudent_no, then starts an UpdateStatusModule with the values taken
	 * from the service intent. getIntendInfo must run first, or those fields are still null on a
	 * fresh create.
	 */
	private void callUpdateApp() {
		mStud_cd = mstudent_no;
		UpdateStatusModule updateStatusModule = new UpdateStatusModule(mUni_cd, mclass_cd, mclassday, mprof_no, mstudent_no, CertMainActivity.this.getApplicationContext());
		updateStatusModule.start();
	}

	/**
	 * Copies each known extra into its field only when it is present, so a missing extra keeps the
	 * field's current value. class_cert_time is not read, so after a service launch
	 * mclass_cert_time stays null until the REQ_UPDATE_APP branch loads it from CommonPrefs.
	 */
	public void getIntendInfo(Intent intent) {
		if( intent.hasExtra("student_no"))           { mstudent_no           = intent.getStringExtra("student_no");}
		if( intent.hasExtra("uni_cd"))               { mUni_cd               = intent.getStringExtra("uni_cd");}
		if( intent.hasExtra("class_cd"))             { mclass_cd             = intent.getStringExtra("class_cd");}
		if( intent.hasExtra("classday"))             { mclassday             = intent.getStringExtra("classday");}
		if( intent.hasExtra("prof_no"))              { mprof_no              = intent.getStringExtra("prof_no");}
		if( intent.hasExtra("classhour_start_time")) { mclasshour_start_time = intent.getStringExtra("classhour_start_time");}
		if( intent.hasExtra("classhour_end_time"))   { mclasshour_end_time   = intent.getStringExtra("classhour_end_time");}
		if( intent.hasExtra("prof_name"))            { mprof_name            = intent.getStringExtra("prof_name");}
		if( intent.hasExtra("coll_name"))            { mcoll_name            = intent.getStringExtra("coll_name");}
		if( intent.hasExtra("dept_name"))            { mdept_name            = intent.getStringExtra("dept_name");}
		if( intent.hasExtra("class_name"))           { mclass_name           = intent.getStringExtra("class_name");}
		if( intent.hasExtra("cert_type"))            { mcert_type            = intent.getStringExtra("cert_type");}
	}

	// 서비스에 의해 액티비티가 호출되었는지 확인
	private boolean checkCallFlow() {
		// Returns true for a service launch. A CallType of from_service and a CallCnt of last each
		// load the intent and start the update module, so an intent carrying both does this twice.
		// Only the last case also shows the check-in button, so onCreate must call this after
		// ll_checkin is assigned.
		Intent intent = getIntent();
		if(intent == null){return false;}

		boolean bFromService = false;

		if(intent.hasExtra("CallType")){
			String strCallType = intent.getStringExtra("CallType");
			if(strCallType != null && !strCallType.isEmpty() && strCallType.equalsIgnoreCase("from_service")){
				getIntendInfo(intent);
				callUpdateApp();
				bFromService = true;
			}
		}

		if(intent.hasExtra("CallCnt")){
			String strCallCnt = intent.getStringExtra("CallCnt");
			if(strCallCnt != null && !strCallCnt.isEmpty() && strCallCnt.equalsIgnoreCase("last")){
				ll_checkin.setVisibility(View.VISIBLE);
				getIntendInfo(intent);
				callUpdateApp();
				return true;
			}
		}

		return bFromService;
	}

	/**
	 * Waits one second on the calling thread, then resends the same certificate request the
	 * check-in button sends, with the latest beacon strings, and counts the attempt in mnErrCnt.
	 */
	private void retryCert() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}

		Intent intent = new Intent(CertMainActivity.this, GetClassCertNoActivity.class);
		intent.putExtra("student_no", mstudent_no);
		intent.putExtra("uni_cd", mUni_cd);
		intent.putExtra("class_cd", mclass_cd);
		intent.putExtra("classday", mclassday);
		intent.putExtra("prof_no", mprof_no);
		intent.putExtra("classhour_start_time", mclasshour_start_time);
		intent.putExtra("uuid", mStrBeaconUUID);
		intent.putExtra("power", mStrBeaconPower);
		intent.putExtra("bdname", mStrBDName);
		intent.putExtra("cert_type", mcert_type);

		startActivityForResult(intent, CommonConst.REQUEST.REQ_CLASS_CERT);
		mnErrCnt++;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_main);

		//화면의 방향을 위아래를 고정으로 변경
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//타이틀바를 없앰
		getSupportActionBar().hide();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Set before any beacon code runs; every beacon helper returns early while this is false.
		mbIsSuportAPI = true;

		tv_uni_name                 = (TextView) findViewById(R.id.tv_uni_name);
		tv_stud_name                = (TextView) findViewById(R.id.tv_stud_name);
		tv_student_number           = (TextView) findViewById(R.id.tv_student_number);
		tv_coll_name                = (TextView) findViewById(R.id.tv_coll_name);
		tv_dept_name                = (TextView) findViewById(R.id.tv_dept_name);
		tv_class_name               = (TextView) findViewById(R.id.tv_class_name);
		tv_prof_name                = (TextView) findViewById(R.id.tv_prof_name);
		tv_class_day                = (TextView) findViewById(R.id.tv_class_day);
		tv_class_start              = (TextView) findViewById(R.id.tv_class_start);
		tv_class_mid                = (TextView) findViewById(R.id.tv_class_mid);
		tv_class_end                = (TextView) findViewById(R.id.tv_class_end);
		tv_cert_status              = (TextView) findViewById(R.id.tv_cert_status);
		tv_checkin                  = (TextView) findViewById(R.id.tv_checkin);
		tv_now_day                  = (TextView) findViewById(R.id.tv_now_day);
		tv_now_mon_year             = (TextView) findViewById(R.id.tv_now_mon_year);
		tv_home_page_address        = (TextView) findViewById(R.id.tv_home_page_address);
		tv_class_no                 = (TextView) findViewById(R.id.tv_class_no);

		tv_home_page_address.setVisibility(View.INVISIBLE);

		// Shows today's day of month, plus the abbreviated month name and four-digit year, each
		// formatted in the default locale.
		Date now = new Date();
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		String year_name = yearFormat.format(now);
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
		String month_name = monthFormat.format(now);
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		String day_name = dayFormat.format(now);

		tv_now_day.setText(day_name);
		tv_now_mon_year.setText(month_name+"  "+year_name);

		ll_select_university = (LinearLayout)findViewById(R.id.ll_select_university);
		ll_select_number     = (LinearLayout)findViewById(R.id.ll_select_number);
		ll_checkin           = (LinearLayout)findViewById(R.id.ll_checkin);

		tv_home_page_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				Intent gotoHomepage = new Intent(Intent.ACTION_VIEW);
			}
		});

		// Gates the certificate screen in order. University and student must be set, a failed
		// class lookup is retried instead of certifying, and only CERT_NUM and BEACON_AUTH go on.
		// BEACON_AUTH also needs the manager, Bluetooth switched on and at least one accepted
		// scan.
		ll_checkin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mUni_name == null){
					error_message("먼저 대학교를 선택하세요.");
					return;
				}

				if(mstudent_no == null){
					error_message("학번을 선택하세요.");
					return;
				}

				// After the no-class error, a tap re-requests the class instead of opening the
				// certificate screen.
				if(mErrorCode == ERR_GET_CLASS_INFO){
					loadClassInfo(CERT_TYPE_PROF);
					return;
				}

				// CERT_NUM, BEACON_AUTH 만 인증번호 화면으로 진행
				if( mcert_type != null
					&& (mcert_type.equalsIgnoreCase("CERT_NUM")
						|| mcert_type.equalsIgnoreCase("BEACON_AUTH"))){
					; // Pass
				}
				else{
					if ( mcert_type == null) {
						error_message("인증 전입니다.");
						return;
					}
					else{
						if(mcert_type.isEmpty()){
							error_message("인증 전입니다.");
						}
						else{
							error_message("교수호명방식으로 출결처리합니다.");
						}
						return;
					}
				}

				if ( mcert_type == null) {
					error_message("인증 전입니다.");
					return;
				}
				else{
					if(mcert_type.equalsIgnoreCase("BEACON_AUTH")){
						// mStrBeaconUUID starts empty and only an accepted scan fills it, so a tap
						// before the first beacon is handled gets the still-searching message.
						if (centralManager == null || !centralManager.isBluetoothEnabled()) {
							error_message("블루투스 장치가 꺼져있거나\n블루투스 장치가 기동중입니다.\n잠시후에 시도하세요.");
							return;
						}
						else{
							if(mStrBeaconUUID != null) {
								if (mStrBeaconUUID.isEmpty()) {
									error_message("블루투스 장치가 비컨을 검색중입니다.\n잠시후에 시도하세요.");
									return;
								}
							}
						}
					}
				}

				Intent intent = new Intent(CertMainActivity.this, GetClassCertNoActivity.class);
				intent.putExtra("student_no", mstudent_no);
				intent.putExtra("uni_cd", mUni_cd);
				intent.putExtra("class_cd", mclass_cd);
				intent.putExtra("classday", mclassday);
				intent.putExtra("prof_no", mprof_no);
				intent.putExtra("classhour_start_time", mclasshour_start_time);
				intent.putExtra("uuid", mStrBeaconUUID);
				intent.putExtra("power", mStrBeaconPower);
				intent.putExtra("bdname", mStrBDName);
				intent.putExtra("cert_type", mcert_type);

				// The reply comes back to onActivityResult as REQ_CLASS_CERT.
				startActivityForResult(intent, CommonConst.REQUEST.REQ_CLASS_CERT);
			}
		});

		// 서비스에 의해 액티비티가 호출되었는지 확인
		if( checkCallFlow() == false){

			// Normal launch. clearDisplay also reloads the university from resources, which
			// isExistStudNumber needs. With no saved student code the student screen opens;
			// otherwise the class is fetched straight away.
			clearDisplay();

			if (isExistStudNumber() == false) {
				Intent stud_intent = new Intent(CertMainActivity.this, StudActivity.class);
				stud_intent.putExtra("uni_name", mUni_name);
				stud_intent.putExtra("uni_cd", mUni_cd);
				startActivityForResult(stud_intent, CommonConst.REQUEST.REQ_STUD_NUMBER);
				overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
			}
			else {
				loadClassInfo( CERT_TYPE_PROF);
			}
			// Clears the stored processing result on a normal launch, so the service-launch branch
			// below only shows a result saved after this point.
			CommonPrefs.saveCert_proc_result(CertMainActivity.this.getApplicationContext(), "");
		}
		else {
			// Service launch. checkCallFlow has already filled the class fields from the intent,
			// while student and university names come from CommonPrefs because getIntendInfo does
			// not read them.
			Context applicationContext = CertMainActivity.this.getApplicationContext();
			mstudent_name = CommonPrefs.getStudName(applicationContext);
			mUni_name     = CommonPrefs.getUniName(applicationContext);

			tv_uni_name.setText(mUni_name);
			tv_stud_name.setText(mstudent_name);
			tv_class_name.setText(mclass_name);
			tv_class_day.setText(mclassday);
			tv_class_start.setText(mclasshour_start_time);
			tv_class_end.setText(mclasshour_end_time);
			tv_prof_name.setText(mprof_name);
			tv_coll_name.setText(mcoll_name);
			tv_dept_name.setText(mdept_name);

			if(mcert_type != null && mcert_type.equalsIgnoreCase("CERT_NUM")){
				tv_checkin.setFocusable(true);
				tv_checkin.setText("강의인증");
			}
			else if(mcert_type != null && mcert_type.equalsIgnoreCase("PROF_AUTH")){
				tv_checkin.setFocusable(false);
				tv_checkin.setText("교수호명방식");
			}
			else{
				tv_checkin.setFocusable(false);
				tv_checkin.setText("인증 전");
			}

			// A stored processing result means check-in already finished, so the button is hidden
			// and the result shown.
			mClass_Proc_Result = CommonPrefs.getCert_proc_result(CertMainActivity.this.getApplicationContext());
			if(mClass_Proc_Result != null && !mClass_Proc_Result.isEmpty()){
				ll_checkin.setVisibility(View.GONE);
				tv_cert_status.setText(mClass_Proc_Result);
			}
		}
	}

	/**
	 * Shows the university and student code, then opens ClassActivity for the current class.
	 * cert_type_retry is no when nInvokeCnt is 1 and yes for any other value, so the poller's call
	 * with 2 sends yes. The reply arrives as REQ_CLASS_INFO.
	 */
	public void loadClassInfo( int nInvokeCnt){

		tv_uni_name.setText(mUni_name);
		tv_student_number.setText(mStud_cd);

		Intent class_intent = new Intent(CertMainActivity.this, ClassActivity.class);
		class_intent.putExtra("stud_cd", mStud_cd);
		class_intent.putExtra("uni_cd", mUni_cd);

		if( nInvokeCnt == CERT_TYPE_PROF/*1*/ ){ class_intent.putExtra( "cert_type_retry", "no" );}
		else                                   { class_intent.putExtra( "cert_type_retry", "yes" );}

		startActivityForResult(class_intent, CommonConst.REQUEST.REQ_CLASS_INFO);
		overridePendingTransition(0, 0);
	}

	/**
	 * Nulls the session fields, then restores the university code and name from resources.
	 * mcert_type, the beacon strings and the flags keep their values.
	 */
	public void resetData() {
		mUni_name                  = null;
		mUni_cd                    = null;
		mStud_cd                   = null;
		msubject_cd                = null;
		msubject_div_cd            = null;
		mclass_cd                  = null;
		mclass_name                = null;
		mclassday                  = null;
		mclasshour_start_time      = null;
		mclasshour_end_time        = null;
		mprof_no                   = null;
		mprof_name                 = null;
		mstudent_no                = null;
		mstudent_name              = null;
		mcoll_name                 = null;
		mdept_name                 = null;
		mclass_cert_no             = null;
		mclass_cert_time           = null;
		mClass_Proc_Result         = null;

		setUniversity();
	}

	/**
	 * Shows a one-button dialog in the app theme; the button only dismisses it, and the activity
	 * stays open.
	 */
	void error_message(String message) {
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AppTheme );

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctw);
		dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setMessage(message);
		dialog.show();
	}

	/**
	 * Blanks the info views, hides the middle class view and reloads the university from
	 * resources. The visibility of ll_checkin is left as it was.
	 */
	public void clearDisplay(){
		tv_uni_name.setText("");
		tv_stud_name.setText("");
		tv_student_number.setText("");
		tv_coll_name.setText("");
		tv_dept_name.setText("");
		tv_class_name.setText("");
		tv_prof_name.setText("");
		tv_class_day.setText("");
		tv_class_start.setText("");
		tv_class_end.setText("");
		tv_cert_status.setText("");

		tv_class_mid.setVisibility(View.GONE);
		tv_class_no.setText("");

		setUniversity();
	}

	/**
	 * Maps a type code to the check-in label and focus. Codes 2 and 4 get the lecture-cert label
	 * and can take focus, and 1 gets the professor label. Any other value marks the type as not
	 * yet known and sets both poller flags.
	 */
	public void setCertType(int nCertType){
		if(nCertType == CERT_TYPE_NUM){
			tv_checkin.setFocusable(true);
			tv_checkin.setText("강의인증");
			mbCheckClassCertType = false;
		}
		else if(nCertType == CERT_TYPE_PROF){
			tv_checkin.setFocusable(false);
			tv_checkin.setText("교수호명방식");
			mbCheckClassCertType = false;
		}
		else if(nCertType == 4/*BEACON_AUTH*/){
			tv_checkin.setFocusable(true);
			tv_checkin.setText("강의인증");
			mbCheckClassCertType = false;
		}

		//default is 3..
		else{
			tv_checkin.setFocusable(false);
			tv_checkin.setText("인증 전");
			mbCheckClassCertType = true;
			mbGetReturnFromNetwork = true;
		}
	}

	/**
	 * Starts a background thread that wakes every 15 seconds while mbCheckClassCertType is true
	 * and posts reloadClassInfo to the UI thread. If a type arrives 20 s after start, the wake at
	 * 30 s sees false and returns without reloading. An interrupt or other exception ends the
	 * thread silently.
	 */
	private void checkClassCertType(){
		new Thread(new Runnable(){
			@Override
			public void run(){
				int nCheckCnt = 0;
				try{
					while(mbCheckClassCertType){
						Thread.sleep(15000);
						nCheckCnt++;

						// Rechecked after the sleep, so a flag cleared during the 15 s wait
						// prevents one more reload.
						if(mbCheckClassCertType == false){
							return;
						}

						// 15초마다 강의 정보를 다시 요청한다.
						// 첫 회 이후에는 서버 응답을 받은 경우(mbGetReturnFromNetwork)에만 다시 요청한다.
						if(nCheckCnt == 1)
						{
							runOnUiThread(reloadClassInfo);
						}
						else{
							if(mbGetReturnFromNetwork && mbCheckClassCertType){
								runOnUiThread(reloadClassInfo);
							}
						}
					}
				}
				catch (Exception e) {}
			}
		}).start();
	}

	// loadClassInfo sets views, so the poller runs it on the main thread.
	private Runnable reloadClassInfo = new Runnable() {
		@Override
		public void run() {
			loadClassInfo( 2);
		}
	};

	/**
	 * Same dialog as error_message, but the button also finishes the activity.
	 */
	void error_message_and_finish(String message) {
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AppTheme );

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctw);
		dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CertMainActivity.this.finish();
			}
		});
		dialog.setMessage(message);
		dialog.show();
	}

	// 대학, 수강신청한 과목... 등의 정보를 받는 부분
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request's branch leaves the labelled block early with break result when a reply is
		// missing or failed. The checks after the block then choose a message from whichever
		// request code is still in nFailedRequest. For example, a REQ_CLASS_INFO reply without
		// cert_class shows the not-class-time status, then the no-class dialog, and sets
		// ERR_GET_CLASS_INFO.
		if (resultCode == RESULT_OK) {
			// 처리가 끝까지 성공하면 1, 도중에 실패하면 요청 코드가 남아 아래 오류 안내에 쓰인다.
			int nFailedRequest = requestCode;

			result:
			{
				//학번입력액티비티로부터 수신시
				if (requestCode == CommonConst.REQUEST.REQ_STUD_NUMBER) {
					// A null reply or a non-success status gets the student-lookup error. A reply
					// missing either extra gets that error and also finishes the activity.
					if(data == null){break result;}

					if(!data.hasExtra("cert_uni_cd")){
						finish();
						break result;
					}
					if(!data.hasExtra("stud_cd")){
						finish();
						break result;
					}

					String strStatusCD = data.getStringExtra("cert_uni_cd");
					if(!strStatusCD.equalsIgnoreCase("success")){
						break result;
					}

					mStud_cd   = data.getStringExtra("stud_cd");
					tv_student_number.setText(mStud_cd);

					// Saves the code before requesting the class, so the next normal launch skips
					// the student screen.
					setStudInfo();
					loadClassInfo( CERT_TYPE_PROF);
					nFailedRequest = 1;
				}

				//대학입력액티비티로부터 수신시
				if( requestCode == CommonConst.REQUEST.REQ_UNIV_LIST) {
					if(data == null){break result;}
					if( !data.hasExtra("uni_name") || !data.hasExtra ("uni_cd")){
						break result;
					}

					mUni_name = data.getStringExtra("uni_name");
					if(mUni_name == null){
						break result;
					}

					mUni_cd = data.getStringExtra("uni_cd");
					if(mUni_cd == null){
						break result;
					}

					clearDisplay(); //초기화

					tv_uni_name.setText(mUni_name);
					nFailedRequest = 1;
				}

				//Class액티비티로부터 수신시
				if( requestCode == CommonConst.REQUEST.REQ_CLASS_INFO ) {
					if(data == null){break result;}

					if( !data.hasExtra("cert_class")) {
						tv_cert_status.setText("수강시간이 아닙니다.");
						ll_checkin.setVisibility(View.GONE);
						break result;
					}

					boolean bStatusCD = data.getStringExtra("cert_class").equalsIgnoreCase("success");
					if( !bStatusCD) {
						break result;
					}

					// Each required extra is stored and shown as it is read. A missing one stops
					// here with the earlier fields and views already updated, and the no-class
					// error is raised.
					if( !data.hasExtra("subject_cd"))         {break result;} else { msubject_cd     = data.getStringExtra("subject_cd");}
					if( !data.hasExtra("subject_div_cd"))     {break result;} else { msubject_div_cd = data.getStringExtra("subject_div_cd");}
					if( !data.hasExtra("class_cd"))           {break result;} else { mclass_cd       = data.getStringExtra("class_cd");}
					if( !data.hasExtra("class_name"))         {break result;} else { mclass_name     = data.getStringExtra("class_name"); tv_class_name.setText(mclass_name);}
					if( !data.hasExtra("classday"))           {break result;} else { mclassday       = data.getStringExtra("classday"); tv_class_day.setText(mclassday);}
					if( !data.hasExtra("classhour_start_time")){break result;} else { mclasshour_start_time=data.getStringExtra("classhour_start_time");tv_class_start.setText(mclasshour_start_time);}
					if( !data.hasExtra("classhour_end_time")) {break result;} else { mclasshour_end_time = data.getStringExtra("classhour_end_time");tv_class_end.setText(mclasshour_end_time);}
					if( !data.hasExtra("prof_no"))            {break result;} else { mprof_no        = data.getStringExtra("prof_no");}
					if( !data.hasExtra("prof_name"))          {break result;} else { mprof_name      = data.getStringExtra("prof_name");tv_prof_name.setText(mprof_name);}
					if( !data.hasExtra("student_no"))         {break result;} else { mstudent_no     = data.getStringExtra("student_no");}
					if( !data.hasExtra("student_name"))       {break result;} else { mstudent_name   = data.getStringExtra("student_name");tv_stud_name.setText(mstudent_name);}
					if( !data.hasExtra("coll_name"))          {break result;} else { mcoll_name      = data.getStringExtra("coll_name");tv_coll_name.setText(mcoll_name);}
					if( !data.hasExtra("dept_name"))          {break result;} else { mdept_name      = data.getStringExtra("dept_name");tv_dept_name.setText(mdept_name);}
					if( !data.hasExtra("class_cert_no"))      {break result;} else { mclass_cert_no  = data.getStringExtra("class_cert_no");}
					if( !data.hasExtra("class_cert_time"))    {break result;} else { mclass_cert_time= data.getStringExtra("class_cert_time");}

					if(!data.hasExtra("cert_type"))   {break result;} else { mcert_type       = data.getStringExtra("cert_type");}
					// 강의실 번호를 받아 화면에 표시
					if(!data.hasExtra("classroom_no")){break result;} else { mclassroom_no    = data.getStringExtra("classroom_no");
						// Shows the room number in parentheses when one is given, otherwise just
						// the label.
						if( mclassroom_no != null){ if(!mclassroom_no.isEmpty()){ tv_class_no.setText("강의실 ("+mclassroom_no+")");}
							else                                                         { tv_class_no.setText("강의실");}}
						else                    { tv_class_no.setText("강의실");}
					}

					nFailedRequest = 1;
					// A complete reply clears any earlier error code, so a later tap on the
					// check-in button no longer retries the class lookup.
					mErrorCode = 0;

					// Records the branch for the steps below: 1 for PROF_AUTH, 2 for BEACON_AUTH,
					// and 0 for CERT_NUM and for unknown or missing types.
					int nCertTypeCheckRtn = 0;
					if(mcert_type != null && mcert_type.equalsIgnoreCase("CERT_NUM")){
						setCertType(CERT_TYPE_NUM);
					}
					else if(mcert_type != null && mcert_type.equalsIgnoreCase("PROF_AUTH")){
						setCertType(CERT_TYPE_PROF);
						nCertTypeCheckRtn = 1;
					}
					else if(mcert_type != null && mcert_type.equalsIgnoreCase("BEACON_AUTH"))
					{
						setCertType(4);
						nCertTypeCheckRtn = 2;
					}
					else if(mcert_type == null){
						setCertType(3);
					}
					else {
						setCertType(3);
					}

					Context applicationContext = CertMainActivity.this.getApplicationContext();
					CommonPrefs.saveStudName        (applicationContext, mstudent_name);
					CommonPrefs.saveUniName         (applicationContext, mUni_name);
					CommonPrefs.saveClass_cert_time (applicationContext, mclass_cert_time);

					// 인증방식을 아직 받지 못했으면 주기적으로 다시 조회한다.
					boolean bCertTypeSaved;
					// A null or empty type is stored as an empty string and leads to polling. Any
					// other value, even one not recognised above, is stored as is and goes on to
					// start the service.
					if(mcert_type == null){
						CommonPrefs.saveCert_type(applicationContext, "");
						bCertTypeSaved = false;
					}
					else if( !mcert_type.isEmpty()){
						CommonPrefs.saveCert_type(applicationContext, mcert_type);
						bCertTypeSaved = true;
					}
					else {
						CommonPrefs.saveCert_type(applicationContext, "");
						bCertTypeSaved = false;
					}

					tv_class_mid.setVisibility(View.VISIBLE);

					if(!bCertTypeSaved)
					{
						// setCertType(3) above has just set mbCheckClassCertType. The counter
						// makes sure that later reloads still lacking a type do not start more
						// pollers.
						if((mGetCertTypeCnt == 0)&&(mbCheckClassCertType))
						{
							mGetCertTypeCnt++;
							checkClassCertType();
						}
						break result;
					}

					// 교수호명방식은 여기서 끝남
					if(nCertTypeCheckRtn == 1)
					{
						break result;
					}

					// Every non-professor type with a stored value starts CertCheckService with
					// the class details, including the class_cert_time just saved.
					Intent certCheckIntent = new Intent(CertMainActivity.this, CertCheckService.class);
					certCheckIntent.putExtra("class_cert_time", mclass_cert_time);
					certCheckIntent.putExtra("student_no", mstudent_no);
					certCheckIntent.putExtra("uni_cd", mUni_cd);
					certCheckIntent.putExtra("class_cd", mclass_cd);
					certCheckIntent.putExtra("classday", mclassday);
					certCheckIntent.putExtra("prof_no", mprof_no);
					certCheckIntent.putExtra("classhour_start_time", mclasshour_start_time);
					certCheckIntent.putExtra("classhour_end_time", mclasshour_end_time);
					certCheckIntent.putExtra("prof_name", mprof_name);
					certCheckIntent.putExtra("coll_name", mcoll_name);
					certCheckIntent.putExtra("dept_name", mdept_name);
					certCheckIntent.putExtra("class_name", mclass_name);
					certCheckIntent.putExtra("cert_type", mcert_type);
					certCheckIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(certCheckIntent);

					// For beacon classes, scanning starts after the service. scan_beacon does
					// nothing unless setCentralManager found BLE support.
					if(nCertTypeCheckRtn == 2/*BEACON_AUTH*/)
					{
						if( !mbIsSuportAPI){
							error_message_and_finish("이 핸드폰은 안드로이드 버전이 낮아 비콘 출석을 지원하지 않습니다.\n'시스템 설정-핸드폰정보 또는 디바이스 정보-시스템 업데이트' 를\n이용하여 안드로이드 버전을 4.3이상으로 업데이트 하시기 바랍니다.\n(와이파이 환경에서 업데이트 하세요)");
						}
						else{
							setCentralManager();
							scan_beacon();
						}
					}
					break result;
				}

				// Marks scanning as set up, then tries to start it with the usual five Bluetooth
				// checks.
				if ( requestCode == CommonConst.REQUEST.REQ_ENABLE_BT ) {
					mbIsSetBeacon = true;
					scan_beacon();
				}

				//인증번호입력액티비티로부터 수신시
				if( requestCode == CommonConst.REQUEST.REQ_CLASS_CERT) {
					if(data == null){break result;}

					if( !data.hasExtra("cert_no_status")){
						break result;
					}

					boolean bStatusCD = data.getStringExtra("cert_no_status").equalsIgnoreCase("success");
					if( !bStatusCD) {
						break result;
					}

					if(!data.hasExtra("cert_class_no")){break result;}
					mclass_cert_no=data.getStringExtra("cert_class_no");

					// The result is saved so that a later service launch can show it and hide the
					// check-in button.
					if(!data.hasExtra("cert_proc_result")){break result;} else
					{
						mClass_Proc_Result = data.getStringExtra("cert_proc_result");
						tv_cert_status.setText(mClass_Proc_Result);
						CommonPrefs.saveCert_proc_result( CertMainActivity.this.getApplicationContext(), mClass_Proc_Result);
					}

					if(!data.hasExtra("cert_proc_status")){break result;} else
					{
						String strRet = data.getStringExtra("cert_proc_status");
						ll_checkin.setVisibility(View.GONE); // 출결 끝난 다음에 인증번호 입력 버튼 cover

						// Scanning stops only on a success status, while the button stays hidden
						// either way.
						if(strRet.equalsIgnoreCase("success")){
							stop_beacon();
						}
					}
					nFailedRequest = 1;
				}

				// Any OK result for this request counts as success and hides the check-in button.
				if (requestCode == CommonConst.REQUEST.REQ_CERT_PROC ) {
					ll_checkin.setVisibility(View.GONE);
					nFailedRequest = 1;
				}

				if (requestCode == CommonConst.REQUEST.REQ_UPDATE_APP ) {
					if ( data == null ) { break result;}
					if ( !data.hasExtra("update_status") ) {
						break result;
					}

					// After a service launch this field is still null, so the value saved when the
					// class was loaded is used.
					if( mclass_cert_time == null){
						mclass_cert_time = CommonPrefs.getClass_cert_time(CertMainActivity.this.getApplicationContext());
					}

					Context applicationContext = CertMainActivity.this.getApplicationContext();
					Intent certCheckIntent = new Intent(applicationContext, CertCheckService.class);
					certCheckIntent.putExtra("class_cert_time", mclass_cert_time);
					certCheckIntent.putExtra("student_no", mstudent_no);
					certCheckIntent.putExtra("uni_cd", mUni_cd);
					certCheckIntent.putExtra("class_cd", mclass_cd);
					certCheckIntent.putExtra("classday", mclassday);
					certCheckIntent.putExtra("prof_no", mprof_no);
					startService(certCheckIntent);
					nFailedRequest = 1;
				}
			}

			if (nFailedRequest == CommonConst.REQUEST.REQ_UNIV_LIST) {
				error_message("학교목록 조회중 오류가 발생하였습니다.\n고객센터에 문의하세요.");
			}

			if (nFailedRequest == CommonConst.REQUEST.REQ_STUD_NUMBER) {
				error_message("학번 조회중 오류가 발생하였습니다.\n고객센터에 문의하세요.");
				mErrorCode = ERR_CHECK_STUD_NO;
			}

			if (nFailedRequest == CommonConst.REQUEST.REQ_CLASS_INFO) {
				error_message("현재 수강중인 강의가 없습니다.");
				mErrorCode = ERR_GET_CLASS_INFO;
			}

			// With beacon certification active, a failed certificate reply is retried instead of
			// reported. The count goes from 0 to 1 and then from 1 to 2 through retryCert. A third
			// failure sees 2, shows the Bluetooth message and resets the count.
			if (CommonConst.USE_BEACON && mbIsSuportAPI && mcert_type != null && mcert_type.equalsIgnoreCase("BEACON_AUTH")) {
				if (nFailedRequest == CommonConst.REQUEST.REQ_CLASS_CERT) {
					// 비콘 인증 실패 시 두 번까지 다시 시도
					if (mnErrCnt == 2) {
						error_message("비콘 정보를 수신할 수 없습니다.\n블루투스가 켜져있는지 확인해주세요.");
						mnErrCnt = 0;
					}
					else {
						retryCert();
					}
					mErrorCode = ERR_GET_CERT_NO;
				}
			}
			else if (nFailedRequest == CommonConst.REQUEST.REQ_CLASS_CERT) {
				error_message("인증번호 조회중 오류가 발생하였습니다.\n인증번호를 다시 확인하세요.");
				mErrorCode = ERR_GET_CERT_NO;
			}

			if (nFailedRequest == CommonConst.REQUEST.REQ_CERT_PROC) {
				error_message("출결처리중 오류가 발생하였습니다.");
				mErrorCode = ERR_CLASS_CERT_PROC;
			}
		}
		else if (resultCode == RESULT_CANCELED) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);

		return;
	}

	/**
	 * Clears mbGetReturnFromNetwork, then starts a ClassModule with this activity. After its first
	 * pass the poller holds off until a handled message or setCertType's default branch sets the
	 * flag again.
	 */
	public void getCertTypeFromServer(){
		mbGetReturnFromNetwork = false;
		ClassModule classModule = new ClassModule(mUni_cd, mstudent_no, CertMainActivity.this);
		classModule.start();
	}
}
