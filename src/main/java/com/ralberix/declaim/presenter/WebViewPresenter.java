/*
 * Checks the backend for a newer app release and downloads its APK, each on a new background
 * thread, and reports to a ViewInterface. The singleton needs init() before either call, since
 * both threads read context and view. checkVersion stores the release URL in apkUrl and asks the
 * view to show the update dialog. downLoadApkFile then reads apkUrl, so it has to follow a check
 * that found a release. Both use copy() to move bytes, and only the download reports progress.
 */
package com.ralberix.declaim.presenter;

import android.content.Context;
import android.util.Log;

import com.ralberix.declaim.config.UrlConfig;
import com.ralberix.declaim.interfaces.WebViewInterface;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the backend for the newest release of the app and downloads its APK.
 */
public class WebViewPresenter {

    private static final String TAG = "WebViewPresenter";
    private static WebViewPresenter instance;

    private Context context;
    private WebViewInterface.ViewInterface view;
    /**
     * Set only by checkVersion; while it is null, downLoadApkFile's URL construction throws, and
     * the catch reports onDownloadFailed.
     */
    private String apkUrl;

    public static synchronized WebViewPresenter getInstance() {
        if (instance == null) {
            instance = new WebViewPresenter();
        }
        return instance;
    }

    public void init(Context context, WebViewInterface.ViewInterface view) {
        this.context = context;
        this.view = view;
    }

    /** Shows the update dialog when the newest release is above the installed version. */
    public void checkVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(UrlConfig.serverAddress + "/v0.1/app/latest").openConnection();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    copy(conn.getInputStream(), body, null);
                    // optJSONObject gives null when data is absent or not an object, and the check
                    // below treats that as no update.
                    JSONObject release = new JSONObject(body.toString("utf-8")).optJSONObject("data");
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // Only a strictly higher versionCode counts: installed 1 with release 2 shows
                    // the dialog, while equal codes do not. The release url is appended to
                    // serverAddress, so it has to be a path on that server.
                    if (release != null && release.getInt("versionCode") > installed) {
                        apkUrl = UrlConfig.serverAddress + release.getString("url");
                        view.showUpdateDialog();
                    }
                } catch (Exception e) {
                    // Any failure, whether network, JSON or package lookup, is only logged, and no
                    // dialog appears.
                    Log.e(TAG, "checkVersion", e);
                }
            }
        }).start();
    }

    /** Downloads the release that checkVersion found into the app's storage. */
    public void downLoadApkFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(context.getFilesDir(), "update.apk");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    InputStream in = conn.getInputStream();
                    // getContentLengthLong returns -1 when the server sends no length, and the
                    // view receives that value as the maximum.
                    view.setProgressMax(conn.getContentLengthLong());
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out, view);
                    }
                    view.downSuccess(file);
                } catch (Exception e) {
                    Log.e(TAG, "downLoadApkFile", e);
                    // Removes any partial file, so a failed download leaves no update.apk behind.
                    file.delete();
                    view.onDownloadFailed();
                }
            }
        }).start();
    }

    /**
     * Copies in 8 KB chunks and, when progress is non-null, calls refreshProgress with the running
     * byte count after each chunk; a 50000-byte body takes at least seven reads. It closes in and
     * leaves out for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out, WebViewInterface.ViewInterface progress) throws Exception {
        byte[] buffer = new byte[8192];
        int total = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            total += len;
            if (progress != null) progress.refreshProgress(total);
        }
        in.close();
    }
}
