/*
 * Shows a splash image that leads to one of two screens. A delayed task starts SDK_WebView after
 * 2000 ms. A tap on the image instead starts WebViewActivity and finishes the splash, which makes
 * the delayed task return without launching anything.
 */
package com.ralberix.declaim.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralberix.declaim.R;
import com.ralberix.declaim.SDK_WebView;

public class SplashActivity extends Activity implements View.OnClickListener{

	SharedPreferences pref;
	SharedPreferences.Editor editor;
	
	ImageView iv_splash;
	
	protected String TAG = getClass().getName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_splash);
		
		iv_splash = findViewById(R.id.iv_splash);
		iv_splash.setOnClickListener(this);
		
		// This fires 2000 ms after onCreate unless a tap has finished the splash. It does not
		// finish the splash.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				Intent intent = new Intent(getApplication(),SDK_WebView.class);
				startActivity(intent);
			}
		}, 2000);
	}
	@Override
	public void onClick(View view) {
		if(view == iv_splash){
			startActivity(new Intent(SplashActivity.this,WebViewActivity.class));
			finish();
		}
	}

	
}
