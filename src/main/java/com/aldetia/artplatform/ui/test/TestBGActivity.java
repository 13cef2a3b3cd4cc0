/*
 * Runs a timed exam one question at a time: it takes the question list from the application's
 * current exam, draws the question at `testNum` through a per-type helper into shared layout
 * containers, and fills in answers saved locally for that question. Two timers started in onStart
 * drive the clock: a one-second countdown advances the local clock `current`, posts remaining time
 * or time-up to the handler, and locks or unlocks questions with a display window; a second task
 * overwrites `current` with server time. Next, previous and list jumps all stop the players, drop
 * the helpers, clear the containers and call initQuestion. Moving past the last question, or
 * running out of time, either opens a confirmation screen or merges the saved answers into the
 * question list and posts them encrypted to the server. The class also creates and configures an
 * RTC engine with event callbacks for live broadcasting, and sends a WebSocketService message at
 * each lifecycle step and key action.
 */
package com.aldetia.artplatform.ui.test;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.MainActivity;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.SelectAnswerModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.newexam.ExamQuestionSelectCallback;
import com.aldetia.artplatform.ui.newexam.ExamQuestionSelectView;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.newexam.ShowQRView;
import com.aldetia.artplatform.ui.result.NowResult;
import com.aldetia.artplatform.ui.result.SaveUserPaperResult;
import com.aldetia.artplatform.ui.test.rtc.AgoraEventHandler;
import com.aldetia.artplatform.ui.test.rtc.Constants;
import com.aldetia.artplatform.ui.test.rtc.EngineConfig;
import com.aldetia.artplatform.ui.test.rtc.EventHandler;
import com.aldetia.artplatform.ui.test.rtc.FileUtil;
import com.aldetia.artplatform.ui.test.rtc.PrefManager;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.test.rtc.stats.LocalStatsData;
import com.aldetia.artplatform.ui.test.rtc.stats.StatsManager;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.MarqueTextView;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunKeyStore;
import com.aldetia.artplatform.ui.utils.floatingview.FloatRootView;
import com.aldetia.artplatform.ui.utils.floatingview.FloatingManage;
import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;
import com.aldetia.artplatform.ui.utils.watermark.WaterMarkBg;
import com.google.gson.Gson;

import io.agora.advancedvideo.rawdata.MediaPreProcessing;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoEncoderConfiguration;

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

import org.eclipse.paho.android.service.MqttAndroidClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The interface methods are implemented near the end of the class: web-question navigation,
 * question-list selection, the floating button click, RTC engine events, and photo-check results
 * that either advance or reset the photo question.
 */
public class TestBGActivity extends BaseActivity implements WebViewCallback, ExamQuestionSelectCallback, FloatClickListener, EventHandler,TakePhotoCallback{
    /**
     * Replaced in onCreate by the application exam's own list object, so sortData later reads and
     * mutates the same Exam instances through that list.
     */
    private List<Exam> examList = new ArrayList<Exam>();
    //当前的考题号
    private int testNum = 0;
    private String examTime;
    //0: first question, 1: middle question, 2: last question, -1: only one question
    private String buttonType = "1";
    private boolean isShowTestMenu = true;
    //remaining exam time in milliseconds
    private long leftTime;
    /**
     * A duration in milliseconds measured from the stored answer start time, not a clock time; for
     * a 90-minute exam it is 90 * 60 * 1000 = 5,400,000.
     */
    private long endTime;
    /**
     * Local clock in epoch milliseconds: reset to system time when the timers start, increased by
     * 1000 on each countdown tick, and replaced by the server time on each successful sync. Reads
     * and writes of it on other threads are made under a lock on the activity.
     */
    private long current;
    /**
     * The one-shot task that turns isNP back on; it is replaced each time nextAndPrevCountDown
     * runs.
     */
    private TimerTask mpTimerTask;
    //开flag
    private boolean isNP = true;
    private int rightCount = 0;
    //define dialogs
    private Dialog mDialog;
    /**
     * questionDialog holds the question list; toNumberTest dismisses it whenever a number is
     * chosen, including the current one.
     */
    private AlertDialog qrDialog,questionDialog;
    /**
     * Created at most once, in onCreate, when the exam enables customer service; its click arrives
     * in onClick(FloatRootView).
     */
    private FloatingManage floatingManage;
    /**
     * The containers every helper draws into. Each switch clears them, and titleContent also gets
     * its layout params reset, because a locked question sets it to a fixed height.
     */
    private RelativeLayout titleContent,buttonContent;
    private LinearLayout answerContent;
    /**
     * Used only by the multiple-match question, which draws its answers here and not into
     * answerContent; other paths clear it and hide it.
     */
    LinearLayout matchAnswerContent;
    private MarqueTextView titleTextView;
    private TextView examLeftTime;
    WebView webView;

    //定义处理时间的方法
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Tick with time left: the text comes from leftTime, which the timer thread set
                // before posting.
                case 1:
                    //设置考试剩余时间
                    examLeftTime.setText(Tools.formatDuring(""+leftTime));
                    break;
                // Time used has reached endTime. sortData and toSubmitView both begin with
                // closeTimers, which stops further ticks.
                case 2:
                    //The exam time has finished, go to the submission.
                    runOnUiThread((Runnable) () -> {
                        //SkipAnswerSheet 是否跳过答题页面       1跳过    0不跳过
                        if(MyApplication.getInstance().getMyExam().getSkipAnswerSheet()!= null){
                            // Only "1" submits directly; a null value or any other value goes to
                            // the confirmation page.
                            if(MyApplication.getInstance().getMyExam().getSkipAnswerSheet().equalsIgnoreCase("1")){
                                //排序整理数据，然后自动提交
                                sortData();
                            }else{
                                //跳转到确认提交页面
                                toSubmitView();
                            }
                        }else{
                            //跳转到确认提交页面
                            toSubmitView();
                        }

                    });
                    break;
                // Posted by onActivityResult after a video is picked from the gallery. VIDEOPATH
                // was read from the media store just before posting, and the copy happens only
                // while a record-video question is on screen.
                case 3:
                    //选中的视频
                    if(recordVideoExam != null){
                        recordVideoExam.copy(VIDEOPATH);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 倒计时任务 每秒执行一次
     */
    TimerTask countDownTask;
    /**
     *
     * 定义倒计时器 每秒执行一次
     */
    private Timer countDowntimer;
    /**
     * 和服务器同步时间的任务
     */
    TimerTask synTask;
    /**
     * 和服务器同步时间的定时器
     */
    private Timer synTimer;

    /**
     * Stops the countdown and the server sync and drops all four references, so startTestBGTimer
     * can create fresh ones. Calling it twice is harmless, because each step checks for null, and
     * each stop message is sent only when a timer actually existed.
     */
    private void closeTimers(){
        if(countDowntimer!= null){
            countDowntimer.cancel();
            // purge removes the cancelled tasks from the timer's queue.
            countDowntimer.purge();
            countDowntimer = null;
            //记录答题的日志 暂停答题
            WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity countDowntimer-stop", null,-1);
        }
        if(countDownTask != null){
            countDownTask.cancel();
            countDownTask = null;
        }
        if(synTimer != null){
            synTimer.cancel();
            synTimer.purge();
            synTimer = null;
            //记录答题的日志 暂停答题
            WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity synTimer-stop", null,-1);
        }
        if(synTask != null){
            synTask.cancel();
            synTask = null;
        }
    }


    /**
     * Every start, including a return from another screen, first cancels any running timers so two
     * countdowns never add 1000 to `current` at once, then restarts from the current system time,
     * with an immediate server sync.
     */
    @Override
    protected void onStart() {
        //记录答题的日志 开启答题
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onStart", null,-1);
        closeTimers();
        startTestBGTimer();
        super.onStart();
    }

    ////////////////////////////////实时音视频处理///////////////////////////////////////////////////
    private RtcEngine mRtcEngine;
    /**
     * Config, event fan-out handler and stats manager are created with the activity and published
     * to MyApplication by initConfig.
     */
    private EngineConfig mGlobalConfig = new EngineConfig();
    private AgoraEventHandler mHandler = new AgoraEventHandler();
    private VideoEncoderConfiguration.VideoDimensions mVideoDimension;
    private StatsManager mStatsManager = new StatsManager();
    /** 分辨率设置 */
    private void initConfig() {
        // Preference defaults apply when a key was never saved: profile index 2, stats off, and
        // mirror indexes 0.
        SharedPreferences pref = PrefManager.getPreferences(getApplicationContext());
        mGlobalConfig.setVideoDimenIndex(pref.getInt("pref_profile_index", 2));
        boolean showStats = pref.getBoolean("pref_enable_stats", false);
        mGlobalConfig.setIfShowVideoStats(showStats);
        mStatsManager.enableStats(showStats);
        mGlobalConfig.setMirrorLocalIndex(pref.getInt("pref_mirror_local", 0));
        mGlobalConfig.setMirrorRemoteIndex(pref.getInt("pref_mirror_remote", 0));
        mGlobalConfig.setMirrorEncodeIndex(pref.getInt("pref_mirror_encode", 0));
        // Runs after RtcEngine.create in onCreate, so the application receives the created engine,
        // or null if creation threw.
        MyApplication.getInstance().setmRtcEngine(mRtcEngine);
        MyApplication.getInstance().setmGlobalConfig(mGlobalConfig);
        MyApplication.getInstance().setmHandler(mHandler);
        MyApplication.getInstance().setmStatsManager(mStatsManager);
    }
    private MqttAndroidClient mqttAndroidClient;
    @Override
    protected void onCreate( final Bundle savedInstanceState) {
        // onCreate order matters: the RTC engine is built before initConfig publishes it, the
        // layout is set before the views are looked up, and examList and testNum are set before
        // initQuestion draws the first question.
        System.out.println("-----------------------这里进来了几次");
        //记录答题的日志 进入答题页面
        WebSocketService.sendMessage(WebSocketService.JOIN_ROOM, "TestBGActivity onCreate", null,-1);
        super.onCreate(savedInstanceState);
        Tools.getPersistentObject();
        try {
            System.out.println("-------------Build config is false");
            // Any exception from creating or setting up the engine is printed and onCreate carries
            // on, so the exam screen still builds without the engine.
            mRtcEngine = RtcEngine.create(getApplicationContext(), "YOUR_AGORA_APP_ID", mHandler);
            //设置日志上传路径
            mRtcEngine.setLogFile(FileUtil.initializeLogFile(TestBGActivity.this));
            //直播模式
            mRtcEngine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            // To enable the video module, some functions of the audio module are done automatically in the video mode internally
            mRtcEngine.enableVideo();
        }catch (Exception e){
            e.printStackTrace();
        }
        initConfig();
        // FLAG_SECURE stops screenshots and screen recording of this window.
        if(URLUtils.ISCHEAT){
            //防录屏，截屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Keeps the display on for the whole exam so the screen does not time out during
        // answering.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_test_bg);
        RelativeLayout navBackButton = (RelativeLayout) findViewById(R.id.nav_back);
        //OpenExamStopTip 是否开启考试中止设置  1 开启   0 不开启
        //ExamStopTipVal  考试中止设置提示语设置
        if(MyApplication.getInstance().getMyExam().getOpenExamStopTip() != null){
            //表示返回按钮不可点击
            if(MyApplication.getInstance().getMyExam().getOpenExamStopTip().equalsIgnoreCase("0")){
                // An OpenExamStopTip of "0" hides the exit button; any other non-null value shows
                // it, and a null value hides it too.
                navBackButton.setVisibility(View.GONE);
            }//可以点击
            else {
                navBackButton.setVisibility(View.VISIBLE);
                navBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing stop-tip text shows an empty title rather than passing null to
                        // the dialog.
                        navBackClicked(MyApplication.getInstance().getMyExam().getExamStopTipVal() == null ?
                                "" : MyApplication.getInstance().getMyExam().getExamStopTipVal());
                    }
                });
            }
        }else{
            //默认不可点击
            navBackButton.setVisibility(View.GONE);
        }

