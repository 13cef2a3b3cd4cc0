/*
 * Runs a practice session over the question list held by MyApplication. It shows one question at a
 * time and, after the last one, submits every stored answer. initQuestion picks a helper class by
 * the question's type code and lets it build views into the title, answer and button containers,
 * then restores any locally saved answer. Navigation goes through submit, toPrevTest and
 * toNumberTest, which stop audio and clear those containers before the next build. A one-second
 * gate (isNP) rejects repeated taps. At the end, sortData merges saved answers from local storage
 * into the exam list, and submitData encrypts and posts them, writes a local score file and, once
 * the response has a body, deletes the local answer data.
 */
package com.aldetia.artplatform.ui.practice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.SelectAnswerModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.newexam.ExamQuestionSelectCallback;
import com.aldetia.artplatform.ui.newexam.ExamQuestionSelectView;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.result.NowResult;
import com.aldetia.artplatform.ui.result.SaveUserPaperResult;
import com.aldetia.artplatform.ui.test.DragExam;
import com.aldetia.artplatform.ui.test.DrawNotesExam;
import com.aldetia.artplatform.ui.test.LiveActivity;
import com.aldetia.artplatform.ui.test.MultipleMatchExam;
import com.aldetia.artplatform.ui.test.RecordVideoExam;
import com.aldetia.artplatform.ui.test.RhythmRecordMp3Exam;
import com.aldetia.artplatform.ui.test.SelectAndTextFillExam;
import com.aldetia.artplatform.ui.test.SelectExam;
import com.aldetia.artplatform.ui.test.SoundRhythmExam;
import com.aldetia.artplatform.ui.test.TakePhotoExam;
import com.aldetia.artplatform.ui.test.TextFillExam;
import com.aldetia.artplatform.ui.test.WebViewCallback;
import com.aldetia.artplatform.ui.test.WebViewPreExam;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.MarqueTextView;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.watermark.WaterMarkBg;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements WebViewCallback so web-built questions can move next or previous, and
 * ExamQuestionSelectCallback so the question picker dialog can jump to any question.
 */
