/*
 * Checks the "my" tab for logged-in users, with the stub servers restarted for each test. The
 * first test clicks every row and compares the screen it starts and its "url" extra with the page,
 * the user's query, the current hour and a tail. The second checks that another seeded user's
 * flags hide the four sign-up rows. The third logs out through Settings and confirms the dialog.
 * It then checks that the stored user and token are cleared and that MainActivity, resumed with
 * the returned intent, shows the logged-out state.
 */
package com.aldetia.artplatform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.institution.InstitutionExamListActivity;
import com.aldetia.artplatform.ui.usercenter.SettingActivity;
import com.aldetia.artplatform.ui.usercenter.TeacherSignWebActivity;
import com.aldetia.artplatform.ui.usercenter.UploadListV2Activity;
import com.aldetia.artplatform.ui.usercenter.UserCenterWebActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 and 5: the "my" tab of a logged-in user; settings and log out. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /**
     * Static, so that opens can read it. It is set only in the first test, so opens must not be
     * given a non-null page before that assignment runs.
     */
    private static String query;
    /**
     * The four sign-up rows that depend on the user's flags; they are hidden for the second user
     * and after logging out.
     */
    private static final int[] MENU_ROWS = {R.id.teacher_sign_layout, R.id.perform_sign_layout,
            R.id.kaoji_sign_layout, R.id.offline_sign_layout};

    @Before
    public void setUp() {
        TestSupport.startServers();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    @Test
    public void rowsOpenTheirPagesWithTheUsersQuery() {
        // Starting MainActivity after login means the tab reads the stored user when its views are
        // first built.
        TestSupport.login("110101199001011234", "Art123456");
        Activity main = TestSupport.startApp().get();
        TestSupport.showTab(main, R.id.navigation_my);
        // The displayed name confirms that the seeded user reached the tab before the rows are
        // checked.
        assertEquals("用户名：张三", ((TextView) main.findViewById(R.id.user_name_text)).getText().toString());
        // The expected query: uid and orgCode encoded with EncryptUtils, the secret key encoded
        // the same way with its '=' padding removed, then the app name. It ends with an empty
        // "vt=", which opens completes with the current hour.
        query = "?uid=" + EncryptUtils.encodeToString("1001") + "&fromSource=android_app&orgCode="
                + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey="
                + EncryptUtils.encodeToString("sk1001a8f3c2d9e7b4").replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=";
        opens(main, R.id.infomation_layout, UserCenterWebActivity.class, URLUtils.INFO_SY, "");
        opens(main, R.id.order_layout, MainWebActivity.class, URLUtils.ORDER_SY, "");
        opens(main, R.id.exam_result_layout, MainWebActivity.class, URLUtils.RESULT_SY, "");
        opens(main, R.id.teacher_sign_layout, TeacherSignWebActivity.class, URLUtils.OFFLINE_SIGNIN_ZHANYAN_SY, "");
        // Same page class as the other sign rows; the joinType tail is what tells these rows
        // apart.
        opens(main, R.id.perform_sign_layout, TeacherSignWebActivity.class, URLUtils.PERFORMANCE_RESERVATION_SIGN_SY, "&joinType=6");
        opens(main, R.id.kaoji_sign_layout, TeacherSignWebActivity.class, URLUtils.OFFLINE_SIGNIN_SY, "");
        opens(main, R.id.offline_sign_layout, TeacherSignWebActivity.class, URLUtils.OFFLINE_SIGNIN_SY1, "&joinType=5");
        opens(main, R.id.my_performance_result_layout, UserCenterWebActivity.class, URLUtils.PERFORMANCE_RESULT_NY, "");
        opens(main, R.id.upload_ym_layout, UserCenterWebActivity.class, URLUtils.UPLOAD_YM, "");
        // These two rows open the same page as kaoji_sign_layout; only the joinType tail differs.
        opens(main, R.id.offline_sign_join6_layout, TeacherSignWebActivity.class, URLUtils.OFFLINE_SIGNIN_SY, "&joinType=6");
        opens(main, R.id.offline_sign_join100_layout, TeacherSignWebActivity.class, URLUtils.OFFLINE_SIGNIN_SY, "&joinType=100");
        // A null page checks only the started screen: these are native screens, whose url extra
        // opens does not check.
        opens(main, R.id.upload_layout, UploadListV2Activity.class, null, "");
        opens(main, R.id.jigou_sign_layout, InstitutionExamListActivity.class, null, "");
        opens(main, R.id.setting_layout, SettingActivity.class, null, "");
    }

    @Test
    public void menuRowsFollowTheUsersFlags() {
        // The second seeded user, whose flags hide all four sign-up rows.
        TestSupport.login("110101199202022345", "Art654321");
        Activity main = TestSupport.startApp().get();
        TestSupport.showTab(main, R.id.navigation_my);
        assertEquals("用户名：李四", ((TextView) main.findViewById(R.id.user_name_text)).getText().toString());
        for (int row : MENU_ROWS) {
            // GONE, not INVISIBLE: the hidden rows take no space in the menu.
            assertEquals(View.GONE, main.findViewById(row).getVisibility());
        }
    }

    @Test
    public void logOutInSettingsClearsTheUser() {
        TestSupport.login("110101199001011234", "Art123456");
        ActivityController<Activity> main = TestSupport.startApp();
        TestSupport.showTab(main.get(), R.id.navigation_my);
        // The row is visible before logging out, so the GONE checks at the end prove a change
        // rather than a default.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.teacher_sign_layout).getVisibility());
        main.get().findViewById(R.id.setting_layout).performClick();
        Intent toSetting = shadowOf(main.get()).getNextStartedActivity();
        // Pauses and stops MainActivity as Android would while Settings covers it; the restart
        // below needs that stopped state.
        main.pause().stop();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, toSetting).setup().get();
        // The log-out entry is found by its label; byText returns null when no text matches.
        byText(setting.getWindow().getDecorView(), "退出登录").performClick();
        // Confirms the log-out dialog through its agree button; the clear and the return to
        // MainActivity happen only after this.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        Intent toMain = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // After logging out, the stored user comes back with an empty id rather than null.
        assertEquals("", Tools.getLoginUser(setting).getId());
        // The token key is removed from the "userData" preferences, not just blanked.
        assertEquals(null, setting.getSharedPreferences("userData", 0).getString("token", null));
        // Reuses the same MainActivity instance (restart, the returned intent, resume), so the tab
        // must refresh from the cleared login on its own.
        main.restart().newIntent(toMain).resume();
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.login_layout).getVisibility());
        for (int row : MENU_ROWS) {
            assertEquals(View.GONE, main.get().findViewById(row).getVisibility());
        }
    }

    /** Clicks a row: the screen it starts and the url extra (page + the user's query + tail). */
    private static void opens(Activity main, int row, Class<?> screen, String page, String tail) {
        // Each row click starts exactly one screen; getNextStartedActivity consumes it, so every
        // call checks only its own click.
        main.findViewById(row).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        if (page != null) {
            // The url ends with the current hour formatted as yyyyMMddHH, followed by the row's
            // tail.
            assertEquals(page + query + Tools.formatCurrentTime("yyyyMMddHH") + tail, i.getStringExtra("url"));
        }
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the string, or
     * null when no match is found.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
