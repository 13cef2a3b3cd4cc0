/*
 * Robolectric tests of the video answer for the question opened with open(11), run with native
 * graphics and the TestSupport.YuvJpeg shadow. Each test taps record, picks direct recording in
 * the chooser, and starts the recorder from the intent the question screen asked for. One test
 * runs face match on a camera frame made from the backend's head image, passes the mask step,
 * records and confirms. It then checks the stored row, the upload queue and the count shown once
 * the question screen gets the result. The other test moves the exam end 15 s ahead through the
 * signUp override and waits for the time-out dialog in the recorder.
 */
package com.aldetia.artplatform.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.test.RecordActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Recording the video answer of question 12 (type 130) with its face and mask steps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.YuvJpeg.class)
public class RecordAnswerTest extends AnswerScreen {

    /**
     * Exposes the running test's name so the signUp override can seed one test differently.
     */
    @Rule
    public TestName test = new TestName();

    /** For the time-out test the exam ends 15 s from now (well inside the 20 s that the test waits once the recorder is up). */
    @Override
    protected JsonObject signUp(JsonObject seed) {
        // Matched by name prefix, so any test whose name starts with examTimeOut gets the short
        // exam end.
        if (test.getMethodName().startsWith("examTimeOut")) {
            // Formatted in the default time zone; if it is 10:00:00 now, examEndDateVal becomes
            // the same day's 10:00:15.
            seed.addProperty("examEndDateVal", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 15000)));
        }
        // Every other test gets the seed back unchanged.
        return seed;
    }

    @Before
    public void setUpCameras() {
        cameras();
    }

    /** "录制" on the question, then "直接录制" in the chooser (fileSourceType "3"). */
    private static IntentForResult chooseCamera(TestBGActivity bg) {
        bg.findViewById(R.id.test_record_button_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_high_opion).performClick();
        IntentForResult forRecord = shadowOf(bg).getNextStartedActivityForResult();
        // 9090 is the request code the recorder is started with; the same intent is later used to
        // hand a result back.
        assertEquals(9090, forRecord.requestCode);
        return forRecord;
    }

    private static String text(RecordActivity rec, int id) {
        return ((TextView) rec.findViewById(id)).getText().toString();
    }

    @Test
    public void faceAndMaskStepsThenTheTakeIsQueuedForUpload() throws Exception {
        TestBGActivity bg = open(11);
        IntentForResult forRecord = chooseCamera(bg);
        RecordActivity rec = recorder(forRecord.intent);
        assertEquals("请考生对准人脸识别框点击人脸验证按钮完成人脸验证", text(rec, R.id.record_tips_text));
        // The private detector is read by reflection, and the face button is pressed only once it
        // holds an image string (currentImgStr is non-null).
        Object face = ReflectionHelpers.getField(rec, "recordFaceDetect");
        TestSupport.waitFor(() -> ReflectionHelpers.getField(face, "currentImgStr") != null);
        rec.findViewById(R.id.face_detect_button).performClick();
        Camera camera = ReflectionHelpers.getField(rec, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the camera's preview size so its dimensions match what the preview
        // callback expects.
        byte[] frame = TestSupport.cameraFrame(Servers.backend().headImage("1001"), size.width, size.height);
        // Each poll delivers the frame again, until the mask image view appears in the recorder's
        // layout.
        TestSupport.waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return rec.findViewById(R.id.record_mask_image) != null;
        });
        // The first request the vision stub received must be the face match call.
        assertEquals("/api/v1/face/match", Servers.vision().requests().get(0).get("path").getAsString());
        assertEquals("请对准轮廓", text(rec, R.id.record_tips_text));
        rec.findViewById(R.id.mask_standby_button).performClick();
        // Running the main looper lets work posted by the standby click finish before the button
        // row's visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, rec.findViewById(R.id.button_layout).getVisibility());

        // The record button is clicked twice, and the dialog that follows is agreed to keep the
        // take.
        rec.findViewById(R.id.record_button).performClick();
        rec.findViewById(R.id.record_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        StatusModel take = row(11);
        // startTime holds the take's file name, digits followed by ".mp4".
        assertTrue(take.getStartTime(), take.getStartTime().matches("\\d+\\.mp4"));
        assertEquals("1", take.getAnswerCount());
        // selectNotUpload returns the rows not yet uploaded; the take must be among them, matched
        // by startTime.
        assertTrue(Tools.selectNotUpload(RuntimeEnvironment.getApplication()).stream().anyMatch(r -> take.getStartTime().equals(r.getStartTime())));
        // Result code 0 with no data returns control to the question screen, which then lists the
        // one take.
        shadowOf(bg).receiveResult(forRecord.intent, 0, null);
        assertEquals(1, ((ListView) bg.findViewById(R.id.select_list)).getAdapter().getCount());
        assertEquals("最大支持录制 1/2视频", ((TextView) bg.findViewById(R.id.exam_answer_count_text)).getText().toString());
    }

    @Test
    public void examTimeOutIsShownInTheRecorder() {
        RecordActivity rec = recorder(chooseCamera(open(11)).intent);
        assertTrue(text(rec, R.id.exam_left_time).startsWith("考试剩余 "));
        // The dialog is found by its content text; dialogs without alert_content_text are skipped
        // instead of failing.
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.alert_content_text) != null
                    && ((TextView) d.findViewById(R.id.alert_content_text)).getText().toString().startsWith("当前考试已超时");
        });
    }
}
