package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.SynListActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Job 26: answers go up from one device (answer file + shuffled paper) and come back down on another, where the exam shows them. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Intent entry;

    @Before
    public void setUp() {
        TestSupport.startServers();
        TestSupport.login("110101199001011234", "Art123456");
        entry = TestSupport.enterExam(Servers.backend().signUp("30001"));
        // the answer database outlives a test (one helper per process)
        Tools.deleteAnswers(app, "9001", "30001");
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /** What the answer view of question n stores. */
    private void answer(int n, String answers) {
        Exam e = MyApplication.getInstance().getMyExam().getNewExam().getExams().get(n);
        Tools.insertAnswer(app, "9001", e.getGroupId(), e.getbId(), "30001", e.getQuestionId(), e.getQuestionListModel().getQuestionVer(),
                e.getQuestionListModel().getQuestionDto().getTypeCode(), "-1", answers);
    }

    private String stored(int n) {
        Exam e = MyApplication.getInstance().getMyExam().getNewExam().getExams().get(n);
        return Tools.selectWithExamIdAndTestId(app, "9001", e.getGroupId(), e.getbId(), e.getQuestionId(), "30001").get(0).getAnswers();
    }

    /** "上传本机数据": returns the uploaded answer entries by paperQuestionId. */
    private Map<String, JsonElement> upload() {
        int before = Servers.backend().syncs().size();
        Robolectric.buildActivity(SynListActivity.class).setup().get().findViewById(R.id.syn_exam_button).performClick();
        TestSupport.waitFor(() -> Servers.backend().syncs().size() > before);
        JsonObject sync = Servers.backend().syncs().get(before);
        String paperUrl = sync.get("paperUrl").getAsString();
        assertTrue(paperUrl, paperUrl.matches(".*/app/9001/30001/paperFile_\\d+\\.json"));
        assertTrue(Servers.objectStore().keys().contains(paperUrl.substring(paperUrl.indexOf("app/"))));
        String fileUrl = sync.get("fileUrl").getAsString();
        String file = new String(Servers.objectStore().object(fileUrl.substring(fileUrl.indexOf("app/"))), StandardCharsets.UTF_8);
        Map<String, JsonElement> out = new HashMap<>();
        for (JsonElement e : JsonParser.parseString(JsonParser.parseString(file).getAsJsonObject().get("jsonData").getAsString()).getAsJsonArray()) {
            out.put(e.getAsJsonObject().get("paperQuestionId").getAsString(), e);
        }
        return out;
    }

    @Test
    public void answersUploadedOnOneDeviceComeBackOnAnother() {
        answer(0, "2");
        answer(1, ",1,12");
        answer(3, "1#@#每天两小时");
        answer(4, " #@#G");
        answer(5, "1000,1250,1600");
        answer(6, "http://127.0.0.1:18081/artplatform/app/sing.mp3");
        answer(13, "[{\"selectId\":1,\"answerId\":4},{\"selectId\":1,\"answerId\":5},{\"selectId\":2,\"answerId\":6}]");
        answer(14, "null@@@C01@@@2");
        answer(16, "[{\"id\":1,\"x\":10,\"y\":20}]");
        Map<String, JsonElement> sent = upload();
        assertEquals(9, Servers.backend().syncs().get(0).get("answerNum").getAsInt());
        assertEquals(17, sent.size());

        // the other device: its own answer, then "同步数据" on the row of the first device
        Tools.deleteAnswers(app, "9001", "30001");
        answer(0, "1");
        ActivityController<SynListActivity> other = Robolectric.buildActivity(SynListActivity.class).setup();
        TestSupport.waitFor(() -> ((ListView) other.get().findViewById(R.id.syn_list)).getAdapter() != null);
        ListView list = other.get().findViewById(R.id.syn_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.todo_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> "下载完成".contentEquals(((TextView) dialog.findViewById(R.id.alert_Title_text)).getText()));
        dialog.findViewById(R.id.progressBar_finish_button).performClick();
        assertTrue(other.get().isFinishing());

        assertEquals("2", stored(0));
        assertEquals("[{\"selectId\":1,\"answerId\":4},{\"selectId\":1,\"answerId\":5},{\"selectId\":2,\"answerId\":6}]", stored(13));
        assertEquals("null@@@C01@@@2", stored(14));
        ActivityController<TestBGActivity> bg = Robolectric.buildActivity(TestBGActivity.class, new Intent(entry).putExtra("number", 4)).setup();
        TestSupport.waitFor(() -> ((ViewGroup) bg.get().findViewById(R.id.test_answers_layout)).getChildCount() > 1);
        EditText second = ((ViewGroup) bg.get().findViewById(R.id.test_answers_layout)).getChildAt(1).findViewById(R.id.select_text_fill_editText);
        assertEquals("G", second.getText().toString());
        ReflectionHelpers.callInstanceMethod(bg.get(), "closeTimers");

        // what this device now sends up is what the first one sent
        assertEquals(sent, upload());
    }

    @Test
    public void uploadWithoutAnswersIsRefused() {
        SynListActivity syn = Robolectric.buildActivity(SynListActivity.class).setup().get();
        syn.findViewById(R.id.syn_exam_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("当前考试未作答，无需上传同步", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Servers.backend().syncs().size());
    }
}
