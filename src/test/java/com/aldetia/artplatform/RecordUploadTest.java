/*
 * Runs the video upload paths against the stub servers, with a bound MyService, user 1001 logged
 * in, and camera, audio, media and notification permissions granted. Recorded videos pass from the
 * web page through UploadRecordActivity and MainRecordActivity. Each result is handed back by hand
 * with receiveResult, because Robolectric starts no activities. The tests check the object store's
 * key and bytes, the page's JavaScript callback, a failure text after the token expires, and an
 * album pick whose progress and URL reach the page.
 */
package com.aldetia.artplatform;

import static com.aldetia.artplatform.TestSupport.js;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldetia.artplatform.ui.home.MainRecordActivity;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.usercenter.UploadRecordActivity;
import com.aldetia.artplatform.ui.usercenter.UserCenterWebActivity;
import com.aldetia.artplatform.ui.utils.MyService;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** A web page's video (recorded, or picked from the album) goes to the object store with the backend's STS credentials, and the page gets its URL. */
@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {
    private MyService service;

    @Before
    public void setUp() {
        TestSupport.startServers();
        service = TestSupport.serveBinding(MyService.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        TestSupport.login("110101199001011234", "Art123456");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * setClass makes the intent target the given activity, whether it is a captured intent or an
     * empty one.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static byte[] video(int kib) {
        // Gives kib KiB of the byte 3; for example video(1536) gives 1,572,864 bytes.
        byte[] content = new byte[kib * 1024];
        Arrays.fill(content, (byte) 3);
        return content;
    }

    @Test
    public void recordedVideoGoesToObjectStoreAndItsUrlToThePage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserCenterWebActivity page = open(UserCenterWebActivity.class, new Intent().putExtra("title", "我的信息").putExtra("url", URLUtils.INFO_SY));
        js(page, "onStartRecordVideo", "{}");
        IntentForResult forUpload = shadowOf(page).getNextStartedActivityForResult();
        // Left with the system Back key, the upload screen brings nothing back and the page stays.
        UploadRecordActivity left = open(UploadRecordActivity.class, forUpload.intent);
        // Whatever result Back leaves is handed to the page, which must stay open and accept a
        // second request.
        left.onBackPressed();
        shadowOf(page).receiveResult(forUpload.intent, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
        assertFalse(page.isFinishing());
        js(page, "onStartRecordVideo", "{}");
        forUpload = shadowOf(page).getNextStartedActivityForResult();
        UploadRecordActivity upload = open(UploadRecordActivity.class, forUpload.intent);

        upload.findViewById(R.id.record_button).performClick();
        IntentForResult forRecord = shadowOf(upload).getNextStartedActivityForResult();
        // Built from the intent UploadRecordActivity started for a result, so the recorder's
        // result can be handed back to that request.
        MainRecordActivity recorder = Robolectric.buildActivity(MainRecordActivity.class, forRecord.intent).setup().get();
        recorder.findViewById(R.id.record_button).performClick();
        ShadowLooper.idleMainLooper();
        // The second click stops the take; the dialog's agree button then leads to the result
        // intent read next.
        recorder.findViewById(R.id.record_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        Uri recorded = shadowOf(recorder).getResultIntent().getData();
        // What the camera would have written to the recorder's output file (2 parts of 1 MiB).
        byte[] content = video(1536);
        // The recorder's result URI names a file path, which the test fills itself.
        Files.write(new File(recorded.getPath()).toPath(), content);
        shadowOf(upload).receiveResult(forRecord.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        // The object key is app/, then user id 1001, then the recorded file's own name.
        String key = "app/1001/" + recorded.getLastPathSegment();
        TextView done = upload.findViewById(R.id.upload_progress_text);
        TestSupport.waitFor(() -> "上传完成,请点击左上角返回按钮".equals(done.getText().toString()));
        TestSupport.waitFor(() -> Servers.objectStore().keys().contains(key));
        assertArrayEquals(content, Servers.objectStore().object(key));
        // The screen's back button sets the result that the page receives next.
        upload.backBtnClicked(null);
        shadowOf(page).receiveResult(forUpload.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        // The page gets the stored URL through a javascript: URL that calls getRecordVideoData.
        assertEquals("javascript:getRecordVideoData('" + Servers.OSS_URL + "/artplatform/" + key + "')",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void uploadRefusedByTheServerIsShownAsFailed() throws Exception {
        // An empty intent opens the screen with no page behind it; open still sets the class.
        UploadRecordActivity upload = open(UploadRecordActivity.class, new Intent());
        upload.findViewById(R.id.record_button).performClick();
        IntentForResult forRecord = shadowOf(upload).getNextStartedActivityForResult();
        File recorded = new File(upload.getCacheDir(), "take.mp4");
        Files.write(recorded.toPath(), video(8));
        // The token expires before the video is handed over, so the upload is made with a login
        // the backend no longer accepts.
        Servers.backend().expireToken(Tools.getLoginUser(upload).getToken());
        shadowOf(upload).receiveResult(forRecord.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        TextView text = upload.findViewById(R.id.upload_progress_text);
        TestSupport.waitFor(() -> "上传失败,请重新录制".equals(text.getText().toString()));
    }

    @Test
    public void albumVideoIsUploadedReadableAndReportedToThePage() throws Exception {
        MainWebActivity page = open(MainWebActivity.class, new Intent().putExtra("url", URLUtils.INFO_SY));
        js(page, "h5GetAlbumVideo", "{}");
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        // The album picker is started with request code 3000, and its result goes back under the
        // same intent.
        assertEquals(3000, pick.requestCode);
        File picked = new File(page.getCacheDir(), "picked.mp4");
        Files.write(picked.toPath(), video(200));
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        WebView web = page.findViewById(R.id.webview);
        // Progress reaches the page as evaluated JavaScript; the wait ends when that JavaScript
        // contains a progress of 100.
        TestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"progress\":100"));
        // Takes the first key, so this relies on this upload being the only object in the store.
        String key = Servers.objectStore().keys().get(0);
        assertTrue(key, key.startsWith("app/1001/upload_video_"));
        String ossUrl = Servers.OSS_URL + "/artplatform/" + key;
        // The check expects every slash of the URL escaped as \/ inside the evaluated JavaScript.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(ossUrl.replace("/", "\\/")));
        // The page shows the video from its public address.
        assertEquals(200, ((HttpURLConnection) new URL(ossUrl).openConnection()).getResponseCode());
        js(page, "userLeaveH5Status", "{}");
    }
}
