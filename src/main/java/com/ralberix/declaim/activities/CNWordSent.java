package com.ralberix.declaim.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chivox.AIEngine;
import com.chivox.AIEngineHelper;
import com.chivox.android.AIRecorder;
import com.ralberix.declaim.R;
import com.ralberix.declaim.config.UrlConfig;
import com.ralberix.declaim.util.FileUtils;
import com.ralberix.declaim.util.FormatTime;
import com.ralberix.declaim.view.VoiceLineView;
import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.activation.MimetypesFileTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every button is routed through the single onClick below; TAG, isRecording and isReplaying come
 * from BaseActivityMain.
 */
public class CNWordSent extends BaseActivityMain implements View.OnClickListener {

    protected TextView txtScore;
    protected LinearLayout llReplay, llBtnsDown, ll_getScore;
    protected VoiceLineView voiceLineView;
    protected Button btnUploadScore, joinCompetition, bt_back, btnLocal;//选择文件按钮
    protected Button btnRecord, btnReplay, btnRestart;
    private Button btnScoreAna;
    protected TextView tvReftext;
    protected TextView tvTitle, txtReplay, txtReadPop;
    TextView tv_seconds;
    /**
     * resultStr is built by getRecResult as "chars;words;scores@rawJson" and uploaded as
     * detailedGrade; rank is the derived score text shown in txtScore and uploaded as
     * machineGrade; cnWordStr holds the characters returned by the pinyin lookup.
     */
    String resultStr, score, cnword, charword, rank, lyric, title, cnWordStr;
    JSONObject detail;
    private JSONArray phone;
    /**
     * startTime is taken when live recording starts and endTime when the user confirms scoring;
     * their difference becomes recordTime.
     */
    Long startTime, endTime;
    /**
     * filepath is the wav written by a live recording, localPath the file chosen in the picker;
     * isLocal decides which one httpUrlConnPost sends.
     */
    String userId, audioId, imageURL, recordTime, filepath, localPath;
    /**
     * Static because the static helpers getHttpRequest and formUpload send it as the authorization
     * header; it is set from the intent in getIntentData.
     */
    private static String token;
    private String recordID;
    Context context;
    /**
     * isLocal turns true when a file is picked and false when a live recording starts.
     */
    Boolean isLocal = false;
    /**
     * hasRecord becomes true when a live recording is stopped and false after a successful upload;
     * while true, leaving or restarting asks for confirmation.
     */
    Boolean hasRecord = false;
    /**
     * These three lists are parallel: index i of each holds the engine's char, the reference
     * character and its score for the same position, filled by getRecResult and handed to
     * DetailsActivity.
     */
    ArrayList<String> list_char = new ArrayList<String>();
    ArrayList<String> list_word = new ArrayList<String>();
    ArrayList<String> list_score = new ArrayList<String>();
    /**
     * evaluationTime is the remaining scoring count from the intent (0 when the extra is absent)
     * and drops by one on each upload success; progress counts elapsed countdown seconds.
     */
    private int evaluationTime, progress = 0;//评分次数
    private ProgressDialog progressDialog;
    /**
     * Message codes posted to handler from the upload and scoring threads.
     */
    public final static int HANDLER_UPLOAD_SUCCESS = 100;
    public final static int HANDLER_UPLOAD_FAIL = 101;
    public final static int HANDLER_UPLOAD_TIMEOUT = 102;
    /**
     * Request code used when launching the file picker.
     */
    private static final int FILE_SELECT_CODE = 1;
    /**
     * Created on the main thread, so handleMessage runs there; background upload and engine
     * threads post these codes instead of touching views directly.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // After a successful upload the result row replaces the replay row, the score text
                // is shown, and competition and analysis buttons replace the upload button.
                case HANDLER_UPLOAD_SUCCESS:
                    progressDialog.dismiss();
                    evaluationTime -= 1;
                    ll_getScore.setVisibility(View.VISIBLE);
                    txtScore.setText(rank);
                    llReplay.setVisibility(View.GONE);
                    joinCompetition.setVisibility(View.VISIBLE);
                    btnUploadScore.setVisibility(View.GONE);
                    btnScoreAna.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_UPLOAD_FAIL:
                    progressDialog.dismiss();
                    Toast.makeText(context, "保存上传失败！", Toast.LENGTH_LONG).show();
                    break;
                // The null check is needed because the engine callback also posts this code after
                // a failed live scoring, when the progress dialog may never have been created.
                case HANDLER_UPLOAD_TIMEOUT:
                    if (progressDialog != null) progressDialog.dismiss();
                    Toast.makeText(context, "保存上传超时！", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    /**
     * A value of "0" (or null) means the user is not registered for a competition.
     */
    private String competitionId;
    /**
     * Number of works this user has already submitted to the competition, fetched in the
     * background at start; any value above 0 blocks joining.
     */
    private int myWorkCompetitionCount = 0;
    /**
     * Set by getRecResult when the engine reply carries an error, reset at each call to record();
     * while set, a live upload is refused.
     */
    boolean recordFail = false;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getIntentData must run before initText and setRefText, and initView before both, since
        // those read lyric and title and write into views found by initView.
        setContentView(R.layout.cnwordsent_layout);
        super.onCreate(savedInstanceState);
        context = CNWordSent.this;
        getIntentData();
        initView();
        // An empty span range shows the whole lyric with nothing highlighted.
        initText(lyric, 0, 0);
        setCoreType();
        setRefText();
        initAIEngine();
        // The lookup does network I/O, so it runs on its own thread; a null competitionId also
        // passes this check.
        if (!"0".equals(competitionId)) {
            new Thread(new Runnable() {
                public void run() {
                    getCompetitionInfo(competitionId);
                }
            }).start();
        }

