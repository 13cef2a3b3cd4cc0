package com.aldetia.artplatform.answer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.test.RecordActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Shared by the answer tests: exam 30001 entered as the app enters it; question n opened as the answer sheet opens it. */
public abstract class AnswerScreen {

    protected Intent entry;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void enter() {
        TestSupport.startServers();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        // the recorders write to the device's storage, which Robolectric reports unmounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.login("110101199001011234", "Art123456");
        entry = TestSupport.enterExam(signUp(Servers.backend().signUp("30001")));
        // what the device's decoder would report for the paper's audio
        for (String name : Servers.backend().archive("9001").media.keySet()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLUtils.SAVEPATH + "9001/" + name), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void leave() {
        // the screens' timers would go on posting into the next test
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() instanceof TestBGActivity) {
                ReflectionHelpers.callInstanceMethod(c.get(), "closeTimers");
            } else if (c.get() instanceof RecordActivity) {
                ((RecordActivity) c.get()).stopAll();
            }
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        Servers.stop();
    }

    /** The sign-up to enter with (a test may change it first). */
    protected JsonObject signUp(JsonObject seed) {
        return seed;
    }

    /** The exam screen showing question n (the "number" extra of the answer sheet). */
    protected TestBGActivity open(int n) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        TestBGActivity bg = start(TestBGActivity.class, new Intent(entry).putExtra("number", n));
        TestSupport.waitFor(() -> ((ViewGroup) bg.findViewById(R.id.test_btn_layout)).getChildCount() > 0
                || shadowOf(bg).peekNextStartedActivityForResult() != null);
        return bg;
    }

    /** A screen started with the intent its caller built (stopped after the test). */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** RecordActivity as its caller starts it, with the camera preview up. */
    protected RecordActivity recorder(Intent intent) {
        RecordActivity rec = start(RecordActivity.class, intent);
        surfaceCreated(rec.findViewById(R.id.surfaceView1));
        return rec;
    }

    /** The stored row (table UploadStatus) of question n, or null. */
    protected static StatusModel row(int n) {
        Exam e = MyApplication.getInstance().getMyExam().getNewExam().getExams().get(n);
        ArrayList<StatusModel> rows = Tools.selectWithExamIdAndTestId(RuntimeEnvironment.getApplication(), "9001", e.getGroupId(), e.getbId(), e.getQuestionId(), "30001");
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected static String title(TestBGActivity bg) {
        return ((TextView) bg.findViewById(R.id.test_title_text)).getText().toString();
    }

    protected static ViewGroup answers(TestBGActivity bg) {
        return bg.findViewById(R.id.test_answers_layout);
    }

    /** A back camera (id 0) and a front one (id 1). */
    protected static void cameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    protected static void surfaceCreated(SurfaceView view) {
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
    }

    /** Views under root (depth first) that pass the test. */
    protected static List<View> find(View root, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        if (test.test(root)) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), test));
            }
        }
        return out;
    }

    /** The bottom bar's "上一题", or (text null) its next/finish button, the one carrying the question. */
    protected static View button(TestBGActivity bg, String text) {
        return find(bg.findViewById(R.id.test_btn_layout), v -> text != null ? v instanceof TextView && text.contentEquals(((TextView) v).getText())
                : v.getId() == R.id.test_button && v.getTag() != null).get(0);
    }
}
