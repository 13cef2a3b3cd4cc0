/*
 * Tests the live-performance question. AnswerScreen's open(12) shows it in TestBGActivity, which
 * must start LiveActivity for result with request code 2000. enterRoom builds that activity from
 * the captured intent and waits for an "online" status in the backend's live reports. The tests
 * then leave the room in one of four ways: by the back button, by the submit or abort menu items
 * with their confirmation dialogs and guide pages, after opening room messages and a simulated
 * call, or after a camera switch pushed over the socket server. Reports arrive asynchronously, so
 * every check on them is polled.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.answer.AnswerScreen;
import com.aldetia.artplatform.ui.test.LiveActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The live question opens the live room, which joins the channel (Agora stand-in) and reports to the live backend. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest extends AnswerScreen {

    /**
     * Reports are matched on the suffix of _path, so the base URL does not matter. A null
     * eventType accepts every report at that path, which the deviceInfo check relies on.
     */
    private static List<JsonObject> reports(String path, String eventType) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : Servers.backend().liveReports()) {
            if (r.get("_path").getAsString().endsWith(path) && (eventType == null || eventType.equals(r.get("eventType").getAsString()))) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Kept from enterRoom so the back-button test can hand the same intent back to TestBGActivity
     * as the room's result.
     */
    private IntentForResult start;

    /** The live question (type 80) as TestBGActivity opens it; returns the started room. */
    private ActivityController<LiveActivity> enterRoom(TestBGActivity bg) {
        // This consumes the next started activity, so each call must follow one open of the
        // question.
        start = shadowOf(bg).getNextStartedActivityForResult();
        assertEquals(2000, start.requestCode);
        assertEquals(LiveActivity.class.getName(), start.intent.getComponent().getClassName());
        ActivityController<LiveActivity> room = Robolectric.buildActivity(LiveActivity.class, start.intent).setup();
        // Pending main-looper work from setup runs before the online report is polled for.
        ShadowLooper.idleMainLooper();
        TestSupport.waitFor(() -> !reports("person/room/status", "online").isEmpty());
        return room;
    }

    @Test
    public void liveQuestionJoinsTheRoomReportsOnlineAndReturnsToTheExam() {
        TestBGActivity bg = open(12);
        ActivityController<LiveActivity> room = enterRoom(bg);
        // The first online report must carry exam 70001, person 80001 and client type "first".
        JsonObject online = reports("person/room/status", "online").get(0);
        assertEquals(70001, online.get("examId").getAsLong());
        assertEquals(80001, online.get("personId").getAsLong());
        assertEquals("first", online.get("clientType").getAsString());
        TestSupport.waitFor(() -> !reports("person/deviceInfo", null).isEmpty());
        assertEquals(80001, reports("person/deviceInfo", null).get(0).get("personId").getAsLong());

        // Back must finish the room with result code 2000 and lead to a go_back status report.
        room.get().findViewById(R.id.nav_back).performClick();
        assertTrue(room.get().isFinishing());
        assertEquals(2000, shadowOf(room.get()).getResultCode());
        TestSupport.waitFor(() -> !reports("person/room/status", "go_back").isEmpty());
        room.pause().stop().destroy();
        // Delivering result 2000 to TestBGActivity is what records the live question's answer. Row
        // 12 must then hold exactly the string asserted next.
        shadowOf(bg).receiveResult(start.intent, 2000, null);
        assertEquals("succses", row(12).getAnswers());
    }

    /** Opens 菜单 and clicks the item with this title, as the popup does. */
    private static void clickMenu(LiveActivity room, String title) {
        // popupMenu may still be null right after setup, so the field is polled before the menu
        // button is clicked.
        TestSupport.waitFor(() -> ReflectionHelpers.getField(room, "popupMenu") != null);
        room.findViewById(R.id.exam_finish_layout).performClick();
        PopupMenu menu = ReflectionHelpers.getField(room, "popupMenu");
        MenuItem found = null;
        // Every item is scanned and the last one with a matching title is kept. If none matches,
        // found stays null and the test fails.
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                found = menu.getMenu().getItem(i);
            }
        }
        // performItemAction runs the item's click handling as a popup tap would, and returns
        // whether anything handled it.
        assertTrue(((MenuBuilder) menu.getMenu()).performItemAction(found, 0));
    }

    /**
     * Ends the room through the menu item with this title: confirms each step's brief, pages through the guide
     * (下一步, 完成) of the finish dialog, then checks the result code and the status report.
     */
    private void endThroughMenu(String title, int resultCode, String report, String... briefs) {
        ActivityController<LiveActivity> room = enterRoom(open(12));
        clickMenu(room.get(), title);
        // Each brief must be the message of the newest alert dialog. Pressing its positive button
        // and idling the looper lets the next dialog, or the guide, appear.
        for (String brief : briefs) {
            AlertDialog step = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(brief, shadowOf(step).getMessage().toString());
            step.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The guide dialog is read from the room's liveFinishDialog field.
        Dialog guide = ReflectionHelpers.getField(room.get(), "liveFinishDialog");
        WebView page = guide.findViewById(R.id.webview);
        TextView next = guide.findViewById(R.id.button_two);
        // Progress 100 is reported to the page's WebChromeClient before each click, as a finished
        // page load would report it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        next.performClick();
        // The first click loads the leave page and relabels the button. The second click finishes
        // the room.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/h5/leave?t="));
        assertEquals("完成", next.getText().toString());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        next.performClick();
        assertTrue(room.get().isFinishing());
        // Submit and abort differ only here: result 2000 with an "exit" report, or result 3000
        // with an "abort_exam" report.
        assertEquals(resultCode, shadowOf(room.get()).getResultCode());
        TestSupport.waitFor(() -> !reports("person/room/status", report).isEmpty());
        room.pause().stop().destroy();
    }

    @Test
    public void submitEndsTheRoomThroughItsStepsAndGuide() {
        endThroughMenu("交卷", 2000, "exit", "交卷后将不能再作答，确定要交卷吗？", "请确认已完成全部演奏，确定后退出考场。");
    }

    @Test
    public void abortEndsTheRoomWithResult3000() {
        endThroughMenu("放弃考试", 3000, "abort_exam", "放弃后本场考试将不计成绩，确定要放弃吗？", "请再次确认放弃本场考试。");
    }

    @Test
    public void menuOpensTheRoomMessagesAndACallIsReported() {
        ActivityController<LiveActivity> room = enterRoom(open(12));
        // Choosing the room messages item must make boardcast_list_layout visible.
        clickMenu(room.get(), "考场消息");
        TestSupport.waitFor(() -> room.get().findViewById(R.id.boardcast_list_layout).getVisibility() == View.VISIBLE);

        // Changing the shadow call state notifies the room. Ringing must produce an "interruption"
        // report, and idle an "interruptionback" report.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) room.get().getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        TestSupport.waitFor(() -> !reports("person/room/status", "interruption").isEmpty());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        TestSupport.waitFor(() -> !reports("person/room/status", "interruptionback").isEmpty());
        room.get().findViewById(R.id.nav_back).performClick();
        room.pause().stop().destroy();
    }

    @Test
    public void proctorSwitchesTheCameraOfTheOpenRoom() throws Exception {
        ActivityController<LiveActivity> room = enterRoom(open(12));
        // The push targets sign-up 30001, and the assertion expects it to return 1.
        assertEquals(1, Servers.socket().pushCameraSwitch("30001", true));
        // After the push, the room must set now_camera_type to camera_back and send a 219 socket
        // message.
        TestSupport.waitFor(() -> "camera_back".equals(ReflectionHelpers.getField(room.get(), "now_camera_type")));
        TestSupport.waitFor(() -> !Servers.socket().messages("219").isEmpty());
        // Each room test leaves by back before destroying the controller, as the first test does.
        room.get().findViewById(R.id.nav_back).performClick();
        room.pause().stop().destroy();
    }
}
