/*
 * Shows the evaluation result for one recording and lets the user upload it. onCreate reads the
 * result JSON, recording path and ids from the intent. initView then parses the JSON into an
 * overall rank and three index-aligned lists of character, word and score. Tapping the detail text
 * passes those lists and the rank to DetailsActivity. Tapping upload runs httpUrlConnPost on a new
 * thread, which posts everything as a multipart form and reports back through a main-thread
 * Handler that opens SDK_WebView on success.
 */
package com.ralberix.declaim.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralberix.declaim.R;
import com.ralberix.declaim.SDK_WebView;
import com.ralberix.declaim.config.UrlConfig;
import com.ralberix.declaim.util.FileUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends Activity implements View.OnClickListener{

	String TAG = "ResultActivity";
	String result;
	Context context;
	public static final int HANDLER_UPLOAD_SUCCESS = 100;
	public static final int HANDLER_UPLOAD_FAIL = 101;
	
	Button bt_back,upload;
	TextView tvTitle,tv_score,tv_detail;
	String userId,audioId,imageURL,title,filepath,rank,recordTime;
	
	
	ArrayList<String> list_char = new ArrayList<String>();
	ArrayList<String> list_word = new ArrayList<String>();
	ArrayList<String> list_score = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.judgerecord_layout);
		context = this;
		getIntentData();
		initView();
	}

	public void getIntentData(){
		Bundle bundle = getIntent().getExtras();
		userId = bundle.getString("userId");
		audioId = bundle.getString("audioId");
		imageURL = bundle.getString("imageURL");
		result = bundle.getString("result");
		title = bundle.getString("title");
		filepath = bundle.getString("filepath");
		recordTime = bundle.getString("recordTime");
		
		System.out.println("用户id：："+userId+"音频ID："+audioId+"图片地址："+imageURL+"时长"+recordTime);
	}
	
	public void initView(){
		tv_score = findViewById(R.id.tv_score);
		tv_detail = findViewById(R.id.tv_detail);
		tvTitle = findViewById(R.id.tv_title);
		upload = findViewById(R.id.btn_upload);
		upload.setOnClickListener(this);
		bt_back = findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		tv_detail.setOnClickListener(this);
		tvTitle.setText(title);
		
		// Parsing runs here because it writes the score into tv_score, which has to be found
		// first.
		getRecResult(result);
	}
	
	@Override
	public void onClick(View view) {
		if(view == upload){
			// Each tap starts a separate thread running httpUrlConnPost, keeping network I/O off
			// the UI thread. A second tap during an upload starts another one.
			new Thread(new MyThread()).start();
		}else if(view == bt_back){
			finish();
		}else if(view == tv_detail){
			Intent intent = new Intent();
			intent.setClass(context, DetailsActivity.class);
			intent.putStringArrayListExtra("list_char", list_char);
			intent.putStringArrayListExtra("list_score", list_score);
			intent.putStringArrayListExtra("list_word", list_word);
			intent.putExtra("rank", rank);
			
			System.out.println("list_char =="+list_char.toString());
			System.out.println("list_score =="+list_score.toString());
			System.out.println("list_word =="+list_word.toString());
			
			startActivity(intent);
		}
	}
	
	/**
	 * 解析评测结果
	 * 
	 * @param reciteResult
	 */
	public void getRecResult(String reciteResult) {

		try {
			// Expects {result: {pron, details: [{char, cnword, score}, ...]}}. pron is read before
			// the loop, so a JSONException there leaves rank null and the lists empty.
			JSONObject jsonObj = new JSONObject(reciteResult);

			JSONObject resultObj = jsonObj.optJSONObject("result");

			JSONArray detailsObj = resultObj.optJSONArray("details");

			// getString also accepts a numeric pron and returns its text; for example, 86 becomes
			// "86".
			rank = resultObj.getString("pron");
			tv_score.setText("得分："+rank);
			for(int i = 0;i<detailsObj.length();i++){
				JSONObject charObj = detailsObj.optJSONObject(i);
				
				// optString yields an empty string for a missing key, so each detail adds exactly
				// one entry to every list and the three stay index-aligned.
				list_char.add(charObj.optString("char"));
				list_word.add(charObj.optString("cnword"));
				list_score.add(charObj.optString("score"));
			}
			System.out.println("list_char =="+list_char.toString());
			System.out.println("list_score =="+list_score.toString());
			System.out.println("list_word =="+list_word.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	// 发送post请求主函数
	public void httpUrlConnPost(String action) {
		
		File file = new File(filepath);
		if (file.exists() && file.isFile()){
			
			String filesize = FileUtils.bytes2kb(file.length());
			System.out.println("文件实际大小=="+file.length());
			System.out.println("文件转换后大小=="+FileUtils.bytes2kb(file.length()));
			// 需要提交的文本参数
			Map<String, String> textparams = new HashMap<String, String>();
			textparams.put("audioId", audioId);
			textparams.put("userId", userId);
			textparams.put("imageURL", imageURL);
			textparams.put("recordTime", recordTime);
			textparams.put("machineGrade", rank);
			// detailedGrade carries the whole raw result JSON, while machineGrade carries only the
			// parsed pron value.
			textparams.put("detailedGrade", result);
			textparams.put("recordSize", filesize+"MB");

			// 需要提交的文件参数
			Map<String, String> fileparams = new HashMap<String, String>();
			fileparams.put("record", filepath);
			// A non-null response means the body was read. HttpURLConnection throws for status 400
			// or above, and formUpload turns that into null, which sends the failure code.
			String response = formUpload(action, textparams, fileparams,"mp3");
			if(response != null){
				Message message = Message.obtain();
				message.obj = response;
				message.what = HANDLER_UPLOAD_SUCCESS;
				handler.sendMessage(message);
				// The recording is deleted only after a successful upload. On failure it is kept,
				// so upload can be tapped again.
				file.delete();
			}else{
				Message message = Message.obtain();
				message.obj = response;
				message.what = HANDLER_UPLOAD_FAIL;
				handler.sendMessage(message);
			}
			System.out.println(response);
		}else{
			// called from a worker thread, so the toast must go through the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ResultActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 
	 * 以multipart表单方式发送post请求，urlStr只用于出错日志；请求失败时返回null
	 */
	public static String formUpload(String urlStr,
			Map<String, String> textparams, Map<String, String> filekey,String fileType) {
		// Body order is: each non-null text entry as a part, then each non-null file entry with
		// its raw bytes, then the closing delimiter. Every part starts with CRLF, --BOUNDARY,
		// CRLF, so the first leading CRLF falls into the multipart preamble.
		HttpURLConnection conn = null;
		OutputStream out = null;
		String response = null;
		try {
			URL url = new URL(UPLOAD_URL);
			conn = (HttpURLConnection) url.openConnection();
			// Allows 5 s to connect and 30 s per read. A timeout throws and ends as a null
			// response.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			out = new DataOutputStream(conn.getOutputStream());
			// text
			if (textparams != null) {
				StringBuffer strBuf = new StringBuffer();
				Iterator<Map.Entry<String, String>> iter = textparams.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String inputName = entry.getKey();
					String inputValue = entry.getValue();
					// Null values are skipped entirely, so that field is simply absent from the
					// form.
					if (inputValue == null) {
						continue;
					}
					strBuf.append("\r\n").append("--").append(BOUNDARY)
							.append("\r\n");
					strBuf.append("Content-Disposition: form-data; name=\""
							+ inputName + "\"\r\n\r\n");
					strBuf.append(inputValue);
				}
				out.write(strBuf.toString().getBytes());
			}
			// file
			if (filekey != null) {
				Iterator<Map.Entry<String, String>> iter = filekey.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String inputName = entry.getKey();
					String inputValue = entry.getValue();
					if (inputValue == null) {
						continue;
					}
					File file = new File(inputValue);
					String filename = file.getName();
					String contentType = new MimetypesFileTypeMap()
							.getContentType(file);
					// For rec.mp3 the type map returns a non-empty type, which is replaced by mp3;
					// rec.wav likewise becomes wav. Other names keep the map's type, and only an
					// empty or null type falls back to application/octet-stream.
					if (!"".equals(contentType)) {
						if (filename.endsWith(".mp3")) {
							contentType = "mp3";
						}else if (filename.endsWith(".wav")) {
							contentType = "wav";
						}
					}
					if (contentType == null || "".equals(contentType)) {
						contentType = "application/octet-stream";
					}
					StringBuffer strBuf = new StringBuffer();
					strBuf.append("\r\n").append("--").append(BOUNDARY)
							.append("\r\n");
					strBuf.append("Content-Disposition: form-data; name=\""
							+ inputName + "\"; filename=\"" + filename + "\"\r\n");
					strBuf.append("Content-Type:" + contentType + "\r\n\r\n");
					out.write(strBuf.toString().getBytes());
					DataInputStream in = new DataInputStream(
							new FileInputStream(file));
					int bytes = 0;
					byte[] bufferOut = new byte[1024];
					// Streams the file in 1024-byte chunks right after its part headers, so the
					// whole recording is not held in memory.
					while ((bytes = in.read(bufferOut)) != -1) {
						out.write(bufferOut, 0, bytes);
					}
					in.close();
				}
			}
			byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
			out.write(endData);
			out.flush();
			out.close();
			StringBuffer strBuf = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line = null;
			// Each line is re-joined with \n, so a non-empty response always ends in a newline.
			while ((line = reader.readLine()) != null) {
				strBuf.append(line).append("\n");
			}
			response = strBuf.toString();
			reader.close();
			reader = null;
		} catch (Exception e) {
			// Any failure here, whether I/O, a timeout or an error status, is logged and leaves
			// response null.
			System.out.println("发送POST请求出错。" + urlStr);
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}

		return response;
	}
	
	/**
	 * These are static finals set at class initialisation, so formUpload can use them even though
	 * they are declared below it.
	 */
	private static final String UPLOAD_URL = UrlConfig.Url,BOUNDARY = "---------------------------123821742118716";

	
	public void dealData(String jsonData){
	}
	
	/**
	 * Created in a field initialiser while the activity is built on the main thread, so it is
	 * bound to the main looper. handleMessage therefore runs there even though the upload thread
	 * sends the messages.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			String json = msg.getData().getString("result");
			switch (msg.what) {
			
			case HANDLER_UPLOAD_SUCCESS:
				Toast.makeText(context, "保存录音成功，您可以在”个人中心-我的录音”界面查看!", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(context, SDK_WebView.class);
				startActivity(intent);
				break;
			case HANDLER_UPLOAD_FAIL:
				dealData(json);
			
				break;
			default:
				break;
			}
		};
	};
	
	

	/**
	 * 上传线程
	 * 
	 */
	public class MyThread implements Runnable {
		@Override
		public void run() {
			// UPLOAD_URL is passed only as the action label. formUpload posts to UPLOAD_URL itself.
			httpUrlConnPost(UPLOAD_URL);
		}
	}

}
