/*
 * Replays a saved practice session one question at a time, using the exam list held by the
 * application and the answer records passed in the intent. For the current index, initQuestion
 * picks a per-type helper that builds the stem, answer, title and button views into this
 * activity's containers. newInitAnswer then re-applies any saved choice answer. Every move,
 * whether next (submit), previous (toPrevTest) or a jump from the picker dialog (toNumberTest),
 * follows the same order: stop players, drop helpers, clear containers, rebuild. A one-second flag
 * (isNP) throttles next/previous taps, and checkPlayersPlaying blocks moves while a timed stem
 * sound is not done.
 */
package com.aldetia.artplatform.ui.practice;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.PracitceModel;
import com.aldetia.artplatform.ui.model.SelectAnswerModel;
import com.aldetia.artplatform.ui.test.DragExam;
import com.aldetia.artplatform.ui.test.DrawNotesExam;
import com.aldetia.artplatform.ui.test.LiveActivity;
import com.aldetia.artplatform.ui.test.MultipleMatchExam;
import com.aldetia.artplatform.ui.test.RecordVideoExam;
import com.aldetia.artplatform.ui.test.RhythmRecordMp3Exam;
import com.aldetia.artplatform.ui.test.SelectAndTextFillExam;
import com.aldetia.artplatform.ui.test.SoundRhythmExam;
import com.aldetia.artplatform.ui.test.TakePhotoExam;
import com.aldetia.artplatform.ui.test.TextFillExam;
import com.aldetia.artplatform.ui.test.WebViewCallback;
import com.aldetia.artplatform.ui.test.WebViewPreExam;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.MarqueTextView;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.watermark.WaterMarkBg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements WebViewCallback so web-based helpers can trigger next/previous from their own
 * buttons, and PracitceRecordQuestionSelectCallback so the question picker can jump to an index.
 */
public class PracitceRecordBGActivity extends BaseActivity implements WebViewCallback,PracitceRecordQuestionSelectCallback {
    private LinearLayout answerContent;
    private RelativeLayout titleContent;
    private MarqueTextView titleTextView;
    /**
     * Per-type helpers. Each one initQuestion creates is stored in its matching field;
     * closePlayers and resetExamNull stop and null them before the next question is built, and
     * checkPlayersPlaying reads their stem views.
     */
    private SelectAndTextFillExam selectAndTextFillExam;
    private PracitceRecordSelectExam selectExam;
    private TakePhotoExam takePhotoExam;
    private TextFillExam textFillExam;
    private RhythmRecordMp3Exam rhythmRecordMp3Exam;
    private SoundRhythmExam soundRhythmExam;
    private MultipleMatchExam multipleMatchExam;
    private RecordVideoExam recordVideoExam;
    private DrawNotesExam drawNotesExam;
    private DragExam dragExam;
    private Exam liveExam;
    /**
     * Filled from the exam's minute count in onCreate; only printed here.
     */
    private String examTime;
    /**
     * Read by initQuestion as the clock reading for the show-time window; when it is zero or
     * negative, the current system time is used instead.
     */
    private long current;
    private long endTime;
    private List<Exam> examList = new ArrayList<>();
    /**
     * Zero-based index into examList of the question on screen.
     */
    private int testNum = 0;
    /**
     * Position code handed to every helper: "0" first question, "1" middle, "2" last, "-1" when
     * the list holds a single question.
     */
    private String buttonType="1";
    private boolean isShowTestMenu = true;
    private RelativeLayout buttonContent;
    /**
     * Throttle for next/previous: cleared on an accepted tap and set back by
     * nextAndPrevCountDown's task about one second later; taps in between only show a toast.
     */
    private boolean isNP = true;
    private Timer countDowntimer;
    TimerTask countDownTask;
    private Timer npTimer;
    private int rightCount = 0;
    private int webExamListCount;
    private Exam webExam;
    private WebViewPreExam webViewPreExam;
    WebView webView;
    /**
     * Saved answer records from the intent; newInitAnswer matches them to the current exam by
     * paper question id.
     */
    private ArrayList<PracitceModel> pracitceModels;
    LinearLayout matchAnswerContent;
    private AlertDialog questionDialog;
    private AlertDialog qrDialog;
    private Dialog mDialog;


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getPersistentObject();
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, so it is only
        // set when URLUtils.ISCHEAT is on.
        if(URLUtils.ISCHEAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,  WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Keeps the screen awake for the whole session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_pracitce_bg);
        RelativeLayout title_back = findViewById(R.id.nav_back);
        title_back.setVisibility(View.VISIBLE);
        // Stops players before nulling the helpers, because resetExamNull only drops references
        // and would leave sound playing.
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePlayers();
                resetExamNull();

