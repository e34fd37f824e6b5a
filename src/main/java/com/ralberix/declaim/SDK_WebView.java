/*
 * Hosts a web app through EntryProxy in WEBVIEW integrated mode and also acts as the view for
 * WebViewPresenter's update flow. onCreate hands a FrameLayout root to the proxy and then asks the
 * presenter to check the version. Lifecycle, key, menu, configuration and activity-result events
 * are passed on to the proxy, which can consume them. When an update is offered, a dialog starts
 * the download, and a progress dialog follows it through setProgressMax and refreshProgress.
 * downSuccess then launches the package installer and ends the process, while onDownloadFailed
 * only dismisses the dialog and shows a toast.
 */
package com.ralberix.declaim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralberix.declaim.interfaces.WebViewInterface;
import com.ralberix.declaim.presenter.WebViewPresenter;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;

/**
 * 使用系统的 WebView 组件加载 uni-app 应用
 *
 */
public class SDK_WebView extends Activity implements WebViewInterface.ViewInterface{

    boolean doHardAcc = true;

    EntryProxy mEntryProxy = null;
    /**
     * Receives this activity as its view in init; the ViewInterface overrides below are the
     * methods through which it drives the dialogs.
     */
    private WebViewPresenter myPresenter;
    /**
     * Created only when the user accepts the update. setProgressMax, refreshProgress, downSuccess
     * and onDownloadFailed all dereference it, so they depend on the download starting after
     * showProgressDialog.
     */
    private ProgressDialog progressDialog;
    private String TAG = "SDK_WebView";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // The field is null on every new Activity instance, so each instance creates its proxy and
        // root frame once, before the frame becomes the content view.
        if (mEntryProxy == null) {
            FrameLayout rootFrame = new FrameLayout(this);
            mEntryProxy = EntryProxy.init(this, new WebviewModeListener(this, rootFrame));
            //加载完整包
            mEntryProxy.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBVIEW, null);

            setContentView(rootFrame);
        }

        // Initialised with the application context rather than the activity, and only then asked
        // to check the version, so the view and context are in place before any update prompt can
        // be requested.
        myPresenter = WebViewPresenter.getInstance();

        myPresenter.init(getApplicationContext(), this);

        myPresenter.checkVersion();

    }

    private void showVersionDialog(){
        Log.i(TAG,"showVersionDialog");

        AlertDialog.Builder versionDialog = new AlertDialog.Builder(this);

        versionDialog.setTitle(R.string.updateTips).setMessage(getResources().getString(R.string.newVersion))
                .setNegativeButton(R.string.Negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        versionDialog.setPositiveButton(R.string.Positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is built before the download is requested, so the progress
                // callbacks find a non-null progressDialog.
                showProgressDialog();
                myPresenter.downLoadApkFile();

            }
        });

        // Not cancelable, so Back or a touch outside cannot dismiss it and the user must pick a
        // button. The negative button only closes the dialog.
        versionDialog.setCancelable(false);
        versionDialog.create().show();
    }

    private void install(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with the APK MIME type asks the system package installer to open the
        // downloaded file, and FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // The app's own process is killed right after the installer is launched, so the installer
        // keeps running while this activity does not come back.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void showProgressDialog(){

        progressDialog = new ProgressDialog(this);
        // The horizontal style shows a bar that starts at 0 and fills against the max set later by
        // setProgressMax.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.downLoading);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setProgress(0);
        progressDialog.show();


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = mEntryProxy.onActivityExecute(this,
                ISysEventListener.SysEventType.onCreateOptionMenu, menu);
        return result;

    }

    @Override
    public void onPause() {
        super.onPause();
        mEntryProxy.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mEntryProxy.onResume(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flags are compared for exact equality. Only an intent whose flags are precisely
        // NEW_TASK, BROUGHT_TO_FRONT and RESET_TASK_IF_NEEDED together is kept from the proxy; one
        // extra or missing flag means the intent is forwarded.
        if (intent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
            mEntryProxy.onNewIntent(this, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEntryProxy.onStop(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果需要处理android音量键则需要重写此方法
        boolean back = mEntryProxy.onActivityExecute(this,
                ISysEventListener.SysEventType.onKeyDown, new Object[]{keyCode, event});
        // When the proxy reports the key consumed, true is returned and the default handling is
        // skipped, such as Back finishing the activity.
        if (back) {
            return back;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 如果需要处理android音量键则需要重写此方法
        boolean back = mEntryProxy.onActivityExecute(this,
                ISysEventListener.SysEventType.onKeyUp, new Object[]{keyCode, event});
        // Same consume-or-fall-through rule as onKeyDown.
        if (back) {
            return back;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // 如果需要处理android音量键则需要重写此方法
        boolean back = mEntryProxy.onActivityExecute(this,
                ISysEventListener.SysEventType.onKeyLongPress, new Object[]{keyCode, event});
        // Same consume-or-fall-through rule as onKeyDown.
        if (back) {
            return back;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {

            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            // The orientation is read from the current resources configuration, not from
            // newConfig. An exception from the proxy is caught and printed, which also skips the
            // super call after it.
            int orientation = config.orientation;

            if (mEntryProxy != null) {
                mEntryProxy.onConfigurationChanged(this, orientation);
            }
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 获取activity结果回调
        mEntryProxy.onActivityExecute(this,
                ISysEventListener.SysEventType.onActivityResult, new Object[]{requestCode, resultCode, data});
    }


    @Override
    public void showUpdateDialog() {
        // runOnUiThread lets the presenter call this from any thread, since dialogs must be built
        // on the UI thread. If the caller is already on the UI thread, the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showVersionDialog();
            }
        });

    }


    @Override
    public void setProgressMax(final long max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ProgressDialog takes an int max, so the long is narrowed. The values later
                // passed to refreshProgress are measured against this max.
                progressDialog.setMax((int) max);
            }
        });

    }

    @Override
    public void refreshProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);


            }
        });


    }

    @Override
    public void downSuccess(final File file) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialog is dismissed first on both outcomes, so it never stays over the toast
                // or the installer.
                progressDialog.dismiss();

                // The file's existence is checked before installing. A missing file only shows an
                // error toast, and the app keeps running.
                if (file.exists()) {

                    Toast.makeText(SDK_WebView.this, getResources().getString(R.string.downloadSuccess), Toast.LENGTH_SHORT).show();
                    install(file);
                } else {
                    Toast.makeText(SDK_WebView.this, getResources().getString(R.string.downloadFileError), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    @Override
    public void onDownloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(SDK_WebView.this, getResources().getString(R.string.downloadFail), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
