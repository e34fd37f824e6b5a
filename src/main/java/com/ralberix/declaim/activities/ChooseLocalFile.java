/*
 * Scores a local WAV recording of a fixed Chinese sentence with the Chivox AIEngine in cloud mode
 * and shows the JSON result. onCreate reads the file path from the launching intent and queues
 * engine creation on a single worker thread. The score button queues a task on that same thread:
 * it fetches pinyin for the reference sentence over HTTP, starts the engine, feeds the audio that
 * follows the file header, and stops the engine. Results come back through the callback, which
 * posts valid JSON to the text editor on the UI thread. The engine handle is shared by the worker
 * tasks, the click guard and onDestroy, which frees it.
 */
package com.ralberix.declaim.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.chivox.AIEngine;
import com.chivox.AIEngineHelper;
import com.ralberix.declaim.R;
import com.ralberix.declaim.config.Config;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/* 本地音频文件评测界面 */
public class ChooseLocalFile extends Activity {

    private String TAG = "ChooseLocalFile";

    // AIEngine指针
    private long engine = 0;

    // 要评测的音频文件
    private String localPath;

    // 工作线程
    private ExecutorService workerThread = Executors.newFixedThreadPool(1);

    // UI控件
    private Button recordButton;
    private Button playbackButton;
    private ProgressBar waitProgressBar;
    private EditText jsonResultTextEditor;

    // 默认参考文本
    private String refText = "";

    // 线程池
    private ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置视图
        setContentView(R.layout.chooselocal_layout);
        // May be null when the intent carries no "localPath" extra. In that case the score button
        // does nothing.
        localPath = getIntent().getStringExtra("localPath");

        // 初始化控件
        recordButton = findViewById(R.id.record_button);
        playbackButton = findViewById(R.id.playback_button);
        waitProgressBar = findViewById(R.id.wait_progress_bar);
        jsonResultTextEditor =  findViewById(R.id.json_result_text_editor);

        // 界面初始化
        recordButton.setText("评分");
        // Playback stays hidden, and its click listener has an empty body.
        playbackButton.setVisibility(View.INVISIBLE);

        // 绑定事件
        bindEvents();

