/*
 * Tests of the end of a paper: from the last question, opened with open(16), its button leads to
 * the answer sheet. The sheet is started here from the intent the question screen asked for. One
 * test answers two questions, checks the sheet's 17 cells, and submits through a confirm dialog
 * and a hold-to-submit dialog. It then checks the paper and answers the backend stub saved, the
 * finish screen, the backup in the object store and the return to the main screen. The other tests
 * jump from a sheet cell back to a question, and decode the QR code shown in a dialog on a
 * question screen.
 */
package com.aldetia.artplatform.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldetia.artplatform.MainActivity;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

/** The answer sheet, submitting through saveUserPaper, the finish page with its backup, and the QR dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitPaperTest extends AnswerScreen {

    /** The answer sheet as the last question's button opens it. */
    private NewExamNoSlideSubmitActivity sheet() {
        TestBGActivity bg = open(16);
        button(bg, null).performClick();
        Intent toSheet = shadowOf(bg).getNextStartedActivityForResult().intent;
        // The started-activity queue is cleared so that later reads see only what the sheet
        // starts.
        shadowOf(bg).clearNextStartedActivities();
        return start(NewExamNoSlideSubmitActivity.class, toSheet);
    }

    private static List<View> cells(NewExamNoSlideSubmitActivity sheet) {
        // A sheet cell is a ProgressBar under progress_layout that carries a HashMap tag; other
        // progress bars are left out.
        return find(sheet.findViewById(R.id.progress_layout), v -> v instanceof ProgressBar && v.getTag() instanceof HashMap);
    }

    @Test
    public void submitSendsTheAnswersAndBacksThemUp() {
        // Question 0 is answered by clicking its second option, and question 4 by typing "E" in
        // its fill-in box.
        answers(open(0)).getChildAt(1).performClick();
        ((EditText) answers(open(4)).getChildAt(0).findViewById(R.id.select_text_fill_editText)).setText("E");
        NewExamNoSlideSubmitActivity sheet = sheet();
        assertEquals(17, cells(sheet).size());
        // An answered question's cell shows 100 and an unanswered one shows 0.
        assertEquals(100, ((ProgressBar) cells(sheet).get(0)).getProgress());
        assertEquals(0, ((ProgressBar) cells(sheet).get(1)).getProgress());

        sheet.findViewById(R.id.start_exam_button).performClick();
        // The first dialog states how many questions are unanswered before asking to end.
        assertEquals("当前试卷有14道题未答，\n  请问是否结束考试？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_Title_text)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        // The second dialog's agree button reacts to a touch-down rather than a click, so an
        // ACTION_DOWN at (1, 1) is dispatched to it.
        View hold = ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion);
        long t = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Saving runs asynchronously, and the sheet starts the finish screen only after it.
        TestSupport.waitFor(() -> shadowOf(sheet).peekNextStartedActivity() != null);

        JsonObject paper = Servers.backend().savedPaper("30001");
        assertEquals("9001", paper.get("paperId").getAsString());
        assertEquals("USER_SIGN", paper.get("paperType").getAsString());
        // Answers are keyed by paperQuestionId so lookups don't depend on their order; a repeated
        // id would overwrite the earlier entry.
        JsonObject byId = new JsonObject();
        for (JsonElement e : Servers.backend().savedAnswers("30001")) {
            byId.add(e.getAsJsonObject().get("paperQuestionId").getAsString(), e);
        }
        assertEquals(17, byId.size());
        // The clicked option of question 0 is saved with selectIds "2".
        assertEquals("2", byId.getAsJsonObject("900101").get("selectIds").getAsString());
        // The fill-in value is stored as the typed text followed by "#@# ", so "E" becomes "E#@#
        // ".
        assertEquals("E#@# ", byId.getAsJsonObject("900105").get("fillBlankVal").getAsString());

        Intent finished = shadowOf(sheet).getNextStartedActivity();
        assertEquals(NewExamFinishedActivity.class.getName(), finished.getComponent().getClassName());
        NewExamFinishedActivity done = start(NewExamFinishedActivity.class, finished);
        // The backup upload is asynchronous; the test waits for an object key ending in
        // 9001/30001/answer.txt.
        TestSupport.waitFor(() -> Servers.objectStore().keys().stream().anyMatch(k -> k.endsWith("9001/30001/answer.txt")));
        done.findViewById(R.id.start_exam_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        // After finishing, question 0 no longer has a stored row.
        assertEquals(null, row(0));
    }

    @Test
    public void answerSheetJumpsBackToAQuestion() {
        NewExamNoSlideSubmitActivity sheet = sheet();
        cells(sheet).get(4).performClick();
        Intent back = shadowOf(sheet).getNextStartedActivity();
        assertEquals(TestBGActivity.class.getName(), back.getComponent().getClassName());
        // The cell's position (4 here) becomes the number extra, and CLEAR_TOP is set so the
        // existing question screen is reused.
        assertEquals(4, back.getIntExtra("number", -1));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("填空题", title(start(TestBGActivity.class, back)));
    }

    @Test
    public void qrCodeCarriesTheExamAndPersonNumbers() throws Exception {
        TestBGActivity bg = open(0);
        bg.findViewById(R.id.youxun_login_button).performClick();
        View qr = ShadowDialog.getLatestDialog().findViewById(R.id.qr_image);
        String exam = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_exam_id_text)).getText().toString();
        String person = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_personId_text)).getText().toString();
        assertEquals("70001", exam);
        Bitmap b = ((BitmapDrawable) ((ImageView) qr).getDrawable()).getBitmap();
        // Pixels are read as ARGB ints with the bitmap width as row stride, the layout
        // RGBLuminanceSource expects.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // The QR payload is a JSON object with the exam and person numbers exactly as the dialog
        // shows them.
        assertEquals("{\"examNum\":\"" + exam + "\",\"personNum\":\"" + person + "\"}", text);
    }
}
