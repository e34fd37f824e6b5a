/*
 * Tests SDK_WebView against the shared stub server: the web page it loads, the back key, and the
 * update check with its APK download. Each test controls the update outcome through the files it
 * puts in the server's releases directory.
 */
package com.ralberix.declaim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SDK_WebViewTest {

    private StubServer server;

    @Before
    public void noReleases() throws Exception {
        server = Backend.start();
        // The server outlives a single test, so releases left by an earlier test are removed
        // first; with none present the check finds no update.
        for (File release : server.releases().listFiles()) release.delete();
    }

    @Test
    public void showsTheWebAppAndForwardsTheBackKey() {
        SDK_WebView activity = Robolectric.setupActivity(SDK_WebView.class);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // Expects the WebView to be the first child of the content root's first child.
        WebView web = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals("file:///android_asset/apps/Web/index.html", shadowOf(web).getLastLoadedUrl());

        web.loadUrl("file:///android_asset/apps/Web/index.html#poem");
        // After a second page load, the back key has to be consumed and go back in the web
        // history, which leaves nothing further to go back to.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(web.canGoBack());
    }

    @Test
    public void downloadsAndInstallsANewerRelease() throws Exception {
        // 50000 bytes exceed the 8192-byte copy buffer, so the download arrives in several chunks,
        // and the single non-zero byte lets the byte comparison catch a wrong file.
        byte[] apk = new byte[50000];
        apk[7] = 42;
        Files.write(new File(server.releases(), "2.apk").toPath(), apk);
        SDK_WebView activity = Robolectric.setupActivity(SDK_WebView.class);
        // The check runs on a background thread, so the test awaits the dialog instead of
        // expecting it at once.
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The progress maximum is the download's content length, which is the file's 50000 bytes.
        assertEquals(apk.length, progress.getMax());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(Uri.parse(install.getDataString()).getPath());
        assertEquals(activity.getFilesDir(), file.getParentFile());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void noDialogWithoutANewerReleaseAndAFailedDownloadSaysSo() throws Exception {
        Files.write(new File(server.releases(), "1.apk").toPath(), new byte[10]);
        Robolectric.setupActivity(SDK_WebView.class);
        // An absent dialog gives no event to await, so the test sleeps and drains the looper
        // before checking.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        File release = new File(server.releases(), "3.apk");
        Files.write(release.toPath(), new byte[10]);
        Robolectric.setupActivity(SDK_WebView.class);
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Deleting the release after the dialog appears makes the download fail, and that failure
        // has to end in the failure toast.
        release.delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
