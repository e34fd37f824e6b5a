/*
 * Tests DetailsActivity: given pinyin, characters, scores and a rank as extras, it shows the total
 * and one grid cell per character, coloured by score.
 */
package com.ralberix.declaim.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.ralberix.declaim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    @Test
    public void showsEachCharacterInTheColourOfItsScoreBand() {
        // The scores 80, 79, 60 and 59 sit on either side of two score boundaries, and the test
        // expects a different colour for each.
        String[] words = {"床", "前", "明", "月"};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putStringArrayListExtra("list_char", new ArrayList<>(Arrays.asList("chuang2", "qian2", "ming2", "yue4")))
                .putStringArrayListExtra("list_word", new ArrayList<>(Arrays.asList(words)))
                .putStringArrayListExtra("list_score", new ArrayList<>(Arrays.asList("80", "79", "60", "59")))
                .putExtra("rank", "90.00");
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Idling lets the grid lay out its cells before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The rank is shown after the 总分: label.
        assertEquals("总分:90.00", ((TextView) details.findViewById(R.id.tv_score)).getText().toString());

        GridView grid = details.findViewById(R.id.gridView);
        assertEquals(4, grid.getChildCount());
        // Expected ARGB colours in score order, with 80 first and 59 last.
        int[] colours = {0xff22ac38, 0xffe7d800, 0xfff39700, 0xffe60012};
        for (int i = 0; i < 4; i++) {
            TextView word = grid.getChildAt(i).findViewById(R.id.tv_word);
            assertEquals(words[i], word.getText().toString());
            assertEquals(colours[i], word.getCurrentTextColor());
        }
    }
}
