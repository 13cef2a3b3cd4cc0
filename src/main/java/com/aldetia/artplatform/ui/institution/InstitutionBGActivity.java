/*
 * Runs one exam session on screen. It reads the question list from MyApplication's current exam
 * and shows one question at a time, indexed by testNum, moving forward or back on button,
 * web-view, selector and activity-result callbacks. Questions of type 40 and 130 get a recording
 * view through InstitutionRecordVideoExam, and their stored value is restored from local rows;
 * switching questions first stops the players and clears the containers, then initQuestion
 * rebuilds the page. A shared flag and a one-second timer block rapid repeat taps, and the stem
 * audio state can veto a switch. After the last question the exam's skip-answer-sheet setting
 * chooses between sending answers straight to the server (sortData, then submitData) and opening a
 * separate submit page; lifecycle steps are reported through WebSocketService.
 */
package com.aldetia.artplatform.ui.institution;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.newexam.ExamQuestionSelectCallback;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.result.NowResult;
import com.aldetia.artplatform.ui.result.SaveUserPaperResult;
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
import com.aldetia.artplatform.ui.utils.floatingview.FloatRootView;
import com.aldetia.artplatform.ui.utils.floatingview.FloatingManage;
import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;
import com.aldetia.artplatform.ui.utils.watermark.WaterMarkBg;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

public class InstitutionBGActivity extends BaseActivity implements WebViewCallback, ExamQuestionSelectCallback, FloatClickListener {
    /**
     * Questions of the current exam, replaced in onCreate by the list from MyApplication; testNum
     * indexes into it.
     */
    private List<Exam> examList = new ArrayList<>();
    /**
     * Zero-based index of the question on screen, optionally seeded from the "number" intent
     * extra.
     */
    private int testNum = 0;
    private WebViewPreExam webViewPreExam;
    private LinearLayout answerContent,matchAnswerContent;
    private MarqueTextView titleTextView;
    private RelativeLayout titleContent, buttonContent;

    /**
     * Position code handed to the recording view: "0" first question, "1" middle, "2" last, "-1"
     * when the exam has only one question; recomputed in initQuestion.
     */
    private String buttonType = "1";



    /**
     * Path of the video chosen in the system picker, set in onActivityResult for request 66 and
     * read when the handler gets message 3.
     */
    private String VIDEOPATH;

    private Timer synTimer, npTimer;
    private TimerTask synTask, mpTimerTask;
    /**
     * True when a next or previous action may run; submit and toPrevTest clear it, and the timer
     * task from nextAndPrevCountDown sets it back about one second later.
     */
    private volatile boolean isNP = true;
    /**
     * Server time in milliseconds from getNowTime; while it is 0 or less, initQuestion uses the
     * device clock for the visibility window instead.
     */
    private long current;

    /**
     * Recording view of the current question, or null when the question has none or after
     * resetExamNull; most player and answer helpers do nothing while it is null.
     */
    private InstitutionRecordVideoExam recordVideoExam;

    private FloatingManage floatingManage;

    /**
     * Loading dialog shown during submitData and closed in both of its network callbacks.
     */
    private Dialog mDialog;

    private int rightCount = 0;

    /**
     * Cancels and purges synTimer and clears synTask; each step is null-guarded, so repeated calls
     * are harmless, and the stop message is only sent when a timer was actually running.
     */
    private void closeTimers() {
        if (synTimer != null) {
            synTimer.cancel();
            synTimer.purge();//移除出队等待执行的task
            synTimer = null;
            WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity synTimer-stop", null, -1);
        }

        if (synTask != null) {
            synTask.cancel();
            synTask = null;
        }
    }

    /**
     * Timers are cleared before the superclass runs so a restarted screen never keeps a task
     * scheduled in an earlier visit.
     */
    @Override
    protected void onStart() {
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onStart", null, -1);
        closeTimers();
        super.onStart();
    }

