/*
 * Exercises a bound MyService against the stub servers. One test logs in, expires the token,
 * writes a video and a matching answer row, then waits for three things: the object store holds
 * the bytes, the row turns to status 1 with the stored URL, and the saved token has changed. The
 * other opens a camera step and drives the shadow telephony state from ringing back to idle. It
 * checks that a tip dialog appears and is then dismissed.
 */
package com.aldetia.artplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.utils.MyService;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.camera.CameraActivity;
import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** MyService uploads a recorded answer in the background, renewing an expired login first, and marks the row done; it also watches calls. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadTest {
    private MyService service;

    @After
    public void tearDown() {
        // Null when the test failed before serveBinding returned; the check keeps teardown from
        // hiding that failure behind a NullPointerException.
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void recordedAnswerReachesObjectStoreAfterTokenRefresh() throws Exception {
        TestSupport.startServers();
        service = TestSupport.serveBinding(MyService.class);
        // Logging in goes through a BaseActivity, which binds MyService and starts its 5 s poll.
        TestSupport.login("110101199001011234", "Art123456");
        Context app = RuntimeEnvironment.getApplication();
        // Kept so the final assertion can prove the service replaced this token rather than
        // reusing it.
        String token = Tools.getLoginUser(app).getToken();
        Servers.backend().expireToken(token);

        File video = new File(URLUtils.SAVEPATH + "/9001/1700000000000.mp4");
        video.getParentFile().mkdirs();
        // 307,200 bytes all set to 5; assertArrayEquals then compares the stored object byte for
        // byte, so a truncated or altered upload fails.
        byte[] content = new byte[300 * 1024];
        Arrays.fill(content, (byte) 5);
        Files.write(video.toPath(), content);
        // As the record-video question saves its answer.
        Tools.insertModelType40(app, "9001", "1", "2", "30001", "301", "1", "40", "1700000000000.mp4",
                "1700000060000", "-1", "9001", "1700000000000.mp4");

        // Built as app/, then exam id 9001, then question id 30001 (the fourth insert argument),
        // then the file name written above.
        String key = "app/9001/30001/1700000000000.mp4";
        TestSupport.waitFor(() -> Servers.objectStore().keys().contains(key));
        assertArrayEquals(content, Servers.objectStore().object(key));
        TestSupport.waitFor(() -> "1".equals(row(app).getStatus()));
        // The answer column holds the object URL under the artplatform path, followed by a
        // trailing comma.
        assertEquals(Servers.OSS_URL + "/artplatform/" + key + ",", row(app).getAnswers());
        assertNotEquals(token, Tools.getLoginUser(app).getToken());
    }

    @Test
    public void incomingCallDuringAnExamPhotoShowsTheCheatingDialog() {
        TestSupport.startServers();
        service = TestSupport.serveBinding(MyService.class);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        // A camera step of the exam is open; its BaseActivity binds MyService, which starts listening to calls.
        Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class).putExtra("cameraType", "1")
                .putExtra("MongolianLayerType", CameraActivity.MongolianLayerType.RENLIAN)).setup();
        // Runs posted main-thread work so the activity's binding to the service is done before the
        // call state changes.
        ShadowLooper.idleMainLooper();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Delivers the ringing state on the main looper before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("考试测验中禁止通话，请尽快挂断来电后继续进行考试。", ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        // Returning to idle must dismiss the same dialog instance that held the tip.
        assertFalse(dialog.isShowing());
    }

    private static StatusModel row(Context app) {
        // get(0) throws IndexOutOfBoundsException if no row matches exam 9001, question 30001 and
        // 301, so a missing insert fails at once.
        return Tools.selectWithExamIdQusetionId(app, "9001", "30001", "301").get(0);
    }
}
