/*
 * Fetches the university list from the server and shows it in a list view while a modal progress
 * dialog waits for the request to finish. onCreate starts the request through onRunButtonPressed,
 * then starts a background task that polls a volatile flag shared with the response handler. The
 * handler copies each returned name and code into DataUniversity entries in a list shared with
 * DataUniversityAdapter, then notifies the adapter.
 */
package com.seldatix.certuniv.attend;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class UnivListActivity extends BaseHttpActivity {
	private static final String LOG_TAG = "[UnivListActivity]";
	private static String TAG = "seldaTix";
	private static String TAG_CLASS = "[UnivListActivity]";

	/**
	 * Kept so the progress dialog built in the background task's onPreExecute has an activity
	 * context.
	 */
	private Context mContext;
	ListView mlvUniversity;
	private TextView tv_req_uni = null;
	public String mStrUnivName = null;
	public String mStrUnivCD = null;
	/**
	 * Backing list shared with the adapter; onSuccess refills it in place rather than replacing
	 * it.
	 */
	private ArrayList<DataUniversity> mUnivList = null;
	private DataUniversityAdapter mDataUniversityAdapter = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * The background task polls this flag while the response callbacks set it. The dialog closes
	 * only after it becomes true. That happens in onFailure and in onSuccess.
	 */
	private volatile boolean mbIsGetUnivList = false;

	@Override
	public RequestHandle executeHttp(AsyncHttpClient client, String URL, Header[] headers, HttpEntity entity, ResponseHandlerInterface responseHandler) {
		return client.get(this, URL, headers, null, responseHandler);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a still-showing progress dialog from outliving the activity
		// window.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void displayProgressDialog() {
		// The wait runs on a background thread so the UI thread stays free to deliver the HTTP
		// callbacks that set the flag.
		AsyncTask<Void, Void, Void> waitForUnivListTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setTitle("서버 접속중");
				mProgressDialog.setMessage("잠시만 기다리세요.\n대학교 목록을 받아오고 있습니다.");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.show();

			}

			@Override
			protected Void doInBackground(Void... params) {
				// Polls every 500 ms, so the dialog can stay up to about half a second after the
				// response arrives; an interrupt ends the wait early and also closes the dialog.
				try {
					// wait until the university list request has finished
					while(mbIsGetUnivList == false)
						Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		};
		waitForUnivListTask.execute((Void) null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_univ_list);

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Assignment replaces the window's existing flags with only the dim flag, and a dimAmount
		// of 0.8 darkens what lies behind the window strongly.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.8f;
		this.getWindow().setAttributes(lp);

		mContext = this;
		mUnivList = new ArrayList<DataUniversity>();
		mDataUniversityAdapter = new DataUniversityAdapter(this, mUnivList);
		mlvUniversity = (ListView)findViewById(R.id.lv_university);
		mlvUniversity.setAdapter(mDataUniversityAdapter);
		tv_req_uni = (TextView) findViewById(R.id.tv_req_uni);
		// The list stays hidden and the tv_req_uni text shows until a successful response swaps
		// them.
		mlvUniversity.setVisibility(View.GONE);
		// The request is started before the dialog task; onStart resets the flag to false, and the
		// dialog stays until a callback sets it back.
		onRunButtonPressed();
		displayProgressDialog();

	}

	private void adapterDataChanged() {
		mDataUniversityAdapter.setArrayData(mUnivList);
		mDataUniversityAdapter.notifyDataSetChanged();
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
	public int getHttpTitle() {
		return R.string.app_name;
	}

	@Override
	public String getDefaultURL() {
		return  PROTOCOL + DOMAIN_IP + "/app/getUnivList";
	}

	@Override
	public ResponseHandlerInterface getResponseHandler() {
		return new BaseJsonHttpResponseHandler<getUnivList>() {
			@Override
			public void onStart() {
				mbIsGetUnivList = false;
				clearOutputs();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, getUnivList response) {
				debugHeaders(LOG_TAG, headers);
				debugStatusCode(LOG_TAG, statusCode);
				// The flag is set before the null check, so even a reply that parses to null
				// closes the dialog.
				mbIsGetUnivList = true;
				if (response == null) {
					return;
				}
				
				if (response != null) {
					debugResponse(LOG_TAG, rawJsonResponse);
				}
				// Only retValue true fills the list; otherwise the tv_req_uni text stays and the
				// list stays hidden.
				if(response.getretValue() == true)
				{
					List<getUnivList.UnivList> UnivList = response.getuniv_list();
					int nListCnt = UnivList.size();

					// Old entries are cleared only when the server sends at least one, so an empty
					// reply keeps what was there while still showing the list view; with 3 entries
					// the list is cleared, 3 are added and the adapter is notified.
					if(nListCnt != 0 && mUnivList != null){
						mUnivList.clear();
					}

					tv_req_uni.setVisibility(View.GONE);
					mlvUniversity.setVisibility(View.VISIBLE);

					for (int i = 0; i < nListCnt; i++) {
						DataUniversity dataUniversity = new DataUniversity();
						dataUniversity.strUnivName = UnivList.get(i).getuniv_name();
						dataUniversity.strUnivCD = UnivList.get(i).getuniv_cd();
						mUnivList.add(dataUniversity);
					}
					adapterDataChanged();
					mbIsGetUnivList = true;
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, getUnivList response) {
				debugHeaders(LOG_TAG, headers);
				debugStatusCode(LOG_TAG, statusCode);
				debugThrowable(LOG_TAG, throwable);
				if (response != null) {
					debugResponse(LOG_TAG, rawJsonData);
				}
				mbIsGetUnivList = true;
			}
			
			@Override
			protected getUnivList parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				// Parses only the first JSON value in the body into getUnivList, whether or not
				// isFailure is set.
				return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), getUnivList.class).next();
			}
		};
	}
}
