/*
 * Starts WebViewActivity and checks, through the WebView's shadow, that it loaded the index page
 * bundled under the app's assets at apps/Web.
 */
package com.ralberix.declaim.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ralberix.declaim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheBundledPage() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/apps/Web/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
