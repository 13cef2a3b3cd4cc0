/*
 * Covers the payment return screen against the stub servers, with a bound MyService and user 1001
 * logged in before each test. The first test opens the return link with an accepted code. It
 * checks that the finish button becomes enabled and leads to the order page for the chosen pay
 * kind. The second registers a handler for the payment client link and has the web page start a
 * payment. It follows the returned link, waits through the sync and countdown, and checks that the
 * page is brought forward and told of the failure through its JavaScript.
 */
package com.aldetia.artplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.utils.AlipayMiniProgramCallbackActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.MyService;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The payment return deep link: synPay, countdown, then the order page of the pay kind, or (unpaid) back to the page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentReturnTest {
    private MyService service;

    @Before
    public void setUp() {
        TestSupport.startServers();
        service = TestSupport.serveBinding(MyService.class);
        TestSupport.login("110101199001011234", "Art123456");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void acceptedRequestOpensTheOrderPageOfThePayKind() {
        // The pay kind stored on the application decides which order page the finish button opens;
        // performance leads to PERFORMANCE_ORDER_SY.
        MyApplication.getInstance().setWitchPay("performance");
        AlipayMiniProgramCallbackActivity back = Robolectric.buildActivity(AlipayMiniProgramCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("qmfpppay://unifypay?errCode=0000"))).setup().get();
        View button = back.findViewById(R.id.pay_finished_button);
        // The finish button starts disabled; the test waits for it to become enabled before
        // clicking.
        assertFalse(button.isEnabled());
        TestSupport.waitFor(button::isEnabled);
        // Without errStr the code's own text is shown.
        assertEquals("支付请求发送成功。商户订单是否成功支付应该以商户后台收到支付结果。",
                ((TextView) back.findViewById(R.id.tv)).getText().toString());
        button.performClick();
        Intent order = shadowOf(back).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), order.getComponent().getClassName());
        // The order URL carries user id 1001, encoded by EncryptUtils, as its uid query parameter.
        assertTrue(order.getStringExtra("url").startsWith(URLUtils.PERFORMANCE_ORDER_SY + "?uid=" + EncryptUtils.encodeToString("1001")));
    }

    @Test
    public void unpaidReturnSyncsCountsDownAndHandsFailureToThePage() throws Exception {
        // Alipay is installed: something answers alipays:// links.
        ResolveInfo alipay = new ResolveInfo();
        // Registers an activity that answers the payment client link, so resolving that link
        // through the package manager finds an app.
        alipay.activityInfo = new android.content.pm.ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "com.eg.android.AlipayGphone.AlipayLogin";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
        MyApplication.getInstance().setWitchPay("exam");
        ActivityController<MainWebActivity> pageController = Robolectric.buildActivity(MainWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainWebActivity.class).putExtra("title", "报名")
                        .putExtra("url", URLUtils.ORDER_SY)).setup();
        MainWebActivity page = pageController.get();
        // payData is itself a JSON string inside the JSON argument, hence the doubled escaping;
        // its appScheme matches the scheme of the return link.
        TestSupport.js(page, "signupPay",
                "{\"channel\":\"CHANNEL_ALIMINIPAY\",\"payNum\":\"PAY30001\",\"payData\":\"{\\\"appScheme\\\":\\\"qmfpppay\\\"}\"}");

        // The page starts the return link itself, and that link carries errCode 1003.
        Intent deepLink = shadowOf(page).getNextStartedActivity();
        assertEquals("1003", deepLink.getData().getQueryParameter("errCode"));
        assertEquals(AlipayMiniProgramCallbackActivity.class.getName(),
                page.getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);
        AlipayMiniProgramCallbackActivity back = Robolectric.buildActivity(AlipayMiniProgramCallbackActivity.class, deepLink).setup().get();
        TextView tv = back.findViewById(R.id.tv);
        assertEquals("报名订单处理中，请等待倒计时结束后查看订单", tv.getText().toString());
        // The payment number showing up in the backend's payment records shows that the return
        // screen synced the payment.
        TestSupport.waitFor(() -> Servers.backend().payments().toString().contains("PAY30001"));
        TestSupport.waitFor(() -> "5".equals(((TextView) back.findViewById(R.id.countdown_text)).getText().toString()));

        // After the countdown the screen finishes, and its text has been replaced by the message
        // for code 1003.
        TestSupport.waitFor(back::isFinishing);
        assertEquals("支付客户端未安装", tv.getText().toString());
        Intent toPage = shadowOf(back).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), toPage.getComponent().getClassName());
        // REORDER_TO_FRONT brings the existing page forward instead of creating a second one.
        assertTrue((toPage.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // The failure callback is read only after a pause and resume of the page, as returning to
        // it would cause.
        pageController.pause().resume();
        String js = shadowOf((WebView) page.findViewById(R.id.webview)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.payFailAndroid()"));
    }
}
