/*
 * Shows the answer-sheet screen at the end of an exam, performance or training session and uploads
 * the stored answers to the server. onStart restarts two timers. A one-second countdown advances a
 * local clock and posts messages to the handler, and the handler sets isExamFinished once the time
 * limit has passed. A sync timer calls getNowTime, which overwrites that clock with server time.
 * Before the limit, submit checks the minimum submit time and then opens a confirm dialog followed
 * by a long-press dialog; after the limit it calls sortData directly. sortData merges the locally
 * stored answers into the question list, and submitData encodes each answer by its question type,
 * encrypts the payload and posts it.
 */
package com.aldetia.artplatform.ui.newexam;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.result.NowResult;
import com.aldetia.artplatform.ui.result.SaveUserPaperResult;
import com.aldetia.artplatform.ui.institution.InstitutionBGActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.floatingview.FloatRootView;
import com.aldetia.artplatform.ui.utils.floatingview.FloatingManage;
import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;
import com.bumptech.glide.Glide;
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

/**
 * Answer-sheet activity. It receives question taps from ExamQuestionSelectView through
 * ExamQuestionSelectCallback and clicks on the floating customer-service button through
 * FloatClickListener.
 */
public class NewExamNoSlideSubmitActivity extends BaseActivity implements ExamQuestionSelectCallback, FloatClickListener {
    private RelativeLayout progress_layout;
    /**
     * Question groups built by initExamList. sortData appends every question in them to the exam's
     * question list, so they add nothing unless initExamList has run first; initExamList replaces
     * this list each time it runs.
     */
    private List<NewExam> ExamList = new ArrayList<>();
    private int score = 0;
    /**
     * Number of one-second ticks the end button has been held in the verify dialog; reaching 3
     * triggers submission and a release resets it to 0.
     */
    private int count = 0;
    /**
     * Timer for the long-press on the verify dialog's end button. It is null whenever no press is
     * in progress, and ACTION_DOWN uses that to avoid starting a second timer.
     */
    private Timer mTimer;
    /**
     * Ticks once per second to advance current and decide whether the exam time has run out;
     * closeTimers cancels it.
     */
    private Timer countDowntimer;
    /**
     * Periodically refreshes current from the server via getNowTime; closeTimers cancels it.
     */
    private Timer synTimer;
    private TimerTask mTimerTask;
    /**
     * Estimated current time in epoch milliseconds. The countdown adds 1000 on each tick and
     * getNowTime replaces it with server time; both do this while holding the activity's lock,
     * because they run on different threads.
     */
    private long current;
    /**
     * Milliseconds remaining, written by the countdown task while time is left.
     */
    private long leftTime;
    /**
     * Allowed exam duration in milliseconds, measured from the stored start time. startTestBGTimer
     * computes it from the exam minutes or the exam end date.
     */
    private long endTime;
    private Dialog mDialog;
    /**
     * Set only by the handler. While false, submit enforces the minimum submit time and the
     * confirm dialogs; once true, submit goes straight to sortData and question taps are ignored.
     */
    private boolean isExamFinished = false;
    private String type;
    /**
     * Word inserted into toasts, dialog text and button labels; it is switched from the exam
     * default to the performance or training wording in onCreate.
     */
    private String keyWord;
    private FloatingManage floatingManage;
    private ExamQuestionSelectView examQuestionSelectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends a heartbeat message to the web socket service so that each lifecycle step of this
        // screen is logged remotely.
        WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity onCreate", null, -1);
        setContentView(R.layout.activity_new_exam_no_slide_submit);
        Tools.getPersistentObject();
        // The selected exam type only changes labels and keyWord; a null or unrecognised type
        // keeps the exam wording.
        type = Tools.getSelectExamType(NewExamNoSlideSubmitActivity.this);
        keyWord = "考试";
        if (type != null) {
            if (type.equalsIgnoreCase("performance")) {
                ((TextView) findViewById(R.id.finished_title)).setText("完成展演");
                ((TextView) findViewById(R.id.start_exam_button)).setText("完成展演");
                keyWord = "展演";
            } else if (type.equalsIgnoreCase("training")) {
                ((TextView) findViewById(R.id.finished_title)).setText("完成考核");
                ((TextView) findViewById(R.id.start_exam_button)).setText("完成考核");
                keyWord = "考核";
            }
        }
        progress_layout = findViewById(R.id.progress_layout);
        // Builds the question grid for the current exam, with this activity as the callback, so a
        // tapped question arrives in onQuestionSelectCallback.
        examQuestionSelectView = new ExamQuestionSelectView(this, MyApplication.getInstance().getMyExam().getDir(), MyApplication.getInstance().getMyExam(), null, this);
        View gridView = examQuestionSelectView.initView();
        progress_layout.addView(gridView);
        // The floating customer-service button is added only when the exam's OpenCustomerService
        // flag is "1"; its taps arrive in onClick(FloatRootView).
        if (MyApplication.getInstance().getMyExam().getOpenCustomerService().equalsIgnoreCase("1")) {
            if (floatingManage == null) {
                floatingManage = new FloatingManage(NewExamNoSlideSubmitActivity.this, this);
                floatingManage.add();
            }
        }
        ImageView gif_image = (ImageView) findViewById(R.id.gif_image);
        // Loads the animated drawable through Glide so that the GIF actually animates in the
        // ImageView.
        Glide.with(NewExamNoSlideSubmitActivity.this)
                .load(R.drawable.text_gif)
                .placeholder(R.drawable.text_gif)
                .into(gif_image);
    }

    @Override
    protected void onStart() {
        //进入考试界面以后首先启动倒计时
        super.onStart();
        WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity onStart", null, -1);
        // Closes any timers first, so that a repeated onStart without onStop cannot leave an older
        // countdown or sync timer running alongside the new ones.
        closeTimers();
        startTestBGTimer();
    }

    @Override
    public void onResume() {
        WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity onResume", null, -1);
        // The token is checked on every resume, so returning to this screen after the login has
        // expired is handled by Tools.checkTokenExpiry.
        Tools.checkTokenExpiry(NewExamNoSlideSubmitActivity.this);
        super.onResume();
    }

    /**
     * Click handler for the end button. Before the time limit it enforces the minimum submit time
     * and opens the confirm dialog; after the limit it submits directly.
     */
    public void submit(View view) {
        if (!isExamFinished) {
            System.out.println("-------------MyApplication.getInstance().getMyExam().getSubmitSec() is " + MyApplication.getInstance().getMyExam().getSubmitSec());
            // A submitSec of zero or less means no minimum waiting time, so the confirm dialog
            // opens immediately.
            if (MyApplication.getInstance().getMyExam().getSubmitSec() <= 0) {
                showSubmitDialog();
            } else {
                long long_time = System.currentTimeMillis();
                long timestamp = 0;
                // With a positive exam duration, the earliest submit time counts from the locally
                // stored start time; otherwise it counts from the scheduled exam start date. For
                // example, a start of 1,000,000 ms and a submitSec of 600 give 1,600,000 ms, and
                // taps before then only show a toast.
                if (MyApplication.getInstance().getMyExam().getExamMin() > 0) {
                    ArrayList<StatusModel> startTimeArray = Tools.selectExamTimeWithExamIdUserSignId(NewExamNoSlideSubmitActivity.this, MyApplication.getInstance().getMyExam().getPaperId() + "", MyApplication.getInstance().getMyExam().getId() + "");
                    // get(0) throws IndexOutOfBoundsException if no start-time record is stored
                    // for this paper and user sign.
                    StatusModel startTimeModel = startTimeArray.get(0);
                    long examStartTime = Long.parseLong(startTimeModel.getStartTime());
                    timestamp = examStartTime + MyApplication.getInstance().getMyExam().getSubmitSec() * 1000;
                } else {
                    timestamp = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss") + MyApplication.getInstance().getMyExam().getSubmitSec() * 1000;
                }
                if (long_time >= timestamp) {
                    showSubmitDialog();
                } else {
                    Tools.showToast(NewExamNoSlideSubmitActivity.this, "未到交卷时间");
                }
            }
        } else {
            // After the time limit the dialogs are skipped, but sortData still refuses to submit
            // while any upload is unfinished.
            sortData();
        }
    }

    /**
     * Collects the final answers and hands them to submitData, unless a question's upload is still
     * in progress.
     */
    public void sortData() {
        ArrayList<StatusModel> select_array = Tools.selectWithExamId(NewExamNoSlideSubmitActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        for (int i = 0; i < select_array.size(); i++) {
            // A row blocks submission when its status is non-blank and not "1", for example "0" or
            // "-1". Rows with a null or blank status do not block.
            if (select_array.get(i).getStatus() != null && !select_array.get(i).getStatus().trim().equalsIgnoreCase("") && !select_array.get(i).getStatus().trim().isEmpty() && !select_array.get(i).getStatus().equalsIgnoreCase("1")) {
                Tools.showToast(NewExamNoSlideSubmitActivity.this, "当前有题目正在上传，请上传完成后结束" + keyWord);
                return;
            }
        }
        ArrayList<Exam> examArrayList = new ArrayList<>();
        // Questions from ExamList are appended to the list returned by the exam's getExams, and
        // that combined list is what gets submitted.
        ArrayList<Exam> examArray = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        for (int i = 0; i < ExamList.size(); i++) {
            for (int j = 0; j < ExamList.get(i).getExams().size(); j++) {
                examArray.add(ExamList.get(i).getExams().get(j));
            }
        }
        // Each question takes the answers of the first stored row with the same questionId and
        // bId, compared case-insensitively. A question with no matching row keeps whatever answers
        // it already had.
        for (int i = 0; i < examArray.size(); i++) {
            for (int j = 0; j < select_array.size(); j++) {
                if (examArray.get(i).getQuestionId().equalsIgnoreCase(select_array.get(j).getQuestionId()) && examArray.get(i).getbId().equalsIgnoreCase(select_array.get(j).getbId())) {
                    examArray.get(i).setAnswers(select_array.get(j).getAnswers());
                    break;
                }
            }
        }
        for (int ii = 0; ii < examArray.size(); ii++) {
            System.out.println("---------------------exams size is " + examArray.get(ii).getAnswers());
        }
        submitData(examArray);
    }

    /**
     * Builds one map per question, wraps them with the paper metadata, encrypts the result and
     * posts it to saveUserPaper. On a result code of 0 it opens the finished screen.
     */
    public void submitData(ArrayList<Exam> exams) {
        WebSocketService.sendMessage(WebSocketService.SUBMIT, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper", null, -1);
        score = 0;
        // The stored start time is used twice, as startDateVal and as the leading part of
        // userPaperUuid; get(0) throws if no record exists.
        ArrayList<StatusModel> startTimeArray = Tools.selectExamTimeWithExamIdUserSignId(NewExamNoSlideSubmitActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        StatusModel startTimeModel = startTimeArray.get(0);
        String startTime = startTimeModel.getStartTime();
        String startDateVal = DateTools.longToString(Long.parseLong(startTime), "yyyy-MM-dd HH:mm:ss");
        // The loading dialog is closed in both onResponse and onFailure.
        mDialog = LoadDialogUtils.createLoadingDialog(NewExamNoSlideSubmitActivity.this, "");
        String timestamp1 = System.currentTimeMillis() + "";
        // Per-request key: the first 16 characters of the MD5 of the token followed by the
        // timestamp. The same key decrypts the response through the converter and encrypts the
        // request body, and the same timestamp is sent with the signature.
        String sSecret = EncryptUtils.md5(Tools.getLoginUser(NewExamNoSlideSubmitActivity.this).getToken() + timestamp1).substring(0, 16);
        // 创建一个Retrofit实例
        Retrofit test_retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(sSecret))
                .build();
        // 创建网络请求接口实例
        PostRequest_Interface request = test_retrofit.create(PostRequest_Interface.class);

        List<Map<String, Object>> saveUserPaperList = new ArrayList<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The end time is formatted in GMT+08 whatever the device's time zone is.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String endDateVal = simpleDateFormat.format(new Date());
        for (int i = 0; i < exams.size(); i++) {
            Exam exam = exams.get(i);
            Map<String, Object> saveExam = new HashMap<>();
            saveExam.put("paperQuestionId", exam.getbId());
            saveExam.put("questionId", exam.getQuestionId());
            saveExam.put("questionVer", exam.getQuestionListModel().getQuestionVer());
            saveExam.put("questionType", exam.getQuestionListModel().getQuestionDto().getTypeCode());
            String questionType = exam.getQuestionListModel().getQuestionDto().getTypeCode();
            // Each question type code puts its answer under a different key. Codes 10, 11 and 12
            // all send the raw answer string as selectIds.
            if (questionType.equalsIgnoreCase("10") || questionType.equalsIgnoreCase("12") || questionType.equalsIgnoreCase("11")) {
                saveExam.put("selectIds", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("20")) saveExam.put("writeImgUrl", exam.getAnswers());
            else if (questionType.equalsIgnoreCase("30")) saveExam.put("singAudioUrl", exam.getAnswers());
            else if (questionType.equalsIgnoreCase("40")) saveExam.put("textVideoUrl", exam.getAnswers());
            else if (questionType.equalsIgnoreCase("50")) {
                // Fill-blank answers separate blanks with "#@#". If only separators and whitespace
                // remain, "" is sent; for example "#@##@#" becomes "  ", trims to empty, and gives
                // "".
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    if (exam.getAnswers().replace("#@#", " ").trim().isEmpty()) {
                        saveExam.put("fillBlankVal", "");
                    } else {
                        saveExam.put("fillBlankVal", exam.getAnswers());
                    }
                } else {
                    saveExam.put("fillBlankVal", "");
                }
            } else if (questionType.equalsIgnoreCase("60")) {
                // Rhythm answers are comma-separated longs. When there is more than one value, the
                // first becomes a base that is subtracted from all of them; values below the base
                // are dropped and zero results are skipped. For example, "1000,1500,2300" gives
                // "500,1300,". A single "700" keeps base 0 and gives "700,". A non-numeric part
                // throws NumberFormatException.
                String answers = exam.getAnswers();
                if (answers != null && !answers.trim().equalsIgnoreCase("") && !answers.trim().isEmpty()) {
                    String[] answerArray = answers.split(",");
                    long increment = 0;
                    if (answerArray.length > 1) {
                        increment = Long.parseLong(answerArray[0]);
                    }
                    String answer = "";
                    for (int m = 0; m < answerArray.length; m++) {
                        long a = Long.parseLong(answerArray[m]);
                        if (a >= increment) {
                            a = a - increment;
                            if (a != 0) answer += a + ",";
                        }
                    }
                    saveExam.put("rhythmBeatVal", answer);
                } else {
                    saveExam.put("rhythmBeatVal", answers);
                }
            } else if (questionType.equalsIgnoreCase("61"))
                saveExam.put("rhythmSingAudioUrl", exam.getAnswers());
            else if (questionType.equalsIgnoreCase("70")) saveExam.put("drawImgUrl", exam.getAnswers());
            else if (questionType.equalsIgnoreCase("91")) {
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    System.out.println("------------exam.getAnswers() is " + exam.getAnswers());
                    Gson gson = new Gson();
                    // The answer is a JSON array of objects with selectId and answerId. Gson
                    // parses untyped numbers as Double, which is why selectId is cast to Double.
                    List<Map<String, Object>> objectArrayList = gson.fromJson(exam.getAnswers(), ArrayList.class);
                    System.out.println("------------answerList is " + objectArrayList.size());
                    List<Object> newObjectArrayList = new ArrayList<>();
                    // 将同一 selectId 的连线答案合并为一项
                    for (int ii = 0; ii < objectArrayList.size(); ii++) {
                        Map<String, Object> objectMap = objectArrayList.get(ii);
                        int leftSelectId = ((Double) objectMap.get("selectId")).intValue();

                        // answerId is parsed from its string form, so both numeric and quoted JSON
                        // values are accepted.
                        int leftAnswerId = Double.valueOf(Double.parseDouble(objectMap.get("answerId") + "")).intValue();
                        String answerIds = leftAnswerId + "";
                        for (int jj = ii + 1; jj < objectArrayList.size(); jj++) {
                            Map<String, Object> m = objectArrayList.get(jj);
                            int rightSelectId = ((Double) m.get("selectId")).intValue();
                            int rightAnswerId = Double.valueOf(Double.parseDouble(m.get("answerId") + "")).intValue();
                            if (leftSelectId == rightSelectId) {
                                answerIds += "," + rightAnswerId;
                                objectArrayList.remove(jj);
                                jj--;
                            }
                        }
                        Map<String, Object> newMapAnswer = new HashMap<>();
                        newMapAnswer.put("selectId", leftSelectId);
                        newMapAnswer.put("answerIds", answerIds);
                        newObjectArrayList.add(newMapAnswer);
                        System.out.println("-------selectId is " + leftSelectId + " answerId is" + answerIds);
                    }
                    // The merged entries are nested under "left", and the whole object is sent as
                    // a JSON string in connectVal.
                    Map<String, Object> newMap = new HashMap<>();
                    newMap.put("left", newObjectArrayList);
                    String jsonAnswer = gson.toJson(newMap);
                    System.out.println("-------------jsonAnswer is " + jsonAnswer);
                    saveExam.put("connectVal", jsonAnswer);
                } else {
                    saveExam.put("connectVal", exam.getAnswers());
                }
            } else if (questionType.equalsIgnoreCase("130")) saveExam.put("declaimUrl", exam.getAnswers());
            else if (questionType.equalsIgnoreCase("80")) saveExam.put("answer", exam.getAnswers());
            else if (questionType.equalsIgnoreCase("150")) saveExam.put("beatVal", exam.getAnswers());
            else if (questionType.equalsIgnoreCase("140")) {
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    // The answer holds three "@@@"-separated parts: image URL, code and page. A
                    // part that is the literal text "null" is sent as "", and an answer with fewer
                    // than three parts throws ArrayIndexOutOfBoundsException.
                    String[] videoArray = exam.getAnswers().split("@@@");
                    saveExam.put("guideImgUrl", videoArray[0].equalsIgnoreCase("null") ? "" : videoArray[0]);
                    saveExam.put("guideCode", videoArray[1].equalsIgnoreCase("null") ? "" : videoArray[1]);
                    saveExam.put("guidePage", videoArray[2].equalsIgnoreCase("null") ? "" : videoArray[2]);
                } else {
                    saveExam.put("guideImgUrl", "");
                    saveExam.put("guideCode", "");
                    saveExam.put("guidePage", "");
                }
            } else if (questionType.equalsIgnoreCase("160")) {
                // Survey answers separate entries with "##@@##", and each entry has the form
                // "selectId#@#remark". A missing remark becomes "". For example, "3#@#ok##@@##5"
                // gives [{selectId 3, remark ok}, {selectId 5, remark ""}].
                List<Object> newObjectArrayList = new ArrayList<>();
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    if (exam.getAnswers().contains("##@@##")) {
                        String[] ss = Tools.trimArray(exam.getAnswers().split("##@@##"));
                        for (int t = 0; t < ss.length; t++) {
                            System.out.println("----------arr k is " + ss[t]);
                            String[] ww = ss[t].split("#@#");

                            Map<String, Object> newMapAnswer = new HashMap<>();
                            newMapAnswer.put("selectId", ww[0]);
                            if (ww.length > 1) {
                                newMapAnswer.put("remark", ww[1]);
                            } else {
                                newMapAnswer.put("remark", "");
                            }
                            newObjectArrayList.add(newMapAnswer);
                        }
                    } else {
                        String[] ww = Tools.trimArray(exam.getAnswers().split("#@#"));
                        Map<String, Object> newMapAnswer = new HashMap<>();
                        newMapAnswer.put("selectId", ww[0]);
                        if (ww.length > 1) {
                            newMapAnswer.put("remark", ww[1]);
                        } else {
                            newMapAnswer.put("remark", "");
                        }
                        newObjectArrayList.add(newMapAnswer);
                    }
                    saveExam.put("surveyVal", newObjectArrayList);
                } else {
                    // A blank survey answer is sent as an empty string instead of an empty list.
                    saveExam.put("surveyVal", "");
                }
            } else if (questionType.equalsIgnoreCase("170")) saveExam.put("dragVal", exam.getAnswers());
            // Questions with a type code not matched above are still added, carrying only the
            // common fields.
            saveUserPaperList.add(saveExam);
        }

        System.out.println("list size is" + exams.size());
        Gson gson = new Gson();
        // The answer list is serialized to a string and nested as jsonData; the outer map is then
        // serialized and encrypted again as a whole.
        String jsonData = gson.toJson(saveUserPaperList);
        System.out.println("--------------------jsonData is " + jsonData);
        Map<String, Object> saveUserPaper = new HashMap<>();
        saveUserPaper.put("jsonData", jsonData);
        saveUserPaper.put("paperType", "USER_SIGN");
        saveUserPaper.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        // Gson drops null values by default, so examStatus is not included in the JSON.
        saveUserPaper.put("examStatus", null);
        saveUserPaper.put("paperId", MyApplication.getInstance().getMyExam().getExamModel().getbId());
        saveUserPaper.put("endDateVal", endDateVal);
        saveUserPaper.put("paperVer", MyApplication.getInstance().getMyExam().getExamModel().getPaperVer());
        saveUserPaper.put("startDateVal", startDateVal);
        saveUserPaper.put("uid", Tools.getLoginUser(NewExamNoSlideSubmitActivity.this).getId());
        // The upload id concatenates start time, paper id, user sign id and user id without
        // separators, so a repeat submission with the same stored start time produces the same id.
        saveUserPaper.put("userPaperUuid", startTime + MyApplication.getInstance().getMyExam().getExamModel().getbId() + MyApplication.getInstance().getMyExam().getId() + Tools.getLoginUser(NewExamNoSlideSubmitActivity.this).getId());

        String json = gson.toJson(saveUserPaper);
        System.out.println("------------------jsonData is " + json);
        // The JSON is encrypted with the per-request key before being sent as the body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, sSecret));
        Call<SaveUserPaperResult> saveUserPaperCall = request.saveUserPaper(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV,
                Tools.getVersionName(this), timestamp1, Tools.getSignature(this, timestamp1), body);
        Callback<SaveUserPaperResult> callback = new Callback<SaveUserPaperResult>() {
            @Override
            public void onResponse(Call<SaveUserPaperResult> call, Response<SaveUserPaperResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                // A null body is reported as a failed submission. A code of "0" means
                // success; a non-numeric code throws NumberFormatException.
                if (response.body() != null) {
                    // On success the finished screen is started; this activity is not finished and
                    // stays in the back stack.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        WebSocketService.sendMessage(WebSocketService.SUBMIT_SUCCESS, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper success To NewExamFinishedActivity" + response.body().getCode(), null, -1);
                        Intent intent = new Intent(NewExamNoSlideSubmitActivity.this, NewExamFinishedActivity.class);
                        startActivity(intent);
                    } else {
                        WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper error" + response.body().getCode(), null, -1);
                        Tools.resultErrorMessage(response, NewExamNoSlideSubmitActivity.this);
                    }
                } else {
                    WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper error http " + response.code(), null, -1);
                    Tools.connectFailure(NewExamNoSlideSubmitActivity.this);
                }
            }

            @Override
            public void onFailure(Call<SaveUserPaperResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper onFailure " + t, null, -1);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(NewExamNoSlideSubmitActivity.this);
            }
        };
        saveUserPaperCall.enqueue(callback);
    }

    public void backBtnClicked(View view) {
        WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity backBtn OnClick ", null, -1);
        // Leaves the answer sheet. The handler hides nav_back once the exam time has ended.
        finish();
    }


    @Override
    protected void onStop() {
        // Stops the countdown and sync timers while the screen is not visible; onStart creates
        // fresh ones.
        closeTimers();
        WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity onStop ", null, -1);
        super.onStop();
    }

    /**
     * Reads content_shuffle.json from savePath/dir, decrypts it, and builds one NewExam per group
     * with its questions, total score and the number of questions that already have a stored
     * answer.
     */
    public void initExamList(String savePath, String dir) {
        ExamList = new ArrayList<>();
        String fileName = savePath + "/" + dir + "/content_shuffle.json";
        String strJson = Tools.ReadTxtFile(fileName);


        String pSecret = URLUtils.PaperSecret + MyApplication.getInstance().getMyExam().getExamModel().getbId();
        // The paper key is the first 16 characters of the MD5 of PaperSecret followed by the paper
        // id, so each paper has its own key.
        String qSecret = EncryptUtils.md5(pSecret).substring(0, 16);
        String shuffleJson = EncryptUtils.decrypt(qSecret, strJson);


        Gson gson = new Gson();
        ExamModel examModel = gson.fromJson(shuffleJson, ExamModel.class);

        for (int i = 0; i < examModel.getGroupList().size(); i++) {
            GroupListModel groupListModel = examModel.getGroupList().get(i);
            ArrayList<QuestionListModel> questionList = groupListModel.getQuestionList();
            System.out.println("questionlist size is " + questionList.size());
            NewExam newExam = new NewExam();
            newExam.setText(groupListModel.getMsg());
            newExam.setGroupId(groupListModel.getbId());
            // This local score holds the group's total and shadows the field of the same name.
            long score = 0;
            int answerCount = 0;
            ArrayList<Exam> examList = new ArrayList<>();
            for (int j = 0; j < questionList.size(); j++) {
                QuestionListModel questionListModel = questionList.get(j);
                score += questionListModel.getScore();
                StringQuestionModel stringQuestionModel = gson.fromJson(questionListModel.getQuestionDto().getQuestion(), StringQuestionModel.class);
                System.out.println("questionListModel.getQuestionId() is " + questionListModel.getQuestionId());
                Exam exam = new Exam();
                exam.setGroupId(groupListModel.getbId());
                exam.setbId(questionListModel.getbId());
                exam.setQuestionId(questionListModel.getQuestionId());
                exam.setQuestionListModel(questionListModel);
                exam.setSavePath(savePath);
                exam.setDir(dir);

                exam.setText(stringQuestionModel.getMsg());
                // Every question starts with status "-1" and sizes "0" before any stored progress
                // is read.
                exam.setStatus("-1");
                exam.setTotalSize("0");
                exam.setCurrentSize("0");
                examList.add(exam);

                ArrayList<StatusModel> arrayList = Tools.selectWithExamIdAndTestId(this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
                System.out.println("answers.size() is " + arrayList.size());
                if (arrayList.size() > 0) {
                    StatusModel statusModel = arrayList.get(0);
                    if (statusModel.getAnswers() != null) {
                        // For connection questions "[]" means no connections were made, so it is
                        // not counted; other types count any non-empty answer string.
                        if (statusModel.getQuestionType().equalsIgnoreCase("91")) {
                            if (!statusModel.getAnswers().equalsIgnoreCase("[]") && !statusModel.getAnswers().equalsIgnoreCase("")) {
                                answerCount++;
                            }
                        } else {
                            if (!statusModel.getAnswers().equalsIgnoreCase("")) {
                                answerCount++;
                            }
                        }
                    }
                }

            }
            newExam.setExamNum(questionList.size());
            newExam.setExamScore(score);
            newExam.setExams(examList);
            newExam.setAnswerCount(answerCount);
            ExamList.add(newExam);
        }
    }

    /**
     * Before showing the confirm dialog it blocks on unfinished uploads, removes stored answers
     * that do not belong to the current paper, and counts the unanswered questions for the prompt.
     */
    private void showSubmitDialog() {
        ArrayList<StatusModel> arrayList1 = Tools.selectWithExamId(NewExamNoSlideSubmitActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        // Same upload guard as sortData: any non-blank status other than "1" stops here with a
        // toast.
        for (int i = 0; i < arrayList1.size(); i++) {
            System.out.println("arrayList is " + arrayList1.get(i).toString());
            if (arrayList1.get(i).getStatus() != null && !arrayList1.get(i).getStatus().trim().equalsIgnoreCase("") && !arrayList1.get(i).getStatus().trim().isEmpty() && !arrayList1.get(i).getStatus().equalsIgnoreCase("1")) {
                System.out.println("------- 当前有题目正在上传  is " + arrayList1.get(i));
                Tools.showToast(NewExamNoSlideSubmitActivity.this, "当前有题目正在上传，请上传完成后结束" + keyWord);
                return;
            }
        }
        View view = LayoutInflater.from(NewExamNoSlideSubmitActivity.this).inflate(R.layout.two_btn_dialog_layout, null, false);
        AlertDialog dialog = new AlertDialog.Builder(NewExamNoSlideSubmitActivity.this).setView(view).create();
        dialog.setCancelable(false);
        ImageView image = (ImageView) view.findViewById(R.id.dialog_image);
        image.setImageDrawable(Tools.getThemeDrawable(this, R.attr.finishDialogImage));
        TextView title = (TextView) view.findViewById(R.id.alert_Title_text);
        ArrayList<StatusModel> arrayList = Tools.selectWithExamId(NewExamNoSlideSubmitActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        for (int i = 0; i < arrayList.size(); i++) {
            // Blank answers and type 140 rows are removed, leaving only answered questions that
            // count toward the total.
            if (arrayList.get(i).getAnswers() == null || arrayList.get(i).getAnswers().trim().equalsIgnoreCase("") || arrayList.get(i).getAnswers().trim().isEmpty() || arrayList.get(i).getQuestionType().equalsIgnoreCase("140")) {
                arrayList.remove(i);
                i--;
            } else {
                System.out.println("------arrayList.get(i).getAnswers() is " + arrayList.get(i).getAnswers());
            }
        }
        ArrayList<Exam> examArrayList = new ArrayList<>();
        ArrayList<Exam> examArray = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        boolean exist = false;
        // 删除不属于当前试卷题目的已存答案
        for (int i = 0; i < arrayList.size(); i++) {
            for (int j = 0; j < examArray.size(); j++) {
                if (arrayList.get(i).getQuestionId().equalsIgnoreCase(examArray.get(j).getQuestionId()) && arrayList.get(i).getbId().equalsIgnoreCase(examArray.get(j).getbId())) {
                    exist = true;
                    break;
                }
                exist = false;
            }
            if (!exist) {
                Tools.deleteAnswers(NewExamNoSlideSubmitActivity.this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "", arrayList.get(i).getQuestionId());
                arrayList.remove(i);
                i--;
            }
            exist = false;
        }
        int jj = 0;
        // Type 140 questions are excluded from the total because their rows are also excluded from
        // the answered count.
        for (int i = 0; i < examArray.size(); i++) {
            if (examArray.get(i).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")) {
                jj++;
            }
        }
        // Unanswered count = total − type 140 questions − answered rows. For example, 20
        // questions, 2 of type 140 and 15 answered rows show "3" unanswered.
        if (examArray.size() - jj - arrayList.size() > 0) {
            title.setText("当前试卷有" + (examArray.size() - jj - arrayList.size()) + "道题未答，\n  请问是否结束" + keyWord + "？");
        } else {
            title.setText("请问是否结束" + keyWord + "？");
        }
//       AlertDialog取消按钮
        TextView cancel = (TextView) view.findViewById(R.id.btn_cancel_high_opion);
        cancel.setText("继续考试");
//       AlertDialog确定按钮
        TextView confirm = (TextView) view.findViewById(R.id.btn_agree_high_opion);
        confirm.setText("结束" + keyWord);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Either type leads to the same long-press verification dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type != null) {
                            showVerifySubmitDialog();
                        } else {
                            showVerifySubmitDialog();
                        }
                    }
                });

            }
        });
        dialog.show();
        // The width is set after show() so that the dialog window exists; it is six sevenths of
        // the display width.
        dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Second confirmation: the end button must be held for three seconds, with a progress bar
     * filling once per second, before sortData runs.
     */
    private void showVerifySubmitDialog() {
        View view = LayoutInflater.from(NewExamNoSlideSubmitActivity.this).inflate(R.layout.two_btn_progress_dialog_layout, null, false);
        AlertDialog dialog = new AlertDialog.Builder(NewExamNoSlideSubmitActivity.this).setView(view).create();
        dialog.setCancelable(false);
        ImageView image = (ImageView) view.findViewById(R.id.dialog_image);
        image.setImageDrawable(Tools.getThemeDrawable(this, R.attr.finishDialogImage));
        TextView title = (TextView) view.findViewById(R.id.alert_Title_text);
        ProgressBar progressBar1 = ((ProgressBar) view.findViewById(R.id.progressBar1));
        // The maximum matches the three ticks needed, so the bar is full exactly when submission
        // starts.
        progressBar1.setMax(3);
        String str = "如确定结束" + keyWord + "，\n请长按【结束" + keyWord + "】按钮3秒";
        SpannableString spannableString = new SpannableString(str);
        int startPs = str.indexOf(" ");
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 12, str.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableString);

