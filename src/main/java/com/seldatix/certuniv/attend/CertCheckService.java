/*
 * Runs a timed attendance check. When started with a class_cert_time extra, the service clamps it
 * to 1–360 seconds, copies the class details from the intent and starts checkCertMain_new on a new
 * thread. That thread subtracts the elapsed count saved in CommonPrefs, then loops in two-second
 * steps. Each step saves the running count and reopens CertMainActivity with the class details if
 * another package's activity is on top. At the end it resets the saved count to "0" and posts
 * PROCESS_SUCCESS to mHandler, which stops the service. Keeping the count in preferences lets a
 * redelivered start resume the remaining time.
 */
package com.seldatix.certuniv.attend;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;

public class CertCheckService extends Service{

    private static String LOG_TAG = "[CertCheckService]";
    static private String  TAG             = "seldaTix";
    static private String  TAG_CLASS       = "[CertCheckService]";
    /**
     * These codes go into Message.arg1 from the countdown thread. mHandler stops the service only
     * for PROCESS_SUCCESS, so ERR_TRY_CATCHES leaves it running.
     */
    static final int PROCESS_SUCCESS = 1;
    static final int ERR_TRY_CATCHES = -9999;

    /**
     * Set just before the countdown thread starts, so later starts are ignored while a check runs;
     * only checkCertMain clears it again.
     */
    private boolean mbISChecking = false;
    private Handler runActivity = new Handler();

    /**
     * Class details that getIntendInfo takes from the start intent and passes on as extras each
     * time CertMainActivity is reopened. A field keeps its old value when a later intent lacks
     * that key.
     */
    private String mstudent_no;
	private String muniv_cd;
	private String mclass_cd;
	private String mclassday;
	private String mprof_no;
	private String mclasshour_start_time;
	private String mclasshour_end_time;
	private String mprof_name;
	private String mcoll_name;
	private String mdept_name;
	private String mclass_name;
	private String mcert_type;

	/**
	 * Filled lazily with the application context by whichever method first needs it, including the
	 * worker threads.
	 */
	private Context mContext = null;
	/**
	 * Seconds still to check. onStartCommand sets it from the intent, clamped to 1–360, and the
	 * worker then reduces it by the count already saved in CommonPrefs, so after that it is no
	 * longer the full window.
	 */
	private int mCheckTime = 60;
	/**
	 * Holds the intent value before clamping, e.g. 0 or 500 stays as given while mCheckTime
	 * becomes 360.
	 */
	private int	mCheckTimeOrigin = 60;
	
