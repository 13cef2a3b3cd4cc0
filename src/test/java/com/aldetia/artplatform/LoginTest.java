/*
 * Drives the login screens against the stub backend, with a bound MyService set up before each
 * test and the servers stopped after. One test reaches login from the My tab, accepts the notices,
 * logs in and checks that MainActivity shows the user. Another walks through the refusal toasts in
 * order. The third checks an ID, sends an SMS code, resets the password and proves that only the
 * new password logs in. The static helpers type into the fields, click, and read back the
 * resulting intent or toast.
 */
package com.aldetia.artplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.aldetia.artplatform.ui.usercenter.ForgetPasswordActivity;
import com.aldetia.artplatform.ui.usercenter.LoginActivity;
import com.aldetia.artplatform.ui.usercenter.ResetPasswordActivity;
import com.aldetia.artplatform.ui.utils.MyService;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: log in with ID number and password; forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Credentials that log in as user 1001 here; being package-private and static, other tests of
     * the package can use them too.
     */
    static final String ID = "110101199001011234";
    static final String PWD = "Art123456";

    @Before
    public void setUp() {
        TestSupport.startServers();
        TestSupport.serveBinding(MyService.class);
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    @Test
    public void logInFromTheMyTabShowsTheUser() {
        ActivityController<Activity> main = TestSupport.startApp();
        agree();                                 // the permission notice at the start
        TestSupport.showTab(main.get(), R.id.navigation_my);
        // Tapping the info area starts the login screen; its intent is taken and built below,
        // since Robolectric does not launch started activities by itself.
        main.get().findViewById(R.id.infomation_layout).performClick();
        Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
        // Pauses and stops main as if covered by the login screen, so restart() later runs the
        // lifecycle back to resumed.
        main.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // agree always clicks the newest dialog, so each call accepts the notice currently on top.
        agree();                                 // first start: privacy notice, then the permission notice
        agree();
        // Ticks the privacy box; without it the login button only shows the privacy toast, as
        // refusedLoginsSayWhy checks.
        login.findViewById(R.id.main_privacy_radio_image).performClick();
        Intent toMain = logIn(login, ID, PWD);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("1001", Tools.getLoginUser(login).getId());
        // Delivers the MainActivity intent to the existing instance and resumes it, after which
        // the user's name and ID must be on screen.
        main.restart().newIntent(toMain).resume();
        assertEquals("用户名：张三", text(main.get(), R.id.user_name_text));
        assertEquals("证件号：" + ID, text(main.get(), R.id.user_id_text));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void refusedLoginsSayWhy() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        assertEquals("请填写完整登录信息", toast());
        type(login, ID, PWD);
        login.findViewById(R.id.login_button).performClick();
        assertEquals("请确认已阅读并接受隐私条款", toast());
        login.findViewById(R.id.main_privacy_radio_image).performClick();
        // A wrong password starts no activity, so logIn returns null once the refusal toast has
        // shown.
        assertNull(logIn(login, ID, "Art000000"));
        assertEquals("账号或密码错误", toast());
        assertEquals("", Tools.getLoginUser(login).getId());
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ticked now so the same login activity can be reused for the final logins after the
        // reset.
        login.findViewById(R.id.main_privacy_radio_image).performClick();
        login.findViewById(R.id.forget_password_text).performClick();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        TextView idField = forget.findViewById(R.id.check_user_text);
        // An ID the backend does not know; the wait below needs the content text to become
        // visible.
        idField.setText("110101199909099999");
        forget.findViewById(R.id.check_user_check_button).performClick();
        TestSupport.waitFor(() -> forget.findViewById(R.id.check_user_content_text).getVisibility() == View.VISIBLE);
        idField.setText(ID);
        forget.findViewById(R.id.check_user_check_button).performClick();
        TestSupport.waitFor(() -> forget.findViewById(R.id.check_next_button).isEnabled());
        forget.findViewById(R.id.check_next_button).performClick();

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(forget).getNextStartedActivity()).setup().get();
        assertEquals("13800000001", text(reset, R.id.phone_text));
        reset.findViewById(R.id.verify_button).performClick();
        // The stub backend keeps the code it would have sent by SMS, and the test reads it from
        // there.
        TestSupport.waitFor(() -> Servers.backend().smsCode("13800000001") != null);
        String code = Servers.backend().smsCode("13800000001");
        ((TextView) reset.findViewById(R.id.password_text)).setText("New654321");
        ((TextView) reset.findViewById(R.id.re_password_text)).setText("New654322");
        ((TextView) reset.findViewById(R.id.verify_text)).setText(code);
        // The two passwords differ in their last digit, so the reset is refused with a toast.
        reset.findViewById(R.id.reset_button).performClick();
        assertEquals("密码输入不一致", toast());
        ((TextView) reset.findViewById(R.id.re_password_text)).setText("New654321");
        reset.findViewById(R.id.reset_button).performClick();
        TestSupport.waitFor(reset::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());

        // The login activity was never finished, so it is reused here: the old password is now
        // refused and the new one opens MainActivity.
        assertNull(logIn(login, ID, PWD));
        assertEquals("账号或密码错误", toast());
        assertEquals(MainActivity.class.getName(), logIn(login, ID, "New654321").getComponent().getClassName());
    }

    /** Types the fields and clicks the login button (its android:onClick); the started activity, or null once a refusal shows. */
    static Intent logIn(LoginActivity login, String id, String password) {
        // Clears earlier toasts so the wait below cannot be satisfied by one left over from a
        // previous attempt.
        ShadowToast.reset();
        type(login, id, password);
        login.findViewById(R.id.login_button).performClick();
        // peek leaves the intent queued so the get below can return it; when only a toast
        // appeared, get returns null.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || toast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    static void type(LoginActivity login, String id, String password) {
        ((TextView) login.findViewById(R.id.account)).setText(id);
        ((TextView) login.findViewById(R.id.password)).setText(password);
    }

    static String toast() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the agree button of the dialog on top. */
    static void agree() {
        // Throws NullPointerException if no dialog has been shown; idling afterwards lets the
        // dismissal and any following dialog take place.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
