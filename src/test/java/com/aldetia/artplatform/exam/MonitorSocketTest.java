/*
 * Checks the monitoring socket between the exam screen and the socket server. Tests cover the
 * connection path for paper 9001, user 1001 and sign-up 30001, the opCode 100 join message from
 * TestBGActivity, and the 211 message sent on moving to the next question. Server pushes are
 * checked against what the open screen does. A forced submit saves the paper and opens the
 * finished screen, and a submit that cannot reach the server is sent again after a delay. A 301
 * verdict shows a single dialog for two identical pushes, each acknowledged with 219, and a record
 * count updates the video question's counter.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.answer.AnswerScreen;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.MonitorSocketServer;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The monitoring socket opened with the exam, the messages it sends, and the server's messages acted on by the open screen. */
@RunWith(RobolectricTestRunner.class)
public class MonitorSocketTest extends AnswerScreen {

    /**
     * Walks a JSON array of answer entries and returns the given field of the entry whose
     * paperQuestionId matches. Returns null when no entry matches.
     */
    private static String answerOf(String answers, String paperQuestionId, String field) {
        for (JsonElement e : JsonParser.parseString(answers).getAsJsonArray()) {
            if (paperQuestionId.equals(e.getAsJsonObject().get("paperQuestionId").getAsString())) {
                return e.getAsJsonObject().get(field).getAsString();
            }
        }
        return null;
    }

    /**
     * Returns the latest dialog only if it is showing and has the alert title view; anything else
     * counts as no dialog.
     */
    private static Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.alert_Title_text) != null ? d : null;
    }

    @Test
    public void examReportsToItsRoomAndTheServerCollectsThePaper() throws Exception {
        MonitorSocketServer socket = Servers.socket();
        assertTrue(socket.connectionLog().toString(), socket.connectionLog().contains("/9001?fromId=1001&userSignId=30001"));
        TestBGActivity bg = open(0);
        JsonObject join = socket.awaitMessage("100", 1, 10000).json();
        assertEquals("TestBGActivity onCreate", join.get("content").getAsString());
        assertEquals("9001", join.get("roomNum").getAsString());
        assertEquals(30001, join.get("userSignId").getAsInt());
        assertEquals(1001, join.get("fromId").getAsInt());

        // Picking the second option of the first question gives answer "2". The 211 message then
        // carries it for question 900101 while moving to index 1, question 900102.
        answers(bg).getChildAt(1).performClick();
        button(bg, null).performClick();
        JsonObject next = socket.awaitMessage("211", 2, 10000).json();
        assertEquals(900102, next.get("paperQuestionId").getAsInt());
        assertEquals(1, next.get("questionIndex").getAsInt());
        assertEquals("2", answerOf(next.get("jsonVal").getAsString(), "900101", "answers"));

        // After the forced submit the saved paper must hold selectIds "2" for 900101,
        // NewExamFinishedActivity must start, and one 216 message must be sent.
        assertEquals(1, socket.pushForcedSubmit("30001", null));
        TestSupport.waitFor(() -> shadowOf(bg).peekNextStartedActivity() != null);
        assertEquals(NewExamFinishedActivity.class.getName(), shadowOf(bg).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", answerOf(Servers.backend().savedPaper("30001").get("jsonData").getAsString(), "900101", "selectIds"));
        assertEquals(1, socket.messages("216").size());
    }

    @Test
    public void forcedSubmissionThatCannotReachTheServerIsSentAgainLater() throws Exception {
        MonitorSocketServer socket = Servers.socket();
        open(0);
        String base = URLUtils.UTIL_BASE_URL;
        // Loopback port 1 makes the submit upload fail. The static base URL is restored in finally
        // because later tests share it.
        URLUtils.UTIL_BASE_URL = "http://127.0.0.1:1/";
        try {
            assertEquals(1, socket.pushForcedSubmit("30001", null));
            TestSupport.waitFor(() -> socket.messages("218").size() == 1);
            // For one second of real time no second 218 may appear, so the resend is not
            // immediate. Advancing the main looper by 5 seconds then brings it.
            long end = System.currentTimeMillis() + 1000;
            TestSupport.waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(1, socket.messages("218").size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            TestSupport.waitFor(() -> socket.messages("218").size() == 2);
        } finally {
            URLUtils.UTIL_BASE_URL = base;
        }
    }

    @Test
    public void proctorVerdictOnAPhotoShowsOnceAndEveryCopyIsAcknowledged() throws Exception {
        TestBGActivity bg = open(8);
        JsonObject verdict = new JsonObject();
        verdict.addProperty("opCode", "301");
        verdict.addProperty("showMsg", "照片合格");
        verdict.addProperty("content", "照片合格，请继续作答");
        // The uuid is what the 219 acknowledgement must carry back as its content.
        verdict.addProperty("uuid", "verdict-1");
        Servers.socket().push("30001", verdict);
        TestSupport.waitFor(() -> showingDialog() != null);
        Dialog dialog = showingDialog();
        assertEquals("照片合格，请继续作答", ((TextView) dialog.findViewById(R.id.alert_Title_text)).getText().toString());
        assertEquals("verdict-1", Servers.socket().awaitMessage("219", 1, 10000).json().get("content").getAsString());
        // The verdict is also written to a file named by question 900109 and sign-up 30001. Its
        // text joins the question id, a code, the content and null with underscores.
        assertEquals("900109_YHPAPERGOOD_照片合格，请继续作答_null", Tools.ReadTxtFile(URLUtils.SAVEPATH + "900109_30001_server.txt"));
        dialog.findViewById(R.id.btn_agree_high_opion).performClick();
        // Closing the dialog leaves the photo question on screen.
        assertEquals("绘画拍照题", title(bg));

        // The same uuid pushed again must be acknowledged again, but no new dialog may show.
        Servers.socket().push("30001", verdict);
        TestSupport.waitFor(() -> Servers.socket().messages("219").size() == 2);
        assertEquals(null, showingDialog());
    }

    @Test
    public void remainingRecordingsReachTheVideoQuestion() {
        TestBGActivity bg = open(10);
        TextView count = bg.findViewById(R.id.exam_answer_count_text);
        // A count of 1 for question 900111 must change the counter text to 1 of 3.
        Servers.socket().pushRecordCount("30001", 900111, 1);
        TestSupport.waitFor(() -> "最大支持录制 1/3视频".contentEquals(count.getText()));
    }
}
