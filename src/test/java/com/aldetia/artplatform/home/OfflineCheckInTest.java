/*
 * Runs offline check-in from the bottom-navigation tab through entering an ID and face
 * verification to confirming the admission card. @Before registers one front-facing camera and
 * grants CAMERA before any activity is built; native graphics mode and the YuvJpeg shadow are
 * active for the camera frame work. The test creates the surface by hand so the face screen opens
 * its camera. It then feeds a preview frame built from the backend's head image until the vision
 * server receives a request. next() joins the steps: it waits for each started activity, checks
 * its class and builds it from the same intent.
 */
package com.aldetia.artplatform.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.offline.checkin.CheckInAdmissionCardActivity;
import com.aldetia.artplatform.ui.offline.checkin.CheckInFaceDetectorActivity;
import com.aldetia.artplatform.ui.offline.checkin.CheckInInputActivity;
import com.aldetia.stubs.Servers;
import com.google.android.material.bottomnavigation.BottomNavigationView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The offline check-in tab: ID entered, the candidate's face checked by the vision stand-in, the card confirmed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.YuvJpeg.class)
public class OfflineCheckInTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
        // Registers a single front-facing camera at id 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Grants CAMERA to the whole application before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The next screen may start only after background work, so the helper polls with peek,
        // which does not consume the intent, and then takes it with getNextStartedActivity.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void candidateIsCheckedInByFaceAndConfirmsTheCard() throws Exception {
        TestSupport.login("110101199001011234", "Art123456");
        Activity main = TestSupport.startApp().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_offline_checkin);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.offline_check_in_layout).performClick();
        // The ID entered below is the logged-in candidate's.
        Activity input = next(main, CheckInInputActivity.class);
        ((EditText) input.findViewById(R.id.idcard_text)).setText("110101199001011234");
        input.findViewById(R.id.check_in_button).performClick();

        CheckInFaceDetectorActivity face = next(input, CheckInFaceDetectorActivity.class);
        // The ID check selects exam 30002 as the application's current exam.
        assertEquals(30002, MyApplication.getInstance().getMyExam().getId());
        SurfaceView view = face.findViewById(R.id.surfaceView);
        // The callbacks are copied before the loop, so a callback added or removed inside
        // surfaceCreated cannot disturb the iteration.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
        // Waits for the status "正在验证...", shown once the face screen is ready to check frames.
        TestSupport.waitFor(() -> "正在验证...".contentEquals(((TextView) face.findViewById(R.id.face_status_text)).getText()));
        // Reads the face screen's private camera to learn its preview size.
        Camera camera = ReflectionHelpers.getField(face, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built from head image "1001" at the preview's width and height, so it
        // matches what the camera would deliver.
        byte[] frame = TestSupport.cameraFrame(Servers.backend().headImage("1001"), size.width, size.height);
        // The same frame is fed on every poll until the vision server has recorded a request.
        TestSupport.waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return !Servers.vision().requests().isEmpty();
        });
        // The first vision request goes to the face-match endpoint.
        assertEquals("/api/v1/face/match", Servers.vision().requests().get(0).get("path").getAsString());

        Activity card = next(face, CheckInAdmissionCardActivity.class);
        // After a match the status reads "通过验证" and the admission card screen starts.
        assertEquals("通过验证", ((TextView) face.findViewById(R.id.face_status_text)).getText().toString());
        assertEquals("张三", ((TextView) card.findViewById(R.id.admission_card_name)).getText().toString());
        assertEquals("T30002", ((TextView) card.findViewById(R.id.admission_card_admission_number)).getText().toString());
        card.findViewById(R.id.isme_button).performClick();
        Intent nextCandidate = shadowOf(card).getNextStartedActivity();
        assertEquals(CheckInInputActivity.class.getName(), nextCandidate.getComponent().getClassName());
        // getFlags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextCandidate.getFlags());
        assertTrue(card.isFinishing());
    }
}