        // Watermark lines: the user's name, the ID card number (each falls back to the same
        // placeholder text when null), and today's date as yyyy-MM-dd.
        TextView waterMarkBg = (TextView) findViewById(R.id.water_mark_bg);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<String> rotor = new ArrayList<>();
        if(Tools.getLoginUser(this).getIdName()!= null){
            rotor.add(Tools.getLoginUser(this).getIdName());
        }else{
            rotor.add("未知用户");
        }
        if(Tools.getLoginUser(this).getIdCardNo()!= null){
            rotor.add(Tools.getLoginUser(this).getIdCardNo());
        }else{
            rotor.add("未知用户");
        }
        rotor.add(sdf.format(new Date()));
        // The watermark drawable is built once in onCreate, so its date stays at the day the
        // screen was created.
        WaterMarkBg waterMarkBgDrawable = new WaterMarkBg(this, rotor, -30, 13);
        waterMarkBg.setBackgroundDrawable(waterMarkBgDrawable);
        answerContent = (LinearLayout) findViewById(R.id.test_answers_layout);
        matchAnswerContent = (LinearLayout) findViewById(R.id.match_answers_layout);
        titleContent = (RelativeLayout) findViewById(R.id.test_title_content_layout);
        buttonContent = (RelativeLayout) findViewById(R.id.test_btn_layout);
        titleTextView = (MarqueTextView) findViewById(R.id.test_title_text);
        //Shows the exam's remaining time.
        examLeftTime = (TextView) findViewById(R.id.exam_time_text);

