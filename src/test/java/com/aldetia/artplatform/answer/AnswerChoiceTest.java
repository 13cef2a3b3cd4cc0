/*
 * Drives choice, true/false, remark, fill-in and matching questions on the screen that open(n)
 * shows, then checks the answer string stored through row(n) and what the screen restores when the
 * question is opened again. chosen reads the selection from the option rows' backgrounds, and
 * option picks a row of the answer layout by position. radio and pairs serve the matching test.
 */
package com.aldetia.artplatform.answer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.test.TestBGActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Choice and text types: each answer goes to SQLite and comes back when the question is shown again. */
@RunWith(RobolectricTestRunner.class)
public class AnswerChoiceTest extends AnswerScreen {

    /** Which option rows show as chosen, e.g. "0100". */
    private static String chosen(TestBGActivity bg) {
        StringBuilder s = new StringBuilder();
        // Drawables inflated from one resource share a ConstantState, so comparing by identity
        // with the selected-background state tells a chosen row from an unchosen one.
        Object on = RuntimeEnvironment.getApplication().getDrawable(R.drawable.theme_select_selected_bg).getConstantState();
        // find walks depth first, so the characters follow the rows' order in the layout: three
        // rows with the second selected give "010".
        for (View row : find(answers(bg), v -> v.getId() == R.id.select_text_select_text_layout)) {
            s.append(row.getBackground().getConstantState() == on ? '1' : '0');
        }
        return s.toString();
    }

    private static View option(TestBGActivity bg, int i) {
        return answers(bg).getChildAt(i);
    }

    @Test
    public void singleChoice10() {
        TestBGActivity bg = open(0);
        assertEquals("单选题", title(bg));
        option(bg, 1).performClick();
        assertEquals("2", row(0).getAnswers());
        assertEquals("010", chosen(open(0)));
    }

    @Test
    public void multipleChoice11KeepsOnlyTheChosenIds() {
        TestBGActivity bg = open(1);
        option(bg, 1).performClick();
        option(bg, 3).performClick();
        // Tapping the second option again deselects it, so only the fourth stays chosen and the
        // stored value keeps its leading comma.
        option(bg, 1).performClick();
        assertEquals(",12", row(1).getAnswers());
        assertEquals("0001", chosen(open(1)));
        // Opening the question must not rewrite the stored value.
        assertEquals(",12", row(1).getAnswers());
    }

    @Test
    public void trueFalse12ChangedAnswer() {
        TestBGActivity bg = open(2);
        option(bg, 0).performClick();
        // Only the last pick is kept: switching from the first to the second option stores "2" and
        // restores "01".
        option(bg, 1).performClick();
        assertEquals("2", row(2).getAnswers());
        assertEquals("01", chosen(open(2)));
    }

    @Test
    public void choiceWithRemark160() {
        TestBGActivity bg = open(3);
        // Each remark option is a row whose child 0 selects it and whose child 1 is the remark
        // field.
        ViewGroup piano = (ViewGroup) option(bg, 0);
        piano.getChildAt(0).performClick();
        ((EditText) piano.getChildAt(1)).setText("每天两小时");
        // The choice and the remark are joined by "#@#", here option "1" with the typed text.
        assertEquals("1#@#每天两小时", row(3).getAnswers());
        bg = open(3);
        assertEquals("100", chosen(bg));
        assertEquals("每天两小时", ((EditText) ((ViewGroup) option(bg, 0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void fillBlanks50() {
        TestBGActivity bg = open(4);
        ((EditText) option(bg, 1).findViewById(R.id.select_text_fill_editText)).setText("G");
        // The untouched first blank is stored as a single space, and on reopening it must show as
        // an empty field rather than a space.
        assertEquals(" #@#G", row(4).getAnswers());
        bg = open(4);
        assertEquals("", ((EditText) option(bg, 0).findViewById(R.id.select_text_fill_editText)).getText().toString());
        assertEquals("G", ((EditText) option(bg, 1).findViewById(R.id.select_text_fill_editText)).getText().toString());
    }

    /** Pairs are made by tapping a left then a right option; restored pairs are the lines the layout draws. */
    @Test
    public void match91() {
        TestBGActivity bg = open(13);
        radio(bg, 1, true).performClick();
        radio(bg, 5, false).performClick();
        radio(bg, 3, true).performClick();
        radio(bg, 4, false).performClick();
        String saved = row(13).getAnswers();
        // pairs rewrites the saved JSON array as [[selectId,answerId],...], so the taps 1→5 and
        // 3→4 read as "[[1,5],[3,4]]".
        assertEquals("[[1,5],[3,4]]", pairs(JsonParser.parseString(saved).getAsJsonArray()));
        open(13);
        StringBuilder lines = new StringBuilder();
        // After reopening, the app's match list holds each restored pair as a left and a right
        // view, and their ids give the drawn lines.
        for (Map pair : MyApplication.getInstance().getMatchList()) {
            lines.append(((View) pair.get("left")).getId()).append('-').append(((View) pair.get("right")).getId()).append(' ');
        }
        assertEquals("1-5 3-4 ", lines.toString());
        assertEquals(saved, row(13).getAnswers());
    }

    private static String pairs(JsonArray saved) {
        StringBuilder s = new StringBuilder();
        for (JsonElement e : saved) {
            s.append(s.length() == 0 ? "[" : ",").append('[').append(e.getAsJsonObject().get("selectId")).append(',').append(e.getAsJsonObject().get("answerId")).append(']');
        }
        return s.append(']').toString();
    }

    private static View radio(TestBGActivity bg, int bId, boolean left) {
        // A clickable view with id bId whose parent holds the left or the right selection image;
        // get(0) throws when nothing matches.
        return find(bg.findViewById(R.id.match_answers_layout), v -> v.getId() == bId && v.hasOnClickListeners()
                && ((View) v.getParent()).findViewById(left ? R.id.match_left_select_image : R.id.match_right_select_image) != null).get(0);
    }
}
