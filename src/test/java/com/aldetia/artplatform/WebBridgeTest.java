/*
 * Opens each web container activity with a "url" extra and calls its "android" JavaScript bridge
 * through TestSupport.js, because Robolectric's WebView runs no page script. The tests cover the
 * pay-page round trip (toNext, toPayBounce, toLast), registration through toNext with a wrong
 * password and then with the server's reply, and the file chooser with a camera type. They also
 * cover the Alipay page result, saving a ticket picture, and a QR scan that ends without a result.
 * setUp restarts the servers, grants the permissions and binds a MyService, which tearDown
 * destroys.
 */
package com.aldetia.artplatform;

import static com.aldetia.artplatform.TestSupport.js;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.aldetia.artplatform.ui.home.BannerWebActivity;
import com.aldetia.artplatform.ui.home.H5PayActivity;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.offlineTraining.OfflineTrainingWebActivity;
import com.aldetia.artplatform.ui.perform.PerformWebActivity;
import com.aldetia.artplatform.ui.training.TrainingWebActivity;
import com.aldetia.artplatform.ui.usercenter.LoginActivity;
import com.aldetia.artplatform.ui.usercenter.PrivacyPoliciesActivity;
import com.aldetia.artplatform.ui.usercenter.TeacherSignWebActivity;
import com.aldetia.artplatform.ui.usercenter.UserCenterWebActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.MyService;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.camera.CameraWebActivity;

