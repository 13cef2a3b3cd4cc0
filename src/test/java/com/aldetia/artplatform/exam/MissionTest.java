/*
 * Walks the pre-exam tasks from the hub (BeginExamActivity) through the task list
 * (MissionListActivity) to MissionActivity, which shows one step at a time. The four steps are a
 * web page whose answer returns through the "android" JavaScript bridge, a camera preview, a
 * downloaded PDF behind a timed button, and face verification. The main test checks that finished
 * steps are written to 9001_steps.txt and sent to the backend. It also checks that reopening
 * restores the web answer and that the hub then labels the task done. The other tests start
 * MissionActivity directly with a reduced task, or point the task list at an unreachable URL, to
 * check how failed downloads and uploads are handled.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.DownloadBackgroundService;
import com.aldetia.artplatform.ui.exam.MissionActivity;
import com.aldetia.artplatform.ui.exam.MissionListActivity;
import com.aldetia.artplatform.ui.exam.MissionWebView;
import com.aldetia.artplatform.ui.model.StepModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The pre-exam tasks of the hub, with their web, camera, PDF and face steps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.YuvJpeg.class)
public class MissionTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
        TestSupport.login("110101199001011234", "Art123456");
        // Registered before any activity binds to DownloadBackgroundService, which the PDF step
        // downloads through.
        TestSupport.serveBinding(DownloadBackgroundService.class);
        TestSupport.chooseExam(Servers.backend().signUp("30001"), "exam");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /**
     * Fires surfaceCreated by hand on a copy of the fake holder's callbacks, so that a callback
     * changing the list cannot break the loop.
     */
    private static void surfaceCreated(SurfaceView view) {
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
    }

    /**
     * Counts a container's children, which tells which step's views are on screen.
     */
    private static int children(MissionActivity a, int id) {
        return ((ViewGroup) a.findViewById(id)).getChildCount();
    }

    @Test
    public void everyStepOfTheTaskIsDoneAndRecorded() throws Exception {
        ActivityController<BeginExamActivity> hub = Robolectric.buildActivity(BeginExamActivity.class).setup();
        hub.get().findViewById(R.id.mission_button).performClick();
        Intent toList = shadowOf(hub.get()).getNextStartedActivity();
        ActivityController<MissionListActivity> tasks = Robolectric.buildActivity(MissionListActivity.class, toList).setup();
        ListView list = tasks.get().findViewById(R.id.mission_list);
        // The list loads asynchronously and must end with exactly one task.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicking a freshly built row view starts MissionActivity for that task.
        list.getAdapter().getView(0, null, list).performClick();
        MissionActivity mission = Robolectric.buildActivity(MissionActivity.class, shadowOf(tasks.get()).getNextStartedActivity()).setup().get();

        // web step: the page's "next" button hands its answer to the bridge
        WebView web = mission.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The first step's URL must carry question 1, ticket T30001, paper 9001 and sign-up 30001.
        assertTrue(url, url.startsWith(URLUtils.UTIL_BASE_URL + "h5/notice?questionId=1&ticketNum=T30001&paperId=9001&userSignId=30001"));
        // The page is fetched over HTTP and its android.toNext('...') argument is extracted, so
        // the bridge receives exactly what the page would pass. &quot; entities are turned back
        // into double quotes to restore the JSON.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        Matcher next = Pattern.compile("android\\.toNext\\('(.*?)'\\)").matcher(page);
        assertTrue(next.find());
        ((MissionWebView) shadowOf(web).getJavascriptInterface("android")).toNext(next.group(1).replace("&quot;", "\""));
        // surfaceView1 appears once the web step has handed over to the camera step.
        TestSupport.waitFor(() -> mission.findViewById(R.id.surfaceView1) != null);

        // camera step
        assertEquals(0, children(mission, R.id.mission_btn_layout));
        surfaceCreated(mission.findViewById(R.id.surfaceView1));
        // The camera held by missionCameraView must be previewing once its surface exists.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(ReflectionHelpers.getField(mission, "missionCameraView"), "camera")).isPreviewing());
        assertEquals("我已调整好摄像头位置", ((TextView) mission.findViewById(R.id.test_button)).getText().toString());
        mission.findViewById(R.id.test_button).performClick();

        // PDF step: downloaded, then the button unlocks after readSec
        assertEquals(1, children(mission, R.id.mission_layout));
        // The button stays disabled until the PDF has been saved and its read time has passed.
        TestSupport.waitFor(() -> mission.findViewById(R.id.test_button).isEnabled());
        assertTrue(Tools.fileIsExists(URLUtils.SAVEPATH + "/promise.pdf"));
        mission.findViewById(R.id.test_button).performClick();

        // face step: the camera shows the candidate's own face
        assertEquals(1, children(mission, R.id.mission_layout));
        surfaceCreated(mission.findViewById(R.id.surfaceView));
        TextView status = mission.findViewById(R.id.face_status_text);
        TestSupport.waitFor(() -> "正在验证...".contentEquals(status.getText()));
        // The face view's mCamera is found through missionFaceDetectorView. Frames of image 1001
        // are sent on every poll until MissionActivity finishes after the face step.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(mission, "missionFaceDetectorView"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = TestSupport.cameraFrame(Servers.backend().headImage("1001"), size.width, size.height);
        TestSupport.waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return mission.isFinishing();
        });

        // The steps file is a JSON object keyed by step id. A TreeSet sorts the keys, so the
        // comparison with [1, 2, 3, 4] does not depend on key order. Step 1's selectCode must be
        // the "1" the page sent.
        JsonObject done = JsonParser.parseString(Tools.ReadTxtFile(URLUtils.SAVEPATH + "/9001_steps.txt")).getAsJsonObject();
        assertEquals("[1, 2, 3, 4]", new TreeSet<>(done.keySet()).toString());
        assertEquals("1", done.getAsJsonObject("1").get("selectCode").getAsString());
        // The backend receives the four step records asynchronously.
        TestSupport.waitFor(() -> Servers.backend().steps().size() == 4);
        // opened again, the web step gets back what the page answered
        list.getAdapter().getView(0, null, list).performClick();
        MissionActivity again = Robolectric.buildActivity(MissionActivity.class, shadowOf(tasks.get()).getNextStartedActivity()).setup().get();
        // Reopening the task must pass the saved selectCode=1 back into the web step's URL.
        assertTrue(shadowOf((WebView) again.findViewById(R.id.webview)).getLastLoadedUrl().contains("&selectCode=1&"));
        // After a pause and resume, the list's begin_exam_button must be enabled.
        tasks.pause().resume();
        assertTrue(tasks.get().findViewById(R.id.begin_exam_button).isEnabled());
        // After a restart and resume, the hub's task button must show the completed label.
        hub.pause().stop().restart().resume();
        assertEquals("已完成", ((TextView) hub.get().findViewById(R.id.mission_button)).getText().toString());
    }

    @Test
    public void pdfThatCannotBeFetchedClosesItsLoadingDialog() {
        // Takes the first task of paper 9001's step file and keeps only its step at index 2, the
        // PDF step. It points that step at loopback port 1, where the connection is expected to
        // fail.
        JsonObject task = Servers.backend().stepFile("9001").getAsJsonArray("examBeginList").get(0).getAsJsonObject();
        JsonObject pdf = task.getAsJsonArray("stepList").get(2).getAsJsonObject();
        pdf.addProperty("stepMsg", "http://127.0.0.1:1/promise.pdf");
        JsonArray steps = new JsonArray();
        steps.add(pdf);
        task.add("stepList", steps);
        // The task goes to MissionActivity directly in the "list" extra, skipping the hub and the
        // list.
        Robolectric.buildActivity(MissionActivity.class, new Intent(RuntimeEnvironment.getApplication(), MissionActivity.class)
                .putExtra("list", new Gson().fromJson(task, StepModel.examBeginListModel.class))).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog shown at start must close, and the failure toast must appear.
        TestSupport.waitFor(() -> !loading.isShowing() && "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pdfThatTheServerRefusesIsReportedAndNotKept() {
        JsonObject task = Servers.backend().stepFile("9001").getAsJsonArray("examBeginList").get(0).getAsJsonObject();
        JsonObject pdf = task.getAsJsonArray("stepList").get(2).getAsJsonObject();
        // This URL reaches the test backend but names a file it refuses, so the failure comes from
        // the server's answer, not from the connection.
        pdf.addProperty("stepMsg", URLUtils.UTIL_BASE_URL + "files/gone.pdf");
        JsonArray steps = new JsonArray();
        steps.add(pdf);
        task.add("stepList", steps);
        Robolectric.buildActivity(MissionActivity.class, new Intent(RuntimeEnvironment.getApplication(), MissionActivity.class)
                .putExtra("list", new Gson().fromJson(task, StepModel.examBeginListModel.class))).setup();
        TestSupport.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // A refused download must leave no gone.pdf in SAVEPATH.
        assertFalse(Tools.fileIsExists(URLUtils.SAVEPATH + "/gone.pdf"));
    }

    @Test
    public void webStepMovesOnWhenItsPictureCannotGetUploadCredentials() {
        Robolectric.buildActivity(BeginExamActivity.class).setup();
        JsonObject task = Servers.backend().stepFile("9001").getAsJsonArray("examBeginList").get(0).getAsJsonObject();
        MissionActivity mission = Robolectric.buildActivity(MissionActivity.class, new Intent(RuntimeEnvironment.getApplication(), MissionActivity.class)
                .putExtra("list", new Gson().fromJson(task, StepModel.examBeginListModel.class))).setup().get();
        // Expiring the logged-in user's token on the backend makes the picture's upload-credential
        // request fail.
        Servers.backend().expireToken(Tools.getLoginUser(mission).getToken());
        // A 4x4 PNG, base64-encoded as a data URL, becomes the img field of the answer the bridge
        // receives.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String img = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        WebView web = mission.findViewById(R.id.webview);
        ((MissionWebView) shadowOf(web).getJavascriptInterface("android")).toNext("{\"selectCode\":\"1\",\"img\":\"" + img + "\"}");
        // The step must still advance to the camera step and save selectCode 1, despite the failed
        // upload.
        TestSupport.waitFor(() -> mission.findViewById(R.id.surfaceView1) != null);
        JsonObject done = JsonParser.parseString(Tools.ReadTxtFile(URLUtils.SAVEPATH + "/9001_steps.txt")).getAsJsonObject();
        assertEquals("1", done.getAsJsonObject("1").get("selectCode").getAsString());
    }

    @Test
    public void taskListThatCannotBeFetchedClosesItsLoadingDialog() {
        JsonObject signUp = Servers.backend().signUp("30001");
        // The sign-up's stepJson points the task list at loopback port 1 while keeping step ids 1
        // to 4.
        signUp.addProperty("stepJson", "{\"url\":\"http://127.0.0.1:1/9001_steps\",\"examBeginStepIds\":\"1,2,3,4\"}");
        TestSupport.chooseExam(signUp, "exam");
        BeginExamActivity hub = Robolectric.buildActivity(BeginExamActivity.class).setup().get();
        hub.findViewById(R.id.mission_button).performClick();
        Robolectric.buildActivity(MissionListActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        // The same failure handling as the PDF case: the loading dialog closes and the failure
        // toast appears.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !loading.isShowing() && "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
