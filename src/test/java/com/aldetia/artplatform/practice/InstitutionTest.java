/*
 * Exercises institution exams under Robolectric, from the list to a submitted answer sheet. setUp
 * starts the stub servers, logs in, reports external storage as mounted, registers a back and a
 * front camera, and installs Gallery as the MediaStore provider backed by a 4096-byte video. list
 * opens the app on the my tab and follows the institution row, row(Activity) finds sign-up 30101
 * in that list, and startPaper taps the row's button to open InstitutionBGActivity. row(String)
 * then reads the answer rows the paper stores. Screens reached through PracticeTest's next are
 * registered there, so tearDown closes them before stopping the servers.
 */
package com.aldetia.artplatform.practice;

import static com.aldetia.artplatform.practice.PracticeTest.endOnSheet;
import static com.aldetia.artplatform.practice.PracticeTest.find;
import static com.aldetia.artplatform.practice.PracticeTest.next;
import static com.aldetia.artplatform.practice.PracticeTest.tapNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.institution.InstitutionBGActivity;
import com.aldetia.artplatform.ui.institution.InstitutionRecordActivity;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Institution exams as the "my" tab's institution row opens them: list, start, video answers, answer sheet, submit. */
@RunWith(RobolectricTestRunner.class)
public class InstitutionTest {

