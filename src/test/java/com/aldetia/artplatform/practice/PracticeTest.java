/*
 * Exercises the practice hub under Robolectric and provides the screen helpers that
 * InstitutionTest reuses. setUp starts the stub servers, logs in and has a binding to
 * DownloadBackgroundService served. Every screen is opened through open, which keeps its
 * controller in OPENED so tearDown can destroy it before the servers stop. papers walks from the
 * hub through online practice and the course list to the practice papers, download taps a row
 * button and waits for its dialog to finish, and practise answers and finishes a paper. Results
 * are checked in three places: saved answers on the backend stub, score files under SAVEPATH, and
 * leftover local answer rows through Tools.
 */
package com.aldetia.artplatform.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.exam.DownloadBackgroundService;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.practice.MyPracitceActivity;
import com.aldetia.artplatform.ui.practice.PracitceLineSelectActivity;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.PaperArchive;
import com.aldetia.stubs.Servers;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Jobs 29-31: the practice hub, practising a paper with its local score, and the practice records. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
        TestSupport.login("110101199001011234", "Art123456");
        TestSupport.serveBinding(DownloadBackgroundService.class);
    }

    @After
    public void tearDown() {
        closeOpened();
        Servers.stop();
    }

    /**
     * Static, so the static helpers and InstitutionTest can add to it; closeOpened empties it
     * after each test.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Opens a screen (closed again by closeOpened). */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup carries the screen through create to visible, and the controller is kept so the
        // screen can be destroyed later.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /** Leaves the screens a test opened, newest first, so that their timers end with them. */
    static void closeOpened() {
        // Goes newest first, so a screen is closed before the screen it was opened from.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            try {
                // A failure here is swallowed, so one controller that cannot be closed neither
                // stops the rest from closing nor hides the test's own result.
                OPENED.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Clearing the list keeps the next test from closing these controllers again.
        OPENED.clear();
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // Builds the class the intent names, so the screen type comes from the intent; the cast to
        // T is unchecked, so a mismatch shows up only where the caller uses the result.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    static View row(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // Waits until the adapter has more than position rows, so position 0 needs at least one
        // row.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return list.getAdapter().getView(position, null, list);
    }

    /** The hub as the home tile opens it, down to the practice papers of the course. */
    private MyPracitceActivity papers() {
        // Builds the intent the home tile would send: hide set to false, a title, and the
        // cloud-lesson url on the backend stub.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PracitceLineSelectActivity.class)
                .putExtra("hide", false).putExtra("title", "云课堂").putExtra("url", Servers.BACKEND_URL + "/h5/cloud-lesson");
        Activity hub = open(PracitceLineSelectActivity.class, start);
        hub.findViewById(R.id.pracitce_online_layout).performClick();
        Activity online = next(hub);
        online.findViewById(R.id.my_pracitce_layout).performClick();
        Activity courses = next(online);
        // The first course must be the one named in the stub data before its layout is tapped.
        View course = row(courses, R.id.my_exam_list, 0);
        assertEquals("乐理云课堂", ((TextView) course.findViewById(R.id.exam_name_text)).getText().toString());
        course.findViewById(R.id.my_course_layout).performClick();
        return next(courses);
    }

    /** Taps a row button of the paper and waits until its download dialog has the paper ready. */
    private static Dialog download(MyPracitceActivity papers, int button) {
        row(papers, R.id.my_exam_list, 0).findViewById(button).performClick();
        // Each condition guards the next against null: a dialog must exist and have the progress
        // text view, and that text must equal the completion message.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.beginexam_progress_bar_text) != null
                && "资源加载已完成".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.beginexam_progress_bar_text)).getText()));
        return ShadowDialog.getLatestDialog();
    }

    static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        // Depth-first, pre-order: the root is tested before its children and the first match in
        // child order wins, while a view that is not a ViewGroup has no children to scan.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The answer screen's own next/finish button (the one bound to its question). */
    static View nextButton(Activity a) {
        // Only the visible test_button whose tag is an Exam counts, so other views sharing that id
        // are skipped.
        return find(a.findViewById(R.id.test_btn_layout), v -> v.getId() == R.id.test_button && v.getTag() instanceof Exam && v.isShown());
    }

    static void tapNext(Activity a) throws InterruptedException {
        // A real 1100 ms pause comes before every next tap.
        Thread.sleep(1100);
        nextButton(a).performClick();
    }

    /** Ends the sitting on the answer sheet: its button, "结束…", then the end button held for 3 s; returns what opens next. */
    static Intent endOnSheet(Activity sheet) {
        // Clears earlier starts, so the intent returned is the one the end produces.
        shadowOf(sheet).clearNextStartedActivities();
        sheet.findViewById(R.id.start_exam_button).performClick();
        // Confirms the first dialog; idling the looper lets the second dialog appear before its
        // button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion).performClick();
        ShadowLooper.idleMainLooper();
        // Sends only ACTION_DOWN, stamped with the current uptime and no ACTION_UP, so the button
        // stays pressed while the wait below runs.
        long t = SystemClock.uptimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_high_opion)
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        TestSupport.waitFor(() -> shadowOf(sheet).peekNextStartedActivity() != null);
        return shadowOf(sheet).getNextStartedActivity();
    }

    /** Practises the paper: skips the video question, picks the given option of the choice question, finishes. */
    private Activity practise(MyPracitceActivity papers, int option) throws InterruptedException {
        download(papers, R.id.exam_button).findViewById(R.id.begin_exam_button).performClick();
        Activity paper = next(papers);
        // The first tap passes the video question unanswered, and the option index counts the
        // answers layout's children from 0.
        tapNext(paper);
        ((ViewGroup) paper.findViewById(R.id.test_answers_layout)).getChildAt(option).performClick();
        tapNext(paper);
        // Returns only after the paper screen finishes, so callers check the results after that
        // point.
        TestSupport.waitFor(paper::isFinishing);
        return paper;
    }

    @Test
    public void hubListsTheCoursesAndTheirPracticePapers() {
        MyPracitceActivity papers = papers();
        View paper = row(papers, R.id.my_exam_list, 0);
        assertEquals("云课堂练习卷", ((TextView) paper.findViewById(R.id.exam_name_text)).getText().toString());
        assertEquals("去练习", ((TextView) paper.findViewById(R.id.exam_button)).getText().toString());
        // The paper is not finished, so the 已完成 tab lists nothing.
        papers.findViewById(R.id.finished_btn).performClick();
        TestSupport.waitFor(() -> papers.findViewById(R.id.exam_no_layout).getVisibility() == View.VISIBLE);

        // A hub opened with an empty intent still offers the offline entry, whose url must begin
        // with the offline main address and a uid query.
        Activity hub = open(PracitceLineSelectActivity.class, new Intent());
        hub.findViewById(R.id.pracitce_offline_layout).performClick();
        Intent offline = shadowOf(hub).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), offline.getComponent().getClassName());
        assertTrue(offline.getStringExtra("url").startsWith(URLUtils.OFFLINE_MAIN_SY + "?uid="));
    }

    @Test
    public void practisingSubmitsThePaperAndWritesTheLocalScore() throws Exception {
        practise(papers(), 0);
        // Sign-up 30201 is saved with paperType USER_SIGN, and the second answer's selectIds is 1
        // when option 0 was tapped.
        JsonObject saved = Servers.backend().savedPaper("30201");
        assertEquals("USER_SIGN", saved.get("paperType").getAsString());
        JsonArray answers = Servers.backend().savedAnswers("30201");
        assertEquals("1", answers.get(1).getAsJsonObject().get("selectIds").getAsString());
        // Exactly one score file starts with 30201_9002_; it is a JSON array with one entry per
        // question, scoring 0 for the skipped video question and 0.5 for the choice question.
        File[] files = new File(URLUtils.SAVEPATH).listFiles((d, n) -> n.startsWith("30201_9002_"));
        assertEquals(1, files.length);
        JsonArray scores = JsonParser.parseString(new String(Files.readAllBytes(files[0].toPath()), "UTF-8")).getAsJsonArray();
        assertEquals(0, scores.get(0).getAsJsonObject().get("score").getAsDouble(), 0);
        assertEquals(0.5, scores.get(1).getAsJsonObject().get("score").getAsDouble(), 0);
        // No local answer rows for 9002 and 30201 remain after submission.
        assertTrue(Tools.selectWithExamId(RuntimeEnvironment.getApplication(), "9002", "30201").isEmpty());
    }

    @Test
    public void multiChoiceEarnsItsScoreWithAllItsRightOptions() throws Exception {
        // Points sign-up 30201 at paper 9001 through its id, archive url and md5, so the download
        // fetches that paper and checks it against that md5.
        PaperArchive all = Servers.backend().archive("9001");
        Servers.backend().setSignUpField("30201", "paperId", "9001");
        Servers.backend().setSignUpField("30201", "formalExamPaperUrl", Servers.BACKEND_URL + "/paper/" + all.zipName());
        Servers.backend().setSignUpField("30201", "formalExamPaperMd5", all.zipMd5);
        MyPracitceActivity papers = papers();
        download(papers, R.id.exam_button).findViewById(R.id.begin_exam_button).performClick();
        Activity paper = next(papers);
        tapNext(paper);
        ViewGroup options = paper.findViewById(R.id.test_answers_layout);
        // Options 0, 1 and 3 are picked; together they must earn the full 10 points.
        options.getChildAt(0).performClick();
        options.getChildAt(1).performClick();
        options.getChildAt(3).performClick();
        paper.findViewById(R.id.test_menu).performClick();
        // Opens the menu and taps the progress bar whose tag map has number 16, after which the
        // next tap ends the paper.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v.getId() == R.id.exam_question_item_progressbar
                && v.getTag() instanceof Map && Integer.valueOf(16).equals(((Map<?, ?>) v.getTag()).get("number"))).performClick();
        tapNext(paper);
        TestSupport.waitFor(paper::isFinishing);
        File[] files = new File(URLUtils.SAVEPATH).listFiles((d, n) -> n.startsWith("30201_9001_"));
        JsonArray scores = JsonParser.parseString(new String(Files.readAllBytes(files[0].toPath()), "UTF-8")).getAsJsonArray();
        assertEquals(10, scores.get(1).getAsJsonObject().get("score").getAsDouble(), 0);
    }

    @Test
    public void recordsOfThePaperAreListedWithScoresAndReviewedReadOnly() throws Exception {
        MyPracitceActivity papers = papers();
        practise(papers, 0);
        // A file for sign-up 130201 contains 30201_9002_ inside its name, yet the records list
        // must still show a single record.
        Files.write(new File(URLUtils.SAVEPATH, "130201_9002_1700000000000.txt").toPath(), "[]".getBytes());
        // After the download finishes, the simulate button opens the practice records instead of a
        // new practice.
        download(papers, R.id.simulate_button).findViewById(R.id.begin_exam_button).performClick();
        Activity records = next(papers);
        ListView list = records.findViewById(R.id.my_pracitce_record_list);
        assertEquals(1, list.getAdapter().getCount());
        View record = row(records, R.id.my_pracitce_record_list, 0);
        // The choice question is worth half a point.
        assertEquals("0.5", ((TextView) record.findViewById(R.id.exam_score_text)).getText().toString());

        record.findViewById(R.id.exam_button).performClick();
        Activity review = next(records);
        review.findViewById(R.id.test_menu).performClick();
        // Finds the menu's progress bar for question 900202 through the Exam stored under newExam
        // in its tag; its progress must be 100.
        View bar = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v.getId() == R.id.exam_question_item_progressbar
                && v.getTag() instanceof Map && "900202".equals(((Exam) ((Map<?, ?>) v.getTag()).get("newExam")).getbId()));
        assertEquals(100, ((ProgressBar) bar).getProgress());
        ShadowDialog.getLatestDialog().dismiss();
        tapNext(review);
        // Stepping through the review must store no local answer rows; the last button then reads
        // as the return-to-list action and closes the review.
        assertTrue(Tools.selectWithExamId(RuntimeEnvironment.getApplication(), "9002", "30201").isEmpty());
        View done = nextButton(review);
        assertEquals("返回列表", ((TextView) done).getText().toString());
        tapNext(review);
        TestSupport.waitFor(review::isFinishing);
    }
}
