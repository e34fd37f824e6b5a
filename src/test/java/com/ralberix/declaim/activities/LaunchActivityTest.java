/*
 * Drives LaunchActivity under Robolectric with a user, lyric, title and competition in its intent,
 * and checks the title and lyric it shows. It then clicks the start button, follows the recorded
 * intent into a CNWordSent built from it, and checks that the extras and texts carry over. Last,
 * it checks that the back button finishes the launch activity.
 */
package com.ralberix.declaim.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ralberix.declaim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void showsTheLyricAndStartsReciting() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .putExtra("userId", "u1").putExtra("lyric", "床前明月光").putExtra("title", "静夜思").putExtra("competition", "c1");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        assertEquals("静夜思", ((TextView) launch.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("床前明月光", ((TextView) launch.findViewById(R.id.textRefText)).getText().toString());

        launch.findViewById(R.id.btnStartCloud).performClick();
        // Robolectric records started activities rather than launching them, so the intent is read
        // back from the shadow and the next activity is built from it by hand.
        Intent started = shadowOf(launch).getNextStartedActivity();
        assertEquals(CNWordSent.class.getName(), started.getComponent().getClassName());
        assertEquals("u1", started.getStringExtra("userId"));
        assertEquals("c1", started.getStringExtra("competition"));
        CNWordSent recite = Robolectric.buildActivity(CNWordSent.class, started).setup().get();
        assertEquals("床前明月光", ((TextView) recite.findViewById(R.id.textRefText)).getText().toString());
        assertEquals("静夜思", ((TextView) recite.findViewById(R.id.tv_title)).getText().toString());

        launch.findViewById(R.id.bt_back).performClick();
        assertTrue(launch.isFinishing());
    }
}
