package com.ralberix.declaim.activities;

import static org.junit.Assert.assertEquals;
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

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ChooseLocalFileTest {

    @Test
    public void showsTheEngineResultForTheGivenWav() throws Exception {
        Backend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseLocalFile.class)
                .putExtra("localPath", Backend.wav(8000, 2).getPath());
        ChooseLocalFile screen = Robolectric.buildActivity(ChooseLocalFile.class, intent).setup().get();
        CountDownLatch ready = new CountDownLatch(1);
        screen.runOnWorkerThread(ready::countDown);
        ready.await();

        screen.findViewById(R.id.record_button).performClick();
        EditText json = screen.findViewById(R.id.json_result_text_editor);
        Backend.await(() -> json.getText().length() > 0);
        JSONObject result = new JSONObject(json.getText().toString()).getJSONObject("result");
        assertEquals(10, result.getJSONArray("details").length());
        assertEquals("kuai4", result.getJSONArray("details").getJSONObject(0).getString("char"));
        assertTrue(result.getInt("overall") > 90);
    }
}
