/*
 * Drives the performance hub end to end under Robolectric, against stub servers that setUp starts
 * and tearDown stops around every test. Each test reaches the hub by tapping the home screen's
 * core list. list opens one of the hub's lists and requires it to show exactly one given sign-up,
 * and button builds that row's view to reach one of its controls. open and started follow the
 * intents each screen launches. Backend fields are edited before a screen opens, so the lists load
 * the altered sign-up, and the web pages are driven by calling their JavaScript bridge methods
 * through js.
 */
package com.aldetia.artplatform.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.webkit.WebView;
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
import com.aldetia.artplatform.ui.perform.PerformWebActivity;
import com.aldetia.artplatform.ui.perform.PerformanceActivity;
import com.aldetia.artplatform.ui.perform.PerformanceShareActivity;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.BackendState;
import com.aldetia.stubs.Servers;
import com.google.android.exoplayer2.ui.PlayerView;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The performance hub from its home card, its lists, entering, answers re-opened, courier number, video, sign-up pages. */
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

    private static Activity hub() {
        // Taps index 1 of the home screen's core list; open then asserts that the tap launched
        // PerformanceActivity before it builds that screen.
        return open(HomeScreen.tap(HomeScreen.open(), R.id.corelist_layout, 1), PerformanceActivity.class);
    }

    /** The list the hub button opens, once it shows its one row (the given sign-up). */
    private static Activity list(int button, Class<? extends Activity> type, int id) {
        Activity hub = hub();
        hub.findViewById(button).performClick();
        // The click only records an intent on the hub's shadow; open checks that the intent names
        // the expected list type and builds that screen.
        Activity list = open(shadowOf(hub).getNextStartedActivity(), type);
        ListView rows = list.findViewById(R.id.my_exam_list);
        // The adapter is set and filled only once the list's data arrives, so the count and id
        // checks wait for it; exactly one row, with the given id, is accepted.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(id, ((MySignUpListResult.Data.PaperName) rows.getAdapter().getItem(0)).getId());
        return list;
    }

    private static TextView button(Activity list, int button) {
        ListView rows = list.findViewById(R.id.my_exam_list);
        // Builds a fresh view for row 0 on each call, so its text and enabled state come from the
        // adapter's data at that moment rather than from an earlier view.
        return rows.getAdapter().getView(0, null, rows).findViewById(button);
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        // buildActivity would build the given type whatever the intent names, so this check is
        // what proves the tap started the expected screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the returned screen has its
        // views inflated and its start-up callbacks already run.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String started(Activity from) {
        // peek waits without consuming the intent; get then removes it, so a later call sees the
        // following start.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void openPerformanceIsEntered() {
        Activity list = list(R.id.perform_exam_button, PerformListActivity.class, 30401);
        assertEquals("准备考试", button(list, R.id.exam_status_text).getText().toString());
        // The enter button is enabled only after the row's data has loaded, and a click before
        // that would start nothing.
        TestSupport.waitFor(() -> button(list, R.id.exam_button).isEnabled());
        button(list, R.id.exam_button).performClick();
        assertEquals(BeginExamActivity.class.getName(), started(list));
        assertEquals("performance", Tools.getSelectExamType(list));
        // The join event for sign-up 30401 reaches the backend stub in the background after the
        // enter tap, so the test waits for it rather than asserting at once.
        TestSupport.waitFor(() -> Servers.backend().events().stream().anyMatch(e -> "join".equals(e.get("opCode").getAsString())
                && "30401".equals(e.get("userSignId").getAsString())));
    }

    @Test
    public void outsideItsLoginWindowTheButtonStaysGrey() {
        // One day in milliseconds, 86,400,000; the long literal keeps the later sums with
        // currentTimeMillis in long arithmetic.
        long day = 24 * 3600 * 1000L;
        // Moves the login window to run from one day to two days from now, so the present time
        // falls before it.
        Servers.backend().setSignUpField("30401", "loginStartTimeVal", BackendState.format(System.currentTimeMillis() + day));
        Servers.backend().setSignUpField("30401", "loginEndTimeVal", BackendState.format(System.currentTimeMillis() + 2 * day));
        Activity list = list(R.id.perform_exam_button, PerformListActivity.class, 30401);
        // A one-element array, because the anonymous observer must set a flag that the lambda
        // below can read, and captured locals must be effectively final.
        boolean[] ticked = {false};
        ((ListView) list.findViewById(R.id.my_exam_list)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                ticked[0] = true;
            }
        });
        // The button state is read only after the adapter has reported a data change, so the row
        // is checked with its loaded window in place.
        TestSupport.waitFor(() -> ticked[0]);
        assertFalse(button(list, R.id.exam_button).isEnabled());
    }

    @Test
    public void answersLeftOnTheDeviceAreReopenedFromThePaper() {
        // what answering the performance left on the device
        Tools.insertAnswer(MyApplication.getInstance(), "9002", "1", "1", "30402", "1", "1", "1", "1", "A");
        Activity list = list(R.id.perform_video_layout, PerformFinishedListActivity.class, 30402);
        assertEquals("上传答卷", button(list, R.id.simulate_button).getText().toString());
        button(list, R.id.simulate_button).performClick();
        assertEquals(NewExamNoSlideSubmitActivity.class.getName(), started(list));
        // Re-opening the answers must have written the paper's content.json into the current
        // exam's folder under SAVEPATH and loaded that paper as the current exam.
        assertTrue(new File(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir() + "/content.json").isFile());
        assertEquals("展演与考核卷", MyApplication.getInstance().getMyExam().getExamModel().getName());
    }

    @Test
    public void courierNumberOpensForMailedPapers() {
        // Marks the paper as mailed, which turns the row's button into the courier-number entry.
        Servers.backend().setSignUpField("30402", "paperPost", "1");
        Activity list = list(R.id.perform_video_layout, PerformFinishedListActivity.class, 30402);
        assertEquals("上传快递单号", button(list, R.id.exam_button).getText().toString());
        button(list, R.id.exam_button).performClick();
        Intent post = shadowOf(list).getNextStartedActivity();
        assertEquals(PostNumberActivity.class.getName(), post.getComponent().getClassName());
        // The courier screen receives the sign-up id as the string extra userSignId.
        assertEquals("30402", post.getStringExtra("userSignId"));
    }

    @Test
    public void finishedVideoIsShownAndExported() throws Exception {
        // 300 KiB (307,200 bytes), all of value 5, so the exported file can be compared with it
        // byte for byte.
        byte[] video = new byte[300 * 1024];
        Arrays.fill(video, (byte) 5);
        Servers.objectStore().putObject("app/demo/performance.mp4", video, true);
        Activity list = list(R.id.perform_video_layout, PerformFinishedListActivity.class, 30402);
        assertEquals("查看与分享", button(list, R.id.exam_button).getText().toString());
        button(list, R.id.exam_button).performClick();
        Activity share = open(shadowOf(list).getNextStartedActivity(), PerformanceShareActivity.class);
        assertEquals("少儿声乐展演（已完成）", ((TextView) share.findViewById(R.id.share_name_text)).getText().toString());
        // The player is attached to the view asynchronously, so the test waits for it before
        // tapping share.
        TestSupport.waitFor(() -> ((PlayerView) share.findViewById(R.id.videoView)).getPlayer() != null);
        share.findViewById(R.id.share_button).performClick();
        // The export runs in the background and ends with a toast; the file under SAVEPATH is
        // compared only after that toast appears.
        TestSupport.waitFor(() -> "导出完成".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(video, Files.readAllBytes(new File(URLUtils.SAVEPATH, "performance.mp4").toPath()));
    }

    @Test
    public void signUpPayOpensThePerformanceOrdersThenTheHubAgain() throws Exception {
        Activity hub = hub();
        hub.findViewById(R.id.perform_enroll_button).performClick();
        Activity sign = open(shadowOf(hub).getNextStartedActivity(), PerformWebActivity.class);
        // Calls the sign-up page's pay method; the intent it starts must carry an order page url
        // that begins with the performance order address and a uid query.
        js(sign, "toPayBounce");
        Intent pay = shadowOf(sign).getNextStartedActivity();
        assertTrue(pay.getStringExtra("url"), pay.getStringExtra("url").startsWith(URLUtils.PERFORMANCE_ORDER_SY + "?uid="));
        Activity orders = open(pay, PerformWebActivity.class);
        // toLast on the orders page starts a new hub, whose header banner must hold no real items.
        js(orders, "toLast");
        Activity again = open(shadowOf(orders).getNextStartedActivity(), PerformanceActivity.class);
        assertEquals(0, ((Banner<?, ?>) again.findViewById(R.id.perform_header_image)).getRealCount());
    }

    private static void js(Activity page, String method) throws Exception {
        // Fetches the object registered on the page's WebView under the JavaScript name android
        // and invokes the named method, which takes one String, with an empty JSON object, as page
        // script would.
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, "{}");
        // Runs the main-looper tasks the bridge call posted, so any activity start it queues is
        // recorded before the caller reads it.
        ShadowLooper.idleMainLooper();
    }
}
