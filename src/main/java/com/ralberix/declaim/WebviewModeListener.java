/*
 * Waits for the SDK core to finish initialising, then creates a WebView for the bundled page
 * apps/Web/index.html and adds it to the root view passed in.
 */
package com.ralberix.declaim;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.feature.internal.sdk.SDK;

/**
 * 以 WebView 方式集成时监听内核状态：内核就绪后启动应用自带的网页并放入根布局
 */
public class WebviewModeListener implements ICore.ICoreStatusListener {

    Activity activity;
    ViewGroup mRootView;
    WebView webview;

    public WebviewModeListener(Activity activity, ViewGroup rootView) {
        this.activity = activity;
        this.mRootView = rootView;
    }

    @Override
    public void onCoreInitEnd(ICore coreHandler) {
        webview = SDK.createWebview(activity, "apps/Web/index.html");
        // Both sizes are MATCH_PARENT, so the page fills the whole root view.
        mRootView.addView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