	/**
	 * Starts one worker thread for the countdown. The Message is obtained up front so that every
	 * exit path can report its outcome to mHandler.
	 */
	private void checkCertMain_new(){
		 
		Thread thread = new Thread(new Runnable() {
            public void run() {
            	Message msg = mHandler.obtainMessage();
                
                try{
                	int curCheckTime = 0;
                	if(mContext == null)
	             		mContext = getApplicationContext();
    	            					
    				// Reads the seconds already elapsed in an earlier run, so a redelivered start
    				// does not restart the window. Null means none, and a negative value is
    				// treated as 0.
    				String strCurrCnt = CommonPrefs.getCert_count(mContext);
     				if(strCurrCnt != null){
     					curCheckTime = Integer.parseInt(strCurrCnt);
    				}
     				if(curCheckTime < 0) curCheckTime = 0;
     				
     				//설정된 체크 시간이 현재 체크한 시간 이내이면 신호만 주고 끊는다.
     				if(curCheckTime >= mCheckTime)
     				{
     					curCheckTime = mCheckTime;
     				}
     				
     				// Example: a window of 60 and a saved count of 20 leave mCheckTime 40.
     				// view_idx then runs 0,2,…,40 (21 steps, about 42 s), saving 22 up to 62. A
     				// saved count of 100 is capped at 60, which leaves 0 and a single two-second
     				// step.
     				mCheckTime = mCheckTime - curCheckTime;

	             	for(int view_idx = 0; view_idx <= mCheckTime; view_idx+=2){
	                
	             		if(mContext == null)
		             		mContext = getApplicationContext();
	            					
						// elapsed seconds after this step
						String strCnt = String.valueOf(curCheckTime + view_idx + 2);
						// The count is saved before the sleep, so a process killed mid-step
						// resumes as if that step had finished.
						CommonPrefs.saveCert_count(mContext, strCnt);
						                    
	                    Thread.sleep(2000);
	                     
                     
	                     // Reopening happens only when another package's activity is in front;
	                     // otherwise the step just passes.
	                     if(!IsMyAppAlive(mContext))
	                        {
		                    Intent break_intent = new Intent(mContext, CertMainActivity.class);
		                   	break_intent.putExtra("CallType","from_service");
					        
		                    break_intent.putExtra("student_no",  mstudent_no);                
		                    break_intent.putExtra("uni_cd",       muniv_cd);
		                    break_intent.putExtra("class_cd",     mclass_cd);
		                    break_intent.putExtra("classday",     mclassday);
		                    break_intent.putExtra("prof_no",      mprof_no);
		                    break_intent.putExtra("classhour_start_time",mclasshour_start_time);
		                    break_intent.putExtra("classhour_end_time",  mclasshour_end_time);
		                    break_intent.putExtra("prof_name",      mprof_name);
		                    break_intent.putExtra("coll_name",      mcoll_name);
		                    break_intent.putExtra("dept_name",      mdept_name);
		                    break_intent.putExtra("class_name",      mclass_name);
		                    break_intent.putExtra("cert_type",      mcert_type);
		                    
		                    // True only on the loop's final step. With mCheckTime 40 it holds at
		                    // view_idx 40 (40 <= 41) but not at 38; with 41 it holds at 40 (41 <=
		                    // 41), where the loop also ends.
		                    if( mCheckTime <= view_idx + 1)
		                    {
		                    	break_intent.putExtra("CallCnt",        "last");
		                    }
		                    
		                    // NEW_TASK is needed to start an activity from a service context.
		                    // CLEAR_TOP with SINGLE_TOP reuses an existing CertMainActivity
		                    // instance and clears the activities above it instead of stacking a
		                    // new copy.
		                    break_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    mContext.startActivity(break_intent);
	                    }
	             	}
					// Reached only after the full loop, so an interrupted or failed run leaves the
					// partial count stored for the next start.
					CommonPrefs.saveCert_count(mContext, "0");
                }catch (InterruptedException e) {
                    e.printStackTrace();
                    // mHandler ignores this code, so the service is not stopped after a failure.
                    msg.arg1 = ERR_TRY_CATCHES;
                    mHandler.sendMessage(msg);
                    return;
                    
                } catch (Exception e) {
                	msg.arg1 = ERR_TRY_CATCHES;
                    mHandler.sendMessage(msg);
                    return;
				}
                
                msg.arg1 = PROCESS_SUCCESS;
                mHandler.sendMessage(msg);
            }
        });
		thread.start();
	}