//       AlertDialog取消按钮
        TextView cancel = (TextView) view.findViewById(R.id.btn_cancel_high_opion);
        cancel.setText("继续" + keyWord);
//       AlertDialog确定按钮
        TextView confirm = (TextView) view.findViewById(R.id.btn_agree_high_opion);
        confirm.setText("结束" + keyWord);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press, a timer starts if none is running. Its first tick comes after 1 s and
                // then one per second; at count 3 it dismisses the dialog, cancels itself and runs
                // sortData on the UI thread.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //开启定时器,每间隔1s刷新进度条
                    if (mTimer == null) {
                        mTimer = new Timer();
                        mTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                count++;
                                progressBar1.setProgress(count);
                                if (count >= 3) {
                                    dialog.dismiss();
                                    //关闭定时器
                                    if (mTimer != null) {
                                        mTimer.cancel();
                                        mTimer.purge();
                                        mTimer = null;
                                    }
                                    if (mTimerTask != null) {
                                        mTimerTask.cancel();
                                        mTimerTask = null;
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sortData();
                                        }
                                    });
                                }
                            }
                        };
                        mTimer.schedule(mTimerTask, 1000, 1000);
                    }
                }
                // Releasing or cancelling the touch before the third tick stops the timer and
                // resets both count and the bar, so a short press never submits.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;
                    }
                    if (mTimerTask != null) {
                        mTimerTask.cancel();
                        mTimerTask = null;
                    }
                    count = 0;
                    progressBar1.setProgress(count);
                }
                // Returning true consumes every touch event, so the button acts only through this
                // long-press logic.
                return true;
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks the server for its current time and stores it in current, so the countdown follows
     * server time instead of the device clock.
     */
    public void getNowTime() {
        WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity /api/app/date/now ", null, -1);
        String timestamp1 = System.currentTimeMillis() + "";
        String sSecret = EncryptUtils.md5(Tools.getLoginUser(NewExamNoSlideSubmitActivity.this).getToken() + timestamp1).substring(0, 16);


        // 创建一个Retrofit实例
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(sSecret))
                .build();
        // 创建网络请求接口实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        // 创建需要上传的参数
        Map<String, Object> call = new HashMap<>();
        call.put("uid", Tools.getLoginUser(NewExamNoSlideSubmitActivity.this).getId());

        // 将参数map转换成json
        Gson gson = new Gson();
        String json = gson.toJson(call);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, sSecret));
        Call<NowResult> subjectCall = request.now(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV,
                Tools.getVersionName(this), timestamp1, Tools.getSignature(this, timestamp1), body);
        Callback<NowResult> callback = new Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                if (response.body() != null) {
                    if (response.body() != null) {
                        WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity /api/app/date/now " + Long.parseLong(response.body().getData().getSysTime()), null, -1);
                        synchronized (NewExamNoSlideSubmitActivity.this) {
                            // The countdown continues from this value on its next tick; the lock
                            // keeps this write from interleaving with the tick's
                            // read-modify-write.
                            current = Long.parseLong(response.body().getData().getSysTime());
                        }
                    } else {
                        WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity /api/app/date/now error", null, -1);
                    }
                }
            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable t) {
                // On failure only a log message is sent, and current keeps advancing locally.
                WebSocketService.sendMessage(WebSocketService.HEART, "NewExamNoSlideSubmitActivity /api/app/date/now onFailure " + t, null, -1);

            }
        };
        subjectCall.enqueue(callback);
    }

    /**
     * Computes endTime and starts the per-second countdown together with the periodic server-time
     * sync.
     */
    private void startTestBGTimer() {
        Log.v("TestBG", "startTestBGTimer");
        // The device clock is used until the first getNowTime response replaces it.
        current = System.currentTimeMillis();
        countDowntimer = new Timer();
        synTimer = new Timer();
        ArrayList<StatusModel> startTimeArray = Tools.selectExamTimeWithExamIdUserSignId(this, MyApplication.getInstance().getMyExam().getPaperId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        StatusModel startTimeModel = startTimeArray.get(0);
        String startTimeStr = startTimeModel.getStartTime();
        long serviceEndTime = 0;
        final long startTime = Long.parseLong(startTimeStr);
        // 获取考试结束时间
        // 考试时长小于0时，按考试结束日期计算
        if (MyApplication.getInstance().getMyExam().getExamMin() < 0) {
            String youEndDateVal = MyApplication.getInstance().getMyExam().getExamEndDateVal();
            long currentTime = System.currentTimeMillis();
            if (youEndDateVal != null) {
                serviceEndTime = DateTools.stringToLong(youEndDateVal, "yyyy-MM-dd HH:mm:ss");
            } else {
                serviceEndTime = currentTime;
            }
            endTime = serviceEndTime - Long.parseLong(startTimeStr);
        } else {
            // A duration of zero or more is converted to ms and capped by the end date. For
            // example, 60 minutes gives 3,600,000, but with a start at 10:00 and an end date of
            // 10:30 endTime becomes 1,800,000.
            endTime = Integer.parseInt(MyApplication.getInstance().getMyExam().getExamMin() + "") * 60 * 1000;
            if (MyApplication.getInstance().getMyExam().getExamEndDateVal() != null && !MyApplication.getInstance().getMyExam().getExamEndDateVal().equalsIgnoreCase("")) {
                serviceEndTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamEndDateVal(), "yyyy-MM-dd HH:mm:ss");
                if (Long.parseLong(startTimeStr) + endTime > serviceEndTime) {
                    endTime = serviceEndTime - Long.parseLong(startTimeStr);
                }
            }
        }

        // 启动定时器
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                long nowTime;
                synchronized (NewExamNoSlideSubmitActivity.this) {
                    // Each tick adds one second before measuring the elapsed time, so the first
                    // tick, which runs immediately, already counts one second.
                    current = current + 1000;
                    nowTime = current - startTime;
                }
                // What 1 keeps the sheet in the running state and what 2 switches it to finished;
                // the message is posted on every tick, not only when the state changes.
                if (nowTime < endTime) {
                    leftTime = endTime - nowTime;
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } else if (nowTime >= endTime) {
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }
        };
        countDowntimer.schedule(task, 0, 1000);
        TimerTask task_syn = new TimerTask() {

            @Override
            public void run() {
                getNowTime();
            }
        };
        // The first sync runs immediately, then once every URLUtils.SYNPERIOD milliseconds.
        synTimer.schedule(task_syn, 0, URLUtils.SYNPERIOD);
    }

    /**
     * Created while the activity is constructed on the main thread, so the timer messages are
     * handled there and can safely touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView finished_content = findViewById(R.id.finished_content);
            switch (msg.what) {
                case 1:
                    finished_content.setText("");
                    finished_content.setVisibility(View.GONE);
                    findViewById(R.id.nav_back).setVisibility(View.VISIBLE);
                    isExamFinished = false;
                    break;
                case 2:
                    // Once time is up, the notice is shown and the back button is hidden, and
                    // submit no longer enforces the minimum time or the dialogs.
                    finished_content.setText("当前" + keyWord + "已结束，答题全部上传完毕后请点击\n" + "结束" + keyWord + "上传" + keyWord + "结果。");
                    finished_content.setVisibility(View.VISIBLE);
                    findViewById(R.id.nav_back).setVisibility(View.GONE);
                    isExamFinished = true;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Cancels only the countdown and sync timers; the long-press timer is managed by its own touch
     * handler.
     */
    private void closeTimers() {
        if (countDowntimer != null) {
            countDowntimer.cancel();
            countDowntimer.purge();
            countDowntimer = null;
        }
        if (synTimer != null) {
            synTimer.cancel();
            synTimer.purge();
            synTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the default onKeyDown handling in super is skipped; the on-screen
        // button in backBtnClicked is the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onQuestionSelectCallback(int number) {
        // Questions cannot be reopened after the time limit; only submission remains.
        if (!isExamFinished) {
            if (examQuestionSelectView != null) {
                examQuestionSelectView.stopTimer();
            }
            // Back to the answering screen that opened this sheet.
            boolean institution = getCallingActivity() != null && InstitutionBGActivity.class.getName().equals(getCallingActivity().getClassName());
            Intent intent = new Intent(NewExamNoSlideSubmitActivity.this, institution ? InstitutionBGActivity.class : TestBGActivity.class);
            intent.putExtra("number", number);
            //注意本行的FLAG设置
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(FloatRootView floatRootView) {
        // Opens the customer-service page from the exam's configured target in the in-app web
        // view, without going to home afterwards.
        Intent intent = new Intent();
        intent.setClass(NewExamNoSlideSubmitActivity.this, MainWebActivity.class);
        intent.putExtra("hide", false);
        intent.putExtra("title", "客服咨询");
        intent.putExtra("toHome", false);
        intent.putExtra("url", MyApplication.getInstance().getMyExam().getCustomerServiceTarget());
        startActivity(intent);
    }
}