    /** The phone's video gallery (MediaStore): one video, whose file the app reads through DATA. */
    public static class Gallery extends ContentProvider {
        /**
         * Set in setUp before the provider is built; it is static because Robolectric creates the
         * provider instance itself.
         */
        static File video;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the uri, projection and selection: every query returns a single row whose
            // DATA column is the video's absolute path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[]{video.getAbsolutePath()});
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * The write operations change nothing: insert returns null, and delete and update report
         * zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServers();
        TestSupport.login("110101199001011234", "Art123456");
        // the recorder writes to the device's storage, which Robolectric reports unmounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers camera 0 as back-facing and camera 1 as front-facing, so the recorder can find
        // a camera of each kind.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        // 4096 zero bytes; the gallery step later checks that the answer file copied from this
        // video has exactly that length.
        Gallery.video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "recital.mp4");
        Files.write(Gallery.video.toPath(), new byte[4096]);
        // Attaches the provider under the MediaStore authority, so queries for gallery video uris
        // reach Gallery.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Closes the screens opened through PracticeTest's helpers before the stub servers stop.
        PracticeTest.closeOpened();
        Servers.stop();
    }

    /** The stored answer row of question 301 or 302 of paper 9003, or null. */
    private static StatusModel row(String questionId) {
        // Passes exam 9003, test 9003001, the id with 900 in front (900301 for 301), the id itself
        // and sign-up 30101; only the first matching row is returned.
        ArrayList<StatusModel> rows = Tools.selectWithExamIdAndTestId(RuntimeEnvironment.getApplication(), "9003", "9003001", "900" + questionId, questionId, "30101");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The institution list as the "my" tab's institution row opens it. */
    private static Activity list() {
        Activity main = TestSupport.startApp().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_my);
        // Runs the posted tab switch so the my tab's views exist before its institution row is
        // clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.jigou_sign_layout).performClick();
        // next opens whatever screen the click started, so the list's type is not asserted here.
        return next(main);
    }

    /** The row of sign-up 30101 in the list. */
    private static View row(Activity list) {
        ListView rows = list.findViewById(R.id.my_exam_list);
        // Waits for the first rows, then scans positions from 0 until it reaches the item whose id
        // is 30101.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        int position = 0;
        while (((MySignUpListResult.Data.PaperName) rows.getAdapter().getItem(position)).getId() != 30101) {
            position++;
        }
        return rows.getAdapter().getView(position, null, rows);
    }

    private InstitutionBGActivity startPaper() {
        Activity list = list();
        row(list).findViewById(R.id.exam_button).performClick();
        // The paper starts only after the row button's preparation, so the started intent is
        // awaited before next opens it.
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return next(list);
    }

    @Test
    public void fourTapsOnAPaperNameUploadItsFolder() {
        View name = row(list()).findViewById(R.id.exam_name_text);
        // Four clicks on the paper's name set off an upload of its folder, and the test waits
        // until the object store holds a key containing /30101/backup_9003.zip.
        for (int i = 0; i < 4; i++) {
            name.performClick();
        }
        TestSupport.waitFor(() -> Servers.objectStore().keys().toString().contains("/30101/backup_9003.zip"));
    }

    @Test
    public void paperIsStartedItsVideosAnsweredAndSubmittedThroughTheAnswerSheet() throws Exception {
        InstitutionBGActivity paper = startPaper();
        String dir = URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir();
        // Starting the paper must leave a shuffled content file in the exam folder and exactly one
        // exam-time row for 9003 and 30101.
        assertTrue(new File(dir, "content_shuffle.json").isFile());
        assertEquals(1, Tools.selectExamTimeWithExamIdUserSignId(paper, "9003", "30101").size());
        // 添加考生 opens the scanner screen with the camera preview (CameraX) and stays open.
        paper.findViewById(R.id.test_menu).performClick();
        Activity addUser = next(paper);
        assertEquals(View.VISIBLE, addUser.findViewById(R.id.add_user_layout).getVisibility());
        // The scanner screen must still be open after setup rather than finishing at once.
        assertFalse(addUser.isFinishing());

        // question 1: recorded; the take ends by itself when its 2 s are up
        paper.findViewById(R.id.test_record_button_layout).performClick();
        // The record tap shows a dialog, and its cancel button is the one that starts the recorder
        // for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_high_opion).performClick();
        IntentForResult forRecord = shadowOf(paper).getNextStartedActivityForResult();
        // The recorder must be started with request code 9090; it is built here from that same
        // intent.
        assertEquals(9090, forRecord.requestCode);
        ActivityController<InstitutionRecordActivity> recorder = Robolectric.buildActivity(InstitutionRecordActivity.class, forRecord.intent).setup();
        SurfaceView surface = recorder.get().findViewById(R.id.surfaceView1);
        // Robolectric's fake holder never creates a surface itself, so each registered callback is
        // told by hand; iterating over a copy keeps a callback that changes the list from breaking
        // the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(surface.getHolder());
        }
        // Runs the tasks the surface callbacks posted before the record button is tapped.
        ShadowLooper.idleMainLooper();
        recorder.get().findViewById(R.id.record_button).performClick();
        // The take ends on its own timer and finishes the recorder; the test waits for that and
        // then takes the screen through pause, stop and destroy.
        TestSupport.waitFor(recorder.get()::isFinishing);
        recorder.pause().stop().destroy();
        // The stored answer row for question 301 holds the take's file name, digits followed by
        // .mp4, in its start time field.
        assertTrue(row("301").getStartTime(), row("301").getStartTime().matches("\\d+\\.mp4"));
        // Robolectric's MediaRecorder writes no file: the take the camera would have written
        Files.write(new File(dir, row("301").getStartTime()).toPath(), new byte[2048]);
        // Returns the recorder's result as cancelled with no data, after which the paper's select
        // list must hold one entry.
        shadowOf(paper).receiveResult(forRecord.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, ((ListView) paper.findViewById(R.id.select_list)).getAdapter().getCount());

        // question 2: picked from the gallery
        tapNext(paper);
        paper.findViewById(R.id.test_record_button_layout).performClick();
        IntentForResult forPick = shadowOf(paper).getNextStartedActivityForResult();
        // Question 2 asks the gallery through ACTION_PICK; Gallery answers the returned uri ending
        // in 7 as it answers any uri.
        assertEquals(Intent.ACTION_PICK, forPick.intent.getAction());
        shadowOf(paper).receiveResult(forPick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7")));
        // The picked video is copied in the background; the copy under the answer's file name must
        // be the 4096 bytes written in setUp.
        TestSupport.waitFor(() -> row("302") != null);
        assertEquals(4096, new File(dir, row("302").getStartTime()).length());

        tapNext(paper);
        // Passing the last question opens the answer sheet for a result, with request code 9999.
        IntentForResult forSheet = shadowOf(paper).getNextStartedActivityForResult();
        assertEquals(9999, forSheet.requestCode);
        Activity sheet = PracticeTest.open(NewExamNoSlideSubmitActivity.class, forSheet.intent);
        // The sheet is built directly, not through startActivityForResult, so its calling activity
        // is set to the paper by hand.
        shadowOf(sheet).setCallingActivity(new ComponentName(paper, InstitutionBGActivity.class));
        // Tapping the first matching progress bar sends the paper back with number 0.
        find(sheet.findViewById(R.id.progress_layout), v -> v.getId() == R.id.exam_question_item_progressbar).performClick();
        Intent back = shadowOf(sheet).getNextStartedActivity();
        assertEquals(InstitutionBGActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(0, back.getIntExtra("number", -1));

        // the videos reach the object store in the background; until then the sheet refuses to end
        sheet.findViewById(R.id.start_exam_button).performClick();
        assertEquals("当前有题目正在上传，请上传完成后结束考试", ShadowToast.getTextOfLatestToast());
        // Both stored rows must reach status 1 before the sheet can be ended.
        TestSupport.waitFor(() -> "1".equals(row("301").getStatus()) && "1".equals(row("302").getStatus()));
        assertEquals(NewExamFinishedActivity.class.getName(), endOnSheet(sheet).getComponent().getClassName());
        // The backend stub keeps the answers in question order: the recorded take is the first
        // answer's textVideoUrl and the picked video the second's declaimUrl, each under the
        // object store's artplatform/app/9003/30101 path and its own file name.
        JsonArray answers = Servers.backend().savedAnswers("30101");
        String recorded = answers.get(0).getAsJsonObject().get("textVideoUrl").getAsString();
        assertTrue(recorded, recorded.startsWith(Servers.OSS_URL + "/artplatform/app/9003/30101/" + row("301").getStartTime()));
        String picked = answers.get(1).getAsJsonObject().get("declaimUrl").getAsString();
        assertTrue(picked, picked.startsWith(Servers.OSS_URL + "/artplatform/app/9003/30101/" + row("302").getStartTime()));
    }
}