        TextView youxunLoginButton = (TextView) findViewById(R.id.youxun_login_button);
        System.out.println("-----------MyApplication.getInstance().getMyExam().getLiveInfo() is "+ UserDataCenter.getInstance());
        // The QR button appears only when the exam has live information.
        if(MyApplication.getInstance().getMyExam().getLiveInfo() != null){
            youxunLoginButton.setVisibility(View.VISIBLE);
            youxunLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQR();
                }
            });
        }else{
            youxunLoginButton.setVisibility(View.GONE);
        }

        //打开考题查看 如果是1就可打开
        TextView testMenuButton = (TextView) findViewById(R.id.test_menu);
        // The question-list button is shown only when OpenQuestion is "1", compared without case.
        if(MyApplication.getInstance().getMyExam().getOpenQuestion().equalsIgnoreCase("1")){
            testMenuButton.setVisibility(View.VISIBLE);
            testMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //记录答题的日志 是否打开考题目录
                    WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity open select question ", null,-1);
                    showQuestion();
                }
            });

        }else{
            testMenuButton.setVisibility(View.GONE);
        }

        //Get the initial question number.
        if (getIntent().getIntExtra("number", -100) != -100) {
            // -100 marks a missing extra: without "number" in the intent, testNum stays at 0; with
            // "number" = 3, the fourth question opens first.
            testNum = getIntent().getIntExtra("number", 0);
        }
        // The list is taken by reference from the application's exam, not copied.
        examList = MyApplication.getInstance().getMyExam().getNewExam().getExams();

        System.out.println("examList is "+examList.size());
        //Get the exam duration. This is captured in minutes.
        examTime = MyApplication.getInstance().getMyExam().getExamMin()+"";
        // examTime holds the minutes as text, for example "90"; startTestBGTimer parses it back
        // with Integer.parseInt.
        System.out.println("testBG examTime is "+examTime);
        /*
        这段代码用于显示第一道题，将标题和问题显示给用户
       */
        if(examList.size()>0){
            // With an empty list no question is drawn; the index comes from the intent and must be
            // below the list size.
            initQuestion();
        }

        //初始化客服
        if(MyApplication.getInstance().getMyExam().getOpenCustomerService().equalsIgnoreCase("1")){
            // The null check keeps a second floating button from being added.
            if(floatingManage == null){
                floatingManage = new FloatingManage(TestBGActivity.this, this);
                floatingManage.add();
            }
        }
    }

    /**
     * Sets up live broadcasting in order: register this activity for engine events, set the log
     * size and filter, configure the encoder, pick the stats dimension, then join the channel.
     * configVideo has to run before joinChannel so the encoder settings apply to the session.
     */
    public void testLive(){
        registerRtcEventHandler(this);
        rtcEngine().setLogFileSize(512);
        rtcEngine().setLogFilter(15);
        configVideo();
        // mVideoDimension is used only when reporting local video stats; the encoder itself uses
        // the fixed size set in configVideo.
        mVideoDimension = Constants.VIDEO_DIMENSIONS[config().getVideoDimenIndex()];
        joinChannel();
    }

    /**
     * Chooses the encoder frame rate from the exam's video fps. Only 1, 7, 10, 15, 24 and 30 map
     * directly; any other positive value, and any value of zero or below, falls back to 15, so 20
     * fps becomes 15.
     */
    private void configVideo() {
        config().setChannelName(UserDataCenter.getInstance().getChannelName());

        VideoEncoderConfiguration.FRAME_RATE r;
        if(UserDataCenter.getInstance().getExamData().getVideoFps()>0){
            switch (UserDataCenter.getInstance().getExamData().getVideoFps()){
                case 1:r = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_1;break;
                case 7:r = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7;break;
                case 10:r = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10;break;
                case 15:r = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;break;
                case 24:r = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;break;
                case 30:r = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;break;
                default:r = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
            }
        }else{
            r = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
        }

        // Fixed 360x640 dimensions with adaptive orientation; the preference-based profile index
        // does not change this size.
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(360,640),
                r,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
        // Mirror mode comes from the encode mirror index read in initConfig, which is 0 when never
        // saved.
        configuration.mirrorMode = Constants.VIDEO_MIRROR_MODES[config().getMirrorEncodeIndex()];
        rtcEngine().enableDualStreamMode(true);

        rtcEngine().setVideoEncoderConfiguration(configuration);

        // Recorded audio frames are mono at 48,000 Hz with 1024 samples per call, so each callback
        // covers 1024 / 48000 ≈ 21.3 ms.
        sampleRate = 48000;
        channels = 1;
        rtcEngine().setRecordingAudioFrameParameters(sampleRate,channels, 0, 1024);

    }
    protected int sampleRate;
    protected int channels;
    protected int fps;
    protected int videoWidth;
    protected int videoHeight;
    protected String originPath;
    /**
     * 进入直播间
     */
    private void joinChannel() {
        // The token is printed only as "***" or "null"; the channel name comes from config, which
        // configVideo set.
        String token = UserDataCenter.getInstance().getPersonData().getToken();
        System.out.println("---------------config().getChannelName() is "+config().getChannelName());
        System.out.println("----------------token is "+(token == null ? "null" : "***"));
        // The user id is parsed from the person data's id string, so a non-numeric id throws
        // NumberFormatException here.
        rtcEngine().joinChannel(token, config().getChannelName(), "",Integer.parseInt(UserDataCenter.getInstance().getPersonData().getId()));
    }

    /**
     * 停止广播
     */
    private void stopBroadcast() {
        // Sets the role, releases the native pre-processing hook, then leaves the channel, in that
        // order.
        rtcEngine().setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);
        MediaPreProcessing.releasePoint();
        rtcEngine().leaveChannel();
    }

    public EngineConfig config() {
        return mGlobalConfig;
    }

    public RtcEngine rtcEngine() {
        return mRtcEngine;
    }

    public StatsManager statsManager() {
        return mStatsManager;
    }

    /**
     * AgoraEventHandler passes each engine event on to every handler added here, so this activity
     * gets the callbacks below only after testLive registers it.
     */
    public void registerRtcEventHandler(EventHandler handler) {
        mHandler.addHandler(handler);
    }

    /**
     * Detaches a receiver from the same fan-out list that registerRtcEventHandler adds to.
     */
    public void removeEventHandler(EventHandler handler) {
        mHandler.removeHandler(handler);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        System.out.println("-----------------------------onFirstRemoteVideoDecoded");
    }

    /**
     * Engine callbacks can arrive off the main thread, so the role change is posted with
     * runOnUiThread.
     */
    @Override
    public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
        System.out.println("-----------------------------onJoinChannelSuccess");

        runOnUiThread(() ->{
            rtcEngine().setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);  //设置角色
            // uid & 0xFFFFFFFFL logs the id as unsigned: an int of -1 prints as 4294967295.
            Log.i("agora", "Join channel success, uid: " + (uid&0xFFFFFFFFL));
        });
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        System.out.println("-----------------------------onLeaveChannel");
    }

    /**
     * Runs only while stats are enabled; slot 0 holds the local user's data and may not exist yet,
     * in which case nothing is written.
     */
    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        if (!statsManager().isEnabled()) return;

        //本地用户的统计数据
        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null) return;

        // Width and height come from mVideoDimension, which testLive sets, not from the 360x640
        // the encoder was given.
        data.setWidth(mVideoDimension.width);
        data.setHeight(mVideoDimension.height);
        data.setFramerate(stats.sentFrameRate);
    }

    /**
     * Copies the session-wide figures into the local user's stats slot under the same enabled and
     * null guards.
     */
    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        if (!statsManager().isEnabled()) return;

        //本地用户的统计数据
        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null) return;

        data.setLastMileDelay(stats.lastmileDelay);
        data.setVideoSendBitrate(stats.txVideoKBitRate);
        data.setVideoRecvBitrate(stats.rxVideoKBitRate);
        data.setAudioSendBitrate(stats.txAudioKBitRate);
        data.setAudioRecvBitrate(stats.rxAudioKBitRate);
        data.setCpuApp(stats.cpuAppUsage);
        data.setCpuTotal(stats.cpuTotalUsage);
        System.out.println("stats.cpuAppUsage is "+stats.cpuAppUsage);
        data.setSendLoss(stats.txPacketLossRate);
        data.setRecvLoss(stats.rxPacketLossRate);
    }

    /**
     * This callback and the ones down to onConnectionLost only print their name and take no other
     * action.
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        System.out.println("-----------------------------onUserOffline");

    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        System.out.println("-----------------------------onUserJoined");

    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        System.out.println("-----------------------------onNetworkQuality");

    }

    @Override
    public void onError(int err) {
        System.out.println("-----------------------------onError");

    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        System.out.println("-----------------------------onRemoteVideoStats");

    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        System.out.println("-----------------------------onRemoteAudioStats");

    }


    @Override
    public void onConnectionStateChanged(int state, int reason) {
        System.out.println("-----------------------------onConnectionStateChanged");

    }

    @Override
    public void onConnectionLost() {
        System.out.println("-----------------------------onConnectionLost");

    }

    /**
     * Stops playback and recording but keeps the helpers and their stem views, so the question is
     * still there on resume; closePlayers, by contrast, also drops the stem views.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //记录答题的日志 onPause
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onPause", null,-1);

        closePlayersOnPause();
    }

    @Override
    public void onResume() {
        //强制校验token 是否过期
        Tools.getPersistentObject();
        // The token expiry check runs before super.onResume on each return to this screen.
        Tools.checkTokenExpiry(TestBGActivity.this);
        //记录答题的日志 onResume
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onResume", null,-1);

        // Refreshes the record-video question after returning from another screen, such as the
        // recorder.
        if(recordVideoExam != null){
            recordVideoExam.setVideoWhenRecordStop();
        }

        super.onResume();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private WebViewPreExam webViewPreExam;
    /**
     * At most one of these helpers is non-null after a switch, because resetExamNull clears them
     * all before the next question is built.
     */
    private SelectExam selectExam;
    private SelectAndTextFillExam selectAndTextFillExam;
    private TextFillExam textFillExam;
    private RhythmRecordMp3Exam rhythmRecordMp3Exam;
    private RecordVideoExam recordVideoExam;
    private SoundRhythmExam soundRhythmExam;
    private TakePhotoExam takePhotoExam;
    private MultipleMatchExam multipleMatchExam;
    private DrawNotesExam drawNotesExam;
    private DragExam dragExam;
    private Exam webExam;
    /**
     * Filesystem path of the video last picked from the gallery, read from the media store's DATA
     * column in onActivityResult.
     */
    private String VIDEOPATH;
    private int webExamListCount;
    /**
     * 初始化问题，接受属于当前问题的数据，然后按题型设置界面
     */
    public void initQuestion(){
        //Get the object associated to the question.
        Exam examItem = examList.get(testNum);
        // examItem must exist at testNum; every caller keeps the index inside the list before
        // calling.
        titleTextView.setText(examItem.getQuestionListModel().getQuestionDto().getTypeName());

        // Sends the switch event with the question object and its index.
        WebSocketService.sendMessage(WebSocketService.SWITCH_QUESTION, "TestBGActivity question ", examItem, testNum);


        //题目有显示时间段时，不在时间段内不显示题目
        if(examItem.getQuestionListModel().getShowStartSec()>0 && examItem.getQuestionListModel().getShowEndSec()>0){
            // The window check uses the synced clock when it has a value, otherwise system time.
            long current = this.current;
            if(current<=0){
                current = System.currentTimeMillis();
            }

            // The window is relative to the exam start time. Example: start 09:00:00, showStartSec
            // 600 and showEndSec 1800 give 09:10:00 to 09:30:00.
            long showStartDateVal = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(),"yyyy-MM-dd HH:mm:ss");
            showStartDateVal = showStartDateVal + examItem.getQuestionListModel().getShowStartSec()*1000;

            long showEndDateVal = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(),"yyyy-MM-dd HH:mm:ss");
            showEndDateVal = showEndDateVal + examItem.getQuestionListModel().getShowEndSec()*1000;
            System.out.println("------------------showStartDateVal is "+showStartDateVal +" -- showEndDateVal is "+showEndDateVal);
            System.out.println("------current is "+this.current);

            // Outside the window the question stays locked: a placeholder shows the window, and
            // the method returns before the button type or any helper is set up, so
            // checkPlayersPlaying finds no helper and allows switching.
            if(current < showStartDateVal || current > showEndDateVal){
                View examTag = LayoutInflater.from(TestBGActivity.this).inflate(R.layout.exam_dont_show, null, false);

                // The placeholder fills the screen height minus the status bar and 116 dp, for the
                // title and button areas.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,Tools.getDisplayMetrics(TestBGActivity.this).heightPixels - Tools.getStatusBarHeight(TestBGActivity.this) - Tools.dip2px(TestBGActivity.this,106+10));

                // The "VISIBLE" tag is what the countdown task looks for to tell that the current
                // question is locked.
                examTag.setTag("VISIBLE");

                TextView tag = (TextView) examTag.findViewById(R.id.open_time_text);
                tag.setText(DateTools.longToString(showStartDateVal,"yyyy-MM-dd HH:mm:ss")+" 至 "+DateTools.longToString(showEndDateVal,"yyyy-MM-dd HH:mm:ss"));

                titleContent.setLayoutParams(params);
                titleContent.addView(examTag);

                //得到我们单题页面的按钮布局
                View buttonsLayout = LayoutInflater.from(this).inflate(R.layout.view_test_previos_btn_two, null);

                buttonContent.addView(buttonsLayout);

                // The next button carries the question as its tag because submit(View) reads the
                // Exam from the view's tag to decide whether it may advance.
                AppCompatTextView nextQuestionButton = (AppCompatTextView) buttonsLayout.findViewById(R.id.test_button);

                nextQuestionButton.setTag(examItem);
                return;
            }
        }

        // Example with 5 questions: index 0 gives "0", indexes 1 to 3 give "1", and index 4 first
        // matches the middle rule and is then overwritten to "2". With one question, index 0 gives
        // "0", then "2", and finally "-1".
        if(testNum <= 0){
            buttonType = "0"; //First question.
        }
        if(testNum > 0 && testNum <= examList.size()-1){
            buttonType = "1"; //A question that is not the first.
        }
        if(testNum==examList.size()-1){
            buttonType = "2"; //Last question.
            if(examList.size() == 1){
                buttonType = "-1";
            }
        }
        // Dispatch by type code: 10, 11 and 12 choice; 160 choice with text; 40 and 130 video; 50
        // fill; 60 beat; 30 and 61 audio; 20 and 70 photo; 80 live; 91 match; 140 web; 150 notes;
        // 170 drag. Only some types get saved answers refilled; an unknown code draws nothing.
        if((examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10"))||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12")||(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11"))){
            createSelect(examItem);
            newInitAnswer();
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")){
            createSelectAndTextFill(examItem);
            newInitAnswer();
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")){
            //录像 答案布局跟朗诵布局一样
            createRecordVideo(examItem);
            newInitAnswer();
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")){
            createFill(examItem);
            newInitAnswer();
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")){
            createSoundRhythm(examItem);
            newInitAnswer();
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")){
            createRhythmRecordMp3(examItem);
            newInitAnswer();
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")|| examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")){
            createTakePhoto(examItem);
            newInitAnswer();
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")){
            System.out.println("------------------------------equalsIgnoreCase(\"80\")");
            // The live question is started only on API 21 and above; on older devices nothing is
            // drawn for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createLive(examItem);
            }

        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")){
            System.out.println("------------exam.getQuestionListModel().getQuestionDto().getTypeCode() is "+examItem.getQuestionListModel().getQuestionDto().getTypeCode());
            createMultipleMatch(examItem);
            newInitAnswer();
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")){
            createWeb(examItem);
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")){
            createDrawNotes(examItem);
        }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")){
            createDrag(examItem);
        }
    }

    /**
     * Full-width dialog; the "no" area dismisses it.
     */
    private void showQR() {
        ShowQRView showQRView = new ShowQRView(TestBGActivity.this);
        View view = showQRView.initView();
        qrDialog = new AlertDialog.Builder(TestBGActivity.this).setView(view).create();
        RelativeLayout no = (RelativeLayout) view.findViewById(R.id.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrDialog.dismiss();
            }
        });
        qrDialog.show();
        // The height uses integer maths: 1920 / 4 * 3 = 1440, while 1918 gives 479 * 3 = 1437. The
        // size is set after show(), once the dialog window exists.
        qrDialog.getWindow().setLayout(this.getWindowManager().getDefaultDisplay().getWidth(),
                this.getWindowManager().getDefaultDisplay().getHeight()/4*3 );
    }
    //显示题列表
    private void showQuestion() {
        // The list view gets the current question so it can mark where the user is; its choice
        // comes back through onQuestionSelectCallback.
        ExamQuestionSelectView examQuestionSelectView = new ExamQuestionSelectView(TestBGActivity.this, MyApplication.getInstance().getMyExam().getDir(),
                MyApplication.getInstance().getMyExam(), examList.get(testNum),this);
        View view = examQuestionSelectView.initView();
        questionDialog = new AlertDialog.Builder(TestBGActivity.this).setView(view).create();

        questionDialog.show();

        questionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //记录答题的日志 是否关闭选择题目页面
                WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity close select question ", null,-1);
                // Stops the list view's own timer when the dialog closes, whether by selection or
                // by dismissal.
                examQuestionSelectView.stopTimer();
            }
        });
        questionDialog.getWindow().setLayout(this.getWindowManager().getDefaultDisplay().getWidth(),
                this.getWindowManager().getDefaultDisplay().getHeight()/4*3 );

    }
    private Timer npTimer;
    /**
     * 切题防连点：一秒后重新允许切题
     */
    public void nextAndPrevCountDown(){
        // Serialized on the activity so a double tap cannot leave two timers; any earlier timer
        // and task are cancelled first.
        synchronized (TestBGActivity.this){
        if(npTimer != null){
            npTimer.cancel();
            npTimer.purge();
            npTimer = null;
        }
        if(mpTimerTask != null){
            mpTimerTask.cancel();
            mpTimerTask = null;
        }
        // Scheduled with a 1000 ms delay and period, but the task cancels its own timer on its
        // first run, so it fires once.
        npTimer = new Timer();
        mpTimerTask = new TimerTask() {

            @Override
            public void run() {

                System.out.println("-----------------------mpTimerTask runing");
                synchronized (TestBGActivity.this){
                // A task that was already running when it got replaced sees that it is no longer
                // current and returns without touching the new timer or isNP.
                if(mpTimerTask != this){
                    return;
                }
                // Switching is allowed again one second after the last press.
                isNP = true;
                if(npTimer != null){
                    npTimer.cancel();
                    npTimer.purge();
                    npTimer = null;

                }
                if(mpTimerTask != null){
                    mpTimerTask.cancel();
                    mpTimerTask = null;
                }
                }
            }
        };
        npTimer.schedule(mpTimerTask, 1000, 1000);
        }

    }

    /**
    * 下一题
     *  @param view
     */
    public void submit(View view) {
        // Moves to the next question when the guard allows and the stem audio has finished.
        System.out.println("-------------------下一题 点击");
        //Indicates if the view has been clicked previously. If it has been clicked do not do any operation.
        if(isNP){
            // The guard is cleared before the audio check, so a press while audio is still playing
            // also blocks presses for the next second.
            isNP = false;
            nextAndPrevCountDown();
            // The Exam comes from the view's tag: the helpers' next buttons, the locked-question
            // button and the live result button all set it.
            Exam examItem = (Exam)view.getTag();

            // The listed codes are all the types initQuestion can build; a tag with another code
            // does nothing.
            if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")){
                if(checkPlayersPlaying()){
                    //下一题
                    toNumberTest(testNum+1);
                }else{
                    // The stem audio has not finished, so the question stays; checkPlayersPlaying
                    // decides this.
                    Tools.showToast(TestBGActivity.this,"音频播放完成后才可切换题目");
                }
            }
        }else{
            // The guard was already cleared by a press less than a second ago.
            Tools.showToast(TestBGActivity.this ,"请勿过快点击");
        }

    }

    /**
     * 去指定题目
     */
    public void toNumberTest(int num){
        // Forwards to the two-argument form without reload, so choosing the current question only
        // closes the list.
        toNumberTest(num, false);
    }

    /**
     * reload rebuilds the current question too (a time-window question locking or unlocking).
     */
    private void toNumberTest(int num, boolean reload){
        // toNumberTest(num, reload) switches to question num; with reload it rebuilds the current
        // question as well, which the countdown uses to lock or unlock a time-window question.
        System.out.println("----------------------toNumberTest is "+num);
        //点了当前题，不切换
        if(testNum == num && !reload){
            // Choosing the current question without reload only closes the list dialog.
            if(questionDialog != null && questionDialog.isShowing()){
                questionDialog.dismiss();
            }
            return;
        }else{
            // Any switch closes the list dialog first.
            if(questionDialog != null && questionDialog.isShowing()){
                questionDialog.dismiss();
            }

            //先减一，判断后再加一
            testNum = num-1;
            //判断是不是最后一题
            if(testNum < examList.size()-1){
                // Teardown order matters: closePlayers needs the helper fields, so it runs before
                // resetExamNull clears them.
                closePlayers();
                resetExamNull();
                if(answerContent != null){
                    answerContent.removeAllViews();
                }
                if(titleContent != null){
                    // Removing the locked placeholder does not undo its fixed height, so the title
                    // area gets wrap-content params again.
                    titleContent.removeAllViews();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    titleContent.setLayoutParams(params);
                }
                if(buttonContent != null){
                    buttonContent.removeAllViews();
                }
                if(matchAnswerContent != null){
                    matchAnswerContent.removeAllViews();
                    matchAnswerContent.setVisibility(View.GONE);
                }
                // testNum was set to num - 1 before the bounds check; with 5 questions, num 4
                // leaves it at 3 < 4 and ++ makes it 4, while num 5 leaves it at 4, which is not <
                // 4, so it stays on the last index and the finish path runs. num 0 briefly sets
                // -1, which the countdown skips.
                testNum++;
                initQuestion();
            }else{
                //最后一个，跳转
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //SkipAnswerSheet 是否跳过答题页面       1跳过    0不跳过
                        if(MyApplication.getInstance().getMyExam().getSkipAnswerSheet()!= null){
                            // Same finish choice as the time-up case: "1" submits directly,
                            // anything else opens the confirmation page.
                            if(MyApplication.getInstance().getMyExam().getSkipAnswerSheet().equalsIgnoreCase("1")){
                                //排序整理数据，然后自动提交
                                sortData();
                            }else{
                                //跳转到确认提交页面
                                toSubmitView();
                            }
                        }else{
                            //跳转到确认提交页面
                            toSubmitView();
                        }

                    }
                });
            }
        }
    }

    /**
     * go back to the previous question.
     */
    public void toPrevTest() {
        //Indicates if the view has been clicked previously. If it has been clicked do not do any operation.
        if (isNP) {
            // Same one-second guard as submit; the flag is cleared before the audio check, which
            // can still refuse the move.
            isNP = false;
            nextAndPrevCountDown();
            if(!checkPlayersPlaying()){
                // Refused while stem audio is playing; the guard re-opens itself after one second.
                Tools.showToast(this,"音频播放完成后才可切换题目");
                return;
            }
            //if the testnum is bigger than zero

            if (testNum > 0) {
                // Same teardown as toNumberTest, followed by stepping back one question.
                closePlayers();
                resetExamNull();
                if (answerContent != null) {
                    answerContent.removeAllViews();
                }
                if (titleContent != null) {
                    titleContent.removeAllViews();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    titleContent.setLayoutParams(params);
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
                // Already on index 0; nothing is torn down.
                Tools.showToast(TestBGActivity.this, "当前为第1题");
            }
        } else {
            Tools.showToast(TestBGActivity.this, "请勿过快点击");
        }
    }

    /**
     * 回填已保存的答案
     */
    public void newInitAnswer(){
        // Restores the stored answer for the current question into the helper initQuestion just
        // built; it must run after the create call so the helper and its views exist.
        System.out.println("----------------------------------------------newInitAnswer");
        Exam examItem = examList.get(testNum);
        // Looks up rows by paper id, group id, bId, question id and exam id; only the first row is
        // used.
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(TestBGActivity.this,MyApplication.getInstance().getMyExam().getPaperId()+"", examItem.getGroupId(), examItem.getbId(),
                examItem.getQuestionId(),""+MyApplication.getInstance().getMyExam().getId());
        if(answers.size()>0){
            if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10")||(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12"))||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")){

                // Choice answers are stored as the selected option ids; code 11 keeps several,
                // separated by commas.
                String answerId = answers.get(0).getAnswers();
                System.out.println("type 10 answer is "+answerId);
                if(selectExam != null){
                    ArrayList<SelectAnswerModel> selectAnswerModelList = selectExam.getSelectAnswerList();
                    // Child view i of answerContent is taken to belong to option i, so the helper
                    // must add its option views in list order.
                    for (int i = 0; i < selectAnswerModelList.size(); i++) {
                        SelectAnswerModel selectAnswerModel = selectAnswerModelList.get(i);
                        if(!answerId.equalsIgnoreCase("")){
                            if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")){
                                // Commas are added so ids match whole: "3,15,22" becomes
                                // "3,15,22,", which contains ",15," but not ",5,".
                                if((answerId+",").contains(","+selectAnswerModel.getbId()+",")){
                                    View v = answerContent.getChildAt(i);
                                    selectExam.checkboxButtonOnClicked(v);
                                }

                            }else{
                                // Single choice: the stored text is one id, parsed as an int, and
                                // the loop stops at the first match.
                                if(selectAnswerModel.getbId()==Integer.parseInt(answerId)){
                                    View v = answerContent.getChildAt(i);
                                    selectExam.radioButtonOnClicked(v);
                                    break;
                                }
                            }
                        }
                    }
                }
            }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")){
                // Code 160 stores "id#@#remark" entries; several selections are joined with
                // "##@@##".
                String answerId = answers.get(0).getAnswers();
                if(selectAndTextFillExam != null){
                    ArrayList<SelectAnswerModel> selectAnswerModelList = selectAndTextFillExam.getSelectAnswerList();
                    for (int i = 0; i < selectAnswerModelList.size(); i++) {
                        SelectAnswerModel selectAnswerModel = selectAnswerModelList.get(i);
                        if(!answerId.trim().equalsIgnoreCase("")&&!answerId.trim().isEmpty()){
                            //selectType 2 为多选
                            if(((String)examItem.getQuestionListModel().getQuestionDto().getDetailInfo().get("selectType")).equalsIgnoreCase("2")){
                                // Example "7#@#note##@@##9": option 7 gets "note" in its EditText
                                // (child 1 of its row) and is checked; option 9 is checked with no
                                // text.
                                String[] map = answerId.split("##@@##");
                                for (int j = 0; j < map.length; j++) {

                                    if(map[j].split("#@#")[0].equals(""+selectAnswerModel.getbId())){
                                        View v = answerContent.getChildAt(i);
                                        RelativeLayout relativeLayout = (RelativeLayout)v;
                                        if(map[j].split("#@#").length>1){
                                            EditText fillText = (EditText) relativeLayout.getChildAt(1);

                                            fillText.setText(map[j].split("#@#")[1]);
                                        }

                                        selectAndTextFillExam.checkboxButtonOnClicked(v);
                                        break;
                                    }

                                }

                            }else{

                                // Single selection: the part before "#@#" is the option id and any
                                // part after it is the remark.
                                if(selectAnswerModel.getbId()==Integer.parseInt(answerId.split("#@#")[0])){
                                    View v = answerContent.getChildAt(i);
                                    RelativeLayout relativeLayout = (RelativeLayout)v;
                                    if(answerId.split("#@#").length>1){
                                        EditText fillText = (EditText) relativeLayout.getChildAt(1);

                                        fillText.setText(answerId.split("#@#")[1]);
                                    }

                                    selectAndTextFillExam.radioButtonOnClicked(v);
                                    break;
                                }


                            }

                        }

                    }
                }
            }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")){

                System.out.println("((StatusModel)answers.get(0)).getAnswers() is "+((StatusModel)answers.get(0)).getAnswers());
                // Beat answers are handed to the helper as they were stored.
                soundRhythmExam.setAnswer(((StatusModel)answers.get(0)).getAnswers());
            }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")|| examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")){
                System.out.println("((StatusModel)answers.get(0)).getAnswers() is "+((StatusModel)answers.get(0)).getStartTime());
                // Photo, audio and video questions refill from the row's start-time field, not its
                // answers field.
                takePhotoExam.setAnswer(((StatusModel)answers.get(0)).getStartTime());
            }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")){
                //填充数据是关键
                rhythmRecordMp3Exam.setAnswer(((StatusModel)answers.get(0)).getStartTime());
            }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")||examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")){
                recordVideoExam.setAnswer(((StatusModel)answers.get(0)).getStartTime());
                System.out.println("----------------------------recordVideoExam.setAnswer(((StatusModel) answers.get(0)).getAnswers()); is "+((StatusModel)answers.get(0)).getStartTime());
            }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")){
                textFillExam.setAnswer(((StatusModel)answers.get(0)).getAnswers());
            }else if(examItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")){
                System.out.println("走到连线题 填充答案");
                if(multipleMatchExam != null){

                    System.out.println("--------------((StatusModel) answers.get(0)).getAnswers() is "+((StatusModel) answers.get(0)).getAnswers());
                    // The match helper may be null, so the refill is skipped in that case.
                    multipleMatchExam.setAnswer(((StatusModel) answers.get(0)).getAnswers());
                }
            }
        }

    }


    /**
     * Each create method builds a new helper, keeps it in its field so the player and teardown
     * methods can reach it, and draws it into the shared containers with the current buttonType.
     */
    public void createDrag(Exam examItem){
        dragExam = new DragExam();
        dragExam.createWebExam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent, TestBGActivity.this);
    }
    public void createDrawNotes(Exam examItem){
        drawNotesExam = new DrawNotesExam();
        drawNotesExam.createWebExam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent, TestBGActivity.this);
    }
    /**
     * The web question draws only the button area; titleContent and answerContent are not passed.
     */
    public void createWeb(Exam examItem){
        webViewPreExam = new WebViewPreExam();
        webViewPreExam.createWebExam(TestBGActivity.this,examItem,buttonType,buttonContent, TestBGActivity.this);
    }

    /**
     * Kept so that when the live screen returns with result 2000, the answer is saved against this
     * question.
     */
    private Exam liveExam;
    public void createLive(Exam examItem){
        try {
            // forForExam's IllegalArgumentException stops the live screen from opening: a toast
            // shows and the question stays empty.
            YouxunKeyStore.forExam(MyApplication.getInstance().getMyExam());
        }catch (IllegalArgumentException e){
            Tools.showToast(TestBGActivity.this, "考试授权信息缺失或无效，请返回报名列表刷新后重试");
            return;
        }
        liveExam = examItem;
        Intent intent = new Intent(TestBGActivity.this, LiveActivity.class);
        intent.putExtra("examInfo",MyApplication.getInstance().getMyExam());
        intent.putExtra("liveExam",examItem);
        // The live screen is opened with request code 2000; onActivityResult acts on the result
        // code it returns.
        startActivityForResult(intent,2000);
    }
    /**
     * Fetches server time on the sync timer's thread; the call is asynchronous and only a response
     * with a sysTime updates `current`.
     */
    public void getNowTime(){
        //记录答题的日志
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity /api/app/date/now ", null,-1);
        String env = URLUtils.ENV;
        String timestamp = System.currentTimeMillis()+"";
        String signature = Tools.getSignature(TestBGActivity.this,timestamp);

        // A per-call key, the first 16 hex characters of the MD5 of the token plus the timestamp;
        // it is used both to encrypt the request body and to build the response converter.
        String key = EncryptUtils.md5(Tools.getLoginUser(this).getToken()+timestamp).substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)//配置服务器
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();// 创建 retrofit 对象

        PostRequest_Interface request_interface = retrofit.create(PostRequest_Interface.class);//实例化一个对象用于网络请求
        Map<String, Object> parsMap = new HashMap<>();

        // The body holds only the uid, serialized to JSON and then AES-encrypted with the key.
        parsMap.put("uid", Tools.getLoginUser(this).getId());

        Gson gson =new Gson();
        String jsonData = gson.toJson(parsMap );//将map转成字符串
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonData,key));

        Call<NowResult> call = request_interface.now(Tools.getLoginUser(this).getToken(),URLUtils.APP_NAME,URLUtils.AccessKeyId,env,
                Tools.getVersionName(TestBGActivity.this),timestamp,signature,body);


        call.enqueue(new Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {

                if(response.body() != null) {
                    if(response.body().getData()!= null && response.body().getData().getSysTime() !=null){
                        //记录答题的日志
                        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity /api/app/date/now "+Long.parseLong(response.body().getData().getSysTime()), null,-1);
                        //使用服务器时间
                        synchronized (TestBGActivity.this){
                            // Replaces the local clock under the same lock the countdown uses; the
                            // next tick adds 1000 to the server value.
                            current = Long.parseLong(response.body().getData().getSysTime());
                        }
                    }
                }
                else{
                    //记录答题的日志 请求服务器失败
                    WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity /api/app/date/now error", null,-1);
                }
            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable t) {
                //记录答题的日志 网络请求失败
                WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity /api/app/date/now onFailure "+t, null,-1);
            }
        });
    }

    /**
     * Insert-or-update of a local answer: if a row already exists for the question, only its
     * answer changes; otherwise a new row is added with the question version and type code.
     */
    public void saveAnswers(Context context,long paperId, Exam exam,  String answer){
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context,paperId+"", exam.getGroupId(),exam.getbId(),
                exam.getQuestionId(),""+MyApplication.getInstance().getMyExam().getId());
        System.out.println("answers size is "+answers.size());
        if(answers.size()>0){
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(context,paperId+"", exam.getGroupId(),exam.getbId(),
                    exam.getQuestionId(),""+MyApplication.getInstance().getMyExam().getId(),answer);
        }else{
            System.out.println("新增了");
            Tools.insertAnswer(context,paperId+"", exam.getGroupId(), exam.getbId(), ""+MyApplication.getInstance().getMyExam().getId(), exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(),
                    exam.getQuestionListModel().getQuestionDto().getTypeCode(),
                    "", answer);

        }
    }

    public void createMultipleMatch(Exam examItem){
        // The match question uses its own container, which is shown and emptied before drawing.
        matchAnswerContent.setVisibility(View.VISIBLE);
        matchAnswerContent.removeAllViews();
        RelativeLayout questiontParent = (RelativeLayout) findViewById(R.id.test_title_layout);

        // Gets the question index, the exam count and the outer title layout along with the shared
        // containers; the last argument is passed as null.
        multipleMatchExam = new MultipleMatchExam(TestBGActivity.this,testNum,examItem,titleContent, MyApplication.getInstance().getMyExam().getDir(),
                matchAnswerContent,buttonType,buttonContent,examList.size(), MyApplication.getInstance().getMyExam().getPaperId(), MyApplication.getInstance().getMyExam().getExamModel(),
                ""+MyApplication.getInstance().getMyExam().getId(),questiontParent,null);
    }
    public void createSelect(Exam examItem){
        selectExam = new SelectExam();
        // The choice helper also gets the label text given here.
        selectExam.createSelectExam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent,"完成考试");
    }

    public void createSelectAndTextFill(Exam examItem){
        selectAndTextFillExam = new SelectAndTextFillExam();
        selectAndTextFillExam.createSelectAndTextFillExam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent);
    }
    /**
     * Used for type codes 40 and 130, which share the answer layout.
     */
    public void createRecordVideo(Exam examItem){
        recordVideoExam = new RecordVideoExam();
        recordVideoExam.createRecordVideoExam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent);
    }
    public void createSoundRhythm(Exam examItem){
        soundRhythmExam = new SoundRhythmExam();
        soundRhythmExam.createSoundRhythmExam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent);

    }


    /**
     * Draws a photo question; the activity is passed in again as the last argument.
     */
    public void createTakePhoto(Exam examItem){
        takePhotoExam = new TakePhotoExam();
        takePhotoExam.createTakePhoneExam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent, TestBGActivity.this);

    }
    public void createFill(Exam examItem){
        textFillExam = new TextFillExam();
        textFillExam.createTextFillExam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent);
    }
    public void createRhythmRecordMp3(Exam examItem){
        rhythmRecordMp3Exam = new RhythmRecordMp3Exam();
        rhythmRecordMp3Exam.createRhythmRecordMp3Exam(TestBGActivity.this,examItem,titleContent,answerContent,buttonType,buttonContent);
    }

    /**
     * A View-taking entry point that ignores the view and goes back one question.
     */
    public void prevButtonOnClicked(View view){
        toPrevTest();
    }

    /**
     * 中止考试提示，确认后回到主页面
     */
    public void navBackClicked(String title) {
        // Exit confirmation; it cannot be cancelled, so the user must pick continue or exit.
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);
        AlertDialog alertDialog = new AlertDialog.Builder(TestBGActivity.this).setView(dialogLayout).create();
        alertDialog.setCancelable(false);
        ImageView dialogImage = (ImageView) dialogLayout.findViewById(R.id.dialog_image);
        dialogImage.setImageDrawable(Tools.getThemeDrawable(TestBGActivity.this, R.attr.finishDialogImage));
        TextView title_text = (TextView) dialogLayout.findViewById(R.id.alert_Title_text);
        title_text.setText(title);
        TextView btn_cancel = (TextView) dialogLayout.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel.setText("继续考试");
        TextView btn_agree = (TextView) dialogLayout.findViewById(R.id.btn_agree_high_opion);
        btn_agree.setText("退出");

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stop event is sent before the WebSocket service is closed, so it goes out
                // first.
                WebSocketService.sendMessage(WebSocketService.EXAM_STOP, "TestBGActivity EXAM_STOP OnClick", null,-1);
                WebSocketService.closeWebSocketService();
                alertDialog.dismiss();
                // Exiting tears down players, helpers, timers and views without submitting any
                // answers.
                closePlayers();
                resetExamNull();
                closeTimers();
                answerContent.removeAllViewsInLayout();
                titleContent.removeAllViewsInLayout();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleContent.setLayoutParams(params);
                buttonContent.removeAllViewsInLayout();

                if(matchAnswerContent != null){
                    matchAnswerContent.removeAllViews();
                    matchAnswerContent.setVisibility(View.GONE);
                }
                Intent intent = new Intent( TestBGActivity.this, MainActivity.class);
                // CLEAR_TOP brings the main screen back by finishing the activities above it;
                // finish() also ends this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        });


        alertDialog.show();
        // 6/7 of the display width with integer maths: 1080 / 7 * 6 = 924.
        alertDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth()/7*6,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    @Override
    protected void onStop() {
        super.onStop();
        //记录答题的日志 onStop
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onStop", null,-1);
    }
    @Override
    public void finish() {
        // The finish event is sent after super.finish, which only marks the activity for closing.
        super.finish();
        //记录答题的日志 finish
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity finish", null,-1);
    }

    /**
     * 题干音频是否允许切换（未播放完成时返回false）
     */
    public boolean checkPlayersPlaying(){
        // The first helper that has a stem view decides the answer: a stem with audio
        // (soundPlayTime > 0) allows switching only when isAudioCanPlay is true, and a stem
        // without audio always allows it. With no helper, switching is allowed.
        if(selectExam != null && selectExam.testStemView != null){
            if(selectExam.testStemView.soundPlayTime>0){
                return selectExam.testStemView.isAudioCanPlay;
            }
            return true;
        }else if(takePhotoExam != null && takePhotoExam.testStemView != null){
            if(takePhotoExam.testStemView.soundPlayTime>0){
                return takePhotoExam.testStemView.isAudioCanPlay;
            }
            return true;
        }else if(textFillExam != null && textFillExam.testStemView != null){
            if(textFillExam.testStemView.soundPlayTime>0){
                return textFillExam.testStemView.isAudioCanPlay;
            }
            return true;
        }else if(soundRhythmExam != null && soundRhythmExam.testStemView != null){
            if(soundRhythmExam.testStemView.soundPlayTime>0){
                return soundRhythmExam.testStemView.isAudioCanPlay;
            }
            return true;
        }else if(rhythmRecordMp3Exam != null && rhythmRecordMp3Exam.testStemView != null){
            if(rhythmRecordMp3Exam.testStemView.soundPlayTime>0){
                return rhythmRecordMp3Exam.testStemView.isAudioCanPlay;
            }
            return true;
        }else if(recordVideoExam != null && recordVideoExam.testStemView != null){
            if(recordVideoExam.testStemView.soundPlayTime>0){
                return recordVideoExam.testStemView.isAudioCanPlay;
            }
            return true;
        }else if(drawNotesExam != null && drawNotesExam.testStemView != null){
            if(drawNotesExam.testStemView.soundPlayTime>0){
                return drawNotesExam.testStemView.isAudioCanPlay;
            }
            return true;
        }else if(dragExam != null && dragExam.testStemView != null){
            if(dragExam.testStemView.soundPlayTime>0){
                return dragExam.testStemView.isAudioCanPlay;
            }
            return true;
        }else if(multipleMatchExam != null && multipleMatchExam.testStemView != null){
            if(multipleMatchExam.testStemView.soundPlayTime>0){
                return multipleMatchExam.testStemView.isAudioCanPlay;
            }
            return true;
        }
        // No helper, or no stem view, such as after closePlayers, allows switching.
        return true;
    }
    /**
     * Stops all playback and recording and sets the stem views to null, which also makes
     * checkPlayersPlaying return true afterwards.
     */
    public void closePlayers(){
        if(selectExam != null && selectExam.testStemView != null){
            selectExam.testStemView.stopPlayer();
            selectExam.testStemView = null;
        }
        if(takePhotoExam != null && takePhotoExam.testStemView != null){
            // The photo helper also stops its timer and its automatic reading.
            takePhotoExam.closeTimer();
            takePhotoExam.testStemView.stopPlayer();
            takePhotoExam.testStemView = null;
            takePhotoExam.stopAutoRead();
        }
        if(textFillExam != null && textFillExam.testStemView != null){
            textFillExam.testStemView.stopPlayer();
            textFillExam.testStemView = null;
        }
        if(soundRhythmExam != null && soundRhythmExam.testStemView != null){
            soundRhythmExam.testStemView.stopPlayer();
            soundRhythmExam.testStemView = null;
        }
        if(rhythmRecordMp3Exam != null){
            // Audio and video helpers are stopped even without a stem view; the audio helper also
            // ends any recording.
            rhythmRecordMp3Exam.stopPlayer();
            rhythmRecordMp3Exam.resolveStopRecord();
            if(rhythmRecordMp3Exam.testStemView != null){
                rhythmRecordMp3Exam.testStemView.stopPlayer();
                rhythmRecordMp3Exam.testStemView = null;
            }
        }
        if(recordVideoExam != null){
            recordVideoExam.stopPlayer();
            if(recordVideoExam.testStemView != null){
                recordVideoExam.testStemView.stopPlayer();
                recordVideoExam.testStemView = null;
            }
        }
        if(drawNotesExam != null && drawNotesExam.testStemView != null){
            drawNotesExam.testStemView.stopPlayer();
            drawNotesExam.testStemView = null;
        }
        if(dragExam != null && dragExam.testStemView != null){
            dragExam.testStemView.stopPlayer();
            dragExam.testStemView = null;
        }
        if(multipleMatchExam != null && multipleMatchExam.testStemView != null){
            multipleMatchExam.testStemView.stopPlayer();
            multipleMatchExam.testStemView = null;
            // The match helper also stops the sound of its answer items.
            multipleMatchExam.stopAnswerSound();
        }
    }

    /**
     * Same stops as closePlayers but keeps the stem views and helpers so the question continues
     * after resume; the photo timer is left running.
     */
    public void closePlayersOnPause(){
        if(selectExam != null && selectExam.testStemView != null){
            selectExam.testStemView.stopPlayer();
        }
        if(takePhotoExam != null && takePhotoExam.testStemView != null){
            takePhotoExam.testStemView.stopPlayer();
        }
        if(textFillExam != null && textFillExam.testStemView != null){
            textFillExam.testStemView.stopPlayer();
        }
        if(soundRhythmExam != null && soundRhythmExam.testStemView != null){
            soundRhythmExam.testStemView.stopPlayer();
        }
        if(rhythmRecordMp3Exam != null){
            rhythmRecordMp3Exam.stopPlayer();
            rhythmRecordMp3Exam.resolveStopRecord();
            if(rhythmRecordMp3Exam.testStemView != null){
                rhythmRecordMp3Exam.testStemView.stopPlayer();
            }
        }
        if(recordVideoExam != null){
            recordVideoExam.stopPlayer();
            if(recordVideoExam.testStemView != null){
                recordVideoExam.testStemView.stopPlayer();
            }
        }

        if(drawNotesExam != null && drawNotesExam.testStemView != null){
            drawNotesExam.testStemView.stopPlayer();
        }
        if(dragExam != null && dragExam.testStemView != null){
            dragExam.testStemView.stopPlayer();
        }
        if(multipleMatchExam != null && multipleMatchExam.testStemView != null){
            multipleMatchExam.testStemView.stopPlayer();
            multipleMatchExam.stopAnswerSound();
        }

    }
    /**
     * Drops the helpers after closePlayers has stopped them; each switch, exit and submission
     * calls it before drawing or leaving.
     */
    public void resetExamNull(){
        if(takePhotoExam != null){
            takePhotoExam.testStemView = null;
            takePhotoExam = null;
        }
        if(selectExam != null){
            selectExam.testStemView = null;
            selectExam = null;
        }
        if(textFillExam != null){
            textFillExam.testStemView = null;
            textFillExam = null;
        }
        if(soundRhythmExam != null){
            soundRhythmExam.testStemView = null;
            soundRhythmExam = null;
        }
        if(rhythmRecordMp3Exam != null){
            rhythmRecordMp3Exam.testStemView = null;
            rhythmRecordMp3Exam = null;

        }
        if(recordVideoExam != null){
            recordVideoExam.testStemView = null;
            recordVideoExam = null;
        }
        if(multipleMatchExam != null){
            multipleMatchExam.testStemView = null;
            multipleMatchExam = null;
        }
        if(drawNotesExam != null){
            // The notes and drag helpers get nativeSetNotes called before they are dropped.
            drawNotesExam.nativeSetNotes();

            drawNotesExam.testStemView = null;
            drawNotesExam = null;

        }
        if(dragExam != null){
            dragExam.nativeSetNotes();

            dragExam.testStemView = null;
            dragExam = null;
        }

    }

    /**
     * 开启考试倒计时和服务器时间同步
     */
    private void startTestBGTimer(){
        Log.v("TestBG", "startTestBGTimer");
        // Each start resets the local clock to system time; the sync task corrects it against the
        // server.
        current = System.currentTimeMillis();
        countDowntimer = new Timer();
        synTimer = new Timer();
        //答题开始时间
        String startTime = ((StatusModel) Tools.selectExamTimeWithExamIdUserSignId(TestBGActivity.this,MyApplication.getInstance().getMyExam().getPaperId()+"",
                MyApplication.getInstance().getMyExam().getId()+"").get(0)).getStartTime();
        // The stored start time is the first row of the exam-time query, in epoch ms, so that row
        // must exist. A negative duration means the exam end time sets the limit; with no end
        // time, endTime equals the time already spent, so the first tick finds the time used up.
        if(MyApplication.getInstance().getMyExam().getExamMin() < 0){
            //考试时长小于0时以考试结束时间为准
            String examEndDateVal = MyApplication.getInstance().getMyExam().getExamEndDateVal();
            long currentTimeMillis = System.currentTimeMillis();
            endTime = (examEndDateVal != null ? DateTools.stringToLong(examEndDateVal,"yyyy-MM-dd HH:mm:ss") : currentTimeMillis) - Long.parseLong(startTime);
        }else{
            // Duration in minutes capped by the exam end: 90 minutes gives 5,400,000 ms, but with
            // a start at 10:00 and an end at 11:00 it drops to 3,600,000.
            endTime = Integer.parseInt(examTime)*60*1000;
            //不能超过考试结束时间
            if(MyApplication.getInstance().getMyExam().getExamEndDateVal() != null && !MyApplication.getInstance().getMyExam().getExamEndDateVal().equalsIgnoreCase("")){
                long examEndTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamEndDateVal(),"yyyy-MM-dd HH:mm:ss");
                if(Long.parseLong(startTime)+endTime > examEndTime){
                    endTime = examEndTime - Long.parseLong(startTime);
                }
            }
        }
        // Runs on the timer thread each second: it advances the clock, updates question locking,
        // and posts either the remaining time or time-up.
        countDownTask = new TimerTask() {
            @Override
            public void run() {
                long usedTime;
                synchronized (TestBGActivity.this){
                    current = current + 1000;
                    // Example: start 10:00:00.000 and current 10:30:00.000 give usedTime
                    // 1,800,000; with endTime 5,400,000 the handler shows 3,600,000 ms left.
                    usedTime = current - Long.parseLong(startTime);
                }
                // testNum is briefly -1 while toNumberTest switches to question 0, so the tick
                // skips that state.
                if(testNum < 0){
                    return;
                }
                Exam examItem = examList.get(testNum);
                //有显示时间段的题，到时间解锁或锁住
                if(examItem.getQuestionListModel().getShowStartSec()>0 && examItem.getQuestionListModel().getShowEndSec()>0){
                    // Rebuilds the window from the exam start time in the same way initQuestion
                    // does, so both agree on when the question opens.
                    long examStartDateVal = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(),"yyyy-MM-dd HH:mm:ss");
                    long showStartDateVal = examItem.getQuestionListModel().getShowStartSec()*1000 + examStartDateVal;
                    long showEndDateVal = examStartDateVal + examItem.getQuestionListModel().getShowEndSec()*1000;
                    long now;
                    if(current <= 0){
                        now = System.currentTimeMillis();
                    }else{
                        now = current;
                    }
                    if(titleContent != null){
                        // A placeholder tagged "VISIBLE" means the question is locked: it is
                        // unlocked once now is inside the window; with no placeholder, it is
                        // locked once now is outside. Both rebuild on the main thread through
                        // toNumberTest(testNum, true).
                        View tagView = titleContent.findViewWithTag("VISIBLE");
                        System.out.println("----tag is "+tagView);
                        if(tagView != null){
                            if(now >= showStartDateVal && now <= showEndDateVal){
                                System.out.println("----------解锁");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toNumberTest(testNum, true);
                                    }
                                });
                            }
                        }else if(now < showStartDateVal || now > showEndDateVal){
                            System.out.println("----------锁住");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toNumberTest(testNum, true);
                                }
                            });
                        }
                    }
                }
                // Under the limit the remaining time is shown; at or over it, time-up is posted on
                // every tick until the timers are closed.
                if(usedTime < endTime){
                    leftTime = endTime - usedTime;
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }else if(usedTime >= endTime){
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        };
        // Starts at once and repeats every 1000 ms; the clock gains a fixed 1000 per tick, and
        // sync corrects any drift.
        countDowntimer.schedule(countDownTask, 0, 1000);
        //和服务器同步时间
        synTask = new TimerTask() {
            @Override
            public void run() {
                getNowTime();
            }
        };
        // Server time is fetched at once and then every URLUtils.SYNPERIOD ms.
        synTimer.schedule(synTask, 0, URLUtils.SYNPERIOD);
    }

    /**
     * Stops everything, then copies the saved answers into the exam's question objects and submits
     * them; each retry from the error dialog runs this again.
     */
    public void sortData(){
        closeTimers();
        //关闭播放器
        closePlayers();
        resetExamNull();
        if(answerContent != null){
            answerContent.removeAllViewsInLayout();
        }
        if(titleContent != null){
            titleContent.removeAllViewsInLayout();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleContent.setLayoutParams(params);
        }
        if(buttonContent != null){
            buttonContent.removeAllViewsInLayout();
        }
        if(matchAnswerContent != null){
            matchAnswerContent.removeAllViews();
            matchAnswerContent.setVisibility(View.GONE);
        }
        //把保存的答案填到题目上
        ArrayList<StatusModel> answers = Tools.selectWithExamId(this,MyApplication.getInstance().getMyExam().getExamModel().getbId()+"",MyApplication.getInstance().getMyExam().getId()+"");

        // The empty list is replaced by the exam's own list on the next line, so setAnswers below
        // changes the shared Exam objects.
        ArrayList<Exam> finalNewExamList = new ArrayList<>();

        finalNewExamList = MyApplication.getInstance().getMyExam().getNewExam().getExams();

        for (int i = 0; i < finalNewExamList.size(); i++) {
            for (int j = 0; j < answers.size(); j++) {
                // An answer row matches a question by question id and bId, ignoring case; the
                // first match wins, and a question without a row keeps its earlier answer value.
                if(finalNewExamList.get(i).getQuestionId().equalsIgnoreCase(answers.get(j).getQuestionId())&&finalNewExamList.get(i).getbId().equalsIgnoreCase(answers.get(j).getbId())){
                    //已经回答的数据
                    finalNewExamList.get(i).setAnswers(answers.get(j).getAnswers());
                    break;
                }

            }
        }
        for (int i = 0; i < finalNewExamList.size(); i++) {
            System.out.println("---------------------exams size is "+finalNewExamList.get(i).getAnswers());
        }
        // Sends the merged list; submitData builds the request from it.
        submitData(finalNewExamList);
    }

    /**
     * Builds one map per question with four base fields and one answer field chosen by type code,
     * wraps the list with the paper's details, encrypts it and posts it; the result opens the
     * finished page or a retry dialog.
     */
    public void submitData(ArrayList<Exam> finalNewExamList) {
        //记录答题的日志
        WebSocketService.sendMessage(WebSocketService.SUBMIT, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper", null,-1);
        //答题开始时间
        ArrayList<StatusModel> answers = Tools.selectExamTimeWithExamIdUserSignId(TestBGActivity.this,MyApplication.getInstance().getMyExam().getExamModel().getbId()+"", MyApplication.getInstance().getMyExam().getId()+"");

        // The start time comes from the same stored row as the countdown, formatted as yyyy-MM-dd
        // HH:mm:ss.
        String startDateVal = DateTools.longToString(Long.parseLong(answers.get(0).getStartTime()),"yyyy-MM-dd HH:mm:ss");

        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String env = URLUtils.ENV;
        String timestamp = System.currentTimeMillis()+"";
        String signature = Tools.getSignature(this,timestamp);

        // The per-call key is built the same way as in getNowTime, so each retry gets a new
        // timestamp, signature and key.
        String key = EncryptUtils.md5( Tools.getLoginUser(this).getToken()+timestamp).substring(0, 16);
        //创建网络请求接口
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)//配置服务器
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();// 创建 retrofit 对象

        PostRequest_Interface request_interface = retrofit.create(PostRequest_Interface.class);//实例化一个对象用于网络请求
        List<Map<String, Object>> jsonDataList = new ArrayList<>();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The end time is formatted in GMT+08 whatever the device time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String endDateVal = format.format(new Date());

        for(int i=0;i<finalNewExamList.size();i++){
            Exam getNewExamItem = finalNewExamList.get(i);
            Map<String, Object> parsMap2 = new HashMap<>();
            parsMap2.put("paperQuestionId", getNewExamItem.getbId());
            parsMap2.put("questionId", getNewExamItem.getQuestionId());
            parsMap2.put("questionVer", getNewExamItem.getQuestionListModel().getQuestionVer());
            parsMap2.put("questionType", getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode());
            if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10") ||getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12") || getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11") ){

                // Choice answers go as given, with the comma-separated ids kept for multiple
                // choice.
                parsMap2.put("selectIds", getNewExamItem.getAnswers());
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")){
                parsMap2.put("writeImgUrl", getNewExamItem.getAnswers());
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")){

                //唱歌答案地址
                parsMap2.put("singAudioUrl", getNewExamItem.getAnswers());
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")){

                //录制视频答题地址
                parsMap2.put("textVideoUrl", getNewExamItem.getAnswers());
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")){
                if(getNewExamItem.getAnswers() != null && !getNewExamItem.getAnswers().trim().equalsIgnoreCase("") && !getNewExamItem.getAnswers().trim().isEmpty()){
                    // Blanks are separated by "#@#"; if the answer is only separators and spaces,
                    // as in "#@# #@#", an empty value is sent.
                    if(getNewExamItem.getAnswers().replace("#@#"," ").trim().isEmpty()){
                        parsMap2.put("fillBlankVal", "");
                    }else{
                        //填空答案
                        parsMap2.put("fillBlankVal", getNewExamItem.getAnswers());
                    }
                }else{
                    parsMap2.put("fillBlankVal", "");
                }

            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")){

                //按拍子题答案：相对第一拍的时间差(ms)
                String beatAnswers = getNewExamItem.getAnswers();
                // Beat answers are comma-separated times, sent as offsets from the first one, with
                // zero offsets dropped.
                if(beatAnswers != null && !beatAnswers.trim().equalsIgnoreCase("") && !beatAnswers.trim().isEmpty()){

                    String[] strs = beatAnswers.split(",");
                    //获取第一位的时间
                    Long start = 0L;

                    // Example "1000,1500,2300": start 1000, so 0 is dropped and the result is
                    // "500,1300,". A single value "1000" keeps start 0 and gives "1000,".
                    if(strs.length>1){
                        start = Long.parseLong(""+strs[0]);
                    }
                    String result = "";
                    for(int j = 0; j < strs.length; j++) {
                        long eq =Long.parseLong(""+strs[j]);
                        // Times earlier than the first are skipped, so "1000,900" gives "" and no
                        // negative offsets are sent.
                        if(eq >= start){
                            eq = eq - start;
                            if(eq != 0){
                                result = result+eq + ",";
                            }
                        }
                    }

                    parsMap2.put("rhythmBeatVal", result);
                }else{
                    parsMap2.put("rhythmBeatVal", beatAnswers);
                }
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")){
                //按拍子题 吟唱
                parsMap2.put("rhythmSingAudioUrl", getNewExamItem.getAnswers());

            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")){
                parsMap2.put("drawImgUrl", getNewExamItem.getAnswers());
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")){
                if(getNewExamItem.getAnswers() != null && !getNewExamItem.getAnswers().trim().equalsIgnoreCase("") && !getNewExamItem.getAnswers().trim().isEmpty()){
                    System.out.println("------------exam.getAnswers() is "+getNewExamItem.getAnswers());
                    //按selectId合并连线答案
                    Gson gsonResult = new Gson();
                    // Gson reads the stored JSON array into maps whose numbers are Doubles, so
                    // selectId is cast from Double.
                    List<Map<String, Object>> answerList = gsonResult.fromJson(getNewExamItem.getAnswers(), ArrayList.class);
                    System.out.println("------------answerList is "+ answerList.size());
                    List<Map<String, Object>> jsonAnswerList = new ArrayList<>();
                    for (int j = 0; j < answerList.size(); j++) {
                        int selectId = 0;
                        String answerId = "";
                        Map<String, Object> mapz = (Map<String, Object>)answerList.get(j);
                        int selectId1 = Double.valueOf((Double) mapz.get("selectId")).intValue();
                        // answerId is parsed from its text form so both a number and a string
                        // work: 4.0 becomes "4.0", then 4.
                        int answerId1 = Double.valueOf(Double.parseDouble(""+mapz.get("answerId"))).intValue();
                        selectId = selectId1;
                        answerId = answerId1 + "";
                        int m = j+1;
                        // Later entries with the same selectId are merged into this one and
                        // removed; k-- re-checks the entry that moves into index k. Example
                        // [{1,4},{2,5},{1,6}] becomes {1,"4,6"} and {2,"5"}.
                        for(int k = m; k < answerList.size(); k++) {
                            Map<String, Object> mapx = (Map<String, Object>)answerList.get(k);
                            int selectId11 = Double.valueOf((Double) mapx.get("selectId")).intValue();
                            int answerId11 = Double.valueOf(Double.parseDouble(""+mapx.get("answerId"))).intValue();
                            if(selectId1 == selectId11){
                                answerId = answerId+","+answerId11;
                                //delete current value k
                                answerList.remove(k);
                                k--;
                            }
                        }

                        Map<String, Object> dataMap = new HashMap<>();

                        dataMap.put("selectId", selectId);

                        dataMap.put("answerIds", answerId);
                        jsonAnswerList.add(dataMap);

                        System.out.println("-------selectId is "+ selectId +" answerId is" + answerId);
                    }
                    Map<String, Object> left = new HashMap<>();

                    // The merged pairs are sent as a JSON string under "left".
                    left.put("left", jsonAnswerList);
                    Gson gson = new Gson();
                    String jsonAnswer = gson.toJson(left);
                    System.out.println("-------------jsonAnswer is "+ jsonAnswer);
                    //连线题答案
                    parsMap2.put("connectVal", jsonAnswer);
                }else{
                    parsMap2.put("connectVal", getNewExamItem.getAnswers());
                }



            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")){
                //朗诵答案
                parsMap2.put("declaimUrl", getNewExamItem.getAnswers());
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")){
                parsMap2.put("answer", getNewExamItem.getAnswers());

            }  else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")){
                parsMap2.put("beatVal", getNewExamItem.getAnswers());
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")){
                //网页答题
                if(getNewExamItem.getAnswers() != null && !getNewExamItem.getAnswers().trim().equalsIgnoreCase("") && !getNewExamItem.getAnswers().trim().isEmpty()){
                    // A web answer is "image@@@code@@@page"; it needs all three parts, and a
                    // literal "null" part is sent as an empty string.
                    String[] strs = getNewExamItem.getAnswers().split("@@@");

                    parsMap2.put("guideImgUrl", strs[0].equalsIgnoreCase("null")?"":strs[0]);

                    parsMap2.put("guideCode", strs[1].equalsIgnoreCase("null")?"":strs[1]);

                    parsMap2.put("guidePage", strs[2].equalsIgnoreCase("null")?"":strs[2]);

                }else{
                    parsMap2.put("guideImgUrl", "");
                    parsMap2.put("guideCode", "");
                    parsMap2.put("guidePage", "");
                }
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")){

                //调查问卷题：selectId + remark
                List<Map<String, Object>> surevyList = new ArrayList<>();

                if(getNewExamItem.getAnswers() != null && !getNewExamItem.getAnswers().trim().equalsIgnoreCase("") && !getNewExamItem.getAnswers().trim().isEmpty()){
                    // Multiple selections contain "##@@##"; trimArray handles the empty entries
                    // that splitting can produce.
                    if(getNewExamItem.getAnswers().contains("##@@##")){
                        //多选
                        String[] arr = getNewExamItem.getAnswers().split("##@@##");
                        //处理一下空数组
                        arr = Tools.trimArray(arr);

                        for (int l = 0; l < arr.length; l++){
                            System.out.println("----------arr k is "+arr[l]);
                            //selectId#@#remark
                            String[] selectIdAndRemark = arr[l].split("#@#");
                            // Example "7#@#note##@@##9" gives [{selectId "7", remark "note"},
                            // {selectId "9", remark ""}]; the ids stay strings here.
                            Map<String, Object> data = new HashMap<>();
                            data.put("selectId", selectIdAndRemark[0]);

                            if(selectIdAndRemark.length>1){
                                data.put("remark", selectIdAndRemark[1]);
                            }else{
                                data.put("remark", "");
                            }
                            surevyList.add(data);
                        }

                    }else{
                        //单选
                        //selectId#@#remark
                        String[] selectIdAndRemark = getNewExamItem.getAnswers().split("#@#");
                        //处理一下空数组
                        selectIdAndRemark = Tools.trimArray(selectIdAndRemark);
                        // A single selection without the separator becomes one entry, with the
                        // remark empty when missing.
                        Map<String, Object> data = new HashMap<>();
                        data.put("selectId", selectIdAndRemark[0]);

                        if(selectIdAndRemark.length>1){
                            data.put("remark", selectIdAndRemark[1]);
                        }else{
                            data.put("remark", "");
                        }
                        surevyList.add(data);
                    }

                    parsMap2.put("surveyVal", surevyList);

                }else{

                    // With no answer, the survey field is an empty string rather than an empty
                    // list.
                    parsMap2.put("surveyVal", "");
                }
            }else if(getNewExamItem.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")){
                //拖拽题
                parsMap2.put("dragVal", getNewExamItem.getAnswers());
            }
            // Every question is added, answered or not; an unknown code sends only the four base
            // fields.
            jsonDataList.add(parsMap2);
        }

        System.out.println("list size is"+finalNewExamList.size());

        Gson gsonTable = new Gson();
        // The question list is serialized to a JSON string and placed as a string inside the outer
        // JSON.
        String jsonDataParams = gsonTable.toJson(jsonDataList);
        System.out.println("--------------------jsonData is "+ jsonDataParams);

        Map<String, Object> parsMap = new HashMap<>();

        parsMap.put("jsonData", jsonDataParams);

        parsMap.put("paperType", "USER_SIGN");

        parsMap.put("userSignId", MyApplication.getInstance().getMyExam().getId());

        parsMap.put("examStatus", null);

        parsMap.put("paperId", MyApplication.getInstance().getMyExam().getExamModel().getbId());

        parsMap.put("endDateVal", endDateVal);

        parsMap.put("paperVer", MyApplication.getInstance().getMyExam().getExamModel().getPaperVer());

        parsMap.put("startDateVal", startDateVal);

        parsMap.put("uid", Tools.getLoginUser(this).getId());

        // Built from the start time, paper bId, exam id and user id, so every retry of the same
        // sitting sends the same value.
        parsMap.put("userPaperUuid", answers.get(0).getStartTime()+MyApplication.getInstance().getMyExam().getExamModel().getbId()+MyApplication.getInstance().getMyExam().getId()+Tools.getLoginUser(this).getId());

        String jsonData = gsonTable.toJson(parsMap);//将map转成字符串
        System.out.println("------------------jsonData is "+ jsonData);
        // The whole outer JSON is AES-encrypted with the per-call key before sending.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonData,key));
        Call<SaveUserPaperResult> call = request_interface.saveUserPaper(Tools.getLoginUser(this).getToken(),URLUtils.APP_NAME,URLUtils.AccessKeyId,env,
                Tools.getVersionName(this),timestamp,signature,body);

        call.enqueue(new Callback<SaveUserPaperResult>() {
            @Override
            public void onResponse(Call<SaveUserPaperResult> call, Response<SaveUserPaperResult> response) {
                // The loading dialog is closed first in every outcome.
                LoadDialogUtils.closeDialog(mDialog);
                if(response.body() != null){

                    // Only code 0 opens the finished page, and this activity is not finished
                    // there. A null body closes the loading dialog and offers a retry.
                    if(Integer.parseInt(response.body().getCode()) == 0){
                        //记录答题的日志
                        WebSocketService.sendMessage(WebSocketService.SUBMIT_SUCCESS, "TestBGActivity /api/app/paper/saveUserPaper success To NewExamFinishedActivity"+response.body().getCode(), null,-1);
                        // A code of "0" opens the finished page.
                        Intent intent = new Intent(TestBGActivity.this, NewExamFinishedActivity.class);
                        startActivity(intent);
                    }else{
                        //记录答题的日志
                        WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "TestBGActivity /api/app/paper/saveUserPaper error"+response.body().getCode(), null,-1);
                        Tools.resultErrorMessage(response,TestBGActivity.this);
                        // A non-zero code shows the server's error and then the retry dialog.
                        showSubmitErrorDialog("网络错误，请重试");
                    }
                }else{
                    showSubmitErrorDialog("网络错误，请重试");
                }
            }

            @Override
            public void onFailure(Call<SaveUserPaperResult> call, Throwable t) {
                //记录答题的日志
                WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "TestBGActivity /api/app/paper/saveUserPaper onFailure "+t, null,-1);
                // A network failure also ends at the retry dialog, after the connection-failure
                // notice.
                LoadDialogUtils.closeDialog(mDialog);
                //网络请求失败
                Tools.connectFailure(TestBGActivity.this);
                showSubmitErrorDialog("网络错误，请重试");
            }
        });
    }

    /**
     * Retry dialog that cannot be cancelled, so the only way forward is to submit again.
     */
    public void showSubmitErrorDialog(String title){
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog alertDialog = new AlertDialog.Builder(TestBGActivity.this).setView(dialogLayout).create();
        alertDialog.setCancelable(false);
        ImageView dialogImage = (ImageView) dialogLayout.findViewById(R.id.dialog_image);
        dialogImage.setImageDrawable(Tools.getThemeDrawable(TestBGActivity.this, R.attr.downloadDialogImage));
        TextView title_text = (TextView) dialogLayout.findViewById(R.id.alert_Title_text);
        title_text.setText(""+title);

        TextView btn_yes = (TextView) dialogLayout.findViewById(R.id.btn_agree_high_opion);
        btn_yes.setText("重试");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs the whole of sortData again, re-reading saved answers and building a
                // new request.
                alertDialog.dismiss();
                //排序整理数据，然后自动提交
                sortData();
            }
        });

        alertDialog.show();
        alertDialog.getWindow().setLayout(Tools.getDisplayMetrics(TestBGActivity.this).widthPixels/7*6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Tears down the exam screen and opens the confirmation page with request code 9999; the
     * timers stay off until onStart runs when this activity is shown again.
     */
    private void toSubmitView() {
        closeTimers();
        closePlayers();
        resetExamNull();
        answerContent.removeAllViewsInLayout();
        titleContent.removeAllViewsInLayout();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(  RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleContent.setLayoutParams(params);
        buttonContent.removeAllViewsInLayout();
        if(matchAnswerContent != null){
            matchAnswerContent.removeAllViews();
            matchAnswerContent.setVisibility(View.GONE);
        }
        //记录答题的日志
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity To NewExamActivityNoSlideSubmit", null,-1);
        // On return with request 9999, onActivityResult calls initQuestion, which draws testNum
        // again, the last index when reached through the finish path.
        startActivityForResult(new Intent(TestBGActivity.this, NewExamNoSlideSubmitActivity.class),9999);
    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are tried in order and the first match wins; request codes and result codes are
        // mixed, so result 2000 or 3000 is handled whatever request produced it.
        super.onActivityResult(requestCode, resultCode, data);
        //记录答题的日志
        WebSocketService.sendMessage(WebSocketService.ANSWER_QUESTION, "TestBGActivity onActivityResult requestCode "+requestCode+" resultCode "+resultCode +" data "+data, null,-1);
        if(requestCode == 1001 && data != null){
            if(takePhotoExam != null){
                // A photo result is passed on only while a photo question is on screen.
                String imagePath = data.getStringExtra("imagePath");
                takePhotoExam.setResult(TestBGActivity.this,imagePath);
            }

        }else if(requestCode == 66 && resultCode == RESULT_OK && null != data) {
            Uri selectedVideo = data.getData();
            String[] filePathColumn = { MediaStore.Video.Media.DATA };

            // Reads the file path of the picked video from the media store's DATA column, then
            // posts message 3 so the handler copies it.
            Cursor cursor = getContentResolver()
                    .query(selectedVideo, filePathColumn, null, null,null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            VIDEOPATH = cursor.getString(columnIndex);
            cursor.close();
            System.out.println("VIDEOPATH is "+VIDEOPATH);
            Message msg = new Message();
            msg.what = 3;
            handler.sendMessage(msg);

        }else if(resultCode == 2000){
            System.out.println("------------------------回来了");
            // The live screen finished: a detached next button tagged with the live question is
            // built, the fixed marker answer is saved, and submit advances through the usual guard
            // and audio check.
            View buttonsLayout = LayoutInflater.from(TestBGActivity.this).inflate(R.layout.view_test_previos_btn_two, null);

            AppCompatTextView nextQuestionButton = (AppCompatTextView) buttonsLayout.findViewById(R.id.test_button);
            nextQuestionButton.setText("下一题");
            nextQuestionButton.setTag(liveExam);
            saveAnswers(TestBGActivity.this,MyApplication.getInstance().getMyExam().getPaperId(),liveExam,"succses");
            submit(nextQuestionButton);
        }else if(resultCode == 3000){
            // Result 3000 takes the same finish path as time-up.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //SkipAnswerSheet 是否跳过答题页面       1跳过    0不跳过
                    if(MyApplication.getInstance().getMyExam().getSkipAnswerSheet()!= null){
                        if(MyApplication.getInstance().getMyExam().getSkipAnswerSheet().equalsIgnoreCase("1")){
                            //排序整理数据，然后自动提交
                            sortData();
                        }else{
                            //跳转到确认提交页面
                            toSubmitView();
                        }
                    }else{
                        //跳转到确认提交页面
                        toSubmitView();
                    }

                }
            });
        }else if(requestCode == 9090){
            System.out.println("------- 9090");
            // Returning from request 9090 refreshes the record-video question, if it is on screen.
            if(recordVideoExam != null){
                recordVideoExam.setVideoWhenRecordStop();
            }

        }else if(requestCode == 9999){
            // Back from the confirmation page without submitting: the question is drawn again in
            // the cleared containers.
            initQuestion();
        }
    }
    private void choiceVideo() {
        // Opens the gallery's video picker; its result comes back as request 66.
        Intent albumIntent= new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        //启动.
        startActivityForResult(albumIntent, 66);
    }

    //阻止back键
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both key-down and key-up of Back are consumed, so the system Back key never leaves the
        // exam; the header exit button is the only exit.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void webViewToNextCallback(View surebutton) {
        // submit touches views, so the call from the web question is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submit(surebutton);
            }
        });

    }

    @Override
    public void webViewToPrevCallback(View surebutton) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toPrevTest();
            }
        });

    }

    /**
     * These forwarders act only while a photo question is on screen; the boolean tells the caller
     * whether a photo helper was there.
     */
    public void closeTestWaitDialog(){
        if(takePhotoExam != null){
            takePhotoExam.closeWaitDialog();
        }
    }

    public boolean closeTakePhotoDelete(String url, String key){
        if(takePhotoExam != null){
            takePhotoExam.closeTakePhotoDelete(url,key);
            return true;
        }
        return false;
    }
    public boolean openTakePhotoDelete(String url, String key){
        if(takePhotoExam != null){
            takePhotoExam.openTakePhotoDelete(url,key);
            return true;
        }
        return false;
    }




    /**
     * Passes the video size strings to the record helper so it can update its answer count.
     */
    public void getRecordCount(String width, String height) {
        if(recordVideoExam != null){
            recordVideoExam.updateAnswerCount(width,height);
        }

    }

    public void showSocketPaperErrorDialog(String title){
        // Shown only for a photo question; confirming deletes all its images and reopens the photo
        // answer with no view.
        if(takePhotoExam != null){
            View dialogLayout = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
            final AlertDialog alertDialog = new AlertDialog.Builder(TestBGActivity.this).setView(dialogLayout).create();
            alertDialog.setCancelable(false);
            ImageView dialogImage = (ImageView) dialogLayout.findViewById(R.id.dialog_image);
            dialogImage.setImageDrawable(Tools.getThemeDrawable(TestBGActivity.this, R.attr.downloadDialogImage));
            TextView title_text = (TextView) dialogLayout.findViewById(R.id.alert_Title_text);
            title_text.setText(""+title);

            TextView btn_yes = (TextView) dialogLayout.findViewById(R.id.btn_agree_high_opion);
            btn_yes.setText("我已知晓");
            btn_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhotoExam.deleteAllImage();
                    alertDialog.dismiss();
                    takePhotoExam.picAnswerClicked(null);
                }
            });

            alertDialog.show();
            alertDialog.getWindow().setLayout(Tools.getDisplayMetrics(TestBGActivity.this).widthPixels/7*6, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    public void showSocketPaperGoodDialog(String title){
        // Confirming advances with toNumberTest directly, which does not use the one-second guard
        // or the audio check.
        if(takePhotoExam != null){
            View dialogLayout = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
            final AlertDialog alertDialog = new AlertDialog.Builder(TestBGActivity.this).setView(dialogLayout).create();
            alertDialog.setCancelable(false);
            ImageView dialogImage = (ImageView) dialogLayout.findViewById(R.id.dialog_image);
            dialogImage.setImageDrawable(Tools.getThemeDrawable(TestBGActivity.this, R.attr.downloadDialogImage));

            TextView title_text = (TextView) dialogLayout.findViewById(R.id.alert_Title_text);
            title_text.setText(""+title);

            TextView btn_yes = (TextView) dialogLayout.findViewById(R.id.btn_agree_high_opion);
            btn_yes.setText("我已知晓");
            btn_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    toNumberTest(testNum+1);
                }
            });

            alertDialog.show();
            alertDialog.getWindow().setLayout(Tools.getDisplayMetrics(TestBGActivity.this).widthPixels/7*6, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void hideKeyboard(IBinder token) {
        // Does nothing when the window token is null.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * These engine callbacks are required by the interface and do nothing.
     */
    @Override
    public void onAudioMixingStateChanged(int state, int errorCode) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {

    }

    @Override
    public void onLastmileQuality(int quality) {

    }
    //new exam select question callback
    @Override
    public void onQuestionSelectCallback(int questionNum) {
        // A list choice is held back only by stem audio; the one-second switch guard does not
        // apply here.
        if(checkPlayersPlaying()){
            toNumberTest(questionNum);
        }else{
            Tools.showToast(TestBGActivity.this,"音频播放完成后才可切换题目");
        }
    }

    @Override
    public void onClick(FloatRootView mFloatRoovView) {
        // Opens the exam's customer service page in a web screen, only once stem audio has
        // finished.
        if(checkPlayersPlaying()){
            Intent intent = new Intent();
            intent.setClass(TestBGActivity.this, MainWebActivity.class);
            intent.putExtra("hide",false);
            intent.putExtra("title","客服咨询");
            intent.putExtra("toHome",false );
            intent.putExtra("url", MyApplication.getInstance().getMyExam().getCustomerServiceTarget());
            startActivity(intent);
        }else{
            Tools.showToast(TestBGActivity.this,"音频播放完成后才可客服咨询");
        }
    }

    /**
     * A good photo check shows a dialog whose confirm advances to the next question.
     */
    @Override
    public void onGoodCallback(String title) {
        showSocketPaperGoodDialog(title);
    }

    @Override
    public void onErrorCallback(String title) {
        showSocketPaperErrorDialog(title);
    }

    /**
     * Without a dialog, a good photo check advances at once.
     */
    @Override
    public void onGoodCallbackWithoutMQTT() {
        toNumberTest(testNum+1);
    }

    @Override
    public void onErrorCallbackWithoutMQTT() {
        // Without a dialog, a failed photo check deletes the images and reopens the photo answer
        // straight away.
        takePhotoExam.deleteAllImage();
        takePhotoExam.picAnswerClicked(null);
    }
}
