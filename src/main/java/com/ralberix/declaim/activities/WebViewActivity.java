/*
 * Hosts a WebView that loads the bundled web app from the assets folder, with JavaScript, DOM
 * storage and database storage turned on.
 */
package com.ralberix.declaim.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralberix.declaim.R;

public class WebViewActivity extends Activity {
	
	WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_activity);
		initView();
		
	}
	
	public void initView(){
		
		webView = findViewById(R.id.webView1);
		
		WebSettings mWebSettings = webView.getSettings();
        // Wide viewport with overview mode lays the page out at its declared viewport width and
        // zooms out to fit the screen.
        mWebSettings.setUseWideViewPort(true);  
        mWebSettings.setLoadWithOverviewMode(true); 
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        
        // 设置数据脚本储存路径
      String appCacheDir = this.getApplicationContext().getCacheDir().getAbsolutePath()+"/webcache";
      // The app cache and the database share one folder under the app's private cache directory.
      mWebSettings.setAppCachePath(appCacheDir);
      mWebSettings.setDatabasePath(appCacheDir);
      mWebSettings.setDomStorageEnabled(true);
        
        webView.loadUrl("file:///android_asset/apps/Web/index.html");
	}

}
