package com.aldetia.artplatform.answer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Shared by the answer tests: exam 30001 entered as the app enters it; question n opened as the answer sheet opens it. */
public abstract class AnswerScreen {

    protected Intent entry;
    private final List<ActivityController<TestBGActivity>> opened = new ArrayList<>();

    @Before
    public void enter() {
        TestSupport.startServers();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        TestSupport.login("110101199001011234", "Art123456");
        entry = TestSupport.enterExam(signUp(Servers.backend().signUp("30001")));
    }

    @After
    public void leave() {
        for (ActivityController<TestBGActivity> c : opened) {
            ReflectionHelpers.callInstanceMethod(c.get(), "closeTimers");
        }
        Servers.stop();
    }

    /** The sign-up to enter with (a test may change it first). */
    protected JsonObject signUp(JsonObject seed) {
        return seed;
    }

    /** The exam screen showing question n (the "number" extra of the answer sheet). */
    protected TestBGActivity open(int n) {
        ActivityController<TestBGActivity> c = Robolectric.buildActivity(TestBGActivity.class, new Intent(entry).putExtra("number", n)).setup();
        opened.add(c);
        TestSupport.waitFor(() -> ((ViewGroup) c.get().findViewById(R.id.test_btn_layout)).getChildCount() > 0
                || c.get().isFinishing() || shadowOf(c.get()).peekNextStartedActivity() != null);
        return c.get();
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