        // The single-thread executor serializes engine and recorder creation; the zero and null
        // checks keep the block from creating a second handle if it runs again.
        runOnWorkerThread(new Runnable() {
            public void run() {
                if (engine == 0) {
                    // Copies the provision resource out of the app package once and returns its
                    // file path for the engine configuration.
                    String provisionPath = AIEngineHelper.extractResourceOnce(
                            CNWordSent.this.getApplicationContext(),
                            "aiengine.provision", false);


                    Log.d(TAG, "provisionPath:" + provisionPath);

                    // The configuration JSON carries the app key, secret key, provision path and
                    // the cloud server the engine talks to.
                    String engineConfig = String.format("{\"appKey\": \"%s\", \"secretKey\": \"%s\", \"provision\": \"%s\", \"cloud\": {\"server\": \"ws://cloud.chivox.com:80\"}}",
                            appKey,
                            secretKey,
                            provisionPath);


                    // The returned native handle stays 0 if creation fails, and record() and
                    // scoreLocalFile then do nothing.
                    engine = AIEngine.aiengine_new(engineConfig,
                            CNWordSent.this.getApplicationContext());
                    Log.d(TAG, "aiengine: " + engine);
                }
                if (recorder == null) {
                    recorder = new AIRecorder();
                    Log.d(TAG, "airecorder: " + recorder);
                }
            }
        });
    }

    /**
     * Applies tv_style1 to characters start..end-1; singSongHandler calls this with end growing by
     * one, e.g. lyric of five characters with end 2 styles the first two.
     */
    private void initText(String lyric, int start, int end) {
        SpannableString msp = new SpannableString(lyric);
        msp.setSpan(new TextAppearanceSpan(CNWordSent.this, R.style.tv_style1), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvReftext.setText(msp, TextView.BufferType.SPANNABLE);
    }

    /**
     * Reads every launch parameter from the extras; evaluationTime falls back to 0 if absent,
     * which later blocks live uploads.
     */
    public void getIntentData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        userId = bundle.getString("userId");
        audioId = bundle.getString("audioId");
        competitionId = bundle.getString("competition");
        evaluationTime = bundle.getInt("evaluationTime");
        imageURL = bundle.getString("imageURL");
        token = bundle.getString("token");
        lyric = bundle.getString("lyric");
        title = bundle.getString("title");
        System.out.println("用户id：：" + userId + "音频ID：" + audioId + "图片地址：" + imageURL + "歌词：" + lyric);
    }

    /**
     * Binds the views and listeners; replay and upload start disabled and are enabled only once a
     * recording stops or a valid file is chosen.
     */
    protected void initView() {
        bt_back = findViewById(R.id.bt_back);

        btnRecord = findViewById(R.id.btnRecord);

        btnScoreAna = findViewById(R.id.btnScoreAna);
        btnReplay = findViewById(R.id.btnReplay);
        btnRestart = findViewById(R.id.ReStart);
        txtReplay = findViewById(R.id.txtReplay);
        ll_getScore = findViewById(R.id.ll_getScore);
        llReplay = findViewById(R.id.llReplay);
        joinCompetition = findViewById(R.id.joinCompetition);//参加比赛
        btnReplay.setEnabled(false);
        txtScore = findViewById(R.id.txtScore);
        btnUploadScore = findViewById(R.id.btnUploadScore);
        btnUploadScore.setEnabled(false);
        tvReftext = findViewById(R.id.textRefText);
        llBtnsDown = findViewById(R.id.llBtnsDown);
        txtReadPop = findViewById(R.id.txtReadPop);
        tvReftext.setMovementMethod(ScrollingMovementMethod.getInstance());
        btnLocal = findViewById(R.id.btnLocal);
        tvTitle = findViewById(R.id.tv_title);


        joinCompetition.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnRestart.setOnClickListener(this);
        btnScoreAna.setOnClickListener(this);
        btnUploadScore.setOnClickListener(this);
        bt_back.setOnClickListener(this);
        btnLocal.setOnClickListener(this);

        tvTitle = findViewById(R.id.tv_title);
        pb = findViewById(R.id.progressBar);
        tv_seconds = findViewById(R.id.tv_seconds);

        // The bar's maximum is 198 and StartTimer adds one per second, so the bar is full before
        // the 200th tick stops recording, while the label counts down from 200.
        pb.setMax(198);
        pb.setProgress(0);
        tv_seconds.setText("200s");

    }

    /**
     * Runs on a background thread started by MyThread or the engine callback: it picks the live or
     * local file, gathers the score fields and sends them with formUpload.
     */
    public void httpUrlConnPost(String urlPath) {
        String path;
        File file;

        // isLocal chooses between the picked file and the last live recording.
        if (isLocal) {
            path = localPath;
            file = new File(localPath);
        } else {
            path = filepath;
            file = new File(filepath);
        }

        if (file.exists() && file.isFile()) {
            // FileUtils.bytes2kb formats the length; the text is sent with an "MB" suffix
            // appended.
            String kbsize = FileUtils.bytes2kb(file.length());

            Map<String, String> textMap = new HashMap<String, String>();
            textMap.put("audioId", audioId);
            textMap.put("userId", userId);
            textMap.put("imageURL", imageURL);
            textMap.put("recordTime", recordTime);
            textMap.put("machineGrade", rank);
            textMap.put("detailedGrade", resultStr);
            textMap.put("recordSize", kbsize + "MB");
            Map<String, String> fileMap = new HashMap<String, String>();
            fileMap.put("record", path);
            String ret = formUpload(urlPath, textMap, fileMap, "mp3");
            // A null reply means formUpload hit an exception (connect, timeout or HTTP error),
            // reported as a timeout.
            if (ret != null) {
                dealData(ret, file);

            } else {
                //  回复失败
                Message msg = Message.obtain();
                msg.what = HANDLER_UPLOAD_TIMEOUT;
                handler.sendMessage(msg);
            }

            System.out.println(ret);
        } else {
            // The missing-file path must dismiss the spinner on the UI thread because this method
            // runs off it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(CNWordSent.this, "文件不存在", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds a GET query by appending every entry as key=value&, values taken verbatim, e.g.
     * {userId=7} gives "url?userId=7&"; returns the body decoded as UTF-8 on HTTP 200 and null on
     * any other status or exception.
     */
    public static String getHttpRequest(String urlPath, Map<String, String> map) {
        HttpURLConnection conn = null;
        try {
            if (map != null) {
                String urld = urlPath + "?";
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    urld = urld + entry.getKey() + "=" + entry.getValue() + "&";
                }
                urlPath = urld;
            }
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("authorization", token);
            // Any status other than 200 falls through to the final return null.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                while (-1 != (len = is.read(buf))) {
                    baos.write(buf, 0, len);
                    baos.flush();
                }
                return baos.toString("utf-8");
            }
        } catch (Exception e) {
            System.out.println("发送GET请求出错。" + urlPath);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
        return null;
    }


    /**
     * Writes a multipart/form-data POST: each non-null text entry as its own part, then each file
     * part with a header and its raw bytes, then the closing delimiter; returns the response lines
     * joined with "\n", or null on any exception.
     */
    public static String formUpload(String urlPath, Map<String, String> textMap,
                                    Map<String, String> fileMap, String BorderStr) {
        String res = null;
        HttpURLConnection conn = null;
        // boundary就是request头和上传文件内容的分隔符
        String BOUNDARY = "---------------------------123821742118716";
        try {
            URL url = new URL(urlPath);

            conn = (HttpURLConnection) url.openConnection();
            // Connect times out after 5 s and reads after 30 s; either throws and the method
            // returns null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("authorization", token);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = new DataOutputStream(conn.getOutputStream());

            // text
            if (textMap != null) {
                StringBuffer strBuf = new StringBuffer();
                Iterator<Map.Entry<String, String>> iter = textMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String inputName = entry.getKey();
                    String inputValue = entry.getValue();
                    // Null values are skipped, so callers can pass fields that may not be set yet.
                    if (inputValue == null) {
                        continue;
                    }
                    // Each text part is "\r\n--BOUNDARY\r\n", a Content-Disposition line with the
                    // field name, a blank line, then the value.
                    strBuf.append("\r\n").append("--").append(BOUNDARY).append("\r\n");
                    strBuf.append("Content-Disposition: form-data; name=\"" + inputName + "\"\r\n\r\n");
                    strBuf.append(inputValue);
                }
                out.write(strBuf.toString().getBytes());
            }

            // file
            if (fileMap != null) {
                Iterator<Map.Entry<String, String>> iter = fileMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String inputName = entry.getKey();
                    String inputValue = entry.getValue();
                    if (inputValue == null) {
                        continue;
                    }
                    File file = new File(inputValue);
                    String filename = file.getName();
                    // A non-empty detected type is replaced by "mp3" or "wav" by file extension,
                    // e.g. "a.wav" sends "wav"; a null or empty type becomes
                    // application/octet-stream.
                    String contentType = new MimetypesFileTypeMap().getContentType(file);
                    if (!"".equals(contentType)) {
                        if (filename.endsWith(".mp3")) {
                            contentType = "mp3";
                        } else if (filename.endsWith(".wav")) {
                            contentType = "wav";
                        }
                    }
                    if (contentType == null || "".equals(contentType)) {
                        contentType = "application/octet-stream";
                    }

                    StringBuffer strBuf = new StringBuffer();
                    strBuf.append("\r\n").append("--").append(BOUNDARY).append("\r\n");
                    strBuf.append("Content-Disposition: form-data; name=\"" + inputName + "\"; filename=\"" + filename + "\"\r\n");
                    strBuf.append("Content-Type:" + contentType + "\r\n\r\n");
                    out.write(strBuf.toString().getBytes());
                    // The file is copied to the request in 1024-byte chunks.
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    int bytes = 0;
                    byte[] bufferOut = new byte[1024];
                    while ((bytes = in.read(bufferOut)) != -1) {
                        out.write(bufferOut, 0, bytes);
                    }
                    in.close();
                }
            }
            // The boundary followed by "--" marks the end of the multipart body.
            byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
            out.write(endData);
            out.flush();
            out.close();

            // reader
            StringBuffer strBuf = new StringBuffer();
            // getInputStream waits for the reply and throws on an HTTP error status, which lands
            // in the catch and yields null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                strBuf.append(line).append("\n");
            }
            res = strBuf.toString();
            reader.close();
            reader = null;
        } catch (Exception e) {
            System.out.println("发送POST请求出错。" + urlPath);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
        return res;
    }

    /**
     * Runs on a background thread from onCreate: fetches the user's competitions and stores
     * my_works_count of the entry whose competition_id matches.
     */
    private void getCompetitionInfo(String competition) {
        Map<String, String> map = new HashMap<String, String>();

        map.put("userId", userId);

        String res = getHttpRequest(UrlConfig.serverAddress + "/v0.1/competition/start", map);


        JSONArray dataArray;
        // Any failure, including a null response from getHttpRequest, is swallowed and leaves the
        // count at 0.
        try {
            JSONObject jo = new JSONObject(res);
            dataArray = jo.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                if (dataArray.getJSONObject(i).getString("competition_id").equals(competition)) {
                    myWorkCompetitionCount = dataArray.getJSONObject(i).getInt("my_works_count");
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs on a background thread from onClick; sends userId, competitionId and the recordId
     * returned by the last successful upload as multipart text fields.
     */
    private void postJoinCompetition() {
        Map<String, String> map = new HashMap<String, String>();

        map.put("userId", userId);
        map.put("competitionId", competitionId);
        map.put("recordId", recordID);
        String res = formUpload(UrlConfig.serverAddress + "/v0.1/competition/works/delivery", map, null, "");
        try {
            JSONObject jo = new JSONObject(res);
            // On success the confirmation dialog closes the activity; all other outcomes,
            // including parse failures, show the same hint.
            if (jo.getBoolean("success")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showJoinSuccess();
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "参加比赛失败，可以去我的录音里面选择录音参加比赛", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "参加比赛失败，可以去我的录音里面选择录音参加比赛", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Parses the upload reply; data.recordId is read before success is checked, so a reply without
     * that object takes the fail branch through JSONException.
     */
    public void dealData(String data, File file) {
        Boolean result;
        JSONObject jo = null;
        try {
            jo = new JSONObject(data);
            result = jo.getBoolean("success");
            //recordID
            JSONObject recordData = jo.getJSONObject("data");
            recordID = recordData.getString("recordId");
            Message msg = Message.obtain();
            // On success only a live recording's wav is deleted; a picked local file is left on
            // the device.
            if (result) {
                msg.what = HANDLER_UPLOAD_SUCCESS;
                handler.sendMessage(msg);
                hasRecord = false;
                if (!isLocal) file.delete();
            } else {
                msg.what = HANDLER_UPLOAD_FAIL;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            Message msg = Message.obtain();
            msg.what = HANDLER_UPLOAD_FAIL;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * The core type is fixed as cn.sent.score inside the session configs built in scoreLocalFile
     * and recorderCallback.
     */
    @Override
    protected void setCoreType() {
    }

    /**
     * Only the title is shown here; the reading text itself is rendered by initText.
     */
    @Override
    protected void setRefText() {
        tvTitle.setText(title);
    }

    /**
     * The button label decides the action: the start label begins a new wav recording, the stop
     * label ends it.
     */
    @Override
    protected void record() {
        recordFail = false;
        // onClick disabled the button; if the worker thread has not yet created the engine or
        // recorder, it is re-enabled and nothing happens.
        if (engine == 0 || recorder == null) {
            btnRecord.setEnabled(true);
            return;
        }

        if (btnRecord.getText().equals(getText(R.string.StartRecord))) {
            startTime = System.currentTimeMillis();
            String sdcardPath = AIEngineHelper.getFilesDir(getApplicationContext()).getPath();

            // Each recording gets a new file named by the current millisecond under the record
            // folder of the engine helper's files directory.
            String wavpath = sdcardPath + "/record/" + System.currentTimeMillis() + ".wav";

            Log.i(TAG, "wavpath = " + wavpath);
            filepath = wavpath;
            isLocal = false;
            // The button stays disabled until recorderCallback.onStarted enables it after the
            // engine session has opened.
            recorder.start(wavpath, recorderCallback);
        } else if (btnRecord.getText().equals(getText(R.string.StopRecord))) {
            // Stopping the recorder triggers onStopped, which ends the engine session so it can
            // return the final result.
            recorder.stop();
            btnReplay.setEnabled(true);
            hasRecord = true;
            btnUploadScore.setEnabled(true);
            // Both timers stop here so the countdown and the lyric highlight freeze at the
            // stopping point.
            EndTimer();
            endSingSong();
            llBtnsDown.setVisibility(View.VISIBLE);
            btnRecord.setVisibility(View.GONE);
            btnLocal.setVisibility(View.GONE);
        }
    }

    @Override
    protected void recordStop() {
        // Called from the countdown timer thread when 200 ticks are reached.
        recorder.stop();
    }

    private void replayStart() {

    }

    private void replayStop() {

    }

    public void recordStart() {

    }

    /**
     * Shows the remaining scoring count; on confirm, recordTime covers the span from recording
     * start to this confirmation, then the spinner is shown and the upload thread starts.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("评分成功后，可以在'个人中心-我的录音'查看!您还可以评" + String.valueOf(evaluationTime) + "次分，确认评分？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //把当前达到云端
                endTime = System.currentTimeMillis();
                recordTime = FormatTime.format(endTime - startTime);
                showProgressDialog();
                new Thread(new MyThread()).start();//启动线程
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Dismissing this dialog closes the whole activity.
     */
    private void showJoinSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("此次录音参加比赛成功！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * For a picked file scoring has not happened yet, so confirmation starts scoreLocalFile; the
     * engine callback runs the upload once the result is in.
     */
    public void showConfirmLocalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("评分成功后，您也可以在”个人中心-我的录音”界面查看。确认评分?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog();
                scoreLocalFile();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Turns one engine JSON reply into per-character lists, comma-joined strings, a rank and
     * resultStr.
     */
    public void getRecResult(String result) {

        // The strings and lists are cleared first so a new result never appends to an older one.
        score = "";
        cnword = "";
        charword = "";
        resultStr = "";
        list_char.clear();
        list_word.clear();
        list_score.clear();

        // indexOf > 0 counts any occurrence after the first character; a JSON reply starts with
        // "{", so any mention of these texts marks the recording as failed.
        if (result.indexOf("post proc failed") > 0) {
            recordFail = true;
            return;
        }
        if (result.indexOf("error") > 0) {
            recordFail = true;
            return;
        }

        JSONObject jo = null;
        JSONArray details = null;

        try {
            JSONObject obj = new JSONObject(result);
            jo = obj.optJSONObject("result");
            details = jo.optJSONArray("details");

            char[] word;

            // 优先使用拼音接口返回的汉字，否则取去掉标点和空白的歌词
            if (cnWordStr != null && !cnWordStr.isEmpty())
                word = cnWordStr.toCharArray();
            else
                word = lyric.replaceAll("[\\p{Punct}\\p{Space}]+", "").toCharArray();


            // Characters and engine details are paired by index up to the shorter length, e.g. 5
            // characters and 4 details give 4 pairs.
            int minLength = word.length > details.length() ? details.length() : word.length;
            float errScore = 0;
            int totaltime = 0;

            for (int count = 0; count < minLength; count++) {
                detail = details.optJSONObject(count);

                list_char.add(detail.optString("char"));
                list_word.add(String.valueOf(word[count]));
                list_score.add(detail.optString("score"));

                // The first entry starts each string and later ones are joined with commas, e.g.
                // "ni,hao" for two characters.
                if (count == 0) {
                    cnword = String.valueOf(word[count]);
                    charword = detail.optString("char");
                    score = detail.optString("score");
                } else {
                    cnword = cnword + "," + String.valueOf(word[count]);
                    charword = charword + "," + detail.optString("char");
                    score = score + "," + detail.optString("score");
                }
                // Only the first 120 characters that get this far add penalties; later ones still
                // appear in the lists.
                if (totaltime < 120) {
                    try {
                        // The tone penalty is added first; the phone array is replaced only when
                        // its text contains "]" after the first position.
                        errScore += calculateScore(detail.getInt("tonescore"));

                        if (detail.getString("phone").indexOf("]") > 0)
                            phone = detail.getJSONArray("phone");
                    } catch (Exception e) {
                        // When the tone score or phone data can't be read, the character costs the
                        // 0.8 penalty of a zero score, and continue skips both the phone loop and
                        // totaltime += 1.
                        errScore += calculateScore(0);
                        continue;
                    }

                    // Each phone adds its own penalty, so a character with tone 85 and two phones
                    // at 92 costs 0.02 + 0.01 + 0.01 = 0.04.
                    for (int j = 0; j < phone.length(); j++) {
                        JSONObject c = phone.getJSONObject(j);

                        int temp = c.getInt("score");

                        errScore += calculateScore(temp);

                    }
                }
                totaltime += 1;

            }
            // The rank is 100 minus the summed penalty with two decimals, floored at "0"; three
            // characters of 0.04 each give 100 - 0.12 = "99.88".
            if (errScore > 100)
                rank = "0";
            else
                rank = String.format("%.2f", 100 - errScore);

            // resultStr packs the three lists and the raw reply, e.g. "a,b;x,y;80,90@{...}".
            resultStr = charword + ";" + cnword + ";" + score;
            resultStr += "@" + result;
            Logger.i(resultStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps a 0–100 score to a penalty: 95 and above cost 0, 90–94 cost 0.01, 80–89 0.02, 70–79
     * 0.1, 60–69 0.3, 1–59 0.6 and exactly 0 costs 0.8; negative scores cost 0.
     */
    private float calculateScore(int score) {
        float res;
        if (score >= 90 && score < 95) {
            res = 0.01f;
        } else if (score >= 80 && score < 90) {
            res = 0.02f;
        } else if (score >= 70 && score < 80) {
            res = 0.1f;
        } else if (score >= 60 && score < 70) {
            res = 0.3f;
        } else if (score > 0 && score < 60) {
            res = 0.6f;
        } else if (score == 0) {
            res = 0.8f;
        } else {
            res = 0;
        }
        return res;
    }

    /**
     * Wraps the upload; the confirm dialog runs it on a new thread, while the engine callback
     * calls run() directly on its own thread for local files.
     */
    public class MyThread implements Runnable {
        @Override
        public void run() {

            httpUrlConnPost(UrlConfig.Url);

        }

    }

    /**
     * Dispatches every click; btnRecord is disabled first so a second tap can't reach record()
     * before onStarted re-enables it.
     */
    @Override
    public void onClick(View v) {
        if (v == btnRecord) {
            isRecording = !isRecording;
            btnRecord.setEnabled(false);
            record();
        } else if (v == btnReplay) {
            isReplaying = true;
            replay();
        } else if (v == bt_back) {
            showCloseDialog();
        } else if (v == btnLocal) {
            chooseLocalFile();
        } else if (v == btnUploadScore) {
            // A picked file skips the recordFail and remaining-count checks and goes straight to
            // its own confirmation.
            if (isLocal)
                showConfirmLocalDialog();
            else {
                if (recordFail) {
                    Toast.makeText(this, "此次录音不完整或者网络异常无法打分，请点击重录", Toast.LENGTH_SHORT).show();
                } else {
                    if (evaluationTime == 0) {
                        Toast.makeText(context, "您的免费打分次数已经用完，可以去'个人中心'购买", Toast.LENGTH_SHORT).show();
                    } else {
                        showConfirmDialog();
                    }
                }
            }
        } else if (v == btnRestart) {
            showRestartDialog();
        } else if (v == joinCompetition) {
            // Joining needs a registration (competitionId not null or "0") and no earlier
            // submission; the post runs off the main thread.
            if (competitionId == null || competitionId.equals("0")) {
                Toast.makeText(context, "您还没有报名，请去五好小公民比赛报名", Toast.LENGTH_SHORT).show();
            } else if (myWorkCompetitionCount > 0) {
                Toast.makeText(context, "您已经提交作品，无法继续提交", Toast.LENGTH_SHORT).show();
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        postJoinCompetition();
                    }
                }).start();
            }
        } else if (v == btnScoreAna) {
            // The analysis screen gets the rank, title and the three parallel lists from the last
            // scored result.
            Intent intent = new Intent();
            intent.putExtra("rank", rank);
            intent.putExtra("title", title);
            intent.putStringArrayListExtra("list_char", list_char);
            intent.putStringArrayListExtra("list_score", list_score);
            intent.putStringArrayListExtra("list_word", list_word);
            intent.setClass(this, DetailsActivity.class);
            startActivity(intent);
        }
    }

    private void showScore() {
    }

    /**
     * Toggles playback using the label text; if playback returns -1 the label stays unchanged.
     */
    private void replay() {
        EndTimer();
        if (txtReplay.getText().equals("回放")) {

            if (recorder.playback() != -1) {
                txtReplay.setText("停止");

            }
        } else {
            txtReplay.setText("回放");
            recorder.stop();

        }
    }

    /**
     * Stops the countdown and any recording before opening a picker for any openable file; the
     * result comes back through onActivityResult.
     */
    private void chooseLocalFile() {
        EndTimer();
        recorder.stop();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");//无类型限制
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {

            startActivityForResult(Intent.createChooser(intent, "选择文件"), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {

            Toast.makeText(this, "抱歉，未能打开文件管理器!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }


    /**
     * Only RESULT_OK is handled; the picked URI is resolved to a file path on a background thread
     * and checked for type and length.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            final Uri uri = data.getData();
            isLocal = true;

            // "00:00" stays as recordTime if the duration can't be read.
            recordTime = "00:00";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    localPath = FileUtils.getPathByUri4kitkat(context, uri);
                    Logger.i("localPath = " + localPath);

                    // Only paths ending in .wav or .mp3 are accepted.
                    if (!localPath.endsWith(".wav") && !localPath.endsWith(".mp3")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "录音文件格式不对（只支持wav，mp3），请重新选择！", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // When the resolved path doesn't exist and begins with "/root/", that
                        // prefix is removed and the shorter path used.
                        if (!new File(localPath).exists() && localPath.startsWith("/root/")) {
                            localPath = localPath.replace("/root/", "");
                        }
                        final long time = getRingDuration(localPath);
                        Logger.i("time = " + time);
                        // Durations are in milliseconds, so anything over 198000 ms is refused,
                        // e.g. 125000 passes and 205000 is rejected.
                        if (time > 198 * 1000) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "录音文件时长超过200s，请重新选择！", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (time < 0) {
                            return;
                        } else {
                            recordTime = FormatTime.format(time);
                            Logger.i(recordTime);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A duration of 0 means it couldn't be read; the user is
                                    // warned, but uploading is still enabled.
                                    if (time == 0) {
                                        Toast.makeText(getApplicationContext(), "文件时长解析失败，文件路径 = " + localPath, Toast.LENGTH_LONG).show();
                                    }
                                    btnUploadScore.setEnabled(true);
                                }
                            });

                        }
                    }
                }
            }).start();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the text, Base64-encoded from its default-charset bytes, to the pinyin service; on
     * errno 0 with data it returns the pinyin and stores the characters in cnWordStr, otherwise it
     * returns null, and on any exception " ".
     */
    private String Chinese2Pinyin(String Chinese) {
        String pinyin = null;

        // Cleared first so that a failed lookup makes getRecResult fall back to the stripped
        // lyric.
        cnWordStr = null;

        URL url = null;
        try {
            url = new URL("http://api.cloud.chivox.com/v1/cnword2pinyin");
        } catch (Exception e) {
            Log.e("Chinese2Pinyin", "error");
        }
        HttpURLConnection connection;
        try {

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(1 * 60 * 1000);
            connection.setReadTimeout(30000);

            String postData = String.format("word=%s&encode=utf-8",
                    Base64.encodeToString(Chinese.getBytes(), Base64.NO_WRAP)
            );

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            connection.disconnect();
            JSONObject json = new JSONObject(builder.toString());

            if (json.has("error")) {
                int errno = json.getJSONObject("error").getInt("errno");
                if (errno == 0) {
                    if (json.has("data")) {
                        pinyin = json.getJSONObject("data").getString("pinyin");
                        cnWordStr = json.getJSONObject("data").getString("cn");
                    }
                }
            }
            Logger.i(" cnword = " + cnWordStr);
        } catch (Exception e) {
            Log.e("Chinese2Pinyin", "error");
            // On failure " " becomes the reference text of the session.
            return " ";
        }
        return pinyin;
    }

    /**
     * engine 0 means no handle yet; both are created on workerThread in onCreate and released in
     * onDestroy.
     */
    private AIRecorder recorder = null;
    private long engine = 0;
    private ExecutorService workerThread = Executors.newFixedThreadPool(1);

    /**
     * Tasks run one at a time in submission order on the single pooled thread.
     */
    public void runOnWorkerThread(Runnable runnable) {
        workerThread.execute(runnable);
    }

    private String appKey = "YOUR_APP_KEY";

    private String secretKey = "YOUR_SECRET_KEY";

    /**
     * Sent as the app userId in every scoring session config.
     */
    private String userIdAndroid = "KTNW_Android";

    /**
     * Holds the pinyin of the last lookup, inserted into the session config as refText.
     */
    private String refText = "";


    /**
     * Scores a picked file: returns at once without a handle, otherwise on a new thread opens a
     * cloud session, streams the file into it and stops it, leaving the result to the callback.
     */
    private void scoreLocalFile() {
        if (engine == 0) {
            return;
        }

        new Thread() {

            public void run() {
                String cfg;
                refText = Chinese2Pinyin(lyric);
                // audioType follows the extension; the mono 16 kHz 2-byte format matches the live
                // recording config.
                cfg = "{\"coreProvideType\": \"cloud\", " +
                        "\"app\": {\"userId\": \"" + userIdAndroid + "\"}, " +
                        "\"audio\": {\"audioType\": \"" + (localPath.endsWith(".mp3") ? "mp3" : "wav") + "\", \"channel\": 1, \"sampleBytes\": 2, \"sampleRate\": 16000}, " +
                        "\"request\": {\"coreType\": \"cn.sent.score\"," +
                        "\"refText\":\"" + refText + "\", " +
                        "\"rank\": 100, \"attachAudioUrl\": 1}}";

                // The engine writes a zero-terminated session id into this 64-byte buffer.
                byte[] sessionId = new byte[64];

                int ret = AIEngine.aiengine_start(engine, cfg, sessionId, callback, this);
                Log.i(TAG, "engine start: " + ret);
                Log.i(TAG, "engine param: " + cfg);
                Log.i(TAG, "engine refText: " + refText);
                InputStream audIn = null;
                try {
                    // If the file can't be opened the spinner is dismissed through the fail
                    // message and no audio is fed.
                    audIn = new FileInputStream(new File(localPath));
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg = Message.obtain();
                    msg.what = HANDLER_UPLOAD_FAIL;
                    handler.sendMessage(msg);
                    return;
                }

                byte[] buffer = new byte[1024];


                // wav 文件跳过 44 字节的文件头
                try {
                    audIn.skip(localPath.endsWith(".wav") ? 44 : 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    int len;
                    // Audio goes in 1024-byte chunks, and a non-zero return from feed ends the
                    // loop early.
                    while ((-1 != (len = audIn.read(buffer, 0, 1024)))) {
                        if (AIEngine.aiengine_feed(engine, buffer, len) != 0) break;
                    }
                    System.out.println("end read file(feed)");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Stopping the session signals end of audio; the final result arrives later in
                // callback.
                ret = AIEngine.aiengine_stop(engine);

                try {
                    audIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }.start();

    }

    /**
     * waitStartTime is set when live recording stops and waitEndTime when the result arrives; the
     * gap is logged.
     */
    private long waitStartTime, waitEndTime;
    /**
     * Bridges AIRecorder to the engine: onStarted opens the session, onData feeds each captured
     * chunk, onStopped ends the session.
     */
    AIRecorder.Callback recorderCallback = new AIRecorder.Callback() {
        private boolean stop = false;

        @Override
        public void onStarted() {
            try {
                String cfg;
                // The pinyin lookup happens each time recording starts, so the reference always
                // matches the current lyric.
                refText = Chinese2Pinyin(lyric);
                cfg = "{\"coreProvideType\": \"cloud\", " +
                        "\"app\": {\"userId\": \"" + userIdAndroid + "\"}, " +
                        "\"audio\": {\"audioType\": \"wav\", \"channel\": 1, \"sampleBytes\": 2, \"sampleRate\": 16000}, " +
                        "\"request\": {\"coreType\": \"cn.sent.score\"," +
                        "\"refText\":\"" + refText + "\", " +
                        "\"rank\": 100}}";

                byte[] sessionId = new byte[64];

                int ret = AIEngine.aiengine_start(engine, cfg, sessionId, callback, this);
                Log.d(TAG, "engine start: " + ret);
                Log.d(TAG, "engine param: " + cfg);
                Log.d(TAG, "id: " + sessionId);

                // The session id ends at the first zero byte, or fills the whole buffer if none.
                int i = 0;
                for (i = 0; i < sessionId.length; ++i) {
                    if (sessionId[i] == 0) {
                        break;
                    }
                }
                String id = new String(sessionId, 0, i);
                Log.d(TAG, "token id: " + id);
                // Only after the session has opened does the UI switch to recording: stop label,
                // text shown, button re-enabled and both timers started.
                CNWordSent.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnRecord.setText(R.string.StopRecord);
                        tvReftext.setVisibility(View.VISIBLE);
                        txtReadPop.setVisibility(View.GONE);
                        btnRecord.setEnabled(true);
                        StartTimer();
                        startSingSong();
                    }
                });
            } catch (Exception e) {

            }
        }

        @Override
        public void onStopped() {
            // Ending the session here makes the engine send the final score to callback.
            AIEngine.aiengine_stop(engine);
            waitStartTime = System.currentTimeMillis();
            Log.d(TAG, "engine stopped");

            CNWordSent.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    stop = true;
                    btnRecord.setText(R.string.StartRecord);
                }
            });
        }

        @Override
        public void onData(byte[] data, int size) {
            // Each captured chunk goes straight to the engine as it arrives.
            AIEngine.aiengine_feed(engine, data, size);
        }
    };

    private AIEngine.aiengine_callback callback = new AIEngine.aiengine_callback() {

        boolean error = false;

        // Only JSON messages are handled; every message returns 0.
        @Override
        public int run(byte[] id, int type, final byte[] data, int size) {
            if (type == AIEngine.AIENGINE_MESSAGE_TYPE_JSON) {

                final String json;
                String ids = new String(id);
                Log.d(TAG, "call back token id: " + ids);
                // trim removes trailing whitespace and control characters, including NULs, before
                // parsing.
                json = new String(data, 0, size).trim();
                Logger.i(json);
                try {
                    JSONObject obj = new JSONObject(json);

                    // A reply without result.overall sets error and is not passed to getRecResult.
                    try {
                        JSONObject jo = obj.getJSONObject("result");
                        String resString = jo.getString("overall");

                        getRecResult(json);

                    } catch (JSONException es) {

                        error = true;
                        Log.e(TAG, "error");
                    }
                    // The recorder is stopped if the result arrived while it was still capturing.
                    if (recorder.isRunning()) {
                        recorder.stop();
                    }

                    waitEndTime = System.currentTimeMillis();
                    Log.d(TAG, "wait time for result: " + (waitEndTime - waitStartTime));
                    // For a picked file with a good result the upload button is re-enabled and the
                    // upload runs synchronously on this callback thread.
                    if (isLocal && !error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnUploadScore.setEnabled(true);
                            }
                        });
                        new MyThread().run();
                    }

                    // An error is reported as a timeout, which dismisses the spinner if one
                    // exists.
                    if (error) {
                        Message msg = Message.obtain();
                        msg.what = HANDLER_UPLOAD_TIMEOUT;
                        handler.sendMessage(msg);
                    }
                    // error is a field shared across messages, so it is reset for the next reply.
                    error = false;

                } catch (JSONException ex) {

                }
            }
            return 0;
        }

    };

    /**
     * Releases the native engine handle, stops the recorder and countdown, and shuts down the
     * worker executor.
     */
    public void onDestroy() {
        super.onDestroy();
        if (engine != 0) {
            AIEngine.aiengine_delete(engine);
            engine = 0;
            Log.d(TAG, "engine deleted: " + engine);
        }
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        EndTimer();
        workerThread.shutdown();

    }

    /**
     * Back goes through the same confirmation as the back button.
     */
    public void onBackPressed() {
        showCloseDialog();

    }

    private void showCloseDialog() {
        // Confirmation is asked only while a live recording is stopped but not yet uploaded.
        if (hasRecord) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("当前有录音未打分吗，确定返回吗？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            finish();
        }
    }

    private void showRestartDialog() {
        // Restarting discards an unscored recording only after confirmation.
        if (hasRecord) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("重新录制，当前的录音不会保存，确认要重新录制？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reStartRecord();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            reStartRecord();
        }
    }

    /**
     * Returns the layout to its start state: record and file buttons visible, result, analysis and
     * competition controls hidden, and no highlight.
     */
    private void reStartRecord() {
        btnScoreAna.setVisibility(View.GONE);
        llBtnsDown.setVisibility(View.GONE);
        ll_getScore.setVisibility(View.GONE);
        btnUploadScore.setVisibility(View.VISIBLE);
        joinCompetition.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);
        btnLocal.setVisibility(View.VISIBLE);
        btnRecord.setEnabled(true);
        initText(lyric, 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void registerForContextMenu(View view) {
        super.registerForContextMenu(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the countdown if it is running; the lyric timer is not touched
        // here.
        if (timer != null && timerTask != null) {//计时器
            EndTimer();
        }
    }


    private ProgressBar pb;//进度条

    private Timer timer; // 进度条定时器
    private TimerTask timerTask; // 进度条定时器

    /**
     * Resets the counter to 0 and schedules a tick each second after a one-second delay; the null
     * checks stop a second timer from being scheduled.
     */
    public void StartTimer() {//开始计时
        progress = 0;
        pb.setProgress(progress);
        tv_seconds.setText("200s");
        if (timer == null && timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                public void run() {
                    progress = progress + 1;
                    // At the 200th tick the timer cancels itself and stops the recorder, and this
                    // run still posts 200 so the label shows "0s".
                    if (progress == 200) {
                        EndTimer();
                        recordStop();//关闭录音
                    }
                    pb.setProgress(progress);
                    Message msg = new Message();
                    // The tick count goes to timerHandler, which turns it into remaining seconds
                    // on the main thread.
                    msg.what = progress;
                    timerHandler.sendMessage(msg);
                }
            };
            timer.schedule(timerTask, 1000, 1000);
        }
    }

    private Timer timerSong; // 句子显示定时器
    private TimerTask timerTaskSong;

    /**
     * Every 300 ms the highlight grows by one character; after 1.5 s the fifth tick posts 4, so
     * the first four characters are styled.
     */
    private void startSingSong() {
        indexSubtitle = 0;
        if (timerSong == null && timerTaskSong == null) {
            timerSong = new Timer();
            timerTaskSong = new TimerTask() {
                public void run() {
                    // When the index reaches the lyric length the timer stops itself.
                    if (indexSubtitle >= lyric.length()) {
                        endSingSong();
                        return;
                    }
                    Message msg = new Message();
                    msg.what = indexSubtitle;

                    singSongHandler.sendMessage(msg);
                    indexSubtitle++;
                }
            };
            timerSong.schedule(timerTaskSong, 300, 300);
        }
    }

    /**
     * Both are cancelled and nulled so startSingSong can schedule a fresh timer.
     */
    private void endSingSong() {
        if (timerSong != null || timerTaskSong != null) {
            timerSong.cancel();
            timerTaskSong.cancel();
        }
        timerSong = null;
        timerTaskSong = null;
    }

    /**
     * Nulling both lets StartTimer's guard schedule a new timer next time.
     */
    public void EndTimer() {
        if (timer != null || timerTask != null) {
            timer.cancel();
            timerTask.cancel();
        }
        timer = null;
        timerTask = null;
    }

    /**
     * Written by the lyric timer thread and reset by startSingSong.
     */
    private int indexSubtitle = 0;
    Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Converts ticks to remaining seconds, e.g. 37 ticks show "163s"; negative values
            // leave the label unchanged.
            int seconds = 200 - msg.what;
            if (seconds >= 0) {
                tv_seconds.setText(seconds + "s");
            }

        }

    };

    Handler singSongHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Re-renders the whole lyric with the first msg.what characters styled.
            initText(lyric, 0, msg.what);
        }
    };


    /**
     * 获得铃声时长(毫秒)
     *
     * @param mUri 文件路径
     * @return 时长，无法读取时为0
     */
    public long getRingDuration(String mUri) {
        // The retriever is released in finally on every path; a missing path or unreadable file
        // leaves the text null, and the text is parsed as milliseconds.
        String duration_ = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (mUri != null) {
                mmr.setDataSource(mUri);
            }
            duration_ = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (duration_ == null)
            return 0;
        return Long.parseLong(duration_);
    }

    /**
     * The dialog is created once and reused; handler dismisses it when the upload ends.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(R.string.updownLoading);
            progressDialog.setMessage(getResources().getString(R.string.wait));
        }

        progressDialog.show();
    }

}
