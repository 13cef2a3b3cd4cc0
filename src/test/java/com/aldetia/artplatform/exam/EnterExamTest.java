/*
 * Robolectric tests of entering an exam. Before each test the stub servers start, the candidate
 * logs in and the download service is registered for binding. The main test selects the exam tab,
 * taps the first row's button, expects BeginExamActivity and a "join" event, then waits for the
 * progress text "资源加载已完成". It then checks the media files, content_shuffle.json and the exam model
 * held by MyApplication. A second test corrupts one byte of the served zip so the MD5 check
 * refuses it, then restores the byte and retries until the paper is whole. A third checks the
 * wording and start dialog of training mode.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.DownloadBackgroundService;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.PaperArchive;
import com.aldetia.stubs.Servers;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Entering an exam from its row; the paper is downloaded, checked by MD5, unzipped and decrypted. */
@RunWith(RobolectricTestRunner.class)
public class EnterExamTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
        TestSupport.login("110101199001011234", "Art123456");
        TestSupport.serveBinding(DownloadBackgroundService.class);
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    private static void waitForText(Activity a, int id, String text) {
        // contentEquals compares the CharSequence from getText directly; the wait ends only on an
        // exact match.
        TestSupport.waitFor(() -> text.contentEquals(((TextView) a.findViewById(id)).getText()));
    }

    @Test
    public void enteringAnExamDownloadsAndOpensThePaper() {
        Activity main = TestSupport.startApp().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_exam);
        // The exam list loads asynchronously, so the test waits for both the list and its adapter.
        TestSupport.waitFor(() -> main.findViewById(R.id.my_exam_list) != null
                && ((ListView) main.findViewById(R.id.my_exam_list)).getAdapter() != null);
        ListView list = main.findViewById(R.id.my_exam_list);
        // Row 0 is built straight from the adapter, with no recycled view, and its exam button
        // clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.exam_button).performClick();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BeginExamActivity.class.getName(), intent.getComponent().getClassName());
        // The join event reaches the backend asynchronously; the first event logged must be it.
        TestSupport.waitFor(() -> !Servers.backend().events().isEmpty());
        JsonObject join = Servers.backend().events().get(0);
        assertEquals("join", join.get("opCode").getAsString());
        assertEquals("30001", join.get("userSignId").getAsString());

        BeginExamActivity begin = Robolectric.buildActivity(BeginExamActivity.class, intent).setup().get();
        assertEquals("2024年音乐水平考试（线上）", ((TextView) begin.findViewById(R.id.exam_name_text)).getText().toString());
        waitForText(begin, R.id.beginexam_progress_bar_text, "资源加载已完成");
        PaperArchive paper = Servers.backend().archive("9001");
        File dir = new File(URLUtils.SAVEPATH, "9001");
        // Every media file named in the archive must exist under SAVEPATH/9001 once loading is
        // done.
        for (String name : paper.media.keySet()) {
            assertTrue(name, new File(dir, name).isFile());
        }
        assertTrue(new File(dir, "content_shuffle.json").isFile());
        assertEquals(9001L, MyApplication.getInstance().getMyExam().getExamModel().getbId());
        // The loaded exam model must have as many groups as the archive's groupList.
        assertEquals(paper.examModel.getAsJsonArray("groupList").size(), MyApplication.getInstance().getMyExam().getExamModel().getGroupList().size());
        assertEquals(View.VISIBLE, begin.findViewById(R.id.device_layout).getVisibility());
        assertEquals(View.VISIBLE, begin.findViewById(R.id.mission_layout).getVisibility());
    }

    @Test
    public void paperWhoseMd5DoesNotMatchIsRefusedUntilARetryGetsItWhole() {
        PaperArchive paper = Servers.backend().archive("9001");
        // XOR with 0x5A changes the middle byte (index 500 for a 1000-byte zip), so the MD5 no
        // longer matches; doing it again later restores the byte, since x ^ k ^ k = x.
        paper.zip[paper.zip.length / 2] ^= 0x5A;
        TestSupport.chooseExam(Servers.backend().signUp("30001"), "exam");
        BeginExamActivity begin = Robolectric.buildActivity(BeginExamActivity.class).setup().get();
        View failed = begin.findViewById(R.id.beginexam_download_wrong_layout);
        TestSupport.waitFor(() -> failed.getVisibility() == View.VISIBLE);
        // A refused download is not unzipped, so content.json must not exist.
        assertFalse(new File(URLUtils.SAVEPATH, "9001/content.json").exists());
        begin.findViewById(R.id.begin_exam_button).performClick();
        // While the paper is missing, the begin button only shows a toast saying resources are
        // still downloading.
        assertEquals("正在下载考试所需资源", ShadowToast.getTextOfLatestToast());

        paper.zip[paper.zip.length / 2] ^= 0x5A;
        begin.findViewById(R.id.beginexam_download_wrong_button).performClick();
        waitForText(begin, R.id.beginexam_progress_bar_text, "资源加载已完成");
        // The file MD5 is lowercased before being compared with the archive's zipMd5.
        assertEquals(paper.zipMd5, Tools.getFileMD5(new File(URLUtils.SAVEPATH, "9001.zip")).toLowerCase());
        assertTrue(new File(URLUtils.SAVEPATH, "9001/content.json").isFile());
    }

    @Test
    public void trainingModeSpeaksOfItsAssessment() {
        // Sign-up 30301 is chosen in "training" mode, which labels the info section "考核信息".
        TestSupport.chooseExam(Servers.backend().signUp("30301"), "training");
        BeginExamActivity begin = Robolectric.buildActivity(BeginExamActivity.class).setup().get();
        assertEquals("考核信息", ((TextView) begin.findViewById(R.id.begin_exam_title_lable)).getText().toString());
        waitForText(begin, R.id.beginexam_progress_bar_text, "资源加载已完成");
        begin.findViewById(R.id.begin_exam_button).performClick();
        // The confirm dialog may appear asynchronously, so the test waits for one that has a title
        // view.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_Title_text) != null);
        assertEquals("是否确定开始考核",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_Title_text)).getText().toString());
    }
}