    /**
     * Builds the screen: the keep-screen-on flag, back and add-user buttons, a watermark of user
     * name, ID number and date, the question list, the first question, and optionally the floating
     * customer-service button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WebSocketService.sendMessage(WebSocketService.JOIN_ROOM, "TestBGActivity onCreate", null, -1);
        super.onCreate(savedInstanceState);
        Tools.getPersistentObject();
        // Keeps the display awake for the whole exam, since recording and audio questions can run
        // a long time without touches.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_institution_bg);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.nav_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                navBackClicked();
            }
        });

        // The watermark lists the login user's name, then the ID card number, then today's date as
        // yyyy-MM-dd; a missing name or number is replaced by the same placeholder text so the
        // list always has three entries.
        TextView apk_info = (TextView) findViewById(R.id.water_mark_bg);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        List<String> water_list = new ArrayList<>();
        if (Tools.getLoginUser(this).getIdName() != null) {
            water_list.add(Tools.getLoginUser(this).getIdName());
        } else {
            water_list.add("未知用户");
        }

        if (Tools.getLoginUser(this).getIdCardNo() != null) {
            water_list.add(Tools.getLoginUser(this).getIdCardNo());
        } else {
            water_list.add("未知用户");
        }

        water_list.add(df.format(new Date()));//获取年月日

        WaterMarkBg waterMarkBg = new WaterMarkBg(this, water_list, -30, 13);
        apk_info.setBackgroundDrawable(waterMarkBg);


        answerContent = (LinearLayout) findViewById(R.id.test_answers_layout);
        matchAnswerContent = findViewById(R.id.match_answers_layout);
        titleContent = (RelativeLayout) findViewById(R.id.test_title_content_layout);
        buttonContent = (RelativeLayout) findViewById(R.id.test_btn_layout);
        titleTextView = findViewById(R.id.test_title_text);
        TextView add_title = (TextView) findViewById(R.id.test_menu);
        add_title.setVisibility(View.VISIBLE);
        // Opens InstitutionAddUserActivity on top of this screen without finishing it, so the exam
        // state here stays as it is.
        add_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent();
                intent.setClass(InstitutionBGActivity.this,InstitutionAddUserActivity.class);
                startActivity(intent);
            }
        });





        // -100 is a sentinel for "extra absent"; only when the caller supplied a value does
        // testNum move off 0.
        if (getIntent().getIntExtra("number", -100) != -100) {
            testNum = getIntent().getIntExtra("number", 0);

        }
        // An empty list leaves the screen without a question, because initQuestion would fail on
        // examList.get(testNum).
        examList = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        System.out.println("examList is " + examList.size());

        if (examList.size() > 0) {
            initQuestion();
        }

        // The floating button is added at most once per activity instance, and only when the
        // exam's customer-service setting is "1".
        if (MyApplication.getInstance().getMyExam().getOpenCustomerService().equalsIgnoreCase("1")) {
            if (floatingManage == null) {
                floatingManage = new FloatingManage(this, this);
                floatingManage.add();
            }
        }

    }

    /**
     * Checks the login token and lets the recording view refresh its state, which matters after
     * returning from a camera or other screen.
     */
    @Override
    public void onResume() {
        Tools.getPersistentObject();
        Tools.checkTokenExpiry(this);
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onResume", null, -1);
        if (recordVideoExam != null) {
            recordVideoExam.setVideoWhenRecordStop();
        }
        super.onResume();
    }

    /**
     * Renders examList[testNum]: sets the title, reports the switch, and either shows a "not open
     * yet" placeholder when the question has a time window that the current time falls outside, or
     * computes buttonType and builds the recording view for types 40 and 130. Callers must clear
     * the containers first, because views are only ever added here.
     */
    public void initQuestion() {
        Exam exam = examList.get(testNum);


        titleTextView.setText(exam.getQuestionListModel().getQuestionDto().getTypeName());

        // Reports the question and its index to the session service on every render, including
        // re-renders after returning from the submit page.
        WebSocketService.sendMessage(WebSocketService.SWITCH_QUESTION, "TestBGActivity question ", exam, testNum);

        // A window applies only when both offsets are positive. Example: exam start 10:00:00,
        // showStartSec 60, showEndSec 300 gives a window from 10:01:00 to 10:05:00; a current time
        // of 10:00:30 shows the placeholder.
        if (exam.getQuestionListModel().getShowStartSec() > 0 && exam.getQuestionListModel().getShowEndSec() > 0) {

            // The local copy prefers server time from getNowTime and falls back to the device
            // clock while no server time has been received.
            long current = this.current;
            if (current <= 0) {
                current = System.currentTimeMillis();
            }

            // Both ends of the window are measured from the exam's start time string in yyyy-MM-dd
            // HH:mm:ss, with the second offsets converted to milliseconds.
            long showStartDateVal = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
            showStartDateVal += exam.getQuestionListModel().getShowStartSec() * 1000;
            long showEndDateVal = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
            showEndDateVal += exam.getQuestionListModel().getShowEndSec() * 1000;

            System.out.println("------------------showStartDateVal is " + showStartDateVal + " -- showEndDateVal is " + showEndDateVal);
            System.out.println("------current is " + this.current);

            if (current < showStartDateVal || current > showEndDateVal) {


                View good = LayoutInflater.from(this).inflate(R.layout.exam_dont_show, null, false);
                // The placeholder fills the screen height minus the status bar and 116dp;
                // toNumberTest and toPrevTest reset titleContent to WRAP_CONTENT so this height
                // does not carry over to the next question.
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.getDisplayMetrics(this).heightPixels - Tools.getStatusBarHeight(this) - Tools.dip2px(this, 116));
                good.setTag("VISIBLE");

                TextView dateText = good.findViewById(R.id.open_time_text);
                dateText.setText(DateTools.longToString(showStartDateVal, "yyyy-MM-dd HH:mm:ss") + " 至 " + DateTools.longToString(showEndDateVal, "yyyy-MM-dd HH:mm:ss"));
                titleContent.setLayoutParams(layoutParams2);
                titleContent.addView(good);

                // The navigation button is tagged with the exam because submit reads the question
                // type from the tag, so the user can still move past a question that is closed.
                View v_btn = LayoutInflater.from(this).inflate(R.layout.view_test_previos_btn_two, null);
                buttonContent.addView(v_btn);
                AppCompatTextView btn = v_btn.findViewById(R.id.test_button);
                btn.setTag(exam);

                // Returning here skips buttonType and the recording view, so a closed question
                // never records anything.
                return;
            }
        }


