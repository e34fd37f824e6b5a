/*
 * Checks SplashActivity's two exits while Robolectric's main looper is paused. Left alone, the
 * splash shows its image and opens SDK_WebView once 2000 ms of looper time have passed, but not at
 * 1900 ms. A tap on the image opens WebViewActivity and finishes the splash.
 */
package com.ralberix.declaim.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.ralberix.declaim.R;
import com.ralberix.declaim.SDK_WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsTheImageThenOpensTheAppOrTheWebPageOnATap() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ImageView image = splash.findViewById(R.id.iv_splash);
        assertNotNull(image.getDrawable());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(SDK_WebView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        image.performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A fresh splash that is tapped at once must drop its timed exit: after a further 2000 ms
        // nothing more has been started.
        SplashActivity tapped = Robolectric.setupActivity(SplashActivity.class);
        tapped.findViewById(R.id.iv_splash).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(tapped).getNextStartedActivity());
    }
}
