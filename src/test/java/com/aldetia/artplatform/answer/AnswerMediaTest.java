/*
 * Checks answers that are recorded or photographed: drum-tap rhythm, sung takes, writing and
 * drawing photos, and video. sing, photo and the video test go through the real screens and stand
 * in for the microphone or camera by writing a media file or feeding a preview frame. They then
 * read the stored row through row(n): the file name in startTime, status "0" and the answer count.
 * Reopening the question checks what the screen shows again. Cameras are registered before each
 * test so the camera screens can open one.
 */
package com.aldetia.artplatform.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.test.RecordActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.camera.CameraActivity;
import com.aldetia.stubs.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Recorded and photographed answers: the take is kept (file name in SQLite, queued with status "0") and shown again. */
@RunWith(RobolectricTestRunner.class)
public class AnswerMediaTest extends AnswerScreen {

    @Before
    public void setUpCameras() {
        cameras();
    }

    /**
     * Sends a down and an up event 50 ms apart through the view's touch handling, which
     * performClick would bypass.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Records one take with the microphone: what it would have captured is written to the file being recorded. */
    private static String sing(TestBGActivity bg) throws Exception {
        TextView button = bg.findViewById(R.id.rhythm_record_button);
        button.performClick();
        assertEquals("结束录音", button.getText().toString());
        // The name of the file being recorded is read from the screen's recorder by reflection,
        // and the archive's sing.mp3 bytes are written under that name in the paper's folder.
        String name = ReflectionHelpers.getField(ReflectionHelpers.getField(bg, "rhythmRecordMp3Exam"), "recordingName");
        Files.write(new File(URLUtils.SAVEPATH + "9001/" + name).toPath(), Servers.backend().archive("9001").media.get("sing.mp3"));
        button.performClick();
        return name;
    }

