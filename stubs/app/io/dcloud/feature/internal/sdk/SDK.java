/*
 * Stand-in for the DCloud uni-app runtime (a host runtime, not rebuilt here): its integration
 * modes, and a page shown in a system WebView in place of the runtime's own.
 */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;

public class SDK {

    public static final String ANDROID_ASSET = "file:///android_asset/";

    public enum IntegratedMode {
        WEBVIEW, WEBAPP, RUNTIME
    }

    /**
     * Loads a page of the app's assets into a new WebView; the back key then goes back in its
     * history.
     */
    public static WebView createWebview(Activity activity, String pagePath) {
        final WebView webview = new WebView(activity);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.loadUrl(ANDROID_ASSET + pagePath);
        EntryProxy.getInstance().addWebview(webview, new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType eventType, Object args) {
                if (eventType == SysEventType.onKeyDown && ((Object[]) args)[0].equals(KeyEvent.KEYCODE_BACK)
                        && webview.canGoBack()) {
                    webview.goBack();
                    return true;
                }
                return false;
            }
        });
        return webview;
    }
}
