/*
 * Checks moving between questions and the timed parts of the exam screen. These are the countdown
 * clock, the next and previous buttons with their fast-tap guard and first-question limit, and a
 * question locked until its time window opens. signUp is used by AnswerScreen before entering, and
 * it backdates the exam start so that the window opens while the test runs.
 */
package com.aldetia.artplatform.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Moving through the paper: next/prev, the exam clock, a question shown only in its time window. */
@RunWith(RobolectricTestRunner.class)
public class AnswerFlowTest extends AnswerScreen {

    /** The exam began 45 s ago, so question 3 (shown from start + 60 s) opens during the test. */
    @Override
    protected JsonObject signUp(JsonObject seed) {
        // The time is formatted in the default time zone; going back 45000 ms means a window
        // starting at start + 60 s opens about 15 s into the test.
        seed.addProperty("examStartDateVal", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 45000)));
        return seed;
    }

    @Test
    public void nextAndPrevMoveAndTheClockRuns() throws Exception {
        TestBGActivity bg = start(TestBGActivity.class, entry);
        assertEquals("单选题", title(bg));
        TextView clock = bg.findViewById(R.id.exam_time_text);
        // First waits for the clock to show 1:59:ss, then for its text to change, which shows that
        // it ticks and was not only set once.
        TestSupport.waitFor(() -> clock.getText().toString().matches("1:59:\\d\\d"));
        String shown = clock.getText().toString();
        TestSupport.waitFor(() -> !shown.contentEquals(clock.getText()));

        button(bg, null).performClick();
        assertEquals("多选题", title(bg));
        button(bg, null).performClick();
        // A second tap straight after the first is refused with a toast; sleeping past a second
        // lets the next tap through.
        assertEquals("请勿过快点击", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100);
        button(bg, "上一题").performClick();
        assertEquals("单选题", title(bg));
        Thread.sleep(1100);
        button(bg, "上一题").performClick();
        assertEquals("当前为第1题", ShadowToast.getTextOfLatestToast());
        answers(bg).getChildAt(0).performClick();
        assertEquals("1", row(0).getAnswers());
    }

    @Test
    public void questionUnlocksWhenItsWindowOpens() {
        TestBGActivity bg = open(2);
        assertNotNull(bg.findViewById(R.id.test_title_content_layout).findViewWithTag("VISIBLE"));
        assertTrue(((TextView) bg.findViewById(R.id.open_time_text)).getText().toString().contains(" 至 "));
        // Waits until the placeholder tagged "VISIBLE" is removed, after which the window text is
        // gone and the two answer rows are shown.
        TestSupport.waitFor(() -> bg.findViewById(R.id.test_title_content_layout).findViewWithTag("VISIBLE") == null);
        assertNull(bg.findViewById(R.id.open_time_text));
        assertEquals(2, answers(bg).getChildCount());
    }
}
