/*
 * Runs the face-verification activity end to end. setUp starts the servers, logs in, picks sign-up
 * 30001, and registers a front camera with CAMERA granted, so the activity has a camera to open.
 * showFace sends a converted picture through the shadow camera's preview callback until the vision
 * server logs a request, then checks that request. The two tests differ only in the head image
 * shown. Image 1001 must pass, start TestBGActivity and log a "start" event. Image 1002 must score
 * below 0.9 and start nothing.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.exam.FaceDetectorActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The face check before the exam, against the vision stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.YuvJpeg.class)
public class FaceDetectorTest {

    private FaceDetectorActivity face;

    @Before
    public void setUp() {
        TestSupport.startServers();
        TestSupport.login("110101199001011234", "Art123456");
        TestSupport.chooseExam(Servers.backend().signUp("30001"), "exam");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing so a camera lookup for the front camera finds one.
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /** Shows the camera the given picture once the screen asks the candidate to hold still; returns the vision reply. */
    private JsonObject showFace(byte[] picture) throws Exception {
        face = Robolectric.buildActivity(FaceDetectorActivity.class).setup().get();
        SurfaceView view = face.findViewById(R.id.surfaceView);
        // The fake holder's callbacks are fired by hand so the activity gets its surface and can
        // open the camera. They are iterated over a copy so that a callback changing the list
        // cannot break the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
        TextView status = face.findViewById(R.id.face_status_text);
        // Frames are only sent once the verifying status text is shown.
        TestSupport.waitFor(() -> "正在验证...".contentEquals(status.getText()));
        // mCamera is read by reflection. Its preview size sets the width and height of the built
        // frame, so the frame matches the preview the activity configured.
        Camera camera = ReflectionHelpers.getField(face, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = TestSupport.cameraFrame(picture, size.width, size.height);
        // The same frame is pushed on every poll until the vision server has logged any request.
        // The test therefore does not depend on which frame the activity chooses to send.
        TestSupport.waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return !Servers.vision().requests().isEmpty();
        });
        List<JsonObject> requests = Servers.vision().requests();
        // Only the first request is checked. It must be a face match whose info.personId is 30001,
        // the sign-up chosen in setUp.
        assertEquals("/api/v1/face/match", requests.get(0).get("path").getAsString());
        assertEquals("30001", requests.get(0).getAsJsonObject("body").getAsJsonObject("info").get("personId").getAsString());
        return requests.get(0);
    }

    @Test
    public void ownFacePassesAndOpensTheExam() throws Exception {
        showFace(Servers.backend().headImage("1001"));
        // A started activity shows the match passed. It must be TestBGActivity, and the status
        // text must show the passed label.
        TestSupport.waitFor(() -> shadowOf(face).peekNextStartedActivity() != null);
        assertEquals(TestBGActivity.class.getName(), shadowOf(face).getNextStartedActivity().getComponent().getClassName());
        assertEquals("通过验证", ((TextView) face.findViewById(R.id.face_status_text)).getText().toString());
        // The backend must also have logged an event whose opCode is "start".
        assertTrue(Servers.backend().events().stream().anyMatch(e -> "start".equals(e.get("opCode").getAsString())));
    }

    @Test
    public void anotherFaceFails() throws Exception {
        JsonObject reply = showFace(Servers.backend().headImage("1002"));
        // The whole reply is the assertion message, so a failing confidence value is printed with
        // it.
        assertTrue(reply.toString(), reply.get("confidence").getAsDouble() < 0.9);
        TestSupport.waitFor(() -> "未通过验证".contentEquals(((TextView) face.findViewById(R.id.face_status_text)).getText()));
        // After the failed label appears, no activity may have been started.
        assertNull(shadowOf(face).getNextStartedActivity());
    }
}