import io.github.xudaojie.qrcodelib.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The H5 containers (and the privacy and Alipay pages) load their page, and the "android" bridge does what the code says. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * The seeded user's ID number, used both to log in and in toNext payloads.
     */
    private static final String ID = "110101199001011234";
    private MyService service;

    @Before
    public void setUp() {
        TestSupport.startServers();
        // Granting up front means the screens find camera, audio, image and notification
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        service = TestSupport.serveBinding(MyService.class);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * setClass points the given intent, even one started by another screen, at the type under
     * test; it changes that intent in place.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /**
     * The last url loaded into that WebView, including javascript: urls that the bridge pushes
     * back into the page.
     */
    private static String loaded(Activity page, int webView) {
        return shadowOf((WebView) page.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void containersOpenThePayPageWithTheUserQueryAndGoBack() throws Exception {
        TestSupport.login(ID, "Art123456");
        // The same round trip runs for each of the seven container classes.
        for (Class<? extends Activity> type : Arrays.asList(MainWebActivity.class, BannerWebActivity.class,
                UserCenterWebActivity.class, TeacherSignWebActivity.class, PerformWebActivity.class,
                TrainingWebActivity.class, OfflineTrainingWebActivity.class)) {
            Intent first = new Intent().putExtra("url", URLUtils.INFO_SY + "?uid=" + EncryptUtils.encodeToString("1001"));
            // The home and performance banners open their pages without a title; the other callers pass one.
            if (type != MainWebActivity.class && type != BannerWebActivity.class) {
                first.putExtra("title", "");
            }
            Activity page = open(type, first);
            assertEquals(first.getStringExtra("url"), loaded(page, R.id.webview));
            // toNext with the user's credentials comes first; toPayBounce then starts the same
            // container class with the pay url.
            js(page, "toNext", "{\"idCardNo\":\"" + ID + "\",\"pwd\":\"x\"}");
            js(page, "toPayBounce", "{}");
            Intent pay = shadowOf(page).getNextStartedActivity();
            assertEquals(type.getName(), pay.getComponent().getClassName());
            String url = pay.getStringExtra("url");
            // The uid parameter of the pay url Base64-decodes (NO_WRAP) to the seeded user id.
            assertEquals("1001", new String(Base64.decode(Uri.parse(url).getQueryParameter("uid"), Base64.NO_WRAP)));
            Activity payPage = open(type, pay);
            assertEquals(url, loaded(payPage, R.id.webview));
            js(payPage, "toLast", "");
            // toLast finishes the pay page and starts an intent whose flags equal
            // FLAG_ACTIVITY_CLEAR_TOP exactly.
            assertTrue(payPage.isFinishing());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(payPage).getNextStartedActivity().getFlags());
        }
        // The privacy page uses its own WebView id, so loaded reads privacy_webview.
        Activity privacy = open(PrivacyPoliciesActivity.class, new Intent().putExtra("url", URLUtils.PRIVACY_POLICIES));
        assertEquals(URLUtils.PRIVACY_POLICIES, loaded(privacy, R.id.privacy_webview));
    }

    @Test
    public void registrationFormCreatesTheAccountAndLogsInThroughToNext() throws Exception {
        // No login here: registration starts from the login screen's register button.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.regist_button).performClick();
        MainWebActivity page = open(MainWebActivity.class, shadowOf(login).getNextStartedActivity());
        assertTrue(loaded(page, R.id.webview).startsWith(URLUtils.REGIST_SY + "?uid="));
        // A wrong md5 password ends in an error toast, and no screen is started.
        js(page, "toNext", "{\"idCardNo\":\"" + ID + "\",\"pwd\":\"" + EncryptUtils.md5("wrong") + "\"}");
        TestSupport.waitFor(() -> "账号或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(page).getNextStartedActivity());

        // The page's form, posted as the WebView would (Robolectric's WebView runs no page script).
        HttpURLConnection form = (HttpURLConnection) new URL(URLUtils.REGIST_SY).openConnection();
        // setDoOutput makes this connection send the form as a POST body.
        form.setDoOutput(true);
        form.getOutputStream().write(("name=" + URLEncoder.encode("王五", "UTF-8")
                + "&idCardNo=110101200001013456&mobile=13900000003&password=New123456").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, form.getResponseCode());
        String reply = new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Takes the argument that the reply's script passes to android.toNext('...') and hands it
        // to the bridge as the page would.
        int start = reply.indexOf("android.toNext('") + "android.toNext('".length();
        js(page, "toNext", reply.substring(start, reply.indexOf("');", start)));
        // The login that toNext triggers answers asynchronously, so the test waits for the started
        // screen.
        TestSupport.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The stored user is the account just registered, not a seeded one.
        assertEquals("110101200001013456", Tools.getLoginUser(page).getIdCardNo());
    }

    @Test
    public void photoInputOffersCameraWebActivityForTheCameraType() throws Exception {
        MainWebActivity page = open(MainWebActivity.class, new Intent().putExtra("url", URLUtils.INFO_SY));
        // With type "1" set, the chooser's camera intent carries cameraType "2" and the
        // IDCARD_POSITIVE layer, as checked below.
        js(page, "setCameraType", "1");
        WebView web = page.findViewById(R.id.webview);
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // FileChooserParams is abstract; this minimal version asks for one image, without capture.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The chooser is started for a result with request code 1000.
        IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        // The camera screen is offered as the chooser's first initial intent.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(CameraWebActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("2", camera.getStringExtra("cameraType"));
        assertEquals(CameraWebActivity.MongolianLayerType.IDCARD_POSITIVE, camera.getSerializableExtra("MongolianLayerType"));
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The chosen photo returns through the result and reaches the callback as a one-element
        // array.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void alipayPageTicketPictureAndScanEndWithoutResult() throws Exception {
        TestSupport.login(ID, "Art123456");
        String orderPage = URLUtils.ORDER_SY + "?uid=" + EncryptUtils.encodeToString("1001");
        MainWebActivity page = open(MainWebActivity.class, new Intent().putExtra("title", "报名").putExtra("url", orderPage));
        // signupAlipay starts H5PayActivity for a result with request code 2000, passing the given
        // url.
        js(page, "signupAlipay", "{\"url\":\"" + URLUtils.UTIL_BASE_URL + "h5/alipay\"}");
        IntentForResult pay = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(2000, pay.requestCode);
        H5PayActivity alipay = open(H5PayActivity.class, pay.intent);
        assertEquals(URLUtils.UTIL_BASE_URL + "h5/alipay", loaded(alipay, R.id.h5_pay_webview));
        // Pressing back on the pay page sets its result; feeding that result to the order page
        // makes it reload the order url.
        alipay.findViewById(R.id.h5_pay_back_button).performClick();
        shadowOf(page).receiveResult(pay.intent, shadowOf(alipay).getResultCode(), shadowOf(alipay).getResultIntent());
        assertEquals(orderPage, loaded(page, R.id.webview));

        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 4x4 black PNG, sent as a base64 data URL in imgStr.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        js(page, "saveTicketPic", "{\"imgStr\":\"data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        TeacherSignWebActivity sign = open(TeacherSignWebActivity.class, new Intent().putExtra("title", "").putExtra("url", orderPage));
        // scanQR starts the scanner for a result. The scanner is set up but scans nothing, so the
        // page receives 'null' through a javascript: url.
        js(sign, "scanQR", "");
        IntentForResult scan = shadowOf(sign).getNextStartedActivityForResult();
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        shadowOf(sign).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:scanQRResult('null')", loaded(sign, R.id.webview));
    }
}