	/**
	 * Below FROYO (API 8) this asks ActivityManager to restart this package. From FROYO on it
	 * kills the current process by its own pid, which ends the service and every other component
	 * in that process.
	 */
	public static void KillProcess(Context context) {
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(context.getPackageName());
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * Returns false only when the topmost running task's top activity belongs to another package.
	 * An empty task list or any exception from the lookup yields true, so no reopen happens in
	 * those cases.
	 */
	public static boolean IsMyAppAlive(Context context) {
		boolean IsAppAlive = true;
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am
					.getRunningTasks(1);

			if (!taskInfo.isEmpty()) {
				if (!taskInfo.get(0).topActivity.getPackageName().equals(
						context.getPackageName())) {
					IsAppAlive = false;
				}
			}
		} catch (Exception e) {
			IsAppAlive = true;
		}
		return IsAppAlive;
	}

	
	/**
	 * AsyncTask form of the same countdown as checkCertMain_new. It saves only view_idx + 2, omits
	 * the cert_type extra and CLEAR_TOP, and calls stopSelf and clears mbISChecking itself instead
	 * of going through mHandler.
	 */
	private void checkCertMain(){
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute(){
				
			}
			@Override
			protected Void doInBackground(Void... params){
				try {
					if(mContext == null)
	             		mContext = getApplicationContext();
					
					String strCurrCnt = CommonPrefs.getCert_count(mContext);
					int curCheckTime = 0;
     				if(strCurrCnt != null){
     					curCheckTime = Integer.parseInt(strCurrCnt);
     				}
     				if(curCheckTime < 0) curCheckTime = 0;
     				
     				//설정된 체크 시간이 현재 체크한 시간 이내이면 신호만 주고 끊는다.
     				if(curCheckTime >= mCheckTime)
     				{
     					curCheckTime = mCheckTime;
     				}
     				mCheckTime = mCheckTime - curCheckTime;

	             	for(int view_idx = 0; view_idx <= mCheckTime; view_idx+=2){
	                
	             		if(mContext == null)
	             			mContext = getApplicationContext();
	            					
	             		// Unlike checkCertMain_new, the saved count restarts from 2 instead of
	             		// adding the prior elapsed time. For example, a saved 20 on a 60 s window
	             		// stores 2 up to 42.
	             		String strCnt = String.valueOf(view_idx + 2);
						CommonPrefs.saveCert_count(mContext, strCnt);
	            		
	                    Thread.sleep(2000);
	                     
                     
	                     if(!IsMyAppAlive(mContext))
	                        {
		                    Intent break_intent = new Intent(mContext, CertMainActivity.class);
		                   	break_intent.putExtra("CallType","from_service");
					        
		                    break_intent.putExtra("student_no",  mstudent_no);                
		                    break_intent.putExtra("uni_cd",       muniv_cd);
		                    break_intent.putExtra("class_cd",     mclass_cd);
		                    break_intent.putExtra("classday",     mclassday);
		                    break_intent.putExtra("prof_no",      mprof_no);
		                    break_intent.putExtra("classhour_start_time",mclasshour_start_time);
		                    break_intent.putExtra("classhour_end_time",  mclasshour_end_time);
		                    break_intent.putExtra("prof_name",      mprof_name);
		                    break_intent.putExtra("coll_name",      mcoll_name);
		                    break_intent.putExtra("dept_name",      mdept_name);
		                    break_intent.putExtra("class_name",      mclass_name);
		                    
		                    if( mCheckTime  <= view_idx + 1)
		                    {
		                    	break_intent.putExtra("CallCnt",        "last");
		                    }
		                    
		                    break_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		                    mContext.startActivity(break_intent);
	                    }
	             	}
	             	
	             	CommonPrefs.saveCert_count(mContext, "0");
	                 stopSelf();
	                 
                } catch (InterruptedException e) {
                    // On interruption the count is not reset and stopSelf is skipped, but
                    // mbISChecking is still cleared below.
                    e.printStackTrace();
                }
				mbISChecking = false;
                return null;
            }
			@Override
            protected void onPostExecute(Void result) {
			}
		};
		
		task.execute((Void) null);
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	

