/*
 * Tests CNWordSent, the screen that records a reading of a lyric, scores it with the engine,
 * uploads the score and joins a competition, against the shared stub server. A WAV path set in the
 * AIRecorder.MICROPHONE property feeds the recorder, and each test clears it afterwards. Helpers
 * open the screen with its caller's extras and wait on its worker thread, record a second of
 * audio, and answer the file picker. Tests then read results from the screen's rank and list
 * fields.
 */
package com.ralberix.declaim.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chivox.android.AIRecorder;
import com.ralberix.declaim.Backend;
import com.ralberix.declaim.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CNWordSentTest {

    /**
     * This server is shared with other tests and never reset, so its uploads list grows across
     * them; tests note its size before acting and index from there.
     */
    private StubServer server;

    @Before
    public void startBackend() throws Exception {
        server = Backend.start();
    }

    @After
    public void muteMicrophone() {
        // Clears the microphone file so one test's tone does not feed the next test's recording.
        System.clearProperty(AIRecorder.MICROPHONE);
    }

    /** the screen as its caller opens it, once its engine is ready */
    private CNWordSent open(String userId, int evaluationTime, String competition) throws Exception {
        return ready(build(userId, evaluationTime, competition).setup().get());
    }

    private static ActivityController<CNWordSent> build(String userId, int evaluationTime, String competition) {
        // evaluationTime and competition decide what the screen allows: the last test shows that 0
        // refuses an upload and a null competition refuses a join.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CNWordSent.class)
                .putExtra("userId", userId).putExtra("audioId", "a1").putExtra("lyric", "床前明月光")
                .putExtra("title", "静夜思").putExtra("evaluationTime", evaluationTime).putExtra("competition", competition);
        return Robolectric.buildActivity(CNWordSent.class, intent);
    }

    private static CNWordSent ready(CNWordSent screen) throws InterruptedException {
        // Posts a countdown to the screen's worker thread and blocks until that thread runs it;
        // the helpers treat the screen as ready from then on.
        CountDownLatch ready = new CountDownLatch(1);
        screen.runOnWorkerThread(ready::countDown);
        ready.await();
        return screen;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main thread before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** records a second of what the microphone hears and waits for the engine's result */
    private CNWordSent record(CNWordSent screen, File microphone) throws Exception {
        // A null file leaves the property as it is, so callers wanting no tone have to clear it
        // first.
        if (microphone != null) System.setProperty(AIRecorder.MICROPHONE, microphone.getPath());
        Button record = screen.findViewById(R.id.btnRecord);
        click(screen, R.id.btnRecord);
        Backend.await(() -> record.getText().toString().equals(screen.getString(R.string.StopRecord)));
        Thread.sleep(1000);
        TextView lyric = screen.findViewById(R.id.textRefText);
        // Waits until at least one lyric character is highlighted before stopping.
        Backend.await(() -> highlighted(lyric) > 0);
        click(screen, R.id.btnRecord);
        // Stopping is complete only when a rank has arrived and the button reads StartRecord
        // again.
        Backend.await(() -> screen.rank != null && record.getText().toString().equals(screen.getString(R.string.StartRecord)));
        return screen;
    }

    /** picks the file as the file picker answers it and confirms its scoring */
    private static CNWordSent pick(CNWordSent screen, File file) throws Exception {
        // Request code 1 with a file URI is how the picker's answer reaches the screen.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Backend.await(() -> screen.findViewById(R.id.btnUploadScore).isEnabled());
        click(screen, R.id.btnUploadScore);
        confirm();
        return screen;
    }

    private static int highlighted(TextView lyric) {
        Spanned text = (Spanned) lyric.getText();
        TextAppearanceSpan[] spans = text.getSpans(0, text.length(), TextAppearanceSpan.class);
        // Returns the end offset of the first TextAppearanceSpan, so a span over 床前 gives 2. The
        // text has to be Spanned with at least one such span, or the cast or the index fails.
        return text.getSpanEnd(spans[0]);
    }

    @Test
    public void recordsAndRanksTheReading() throws Exception {
        // With two seconds of a loud tone, the five characters come back with tone-numbered
        // pinyin, the words and one score each.
        CNWordSent loud = record(open("u-record", 1, "0"), Backend.wav(8000, 2));
        assertEquals(Arrays.asList("chuang2", "qian2", "ming2", "yue4", "guang1"), loud.list_char);
        assertEquals(Arrays.asList("床", "前", "明", "月", "光"), loud.list_word);
        assertEquals(5, loud.list_score.size());
        System.clearProperty(AIRecorder.MICROPHONE);
        CNWordSent silent = record(open("u-record", 1, "0"), null);
        // The loud take has to outrank the take recorded with the property cleared.
        assertTrue(loud.rank + " > " + silent.rank, Float.parseFloat(loud.rank) > Float.parseFloat(silent.rank));
    }

    @Test
    public void aTapOnRecordBeforeTheEngineIsReadyCanBeRepeated() throws Exception {
        ActivityController<CNWordSent> controller = build("u-early", 1, "0");
        CountDownLatch engineLate = new CountDownLatch(1);
        // Holding the worker thread before setup keeps the engine from being ready when record is
        // tapped.
        controller.get().runOnWorkerThread(() -> {
            try {
                engineLate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        CNWordSent screen = controller.setup().get();
        click(screen, R.id.btnRecord);
        engineLate.countDown();
        // Once the worker is released, the record button is still enabled, so the early tap did
        // not leave the screen stuck.
        assertTrue(ready(screen).findViewById(R.id.btnRecord).isEnabled());
    }

    @Test
    public void replaysRestartsAndAsksBeforeLeavingAnUnscoredRecording() throws Exception {
        CNWordSent screen = record(open("u-replay", 1, "0"), Backend.wav(8000, 2));
        TextView replay = screen.findViewById(R.id.txtReplay);
        click(screen, R.id.btnReplay);
        // The replay label switches to stop while playing and back to replay on the second tap.
        assertEquals("停止", replay.getText().toString());
        click(screen, R.id.btnReplay);
        assertEquals("回放", replay.getText().toString());

        click(screen, R.id.ReStart);
        // Restart asks first; after confirming, the record button shows again.
        confirm();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRecord).getVisibility());

        screen.onBackPressed();
        // With a recording not yet scored, back asks for confirmation, and confirming finishes the
        // screen.
        assertEquals("当前有录音未打分吗，确定返回吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scoresAndUploadsAPickedWavOrMp3ButNotAText() throws Exception {
        File wav = Backend.wav(8000, 1);
        CNWordSent screen = pick(open("u-local", 1, "0"), wav);
        Backend.await(() -> screen.findViewById(R.id.ll_getScore).getVisibility() == View.VISIBLE);
        StubServer.Upload upload = server.uploads.get(server.uploads.size() - 1);
        assertEquals("u-local", upload.fields.get("userId"));
        // The upload carries the user from the intent and the screen's rank as machineGrade, with
        // a file as long as the picked one.
        assertEquals(screen.rank, upload.fields.get("machineGrade"));
        assertEquals(wav.length(), upload.file.length());

        CNWordSent mp3 = pick(open("u-local", 1, "0"), new File("src/test/data/tone.mp3").getAbsoluteFile());
        Backend.await(() -> mp3.findViewById(R.id.ll_getScore).getVisibility() == View.VISIBLE);
        assertEquals(5, mp3.list_score.size());
        // Each of the five mp3 scores has to lie within 5 of 33.
        for (String score : mp3.list_score) assertEquals(score, 33, Integer.parseInt(score), 5);

        File text = File.createTempFile("lyric", ".txt");
        // A .txt file is refused with the format toast, which names wav and mp3.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        Backend.await(() -> "录音文件格式不对（只支持wav，mp3），请重新选择！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnreadableFileOrAnUnreachableServerEndsTheUploadWithAMessage() throws Exception {
        // A missing file makes the upload fail with a toast and closes the progress dialog.
        pick(open("u-fail", 1, "0"), new File("/none/voice.wav"));
        Backend.await(() -> "保存上传失败！".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());

        CNWordSent screen = record(open("u-fail", 1, "0"), Backend.wav(8000, 2));
        // Stopping the server after recording turns the upload into the timeout toast; the finally
        // block restarts the server for the tests that follow.
        Backend.stop();
        try {
            click(screen, R.id.btnUploadScore);
            confirm();
            Backend.await(() -> "保存上传超时！".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server = Backend.start();
        }
    }

    @Test
    public void uploadsTheScoreShowsItsAnalysisAndJoinsTheCompetitionOnce() throws Exception {
        // evaluationTime 2 with competition c1 allows both the upload and the join.
        CNWordSent screen = record(open("u-compete", 2, "c1"), Backend.wav(8000, 2));
        int uploads = server.uploads.size();
        click(screen, R.id.btnUploadScore);
        confirm();
        Backend.await(() -> screen.findViewById(R.id.ll_getScore).getVisibility() == View.VISIBLE);
        StubServer.Upload upload = server.uploads.get(uploads);
        assertEquals(screen.rank, upload.fields.get("machineGrade"));
        // The score view shows the same rank that was uploaded, and the join button appears.
        assertEquals(screen.rank, ((TextView) screen.findViewById(R.id.txtScore)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.joinCompetition).getVisibility());

        click(screen, R.id.btnScoreAna);
        // The analysis button opens DetailsActivity with the rank and the word list.
        Intent analysis = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), analysis.getComponent().getClassName());
        assertEquals(screen.rank, analysis.getStringExtra("rank"));
        assertEquals(screen.list_word, analysis.getStringArrayListExtra("list_word"));

        click(screen, R.id.joinCompetition);
        Backend.await(() -> "此次录音参加比赛成功！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        CNWordSent again = open("u-compete", 1, "c1");
        // No event marks the second screen as settled, so the test waits a second before tapping
        // join; joining again for the same user and competition is refused.
        Thread.sleep(1000);
        click(again, R.id.joinCompetition);
        assertEquals("您已经提交作品，无法继续提交", ShadowToast.getTextOfLatestToast());

        click(screen, R.id.ReStart);
        click(screen, R.id.btnUploadScore);
        confirm();
        // Restart discards the recording, so a later upload reports the file as missing.
        Backend.await(() -> "文件不存在".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noUploadWhenFreeScoringIsUsedUpAndNoJoinWithoutRegistration() throws Exception {
        // With evaluationTime 0 and no competition, upload is refused with a toast before anything
        // is sent, and join is refused as not registered.
        CNWordSent screen = open("u-free", 0, null);
        int uploads = server.uploads.size();
        click(screen, R.id.btnUploadScore);
        assertEquals("您的免费打分次数已经用完，可以去'个人中心'购买", ShadowToast.getTextOfLatestToast());
        assertEquals(uploads, server.uploads.size());

        click(screen, R.id.joinCompetition);
        assertEquals("您还没有报名，请去五好小公民比赛报名", ShadowToast.getTextOfLatestToast());
    }
}
