/*
 * Drives the offline record tab without logging in. The test opens the recorder from the tab,
 * creates its surface by hand, and starts recording with the button. It checks the
 * ShadowMediaRecorder's state, sources and output folder, then writes bytes to the output path. A
 * second click followed by the dialog's agree button saves the video. The toast, the button label
 * and the saved-video count are checked afterwards.
 */
package com.aldetia.artplatform.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.offline.recordVideo.OfflineRecordActivity;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The offline record tab opens the recorder, which records a camera video with sound and keeps it on the device. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRecordTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Recording uses both camera and microphone, so both permissions are granted before any
        // activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    @Test
    public void recordTabRecordsAVideoKeptOnTheDevice() throws Exception {
        Activity main = TestSupport.startApp().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_offline_record);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.main_enroll_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OfflineRecordActivity.class.getName(), intent.getComponent().getClassName());
        Activity recorder = Robolectric.buildActivity(OfflineRecordActivity.class, intent).setup().get();
        SurfaceView view = recorder.findViewById(R.id.offline_record_surface);
        // The callback list is copied so that surfaceCreated can change it without breaking the
        // loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
        TextView count = recorder.findViewById(R.id.offline_record_count_text);
        TextView button = recorder.findViewById(R.id.offline_record_button);
        // The count line starts at "已保存 0 个视频" (zero saved videos).
        assertEquals("已保存 0 个视频", count.getText().toString());

        button.performClick();
        // While recording, the same button reads "结束录制" (stop recording).
        assertEquals("结束录制", button.getText().toString());
        // The recorder is a private field of the activity, read by reflection to reach its shadow.
        ShadowMediaRecorder shadow = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "videoRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.VideoSource.CAMERA, shadow.getVideoSource());
        // Sound comes from the camcorder source next to the camera video.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadow.getAudioSource());
        File video = new File(shadow.getOutputPath());
        // The output folder is compared in canonical form, so ".." segments or links in either
        // path do not cause a false mismatch.
        assertEquals(new File(URLUtils.SAVEPATH, "offlineRecord").getCanonicalFile(), video.getParentFile().getCanonicalFile());
        // what the camera writes while recording
        Files.write(video.toPath(), new byte[4096]);

        // Stopping asks for confirmation in a dialog, and only its agree button saves the video.
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        assertEquals("视频已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("开始录制", button.getText().toString());
        // The saved count rises to 1 and the button reads "开始录制" (start recording) again.
        assertEquals("已保存 1 个视频", count.getText().toString());
    }
}
