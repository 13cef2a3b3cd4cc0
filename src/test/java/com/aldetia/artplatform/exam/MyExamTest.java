/*
 * Tests the exam tab of the launcher activity. setUp opens the tab logged out and checks that its
 * login button starts LoginActivity. It then logs in while the activity is stopped and resumes it
 * until the list shows sign-up 30001. rowsWith polls the list adapter for the sign-up ids in
 * order, and row builds a fresh row view for one id. The tests change backend fields and reload to
 * check row buttons, follow the courier number through PostNumberActivity and a pull refresh,
 * check that an erroring refresh returns to idle, and open the orders list.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.exam.PostNumberActivity;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.usercenter.LoginActivity;
import com.aldetia.artplatform.ui.usercenter.OrderActivity;
import com.aldetia.stubs.BackendState;
import com.aldetia.stubs.Servers;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The "my exams" tab of the launcher activity, its tabs, refresh, courier number and orders. */
@RunWith(RobolectricTestRunner.class)
public class MyExamTest {

    private Activity main;

    @Before
    public void setUp() {
        TestSupport.startServers();
        ActivityController<Activity> app = TestSupport.startApp();
        main = app.get();
        TestSupport.showTab(main, R.id.navigation_exam);
        // Logged out, the tab offers its login button; the login returns to the same (singleTask) activity.
        main.findViewById(R.id.my_exam_login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The login happens while the activity is stopped, and the later restart and resume bring
        // the tab back with the user logged in.
        app.pause().stop();
        TestSupport.login("110101199001011234", "Art123456");
        app.restart().start().resume();
        // Blocks until the logged-in list has loaded.
        rowsWith(30001);
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /** Ids of the sign-ups the list shows, once it shows the given one. */
    private List<Integer> rowsWith(int id) {
        List<Integer> ids = new ArrayList<>();
        // ids is cleared and refilled on every poll, so the result is the adapter's content at the
        // first poll that contained id. A missing list or adapter counts as empty.
        TestSupport.waitFor(() -> {
            ids.clear();
            ListView list = main.findViewById(R.id.my_exam_list);
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                ids.add(((MySignUpListResult.Data.PaperName) list.getAdapter().getItem(i)).getId());
            }
            return ids.contains(id);
        });
        return ids;
    }

    private View row(int id) {
        int position = rowsWith(id).indexOf(id);
        ListView list = main.findViewById(R.id.my_exam_list);
        // getView with no convertView builds a new row, so it reflects the adapter's current data
        // but is not the view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void tabsListTheSignUpsOfTheBackend() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_exam_list_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.my_exam_login_button).getVisibility());
        // The unfinished tab lists 30001 then 30101, and the finished tab lists 30002 then 30003.
        assertEquals(List.of(30001, 30101), rowsWith(30001));
        assertEquals("准备考试", ((TextView) row(30001).findViewById(R.id.exam_status_text)).getText().toString());
        main.findViewById(R.id.finished_btn).performClick();
        assertEquals(List.of(30002, 30003), rowsWith(30002));
        assertEquals("报名详情", ((TextView) row(30003).findViewById(R.id.exam_button)).getText().toString());
    }

    /** Loads the unfinished tab again (its tab button) and waits for the new rows. */
    private void reload() {
        ListView list = main.findViewById(R.id.my_exam_list);
        // The old adapter is kept so the wait ends only when the tab button has installed a new
        // one.
        Adapter before = list.getAdapter();
        main.findViewById(R.id.unfinished_btn).performClick();
        TestSupport.waitFor(() -> list.getAdapter() != before);
    }

    @Test
    public void rowOutsideItsLoginWindowCannotBeEntered() {
        // Moving 30001's login start one day (86400000 ms) ahead puts it outside its window.
        // 30101's enabled button is awaited first, so the reloaded rows are shown before 30001 is
        // checked.
        Servers.backend().setSignUpField("30001", "loginStartTimeVal", BackendState.format(System.currentTimeMillis() + 86400000L));
        reload();
        TestSupport.waitFor(() -> row(30101).findViewById(R.id.exam_button).isEnabled());
        assertFalse(row(30001).findViewById(R.id.exam_button).isEnabled());
    }

    @Test
    public void withdrawnExamCannotBeEntered() {
        Servers.backend().setSignUpField("30001", "available", "0");
        Servers.backend().setSignUpField("30101", "loginStartTimeVal", null);
        reload();
        View exam = row(30001);
        row(30101);
        // Clicking the withdrawn exam must show the withdrawn toast and start no activity.
        exam.findViewById(R.id.exam_button).performClick();
        TestSupport.waitFor(() -> "本场考试已下架".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void courierNumberIsSavedAndShownAfterRefresh() {
        main.findViewById(R.id.finished_btn).performClick();
        TextView button = row(30002).findViewById(R.id.exam_button);
        assertEquals("上传快递单号", button.getText().toString());
        button.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PostNumberActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("30002", intent.getStringExtra("userSignId"));

        PostNumberActivity post = Robolectric.buildActivity(PostNumberActivity.class, intent).setup().get();
        post.findViewById(R.id.post_number_submit_button).performClick();
        // An empty number is refused with a prompt toast.
        assertEquals("请输入快递单号", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.post_number_edit)).setText("SF1234567890");
        post.findViewById(R.id.post_number_submit_button).performClick();
        // The activity finishes once the number is stored, and the backend then holds it as
        // candidateExpressNo.
        TestSupport.waitFor(post::isFinishing);
        assertEquals("SF1234567890", Servers.backend().signUp("30002").get("candidateExpressNo").getAsString());

        ((RefreshLayout) main.findViewById(R.id.refreshLayout)).autoRefresh();
        // The refresh needs main-looper time, so each poll advances the looper by 200 ms before
        // rebuilding row 30002 and checking its label.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return "已上传快递单号".contentEquals(((TextView) row(30002).findViewById(R.id.exam_button)).getText());
        });
    }

    @Test
    public void refreshThatTheServerAnswersWithAnErrorEnds() {
        String base = URLUtils.UTIL_BASE_URL;
        // a server that answers the list with an error status
        URLUtils.UTIL_BASE_URL = Servers.OSS_URL + "/";
        // The static base URL is restored in finally so later tests reach the normal backend.
        try {
            RefreshLayout refresh = main.findViewById(R.id.refreshLayout);
            refresh.autoRefresh();
            // The refresh must first be seen in the Refreshing state and then return to None, so
            // the error answer ends it.
            TestSupport.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return refresh.getState() == RefreshState.Refreshing;
            });
            TestSupport.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return refresh.getState() == RefreshState.None;
            });
        } finally {
            URLUtils.UTIL_BASE_URL = base;
        }
    }

    @Test
    public void ordersOpenFromTheTab() {
        main.findViewById(R.id.exam_enroll_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
        // OrderActivity must be opened with view set to examFragment.
        assertEquals("examFragment", intent.getStringExtra("view"));
        Activity orders = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        ListView list = orders.findViewById(R.id.order_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        // Order names are read from freshly built row views, and the expected exam order must be
        // among them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.order_name_text)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("2024年音乐水平考试（线上）"));
    }
}
