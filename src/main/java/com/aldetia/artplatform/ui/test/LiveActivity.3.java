package com.aldetia.artplatform.ui.test;
import android.hardware.SensorManager;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.test.rtc.Constants;
import com.aldetia.artplatform.ui.test.rtc.LocalService;
import com.aldetia.artplatform.ui.test.rtc.RemoteService;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.test.rtc.VideoGridContainer;
import com.aldetia.artplatform.ui.test.rtc.VideoRemoteContainer;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.Mp4Encoder.AVMediaMuxer;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import io.agora.advancedvideo.rawdata.MediaPreProcessing;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

public class LiveActivity<Int> extends RtcBaseActivity implements
        Thread.UncaughtExceptionHandler ,MediaDataAudioObserver,MediaDataVideoObserver, LiveFinishCallback
{

    private static final String TAG = LiveActivity.class.getSimpleName();

    private int logRetryCount;
    private String lastFilePath;

    /**
     * Switches the RTC log to a new timestamped file and uploads the previous one.
     */
    void updateLogPath()
    {
        // Minute resolution, so two switches within the same minute give the same path and the
        // same file. The fixed Shanghai zone keeps file names independent of the device's time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String filePath = "/sdcard/" + sdf.format(new Date()) + ".log";
        rtcEngine().setLogFile(filePath);
        if (lastFilePath.length() > 0) {
            uploadLog(lastFilePath);
        }
        // The new path is the one uploaded on the next switch, and the retry count restarts for
        // it.
        lastFilePath = filePath;
        logRetryCount = 0;
    }

    private VideoRemoteContainer live_video_remote_layout;
    private VideoGridContainer mVideoGridContainer;

    private Exam liveExam;

    RelativeLayout live_top_layout;
    RelativeLayout broadcastLayout;

    private TextView examTime;

    private ImageView backBtn;
    private TextView exam_finish_btn;
    private TextView verticallyText;

    private RelativeLayout exam_finish_layout;

    private VideoEncoderConfiguration.VideoDimensions mVideoDimension;

    private ImageView network_tx_img;
    private TextView network_tx_text;

    private Timer mTimer;
    private Timer localRecordTimer;

    long loginDisplayEndTime;
    long loginDisplayStartTime;

    private AlertDialog qrcodeDialog;

    private OrientationEventListener mOrientationListener;
    private PhoneStateListener phoneStateListener;
    private boolean backFromInterruption = false;
    private boolean backFromBackground = false;
    private boolean isExit = false;
    private boolean isHelpNow = false;
    private boolean isLandscape = false;
    private boolean isStarted = false;

    private boolean pointIsStart = false;

    private RelativeLayout point_button;
    private TextView point_button_text;
    private TextView point_record_time_text;


    private  MediaDataObserverPlugin mediaDataObserverPlugin;

    private long pointStartTime = 0;
    private long pointEndTime = 0;
    boolean isAllTimeRecord = false;
    String app_type = "";
    AlertDialog recordPointDialog;
    AlertDialog stopRecordPointDialog;
    private boolean isFirstRecordPoint = true;

    private String now_camera_type="camera_front";

    private boolean isHideTitle=false;

    private boolean isSetPointBtnColor=true;

    /**
     * 混合器
     */
    private AVMediaMuxer mediaMuxer;
    /**
     * Each call flips between recording and not recording. Stopping releases and nulls the muxer,
     * so the next start always builds a new one writing a new file.
     */
    private void codecToggle() {
        System.out.println("-----------------------codecToggle isStarted is " + isStarted);
        if (isStarted) {
            isStarted = false;
            mediaMuxer.stopEncoder();
            mediaMuxer.release();
            mediaMuxer = null;
            Log.d(TAG, "========= 关闭混合器");
        } else {
            isStarted = true;
            if (null == mediaMuxer) {
                // Person id, exam id and the current millisecond go into the name, so each start
                // writes a separate mp4.
                String path = URLUtils.SAVEPATH+"/youyi_"+UserDataCenter.getInstance().getPersonData().getId()+"_"+UserDataCenter.getInstance().getExamData().getId()+"_"+System.currentTimeMillis()+".mp4";
                mediaMuxer = AVMediaMuxer.newInstance();
                mediaMuxer.initMediaMuxer(path);
                Log.d(TAG, "========= 创建混合器,保存至:" + path);
            }
            mediaMuxer.initAudioEncoder(sampleRate, 32, channels);
            // The encoder's width and height follow the exam's configured orientation. A
            // wider-than-tall exam keeps videoWidth by videoHeight; otherwise the two are swapped.
            if (UserDataCenter.getInstance().getExamData().getVideoWidth()>UserDataCenter.getInstance().getExamData().getVideoHeight()) {
                mediaMuxer.initVideoEncoder(videoWidth, videoHeight, fps);
            } else {
                mediaMuxer.initVideoEncoder(videoHeight, videoWidth, fps);
            }

            mediaMuxer.startEncoder();
        }
    }

    private void initUI() {

        backBtn = findViewById(R.id.nav_back);
        exam_finish_btn = findViewById(R.id.exam_finish_btn);
        exam_finish_layout = findViewById(R.id.exam_finish_layout);



        examTime = findViewById(R.id.exam_time);



        examTime.setText(getResources().getString(R.string.start_time) + formatTimeStamp(UserDataCenter.getInstance().getExamData().getStartTime()) + "        " + getResources().getString(R.string.end_time) + formatTimeStamp(UserDataCenter.getInstance().getExamData().getEndTime()));
        examTime.setTextSize(15);

        ImageView exam_arrow_image = findViewById(R.id.exam_arrow_image);

        exam_arrow_image.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_icon));
        isHelpNow = false;

        verticallyText = findViewById(R.id.verticallyText);
        verticallyText.setVisibility(View.INVISIBLE);

        TextView exam_name = findViewById(R.id.exam_name);
        exam_name.setText(UserDataCenter.getInstance().getExamData().getExamName());
        exam_name.setSelected(true);


        broadcastLayout = findViewById(R.id.sound_tip_text_layout);
        broadcastLayout.setVisibility(View.INVISIBLE);


        live_top_layout = findViewById(R.id.live_top_layout);


        network_tx_img = findViewById(R.id.network_tx_img);
        network_tx_text = findViewById(R.id.network_tx_text);


        System.currentTimeMillis();

        mTimer = new Timer();


        TextView noQuestion = (TextView) findViewById(R.id.no_question);
        noQuestion.setVisibility(View.INVISIBLE);



        AppCompatTextView examQuestionButton = (AppCompatTextView) findViewById(R.id.exam_question_botton);
        examQuestionButton.setVisibility(View.INVISIBLE);

        setTimerTask();

        getExamQuestion();

        mVideoGridContainer = findViewById(R.id.live_video_grid_layout);
        mVideoGridContainer.setStatsManager(statsManager());
        mVideoGridContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTitle();
            }
        });

        live_video_remote_layout = findViewById(R.id.live_video_remote_layout);
        live_video_remote_layout.setStatsManager(statsManager());

        ImageView qr = findViewById(R.id.qr_image);

        qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeView qrCodeView = new QRCodeView(LiveActivity.this);
                View rootView = qrCodeView.init();
                qrcodeDialog = new AlertDialog.Builder(LiveActivity.this).setView(rootView).create();
                View closeButton = rootView.findViewById(R.id.qrcode_close_button);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qrcodeDialog.dismiss();
                    }
                });
                qrcodeDialog.show();
                if (isLandscape) {
                    // Integer division runs before the multiply. For example, a height of 1080
                    // gives 1080 / 6 * 5 = 900 pixels.
                    qrcodeDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 3, getWindowManager().getDefaultDisplay().getHeight() / 6 * 5);
                } else {
                    // For example, a height of 2340 gives 2340 / 7 = 334, then * 3 = 1002 pixels.
                    qrcodeDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 4 * 3, getWindowManager().getDefaultDisplay().getHeight() / 7 * 3);
                }
            }
        });

        mediaDataObserverPlugin = MediaDataObserverPlugin.the();
        // Any exception here is dropped and setup continues. In that case this activity gets no
        // raw audio or video frames from the plugin.
        try {

            MediaPreProcessing.setCallback(mediaDataObserverPlugin);
            MediaPreProcessing.setVideoCaptureByteBuffer(mediaDataObserverPlugin.byteBufferCapture);
            MediaPreProcessing.setAudioRecordByteBuffer(mediaDataObserverPlugin.byteBufferAudioRecord);
            mediaDataObserverPlugin.addVideoObserver(this);
            mediaDataObserverPlugin.addAudioObserver(this);
        }catch (Exception e){

        }

        // If a display time is null, its field stays 0. A zero end time makes now >= 0 always
        // true, so the point button stays grey and refuses every press.
        if (MyApplication.getInstance().getMyExam().getDisplayExamStartDateVal()!=null){
            loginDisplayStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getDisplayExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
        }
        if (MyApplication.getInstance().getMyExam().getDisplayExamEndDateVal()!=null){
            loginDisplayEndTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getDisplayExamEndDateVal(), "yyyy-MM-dd HH:mm:ss");
        }
        RelativeLayout record_point_layout = findViewById(R.id.record_point_layout);
        record_point_layout.setVisibility(View.GONE);
        if (liveExam.getQuestionListModel().getOpenRecord()!=null) {
            if (liveExam.getQuestionListModel().getOpenRecord().equalsIgnoreCase("1")) {
                record_point_layout.setVisibility(View.VISIBLE);
            }
        }
        point_button = findViewById(R.id.point_button);
        long now = System.currentTimeMillis();
        // Both ends of the window are excluded. Pressing exactly at the start or end millisecond
        // counts as outside the exam.
        if (now <= loginDisplayStartTime || now >= loginDisplayEndTime) {
            isSetPointBtnColor = false;
            point_button.setBackground(getResources().getDrawable(R.drawable.graybuttonstyle));
        }
        point_button_text = findViewById(R.id.point_button_text);
        point_record_time_text = findViewById(R.id.point_record_time_text);
        point_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now <= loginDisplayStartTime || now >= loginDisplayEndTime) {
                    Tools.showToast(LiveActivity.this, "未到开考时间");
                    return;
                }
                v.setBackground(LiveActivity.this.getBaseContext().getResources().getDrawable(R.drawable.blue_shape));
                if (pointIsStart) {
                    stopRecordPointDialog();
                } else {
                    // Only the first press starts point recording straight away. Every later start
                    // goes through recordPointDialog instead.
                    if (isFirstRecordPoint) {
                        isFirstRecordPoint = false;
                        pointIsStart = true;
                        pointStartTime = System.currentTimeMillis();
                        pointEndTime = 0;
                        // The server is told the recording has begun before the local status and
                        // the elapsed-time timer are updated.
                        WebSocketService.sendMessage(WebSocketService.BEGIN_YM_RECORD, "", null, -1);
                        updateStatus("video_dot_start");
                        setRecordPointTimerTask();
                    } else {
                        recordPointDialog();
                    }
                }


            }
        });



        startBroadcast();

    }

    public void batteryDialog() {
        View rootView = LayoutInflater.from(this)
                .inflate(R.layout.one_btn_dialog_layout, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(rootView).create();
        dialog.setCancelable(false);
        ImageView dialogImage = (ImageView) rootView.findViewById(R.id.dialog_image);
        dialogImage.setVisibility(View.GONE);
        TextView text = (TextView) rootView.findViewById(R.id.alert_Title_text);
        text.setText("为确保正常完成考试，请确保手机连接充电器。");
        TextView agreeButton = (TextView) rootView.findViewById(R.id.btn_agree_high_opion);
        agreeButton.setText("确认");
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 7 * 6, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void listenerPhoneState() {
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int rotation) {
                // OrientationEventListener reports 0..359, or -1 when the angle is unknown. The
                // hint text tells the user to turn the phone to match the exam's orientation.
                if (UserDataCenter.getInstance().getExamData().getVideoWidth() > UserDataCenter.getInstance().getExamData().getVideoHeight()){
                    mediaDataObserverPlugin.isVertically = false;
                    verticallyText.setText(R.string.horizontally_text);
                    // For landscape exams the hint is hidden only for 260..270 inclusive. Any
                    // other angle, including -1, shows it.
                    if (rotation >= 260 && rotation <= 270) {
                        verticallyText.setVisibility(View.INVISIBLE);
                    } else {
                        verticallyText.setVisibility(View.VISIBLE);
                    }
                }else {
                    mediaDataObserverPlugin.isVertically = true;
                    verticallyText.setText(R.string.vertically_text);
                    // For portrait exams the hint is hidden at 0..5, 350..359 and -1, and shown
                    // for 6..349.
                    if (rotation < 350 && rotation > 5) {
                        verticallyText.setVisibility(View.VISIBLE);
                    } else {
                        verticallyText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        mOrientationListener.enable();

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE: {
                        // IDLE is also reported when no call came in. The flag limits the
                        // "interruptionback" status and the notice to the end of a call that was
                        // first seen ringing.
                        if (backFromInterruption) {
                            updateStatus("interruptionback");
                            backFromInterruption = false;
                            String language = getResources().getConfiguration().locale.getLanguage();
                            System.out.println("电话");
                            String file_path = "https://media.example/ai_proctor/exam_files/interruption_en.mp3";
                            if (language.equalsIgnoreCase("zh")) {
                                file_path = "https://media.example/ai_proctor/exam_files/interruption_cn.mp3";
                            }
                            // Agora arguments: loopback true plays the notice to the local user
                            // only, replace false keeps the microphone in the mix, and cycle 1
                            // plays it once.
                            rtcEngine().startAudioMixing(file_path, true, false, 1);


                        }
                        break;
                    }
                    case TelephonyManager.CALL_STATE_RINGING: {
                        updateStatus("interruption");
                        backFromInterruption = true;
                        Message message = new Message();
                        message.what = 9;
                        handler.sendMessage(message);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Each call toggles the title bar and the top bar together, so they are always both shown or
     * both hidden.
     */
    public void hideTitle(){
        RelativeLayout live_title_layout=(RelativeLayout)findViewById(R.id.live_title_layout);
        if(isHideTitle){
            isHideTitle =false;
            live_title_layout.setVisibility(View.VISIBLE);
            live_top_layout.setVisibility(View.VISIBLE);
        }else{
            isHideTitle =true;
            live_title_layout.setVisibility(View.INVISIBLE);
            live_top_layout.setVisibility(View.INVISIBLE);
        }
    }

    private void initData() {
        // The configured index must be within Constants.VIDEO_DIMENSIONS, or this throws.
        mVideoDimension = Constants.VIDEO_DIMENSIONS[config().getVideoDimenIndex()];

        new VideoEncoderConfiguration(mVideoDimension, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, -1, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);

    }

    /**
     * switchCamera toggles between cameras rather than picking one. It is therefore called only
     * when the requested type differs from the tracked one, to keep the two in step.
     */
    public void onCameraChangeCallback(String status) {
        if (!status.equalsIgnoreCase(now_camera_type)){
            if(status.equalsIgnoreCase("camera_back")){
                now_camera_type ="camera_back";
            }else if(status.equalsIgnoreCase("camera_front")){
                now_camera_type ="camera_front";
            }
            rtcEngine().switchCamera();
        }

    }

    @Override
    protected void onPause() {
        // An open point recording is always closed here, even when exiting. It sends its end
        // status, end time and FINISH message before the activity leaves the foreground.
        System.out.println("进入后台");
        LocalService.start(this);
        RemoteService.start(this);
        if (pointIsStart) {
            pointIsStart = false;
            pointEndTime = System.currentTimeMillis();
            updateStatus("video_dot_end");
            point_button_text.setText("开始录制");
            stopRecordPointTimerTask();
            WebSocketService.sendMessage(WebSocketService.FINISH_YM_RECORD, "", null, -1);
        }
        // isExit separates leaving the exam from being sent to the background. Only the background
        // case reports "background" and plays the warning.
        if (!isExit) {
            updateStatus("background");
            System.out.println("进入后台");
            backFromBackground = true;
            if (app_type.equalsIgnoreCase("yangmei")) {
                // The duration timer is cancelled and cleared before recording stops, so onResume
                // can start a fresh one.
                if (null != localRecordTimer) {
                    localRecordTimer.cancel();
                    localRecordTimer.purge();
                    localRecordTimer = null;
                }
                stopVideoRecord();
            }
            String language = getResources().getConfiguration().locale.getLanguage();
            String file_path = "https://media.example/ai_proctor/exam_files/background_en.mp3";
            if (language.equalsIgnoreCase("zh")) {
                file_path = "https://media.example/ai_proctor/exam_files/background_cn.mp3";
            }
            rtcEngine().startAudioMixing(file_path, true, false, 1);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        System.out.println("进入前台");
        // Everything in this branch runs only after a real trip to the background, not on the
        // first resume.
        if (backFromBackground) {
            // Recording restarts only for whole-exam recording in this app type. Any leftover
            // timer is cleared first, so at most one duration timer runs.
            if (app_type.equalsIgnoreCase("yangmei") && isAllTimeRecord) {
                startVideoRecord();
                if (null != localRecordTimer) {
                    localRecordTimer.cancel();
                    localRecordTimer.purge();
                    localRecordTimer = null;
                }
                startRecordDurationTimer();
            }
            updateStatus("foreground");
            backFromBackground = false;
            Message message = new Message();
            message.what = 8;
            handler.sendMessage(message);
        }
        // This runs on every resume, including the first one.
        initMediaPlayer();
        super.onResume();
    }


}
