/*
 * Shows the lyric and title passed in by the caller. When the start button is tapped, it forwards
 * them to CNWordSent with the user, audio, image and competition ids. onCreate reads the extras
 * before initView, because initView writes the lyric and title into the text views. A
 * resource-loading step then runs once: it shows a progress dialog that a single-thread executor
 * dismisses.
 */
package com.ralberix.declaim.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralberix.declaim.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LaunchActivity extends Activity implements View.OnClickListener {

	protected String TAG = getClass().getName();

	private Button btnStartCloud, bt_back;
	private TextView tvReftext, tvTitle;
	

	/**
	 * One intent field is reused across taps, and each tap re-puts the same keys, overwriting the
	 * earlier values.
	 */
	Intent activityIntent = new Intent();
	String userId,audioId,imageURL,competition,lyric,title,machineGrade, record,recordDate,recordTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.launch_activity);

		getIntentData();
		initView();
		loadAllResOnce();
	}

	public void getIntentData(){
		Bundle bundle = getIntent().getExtras();
		userId = bundle.getString("userId");
		audioId = bundle.getString("audioId");
		imageURL = bundle.getString("imageURL");
		competition = bundle.getString("competition");
		// This value is read and forwarded under the key "lyric", which CNWordSent reads.
		lyric = bundle.getString("lyric");
		title = bundle.getString("title");
		
		System.out.println("用户id：："+userId+"音频ID："+audioId+"图片地址："+imageURL+"比赛Id"+competition+"歌词："+lyric+"标题"+title);
	}
	private void initView() {
		btnStartCloud = findViewById(R.id.btnStartCloud);
		btnStartCloud.setOnClickListener(this);
		bt_back = findViewById(R.id.bt_back);
		tvReftext = findViewById(R.id.textRefText);
		tvTitle = findViewById(R.id.tv_title);

		bt_back.setOnClickListener(this);
		tvReftext.setText(lyric);
		tvTitle.setText(title);
	}

	private void loadAllResOnce() {

		loadProvisionFile();
		unZipNativeRes();

	}

	// shows a progress dialog that is dismissed from a background task
	private void unZipNativeRes() {
		Log.d(TAG, "unzip start");
		final ProgressDialog pDialog = new ProgressDialog(LaunchActivity.this);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage("解压资源文件中...");
		pDialog.show();
		ExecutorService singleThreadPool = Executors
				.newSingleThreadExecutor();
		// The result value true only fills the returned Future, which is discarded. The dismissal
		// happens whenever the worker thread runs.
		singleThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				pDialog.dismiss();
			}
		}, true);
		// shutdown lets the queued dismissal still run and returns without waiting, so "unzip
		// ended" can be logged before the dialog closes.
		singleThreadPool.shutdown();

		Log.d(TAG, "unzip ended");
	}

	private void loadProvisionFile() {
	}

	@Override
	public void onClick(View view) {
		if (view == btnStartCloud) {
			// Both flags are always true here; the other extras are copied unchanged from this
			// activity's own intent.
			activityIntent.putExtra("isOnline", true);
			activityIntent.putExtra("isVadLoad", true);// 是否支持vad引导

			activityIntent.putExtra("userId", userId);
			activityIntent.putExtra("audioId", audioId);
			activityIntent.putExtra("imageURL", imageURL);
			activityIntent.putExtra("competition", competition);
			activityIntent.putExtra("lyric", lyric);
			activityIntent.putExtra("title", title);
			
			activityIntent.setClass(LaunchActivity.this, CNWordSent.class);
			startActivity(activityIntent);
		}else if(view == bt_back){
			finish();
		}

	}

}
