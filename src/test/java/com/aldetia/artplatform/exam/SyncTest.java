/*
 * Checks that answers saved on one device can be uploaded and then downloaded on another device.
 * The test stores answers with Tools.insertAnswer, clicks the upload button of SynListActivity,
 * and reads back what the Servers backend and object store received. It then wipes the local
 * answers, downloads the first upload through the sync list, and checks the stored rows and an
 * exam view. It extends AnswerScreen for its row, open and answers helpers. Answers for the
 * 9001/30001 pair persist across tests, so @Before deletes them, and upload() depends on the order
 * of sync events.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.answer.AnswerScreen;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.SynListActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Answers go up from one device (answer file + shuffled paper) and come back down on another, where the exam shows them. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AnswerScreen {

    /**
     * Application context for the Tools database calls and for building activities.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void noAnswersYet() {
        // the answer database outlives a test (one helper per process)
        Tools.deleteAnswers(app, "9001", "30001");
    }

    /** What the answer view of question n stores. */
    private void answer(int n, String answers) {
        // n indexes the current exam's question list, not a question id, so answer(4, ...) targets
        // the fifth question in that list.
        Exam e = MyApplication.getInstance().getMyExam().getNewExam().getExams().get(n);
        // The row carries the question's group, b id, question id, version and type code, plus a
        // fixed "-1", alongside the answer text; the sync code reads these same columns.
        Tools.insertAnswer(app, "9001", e.getGroupId(), e.getbId(), "30001", e.getQuestionId(), e.getQuestionListModel().getQuestionVer(),
                e.getQuestionListModel().getQuestionDto().getTypeCode(), "-1", answers);
    }

    /** "上传本机数据": returns the uploaded answer entries by paperQuestionId. */
    private Map<String, JsonElement> upload() {
        // Counts the existing sync events first, so the one this click produces is the event at
        // index before; earlier events from the same backend are ignored.
        int before = Servers.backend().syncs().size();
        // setup() takes a new SynListActivity through its lifecycle before the upload button is
        // clicked.
        Robolectric.buildActivity(SynListActivity.class).setup().get().findViewById(R.id.syn_exam_button).performClick();
        TestSupport.waitFor(() -> Servers.backend().syncs().size() > before);
        JsonObject sync = Servers.backend().syncs().get(before);
        String paperUrl = sync.get("paperUrl").getAsString();
        // The paper file must sit under app/9001/30001 and have a numeric paperFile name; the URL
        // is shown in the failure message.
        assertTrue(paperUrl, paperUrl.matches(".*/app/9001/30001/paperFile_\\d+\\.json"));
        String fileUrl = sync.get("fileUrl").getAsString();
        // the event goes out once the bytes are sent; the uploads complete just after
        TestSupport.waitFor(() -> Servers.objectStore().object(paperUrl.substring(paperUrl.indexOf("app/"))) != null
                && Servers.objectStore().object(fileUrl.substring(fileUrl.indexOf("app/"))) != null);
        // Object-store keys start at "app/", so everything before it (host and prefix) is cut off
        // each URL before the lookup.
        String file = new String(Servers.objectStore().object(fileUrl.substring(fileUrl.indexOf("app/"))), StandardCharsets.UTF_8);
        Map<String, JsonElement> out = new HashMap<>();
        // The file's jsonData field is itself a JSON string holding an array, so it is parsed
        // twice; a repeated paperQuestionId would keep only the last entry.
        for (JsonElement e : JsonParser.parseString(JsonParser.parseString(file).getAsJsonObject().get("jsonData").getAsString()).getAsJsonArray()) {
            out.put(e.getAsJsonObject().get("paperQuestionId").getAsString(), e);
        }
        return out;
    }

    @Test
    public void answersUploadedOnOneDeviceComeBackOnAnother() {
        // The answers cover several stored formats: a single choice, a comma list, "#@#"-joined
        // fill-ins, an audio URL, JSON arrays and an "@@@"-joined value; indexes 2, 7 to 12 and 15
        // stay unanswered.
        answer(0, "2");
        answer(1, ",1,12");
        answer(3, "1#@#每天两小时");
        answer(4, " #@#G");
        answer(5, "1000,1250,1600");
        answer(6, Servers.OSS_URL + "/artplatform/app/9001/30001/107.mp3");
        answer(13, "[{\"selectId\":1,\"answerId\":4},{\"selectId\":1,\"answerId\":5},{\"selectId\":2,\"answerId\":6}]");
        answer(14, "null@@@C01@@@2");
        answer(16, "[{\"id\":1,\"x\":10,\"y\":20}]");
        Map<String, JsonElement> sent = upload();
        // answerNum counts the nine answered questions, while the file below holds 17 entries, so
        // unanswered questions are sent as well.
        assertEquals(9, Servers.backend().syncs().get(0).get("answerNum").getAsInt());
        assertEquals(17, sent.size());

        // the other device: its own answer, then "同步数据" on the row of the first device
        Tools.deleteAnswers(app, "9001", "30001");
        answer(0, "1");
        SynListActivity other = Robolectric.buildActivity(SynListActivity.class).setup().get();
        ListView list = other.findViewById(R.id.syn_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // Row 0 is the only sync the backend holds at this point, the first device's upload; its
        // button starts the download.
        list.getAdapter().getView(0, null, list).findViewById(R.id.todo_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The download runs in the background, so the test polls until the dialog title reads
        // "下载完成" before pressing the finish button.
        TestSupport.waitFor(() -> "下载完成".contentEquals(((TextView) dialog.findViewById(R.id.alert_Title_text)).getText()));
        dialog.findViewById(R.id.progressBar_finish_button).performClick();
        assertTrue(other.isFinishing());

        assertEquals("2", row(0).getAnswers());
        assertEquals("[{\"selectId\":1,\"answerId\":4},{\"selectId\":1,\"answerId\":5},{\"selectId\":2,\"answerId\":6}]", row(13).getAnswers());
        assertEquals("null@@@C01@@@2", row(14).getAnswers());
        // The stored " #@#G" is split on "#@#", and the fill-in view of question 4 shows "G" in
        // its second child.
        EditText second = answers(open(4)).getChildAt(1).findViewById(R.id.select_text_fill_editText);
        assertEquals("G", second.getText().toString());

        // what this device now sends up is what the first one sent
        assertEquals(sent, upload());
    }

    @Test
    public void uploadWithoutAnswersIsRefused() {
        SynListActivity syn = Robolectric.buildActivity(SynListActivity.class).setup().get();
        // The @Before hook left no answers, so the click must refuse the upload.
        syn.findViewById(R.id.syn_exam_button).performClick();
        // Runs the posted toast so ShadowToast can read it.
        ShadowLooper.idleMainLooper();
        assertEquals("当前考试未作答，无需上传同步", ShadowToast.getTextOfLatestToast());
        // No sync event reaches the backend.
        assertEquals(0, Servers.backend().syncs().size());
    }
}
