/*
 * Stand-in for the DCloud uni-app runtime (a host runtime, not rebuilt here): the entry that the
 * hosting Activity creates and forwards its lifecycle and system events to. In WEBVIEW mode the
 * core is ready at once; the pages it shows are system WebViews (see SDK.createWebview).
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;
import java.util.List;

public class EntryProxy implements ICore {

    private static EntryProxy instance;

    private final ICore.ICoreStatusListener listener;
    private final List<WebView> webviews = new ArrayList<WebView>();
    private final List<ISysEventListener> sysEventListeners = new ArrayList<ISysEventListener>();

    private EntryProxy(ICore.ICoreStatusListener listener) {
        this.listener = listener;
    }

    public static EntryProxy init(Activity activity, ICore.ICoreStatusListener listener) {
        instance = new EntryProxy(listener);
        return instance;
    }

    public static EntryProxy getInstance() {
        return instance;
    }

    public void addWebview(WebView webview, ISysEventListener sysEventListener) {
        webviews.add(webview);
        sysEventListeners.add(sysEventListener);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, Object onCreateSplashView) {
        if (mode == SDK.IntegratedMode.WEBVIEW) {
            listener.onCoreInitEnd(this);
        }
    }

    /** @return true when a page handled the event */
    public boolean onActivityExecute(Activity activity, ISysEventListener.SysEventType eventType, Object args) {
        boolean handled = false;
        for (ISysEventListener sysEventListener : sysEventListeners) {
            handled |= sysEventListener.onExecute(eventType, args);
        }
        return handled;
    }

    public void onPause(Activity activity) {
        for (WebView webview : webviews) webview.onPause();
    }

    public void onResume(Activity activity) {
        for (WebView webview : webviews) webview.onResume();
    }

    public void onNewIntent(Activity activity, Intent intent) {
        onActivityExecute(activity, ISysEventListener.SysEventType.onNewIntent, intent);
    }

    public void onConfigurationChanged(Activity activity, int orientation) {
        onActivityExecute(activity, ISysEventListener.SysEventType.onConfigurationChanged, orientation);
    }

    public void onStop(Activity activity) {
        for (WebView webview : webviews) webview.destroy();
        webviews.clear();
        sysEventListeners.clear();
    }
}