	/**
	 * Copies each class field only when its key is present, so values from an earlier start
	 * survive; the key uni_cd fills muniv_cd.
	 */
	public void getIntendInfo(Intent aIntend){
	 	if(aIntend.hasExtra("student_no"))
		{
 			mstudent_no = aIntend.getStringExtra("student_no");
		}
		
		if(aIntend.hasExtra("uni_cd"))
		{
 			muniv_cd = aIntend.getStringExtra("uni_cd");
		}
		
		if(aIntend.hasExtra("class_cd"))
		{
 			mclass_cd = aIntend.getStringExtra("class_cd");
		}
		
		if(aIntend.hasExtra("classday"))
		{
 			mclassday = aIntend.getStringExtra("classday");
		}
		
		if(aIntend.hasExtra("prof_no"))
		{
 			mprof_no = aIntend.getStringExtra("prof_no");
		}
		
		if(aIntend.hasExtra("classhour_start_time"))
		{
 			mclasshour_start_time = aIntend.getStringExtra("classhour_start_time");
		}
		
		if(aIntend.hasExtra("classhour_end_time"))
		{
 			mclasshour_end_time = aIntend.getStringExtra("classhour_end_time");
		}
		if(aIntend.hasExtra("prof_name"))
		{
 			mprof_name = aIntend.getStringExtra("prof_name");
		}
		
		if(aIntend.hasExtra("coll_name"))
		{
 			mcoll_name = aIntend.getStringExtra("coll_name");
		}
		
		if(aIntend.hasExtra("dept_name"))
		{
 			mdept_name = aIntend.getStringExtra("dept_name");
		}
		
		if(aIntend.hasExtra("class_name"))
		{
 			mclass_name = aIntend.getStringExtra("class_name");
		}
		
		if(aIntend.hasExtra("cert_type"))
		{
 			mcert_type = aIntend.getStringExtra("cert_type");
		}
		
		
	}
	
	 
	//설정시간-현재시간차이값 산출 후 mCheck_Time에 다시 설정한다.
	public void calculateCheckTime(){
		
		if(mContext == null)
     		mContext = getApplicationContext();
		
		String strCurrCnt = CommonPrefs.getCert_count(mContext);
		int curCheckTime = 0;
			if(strCurrCnt != null){
			curCheckTime = Integer.parseInt(strCurrCnt);
		}
		if(curCheckTime < 0) 
			curCheckTime = 0;
		
		//get removed time( time between last check time and current time)
		
		int time_delta = mCheckTime - curCheckTime;
		
		// Example: mCheckTime 60 with a saved 75 gives -15, which is floored to 0; a saved 20
		// gives 40.
		if(time_delta < 0)
		{
			time_delta = 0;
		}
		
		mCheckTime = time_delta;
	}
	
	public void setClassInfo(){
		
	}
	public void getClassInfo(){
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A start that arrives while a check runs is ignored, yet it still returns
		// START_REDELIVER_INTENT.
		if( false == mbISChecking){
			// intent:startService() 호출 시 넘기는 intent 객체
            // flags: service start 요청에 대한 부가 정보. 0, START_FLAG_REDELIVERY, START_FLAG_RETRY
            // startId: start 요청을 나타내는 unique integer id
			if ((intent != null)){
	            // Without class_cert_time nothing is read or started, and mbISChecking stays
	            // false.
	            if(intent.hasExtra("class_cert_time"))
    			{
    				String strInput = intent.getStringExtra("class_cert_time");
    				// An empty value skips the time update and keeps the previous value or the
    				// default 60. The class info is still read and the countdown still starts.
    				if(! strInput.isEmpty()){
	    				int input_time_val = Integer.parseInt(strInput);
	    				
	    				mCheckTime = input_time_val;
	    				mCheckTimeOrigin = input_time_val;
	    				
	    				// Clamps to 1–360: "0" or "-5" becomes 360, "500" becomes 360, and "90"
	    				// stays 90.
	    				if(mCheckTime <= 0)
	    				{
	    					mCheckTime = 360;
	    				}
	    				
	    				if( mCheckTime >= 360)
	    				{
	    					mCheckTime = 360;
	    				}
	    				
    				}
    		
	                // 1. intent로부터 class info를 얻는다.
	                getIntendInfo(intent);
						
					// Set before the thread starts, so a second onStartCommand cannot launch a
					// parallel countdown.
					mbISChecking = true;
				    // 3. 타이머로 출석 검사 및 알람 기능 수행함.
				    checkCertMain_new();
    			}
			}
		}
        
        // service 가 kill 되었을 경우 어떻게 동작할 것인가를 명시
        //	 1. START_STICKY: 서비스를 시작시켜놓은 상태로 대기.
        //   2. START_NOT_STICKY: 메모리가 부족시 시스템에 의해서 서비스가 Destroy 되도 재시작 하지 않음. pending intent를 제거함.
        //   3. START_REDELIVER_INTENT: 서비스가 kill 되었을 경우 callee에 kill 되었음을 알리고 다시 시작해 줌. pending intent를 유지.
        return START_REDELIVER_INTENT;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }
   
    /**
     * Created when the service is constructed on the main thread, so handleMessage and its
     * stopSelf run there, not on the worker. Only PROCESS_SUCCESS stops the service.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case PROCESS_SUCCESS:
                    stopSelf();
                    break;
                default:
                	break;
            }
        }
    };
}
