/*
 * Boots the app from the launcher entry in its manifest and prints what the first screen shows. It
 * then lets two seconds of main-looper time pass, builds the screen the first one started, and
 * prints that too.
 */
package com.ralberix.declaim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the manifest declares it, under Robolectric, with the stub server: the
 * README's start command (mvn -B test -Dtest=AppStart). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The stub server comes up before any screen, so the screens' backend calls reach it.
        Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        android.app.Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
        System.out.println("started " + splash.getLocalClassName() + ", showing " + describe(splash.getWindow().getDecorView()));
        // Runs main-thread messages due within two seconds; the first screen has to start another
        // one by then, or next is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        android.app.Activity app = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        System.out.println("2 s later " + app.getLocalClassName() + ", showing " + describe(app.getWindow().getDecorView()));
    }

    /**
     * WebView is tested first because it is itself a ViewGroup. Other leaf views give their class
     * name, and a group joins its visible children's descriptions with commas, so a group with no
     * visible child gives an empty string.
     */
    private static String describe(View view) {
        if (view instanceof WebView) return "a web page at " + shadowOf((WebView) view).getLastLoadedUrl();
        if (!(view instanceof ViewGroup)) return view.getClass().getSimpleName();
        StringBuilder children = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                children.append(children.length() == 0 ? "" : ", ").append(describe(child));
            }
        }
        return children.toString();
    }
}
