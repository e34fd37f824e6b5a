/*
 * Opens ResultActivity with a fixed scoring result and recording extras, and checks three paths.
 * The first is the shown score and the lists it hands to DetailsActivity. The second is an upload
 * that reaches the stub server and then opens SDK_WebView. The third is an upload that must not
 * happen, for a missing file, or must fail, with the server stopped. Backend starts the StubServer
 * that the upload tests talk to and writes the WAV files they record from.
 */
package com.ralberix.declaim.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralberix.declaim.Backend;
import com.ralberix.declaim.R;
import com.ralberix.declaim.SDK_WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * The pron of 88 and the two details are what the score and details assertions expect, and the
     * whole string must come back unchanged as the upload's detailedGrade field.
     */
    static final String RESULT = "{\"result\":{\"pron\":88,\"details\":[{\"char\":\"chuang2\",\"cnword\":\"床\",\"score\":90},"
            + "{\"char\":\"qian2\",\"cnword\":\"前\",\"score\":70}]}}";

    /**
     * Every test opens the activity through here, so all see the same user, audio id, title and
     * record time. Only the recording's path varies, and "/none.wav" names a file that does not
     * exist.
     */
    private ResultActivity open(String filepath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("userId", "result-user").putExtra("audioId", "a7").putExtra("title", "静夜思")
                .putExtra("result", RESULT).putExtra("filepath", filepath).putExtra("recordTime", "00:12");
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheScoreAndItsDetails() {
        ResultActivity result = open("/none.wav");
        assertEquals("得分：88", ((TextView) result.findViewById(R.id.tv_score)).getText().toString());

        result.findViewById(R.id.tv_detail).performClick();
        Intent details = shadowOf(result).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The char, cnword and score of each detail entry land in parallel lists in JSON order,
        // with scores turned to strings: 90 and 70 become "90" and "70".
        assertEquals(Arrays.asList("chuang2", "qian2"), details.getStringArrayListExtra("list_char"));
        assertEquals(Arrays.asList("床", "前"), details.getStringArrayListExtra("list_word"));
        assertEquals(Arrays.asList("90", "70"), details.getStringArrayListExtra("list_score"));
        assertEquals("88", details.getStringExtra("rank"));
    }

    @Test
    public void uploadsTheRecordingThenOpensTheApp() throws Exception {
        StubServer server = Backend.start();
        File wav = Backend.wav(8000, 0.5);
        byte[] recording = Files.readAllBytes(wav.toPath());
        ResultActivity result = open(wav.getPath());
        result.findViewById(R.id.btn_upload).performClick();
        // The upload finishes off the main thread, so the test polls until an activity start is
        // recorded. Peek leaves that start queued for the next line to take.
        Backend.await(() -> shadowOf(result).peekNextStartedActivity() != null);
        assertEquals(SDK_WebView.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        // The server appends each upload it accepts, so this test's upload is the last one in the
        // list.
        StubServer.Upload upload = server.uploads.get(server.uploads.size() - 1);
        assertEquals("result-user", upload.fields.get("userId"));
        assertEquals("88", upload.fields.get("machineGrade"));
        assertEquals(RESULT, upload.fields.get("detailedGrade"));
        assertEquals("00:12", upload.fields.get("recordTime"));
        assertArrayEquals(recording, Files.readAllBytes(upload.file.toPath()));
    }

    @Test
    public void aMissingRecordingIsNotUploadedAndAFailedUploadKeepsIt() throws Exception {
        ResultActivity result = open("/none.wav");
        result.findViewById(R.id.btn_upload).performClick();
        // The test waits for the toast the activity shows when the recording's file does not
        // exist.
        Backend.await(() -> "文件不存在".equals(ShadowToast.getTextOfLatestToast()));

        File wav = Backend.wav(8000, 0.5);
        ResultActivity offline = open(wav.getPath());
        // With the server stopped the upload must fail; the finally block restarts it so that
        // later tests still find it.
        Backend.stop();
        try {
            offline.findViewById(R.id.btn_upload).performClick();
            // No event marks the failure, so the test waits a fixed second for the upload thread,
            // then runs the queued main-thread work before checking that the file was kept and
            // nothing was started.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(wav.exists());
            assertNull(shadowOf(offline).getNextStartedActivity());
        } finally {
            Backend.start();
        }
    }
}