        // 在子线程中初始化引擎
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. The handle stays 0 until aiengine_new returns, so the
                // score button is inert until then, and it stays inert if the handle returned is
                // 0.
                if (engine == 0) {
                    // 解压 provision 文件到持久化存储目录
                    String provisionPath = AIEngineHelper.extractResourceOnce(
                            getApplicationContext(), "aiengine.provision", false);
                    Log.d(TAG, "provisionPath:" + provisionPath);
                    System.out.println("provisionPath===" + provisionPath);

                    // 创建配置文件（JSON字符串）
                    String strLogPath = AIEngineHelper.getFilesDir(
                            getApplicationContext()).getPath()
                            + "/Log.txt";
                    // The four %s slots are filled in order: appKey, secretKey, provision path,
                    // log path. The values are inserted without JSON escaping, so none of them may
                    // contain quotes or backslashes. "prof.enable": 0 leaves profiling off, while
                    // its output path is still supplied.
                    String cfg_format = "{\"appKey\": \"%s\", \"secretKey\": \"%s\", \"provision\": \"%s\",\"prof\":{ \"enable\": 0, \"output\": \"%s\"}, \"cloud\": {\"server\": \"ws://cloud.chivox.com\"}}";
                    String aiengineConfig = String.format(cfg_format, Config.appKey,
                            Config.secretKey, provisionPath, strLogPath);
                    Log.d(TAG, "cfg: " + aiengineConfig);
                    System.out.println("cfg===" + aiengineConfig);

                    // 初始化
                    engine = AIEngine.aiengine_new(aiengineConfig,
                            getApplicationContext());
                    Log.d(TAG, "aiengine: " + engine);
                }
            }
        });
    }

    // 中文转拼音；失败时返回null，出错时返回" "
    private String Chinese2Pinyin(String Chin)
    {
        // There are three possible results. The pinyin string on success; null when the reply has
        // no "error" object, a non-zero errno, or no "data"; and " " when any exception is thrown,
        // including a NullPointerException from openConnection if the URL could not be built.
        String Pinyin = null;
        URL url = null;
        try {
            url = new URL("http://api.cloud.chivox.com/v1/cnword2pinyin");

        } catch (Exception e) {
            Log.e("Chinese2Pinyin", "error");
        }

        try
        {
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            // 设置为Post请求方式
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("POST");

            // 设置连接超时和读取信息的一些时间限制
            httpURLConnection.setConnectTimeout(60000);
            // Allows up to 60 s to connect and 30 s for each read, and this runs on the worker
            // thread, so a slow server holds up the scoring task queued behind it.
            httpURLConnection.setReadTimeout(30000);

            // 数据参数
            String strData = String.format("word=%s&encode=utf-8", Base64.encodeToString(Chin.getBytes(), Base64.NO_WRAP));

            // 把数据用数据流方式传过去
            DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            // The form body is word=<Base64 of the text's default-charset bytes>&encode=utf-8.
            // NO_WRAP keeps the Base64 on one line, so the body holds no newline.
            outputStream.writeBytes(strData);

            // 关闭流
            outputStream.flush();
            outputStream.close();

            // 接收数据
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            StringBuilder dataBuf = new StringBuilder();
            String onerowStr = null;
            // readLine drops line breaks, so a multi-line reply is joined into one string before
            // JSON parsing.
            while ((onerowStr = reader.readLine()) != null) {
                dataBuf.append(onerowStr);
            }
            reader.close();
            httpURLConnection.disconnect();

            JSONObject responseJObj = new JSONObject(dataBuf.toString());
            // The reply is expected to look like {"error":{"errno":0},"data":{"pinyin":"..."}}.
            // Any other shape leaves Pinyin null without throwing, unless a key read by
            // getJSONObject or getInt is missing, which falls into the catch and yields " ".
            if(responseJObj.has("error")){
                JSONObject errorJObj = responseJObj.getJSONObject("error");
                int err = errorJObj.getInt("errno");
                if (0 == err  && responseJObj.has("data"))
                {

                    Pinyin = responseJObj.getJSONObject("data").getString("pinyin");
                }

            }

        } catch (Exception e) {
            Pinyin = " ";
            Log.e("Chinese2Pinyin", "error");
        }
        return Pinyin;
    }

    // 在子线程中执行所需要的操作
    public void runOnWorkerThread(Runnable action) {
        // The pool has one thread, so engine creation and every scoring task run strictly in
        // submission order and never overlap. Two quick taps therefore score one after the other.
        workerThread.execute(action);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 销毁引擎
        if (engine != 0) {
            // The handle is zeroed after deletion, so this block cannot free it twice.
            AIEngine.aiengine_delete(engine);
            engine = 0;
            Log.d(TAG, "engine deleted: " + engine);
        }

        // When the activity really finishes, the whole process exits. On a rotation or other
        // configuration change, only the engine is freed, and the recreated instance builds a new
        // one in onCreate.
        if (!isChangingConfigurations()) System.exit(0);
    }

    // 绑定事件
    private void bindEvents() {
        // 播放
        playbackButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // 评分
        recordButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 如果引擎未初始化或没有音频文件则不操作
                if (engine == 0 || localPath == null) {
                    return;
                }


                // 在工作线程中依次评测
                runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        // 构造评测参数（JSON字符串）

                        refText = Chinese2Pinyin("快过年了，去置办点年货。");

                // refText is concatenated into the JSON unescaped. A null result from
                // Chinese2Pinyin becomes "refText":"null", and " " becomes a single space. The
                // audio block declares mono, 2-byte samples at 16000 Hz, which is 32000 bytes per
                // second, so each 1024-byte chunk below is about 32 ms of sound.
                String params = "{\"coreProvideType\": \"cloud\", "
                        + "\"app\": {\"userId\": \"" + Config.userId + "\"}, "
                        + "\"audio\": {\"audioType\": \"wav\", \"channel\": 1, \"sampleBytes\": 2, \"sampleRate\": 16000}, "
                + "\"request\": {\"coreType\": \"cn.sent.score\",\"refText\":\"" + refText + "\", \"rank\": 100, \"attachAudioUrl\": 1}}";

                        // 开始评测
                byte[] tokenId = new byte[64];
                // The engine writes the token id into the 64-byte buffer. The callback later
                // receives that id, and `this` is passed as user data. errId is only logged, and
                // feeding goes ahead whatever its value.
                int errId = AIEngine.aiengine_start(engine, params, tokenId,
                        callback, this);
                Log.d(TAG, "engine start: " + errId);
                Log.d(TAG, "engine param: " + params);

                // 打开音频文件
                InputStream inStream = null;
                // If the file cannot be opened, the task returns before any audio is fed.
                try {
                    File file = new File(localPath);
                    inStream = new FileInputStream(file);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    return;
                }


                        // 开始评测
                        final int BUFFER_SIZE = 1024;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        //先读掉wav头
                        try {
                            // This assumes a plain 44-byte WAV header. Any longer header is fed to
                            // the engine as if it were audio.
                            inStream.skip(44);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        //开始喂文件，feed返回非0时停止
                        try {
                            int readBytes = 0;
                            // Each read returns up to 1024 bytes, and readBytes is passed on so
                            // that only valid bytes are fed. For example, a 100,000-byte file
                            // leaves 99,956 audio bytes, which is 97 full chunks plus one of 628
                            // bytes.
                            while (-1 != (readBytes = inStream.read(buffer, 0, BUFFER_SIZE))) {
                                int feedResult = AIEngine.aiengine_feed(engine, buffer,
                                        readBytes);
                                // A non-zero result from feed ends the loop early, and the engine
                                // is still stopped below.
                                if (feedResult != 0) {
                                    break;
                                }
                            }
                            System.out.println("end read file(feed)");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // 停止评测
                        AIEngine.aiengine_stop(engine);

                        // 关闭文件
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // 评测回调
    private AIEngine.aiengine_callback callback = new AIEngine.aiengine_callback() {

        @Override
        public int run(byte[] id, int type, byte[] data, int size) {
            // Only JSON messages are handled. Every other type is ignored, and the callback
            // returns 0 in all cases.
            if (type == AIEngine.AIENGINE_MESSAGE_TYPE_JSON) {
                int sampleOffset = 0;
                String tokenId = new String(id);
                Log.d(TAG, "call back token id: " + tokenId);
                // The first size bytes are decoded with the default charset and then trimmed, so
                // trailing padding or a terminator does not break the JSON check.
                final String result = new String(data, sampleOffset, size).trim();
                Log.d(TAG, result);
                // Constructing a JSONObject only validates the result. Text that is not valid JSON
                // reaches the catch and is never shown.
                try {
                    // 校验结果是否为合法JSON
                    new JSONObject(result);

                    // Views may only be changed on the UI thread, so the valid result is posted
                    // there instead of being set from the engine's callback thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("AAA", "************** "
                                    + (jsonResultTextEditor.getVisibility() == View.VISIBLE));
                            waitProgressBar.setVisibility(View.INVISIBLE);
                            jsonResultTextEditor.setText(result);
                            Log.d(TAG, "# " + result);
                        }
                    });

                    Log.e("AAA","**************2 "+result);
                } catch (JSONException jsonException) {
                    Log.e("AAA","**************3 ");
                }
            }
            return 0;
        }
    };

    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only what == 0 updates the screen, and msg.obj must then be a String, because it is
            // cast before being shown.
            if (msg.what == 0)
            {

                Log.e("AAA", "**************4 ");

                waitProgressBar.setVisibility(View.INVISIBLE);
                jsonResultTextEditor.setText((String) msg.obj);
            }
        }
    };
}