        // The checks run in order and later ones overwrite earlier ones. With 3 questions, index 2
        // first becomes "1" and then "2"; with 1 question, index 0 becomes "0", then "2", then
        // "-1".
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

        // Only types 40 and 130 build an answer view here; newInitAnswer must come after
        // createRecordVideo because it writes into recordVideoExam.
        if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")) {
            createRecordVideo(exam);
            newInitAnswer();
        }


    }

    /**
     * Replaces any running lockout timer with a new one whose task fires after 1000 ms, sets isNP
     * back to true and cancels its own timer, so the repeat period never takes effect.
     */
    public synchronized void nextAndPrevCountDown() {
        if (npTimer != null) {
            npTimer.cancel();
            npTimer.purge();//移除等待执行的task
            npTimer = null;
        }

        if (mpTimerTask != null) {
            mpTimerTask.cancel();
            mpTimerTask = null;
        }

        // Synchronized with the task body on this activity, so a task cannot clear fields while a
        // new timer and task are being installed.
        npTimer = new Timer();
        mpTimerTask = new TimerTask() {
            @Override
            public void run() {
                System.out.println("-----------------------mpTimerTask runing");
                synchronized (InstitutionBGActivity.this) {
                    // A task from a replaced timer that still runs sees it is no longer the
                    // current task and stops without touching isNP or the new timer.
                    if (mpTimerTask != this) {
                        cancel();
                        return;
                    }
                    isNP = true;
                    if (npTimer != null) {
                        npTimer.cancel();
                        npTimer.purge();//移除等待执行的task
                        npTimer = null;
                    }

                    if (mpTimerTask != null) {
                        mpTimerTask.cancel();
                        mpTimerTask = null;
                    }
                }

            }
        };

        npTimer.schedule(mpTimerTask, 1000, 1000);

    }


    /**
     * Next-question handler for the button whose tag is the current Exam. It starts the one-second
     * lockout first, then advances only for the listed type codes and only when the stem audio
     * allows it.
     */
    public void submit(View view) {
        System.out.println("-------------------下一题 点击");
        // A tap inside the lockout only shows a "too fast" toast; there is no queuing.
        if (isNP == true) {
            isNP = false;
            //防止对当前页面进行屡次快速点击
            nextAndPrevCountDown();
            Exam exam = (Exam) view.getTag();

            // Seventeen type codes are accepted; any other code only starts the lockout and leaves
            // the question on screen.
            if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")  || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")  || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")  || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170") ) {

                // Advancing while stem audio is still required is refused with a toast, and the
                // lockout still runs.
                boolean ok = checkPlayersPlaying();

                if (ok) {
                    toNumberTest(testNum + 1);
                } else {
                    Tools.showToast(this, "音频播放完成后才可切换题目");
                }


            }
        } else {
            Tools.showToast(this, "请勿过快点击");
        }


    }


    /**
     * Moves to question index num, or ends the exam when num is past the last question. Example
     * with 5 questions: from index 2, submit calls toNumberTest(3), testNum becomes 2, 2 < 4
     * passes, and testNum ends at 3; from index 4, testNum becomes 4, the check fails, and the
     * finish branch runs.
     */
    public void toNumberTest(int num) {
        System.out.println("----------------------toNumberTest is " + num);

        // testNum is set one below the target so the same bounds check serves both next-question
        // calls and direct jumps from the question selector.
        testNum = num - 1;

        // Teardown order matters: players are stopped before the recording object is dropped, and
        // every container is emptied before initQuestion adds new views.
        if (testNum < examList.size() - 1) {
            closePlayers();
            resetExamNull();
            if (answerContent != null) {
                answerContent.removeAllViews();
            }
            if(titleContent != null){
                titleContent.removeAllViews();
                RelativeLayout.LayoutParams layoutParams_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleContent.setLayoutParams(layoutParams_title);
            }
            if(buttonContent != null) {
                buttonContent.removeAllViews();
            }
            if(matchAnswerContent != null) {
                matchAnswerContent.removeAllViews();
                matchAnswerContent.setVisibility(View.GONE);
            }
            testNum += 1;

            initQuestion();
        } else {
            //结束考试
            //做完了,
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With skip-answer-sheet "1" the answers go straight to the server; a null or
                    // any other value opens the submit page instead.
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

        }
    }

    /**
     * Previous-question handler, also reached from the web view. It shares the lockout with
     * submit, checks the audio state, and refuses to go below index 0 with a toast.
     */
    public void toPrevTest() {
        if (isNP == true) {
            isNP = false;
            //防止对当前页面进行屡次快速点击
            nextAndPrevCountDown();
            boolean ok = checkPlayersPlaying();
            if (ok) {
                if (testNum > 0) {
                    closePlayers();
                    resetExamNull();
                    if (answerContent != null) {
                        answerContent.removeAllViews();
                    }
                    if(titleContent != null){
                        titleContent.removeAllViews();
                        RelativeLayout.LayoutParams layoutParams_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        titleContent.setLayoutParams(layoutParams_title);
                    }
                    if(buttonContent != null) {
                        buttonContent.removeAllViews();
                    }
                    if(matchAnswerContent != null) {
                        matchAnswerContent.removeAllViews();
                        matchAnswerContent.setVisibility(View.GONE);
                    }
                    // The teardown mirrors toNumberTest, then the index moves back one and the
                    // page is rebuilt.
                    testNum -= 1;

                    initQuestion();
                } else {
                    Tools.showToast(this, "当前为第1题");
                }
            } else {
                Tools.showToast(this, "音频播放完成后才可切换题目");
            }

        } else {
            Tools.showToast(this, "请勿过快点击");
        }

    }


    /**
     * Restores a previously stored value for the current question from the local rows matched by
     * paper, group, bId, question and sign id. Only the first row is used, and only types 40 and
     * 130 are restored; its startTime value is passed to setAnswer.
     */
    public void newInitAnswer() {
        System.out.println("----------------------------------------------newInitAnswer");
        Exam exam = examList.get(testNum);
        ArrayList<StatusModel> list = Tools.selectWithExamIdAndTestId(this, MyApplication.getInstance().getMyExam().getPaperId() + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");

        if (list.size() > 0) {
            String typeCodeVal = exam.getQuestionListModel().getQuestionDto().getTypeCode();
            if (typeCodeVal.equalsIgnoreCase("40") || typeCodeVal.equalsIgnoreCase("130")) {

                recordVideoExam.setAnswer(list.get(0).getStartTime());
                System.out.println("----------------------------recordVideoExam.setAnswer(((StatusModel) answers.get(0)).getAnswers()); is " + list.get(0).getStartTime());
            }

        }
    }


    /**
     * Builds a web-based question view, passing the current buttonType and this activity as its
     * callback for next and previous actions.
     */
    public void createWeb(Exam exam) {
        webViewPreExam = new WebViewPreExam();
        webViewPreExam.createWebExam(this, exam, buttonType, buttonContent, this);
    }


    /**
     * Fetches server time and stores it in current for the visibility window in initQuestion. The
     * request is signed with a millisecond timestamp, and failures are only reported to the
     * session service, leaving current unchanged.
     */
    public void getNowTime() {

        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity /api/app/date/now ", null, -1);

        String currentTime = System.currentTimeMillis() + "";
        // The key is the first 16 characters of md5(token + timestamp); the same currentTime
        // string is also passed to the signature and the call, so all three must come from one
        // value.
        String decryptKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + currentTime);
        decryptKey = decryptKey.substring(0, 16);

        // The converter factory gets the same key that encrypts the request body, so the response
        // is read with the key of this request only.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(decryptKey))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        params.put("uid", Tools.getLoginUser(this).getId());
        Gson gson = new Gson();
        String jsonData = gson.toJson(params);

        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonData, decryptKey));
        Call<NowResult> call = request.now(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), currentTime, Tools.getSignature(this, currentTime), requestBody);

        call.enqueue(new Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {

                if (response.body() != null) {
                    // current is only updated when the body, its data and sysTime are all present;
                    // a parse failure of sysTime would throw inside the callback.
                    if (response.body().getData() != null && response.body().getData().getSysTime() != null) {
                        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity /api/app/date/now " + Long.parseLong(response.body().getData().getSysTime()), null, -1);
                        current = Long.parseLong(response.body().getData().getSysTime());
                    }

                } else {
                    WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity /api/app/date/now error", null, -1);
                }
            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity /api/app/date/now onFailure " + t, null, -1);
            }
        });
    }

    /**
     * Stores an answer locally: if a row already exists for paper, group, bId, question and sign
     * id it is updated, otherwise a new row is inserted with the question version and type code.
     */
    public void saveAnswers(Context context, long paperId, Exam exam, String answers) {
        ArrayList<StatusModel> list = Tools.selectWithExamIdAndTestId(context, paperId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
        System.out.println("answers size is " + list.size());
        if (list.size() > 0) {
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(context, paperId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "", answers);
        } else {
            System.out.println("新增了");
            // insertAnswer takes the sign id before the question id, unlike the select and update
            // calls, and passes an empty string for the field after the type code.
            Tools.insertAnswer(context, paperId + "", exam.getGroupId(), exam.getbId(), MyApplication.getInstance().getMyExam().getId() + "", exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), "", answers);
        }

    }

    /**
     * Creates a fresh recording view for the question and hands it every container it fills, along
     * with buttonType; the previous instance must already have been cleared by resetExamNull.
     */
    public void createRecordVideo(Exam exam) {
        recordVideoExam = new InstitutionRecordVideoExam();
        recordVideoExam.createRecordVideoExam(this, exam, titleContent, answerContent, buttonType, buttonContent);
    }


    /**
     * Click hook for the previous button; the lockout and bounds checks all live in toPrevTest.
     */
    public void prevButtonOnClicked(View view) {
        toPrevTest();
    }


    /**
     * Leaves the exam: reports a stop, closes the session service, stops players and timers,
     * empties the containers and finishes. This is the only exit, because dispatchKeyEvent
     * swallows the hardware back key.
     */
    public void navBackClicked() {
        WebSocketService.sendMessage(WebSocketService.EXAM_STOP, "TestBGActivity EXAM_STOP OnClick", null, -1);
        WebSocketService.closeWebSocketService();
        closePlayers();
        resetExamNull();
        closeTimers();

        answerContent.removeAllViewsInLayout();
        titleContent.removeAllViewsInLayout();
        RelativeLayout.LayoutParams layoutParams_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleContent.setLayoutParams(layoutParams_title);
        buttonContent.removeAllViewsInLayout();
        if(matchAnswerContent != null) {
            matchAnswerContent.removeAllViews();
            matchAnswerContent.setVisibility(View.GONE);
        }

        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onStop", null, -1);
    }

    /**
     * The finish report is sent after super.finish, so it goes out even though the activity is
     * already ending.
     */
    @Override
    public void finish() {
        super.finish();
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity finish", null, -1);
    }

    //检查播放器播放状态
    public boolean checkPlayersPlaying() {
        // Returns true when there is no recording view or stem view, or when the stem's
        // soundPlayTime is 0 or less; otherwise the stem's isAudioCanPlay flag decides. Every
        // question switch and the customer-service button depend on this.
        if (recordVideoExam != null && recordVideoExam.testStemView != null) {
            if (recordVideoExam.testStemView.soundPlayTime <= 0) {
                return true;
            } else {
                return recordVideoExam.testStemView.isAudioCanPlay;
            }

        } else {
            return true;
        }

    }

    //关闭所有播放器
    public void closePlayers() {
        // Stops both players and drops the stem view, so the stem cannot be resumed; used when the
        // question is about to be replaced.
        if (recordVideoExam != null) {
            recordVideoExam.stopPlayer();
            if (recordVideoExam.testStemView != null) {
                recordVideoExam.testStemView.stopPlayer();
                recordVideoExam.testStemView = null;
            }
        }

    }

    //关闭所有播放器 pause
    public void closePlayersOnPause() {
        // Same as closePlayers but keeps the stem view, so the question stays usable after the
        // screen comes back from pause.
        if (recordVideoExam != null) {
            recordVideoExam.stopPlayer();
            if (recordVideoExam.testStemView != null) {
                recordVideoExam.testStemView.stopPlayer();
            }
        }
    }

    //重置所有类
    public void resetExamNull() {

        // Drops the recording view so that later player, answer and count calls become no-ops
        // until createRecordVideo builds a new one.
        if (recordVideoExam != null) {

            recordVideoExam.testStemView = null;
            recordVideoExam = null;
        }
    }


    //去提交页面
    private void toSubmitView() {
        // Clears timers, players and all containers before opening the submit page for request
        // 9999; the page rebuild then happens in onActivityResult.
        closeTimers();
        closePlayers();
        resetExamNull();
        answerContent.removeAllViewsInLayout();
        titleContent.removeAllViewsInLayout();
        RelativeLayout.LayoutParams layoutParams_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleContent.setLayoutParams(layoutParams_title);
        buttonContent.removeAllViewsInLayout();
        if(matchAnswerContent != null) {
            matchAnswerContent.removeAllViews();
            matchAnswerContent.setVisibility(View.GONE);
        }
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity To NewExamActivityNoSlideSubmit", null, -1);
        startActivityForResult(new Intent(this, NewExamNoSlideSubmitActivity.class), 9999);
    }

    /**
     * Branches on request and result codes; resultCode 2000 and 3000 are tested before requestCode
     * 9090 and 9999, so a submit page returning 2000 advances instead of re-rendering.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data, null, -1);
        if (requestCode == 1001 && data != null) {

        } else if (requestCode == 66 && resultCode == RESULT_OK && null != data) {
            // Resolves the picked video to a file path through the DATA column, then hands it to
            // the handler as message 3 for recordVideoExam.copy.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Video.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            VIDEOPATH = picturePath;
            System.out.println("VIDEOPATH is " + VIDEOPATH);

            Message message = new Message();
            message.what = 3;
            handler.sendMessage(message);

        } else if (resultCode == 2000) {

            System.out.println("------------------------回来了");

            // Result 2000 means "go to the next question": a detached button tagged with the
            // current exam is passed to submit so it follows the same lockout and audio checks as
            // a real tap.
            LayoutInflater inflater = LayoutInflater.from(this);
            View v_btn = inflater.inflate(R.layout.view_test_previos_btn_two, null);
            AppCompatTextView btn = v_btn.findViewById(R.id.test_button);

            btn.setText("下一题");
            btn.setTag(examList.get(testNum));
            submit(btn);
        } else if (resultCode == 3000) {
            // Result 3000 ends the exam through the same skip-answer-sheet choice as toNumberTest.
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
            // Return from request 9090 lets the recording view refresh what was recorded, if a
            // recording view exists.
            System.out.println("------- 9090");
            if (recordVideoExam != null) {
                recordVideoExam.setVideoWhenRecordStop();
            }
        } else if (requestCode == 9999) {

            // Returning from the submit page with any other result re-renders the current question
            // into the containers that toSubmitView emptied.
            initQuestion();

        }


    }

    /**
     * Opens the system video picker; the result arrives as request 66 in onActivityResult.
     */
    private void choiceVideo() {

        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 66);

    }

    //屏蔽物理返回
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of the back key are consumed, so the hardware back key never
        // leaves the exam.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Pausing stops playback but keeps the stem view so the question can be resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onPause", null, -1);
        closePlayersOnPause();
    }

    /**
     * Message 2 ends the exam through the skip-answer-sheet choice; message 3 copies VIDEOPATH
     * into the recording view, if one exists.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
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


                    break;
                case 3:

                    if (recordVideoExam != null) {
                        recordVideoExam.copy(VIDEOPATH);
                    }

                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Web-view next requests are posted to the UI thread because submit reads tags and rebuilds
     * views.
     */
    @Override
    public void webViewToNextCallback(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submit(view);
            }
        });
    }

    /**
     * Web-view previous requests are posted to the UI thread for the same reason as the next
     * callback.
     */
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
     * Passes upload progress on to the recording view; it is ignored after resetExamNull.
     */
    public void getRecordCount(String send, String totalSize) {
        if (recordVideoExam != null) {
            recordVideoExam.updateAnswerCount(send, totalSize);
        }

    }

    /**
     * Question-selector jump: position is the target index passed to toNumberTest, so a position
     * at or beyond the list size ends the exam. The audio check applies, but the tap lockout does
     * not.
     */
    @Override
    public void onQuestionSelectCallback(int position) {
        boolean ok = checkPlayersPlaying();
        if (ok) {
            toNumberTest(position);
        } else {
            Tools.showToast(this, "音频播放完成后才可切换题目");
        }

    }

    // 点击浮窗
    @Override
    public void onClick(FloatRootView floatRootView) {
        // The customer-service page opens only when the stem audio allows leaving the question,
        // with the exam's configured target URL.
        boolean ok = checkPlayersPlaying();
        if (ok) {
            Intent mainWeb = new Intent();
            mainWeb.setClass(this, MainWebActivity.class);
            mainWeb.putExtra("hide", false);
            mainWeb.putExtra("title", "客服咨询");
            mainWeb.putExtra("toHome", false);
            mainWeb.putExtra("url", MyApplication.getInstance().getMyExam().getCustomerServiceTarget());
            startActivity(mainWeb);
        } else {
            Tools.showToast(this, "音频播放完成后才可客服咨询");
        }
    }

    /**
     * Direct submission without the answer sheet: clears the screen, copies stored answers onto
     * the exam list and submits it.
     */
    public void sortData() {
        closeTimers();
        closePlayers();
        resetExamNull();
        if(answerContent != null) {
            answerContent.removeAllViewsInLayout();
        }
        if(titleContent != null) {
            titleContent.removeAllViewsInLayout();
            RelativeLayout.LayoutParams layoutParams_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleContent.setLayoutParams(layoutParams_title);
        }

        if(buttonContent != null) {
            buttonContent.removeAllViewsInLayout();
        }

        if(matchAnswerContent != null) {
            matchAnswerContent.removeAllViews();
            matchAnswerContent.setVisibility(View.GONE);
        }
        // Stored rows are fetched by paper bId and sign id, for all questions at once.
        ArrayList<StatusModel> oldDatas = Tools.selectWithExamId(this, "" + MyApplication.getInstance().getMyExam().getExamModel().getbId(), "" + MyApplication.getInstance().getMyExam().getId());
        ArrayList<StatusModel> newDatas = new ArrayList<>();
        ArrayList<Exam> exams = MyApplication.getInstance().getMyExam().getNewExam().getExams();


        // A row matches an exam when both questionId and bId are equal ignoring case; the first
        // match wins, and exams without a row keep whatever answers they already hold.
        for (int i = 0; i < exams.size(); i++) {
            for (int j = 0; j < oldDatas.size(); j++) {
                if (exams.get(i).getQuestionId().equalsIgnoreCase(oldDatas.get(j).getQuestionId()) && exams.get(i).getbId().equalsIgnoreCase(oldDatas.get(j).getbId())) {
                    exams.get(i).setAnswers(oldDatas.get(j).getAnswers());
                    break;
                }
            }

        }
        for (int i = 0; i < exams.size(); i++) {
            System.out.println("---------------------exams size is " + exams.get(i).getAnswers());
        }

        submitData(exams);
    }


    /**
     * Builds one answer map per exam, with a field name that depends on the type code, wraps them
     * with paper and timing data, encrypts the request and posts saveUserPaper. On code 0 it opens
     * NewExamFinishedActivity.
     */
    public void submitData(ArrayList<Exam> exams) {
        WebSocketService.sendMessage(WebSocketService.SUBMIT, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper", null, -1);
        // Requires at least one timing row for this paper and sign id: its startTime, a
        // millisecond string, gives startDateVal and part of userPaperUuid.
        ArrayList<StatusModel> oldDatas = Tools.selectExamTimeWithExamIdUserSignId(this, "" + MyApplication.getInstance().getMyExam().getExamModel().getbId(), "" + MyApplication.getInstance().getMyExam().getId());

        String startDateVal = DateTools.longToString(Long.parseLong(oldDatas.get(0).getStartTime()), "yyyy-MM-dd HH:mm:ss");

        // The dialog appears before the request is built; both onResponse and onFailure close it.
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");

        String currentTime = System.currentTimeMillis() + "";
        // The key derivation is the same as in getNowTime: the first 16 characters of md5(token +
        // timestamp), shared by the converter, the body encryption and the signed headers.
        String decryptKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + currentTime);
        decryptKey = decryptKey.substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(decryptKey))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        List<Map<String, Object>> list = new ArrayList<>();

        // The end time is always formatted in GMT+08, whatever the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String endDateVal = sdf.format(new Date());

        for (int i = 0; i < exams.size(); i++) {
            Exam exam = exams.get(i);
            Map<String, Object> ansObj = new HashMap<>();
            ansObj.put("paperQuestionId", exam.getbId());
            ansObj.put("questionId", exam.getQuestionId());
            ansObj.put("questionVer", exam.getQuestionListModel().getQuestionVer());
            ansObj.put("questionType", exam.getQuestionListModel().getQuestionDto().getTypeCode());
            // Types 10, 11 and 12 send the stored string unchanged as selectIds; most other types
            // also pass it straight through under their own field name.
            if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12") || exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")) {
                ansObj.put("selectIds", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")) {
                ansObj.put("writeImgUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")) {
                ansObj.put("singAudioUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")) {
                ansObj.put("textVideoUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")) {
                // Type 50 stores blanks joined by "#@#"; a value made only of separators and
                // spaces is sent as an empty string.
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {

                    if (exam.getAnswers().replace("#@#", " ").trim().isEmpty()) {
                        ansObj.put("fillBlankVal", "");
                    } else {
                        ansObj.put("fillBlankVal", exam.getAnswers());
                    }


                } else {
                    ansObj.put("fillBlankVal", "");
                }


            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")) {
                // Type 60 sends beat times relative to the first one. Example "1000,1500,2300": l1
                // = 1000, the first entry gives 0 and is skipped, and the result is "500,1300,"
                // with a trailing comma; entries smaller than the first are dropped.
                String v = exam.getAnswers();

                if (v != null && !v.trim().equalsIgnoreCase("") && !v.trim().isEmpty()) {
                    String[] arr = v.split(",");
                    String final_v = "";
                    // With one entry l1 stays 0, so "700" is sent as "700,", while "0" yields an
                    // empty string.
                    long l1 = 0;
                    if (arr.length > 1) {
                        l1 = Long.parseLong(arr[0]);
                    }

                    for (int j = 0; j < arr.length; j++) {
                        long l2 = Long.parseLong(arr[j]);
                        if (l2 >= l1) {
                            if (l2 - l1 == 0) {

                            } else {
                                final_v += (l2 - l1) + ",";
                            }

                        }
                    }


                    ansObj.put("rhythmBeatVal", final_v);
                } else {
                    ansObj.put("rhythmBeatVal", exam.getAnswers());
                }

            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")) {
                ansObj.put("rhythmSingAudioUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")) {
                ansObj.put("drawImgUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")) {
                // Type 91 holds a JSON array of {selectId, answerId} pairs. Gson reads its numbers
                // as Double, so each id goes through intValue, and answerId is parsed from its
                // string form so that either a number or a string works.
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    System.out.println("------------exam.getAnswers() is " + exam.getAnswers());
                    Gson gs = new Gson();
                    List<Map<String, Object>> answerList = gs.fromJson(exam.getAnswers(), ArrayList.class);
                    System.out.println("------------answerList is " + answerList.size());
                    List<Map<String, Object>> final_list = new ArrayList<>();

                    for (int j = 0; j < answerList.size(); j++) {
                        int selectId = ((Double) answerList.get(j).get("selectId")).intValue();

                        String answerId = "" + ((Double) (Double.parseDouble(answerList.get(j).get("answerId") + ""))).intValue();

                        // 合并同一 selectId 的连线答案
                        for (int k = j + 1; k < answerList.size(); k++) {
                            int selectId2 = ((Double) answerList.get(k).get("selectId")).intValue();
                            int answerId2 = ((Double) (Double.parseDouble(answerList.get(k).get("answerId") + ""))).intValue();

                            if (selectId == selectId2) {
                                answerId += "," + answerId2;
                                // Merged pairs are removed and k is stepped back so the next
                                // element is not skipped. Example [{1,3},{2,4},{1,5}] becomes
                                // [{1,"3,5"},{2,"4"}], sent as {"left":[...]}.
                                answerList.remove(k);
                                k--;
                            }
                        }

                        Map<String, Object> itemSelectId = new HashMap<>();
                        itemSelectId.put("selectId", selectId);
                        itemSelectId.put("answerIds", answerId);
                        final_list.add(itemSelectId);
                        System.out.println("-------selectId is " + selectId + " answerId is" + answerId);
                    }

                    Map<String, Object> leftValMap = new HashMap<>();
                    leftValMap.put("left", final_list);

                    String jsonAnswer = gs.toJson(leftValMap);
                    System.out.println("-------------jsonAnswer is " + jsonAnswer);
                    ansObj.put("connectVal", jsonAnswer);

                } else {
                    ansObj.put("connectVal", exam.getAnswers());
                }


            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")) {
                ansObj.put("declaimUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")) {
                ansObj.put("answer", exam.getAnswers());
            }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")){
                ansObj.put("beatVal", exam.getAnswers());
            }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")){
                // Type 140 stores three fields joined by "@@@": image URL, code and page. A field
                // holding the literal text "null" is sent as an empty string.
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    String[] arr = exam.getAnswers().split("@@@");
                    ansObj.put("guideImgUrl", arr[0].equalsIgnoreCase("null") ? "" : arr[0]);
                    ansObj.put("guideCode", arr[1].equalsIgnoreCase("null") ? "" : arr[1]);
                    ansObj.put("guidePage", arr[2].equalsIgnoreCase("null") ? "" : arr[2]);
                } else {
                    ansObj.put("guideImgUrl", "");
                    ansObj.put("guideCode", "");
                    ansObj.put("guidePage", "");
                }

            }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")){
                // Type 160 sends a list of {selectId, remark}. Several entries are separated by
                // "##@@##", and each entry splits on "#@#" into the id and an optional remark,
                // which defaults to an empty string.
                List<Map<String, Object>> surveyVal= new ArrayList<>() ;
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {

                if(exam.getAnswers().contains("##@@##")){
                    String[] arr = exam.getAnswers().split("##@@##");
                    arr = Tools.trimArray(arr);
                    for(int k = 0;k<arr.length;k++){
                        System.out.println("----------arr k is " + arr[k] );

                        String[] items = arr[k].split("#@#");
                        Map<String,Object> item = new HashMap<>();
                        item.put("selectId", items[0]);
                        if(items.length>1){
                            item.put("remark", items[1]);
                        }else{
                            item.put("remark", "");
                        }
                        surveyVal.add(item);
                    }
                }else{
                    // Without the "##@@##" separator the whole value is one entry, so "3#@#note"
                    // gives selectId "3" with remark "note".
                    String[] arr = exam.getAnswers().split("#@#");
                    arr = Tools.trimArray(arr);

                    Map<String,Object> item = new HashMap<>();
                    item.put("selectId", arr[0]);
                    if(arr.length>1){
                        item.put("remark", arr[1]);
                    }else{
                        item.put("remark", "");
                    }
                    surveyVal.add(item);
                }
                    ansObj.put("surveyVal", surveyVal);
                }else{
                    ansObj.put("surveyVal", "");
                }

            }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")){
                ansObj.put("dragVal", exam.getAnswers());
            }
            // Exams of any unlisted type still add a map with their ids, version and type, just
            // without an answer field.
            list.add(ansObj);
        }

        System.out.println("list size is" + exams.size());

        Gson gson = new Gson();
        String jsonData = gson.toJson(list);
        System.out.println("--------------------jsonData is " + jsonData);
        Map<String, Object> params = new HashMap<>();
        // The answer list is sent as a JSON string inside the outer JSON, not as a nested array.
        params.put("jsonData", jsonData);
        params.put("paperType", "USER_SIGN");
        params.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        params.put("examStatus", null);
        params.put("paperId", MyApplication.getInstance().getMyExam().getExamModel().getbId());
        params.put("endDateVal", endDateVal);
        params.put("paperVer", MyApplication.getInstance().getMyExam().getExamModel().getPaperVer());
        params.put("startDateVal", startDateVal);
        params.put("uid", Tools.getLoginUser(this).getId());

        // The uuid joins the stored start time, paper bId, sign id and user id with no separator,
        // so resubmitting the same session produces the same value.
        params.put("userPaperUuid", "" + oldDatas.get(0).getStartTime() + MyApplication.getInstance().getMyExam().getExamModel().getbId() + MyApplication.getInstance().getMyExam().getId() + Tools.getLoginUser(this).getId());

        jsonData = gson.toJson(params);
        System.out.println("------------------jsonData is " + jsonData);

        // The whole parameter JSON is encrypted with the per-request key before being sent as a
        // JSON body.
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonData, decryptKey));
        Call<SaveUserPaperResult> call = request.saveUserPaper(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), currentTime, Tools.getSignature(this, currentTime), requestBody);

        call.enqueue(new Callback<SaveUserPaperResult>() {


            @Override
            public void onResponse(Call<SaveUserPaperResult> call, Response<SaveUserPaperResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    // Only code 0 counts as success. A null body is reported as a failed
                    // submission.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        // Success opens the finished screen without finishing this one; it stays
                        // underneath.
                        WebSocketService.sendMessage(WebSocketService.SUBMIT_SUCCESS, "TestBGActivity /api/app/paper/saveUserPaper success To NewExamFinishedActivity" + response.body().getCode(), null, -1);
                        Intent intent = new Intent(InstitutionBGActivity.this, NewExamFinishedActivity.class);
                        startActivity(intent);
                    } else {
                        WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "TestBGActivity /api/app/paper/saveUserPaper error" + response.body().getCode(), null, -1);
                        Tools.resultErrorMessage(response, InstitutionBGActivity.this);
                    }
                } else {
                    // A null body, for example from a non-success HTTP status, is reported with
                    // the HTTP code and shown as a connection failure.
                    WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "TestBGActivity /api/app/paper/saveUserPaper error http " + response.code(), null, -1);
                    Tools.connectFailure(InstitutionBGActivity.this);
                }
            }

            @Override
            public void onFailure(Call<SaveUserPaperResult> call, Throwable t) {
                // Transport failures close the dialog and show the same connection failure
                // message, leaving the user on this screen to try again.
                WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "TestBGActivity /api/app/paper/saveUserPaper onFailure " + t, null, -1);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(InstitutionBGActivity.this);
            }
        });
    }


}
