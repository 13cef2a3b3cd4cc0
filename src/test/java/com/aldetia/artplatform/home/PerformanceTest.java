package com.aldetia.artplatform.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.PostNumberActivity;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.perform.PerformFinishedListActivity;
import com.aldetia.artplatform.ui.perform.PerformListActivity;
import com.aldetia.artplatform.ui.perform.PerformanceActivity;
import com.aldetia.artplatform.ui.perform.PerformanceShareActivity;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.BackendState;
import com.aldetia.stubs.Servers;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 12: the performance hub from its home card, its two lists, entering, the answer upload, the courier number and the video. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /** Opens the hub from its home card, then the list that the given hub button opens. */
    private static Activity list(int button, Class<? extends Activity> type) {
        Activity main = HomeScreen.open();
        Activity hub = open(HomeScreen.tap(main, R.id.corelist_layout, 1), PerformanceActivity.class);
        hub.findViewById(button).performClick();
        return open(shadowOf(hub).getNextStartedActivity(), type);
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View row(Activity list, int id) {
        ListView view = list.findViewById(R.id.my_exam_list);
        TestSupport.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        assertEquals(1, view.getAdapter().getCount());
        assertEquals(id, ((MySignUpListResult.Data.PaperName) view.getAdapter().getItem(0)).getId());
        return view.getAdapter().getView(0, null, view);
    }

    private static TextView button(Activity list, int id, int button) {
        return row(list, id).findViewById(button);
    }

    @Test
    public void openPerformanceIsEntered() {
        Activity list = list(R.id.perform_exam_button, PerformListActivity.class);
        assertEquals("准备考试", button(list, 30401, R.id.exam_status_text).getText().toString());
        TestSupport.waitFor(() -> button(list, 30401, R.id.exam_button).isEnabled());
        button(list, 30401, R.id.exam_button).performClick();
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(BeginExamActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(30401, MyApplication.getInstance().getMyExam().getId());
        assertEquals("performance", Tools.getSelectExamType(list));
        TestSupport.waitFor(() -> Servers.backend().events().stream().anyMatch(e -> "join".equals(e.get("opCode").getAsString())
                && "30401".equals(e.get("userSignId").getAsString())));
    }

    @Test
    public void outsideItsLoginWindowTheButtonStaysGrey() {
        long day = 24 * 3600 * 1000L;
        Servers.backend().setSignUpField("30401", "loginStartTimeVal", BackendState.format(System.currentTimeMillis() + day));
        Servers.backend().setSignUpField("30401", "loginEndTimeVal", BackendState.format(System.currentTimeMillis() + 2 * day));
        Activity list = list(R.id.perform_exam_button, PerformListActivity.class);
        ListView view = list.findViewById(R.id.my_exam_list);
        row(list, 30401);
        boolean[] ticked = {false};
        view.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                ticked[0] = true;
            }
        });
        TestSupport.waitFor(() -> ticked[0]);
        assertFalse(button(list, 30401, R.id.exam_button).isEnabled());
    }

    @Test
    public void answersLeftOnTheDeviceAreReopenedFromThePaper() {
        // what answering left behind for the finished performance
        Tools.insertAnswer(MyApplication.getInstance(), "9002", "1", "1", "30402", "1", "1", "1", "1", "A");
        Activity list = list(R.id.perform_video_layout, PerformFinishedListActivity.class);
        TextView upload = button(list, 30402, R.id.simulate_button);
        assertEquals("上传答卷", upload.getText().toString());
        upload.performClick();
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(NewExamNoSlideSubmitActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        String dir = MyApplication.getInstance().getMyExam().getDir();
        assertTrue(new File(URLUtils.SAVEPATH, dir + "/content.json").isFile());
        assertEquals("展演与考核卷", MyApplication.getInstance().getMyExam().getExamModel().getName());
    }

    @Test
    public void courierNumberOpensForMailedPapers() {
        Servers.backend().setSignUpField("30402", "paperPost", "1");
        Activity list = list(R.id.perform_video_layout, PerformFinishedListActivity.class);
        TextView courier = button(list, 30402, R.id.exam_button);
        assertEquals("上传快递单号", courier.getText().toString());
        courier.performClick();
        Intent post = shadowOf(list).getNextStartedActivity();
        assertEquals(PostNumberActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("30402", post.getStringExtra("userSignId"));
    }

    @Test
    public void finishedVideoIsShownAndDownloadedForExport() throws Exception {
        byte[] video = new byte[300 * 1024];
        Arrays.fill(video, (byte) 5);
        // the answer video the performance uploaded
        Servers.objectStore().putObject("app/demo/performance.mp4", video, true);
        Activity list = list(R.id.perform_video_layout, PerformFinishedListActivity.class);
        TextView view = button(list, 30402, R.id.exam_button);
        assertEquals("查看与分享", view.getText().toString());
        view.performClick();
        Activity share = open(shadowOf(list).getNextStartedActivity(), PerformanceShareActivity.class);
        assertEquals("少儿声乐展演（已完成）", ((TextView) share.findViewById(R.id.share_name_text)).getText().toString());
        PlayerView player = share.findViewById(R.id.videoView);
        TestSupport.waitFor(() -> player.getPlayer() != null);
        share.findViewById(R.id.share_button).performClick();
        File saved = new File(URLUtils.SAVEPATH, "performance.mp4");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.alert_Title_text)).getText().toString().startsWith("正在导出"));
        assertTrue(Arrays.equals(video, Files.readAllBytes(saved.toPath())));
        TestSupport.waitFor(() -> "导出完成".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
