package com.aldetia.artplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldetia.artplatform.ui.home.MainRecordActivity;
import com.aldetia.artplatform.ui.usercenter.UploadRecordActivity;
import com.aldetia.artplatform.ui.usercenter.UserCenterWebActivity;
import com.aldetia.artplatform.ui.utils.MyService;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;

import org.junit.After;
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
import java.nio.file.Files;
import java.util.Arrays;

/** Job 7: a page asks for a video; it is recorded, uploaded with the backend's STS credentials and handed back to the page. */
@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {
    private MyService service;

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void recordedVideoGoesToObjectStoreAndItsUrlToThePage() throws Exception {
        TestSupport.startServers();
        service = TestSupport.serveBinding(MyService.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.login("110101199001011234", "Art123456");
        UserCenterWebActivity page = WebBridgeTest.open(UserCenterWebActivity.class,
                new Intent().putExtra("title", "我的信息").putExtra("url", URLUtils.INFO_SY));
        WebBridgeTest.call(page, "onStartRecordVideo", "{}");
        IntentForResult forUpload = shadowOf(page).getNextStartedActivityForResult();
        UploadRecordActivity upload = WebBridgeTest.open(UploadRecordActivity.class, forUpload.intent);

        upload.findViewById(R.id.record_button).performClick();
        IntentForResult forRecord = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(9090, forRecord.requestCode);
        MainRecordActivity recorder = Robolectric.buildActivity(MainRecordActivity.class, forRecord.intent).setup().get();
        recorder.findViewById(R.id.record_button).performClick();
        ShadowLooper.idleMainLooper();
        recorder.findViewById(R.id.record_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        Uri video = shadowOf(recorder).getResultIntent().getData();
        // What the camera would have written to the recorder's output file.
        byte[] content = new byte[1536 * 1024];
        Arrays.fill(content, (byte) 3);
        Files.write(new File(video.getPath()).toPath(), content);
        shadowOf(upload).receiveResult(forRecord.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        String key = "app/1001/" + video.getLastPathSegment();
        TextView done = upload.findViewById(R.id.upload_progress_text);
        TestSupport.waitFor(() -> "上传完成,请点击左上角返回按钮".equals(done.getText().toString()));
        TestSupport.waitFor(() -> Servers.objectStore().keys().contains(key));
        assertArrayEquals(content, Servers.objectStore().object(key));

        upload.backBtnClicked(null);
        shadowOf(page).receiveResult(forUpload.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        assertEquals("javascript:getRecordVideoData('" + Servers.OSS_URL + "/artplatform/" + key + "')",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
