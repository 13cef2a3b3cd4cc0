package com.aldetia.artplatform.ui.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.Steps;
import com.aldetia.artplatform.ui.test.rtc.BoardcastModel;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.Mp4Encoder.AVMediaMuxer;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunCredentials;
import com.aldetia.artplatform.ui.utils.YouxunKeyStore;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live exam room screen: battery status, camera snapshot and verification handling,
 * exam question display and local video recording.
 */
public class LiveActivity<Int> extends RtcBaseActivity
        implements Thread.UncaughtExceptionHandler, MediaDataAudioObserver, MediaDataVideoObserver,LiveFinishCallback{
    private static final String TAG = LiveActivity.class.getSimpleName();

    private MediaDataObserverPlugin mediaDataObserverPlugin;

    private RelativeLayout bottom_container;
    long showStart;
    long showEnd;
    private Timer cameraTimer;
    private int cameraStart;
    private int countDown = 3;
    private Exam liveExam;

    private boolean isfront = false;
    private int step;
    private ArrayList configList;
    private BatteryReceiver batteryReceiver;

    private MySignUpListResult.Data.PaperName myExam;
    private boolean youxunKeyWarningShown;

    private Bitmap bimage;
    private String lastFilePath;
    private boolean backFromBackground = false;
    private boolean isExit = false;
    private boolean isLandscape = false;
    boolean isBadNetworkRecord = false;
    boolean isAllTimeRecord = false;
    String app_type = "";
    private boolean isOpen = false;

    /**
     * Returns null when YouxunKeyStore rejects the exam with IllegalArgumentException. The toast
     * is shown at most once per activity instance, however often this is called.
     */
    private YouxunCredentials credentialsForRequest() {
        try {
            return YouxunKeyStore.forExam(myExam);
        } catch (IllegalArgumentException e) {
            if (!youxunKeyWarningShown) {
                youxunKeyWarningShown = true;
                Tools.showToast(this, "考试授权信息缺失或无效，请返回报名列表刷新后重试");
            }
            return null;
        }
    }

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // This is a percentage of the reported scale, e.g. level 90 with scale 200 gives
                // 45.0. A missing level reads as 0.
                battery = level * 100.0f / scale;
                int status = intent.getIntExtra("status", 1);
                // Status 2 and 5 are BatteryManager's charging and full values, so a full battery
                // still on the charger counts as charging. The default 1 (unknown) counts as not
                // charging.
                boolean isCharging = status == 2 || status == 5;
                if (isCharging) {
                    //充电中
                    battery_charging = 1;
                } else {
                    //未充电
                    battery_charging = 0;
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this window, and only when
        // URLUtils.ISCHEAT is set.
        if(URLUtils.ISCHEAT){
            // 添加防截屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        System.out.println("-----------------------进来几遍");
        setContentView(R.layout.activity_live_room);
        Intent intent = getIntent();
        myExam = (MySignUpListResult.Data.PaperName) intent.getSerializableExtra("examInfo");
        // The exam is remembered before the credential check, so the key store already holds it
        // when the check runs.
        YouxunKeyStore.remember(myExam);
        // 授权信息缺失或无效时直接结束页面
        if (credentialsForRequest() == null) {
            super.finish();
            return;
        }
        liveExam = (Exam) intent.getSerializableExtra("liveExam");
        // The "liveExam" extra must be present, because it is dereferenced right away.
        System.out.println("UserDataCenter.getInstance().getPersonData() is " + liveExam.getQuestionListModel().getbId());


        getVerifyConfig();
        initUI();
        initData();

        listenerPhoneState();
        initNetworkInfoLis();

        lastFilePath = originPath;

        System.out.println("UserDataCenter.getInstance().getExamData().getVideoWidth() is " +UserDataCenter.getInstance().getExamData().getVideoWidth());
        System.out.println("UserDataCenter.getInstance().getExamData().getVideoHeight() is " +UserDataCenter.getInstance().getExamData().getVideoHeight());
        // A landscape layout is used only when the exam video is strictly wider than it is tall.
        // Equal sides fall to portrait.
        if(UserDataCenter.getInstance().getExamData().getVideoWidth() > UserDataCenter.getInstance().getExamData().getVideoHeight()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //设备横屏
            RelativeLayout header = findViewById(R.id.live_title_layout);
            ViewGroup.LayoutParams headerparams = header.getLayoutParams();
            headerparams.height = dip2px(this,65);
            header.setLayoutParams(headerparams);

            RelativeLayout bottomcontainer = findViewById(R.id.bottom_container);
            ViewGroup.LayoutParams bottomcontainerparams = bottomcontainer.getLayoutParams();
            bottomcontainerparams.height = dip2px(this,30);
            bottomcontainer.setLayoutParams(bottomcontainerparams);

            RelativeLayout message_list = findViewById(R.id.boardcast_list_bg);
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams)message_list.getLayoutParams();
            listParams.setMargins(dip2px(this,40), dip2px(this,30), dip2px(this,40), dip2px(this,30));
            message_list.setLayoutParams(listParams);

            isLandscape = true;
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            RelativeLayout message_list = findViewById(R.id.boardcast_list_bg);
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams)message_list.getLayoutParams();
            listParams.setMargins(dip2px(this,40), dip2px(this,90), dip2px(this,40), dip2px(this,90));
            message_list.setLayoutParams(listParams);

            isLandscape = false;
            //设备竖屏
        }

        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered, not only on the next change.
        registerReceiver(batteryReceiver, filter);
        deviceInfoReq();

        System.out.println("-----------myExam.getLiveInfo().getRecordType() is " + myExam.getLiveInfo().getRecordType());
        System.out.println("-----------myExam.getLiveInfo().getRecordType() is " +myExam.getLiveInfo().getLocalAllRecord());
        // Local recording applies only to app type "yangmei" with record type 1 or 2.
        // Local-all-record 1 records continuously in segments. Any other value only marks that
        // recording is for bad network.
        if(app_type.equalsIgnoreCase("yangmei") && (myExam.getLiveInfo().getRecordType() == 1 || myExam.getLiveInfo().getRecordType() == 2)){
            if(myExam.getLiveInfo().getLocalAllRecord() == 1){
                isAllTimeRecord = true;
                isBadNetworkRecord = false;
                startVideoRecord();
                startRecordDurationTimer();
            }else {
                isBadNetworkRecord = true;
                isAllTimeRecord = false;
            }
        }
    }

    private Handler localRecordHandler;
    private Timer localRecordTimer;

    // 每 15 分钟停止一次录制，由回调重新开始新的录制文件
    private void startRecordDurationTimer(){
        System.out.println("-----------------startRecordDurationTimer 启动了");
        localRecordTimer = new Timer();
        TimerTask recordTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the stop is passed to the handler
                // rather than called here.
                Message message = new Message();
                message.what = 1;
                localRecordHandler.sendMessage(message);
            }
        };

        // The handler is created before schedule() below, so the task never sees it null. Its
        // no-argument constructor binds it to the looper of the thread calling this, the main
        // thread when called from onCreate.
        localRecordHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    stopVideoRecord();
                }
                super.handleMessage(msg);
            }
        };

        localRecordTimer.schedule(recordTask,900000,900000);
    }

    private AVMediaMuxer mediaMuxer;

    private void startVideoRecord() {
        // A new file is created only when no muxer exists. Each file name carries person id, exam
        // id and a millisecond timestamp, so every segment gets its own file.
        if (mediaMuxer == null) {
            String filePath = URLUtils.SAVEPATH + "/youyi_" + UserDataCenter.getInstance().getPersonData().getId() + "_" + UserDataCenter.getInstance().getExamData().getId() + "_" + System.currentTimeMillis() + ".mp4";
            // Only the bare file name is stored, e.g. "/x/youyi_7_9_123.mp4" gives
            // "youyi_7_9_123.mp4".
            MyApplication.getInstance().setNowWriteFileName(filePath.substring(filePath.lastIndexOf("/")+1));
            mediaMuxer = AVMediaMuxer.newInstance();
            mediaMuxer.initMediaMuxer(filePath);
            Log.d(TAG, "========= 创建混合器,保存至:" + filePath);
        }

        mediaMuxer.initAudioEncoder(sampleRate, 32, channels);

        // The release callback must be set before encoding starts, or a segment's release would
        // not restart recording.
        setListener();
        // For portrait exam video the width and height arguments are swapped, so the encoded frame
        // matches the portrait screen.
        if(UserDataCenter.getInstance().getExamData().getVideoWidth() > UserDataCenter.getInstance().getExamData().getVideoHeight()){
            mediaMuxer.initVideoEncoder(videoWidth, videoHeight, fps);
        }else {
            mediaMuxer.initVideoEncoder(videoHeight, videoWidth, fps);
        }

        mediaMuxer.startEncoder();
    }

    private void stopVideoRecord() {
        // This does nothing when no muxer exists or it is not recording, so a timer tick between
        // segments is harmless.
        if (mediaMuxer != null && mediaMuxer.isRecording) {
            mediaMuxer.stopEncoder();
        }
    }

    private void setListener() {
        mediaMuxer.setCallback(new AVMediaMuxer.Callback() {
            @Override
            public void mediaMuxerReleased() {
                // Clearing the field makes the next startVideoRecord create a new file.
                mediaMuxer = null;
                Log.d(TAG, "========= 关闭混合器");
                MyApplication.getInstance().setNowWriteFileName("");

                // Recording restarts only in all-time mode while the activity is neither back from
                // the background nor exiting.
                if(isAllTimeRecord && !backFromBackground && !isExit){
                    startVideoRecord();
                }

            }
        });
    }

    private Handler cameraActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 1 is a countdown tick, 2 and 3 finish the current step, 4 and 5 show
            // the submit result, 6 decodes a local image path, 7 resets the camera view, 8 skips
            // the current step.
            if (msg.what == 1) {
                System.out.println("cameraStart is " + cameraStart);
                TextView timerText = (TextView) findViewById(R.id.person_snapshot_timer_text);
                timerText.setText("" + cameraStart);
                timerText.setVisibility(View.VISIBLE);
                // At zero the countdown is reset for the next use, its timer is cancelled and the
                // snapshot is taken. The snapshot is taken only if the plugin exists.
                if (cameraStart <= 0) {
                    timerText.setVisibility(View.INVISIBLE);
                    cameraStart = countDown;
                    cameraTimer.cancel();
                    cameraTimer = null;
                    if (mediaDataObserverPlugin != null) {
                        mediaDataObserverPlugin.savePersonSnapshot();
                    }
                }
            } else if (msg.what == 2) {
                cameraFaceOnSucess();
            } else if (msg.what == 3) {
                cameraFaceOnSucess();
            } else if (msg.what == 4) {
                System.out.println("成功！！！！！！！！！！");
                RelativeLayout fail_layout = findViewById(R.id.verify_fail_layout);
                fail_layout.setVisibility(View.INVISIBLE);
                RelativeLayout success_layout = findViewById(R.id.verify_success_layout);
                success_layout.setVisibility(View.VISIBLE);
                TextView successTextView = findViewById(R.id.verify_success_text);
                successTextView.setText(R.string.succeeded_in_submission);
                // The success message stays for 1000 ms, then code 3 ends the step.
                TimerTask futureTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 3;
                        cameraActionHandler.sendMessage(message);
                    }
                };
                // This local Timer hides the int field countDown only inside this branch.
                Timer countDown = new Timer();
                countDown.schedule(futureTask,1000);
            } else if (msg.what == 5) {
                System.out.println("失败！！！！！！！！！！");
                RelativeLayout success_layout = findViewById(R.id.verify_success_layout);
                success_layout.setVisibility(View.INVISIBLE);
                RelativeLayout fail_layout = findViewById(R.id.verify_fail_layout);
                fail_layout.setVisibility(View.VISIBLE);
                TextView failTextView = findViewById(R.id.verify_fail_text);
                failTextView.setText(R.string.failed_in_submission);
            } else if (msg.what == 6) {
                System.out.println("msg.obj is " + msg.obj);
                decodeBitTest((String) msg.obj,"local");
            } else if (msg.what == 7) {
                ImageView shotImageView = findViewById(R.id.person_snapshot_image);
                shotImageView.setVisibility(View.GONE);
                RelativeLayout videoLayout = findViewById(R.id.video_layout);
                RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams)videoLayout.getLayoutParams();
                Display pmDesktop = getWindowManager().getDefaultDisplay();
                Point pointSize= new Point();
                pmDesktop.getSize(pointSize);
                int height = pointSize.x;
                int width = pointSize.y;
                videoParams.height = dip2px(LiveActivity.this,height);
                videoParams.width = dip2px(LiveActivity.this,width);
                videoLayout.setLayoutParams(videoParams);
                videoLayout.setVisibility(View.VISIBLE);

                ImageView person_shade_image = findViewById(R.id.person_shade_image);
                person_shade_image.setVisibility(View.GONE);
                person_shade_image.clearAnimation();

                RelativeLayout cameraLayout = findViewById(R.id.camera_layout);
                RelativeLayout.LayoutParams camearParams = (RelativeLayout.LayoutParams)cameraLayout.getLayoutParams();
                camearParams.height = dip2px(LiveActivity.this,height/8);
                cameraLayout.setLayoutParams(camearParams);

                RelativeLayout fail_layout = findViewById(R.id.verify_fail_layout);
                fail_layout.setVisibility(View.INVISIBLE);
                RelativeLayout success_layout = findViewById(R.id.verify_success_layout);
                success_layout.setVisibility(View.INVISIBLE);

                RelativeLayout cameraOneButtonLayout = findViewById(R.id.camera_one_button_layout);
                cameraOneButtonLayout.setVisibility(View.VISIBLE);
                RelativeLayout cameraTwoButtonLayout = findViewById(R.id.camera_two_button_layout);
                cameraTwoButtonLayout.setVisibility(View.INVISIBLE);
                ImageView cameraIcon = findViewById(R.id.camera_icon);
                cameraIcon.setVisibility(View.VISIBLE);
                RelativeLayout cameraShotText = findViewById(R.id.camera_shot_text);
                cameraShotText.setVisibility(View.VISIBLE);
                TextView personSnapshotTimerText = findViewById(R.id.person_snapshot_timer_text);
                personSnapshotTimerText.setVisibility(View.INVISIBLE);

                // The verification flow restarts from its first step with the rear-camera state.
                step = 0;
                isfront = false;
                RelativeLayout personSnapshotText = findViewById(R.id.camera_submit_layout);
                personSnapshotText.setBackground(getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));

                RelativeLayout backRelative = findViewById(R.id.camera_backgroud_layout);
                RelativeLayout personSnapshot = findViewById(R.id.person_shot_layout);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    personSnapshot.setZ(0);
                    backRelative.setZ(0);
                }
                // A countdown still running is cancelled and its value restored, so a later
                // snapshot starts from the full count.
                if (cameraTimer != null) {
                    cameraTimer.cancel();
                    cameraTimer = null;
                    cameraStart = countDown;
                    TextView timerText = (TextView) findViewById(R.id.person_snapshot_timer_text);
                    timerText.setVisibility(View.INVISIBLE);
                }
            } else if (msg.what == 8) {
                // step must be a valid index into configList. Only face_match and verify_qr_code
                // report a skip status; other steps just advance.
                Steps steps = (Steps) configList.get(step);
                if (steps.getAlgorithmType().equalsIgnoreCase("face_match")) {
                    updateStatus("skipPhotoVerify");
                } else if (steps.getAlgorithmType().equalsIgnoreCase("verify_qr_code")) {
                    updateStatus("skipQrCodeVerify");
                }
                cameraFaceOnSucess();
            }
        }
    };

    /// 显示考试题
    private Handler questionActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                long now = System.currentTimeMillis();
                // The question window includes both showStart and showEnd.
                if (now >= showStart && now <= showEnd) {
                    isShowExamQuestion = true;
                    RelativeLayout bottomContainer = findViewById(R.id.bottom_container);
                    bottomContainer.setVisibility(View.VISIBLE);
                    TextView noQuestion = findViewById(R.id.no_question);
                    noQuestion.setVisibility(View.INVISIBLE);
                    if (isOpen) {
                        AppCompatTextView examQuestionButton = findViewById(R.id.exam_question_botton);
                        // The question button is hidden once a stored value exists for this person
                        // and exam, and shown while the value is empty.
                        if (!Tools.getIsGetExam(LiveActivity.this, UserDataCenter.getInstance().getPersonData().getId(),
                                UserDataCenter.getInstance().getExamData().getId()).equalsIgnoreCase("")) {
                            examQuestionButton.setVisibility(View.INVISIBLE);
                        } else {
                            examQuestionButton.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    isShowExamQuestion = false;
                    RelativeLayout bottomContainer = findViewById(R.id.bottom_container);
                    bottomContainer.setVisibility(View.VISIBLE);
                    // Loading empty HTML clears a question that was shown before the window
                    // closed.
                    if (webView != null) {
                        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    }
                    // The timeout text is set only after the window has passed. Before it opens
                    // the view keeps its existing text.
                    if (now > showEnd) {
                        TextView noQuestion = findViewById(R.id.no_question);
                        noQuestion.setText(R.string.no_question_timeout);
                    }
                    if (isOpen) {
                        TextView noQuestion = findViewById(R.id.no_question);
                        noQuestion.setVisibility(View.VISIBLE);
                    }
                    AppCompatTextView examQuestionButton = findViewById(R.id.exam_question_botton);
                    examQuestionButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    private boolean isShowExamQuestion = false;

    private Handler configHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored; this only shows bimage on the shade image.
            ImageView imagebtn = (ImageView) findViewById(R.id.person_shade_image);
            imagebtn.setImageBitmap(bimage);
            imagebtn.setVisibility(View.VISIBLE);
        }
    };

    private WebView webView;

    private List<BoardcastModel> boardcastList = new ArrayList<>();

}
