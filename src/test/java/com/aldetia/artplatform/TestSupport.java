package com.aldetia.artplatform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.DownloadBackgroundService;
import com.aldetia.artplatform.ui.exam.SynMissionFile;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.usercenter.LoginActivity;
import com.aldetia.artplatform.ui.utils.MyService;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.stubs.Servers;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Shared by the tests: the replacement servers with a fresh seed state, in the app's time zone. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the replacements anew (fresh state from the seed) and sets the exam time zone. */
    public static void startServers() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // Retrofit picks its Android platform (callbacks on the main looper, as on a device) only on this VM name
        System.setProperty("java.vm.name", "Dalvik");
        // Another test JVM on this machine may hold the fixed ports for a while: wait for them.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                Servers.start();
                return;
            } catch (IllegalStateException e) {
                if (!String.valueOf(e.getMessage()).contains("Address already in use") || System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on it); fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 20 s");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as Android does: the launcher activity that the manifest names for the package. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> startApp() {
        Context app = RuntimeEnvironment.getApplication();
        serveBinding(MyService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the bottom tab of that menu id in MainActivity; returns the fragment the navigation host then shows. */
    public static Fragment showTab(Activity main, int itemId) {
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        ViewGroup items = (ViewGroup) nav.getChildAt(0);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (nav.getMenu().getItem(i).getItemId() == itemId) {
                items.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        if (nav.getSelectedItemId() != itemId) {
            throw new AssertionError("tab not selected");
        }
        Fragment host = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Logs in through LoginActivity as a user does (privacy box ticked, ID number and password, login button). */
    public static void login(String idCardNo, String password) {
        serveBinding(MyService.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.main_privacy_radio_image).performClick();
        ((EditText) login.findViewById(R.id.account)).setText(idCardNo);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(login).clearNextStartedActivities();
    }

    /** Lets bindService reach a real instance of the service, as Android would (Robolectric binds nothing by itself). */
    public static <T extends Service> T serveBinding(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Calls a method of the JS bridge a web screen registers as "android" on its R.id.webview, as the page's script does. */
    public static void js(Activity page, String method, String json) throws Exception {
        Object bridge = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getJavascriptInterface("android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json);
        ShadowLooper.idleMainLooper();
    }

    /** What an exam list row does before it opens BeginExamActivity: the mode set and the sign-up saved as the current exam. */
    public static void chooseExam(JsonObject signUp, String type) {
        Context app = RuntimeEnvironment.getApplication();
        Tools.setSelectExamType(app, type);
        Tools.persistentObject(app, signUp.toString());
    }

    /** A camera preview frame (NV21, width x height) showing the picture. */
    public static byte[] cameraFrame(byte[] picture, int width, int height) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(picture));
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.createGraphics().drawImage(src, 0, 0, width, height, null);
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = img.getRGB(x, y);
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                out[y * width + x] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = width * height + (y / 2) * width + x;
                    out[i] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    out[i + 1] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                }
            }
        }
        return out;
    }

    /**
     * Enters a sign-up's exam (Servers.backend().signUp(id)) as the app does: the hub downloads, unzips and decrypts
     * the paper, the pre-exam tasks count as done (SynMissionFile, as after a sync), "开始考试" is confirmed (ExamTime
     * stored); returns the intent that opens TestBGActivity (the hub's own, or the one the face check starts on a pass).
     */
    public static Intent enterExam(JsonObject signUp) {
        Context app = RuntimeEnvironment.getApplication();
        serveBinding(DownloadBackgroundService.class);
        chooseExam(signUp, "exam");
        ActivityController<BeginExamActivity> hub = Robolectric.buildActivity(BeginExamActivity.class).setup();
        TextView ready = hub.get().findViewById(R.id.beginexam_progress_bar_text);
        waitFor(() -> "资源加载已完成".contentEquals(ready.getText()));
        new SynMissionFile().initSynMissionFile(app);
        hub.pause().stop().restart().start().resume();
        waitFor(() -> "资源加载已完成".contentEquals(ready.getText()));
        hub.get().findViewById(R.id.begin_exam_button).performClick();
        waitFor(() -> shadowOf(hub.get()).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion) != null));
        if (shadowOf(hub.get()).peekNextStartedActivity() == null) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        }
        Intent next = shadowOf(hub.get()).getNextStartedActivity();
        return TestBGActivity.class.getName().equals(next.getComponent().getClassName()) ? next : new Intent(app, TestBGActivity.class);
    }

    /**
     * Robolectric has no JPEG encoder for camera frames: this shadow of YuvImage turns the NV21 frame into a
     * Bitmap and lets Bitmap encode it (tests of camera screens use @Config(shadows = TestSupport.YuvJpeg.class)).
     */
    @Implements(YuvImage.class)
    public static class YuvJpeg {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = real.getWidth();
            int h = real.getHeight();
            byte[] d = real.getYuvData();
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = w * h + (y / 2) * w + (x & ~1);
                    float luma = d[y * w + x] & 0xFF;
                    float v = (d[i] & 0xFF) - 128;
                    float u = (d[i + 1] & 0xFF) - 128;
                    int r = Math.max(0, Math.min(255, Math.round(luma + 1.402f * v)));
                    int g = Math.max(0, Math.min(255, Math.round(luma - 0.344f * u - 0.714f * v)));
                    int b = Math.max(0, Math.min(255, Math.round(luma + 1.772f * u)));
                    argb[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
            Bitmap frame = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            return Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height())
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
