/*
 * Robolectric tests of the training hub, run against local stub servers with a logged-in user.
 * Each test reaches a screen by clicking a hub entry and then follows the activity that click
 * starts. Before a screen opens, the backend's sign-up record 30301 is changed through
 * Servers.backend() to pick the state the list shows: outside the start window, finished, or with
 * answers still on the device. The assertions check the next started activity, the selection kept
 * on MyApplication and what the backend recorded.
 */
package com.aldetia.artplatform.practice;

import static com.aldetia.artplatform.practice.PracticeTest.next;
import static com.aldetia.artplatform.practice.PracticeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.PostNumberActivity;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.perform.PerformanceShareActivity;
import com.aldetia.artplatform.ui.training.TrainingActivity;
import com.aldetia.artplatform.ui.training.TrainingWebActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.BackendState;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The training hub, its lists, starting a training exam, uploading answers, courier number, share, payment. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    /**
     * The hub is opened anew before each test; open() clicks its entries, and a test may open
     * several entries from it.
     */
    private Activity hub;

    /**
     * The stub servers start, the test user logs in and then the hub opens, in that order, so
     * every test begins on a logged-in hub.
     */
    @Before
    public void setUp() {
        TestSupport.startServers();
        TestSupport.login("110101199001011234", "Art123456");
        hub = PracticeTest.open(TrainingActivity.class, new Intent());
    }

    /**
     * Opened activities are closed before the servers stop.
     */
    @After
    public void tearDown() {
        PracticeTest.closeOpened();
        Servers.stop();
    }

    /**
     * Clicks the hub entry with this view id and returns the activity that the click started, as
     * PracticeTest.next gives it.
     */
    private Activity open(int entry) {
        hub.findViewById(entry).performClick();
        return next(hub);
    }

    @Test
    public void myAssessmentsStartATrainingExamAndRecordsStartEmpty() {
        Activity mine = open(R.id.training_my_layout);
        // The first row's button turns enabled only once the list has loaded, so the test waits on
        // it before reading the row.
        TestSupport.waitFor(() -> row(mine, R.id.my_exam_list, 0).findViewById(R.id.exam_button).isEnabled());
        View row = row(mine, R.id.my_exam_list, 0);
        assertEquals("师资培训考核", ((TextView) row.findViewById(R.id.exam_name_text)).getText().toString());
        row.findViewById(R.id.exam_button).performClick();
        TestSupport.waitFor(() -> shadowOf(mine).peekNextStartedActivity() != null);
        assertEquals(BeginExamActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        // Starting the exam stores the chosen sign-up on the application singleton; the id is
        // turned into a string to compare with "30301".
        assertEquals("30301", MyApplication.getInstance().getMyExam().getId() + "");
        assertEquals("training", Tools.getSelectExamType(mine));
        // The backend's event log is polled until it holds userSignId 30301, which shows the start
        // reached the server and did not only change local state.
        TestSupport.waitFor(() -> Servers.backend().events().toString().contains("\"userSignId\":30301"));

        // With no sitting recorded for 30301 yet, the records screen shows its empty notice
        // instead of a list.
        Activity records = open(R.id.training_video_layout);
        TestSupport.waitFor(() -> records.findViewById(R.id.exam_no_layout).getVisibility() == View.VISIBLE);
        assertEquals("当前没有考核", ((TextView) records.findViewById(R.id.exam_no_label)).getText().toString());
    }

    @Test
    public void startIsOffOutsideTheLoginWindowBeforeAFirstLogin() {
        // Moves the login start time one day (86400000 ms) ahead, so the present falls before the
        // login window.
        Servers.backend().setSignUpField("30301", "loginStartTimeVal", BackendState.format(System.currentTimeMillis() + 86400000L));
        Activity mine = open(R.id.training_my_layout);
        row(mine, R.id.my_exam_list, 0);
        // Waits 1.5 s of wall time so that any late enabling of the button has happened; asserting
        // at once would pass even if the button were enabled a moment later.
        long ticks = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > ticks);
        assertFalse(row(mine, R.id.my_exam_list, 0).findViewById(R.id.exam_button).isEnabled());
    }

    @Test
    public void answersLeftOnTheDeviceAreUploadedThroughTheAnswerSheet() {
        // a sitting whose paper never reached the server: its start time and a choice answer are still stored
        Context app = RuntimeEnvironment.getApplication();
        // The stored start time is one minute (60000 ms) in the past, as for a sitting that was
        // begun but whose paper never reached the server.
        Tools.insertExamTime(app, "9002", "30301", System.currentTimeMillis() - 60000 + "");
        Tools.insertAnswer(app, "9002", "9002001", "900202", "30301", "202", "1", "10", "-1", "1");
        // With examStatus 1, the record shows on the records screen with an upload button beside
        // its main button.
        Servers.backend().setSignUpField("30301", "examStatus", "1");

        Activity records = open(R.id.training_video_layout);
        View row = row(records, R.id.my_exam_list, 0);
        TextView upload = row.findViewById(R.id.simulate_button);
        assertEquals("上传答卷", upload.getText().toString());
        // On this row the main button leads to the courier-number screen and passes the sign-up id
        // as the "userSignId" extra.
        row.findViewById(R.id.exam_button).performClick();
        Intent post = shadowOf(records).getNextStartedActivity();
        assertEquals(PostNumberActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("30301", post.getStringExtra("userSignId"));

        // Upload opens the answer sheet; after the sheet is ended, the answer stored on the device
        // must show up among the backend's saved answers at index 1.
        upload.performClick();
        TestSupport.waitFor(() -> shadowOf(records).peekNextStartedActivity() != null);
        Activity sheet = next(records);
        assertEquals("完成考核", ((TextView) sheet.findViewById(R.id.start_exam_button)).getText().toString());
        assertEquals(NewExamFinishedActivity.class.getName(), PracticeTest.endOnSheet(sheet).getComponent().getClassName());
        JsonObject answer = Servers.backend().savedAnswers("30301").get(1).getAsJsonObject();
        assertEquals("202", answer.get("questionId").getAsString());
        assertEquals("1", answer.get("selectIds").getAsString());
    }

    @Test
    public void finishedAssessmentIsShared() {
        Servers.backend().setSignUpField("30301", "examStatus", "1");
        // examStatus 1 together with paperPost 0 turns the row's main button into the
        // view-and-share button.
        Servers.backend().setSignUpField("30301", "paperPost", "0");
        Activity records = open(R.id.training_video_layout);
        TextView share = row(records, R.id.my_exam_list, 0).findViewById(R.id.exam_button);
        assertEquals("查看与分享", share.getText().toString());
        share.performClick();
        assertEquals(PerformanceShareActivity.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());
        assertEquals("30301", MyApplication.getInstance().getMyExam().getId() + "");
    }

    @Test
    public void signUpPageLoadsWithTheUserAndItsPaymentStaysUnpaid() throws Exception {
        Activity page = open(R.id.training_sign_button);
        assertEquals(TrainingWebActivity.class, page.getClass());
        // Opening the sign-up page marks "training" as the payment source on the application.
        assertEquals("training", MyApplication.getInstance().getWitchPay());
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(URLUtils.TRAINING_SIGN_SY + "?uid="));
        // The page's "android" JavaScript interface is called by reflection, as the web page would
        // call it. The payData names the appScheme qmfpppay, so the stub payment plugin answers
        // through that return link. The link carries errCode 1003 (unpaid).
        Object bridge = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getJavascriptInterface("android");
        bridge.getClass().getMethod("signupPay", String.class).invoke(bridge,
                "{\"channel\":\"CHANNEL_ALIMINIPAY\",\"payNum\":\"PAY30301\",\"payData\":\"{\\\"appScheme\\\":\\\"qmfpppay\\\"}\"}");
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals("1003", back.getData().getQueryParameter("errCode"));
    }
}