    /** Takes a photo through CameraActivity (the camera shows the stem picture) and hands its result back. */
    private IntentForResult photo(TestBGActivity bg) throws Exception {
        bg.findViewById(R.id.test_takephoto_button_layout).performClick();
        // Robolectric only records the started activity, so its intent is taken from the shadow
        // and the camera screen is started by hand, with the surface created so the preview opens.
        IntentForResult forCamera = shadowOf(bg).getNextStartedActivityForResult();
        CameraActivity cam = start(CameraActivity.class, forCamera.intent);
        surfaceCreated(cam.findViewById(R.id.camera_surface));
        Camera camera = ReflectionHelpers.getField(cam, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame built from stem.png at the preview size becomes the picture the camera
        // sees.
        shadowOf(camera).invokePreviewCallback(TestSupport.cameraFrame(Servers.backend().archive("9001").media.get("stem.png"), size.width, size.height));
        cam.findViewById(R.id.camera_take_button).performClick();
        // Idling runs the work the capture posted to the main thread before the photo is
        // confirmed.
        ShadowLooper.idleMainLooper();
        cam.findViewById(R.id.camera_confirm_button).performClick();
        // The camera's result code and intent are handed back to the exam screen as its activity
        // result, and idling lets it store and show the photo.
        shadowOf(bg).receiveResult(forCamera.intent, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        ShadowLooper.idleMainLooper();
        return forCamera;
    }

    private static int shownPhotos(TestBGActivity bg, int layout) {
        ViewGroup slots = bg.findViewById(layout);
        // Waits for the placeholder text to go, then counts only the visible direct children of
        // the photo layout.
        TestSupport.waitFor(() -> bg.findViewById(R.id.select_pic_answer_text_layout).getVisibility() == View.GONE);
        return find(slots, v -> v.getParent() == slots && v.getVisibility() == View.VISIBLE).size();
    }

    @Test
    public void soundRhythm60() {
        TestBGActivity bg = open(5);
        TextView start = answers(bg).findViewById(R.id.test_button);
        start.performClick();
        // Answering starts once the button reads "停止答题". Two taps then leave three comma-separated
        // fields in the stored answer and an answer count of "2".
        TestSupport.waitFor(() -> "停止答题".contentEquals(start.getText()));
        ShadowLooper.idleMainLooper();
        View drum = bg.findViewById(R.id.sound_rhythm_drum_button);
        tap(drum);
        tap(drum);
        assertEquals(3, row(5).getAnswers().split(",").length);
        assertEquals("2", row(5).getAnswerCount());
        // Advancing the main clock by 5 s ends the answering time and puts the button back to
        // "开始答题".
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("开始答题", start.getText().toString());
        bg = open(5);
        assertEquals("已答题", ((TextView) bg.findViewById(R.id.rhythm_answer_status_text)).getText().toString());
    }

    @Test
    public void sing30() throws Exception {
        String take = sing(open(6));
        StatusModel saved = row(6);
        // startTime holds the take's file name, and status "0" marks the take as queued.
        assertEquals(take, saved.getStartTime());
        assertEquals("0", saved.getStatus());
        assertEquals("1", saved.getAnswerCount());
        TestBGActivity bg = open(6);
        assertEquals("已录音", ((TextView) bg.findViewById(R.id.rhythm_record_status_text)).getText().toString());
        assertEquals(View.VISIBLE, bg.findViewById(R.id.rhythm_record_play_button).getVisibility());
    }

    @Test
    public void rhythmSing61StopsAfterItsTakes() throws Exception {
        TestBGActivity bg = open(7);
        sing(bg);
        String last = sing(bg);
        assertEquals(last, row(7).getStartTime());
        // After two takes the count is "0", a third attempt is refused with a toast, and the
        // reopened screen shows 2/2.
        assertEquals("0", row(7).getAnswerCount());
        bg.findViewById(R.id.rhythm_record_button).performClick();
        assertEquals("该题答题次数已达上限", ShadowToast.getTextOfLatestToast());
        bg = open(7);
        assertEquals("最大支持录制 2/2 次", ((TextView) bg.findViewById(R.id.rhythm_record_count_text)).getText().toString());
    }

    @Test
    public void writingPhoto20() throws Exception {
        photo(open(8));
        StatusModel saved = row(8);
        assertTrue(saved.getStartTime(), saved.getStartTime().matches("\\d+\\.jpg"));
        assertTrue(new File(URLUtils.SAVEPATH + "9001/" + saved.getStartTime()).length() > 0);
        assertEquals("0", saved.getStatus());
        assertEquals(1, shownPhotos(open(8), R.id.exam_pic_layout));
    }

    @Test
    public void drawingPhoto70WithMaskTakesOnePhoto() throws Exception {
        TestBGActivity bg = open(9);
        IntentForResult camera = photo(bg);
        // The drawing question starts the camera with request code 1001 and a mask image from the
        // paper's folder, and a second photo is then refused.
        assertEquals(1001, camera.requestCode);
        assertEquals(URLUtils.SAVEPATH + "9001/mask.png", camera.intent.getStringExtra("maskUrl"));
        assertEquals("MASK", String.valueOf(camera.intent.getSerializableExtra("MongolianLayerType")));
        bg.findViewById(R.id.test_takephoto_button_layout).performClick();
        assertEquals("超过最大支持拍照数", ShadowToast.getTextOfLatestToast());
        assertTrue(row(9).getStartTime().matches("\\d+\\.jpg"));
        assertEquals(1, shownPhotos(open(9), R.id.exam_pic_single_layout));
    }

    /** recordStyle "1": a 3-2-1 countdown starts the recording; "结束录制" keeps the take. */
    @Test
    public void video40() throws Exception {
        TestBGActivity bg = open(10);
        bg.findViewById(R.id.test_record_button_layout).performClick();
        IntentForResult forRecord = shadowOf(bg).getNextStartedActivityForResult();
        assertEquals(9090, forRecord.requestCode);
        RecordActivity record = recorder(forRecord.intent);
        // Waits for recording to begin after the countdown. The stop button and the dialog's agree
        // button then keep the take as an .mp4 with count "2".
        TestSupport.waitFor(() -> ReflectionHelpers.<Boolean>getField(record, "isRecord"));
        record.findViewById(R.id.record_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        StatusModel saved = row(10);
        assertTrue(saved.getStartTime(), saved.getStartTime().matches("\\d+\\.mp4"));
        assertEquals("0", saved.getStatus());
        assertEquals("2", saved.getAnswerCount());
        // Returning from the recorder with result 0 and no data still lists the one saved take.
        shadowOf(bg).receiveResult(forRecord.intent, 0, null);
        assertEquals(1, ((ListView) bg.findViewById(R.id.select_list)).getAdapter().getCount());
        bg = open(10);
        assertEquals(1, ((ListView) bg.findViewById(R.id.select_list)).getAdapter().getCount());
        assertEquals("最大支持录制 1/3视频", ((TextView) bg.findViewById(R.id.exam_answer_count_text)).getText().toString());
    }
}
