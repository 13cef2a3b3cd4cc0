/*
 * Tests the offline training hub that the third tile of expand_layout2 starts. The sign-up button
 * must open the sign-up web page. That page's JavaScript bridge must lead on to the orders page
 * and from there back to the hub. page() checks that each next intent targets
 * OfflineTrainingWebActivity with the expected URL, and that the WebView loaded exactly that URL.
 * js() calls a bridge method the way page script would.
 */
package com.aldetia.artplatform.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.offlineTraining.OfflineTrainingActivity;
import com.aldetia.artplatform.ui.offlineTraining.OfflineTrainingWebActivity;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The offline training hub from its home tile, its sign-up and order pages, and their pay and back links. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTrainingTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /**
     * The URL must start with the given constant followed by "?uid=", and the built page's WebView
     * must load that full URL unchanged.
     */
    private static Activity page(Activity from, String urlStart) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(OfflineTrainingWebActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("url"), intent.getStringExtra("url").startsWith(urlStart + "?uid="));
        Activity page = Robolectric.buildActivity(OfflineTrainingWebActivity.class, intent).setup().get();
        assertEquals(intent.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        return page;
    }

    /**
     * Looks up the object registered under the name "android", calls the named one-String method
     * by reflection with "{}", then idles the main looper so work posted by the call runs.
     */
    private static void js(Activity page, String method) throws Exception {
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, "{}");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hubOpensSignUpAndOrderPagesAndPayGoesToItsOrders() throws Exception {
        Activity main = HomeScreen.open();
        Intent intent = HomeScreen.tap(main, R.id.expand_layout2, 2);
        Activity hub = Robolectric.buildActivity(OfflineTrainingActivity.class, intent).setup().get();

        hub.findViewById(R.id.training_sign_button).performClick();
        // The sign-up button sets the application's pay target to "offlineTraining".
        assertEquals("offlineTraining", MyApplication.getInstance().getWitchPay());
        Activity sign = page(hub, URLUtils.OFFLINE_TRAINING_SIGN_SY);
        // the page asks to pay: the offline training orders open, and leaving them returns to the hub
        js(sign, "toPayBounce");
        Activity orders = page(sign, URLUtils.OFFLINE_TRAINING_ORDER_SY);
        js(orders, "toLast");
        Intent back = shadowOf(orders).getNextStartedActivity();
        assertEquals(OfflineTrainingActivity.class.getName(), back.getComponent().getClassName());
        // The return intent must carry exactly FLAG_ACTIVITY_CLEAR_TOP, and the orders page
        // finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertTrue(orders.isFinishing());

        hub.findViewById(R.id.training_order_button).performClick();
        // The hub's own order button opens the same orders page directly.
        page(hub, URLUtils.OFFLINE_TRAINING_ORDER_SY);
    }
}
