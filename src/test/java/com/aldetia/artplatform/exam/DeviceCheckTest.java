/*
 * Robolectric tests of the device-check dialog opened from BeginExamActivity. Before each test the
 * stub servers start, the candidate logs in and the download service is registered for binding.
 * record() chooses the exam, opens the dialog and steps its one test_button through start, record
 * and stop, then checks that an .mp3 was written. recordAndHear() also answers that sound was
 * heard and waits for the backend to log that step. The dialog field is set by record(), so next()
 * and the dialog checks work only after it has run.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.DownloadBackgroundService;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The device check of the pre-exam hub (record, play back, memory). */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {

    /**
     * Set by record() to the latest dialog; read by next() and by each test.
     */
    private Dialog dialog;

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

    /** Opens the check and goes through recording and playback, answering "有声音". */
    private BeginExamActivity recordAndHear(JsonObject signUp) {
        BeginExamActivity begin = record(signUp);
        // button_two gives the heard-sound answer; the backend logs it as step -1 with that text
        // in opInfo.
        dialog.findViewById(R.id.button_two).performClick();
        // The step report is sent asynchronously, so the test polls the backend stub.
        TestSupport.waitFor(() -> Servers.backend().steps().stream().anyMatch(s ->
                s.get("stepId").getAsInt() == -1 && "有声音".equals(s.get("opInfo").getAsString())));
        return begin;
    }

    /** Opens the check and goes through recording up to playback. */
    private BeginExamActivity record(JsonObject signUp) {
        TestSupport.chooseExam(signUp, "exam");
        BeginExamActivity begin = Robolectric.buildActivity(BeginExamActivity.class).setup().get();
        begin.findViewById(R.id.device_testing_button).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Every stage uses the same button, so its label is asserted before each click to be sure
        // which stage the click advances.
        assertEquals("开始检测", next().getText().toString());
        next().performClick();
        assertEquals("开始录音", next().getText().toString());
        next().performClick();
        assertEquals("停止录音", next().getText().toString());
        next().performClick();
        // Recording must leave at least one .mp3 file under SAVEPATH.
        assertTrue(new File(URLUtils.SAVEPATH).list((dir, name) -> name.endsWith(".mp3")).length > 0);
        return begin;
    }

    private TextView next() {
        return dialog.findViewById(R.id.test_button);
    }

    @Test
    public void checkWithEnoughMemoryMarksTheDeviceDone() {
        BeginExamActivity begin = recordAndHear(Servers.backend().signUp("30001"));
        assertEquals("检测完成", ((TextView) dialog.findViewById(R.id.device_title_text)).getText().toString());
        next().performClick();
        assertFalse(dialog.isShowing());
        assertEquals("已完成", ((TextView) begin.findViewById(R.id.device_testing_button)).getText().toString());
    }

    @Test
    public void tooLittleMemoryIsReportedAndNotMarkedDone() {
        JsonObject signUp = Servers.backend().signUp("30001");
        // A memoryNum far above the free space forces the memory check to fail.
        signUp.addProperty("memoryNum", 100000);
        BeginExamActivity begin = recordAndHear(signUp);
        // The required memory is shown as a decimal GB figure, so 100000 appears as "100000.0GB".
        assertEquals("本次考试内存需：100000.0GB", ((TextView) dialog.findViewById(R.id.device_status_text)).getText().toString());
        next().performClick();
        assertTrue(((TextView) dialog.findViewById(R.id.device_status_text)).getText().toString().contains("小于\n本次考试要求"));
        TestSupport.waitFor(() -> Servers.backend().steps().stream().anyMatch(s ->
                s.get("stepId").getAsInt() == -2 && s.get("opInfo").getAsString().startsWith("未通过")));
        next().performClick();
        assertFalse(dialog.isShowing());
        // A failed check leaves the hub button at "去检测" instead of "已完成".
        assertEquals("去检测", ((TextView) begin.findViewById(R.id.device_testing_button)).getText().toString());
    }

    @Test
    public void noSoundThenRetryShowsTheRecordingInstructionsAgain() {
        record(Servers.backend().signUp("30001"));
        // button_one is the no-sound answer, after which the button offers a retry.
        dialog.findViewById(R.id.button_one).performClick();
        assertEquals("再测一次", next().getText().toString());
        next().performClick();
        assertEquals("开始录音", next().getText().toString());
        // Retrying goes back to the recording stage and shows the instructions text again.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.device_content_text).getVisibility());
    }
}
