/*
 * Tests ChooseLocalFile, which scores the file named by its localPath extra with the engine when
 * the record button is tapped and shows the engine's JSON in an editor. Each screen is opened with
 * the stub server running and is used only after its worker thread has run the queued wait.
 */
package com.ralberix.declaim.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.ralberix.declaim.Backend;
import com.ralberix.declaim.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChooseLocalFileTest {

    /** the screen for the given file, once its engine is ready */
    private static ActivityController<ChooseLocalFile> open(String localPath) throws Exception {
        Backend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseLocalFile.class).putExtra("localPath", localPath);
        // setup takes the screen to resumed before the wait on its worker thread.
        ActivityController<ChooseLocalFile> controller = Robolectric.buildActivity(ChooseLocalFile.class, intent).setup();
        idle(controller.get());
        return controller;
    }

    /** waits for what the screen's worker thread has been given */
    private static void idle(ChooseLocalFile screen) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Returns when the worker thread runs this countdown, which is queued after the screen's
        // own work.
        screen.runOnWorkerThread(done::countDown);
        done.await();
    }

    @Test
    public void showsTheEngineResultForTheGivenWavAndSurvivesARotation() throws Exception {
        ActivityController<ChooseLocalFile> controller = open(Backend.wav(8000, 2).getPath());
        ChooseLocalFile screen = controller.get();
        screen.findViewById(R.id.record_button).performClick();
        EditText json = screen.findViewById(R.id.json_result_text_editor);
        Backend.await(() -> json.getText().length() > 0);
        JSONObject result = new JSONObject(json.getText().toString()).getJSONObject("result");
        // A two-second loud tone gives ten detail entries starting with kuai4 and an overall score
        // above 90.
        assertEquals(10, result.getJSONArray("details").length());
        assertEquals("kuai4", result.getJSONArray("details").getJSONObject(0).getString("char"));
        assertTrue(result.getInt("overall") > 90);

        // recreate rebuilds the screen as a rotation would, and the new screen has to keep the
        // same localPath and get through its worker tasks.
        controller.recreate();
        idle(controller.get());
        assertEquals(screen.getIntent().getStringExtra("localPath"), controller.get().getIntent().getStringExtra("localPath"));
    }

    @Test
    public void aMissingFileEndsTheScoringWithoutACrash() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // A crash on the worker thread would reach the default handler, so the test records it
        // there and restores the old handler in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // Both a path to no file and a missing extra have to end without a crash.
            for (String missing : new String[]{"/none/voice.wav", null}) {
                ChooseLocalFile screen = open(missing).get();
                screen.findViewById(R.id.record_button).performClick();
                idle(screen);
                assertNull(crash.get());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