public class PracitceBGActivity extends BaseActivity implements WebViewCallback, ExamQuestionSelectCallback {
    private LinearLayout answerContent;  //答案区域
    private RelativeLayout titleContent;  //标题区域
    private RelativeLayout buttonContent;  //按钮区域
    /**
     * Replaced in onCreate by a new list holding the same Exam objects as the application's exam
     * list. Index testNum is the question on screen.
     */
    private List<Exam> examList = new ArrayList<>();
    private Dialog mDialog;
    WebView webView;
    /**
     * 0-based index into examList of the shown question. submit, toPrevTest and toNumberTest move
     * it, and initQuestion reads it, so it must be in range before each initQuestion call.
     */
    private int testNum = 0;
    /**
     * Position code passed to every question helper so it can choose its buttons: "0" first, "1"
     * middle, "2" last, "-1" the only question. It is recomputed at the start of each normal
     * initQuestion build.
     */
    private String buttonType = "1";
    private boolean isShowTestMenu = true;
    /**
     * Question helpers, one per type family. initQuestion creates the matching one.
     * checkPlayersPlaying, closePlayers, closePlayersOnPause and resetExamNull reach the current
     * helper through these fields, so a new helper type needs a field and an entry in each of
     * those methods.
     */
    private SelectExam selectExam;
    private TextFillExam textFillExam;
    private TakePhotoExam takePhotoExam;
    private SoundRhythmExam soundRhythmExam;
    private RhythmRecordMp3Exam rhythmRecordMp3Exam;
    private RecordVideoExam recordVideoExam;
    private DrawNotesExam drawNotesExam;
    private DragExam dragExam;
    private MarqueTextView titleTextView;
    /**
     * The debounce timer and its task. nextAndPrevCountDown replaces both on each accepted tap,
     * and the task clears both when it fires.
     */
    private TimerTask mpTimerTask;
    private Timer npTimer;
    /**
     * True when a next or previous tap may be accepted. The timer thread writes it, hence
     * volatile.
     */
    private volatile boolean isNP = true;
    /**
     * The question picker dialog from showQuestion. toNumberTest dismisses it when a jump is made.
     */
    private AlertDialog questionDialog;
    private int rightCount = 0;
    private MultipleMatchExam multipleMatchExam;
    LinearLayout matchAnswerContent;
    private SelectAndTextFillExam selectAndTextFillExam;
    private AlertDialog qrDialog;
    /**
     * The live question last handed to LiveActivity. The result path in onActivityResult tags a
     * button with it so submit can advance past it.
     */
    private Exam liveExam;
    //考试时长和剩余时间
    private String examTime;
    private long leftTime;
    //web自定义题目相关数据
    private int webExamListCount;
    private Exam webExam;
    /**
     * Path of a video chosen in the gallery. onActivityResult stores it and the handler's message
     * 3 reads it on the main thread.
     */
    private String VIDEOPATH;
    private WebViewPreExam webViewPreExam;
    private long endTime;
    /**
     * Server time in milliseconds, written only by getNowTime's response. While it is 0,
     * initQuestion uses the device clock for the open-window check.
     */
    private long current;
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getPersistentObject();
        // FLAG_SECURE stops screenshots and screen recording of this window while URLUtils.ISCHEAT
        // is set.
        if (URLUtils.ISCHEAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Keeps the display awake while a question is being answered or recorded.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_pracitce_bg);
        RelativeLayout backRelativeLayout = (RelativeLayout) findViewById(R.id.nav_back);
        backRelativeLayout.setVisibility(View.VISIBLE);
        // The only way out of the screen, since dispatchKeyEvent swallows the back key. It stops
        // players before dropping the helpers, because resetExamNull alone only drops references.
        backRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePlayers();
                resetExamNull();
                answerContent.removeAllViewsInLayout();
                titleContent.removeAllViewsInLayout();
                // Resets the title area to wrap content, because the "not open yet" placeholder in
                // initQuestion gives it a fixed height.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleContent.setLayoutParams(layoutParams);
                buttonContent.removeAllViewsInLayout();
                if (matchAnswerContent != null) {
                    matchAnswerContent.removeAllViews();
                    matchAnswerContent.setVisibility(View.GONE);
                }
                finish();
            }
        });
        answerContent = (LinearLayout) findViewById(R.id.test_answers_layout);
        matchAnswerContent = (LinearLayout) findViewById(R.id.match_answers_layout);
        titleContent = (RelativeLayout) findViewById(R.id.test_title_content_layout);
        buttonContent = (RelativeLayout) findViewById(R.id.test_btn_layout);
        titleTextView = (MarqueTextView) findViewById(R.id.test_title_text);
        TextView menuTextView = (TextView) findViewById(R.id.test_menu);
        menuTextView.setVisibility(View.VISIBLE);
        menuTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestion();
            }
        });
        // -100 is a sentinel for a missing "number" extra. Without the extra, or with the
        // sentinel, practice starts at the first question.
        testNum = 0;
        if (getIntent().getIntExtra("number", -100) != -100) {
            testNum = getIntent().getIntExtra("number", 0);
        }
        examList = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        List<Exam> examNewList = new ArrayList<>();
        // Each Exam is the same object as in the application's list, so clearing checkAnswer here
        // is seen there too.
        for (int i = 0; i < examList.size(); i++) {
            Exam item = (Exam) examList.get(i);
            item.setCheckAnswer(false);
            examNewList.add(item);
        }
        examList = examNewList;
        System.out.println("examList is " + examList.size());
        // Exam minutes as text, from the application's exam record.
        examTime = MyApplication.getInstance().getMyExam().getExamMin() + "";
        System.out.println("testBG examTime is " + examTime);
        TextView waterTextView = (TextView) findViewById(R.id.water_mark_bg);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The watermark has three lines: the user's name, ID card number and today's date
        // (yyyy-MM-dd). "未知用户" stands in when either user field is null.
        List<String> waterTextList = new ArrayList<>();
        if (Tools.getLoginUser(this).getIdName() != null) {
            waterTextList.add(Tools.getLoginUser(this).getIdName());
        } else {
            waterTextList.add("未知用户");
        }
        if (Tools.getLoginUser(this).getIdCardNo() != null) {
            waterTextList.add(Tools.getLoginUser(this).getIdCardNo());
        } else {
            waterTextList.add("未知用户");
        }
        waterTextList.add(simpleDateFormat.format(new Date()));
        WaterMarkBg waterMarkBg = new WaterMarkBg(PracitceBGActivity.this, waterTextList, -30, 13);
        waterTextView.setBackgroundDrawable(waterMarkBg);

        // An empty list leaves the screen blank apart from the watermark and nav bar, since
        // initQuestion would fail on get(0).
        if (examList.size() > 0) {
            initQuestion();
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen. It also lets a video helper pick up a recording that
        // finished while another activity was in front.
        Tools.getPersistentObject();
        Tools.checkTokenExpiry(this);
        if (recordVideoExam != null) {
            recordVideoExam.setVideoWhenRecordStop();
        }
        super.onResume();
    }

    /**
     * Builds the question at testNum. If the question has an open window and the current time is
     * outside it, a placeholder is shown and nothing else is built. Otherwise buttonType is set,
     * the helper for the type code is created, and for most types the saved answer is restored.
     */
    public void initQuestion() {
        // testNum must be a valid index here; callers keep it within 0..size-1.
        Exam item = (Exam) examList.get(testNum);
        titleTextView.setText(item.getQuestionListModel().getQuestionDto().getTypeName());
        //题目限时开放
        if (item.getQuestionListModel().getShowStartSec() == -1 || item.getQuestionListModel().getShowEndSec() == -1) {
        } else {
            // Prefers server time from getNowTime. A value of 0 or less means none has arrived, so
            // the device clock is used.
            long currentTime = current;
            if (currentTime <= 0) {
                currentTime = System.currentTimeMillis();
            }
            // Both ends are offsets in seconds from the exam start date. For example, showStartSec
            // 600 and showEndSec 1800 open the question from start plus 600,000 ms to start plus
            // 1,800,000 ms, inclusive.
            long startTime = item.getQuestionListModel().getShowStartSec() * 1000 + DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
            long endTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss") + item.getQuestionListModel().getShowEndSec() * 1000;
            System.out.println("------current is " + this.current);
            if (currentTime >= startTime && currentTime <= endTime) {
            } else {
                // The "VISIBLE" tag marks this placeholder, and open_time_text shows the window as
                // "start 至 end".
                View view = LayoutInflater.from(PracitceBGActivity.this).inflate(R.layout.exam_dont_show, null, false);
                // Fills the screen height minus the status bar and 116dp of chrome. This is why
                // every navigation path resets titleContent to wrap content afterwards.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.getDisplayMetrics(this).heightPixels - Tools.getStatusBarHeight(this) - Tools.dip2px(this, 116));
                view.setTag("VISIBLE");
                TextView openTimeTextView = (TextView) view.findViewById(R.id.open_time_text);
                openTimeTextView.setText(DateTools.longToString(startTime, "yyyy-MM-dd HH:mm:ss") + " 至 " + DateTools.longToString(endTime, "yyyy-MM-dd HH:mm:ss"));
                titleContent.setLayoutParams(layoutParams);
                titleContent.addView(view);
                View button_view = LayoutInflater.from(PracitceBGActivity.this).inflate(R.layout.view_test_previos_btn_two, null);
                buttonContent.addView(button_view);
                AppCompatTextView button = (AppCompatTextView) button_view.findViewById(R.id.test_button);
                // The button carries the Exam so submit can read the type code from the view's
                // tag, just as the helper-built buttons do.
                button.setTag(item);
                // Returning here skips the buttonType update and the helper build, so no answer
                // restore happens for a closed question.
                return;
            }
        }
        // The checks run in order and later ones override earlier ones. With 5 questions, index 0
        // gives "0", 1 to 3 give "1", and 4 passes "1" and then becomes "2". With a single
        // question, index 0 goes "0" then "2" then "-1".
        if (testNum <= 0) {
            buttonType = "0";
        }
        if (testNum > 0 && testNum <= examList.size() - 1) {
            buttonType = "1";
        }
        if (testNum == examList.size() - 1) {
            buttonType = "2";
            if (examList.size() == 1) {
                buttonType = "-1";
            }
        }
        // Type codes picked up here: 10/11/12 choice, 160 choice with text, 40/130 video, 50 fill,
        // 60 rhythm tap, 30/61 audio recording, 20/70 attachment, 80 live, 91 matching, 140 web,
        // 150 note drawing, 170 drag ordering. Any other code builds nothing.
        if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")) {
            createSelect(item);  //选择
            newInitAnswer();
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")) {
            createSelectAndTextFill(item);  //选择问答
            newInitAnswer();
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")) {
            createRecordVideo(item);  //朗诵录像
            newInitAnswer();
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")) {
            createFill(item);  //填空
            newInitAnswer();
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")) {
            createSoundRhythm(item);  //节奏
            newInitAnswer();
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")) {
            createRhythmRecordMp3(item);  //朗诵录音
            newInitAnswer();
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")) {
            createTakePhoto(item);   //上传附件
            newInitAnswer();
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")) {//直播题
            // Live questions open in LiveActivity only on Lollipop or later. On older systems
            // nothing is built for them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createLive(item);
            }
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")) {//连线题
            System.out.println("------------exam.getQuestionListModel().getQuestionDto().getTypeCode() is " + item.getQuestionListModel().getQuestionDto().getTypeCode());
            createMultipleMatch(item);  //连线题
            newInitAnswer();
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")) {
            // Types 140, 150 and 170, like 80, do not call newInitAnswer, so no saved answer is
            // pushed into them here.
            createWeb(item);  //自定义
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")) {
            createDrawNotes(item);  //画音符题
        } else if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")) {
            createDrag(item);  //拖动排序题
        }
    }

    /**
     * Opens the question picker for the current exam. A pick comes back through
     * onQuestionSelectCallback.
     */
    private void showQuestion() {
        final ExamQuestionSelectView examQuestionSelectView = new ExamQuestionSelectView(PracitceBGActivity.this, MyApplication.getInstance().getMyExam().getDir(), MyApplication.getInstance().getMyExam(), examList.get(testNum), this);
        View view = examQuestionSelectView.initView();
        AlertDialog.Builder builder = new AlertDialog.Builder(PracitceBGActivity.this);
        builder.setView(view);
        questionDialog = builder.create();
        questionDialog.show();
        // The picker runs its own timer, so the timer is stopped whenever the dialog goes away,
        // whether by a pick or by cancel.
        questionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                examQuestionSelectView.stopTimer();
            }
        });
        Window dialogWindow = questionDialog.getWindow();
        Display display = getWindowManager().getDefaultDisplay();//选择模块题目界面中，窗口的宽高设置
        // Full display width and three quarters of the height, dividing first. A height of 1921
        // gives 1921 / 4 = 480, times 3 = 1440.
        dialogWindow.setLayout(getWindowManager().getDefaultDisplay().getWidth(), display.getHeight() / 4 * 3);
    }

    /**
     * Arms the tap gate: the task first runs one second after scheduling and sets isNP back to
     * true. Synchronized with the task body so a new arm and an old task cannot interleave.
     */
    public synchronized void nextAndPrevCountDown() {
        // Cancels any earlier timer and task, so only the newest one can reopen the gate.
        if (npTimer != null) {
            npTimer.cancel();
            npTimer.purge();
            npTimer = null;
        }
        if (mpTimerTask != null) {
            mpTimerTask.cancel();
            mpTimerTask = null;
        }
        npTimer = new Timer();
        mpTimerTask = new TimerTask() {
            @Override
            public void run() {
                //倒计时
                System.out.println("-----------------------mpTimerTask runing");
                // Locks on the activity, the same monitor the synchronized method uses.
                synchronized (PracitceBGActivity.this) {
                    // A task that was replaced before it ran cancels itself and leaves isNP alone.
                    // Otherwise an old task could reopen the gate early.
                    if (mpTimerTask != this) {
                        cancel();
                        return;
                    }
                    // Reopens the gate, then tears down this timer so the fixed-rate schedule
                    // fires only once.
                    isNP = true;
                    if (npTimer != null) {
                        npTimer.cancel();
                        npTimer.purge();
                        npTimer = null;
                    }
                    if (mpTimerTask != null) {
                        mpTimerTask.cancel();
                        mpTimerTask = null;
                    }
                }
            }
        };
        // One-second delay. The one-second period matters only if the teardown above does not
        // happen.
        npTimer.schedule(mpTimerTask, 1000, 1000);
    }

    /**
     * Handler for a question's "next" button; the button's tag must be the current Exam. After the
     * gate and a matching type code, it moves to the next index through toNumberTest, which calls
     * sortData after the last question.
     */
    public void submit(View view) {
        System.out.println("-------------------下一题 点击");
        // The gate is closed and re-armed before the audio check, so a refused tap also blocks
        // taps for about one second.
        if (isNP) {
            isNP = false;
            nextAndPrevCountDown();
            Exam item = (Exam) view.getTag();
            // The accepted codes are the same set that initQuestion builds. A tag with any other
            // code does nothing after arming the gate.
            if (item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160") || item.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")) {
                Tools.selectWithExamIdAndTestId(PracitceBGActivity.this, MyApplication.getInstance().getMyExam().getPaperId() + "", item.getGroupId(), item.getbId(), item.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");

                // Moving on is refused while checkPlayersPlaying reports the stem audio has to
                // finish.
                if (checkPlayersPlaying()) {
                    toNumberTest(testNum + 1);
                } else {
                    Tools.showToast(this, "音频播放完成后才可切换题目");
                }
            }
        } else {
            Tools.showToast(PracitceBGActivity.this, "请勿过快点击");
        }
    }

    /**
     * Jumps to 0-based index num. If num equals examList.size(), it goes to submission instead. It
     * first sets testNum to num - 1 and then increments, so with 5 questions, num 3 ends on index
     * 3, and num 5 fails the range test and calls sortData.
     */
    public void toNumberTest(int num) {
        // Selecting the question already shown only closes the picker.
        if (testNum == num) {
            if (questionDialog != null && questionDialog.isShowing()) {
                questionDialog.dismiss();
            }
            return;
        }
        if (questionDialog != null && questionDialog.isShowing()) {
            questionDialog.dismiss();
        }
        // testNum is overwritten before the range test. When the test fails, testNum stays at num
        // - 1.
        testNum = num - 1;
        // Tears down the current helper and views in the same order as the back button, then
        // builds the target question.
        if (testNum < examList.size() - 1) {
            closePlayers();
            resetExamNull();
            if (answerContent != null) {
                answerContent.removeAllViews();
            }
            if (titleContent != null) {
                titleContent.removeAllViews();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleContent.setLayoutParams(layoutParams);
            }
            if (buttonContent != null) {
                buttonContent.removeAllViews();
            }
            if (matchAnswerContent != null) {
                matchAnswerContent.removeAllViews();
                matchAnswerContent.setVisibility(View.GONE);
            }
            testNum++;
            initQuestion();
        } else {
            // Submission is posted to the UI thread because it clears views and shows a dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sortData();
                }
            });
        }
    }

    /**
     * Moves back one question through the same tap gate and audio check as submit. At index 0 it
     * only shows "当前为第1题".
     */
    public void toPrevTest() {
        if (isNP) {
            isNP = false;
            nextAndPrevCountDown();
            // The gate is already armed when this check refuses, so a retry within a second gets
            // "请勿过快点击".
            if (!checkPlayersPlaying()) {
                Tools.showToast(this, "音频播放完成后才可切换题目");
                return;
            }
            if (testNum > 0) {
                closePlayers();
                resetExamNull();
                if (answerContent != null) {
                    answerContent.removeAllViews();
                }
                if (titleContent != null) {
                    titleContent.removeAllViews();
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    titleContent.setLayoutParams(layoutParams);
                }
                if (buttonContent != null) {
                    buttonContent.removeAllViews();
                }
                if (matchAnswerContent != null) {
                    matchAnswerContent.removeAllViews();
                    matchAnswerContent.setVisibility(View.GONE);
                }
                testNum--;
                initQuestion();
            } else {
                Tools.showToast(this, "当前为第1题");
            }
        } else {
            Tools.showToast(this, "请勿过快点击");
        }
    }


    /**
     * Restores the saved answer of the question at testNum into the helper just built. Only the
     * first stored row is used, and nothing happens when no row exists. Choice types replay clicks
     * on the option views. Other types hand the stored text to the helper's setAnswer.
     */
    public void newInitAnswer() {
        System.out.println("----------------------------------------------newInitAnswer");
        Exam exam = examList.get(testNum);
        System.out.println("----------------------------------------------newInitAnswer is " + exam.getQuestionListModel().getScore());
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(PracitceBGActivity.this, MyApplication.getInstance().getMyExam().getPaperId() + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
        if (answers.size() > 0) {
            if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")) {
                String answer = answers.get(0).getAnswers();
                System.out.println("type 10 answer is " + answer);
                if (selectExam != null) {
                    ArrayList<SelectAnswerModel> list = selectExam.getSelectAnswerList();
                    for (int i = 0; i < list.size(); i++) {
                        SelectAnswerModel item = (SelectAnswerModel) list.get(i);
                        // An empty stored answer leaves every option unselected.
                        if (!answer.equalsIgnoreCase("")) {
                            if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")) {
                                // Type 11 matches options against the comma-separated saved
                                // ids.
                                if (Arrays.asList(Tools.trimArray(answer.split(","))).contains(item.getbId() + "")) {
                                    // Assumes child i of answerContent is the view of option i in
                                    // getSelectAnswerList, so both must be built in the same
                                    // order.
                                    View view = answerContent.getChildAt(i);
                                    selectExam.checkboxButtonOnClicked(view);
                                }
                            } else {
                                // For types 10 and 12 the stored answer must be a single numeric
                                // option id. Only the first matching option is clicked.
                                if (item.getbId() == Integer.parseInt(answer)) {
                                    View view = answerContent.getChildAt(i);
                                    selectExam.radioButtonOnClicked(view);
                                    break;
                                }
                            }

                        }
                    }
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")) {
                String answer = answers.get(0).getAnswers();
                if (selectAndTextFillExam != null) {
                    ArrayList<SelectAnswerModel> list = selectAndTextFillExam.getSelectAnswerList();
                    for (int i = 0; i < list.size(); i++) {
                        SelectAnswerModel item = (SelectAnswerModel) list.get(i);
                        // The stored answer for type 160 uses "#@#" between an option id and its
                        // free text.
                        if (!answer.trim().equalsIgnoreCase("") && !answer.trim().isEmpty()) {
                            // With selectType "2" (several options), entries are joined by
                            // "##@@##". For example, "3#@#note##@@##5" selects option 3 with the
                            // text "note" and option 5 with no text.
                            if (((String) exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("selectType")).equalsIgnoreCase("2")) {
                                String[] answer_arr = answer.split("##@@##");
                                for (int j = 0; j < answer_arr.length; j++) {
                                    if (answer_arr[j].split("#@#")[0].equals(item.getbId() + "")) {
                                        View view = answerContent.getChildAt(i);
                                        // Each option view is a RelativeLayout whose second child
                                        // is the option's text field. The text is filled before
                                        // the click is replayed.
                                        RelativeLayout content = (RelativeLayout) view;
                                        if (answer_arr[j].split("#@#").length > 1) {
                                            EditText textFillEditText = (EditText) content.getChildAt(1);
                                            textFillEditText.setText(answer_arr[j].split("#@#")[1]);
                                        }
                                        selectAndTextFillExam.checkboxButtonOnClicked(view);
                                        break;
                                    }
                                }

                            } else {
                                // The single-option form is "id#@#text". Only the part before the
                                // first "#@#" is parsed as the id.
                                if (item.getbId() == Integer.parseInt(answer.split("#@#")[0])) {
                                    View view = answerContent.getChildAt(i);
                                    RelativeLayout content = (RelativeLayout) view;
                                    if (answer.split("#@#").length > 1) {
                                        EditText textFillEditText = (EditText) content.getChildAt(1);
                                        textFillEditText.setText(answer.split("#@#")[1]);
                                    }
                                    selectAndTextFillExam.radioButtonOnClicked(view);
                                    break;
                                }
                            }

                        }
                    }
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")) {
                // Video, audio recording and attachment helpers are given the row's startTime
                // field rather than its answers field.
                recordVideoExam.setAnswer(answers.get(0).getStartTime());
                System.out.println("----------------------------recordVideoExam.setAnswer(((StatusModel) answers.get(0)).getAnswers()); is " + answers.get(0).getStartTime());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")) {
                textFillExam.setAnswer(answers.get(0).getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")) {
                System.out.println("((StatusModel)answers.get(0)).getAnswers() is " + answers.get(0).getAnswers());
                soundRhythmExam.setAnswer(answers.get(0).getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")) {
                rhythmRecordMp3Exam.setAnswer(answers.get(0).getStartTime());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")) {
                System.out.println("((StatusModel)answers.get(0)).getAnswers() is " + answers.get(0).getStartTime());
                takePhotoExam.setAnswer(answers.get(0).getStartTime());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")) {
                System.out.println("走到连线题 填充答案");
                // Guarded by a null check because the matching helper is stored on a separate
                // field from the answer container.
                if (multipleMatchExam != null) {
                    System.out.println("--------------((StatusModel) answers.get(0)).getAnswers() is " + answers.get(0).getAnswers());
                    multipleMatchExam.setAnswer(answers.get(0).getAnswers());
                }
            }
        }

    }

    /**
     * Drag ordering. Like the other builders, it keeps the helper on a field so the cleanup
     * methods can reach it.
     */
    public void createDrag(Exam item) {
        dragExam = new DragExam();
        dragExam.createWebExam(this, item, titleContent, answerContent, buttonType, buttonContent, PracitceBGActivity.this);
    }

    public void createDrawNotes(Exam item) {
        drawNotesExam = new DrawNotesExam();
        drawNotesExam.createWebExam(this, item, titleContent, answerContent, buttonType, buttonContent, PracitceBGActivity.this);
    }

    /**
     * Web questions get only the button container. The helper reports next and previous back
     * through webViewToNextCallback and webViewToPrevCallback.
     */
    public void createWeb(Exam item) {
        webViewPreExam = new WebViewPreExam();
        webViewPreExam.createWebExam(PracitceBGActivity.this, item, buttonType, buttonContent, PracitceBGActivity.this);
    }

    /**
     * Remembers the question, then opens LiveActivity with request code 2000, passing the exam
     * record and the question.
     */
    public void createLive(Exam item) {
        this.liveExam = item;
        Intent intent = new Intent(this, LiveActivity.class);
        intent.putExtra("examInfo", MyApplication.getInstance().getMyExam());
        intent.putExtra("liveExam", item);
        startActivityForResult(intent, 2000);
    }

    /**
     * Fetches server time asynchronously and stores it in current for the open-window check in
     * initQuestion. A question built before the reply arrives is checked against the device clock.
     */
    public void getNowTime() {
        String timestamp = System.currentTimeMillis() + "";
        // The per-request key is the first 16 characters of the MD5 of token plus timestamp. The
        // same key encrypts the body and builds the response converter, and the timestamp is also
        // sent for the signature.
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timestamp).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL).addConverterFactory(CustomGsonConverterFactory.create(aesKey)).build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);//接口
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("uid", Tools.getLoginUser(this).getId());
        Gson gson = new Gson();
        String jsonData = gson.toJson(paramsMap);
        String encryptJsonData = Tools.JsonToAesParams(jsonData, aesKey);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), encryptJsonData);
        Call<NowResult> call = request.now(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(PracitceBGActivity.this), timestamp, Tools.getSignature(PracitceBGActivity.this, timestamp), requestBody);
        call.enqueue(new Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                // Each level may be null. In that case, and on failure, current keeps its previous
                // value.
                if (response.body() != null) {
                    if (response.body().getData() != null) {
                        if (response.body().getData().getSysTime() != null) {
                            current = Long.parseLong(response.body().getData().getSysTime());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable throwable) {

            }
        });
    }

    /**
     * Saves one answer locally for the current paper and sign-up: it updates the row if one exists
     * for the question, otherwise it inserts one. The insert passes the sign-up id before the
     * question id, unlike the select and update calls, and adds the question version, the type
     * code and an empty string.
     */
    public void saveAnswers(Context context, long paperId, Exam exam, String answer) {
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, paperId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
        System.out.println("answers size is " + answers.size());
        if (answers.size() > 0) {
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(context, paperId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "", answer);
        } else {
            System.out.println("新增了");
            Tools.insertAnswer(context, paperId + "", exam.getGroupId(), exam.getbId(), MyApplication.getInstance().getMyExam().getId() + "", exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), "", answer);
        }
    }

    /**
     * Matching questions draw into their own container, which is shown and emptied here and hidden
     * again by every teardown path.
     */
    public void createMultipleMatch(Exam item) {
        matchAnswerContent.setVisibility(View.VISIBLE);
        matchAnswerContent.removeAllViews();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.test_title_layout);
        // Besides the shared containers, the helper gets the question index, the total count, the
        // exam's paper data and sign-up id, and the title bar layout.
        multipleMatchExam = new MultipleMatchExam(this, testNum, item, titleContent, MyApplication.getInstance().getMyExam().getDir(), matchAnswerContent, buttonType, buttonContent, examList.size(), MyApplication.getInstance().getMyExam().getPaperId(), MyApplication.getInstance().getMyExam().getExamModel(), MyApplication.getInstance().getMyExam().getId() + "", layout, null);
    }

    public void createSelect(Exam item) {
        selectExam = new SelectExam();
        // The last argument sets the finish-button label "完成练习".
        selectExam.createSelectExam(this, item, titleContent, answerContent, buttonType, buttonContent, "完成练习");
    }

    public void createSelectAndTextFill(Exam item) {
        selectAndTextFillExam = new SelectAndTextFillExam();
        selectAndTextFillExam.createSelectAndTextFillExam(this, item, titleContent, answerContent, buttonType, buttonContent);
    }

    public void createRecordVideo(Exam item) {
        recordVideoExam = new RecordVideoExam();
        recordVideoExam.createRecordVideoExam(this, item, titleContent, answerContent, buttonType, buttonContent);
    }

    public void createSoundRhythm(Exam item) {
        soundRhythmExam = new SoundRhythmExam();
        soundRhythmExam.createSoundRhythmExam(this, item, titleContent, answerContent, buttonType, buttonContent);
    }

    public void createTakePhoto(Exam item) {
        takePhotoExam = new TakePhotoExam();
        // The trailing null is an optional argument of the photo helper that this screen does not
        // supply.
        takePhotoExam.createTakePhoneExam(this, item, titleContent, answerContent, buttonType, buttonContent, null);
    }

    public void createFill(Exam item) {
        textFillExam = new TextFillExam();
        textFillExam.createTextFillExam(this, item, titleContent, answerContent, buttonType, buttonContent);
    }

    public void createRhythmRecordMp3(Exam item) {
        rhythmRecordMp3Exam = new RhythmRecordMp3Exam();
        rhythmRecordMp3Exam.createRhythmRecordMp3Exam(this, item, titleContent, answerContent, buttonType, buttonContent);
    }

    /**
     * Button hook for "previous". The same gate and audio check as toPrevTest apply.
     */
    public void prevButtonOnClicked(View view) {
        toPrevTest();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Returns true when switching questions is allowed, despite the name. Only the first helper in
     * the listed order that has a stem view is checked. A soundPlayTime of 0 or less allows
     * switching; otherwise isAudioCanPlay decides. With no helper or stem view, it returns true.
     */
    public boolean checkPlayersPlaying() {
        boolean sTag = true;
        if (selectExam != null && selectExam.testStemView != null) {
            if (selectExam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (selectExam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }

        } else if (takePhotoExam != null && takePhotoExam.testStemView != null) {
            if (takePhotoExam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (takePhotoExam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }

        } else if (textFillExam != null && textFillExam.testStemView != null) {
            if (textFillExam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (textFillExam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }
        } else if (soundRhythmExam != null && soundRhythmExam.testStemView != null) {
            if (soundRhythmExam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (soundRhythmExam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }
        } else if (rhythmRecordMp3Exam != null && rhythmRecordMp3Exam.testStemView != null) {
            if (rhythmRecordMp3Exam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (rhythmRecordMp3Exam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }
        } else if (recordVideoExam != null && recordVideoExam.testStemView != null) {
            if (recordVideoExam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (recordVideoExam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }
        } else if (drawNotesExam != null && drawNotesExam.testStemView != null) {
            if (drawNotesExam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (drawNotesExam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }
        } else if (dragExam != null && dragExam.testStemView != null) {
            if (dragExam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (dragExam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }
        } else if (multipleMatchExam != null && multipleMatchExam.testStemView != null) {
            if (multipleMatchExam.testStemView.soundPlayTime <= 0) {
                sTag = true;
            } else {
                if (multipleMatchExam.testStemView.isAudioCanPlay) {
                    sTag = true;
                } else {
                    sTag = false;
                }
            }
        }
        return sTag;
    }

    /**
     * Stops all media of the current helper and drops each stem view. It must run before
     * resetExamNull, which only clears references. Photo, recording and matching helpers also stop
     * their own timers, recordings or answer sounds here.
     */
    public void closePlayers() {
        if (selectExam != null && selectExam.testStemView != null) {
            selectExam.testStemView.stopPlayer();
            selectExam.testStemView = null;
        }
        if (takePhotoExam != null && takePhotoExam.testStemView != null) {
            takePhotoExam.closeTimer();
            takePhotoExam.testStemView.stopPlayer();
            takePhotoExam.testStemView = null;
            takePhotoExam.stopAutoRead();
        }
        if (textFillExam != null && textFillExam.testStemView != null) {
            textFillExam.testStemView.stopPlayer();
            textFillExam.testStemView = null;
        }
        if (soundRhythmExam != null && soundRhythmExam.testStemView != null) {
            soundRhythmExam.testStemView.stopPlayer();
            soundRhythmExam.testStemView = null;
        }
        // Recording helpers are stopped even without a stem view, since their own player and
        // recorder are separate from it.
        if (rhythmRecordMp3Exam != null) {
            rhythmRecordMp3Exam.stopPlayer();
            rhythmRecordMp3Exam.resolveStopRecord();
            if (rhythmRecordMp3Exam.testStemView != null) {
                rhythmRecordMp3Exam.testStemView.stopPlayer();
                rhythmRecordMp3Exam.testStemView = null;
            }
        }
        if (recordVideoExam != null) {
            recordVideoExam.stopPlayer();
            if (recordVideoExam.testStemView != null) {
                recordVideoExam.testStemView.stopPlayer();
                recordVideoExam.testStemView = null;
            }
        }
        if (drawNotesExam != null && drawNotesExam.testStemView != null) {
            drawNotesExam.testStemView.stopPlayer();
            drawNotesExam.testStemView = null;
        }
        if (dragExam != null && dragExam.testStemView != null) {
            dragExam.testStemView.stopPlayer();
            dragExam.testStemView = null;
        }
        if (multipleMatchExam != null && multipleMatchExam.testStemView != null) {
            multipleMatchExam.testStemView.stopPlayer();
            multipleMatchExam.testStemView = null;
            multipleMatchExam.stopAnswerSound();
        }
    }

    /**
     * The pause version of closePlayers: it stops the same players and recordings but keeps the
     * stem views and helpers, so the question stays built when the screen comes back.
     */
    public void closePlayersOnPause() {
        if (selectExam != null && selectExam.testStemView != null) {
            selectExam.testStemView.stopPlayer();
        }
        if (takePhotoExam != null && takePhotoExam.testStemView != null) {
            takePhotoExam.testStemView.stopPlayer();
        }
        if (textFillExam != null && textFillExam.testStemView != null) {
            textFillExam.testStemView.stopPlayer();
        }
        if (soundRhythmExam != null && soundRhythmExam.testStemView != null) {
            soundRhythmExam.testStemView.stopPlayer();
        }
        if (rhythmRecordMp3Exam != null) {
            rhythmRecordMp3Exam.stopPlayer();
            rhythmRecordMp3Exam.resolveStopRecord();
            if (rhythmRecordMp3Exam.testStemView != null) {
                rhythmRecordMp3Exam.testStemView.stopPlayer();
            }
        }
        if (recordVideoExam != null) {
            recordVideoExam.stopPlayer();
            if (recordVideoExam.testStemView != null) {
                recordVideoExam.testStemView.stopPlayer();
            }
        }
        if (drawNotesExam != null && drawNotesExam.testStemView != null) {
            drawNotesExam.testStemView.stopPlayer();
        }
        if (dragExam != null && dragExam.testStemView != null) {
            dragExam.testStemView.stopPlayer();
        }
        if (multipleMatchExam != null && multipleMatchExam.testStemView != null) {
            multipleMatchExam.testStemView.stopPlayer();
            multipleMatchExam.stopAnswerSound();
        }
    }

    /**
     * Drops every helper reference so the next build starts clean. Stem views are cleared too, in
     * case they were not already.
     */
    public void resetExamNull() {
        if (takePhotoExam != null) {
            takePhotoExam.testStemView = null;
            takePhotoExam = null;
        }
        if (selectExam != null) {
            selectExam.testStemView = null;
            selectExam = null;
        }
        if (textFillExam != null) {
            textFillExam.testStemView = null;
            textFillExam = null;
        }
        if (soundRhythmExam != null) {
            soundRhythmExam.testStemView = null;
            soundRhythmExam = null;
        }
        if (rhythmRecordMp3Exam != null) {
            rhythmRecordMp3Exam.testStemView = null;
            rhythmRecordMp3Exam = null;
        }
        if (recordVideoExam != null) {
            recordVideoExam.testStemView = null;
            recordVideoExam = null;
        }
        if (multipleMatchExam != null) {
            multipleMatchExam.testStemView = null;
            multipleMatchExam = null;
        }
        // Draw and drag helpers call nativeSetNotes before they are dropped.
        if (drawNotesExam != null) {
            drawNotesExam.nativeSetNotes();
            drawNotesExam.testStemView = null;
            drawNotesExam = null;
        }
        if (dragExam != null) {
            dragExam.nativeSetNotes();
            dragExam.testStemView = null;
            dragExam = null;
        }
    }

    /**
     * Clears the question and opens the answer-sheet screen with request code 9999. On return,
     * onActivityResult rebuilds the question at testNum.
     */
    private void toSubmitView() {
        closePlayers();
        resetExamNull();
        answerContent.removeAllViewsInLayout();
        titleContent.removeAllViewsInLayout();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleContent.setLayoutParams(layoutParams);
        buttonContent.removeAllViewsInLayout();
        if (matchAnswerContent != null) {
            matchAnswerContent.removeAllViews();
            matchAnswerContent.setVisibility(View.GONE);
        }
        Intent intent = new Intent(PracitceBGActivity.this, NewExamNoSlideSubmitActivity.class);
        startActivityForResult(intent, 9999);
    }

    /**
     * Branches are tested in order and only one runs. Request codes 1001, 66, 9090 and 9999 are
     * matched by request, while 2000 and 3000 are matched by result code, whichever request they
     * come from.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 carries an image path for the photo helper. It is ignored if the helper was dropped
        // meanwhile.
        if (requestCode == 1001 && data != null) {
            if (takePhotoExam != null) {
                takePhotoExam.setResult(PracitceBGActivity.this, data.getStringExtra("imagePath"));
            }
        } else if (requestCode == 66 && resultCode == RESULT_OK && null != data) {//处理选择视频回调
            Uri selectedVideo = data.getData();
            String[] filePathColumn = {MediaStore.Video.Media.DATA};
            // Resolves the picked video's file path through the MediaStore DATA column. The copy
            // is then handed to the handler.
            Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            VIDEOPATH = cursor.getString(columnIndex);
            cursor.close();
            System.out.println("VIDEOPATH is " + VIDEOPATH);
            // Message 3 makes the handler copy VIDEOPATH into the video helper.
            Message message = new Message();
            message.what = 3;
            handler.sendMessage(message);
        } else if (resultCode == 2000) {//处理直播题目回调
            System.out.println("------------------------回来了");
            // A detached button tagged with the live question stands in for a tap on "下一题". The
            // answer "succses" is saved first so the live question counts as answered.
            View button_view = LayoutInflater.from(PracitceBGActivity.this).inflate(R.layout.view_test_previos_btn_two, null);
            AppCompatTextView button = (AppCompatTextView) button_view.findViewById(R.id.test_button);
            button.setText("下一题");
            button.setTag(liveExam);
            saveAnswers(PracitceBGActivity.this, MyApplication.getInstance().getMyExam().getPaperId(), liveExam, "succses");
            // This goes through submit's tap gate, so the return is ignored if a tap was accepted
            // within the last second.
            submit(button);
        } else if (resultCode == 3000) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MyApplication.getInstance().getMyExam().getSkipAnswerSheet() != null) {
                        if (MyApplication.getInstance().getMyExam().getSkipAnswerSheet().equalsIgnoreCase("1")) {
                            sortData();
                        } else {
                            toSubmitView();
                        }
                    } else {
                        toSubmitView();
                    }
                }
            });
        } else if (requestCode == 9090) {
            System.out.println("------- 9090");
            if (recordVideoExam != null) {
                recordVideoExam.setVideoWhenRecordStop();
            }
        } else if (requestCode == 9999) {
            initQuestion();
        }
    }

    /**
     * Opens the gallery video picker. The result arrives as request code 66.
     */
    private void choiceVideo() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 66);
    }

    /**
     * Created on the main thread, so these messages run there. Message 2 starts submission and
     * message 3 copies a picked video.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sortData();
                        }
                    });
                    break;
                }
                case 3: {
                    if (recordVideoExam != null) {
                        recordVideoExam.copy(VIDEOPATH);
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Consumes every back-key event, both press and release, so the screen can be left only
     * through the nav back button and its cleanup.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { //监控/拦截/屏蔽返回键
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Stops audio and recording when the screen leaves the foreground, without tearing down the
     * question.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closePlayersOnPause();
    }

    /**
     * Posts to the UI thread because submit touches views. The view must carry the current Exam as
     * its tag, as submit requires.
     */
    @Override
    public void webViewToNextCallback(final View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submit(view);
            }
        });
    }

    @Override
    public void webViewToPrevCallback(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toPrevTest();
            }
        });
    }

    /**
     * Hides the soft keyboard for the window that owns the token. A null token is ignored.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Pick from the question dialog. questionNum is taken as a 0-based index by toNumberTest and
     * is refused while stem audio has to finish.
     */
    @Override
    public void onQuestionSelectCallback(int questionNum) {
        if (checkPlayersPlaying()) {
            toNumberTest(questionNum);
        } else {
            Tools.showToast(this, "音频播放完成后才可切换题目");
        }
    }

    /**
     * Tears down the current question, copies every locally saved answer onto the application's
     * Exam objects, and submits them all. Questions with no saved row keep whatever answers value
     * they already hold.
     */
    public void sortData() {
        closePlayers();
        resetExamNull();
        if (answerContent != null) {
            answerContent.removeAllViewsInLayout();
        }
        if (titleContent != null) {
            titleContent.removeAllViewsInLayout();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleContent.setLayoutParams(layoutParams);
        }
        if (buttonContent != null) {
            buttonContent.removeAllViewsInLayout();
        }
        if (matchAnswerContent != null) {
            matchAnswerContent.removeAllViews();
            matchAnswerContent.setVisibility(View.GONE);
        }
        // Loads all saved rows for this paper's bId and sign-up id.
        ArrayList<StatusModel> answers = Tools.selectWithExamId(PracitceBGActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        ArrayList<Exam> list = new ArrayList<>();
        ArrayList<Exam> nextList = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        for (int i = 0; i < nextList.size(); i++) {
            Exam item = nextList.get(i);
            for (int j = 0; j < answers.size(); j++) {
                StatusModel stat = answers.get(j);
                // A question matches a row when both questionId and bId are equal, ignoring case.
                // The first matching row wins.
                if (item.getQuestionId().equalsIgnoreCase(stat.getQuestionId()) && item.getbId().equalsIgnoreCase(stat.getbId())) {
                    item.setAnswers(stat.getAnswers());
                    break;
                }
            }
        }
        submitData(nextList);
    }

    /**
     * Builds the submission from the given exams and posts it encrypted. It needs at least one
     * stored exam-time row, whose startTime must be epoch milliseconds as text. It also writes the
     * score list to a local file before the request.
     */
    public void submitData(ArrayList<Exam> list) {
        // get(0) below fails with an empty list, so an exam-time row must already be saved for
        // this paper and sign-up.
        ArrayList<StatusModel> startTimeList = Tools.selectExamTimeWithExamIdUserSignId(PracitceBGActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        String startTime = ((StatusModel) startTimeList.get(0)).getStartTime();
        String startTimeOnFile = ((StatusModel) startTimeList.get(0)).getStartTime();
        // Converts the stored epoch milliseconds to "yyyy-MM-dd HH:mm:ss" for startDateVal.
        String startDateVal = DateTools.longToString(Long.parseLong(startTime), "yyyy-MM-dd HH:mm:ss");
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String timestamp = System.currentTimeMillis() + "";
        // Same key scheme as getNowTime: first 16 characters of MD5(token plus timestamp), used
        // for both the body and the converter.
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timestamp).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL).addConverterFactory(CustomGsonConverterFactory.create(aesKey)).build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);//接口
        ArrayList<Map<String, Object>> qlist = new ArrayList<Map<String, Object>>();//提交结果用
        ArrayList<Map<String, Object>> flist = new ArrayList<Map<String, Object>>();//提交分数用
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The end time is always formatted in GMT+08, whatever the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String endDateVal = sdf.format(new Date());
        // Each exam adds one answer map and one score map, in list order. Both carry the question
        // ids, version and type.
        for (int i = 0; i < list.size(); i++) {
            Exam exam = (Exam) list.get(i);
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, Object> fmap = new HashMap<String, Object>();
            map.put("paperQuestionId", exam.getbId());
            fmap.put("paperQuestionId", exam.getbId());
            map.put("questionId", exam.getQuestionId());
            fmap.put("questionId", exam.getQuestionId());
            map.put("questionVer", exam.getQuestionListModel().getQuestionVer());
            fmap.put("questionVer", exam.getQuestionListModel().getQuestionVer());
            map.put("questionType", exam.getQuestionListModel().getQuestionDto().getTypeCode());
            fmap.put("questionType", exam.getQuestionListModel().getQuestionDto().getTypeCode());
            // Every question gets a score in the record; only choice questions can earn one.
            fmap.put("score", "0");
            if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")) {
                //选择
                map.put("selectIds", exam.getAnswers());
                fmap.put("selectIds", exam.getAnswers());
                // detailsList is the choice options as Gson maps.
                ArrayList<Map<String, Object>> detailsList = (ArrayList<Map<String, Object>>) exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("detailsList");
                // Option bIds in detailsList are Doubles from Gson, so 7.0 is turned into "7". The
                // score is earned when the chosen ids (",2,5" for multi-choice) are exactly the
                // options with isAnswer "1".
                String rightIds = "";
                for (int j = 0; j < detailsList.size(); j++) {
                    Map<String, Object> item = detailsList.get(j);
                    if (((String) item.get("isAnswer")).equalsIgnoreCase("1")) {
                        rightIds += "," + (int) ((Double) item.get("bId")).doubleValue();
                    }
                }
                // The answer must be non-blank, and the two id sets are compared as sets, so "5,2"
                // and "2,5" score the same and repeats do not matter.
                if (exam.getAnswers() != null && !exam.getAnswers().trim().isEmpty()
                        && new HashSet<>(Arrays.asList(Tools.trimArray(exam.getAnswers().split(",")))).equals(new HashSet<>(Arrays.asList(Tools.trimArray(rightIds.split(",")))))) {
                    fmap.put("score", exam.getQuestionListModel().getScore());
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")) {
                //拍照
                map.put("writeImgUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")) {
                //朗诵录音
                map.put("singAudioUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")) {
                //朗诵录像
                map.put("textVideoUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")) {
                //填空
                if (exam.getAnswers() == null || exam.getAnswers().trim().equalsIgnoreCase("") || exam.getAnswers().trim().isEmpty()) {
                    // A null or blank answer, or one made only of "#@#" separators, is sent as an
                    // empty fillBlankVal.
                    map.put("fillBlankVal", "");
                } else {
                    // For example, "#@##@#" becomes "  ", which is blank, so an empty value is
                    // sent.
                    if (exam.getAnswers().replace("#@#", " ").trim().isEmpty()) {
                        map.put("fillBlankVal", "");
                    } else {
                        map.put("fillBlankVal", exam.getAnswers());
                    }
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")) {
                //拖动排序
                map.put("dragVal", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")) {
                //节奏，提交相对第一拍的间隔
                String beat = exam.getAnswers();
                if (beat == null || beat.trim().equalsIgnoreCase("") || beat.trim().isEmpty()) {
                    map.put("rhythmBeatVal", beat);
                } else {
                    // Each beat must parse as a long. For example, "1000,1500,2200" uses 1000 as
                    // the base and sends "500,1200,", with a trailing comma.
                    String[] arr = beat.split(",");
                    long valueFirst = 0l;
                    // With a single beat the base stays 0, so "1000" is sent as "1000,".
                    if (arr.length > 1) {
                        valueFirst = Long.parseLong(arr[0]);
                    }
                    String endBeat = "";
                    for (int j = 0; j < arr.length; j++) {
                        long item = Long.parseLong(arr[j]);
                        // Beats earlier than the first are dropped, and the first beat itself
                        // gives 0, which is skipped below.
                        if (item < valueFirst) {

                        } else {
                            long realBeat = item - valueFirst;
                            if (realBeat != 0) {
                                endBeat += realBeat + ",";
                            }
                        }
                    }
                    map.put("rhythmBeatVal", endBeat);
                }

            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")) {
                map.put("rhythmSingAudioUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")) {
                //画图
                map.put("drawImgUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")) {
                if (exam.getAnswers() == null || exam.getAnswers().trim().equalsIgnoreCase("") || exam.getAnswers().trim().isEmpty()) {
                    map.put("connectVal", exam.getAnswers());
                } else {
                    System.out.println("------------exam.getAnswers() is " + exam.getAnswers());
                    //连线，按selectId合并answerId
                    Gson gson = new Gson();
                    // The stored answer is a JSON array of objects with selectId and answerId.
                    // Gson gives numbers as Double, so selectId must be numeric, while answerId is
                    // parsed from its text and may also be a numeric string.
                    List<Map<String, Object>> answerList = gson.fromJson(exam.getAnswers(), ArrayList.class);
                    System.out.println("------------answerList is " + answerList.size());
                    List<Map<String, Object>> leftAnswerList = new ArrayList<>();
                    for (int j = 0; j < answerList.size(); j++) {
                        Map<String, Object> aMap = answerList.get(j);
                        double selectIdDouble = (double) aMap.get("selectId");
                        int selectId = (int) selectIdDouble;
                        double answerIdDouble = Double.parseDouble(aMap.get("answerId") + "");
                        int answerIdInt = (int) answerIdDouble;
                        String answerIds = answerIdInt + "";
                        // Folds later entries with the same selectId into this one and removes
                        // them so they are not visited again. For example, [1→4, 2→5, 1→6] becomes
                        // left: [{selectId 1, answerIds "4,6"}, {selectId 2, answerIds "5"}].
                        for (int k = j + 1; k < answerList.size(); k++) {
                            Map<String, Object> eachMap = answerList.get(k);
                            double eachSelectIdDouble = (double) eachMap.get("selectId");
                            int eachSelectId = (int) eachSelectIdDouble;
                            double eachAnswerIdDouble = Double.parseDouble(eachMap.get("answerId") + "");
                            int eachAnswerIdInt = (int) eachAnswerIdDouble;
                            if (selectId == eachSelectId) {
                                answerIds = answerIds + "," + eachAnswerIdInt;
                                // k is stepped back because removal shifts the next element into
                                // slot k.
                                answerList.remove(k);
                                k--;
                            }
                        }
                        Map<String, Object> leftAnswerMap = new HashMap<>();
                        leftAnswerMap.put("selectId", selectId);
                        leftAnswerMap.put("answerIds", answerIds);
                        leftAnswerList.add(leftAnswerMap);
                        System.out.println("-------selectId is " + selectId + " answerId is" + answerIds);
                    }
                    Map<String, Object> endMap = new HashMap<>();
                    endMap.put("left", leftAnswerList);
                    String jsonAnswer = gson.toJson(endMap);
                    System.out.println("-------------jsonAnswer is " + jsonAnswer);
                    map.put("connectVal", jsonAnswer);
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")) {
                //朗诵录像
                map.put("declaimUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")) {
                //直播 对应服务端字段：answer，字符串传输
                map.put("answer", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")) {
                //画音符题
                map.put("beatVal", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")) {
                //web自定义题目
                if (exam.getAnswers() == null || exam.getAnswers().trim().equalsIgnoreCase("") || exam.getAnswers().trim().isEmpty()) {

                    map.put("guideImgUrl", "");
                    map.put("guideCode", "");
                    map.put("guidePage", "");
                } else {
                    // The stored answer needs three parts split by "@@@": image url, code and
                    // page. The literal text "null" in any part is sent as an empty string.
                    String[] guideCodeList = exam.getAnswers().split("@@@");
                    String guideImgUrl = guideCodeList[0];
                    String guideCode = guideCodeList[1];
                    String guidePage = guideCodeList[2];
                    map.put("guideImgUrl", guideImgUrl.equalsIgnoreCase("null") ? "" : guideImgUrl);
                    map.put("guideCode", guideCode.equalsIgnoreCase("null") ? "" : guideCode);
                    map.put("guidePage", guidePage.equalsIgnoreCase("null") ? "" : guidePage);
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")) {
                List<Map<String, String>> endList = new ArrayList<>();
                if (exam.getAnswers() == null || exam.getAnswers().trim().equalsIgnoreCase("") || exam.getAnswers().trim().isEmpty()) {
                    map.put("surveyVal", "");
                } else {
                    // A "##@@##" join means several options; each "id#@#text" becomes {selectId,
                    // remark}, with an empty remark when no text follows.
                    if (exam.getAnswers().contains("##@@##")) {
                        String[] answerSelects = exam.getAnswers().split("##@@##");
                        answerSelects = Tools.trimArray(answerSelects);
                        for (int k = 0; k < answerSelects.length; k++) {
                            System.out.println("----------arr k is " + answerSelects[k]);
                            String[] selectObj = answerSelects[k].split("#@#");
                            Map<String, String> tempMap = new HashMap<>();
                            tempMap.put("selectId", selectObj[0]);
                            if (selectObj.length > 1) {
                                tempMap.put("remark", selectObj[1]);
                            } else {
                                tempMap.put("remark", "");
                            }
                            endList.add(tempMap);
                        }
                    } else {
                        // The single-option form "id#@#text" still produces a one-element list, so
                        // surveyVal is always a list when the answer is non-blank.
                        String[] answerSelects = exam.getAnswers().split("#@#");
                        answerSelects = Tools.trimArray(answerSelects);
                        Map<String, String> tempMap = new HashMap<>();
                        tempMap.put("selectId", answerSelects[0]);
                        if (answerSelects.length > 1) {
                            tempMap.put("remark", answerSelects[1]);
                        } else {
                            tempMap.put("remark", "");
                        }
                        endList.add(tempMap);
                    }
                    map.put("surveyVal", endList);
                }

            }
            qlist.add(map);
            flist.add(fmap);
        }
        System.out.println("list size is" + list.size());
        Gson gson = new Gson();
        String answerJson = gson.toJson(qlist);
        System.out.println("--------------------jsonData is " + answerJson);
        String scoreJson = gson.toJson(flist);
        Map<String, Object> answerMap = new HashMap<String, Object>();
        answerMap.put("jsonData", answerJson);
        // The answer list is nested as a JSON string inside the outer JSON rather than as an
        // array.
        answerMap.put("paperType", "USER_SIGN");
        answerMap.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        // Gson leaves null values out by default, so examStatus does not appear in the sent JSON.
        answerMap.put("examStatus", null);
        answerMap.put("paperId", MyApplication.getInstance().getMyExam().getExamModel().getbId());
        answerMap.put("endDateVal", endDateVal);
        answerMap.put("paperVer", MyApplication.getInstance().getMyExam().getExamModel().getPaperVer());
        answerMap.put("startDateVal", startDateVal);
        answerMap.put("uid", Tools.getLoginUser(this).getId());
        // The uuid is startTime, paper bId, sign-up id and user id joined with no separator.
        answerMap.put("userPaperUuid", ((StatusModel) startTimeList.get(0)).getStartTime() + MyApplication.getInstance().getMyExam().getExamModel().getbId() + MyApplication.getInstance().getMyExam().getId() + Tools.getLoginUser(this).getId());
        String answerData = gson.toJson(answerMap);
        System.out.println("------------------jsonData is " + answerData);
        String fileName = MyApplication.getInstance().getMyExam().getId() + "_" + MyApplication.getInstance().getMyExam().getPaperId() + "_" + startTimeOnFile;
        // Only the score list is written to a local file, named "<sign-up id>_<paperId>_<start
        // time>".
        Tools.writeFileData(PracitceBGActivity.this, fileName, scoreJson);
        // The whole request JSON is AES-encrypted with the per-request key and sent as the JSON
        // body.
        String encryptJsonData = Tools.JsonToAesParams(answerData, aesKey);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), encryptJsonData);
        Call<SaveUserPaperResult> call = request.saveUserPaper(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(PracitceBGActivity.this), timestamp, Tools.getSignature(PracitceBGActivity.this, timestamp), requestBody);
        // Both outcomes close the loading dialog. Local answers are deleted only after a response
        // with a body. A network failure finishes the screen with the saved answers kept. A
        // response without a body leaves the screen open.
        call.enqueue(new Callback<SaveUserPaperResult>() {
            @Override
            public void onResponse(Call<SaveUserPaperResult> call, Response<SaveUserPaperResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    deleteAnswer();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<SaveUserPaperResult> call, Throwable throwable) {
                LoadDialogUtils.closeDialog(mDialog);
                finish();
            }
        });
    }

    /**
     * Removes this paper and sign-up's saved answers and exam-time rows, then deletes socket.txt,
     * content.json and content_shuffle.json from the exam's folder under SAVEPATH.
     */
    public void deleteAnswer() {
        Tools.deleteAnswers(PracitceBGActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        Tools.deleteExamTime(PracitceBGActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        Tools.deleteFile(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/socket.txt");
        Tools.deleteFile(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content.json");
        Tools.deleteFile(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content_shuffle.json");
    }
}
