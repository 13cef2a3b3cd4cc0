package com.aldetia.artplatform.ui.test;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.test.rtc.BoardCastListResult;
import com.aldetia.artplatform.ui.test.rtc.LiveDialog;
import com.aldetia.artplatform.ui.test.rtc.NetBroadcastReceiver;
import com.aldetia.artplatform.ui.test.rtc.QuestionResult;
import com.aldetia.artplatform.ui.test.rtc.QuestionSingleResult;
import com.aldetia.artplatform.ui.test.rtc.VideoGridContainer;
import com.aldetia.artplatform.ui.test.rtc.VideoRemoteContainer;
import com.aldetia.artplatform.ui.utils.Mp4Encoder.AVMediaMuxer;
import com.wuzy.photoviewex.PhotoView;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class LiveActivity<Int> extends RtcBaseActivity implements
        Thread.UncaughtExceptionHandler, MediaDataAudioObserver, MediaDataVideoObserver,LiveFinishCallback{


    private static final String TAG = LiveActivity.class.getSimpleName();
    private AssetManager assetManager;
    private FrameLayout videoContainer;
    private VideoRemoteContainer live_video_remote_layout;
    private VideoGridContainer mVideoGridContainer;
    private ImageView backBtn;
    RelativeLayout live_top_layout;
    //    本次live考试对象
    private Exam liveExam;
    //    考试剩余时间
    private long leftTime;
    //    学生端考试题目
    ArrayList<QuestionSingleResult> questionData;
    private long questionId;
    private TextView examQuestion;
    /**
     * 考试时间
     */
    private TextView examTime;
    /**
     * 考试底部布局
     */
    private RelativeLayout exam_finish_layout;
    /**
     * 考试完成提交布局
     */
    private TextView exam_finish_btn;

    private Dialog mDialog;

    private Dialog finishmDialog;

    private Dialog liveFinishDialog;

    private int step = 0;
    //    考试进行时间 计时器
    private Timer mTimer;

    //网络质量label和图标
    private TextView network_tx_text;
    private ImageView network_tx_img;

    private int curTxQuality = 0;
    private int curRxQuality = 0;

    private MqttAndroidClient mqttAndroidClient;

    //是否从中断中回来
    private boolean backFromInterruption = false;

    //是否从后台中回来
    private boolean backFromBackground = false;

    //    是否退出考试
    private boolean isExit = false;

    //当前题目
    QuestionResult questionResult;

    private String content;

    private String stem;

    private MediaPlayer mediaPlayer;

    private WebView webView;
    private TextView exam_question_stem;

    Timer codecTimer;

    private String cameraBase64;

    private Bitmap cameraBitmap;

    private int logCheckIndex = 0;

    private int logRetryCount;

    private LiveDialog myDialog;
    
    private boolean dialogIsShow;

    boolean isShowBackgroundDialog = false;

    boolean isShowCallDialog = false;

    private ArrayList audioUrlArr = new ArrayList();

    private int curPlayIndex = 0;

    private boolean isPlay = false;

    long showStart;
    long showEnd;

    long loginDisplayStartTime;
    long loginDisplayEndTime;

    private RelativeLayout bottom_container;

    private boolean isLandscape = false;

    private MySignUpListResult.Data.PaperName myExam;


    private boolean isStarted = false;


    private PhoneStateListener phoneStateListener;

    private AlertDialog connectDialog;

    private AlertDialog backgroundDialog;

    private AlertDialog callDialog;

    private AlertDialog qrcodeDialog;
    // 屏幕方向改变监听器
    private OrientationEventListener mOrientationListener;
    private int curOrientation = 1;

    private SensorManager mSensorManager;

    PhotoView zoom_dialog_image;

    private Timer questionTimer;

    private NetBroadcastReceiver receiver;

    private Timer recordPointTimer;

    private Timer onlineTimer;

    private Timer cameraTimer;

    private Timer faceTimer;

    private Timer localRecordTimer;

    private Bitmap bimage;

    private ArrayList configList;

    private Map configMap;

    private int cameraStart;

    AlertDialog recordPointSecondDialog;

    AlertDialog recordPointDialog;

    AlertDialog stopRecordPointSecondDialog;

    AlertDialog stopRecordPointDialog;

    private PopupMenu popupMenu;

    private ArrayList menuList;

    private TextView verticallyText;

    private RelativeLayout point_button;

    private TextView point_button_text;

    private TextView point_record_time_text;

    private boolean pointIsStart = false;

    private long pointStartTime = 0;

    private long pointEndTime= 0;

    boolean isBadNetworkRecord = false;

    boolean isAllTimeRecord = false;

    BoardCastListResult boardCastListResult;

    private String lastFilePath;

    RelativeLayout broadcastLayout;

    ImageView img_ro_btn;

    String app_type = "";

    private boolean isFirstRecordPoint = true;

    private boolean isHideTitle = false;

    private int verifyQRCount = 0;

    private boolean isfront = false;

    /**
     * Runs on the main thread's looper, so every case may touch views directly. Codes: 1 good
     * network, 2 and 3 poor network, 7 connection tip, 8 background tip, 9 call tip.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                //网络较好
                case 1: {
                    // Good network again ends a recording that was started only because of poor
                    // network, and only for this app type.
                    if (app_type.equalsIgnoreCase("yangmei") && isBadNetworkRecord) {
                        if (mediaMuxer != null && mediaMuxer.isRecording) {
                            stopVideoRecord();
                        }
                    }
                    network_tx_text.setText(R.string.network_good);
                    network_tx_img.setImageDrawable(getResources().getDrawable(R.drawable.network_tx_green));
                    break;
                }
                case 2: {
                    if (app_type.equalsIgnoreCase("yangmei") && isBadNetworkRecord) {
                        if (mediaMuxer != null && mediaMuxer.isRecording) {
                            stopVideoRecord();
                        }
                    }
                    network_tx_text.setText(R.string.network_bad);
                    network_tx_img.setImageDrawable(getResources().getDrawable(R.drawable.network_tx_red));
                    break;
                }
                //网络不佳
                case 3: {
                    // Poor network starts a local recording for this app type; an active recording
                    // is never restarted.
                    if (app_type.equalsIgnoreCase("yangmei") && isBadNetworkRecord) {
                        if (mediaMuxer != null && mediaMuxer.isRecording) {
                            return;
                        }
                        startVideoRecord();
                    }
                    network_tx_text.setText(R.string.network_bad);
                    network_tx_img.setImageDrawable(getResources().getDrawable(R.drawable.network_tx_red));
                    break;
                }
                case 7: {
                    // The flag keeps repeated messages from stacking several tip dialogs. Only the
                    // confirm button clears it, because touching outside cannot cancel the dialog.
                    if (!dialogIsShow) {
                        dialogIsShow = true;
                        View outerView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.dialog_living_cheating, null, false);
                        connectDialog = new AlertDialog.Builder(getWindow().getContext()).setView(outerView).create();
                        TextView tip = outerView.findViewById(R.id.tipTextView);
                        tip.setText(getResources().getString(R.string.network_connect));
                        Button confirm = outerView.findViewById(R.id.dialog_confirm_button);

                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogIsShow = false;
                                connectDialog.dismiss();
                            }
                        });
                        connectDialog.setCanceledOnTouchOutside(false);
                        // Shown only while the dialog's context is an Activity that is not
                        // finishing, so a late message cannot show a dialog on a closing window.
                        if (connectDialog.getContext() instanceof Activity &&
                                !((Activity) connectDialog.getContext()).isFinishing()) {
                            connectDialog.show();
                        }
                        DisplayMetrics metrics = LiveActivity.this.getBaseContext().getResources().getDisplayMetrics();
                        float density = metrics.density;//屏幕密度
                         // 屏幕宽度
                        int width = (int)metrics.widthPixels;
                        // The dialog takes three quarters of the screen width, using integer
                        // division first: 1080 px gives 1080/4 = 270, then 270*3 = 810 px.
                        connectDialog.getWindow().setLayout((int)(width/4)*3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    break;
                }
                case 8: {
                    // Same one-at-a-time rule as the connection tip, guarded by its own flag.
                    if (!isShowBackgroundDialog) {
                        isShowBackgroundDialog = true;
                        View outerView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.dialog_living_cheating, null, false);
                        backgroundDialog = new AlertDialog.Builder(getWindow().getContext()).setView(outerView).create();
                        TextView tip = outerView.findViewById(R.id.tipTextView);
                        tip.setText(getResources().getString(R.string.exam_background_tips));
                        Button confirm = outerView.findViewById(R.id.dialog_confirm_button);

                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isShowBackgroundDialog = false;
                                backgroundDialog.dismiss();
                            }
                        });
                        backgroundDialog.setCanceledOnTouchOutside(false);
                        backgroundDialog.show();
                        DisplayMetrics metrics = LiveActivity.this.getBaseContext().getResources().getDisplayMetrics();
                        float density = metrics.density;//屏幕密度
                        // 屏幕宽度
                        int width = (int)metrics.widthPixels;
                        backgroundDialog.getWindow().setLayout((int)(width/4)*3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    break;
                }
                case 9: {
                    // Same one-at-a-time rule as the connection tip, guarded by its own flag.
                    if (!isShowCallDialog) {
                        isShowCallDialog = true;
                        View outerView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.dialog_living_cheating, null, false);
                        callDialog = new AlertDialog.Builder(getWindow().getContext()).setView(outerView).create();
                        TextView tip = outerView.findViewById(R.id.tipTextView);
                        tip.setText(getResources().getString(R.string.exam_call_tips));
                        Button confirm = outerView.findViewById(R.id.dialog_confirm_button);

                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isShowCallDialog = false;
                                callDialog.dismiss();
                            }
                        });
                        callDialog.setCanceledOnTouchOutside(false);
                        callDialog.show();
                        DisplayMetrics metrics = LiveActivity.this.getBaseContext().getResources().getDisplayMetrics();
                        float density = metrics.density;//屏幕密度
                        // 屏幕宽度
                        int width = (int)metrics.widthPixels;
                        callDialog.getWindow().setLayout((int)(width/4)*3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    break;
                }
                // any other code shows the normal network state
                default: {
                    network_tx_text.setText(R.string.network_normal);
                    network_tx_img.setImageDrawable(getResources().getDrawable(R.drawable.network_tx_yellow));
                    break;
                }
            }
        }
    };


    private Button helpBtn;

    private boolean isHelpNow = false;

    private Boolean shouldDetect = false;

    private boolean isAbort = false;

    float battery = 0;

    private AVMediaMuxer mediaMuxer;

    private BatteryReceiver batteryReceiver;

    int recordPointCount = 0;

    private int batteryShowCount = 0;

    private boolean per30 = false;

    private boolean per20 = false;

    private boolean per10 = false;

    private int battery_charging;


    private String now_camera_type = "camera_front";


    private boolean isStartAudioPlay = false;

    private boolean isEndAudioPlay = false;


    ProgressBar loading;

    private View customView;

    private WebChromeClient.CustomViewCallback customViewCallback;

    private boolean youxunKeyWarningShown;



    /**
     * Main-thread handler for exam and recording UI. Codes: 1 timer tick, 2 finish controls, 3
     * finish dialog, 4 recording progress, 5 recording done, 6 stop and close, 7 point button
     * colour.
     */
    private Handler doActionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick hides the back button, shows the submit controls and turns on detection.
            if (msg.what == 1) {
                shouldDetect = true;
                backBtn.setVisibility(View.INVISIBLE);
                exam_finish_layout.setVisibility(View.VISIBLE);
                exam_finish_btn.setVisibility(View.VISIBLE);
                examTime.setText(getResources().getString(R.string.remaining_time) + formatDuring(leftTime + ""));
                // When the time runs out the timer is stopped and dropped, and the label is pinned
                // to zero instead of the formatted value.
                if (leftTime <= 0) {
                    mTimer.cancel();
                    mTimer = null;
                    examTime.setText(getResources().getString(R.string.remaining_time) + "00" + ":" + "00" + ":" + "00");
                }
            }
            if (msg.what == 2) {
                exam_finish_layout.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.VISIBLE);
                exam_finish_btn.setVisibility(View.VISIBLE);
            }
            if (msg.what == 3) {
                liveFinishDialog();
            }
            if (msg.what == 4) {
                point_button_text.setText("停止录制");
                // arg1 holds elapsed seconds and is turned into milliseconds for formatDuring:
                // arg1 = 75 gives "75000".
                point_record_time_text.setText(formatDuring("" + msg.arg1 * 1000));
            }
            if (msg.what == 5) {
                // The recorded length is the gap between the stored start and end times, e.g. 5000
                // and 65000 give 60000.
                long pointTime = pointEndTime-pointStartTime;
                point_button_text.setText("重新录制");
                point_record_time_text.setText("已录制"+formatDuring("" + pointTime));
            }
            if (msg.what == 6) {
                // The recording is stopped before the activity finishes.
                stopVideoRecord();
                finish();
            }
            if (msg.what == 7) {
                // The colour is applied once per reset of the flag. The flag starts as true, so
                // this does nothing until other code sets it to false.
                if(isSetPointBtnColor == false){
                    isSetPointBtnColor = true;
                    point_button.setBackground(getResources().getDrawable(R.drawable.blue_shape));
                }
            }
        }
    };

    private int countDown = 3;

    private boolean isOpen = false;

    private boolean isCanRetake = true;

    private boolean isSetPointBtnColor = true;

    private Handler localRecordHandler;


    private VideoEncoderConfiguration.VideoDimensions mVideoDimension;

    private MediaDataObserverPlugin mediaDataObserverPlugin;

    /**
     * Keeps the battery fields current from battery-changed broadcasts. Other broadcasts are
     * ignored.
     */
    class BatteryReceiver extends BroadcastReceiver {//接受电池信息更新的广播

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {   //接收电池信息改变的广播
                int level = intent.getIntExtra("level", 0);//当前电量
                // A missing scale falls back to 100, so the level reads directly as a percentage.
                int scale = intent.getIntExtra("scale", 100); //总电量
                // The percentage is computed in float: level 45 of scale 50 gives 90.0. A scale of
                // 0 yields Infinity or NaN instead of throwing.
                battery = (float) (level * 100) / scale;
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A full battery counts as charging as well; any other or unknown status counts as
                // not charging.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                if(isCharging){
                    // Stored as 1 or 0 rather than a boolean.
                    battery_charging = 1;
                }else{
                    battery_charging = 0;
                }

            }
        }
    }

}