                answerContent.removeAllViewsInLayout();
                titleContent.removeAllViewsInLayout();
                // Resets the title container to wrap content, undoing the fixed height set for a
                // hidden question.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleContent.setLayoutParams(layoutParams);

                buttonContent.removeAllViewsInLayout();
                if(matchAnswerContent!=null)
                {
                    matchAnswerContent.removeAllViews();
                    matchAnswerContent.setVisibility(View.GONE);
                }
                finish();
            }
        });
        answerContent = findViewById(R.id.test_answers_layout);
        matchAnswerContent = findViewById(R.id.match_answers_layout);
        titleContent = findViewById(R.id.test_title_content_layout);
        buttonContent = findViewById(R.id.test_btn_layout);
        titleTextView = findViewById(R.id.test_title_text);
        TextView test_menu = findViewById(R.id.test_menu);
        test_menu.setVisibility(View.VISIBLE);
        test_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestion();
            }
        });
        testNum=0;
        // -100 marks a missing "number" extra, so testNum stays 0 unless the caller passed a start
        // index.
        if (getIntent().getIntExtra("number", -100) != -100) {
            testNum = getIntent().getIntExtra("number", 0);
        }
        examList = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        List<Exam> examListPreRead = new ArrayList<>();
        // The copy holds the same Exam objects, so clearing checkAnswer here also clears it in the
        // application's list.
        for(int i=0;i<examList.size();i++)
        {
            Exam exam = examList.get(i);
            exam.setCheckAnswer(false);
            examListPreRead.add(exam);
        }
        examList = examListPreRead;

        System.out.println("examList is " +examList.size());
        examTime=""+MyApplication.getInstance().getMyExam().getExamMin();
        System.out.println("testBG examTime is "+examTime);
        TextView water_mark_bg = findViewById(R.id.water_mark_bg);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<String> objects = new ArrayList<>();
        // The watermark shows user name, ID card number and today's date; a missing name or number
        // is drawn as the fixed "未知用户" text instead.
        if(Tools.getLoginUser(this).getIdName()!=null) {
            objects.add(Tools.getLoginUser(this).getIdName());
        }else{
            objects.add("未知用户");
        }
        if(Tools.getLoginUser(this).getIdCardNo()!=null) {
            objects.add(Tools.getLoginUser(this).getIdCardNo());
        }else{
            objects.add("未知用户");
        }
        objects.add(simpleDateFormat.format(new Date()));
        water_mark_bg.setBackgroundDrawable(new WaterMarkBg(this,  objects, -30, 13));
        // Must be present for any question that reaches newInitAnswer, which loops over it.
        pracitceModels = (ArrayList<PracitceModel>)getIntent().getSerializableExtra("pracitceModels");
        // With an empty list no question is built and the screen keeps only its frame and
        // watermark.
        if (examList.size() > 0) {
            initQuestion();
        }

    }

    @Override
    public void onResume() {
        // Re-checked on every resume so the session state and token are checked again after
        // returning from another screen.
        Tools.getPersistentObject();
        Tools.checkTokenExpiry(this);
        // A video helper exists when a recording question is on screen; it is told to refresh
        // after an outside recorder returns.
        if(recordVideoExam!=null)
        {
            recordVideoExam.setVideoWhenRecordStop();
        }
        super.onResume();
    }

    /**
     * Builds the view for examList[testNum]. Callers must have cleared the containers and helpers
     * first, because helpers add views to them rather than replace them.
     */
    public void initQuestion(){

        Exam exam  = examList.get(testNum);
        titleTextView.setText(exam.getQuestionListModel().getQuestionDto().getTypeName());

        long staticCurrent = 0l;

        // A -1 on either bound means the question has no show window. Otherwise both bounds are
        // seconds after the exam start. With showStartSec 60 and showEndSec 300 the question shows
        // from start+60000 ms to start+300000 ms inclusive.
        if (exam.getQuestionListModel().getShowStartSec() != -1 && exam.getQuestionListModel().getShowEndSec() != -1){
            staticCurrent =  current;
            if (staticCurrent <= 0) staticCurrent = System.currentTimeMillis();
            long timeStart = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(),"yyyy-MM-dd HH:mm:ss");
            long showStartUtil = timeStart + 1000*exam.getQuestionListModel().getShowStartSec();
            long showEndUtil = timeStart + 1000*exam.getQuestionListModel().getShowEndSec();
            System.out.println("------current is "+current);
            if ((staticCurrent >= showStartUtil &&  staticCurrent <= showEndUtil) ){

            }else{
                // Outside the window, a notice with the open time range is shown instead. It takes
                // the screen height minus the status bar and 116 dp. No helper is built and
                // buttonType is not updated.
                View view = LayoutInflater.from(this).inflate(R.layout.exam_dont_show,null,false);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(Tools.getDisplayMetrics(this).heightPixels-Tools.getStatusBarHeight(this)-Tools.dip2px(this,116)));
                view.setTag("VISIBLE");

                ((TextView)view.findViewById(R.id.open_time_text)).setText(DateTools.longToString(showStartUtil,"yyyy-MM-dd HH:mm:ss")+" 至 "+DateTools.longToString(showEndUtil,"yyyy-MM-dd HH:mm:ss"));
                titleContent.setLayoutParams(rlp);
                titleContent.addView(view);
                View btnView = LayoutInflater.from(this).inflate(R.layout.view_test_previos_btn_two,null);
                buttonContent.addView(btnView);
                ((AppCompatTextView)btnView.findViewById(R.id.test_button)).setTag(exam);
                return;
            }
        }

        // The checks run in order and later ones overwrite earlier ones. With 5 questions: index 0
        // gives "0", 1 to 3 give "1", and 4 gives "2". With 1 question, index 0 first gets "0",
        // then "2" as the last index, then "-1".
        if(testNum<=0)
        {
            buttonType="0";
        }
        if(testNum>0&&testNum<=examList.size()-1)
        {
            buttonType="1";
        }
        if(testNum==examList.size()-1)
        {
            buttonType="2";
            //如果是一道题的话
            if(examList.size()==1)
            {
                buttonType="-1";
            }
        }


        // Dispatch on type code. Only choice, fill, record, rhythm, photo and match types go
        // through newInitAnswer, and only the choice types (10, 11, 12) get a saved answer
        // re-applied there. Codes 80, 140, 150 and 170 skip it. An unlisted code builds nothing.
        if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")){
            createSelect(exam);
            newInitAnswer();
            // The correct answer is marked after the saved one is applied, so both show together.
            if(selectExam!=null)
            selectExam.setRightAnswer(this,exam);
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")){
            createSelectAndTextFill(exam);
            newInitAnswer();
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")){
            createRecordVideo(exam);
            newInitAnswer();
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")){
            createFill(exam);
            newInitAnswer();
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")){
            createSoundRhythm(exam);
            newInitAnswer();
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")){
            createRhythmRecordMp3(exam);
            newInitAnswer();
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")){
            createTakePhoto(exam);
            newInitAnswer();
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")){
             // Live questions open a separate activity and only on API 21 or later; on older
             // systems nothing is built for them.
             if (Build.VERSION.SDK_INT >= 21){
                    createLive(exam);
              }
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")){
            System.out.println("------------exam.getQuestionListModel().getQuestionDto().getTypeCode() is "+exam.getQuestionListModel().getQuestionDto().getTypeCode());
            createMultipleMatch(exam);
            newInitAnswer();
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")){
            createWeb(exam);
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")){
            createDrawNotes(exam);
        }else if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")){
            createDrag(exam);
        }

    }

    private void showQuestion(){
       // The picker view gets the current exam and the saved records; picking an entry comes back
       // through onQuestionSelectCallback.
       View selectView = new PracitceRecordQuestionSelectView(this,MyApplication.getInstance().getMyExam().getDir(), MyApplication.getInstance().getMyExam(),examList.get(testNum),this,pracitceModels).initView();
        questionDialog = new AlertDialog.Builder(this).setView(selectView).create();
        questionDialog.show();
        questionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // Sized after show(), once the dialog window exists: full screen width and three quarters
        // of the screen height (integer math, so height/4 is truncated first).
        questionDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight()/4*3);
    }

    TimerTask synTask;
    private TimerTask mpTimerTask;
    private Timer synTimer;

    /**
     * Restarts the one-second throttle. Any earlier timer and task are cancelled so only one
     * pending reset of isNP exists.
     */
    public void nextAndPrevCountDown(){
        if (npTimer != null) {
            npTimer.cancel();
            npTimer.purge();
            npTimer =  null;
        }

        if (mpTimerTask != null){
            mpTimerTask.cancel();
            mpTimerTask = null;
        }

         npTimer = new Timer();
         // The task cancels the timer it was scheduled on, captured here, not whatever npTimer
         // holds later. That way a timer replaced by a newer tap is still shut down.
         final Timer ownTimer = npTimer;
         mpTimerTask = new TimerTask() {
            @Override
            public void run() {
                System.out.println("-----------------------mpTimerTask runing");
                // Runs on the timer thread after 1000 ms. It cancels itself on its first run, so
                // the 1000 ms period never fires a second run.
                isNP = true;
                ownTimer.cancel();
                ownTimer.purge();
                cancel();
            }
        };
        npTimer.schedule(mpTimerTask,1000,1000);
    }
    //下一题
    public void submit(View view){
        System.out.println("-------------------下一题 点击");
        // Next button handler. The view's tag must be the current Exam. Every type code
        // initQuestion builds is listed, so the audio check decides. The move passes testNum+1 to
        // toNumberTest, which treats it as a zero-based target.
        if(isNP){
            isNP = false;
            //防止快速点击
            nextAndPrevCountDown();
            Exam exam = (Exam)view.getTag();

            if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")||exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")){
                // Moves only when checkPlayersPlaying reports the stem sound allows it; otherwise
                // a toast asks to wait for the audio to finish.
                if(checkPlayersPlaying()) {
                    toNumberTest(testNum+1);
                }
                else{
                    Tools.showToast(this,"音频播放完成后才可切换题目");
                }
            }
        }else {
            Tools.showToast(this, "请勿过快点击");
        }

    }

    /**
     * Takes a zero-based target index. Setting testNum to number-1 and then adding 1 lands on
     * number. With 5 questions and number 5: testNum becomes 4, 4 < 4 fails, and the activity
     * finishes. With number 0: testNum is -1, then 0 is built. The same index only closes the
     * picker.
     */
    public void toNumberTest(int number){
        if(testNum==number)
        {
            if(questionDialog!=null&&questionDialog.isShowing())
            questionDialog.dismiss();
            return;
        }

        if(questionDialog!=null&&questionDialog.isShowing())
            questionDialog.dismiss();
        testNum=number-1;
        // Any target past the last index ends the session instead of building a question.
        if(testNum<examList.size()-1) {
            // Players are stopped before helpers are nulled. Containers are emptied before
            // initQuestion, because helpers append views.
            closePlayers();
            resetExamNull();
            if(answerContent!=null)
            answerContent.removeAllViews();
            if(titleContent!=null) {
                titleContent.removeAllViews();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleContent.setLayoutParams(layoutParams);
            }
            if(buttonContent!=null)
            buttonContent.removeAllViews();
            if(matchAnswerContent!=null) {
                matchAnswerContent.removeAllViews();
                matchAnswerContent.setVisibility(View.GONE);
            }
            testNum=testNum+1;
            initQuestion();
        }else {
            // Posted to the UI thread because this can be reached from web helper callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

    }

    public void toPrevTest(){
        //防止过快点击
        if(isNP){
            isNP = false;
            //防止快速点击
            nextAndPrevCountDown();

            if(checkPlayersPlaying()) {

            }else{
                Tools.showToast(this,"音频播放完成后才可切换题目");
                return;
            }
        }else {
            Tools.showToast(this, "请勿过快点击");
            return;
        }
        // At index 0 nothing is rebuilt, and the players and helpers are left untouched.
        if(testNum>0) {
            closePlayers();
            resetExamNull();
            if(answerContent!=null)
            answerContent.removeAllViews();
            if(titleContent!=null) {
                titleContent.removeAllViews();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleContent.setLayoutParams(layoutParams);
            }
            if(buttonContent!=null)
            buttonContent.removeAllViews();

            if(matchAnswerContent!=null) {
                matchAnswerContent.removeAllViews();
                matchAnswerContent.setVisibility(View.GONE);
            }
            testNum=testNum-1;

            initQuestion();
        }
        else{
            Tools.showToast(this,"当前为第1题");
        }
    }

    /**
     * Looks up the saved record whose paper question id equals the current exam's bId
     * (case-insensitive; the first match wins). Only the choice types 10, 11 and 12 re-apply an
     * answer. It relies on the helper's option list and answerContent's children sharing the same
     * order.
     */
    public void newInitAnswer(){
        System.out.println("----------------------------------------------newInitAnswer");
        Exam exam = examList.get(testNum);
        System.out.println("----------------------------------------------newInitAnswer is "+exam.getbId());
        PracitceModel pracitceModel = null;
        for(int i=0;i<pracitceModels.size();i++)
        {
            if(pracitceModels.get(i).getPaperQuestionId().equalsIgnoreCase(exam.getbId()))
            {
                pracitceModel = pracitceModels.get(i);
                break;
            }
        }
        if(pracitceModel!=null) {

            String typeName = pracitceModel.getQuestionType();
            if (typeName.equalsIgnoreCase("10") || typeName.equalsIgnoreCase("12") || typeName.equalsIgnoreCase("11")) {
                String answer = pracitceModel.getSelectIds();
                System.out.println("type 10 answer is " + answer);
                if (selectExam != null) {
                    ArrayList<SelectAnswerModel> selectAnswerList = selectExam.getSelectAnswerList();
                    for (int n = 0; n < selectAnswerList.size(); n++) {
                        SelectAnswerModel selectAnswerModel = selectAnswerList.get(n);
                        // A null or empty saved answer leaves every option unchecked.
                        if (answer != null && !answer.equalsIgnoreCase("")) {
                            // Type "11" takes several options: every option whose id appears
                            // as a whole id in the answer string is checked.
                            if (typeName.equalsIgnoreCase("11")) {
                                // Splitting on runs of non-digits turns "3,7" into "3" and "7", so
                                // an option with bId 7 is checked and one with bId 37 is not.
                                if (Arrays.asList(answer.split("\\D+")).contains("" + selectAnswerModel.getbId())) {
                                    View view = answerContent.getChildAt(n);
                                    selectExam.checkboxButtonOnClicked(view);
                                }

                            } else {
                                // Single-choice answers hold one numeric id; the first option with
                                // that id is clicked and the loop stops.
                                if (selectAnswerModel.getbId() == Integer.parseInt(answer)) {
                                    View view = answerContent.getChildAt(n);
                                    selectExam.radioButtonOnClicked(view);
                                    break;
                                }
                            }
                        }

                    }
                }
            }
        }
    }
    public void createDrag(Exam exam){
        dragExam = new DragExam();
        // Drag and draw-notes helpers get this activity as their web callback for next/previous.
        dragExam.createWebExam(this,exam,titleContent,answerContent,buttonType,buttonContent,this);
    }

    public void createDrawNotes(Exam exam){
        drawNotesExam = new DrawNotesExam();
        drawNotesExam.createWebExam(this,exam,titleContent,answerContent,buttonType,buttonContent,this);
    }

    public void createWeb(Exam exam){
        webViewPreExam = new WebViewPreExam();
        // The web helper fills only the button container and calls back through WebViewCallback.
        webViewPreExam.createWebExam(this,exam,buttonType,buttonContent,this);
    }

    public void createLive(Exam exam){
        // Kept so the live question's data is at hand while LiveActivity runs; the result comes
        // back under request code 2000.
        liveExam = exam;
        Intent intent = new Intent(this, LiveActivity.class);
        intent.putExtra("examInfo",MyApplication.getInstance().getMyExam());
        intent.putExtra("liveExam",exam);
        startActivityForResult(intent,2000);
    }
    //匹配题
    public void createMultipleMatch(Exam exam){
        // Matching questions use their own container below the answers. It is shown and cleared
        // here, and hidden again by every navigation path.
        matchAnswerContent.setVisibility(View.VISIBLE);
        matchAnswerContent.removeAllViews();
        RelativeLayout testLayout = findViewById(R.id.test_title_layout);
        multipleMatchExam = new MultipleMatchExam(this, testNum,exam,titleContent, MyApplication.getInstance().getMyExam().getDir(),matchAnswerContent,buttonType,buttonContent,examList.size(), MyApplication.getInstance().getMyExam().getPaperId(), MyApplication.getInstance().getMyExam().getExamModel(), MyApplication.getInstance().getMyExam().getId()+"",testLayout,null);
    }

    //单选题
    public void createSelect(Exam exam){
        // The helper is stored before newInitAnswer runs, which reads its option list.
        selectExam = new PracitceRecordSelectExam();
        selectExam.createSelectExam(this,exam,titleContent,answerContent,buttonType,buttonContent);
    }
    //点击选词填空
    public void createSelectAndTextFill(Exam exam){
        selectAndTextFillExam = new SelectAndTextFillExam();
        selectAndTextFillExam.createSelectAndTextFillExam(this,exam,titleContent,answerContent,buttonType,buttonContent);
    }
    //录像
    public void createRecordVideo(Exam exam){
        recordVideoExam = new RecordVideoExam();
        recordVideoExam.createRecordVideoExam(this,exam,titleContent,answerContent,buttonType,buttonContent);
    }

    //听音按节奏打击
    public void createSoundRhythm(Exam exam){
        soundRhythmExam = new SoundRhythmExam();
        soundRhythmExam.createSoundRhythmExam(this,exam,titleContent,answerContent,buttonType,buttonContent);
    }

    //拍照
    public void createTakePhoto(Exam exam){
        takePhotoExam = new TakePhotoExam();
        takePhotoExam.createTakePhoneExam(this,exam,titleContent,answerContent,buttonType,buttonContent,null);
    }


    //创建填空题
    public void createFill(Exam exam){
        textFillExam = new TextFillExam();
        textFillExam.createTextFillExam(this,exam,titleContent,answerContent,buttonType,buttonContent);
    }

    //听音节奏录音
    public void createRhythmRecordMp3(Exam exam){
        rhythmRecordMp3Exam = new RhythmRecordMp3Exam();
        rhythmRecordMp3Exam.createRhythmRecordMp3Exam(this,exam,titleContent,answerContent,buttonType,buttonContent);
    }

    /**
     * Layout click handler for the previous button.
     */
    public void prevButtonOnClicked(View view){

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
     * Returns true when moving away is allowed. Helpers are checked in a fixed order, and only the
     * first one with a stem view decides. A soundPlayTime of zero or less means no play limit.
     * Otherwise the stem's isAudioCanPlay flag is the answer. With no helper or stem view, moves
     * are allowed.
     */
    public boolean checkPlayersPlaying(){
        if(selectExam!=null&&selectExam.testStemView!=null){
            if(selectExam.testStemView.soundPlayTime<=0)
                return true;
            else
            return selectExam.testStemView.isAudioCanPlay;
        }else if(takePhotoExam!=null&&takePhotoExam.testStemView!=null){
            if(takePhotoExam.testStemView.soundPlayTime<=0)
                return true;
            else
            return takePhotoExam.testStemView.isAudioCanPlay;
        }else if(textFillExam!=null&&textFillExam.testStemView!=null){
            if(textFillExam.testStemView.soundPlayTime<=0)
                return true;
            else
            return textFillExam.testStemView.isAudioCanPlay;
        }else if(soundRhythmExam!=null&&soundRhythmExam.testStemView!=null){
            if(soundRhythmExam.testStemView.soundPlayTime<=0)
                return true;
            else
            return  soundRhythmExam.testStemView.isAudioCanPlay;
        }else if(rhythmRecordMp3Exam!=null&&rhythmRecordMp3Exam.testStemView!=null){
            if(rhythmRecordMp3Exam.testStemView.soundPlayTime<=0)
                return true;
            else
            return rhythmRecordMp3Exam.testStemView.isAudioCanPlay;
        }else if(recordVideoExam!=null&&recordVideoExam.testStemView!=null){
            if(recordVideoExam.testStemView.soundPlayTime<=0)
                return true;
            else
            return recordVideoExam.testStemView.isAudioCanPlay;
        }else if(drawNotesExam!=null&&drawNotesExam.testStemView!=null){
            if(drawNotesExam.testStemView.soundPlayTime<=0)
                return true;
            else
            return drawNotesExam.testStemView.isAudioCanPlay;
        }else if(dragExam!=null&&dragExam.testStemView!=null){
            if(dragExam.testStemView.soundPlayTime<=0)
                return true;
            else
            return dragExam.testStemView.isAudioCanPlay;
        }else if(multipleMatchExam!=null&&multipleMatchExam.testStemView!=null){
            if(multipleMatchExam.testStemView.soundPlayTime<=0)
                return true;
            else
            return multipleMatchExam.testStemView.isAudioCanPlay;
        }
        return true;
    }
    //关闭播放器
    public void closePlayers() {

        // Stops each helper's stem player and drops the stem view, so a later checkPlayersPlaying
        // skips that helper. The photo helper also stops its timer and auto-read. The
        // rhythm-record and video helpers stop their own players even without a stem view, and
        // rhythm-record also ends any recording.
        if (selectExam != null && selectExam.testStemView != null) {
            selectExam.testStemView.stopPlayer();
            selectExam.testStemView = null;
        }
        if (takePhotoExam != null && takePhotoExam.testStemView != null){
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
        if (rhythmRecordMp3Exam != null){
            rhythmRecordMp3Exam.stopPlayer();
            rhythmRecordMp3Exam.resolveStopRecord();
            if (rhythmRecordMp3Exam.testStemView != null){
                rhythmRecordMp3Exam.testStemView.stopPlayer();
                rhythmRecordMp3Exam.testStemView = null;
            }
        }
        if (recordVideoExam != null){
            recordVideoExam.stopPlayer();
            if(recordVideoExam.testStemView!=null) {
                recordVideoExam.testStemView.stopPlayer();
                recordVideoExam.testStemView = null;
            }
        }
        if (drawNotesExam != null && drawNotesExam.testStemView != null){

            drawNotesExam.testStemView.stopPlayer();

            drawNotesExam.testStemView = null;

        }
        if(dragExam!=null&&dragExam.testStemView!=null){
            dragExam.testStemView.stopPlayer();
            dragExam.testStemView = null;
        }
        if(multipleMatchExam!=null&&multipleMatchExam.testStemView!=null){
            multipleMatchExam.testStemView.stopPlayer();
            multipleMatchExam.testStemView = null;
            multipleMatchExam.stopAnswerSound();
        }

    }
    //关闭播放器
    public void closePlayersOnPause(){
        // Pause variant: stops sound and recording but keeps stem views and helpers. The question
        // stays intact and its audio gate still applies after resume.
        if( selectExam != null && selectExam.testStemView != null) {
            selectExam.testStemView.stopPlayer();

        }
        if (takePhotoExam != null && takePhotoExam.testStemView != null){
            takePhotoExam.testStemView.stopPlayer();

        }
        if (textFillExam != null && textFillExam.testStemView != null) {
            textFillExam.testStemView.stopPlayer();

        }
        if (soundRhythmExam != null && soundRhythmExam.testStemView != null){
            soundRhythmExam.testStemView.stopPlayer();

        }
        if (rhythmRecordMp3Exam != null){
            rhythmRecordMp3Exam.stopPlayer();
            rhythmRecordMp3Exam.resolveStopRecord();
            if(rhythmRecordMp3Exam.testStemView!=null)
            rhythmRecordMp3Exam.testStemView.stopPlayer();

        }
        if(recordVideoExam!=null){
            recordVideoExam.stopPlayer();
            if(recordVideoExam.testStemView!=null)
            recordVideoExam.testStemView.stopPlayer();
        }
        if(drawNotesExam != null && drawNotesExam.testStemView != null){

            drawNotesExam.testStemView.stopPlayer();


        }
        if(dragExam!=null&&dragExam.testStemView!=null){
            dragExam.testStemView.stopPlayer();

        }
        if(multipleMatchExam!=null&&multipleMatchExam.testStemView!=null){
            multipleMatchExam.testStemView.stopPlayer();
            multipleMatchExam.stopAnswerSound();
        }

    }

    /**
     * Drops helper references without stopping anything, so closePlayers must run first.
     * Draw-notes and drag helpers get nativeSetNotes before release. webViewPreExam and liveExam
     * are left as they are.
     */
    public void resetExamNull() {
        if (takePhotoExam != null){

            takePhotoExam.testStemView = null;
            takePhotoExam = null;
        }
        if (selectExam != null){

            selectExam.testStemView = null;
            selectExam = null;
        }
        if (textFillExam != null){

            textFillExam.testStemView = null;
            textFillExam = null;
        }
        if (soundRhythmExam != null){

            soundRhythmExam.testStemView = null;
            soundRhythmExam = null;
        }
        if (rhythmRecordMp3Exam != null){
            rhythmRecordMp3Exam.testStemView = null;
            rhythmRecordMp3Exam = null;
        }
        if(recordVideoExam!=null){
            recordVideoExam.testStemView = null;
            recordVideoExam = null;
        }
        if(multipleMatchExam!=null){
            multipleMatchExam.testStemView = null;
            multipleMatchExam = null;
        }
        if(drawNotesExam!=null){
            drawNotesExam.nativeSetNotes();
            drawNotesExam.testStemView = null;
            drawNotesExam = null;
        }
        if(dragExam!=null){
            dragExam.nativeSetNotes();
            dragExam.testStemView = null;
            dragExam = null;
        }
    }

    /**
     * Opens the media picker for videos under request code 66.
     */
    private void choiceVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 66);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows every back key event, down and up, so leaving goes only through the on-screen
        // back button, which stops players first.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
          }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {

        // Stops playback and recording when the screen leaves the foreground without tearing down
        // the question.
        super.onPause();
        closePlayersOnPause();

    }

    @Override
    public void webViewToNextCallback(View v) {
        // Posted to the UI thread because submit rebuilds views; v must carry the current Exam as
        // its tag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submit(v);
            }
        });
    }

    @Override
    public void webViewToPrevCallback(View v) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toPrevTest();
            }
        });
    }
    private void hideKeyboard(IBinder token) {
        // A null token is ignored, so it is a no-op when no focused view exists.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public void onQuestionSelectCallback(int position) {

        // The position is a zero-based index as toNumberTest expects. Unlike the buttons, no
        // one-second throttle applies here, only the audio gate.
        if(checkPlayersPlaying()) {
            toNumberTest(position);
        }
        else{
            Tools.showToast(this,"音频播放完成后才可切换题目");
        }
    }

}
