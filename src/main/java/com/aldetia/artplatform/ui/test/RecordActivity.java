/*
 * Records an exam answer video from the device camera while a per-second timer checks the exam's
 * remaining time. onCreate reads the Exam from the intent, picks the portrait or landscape layout
 * and loads the exam ids; each onStart then calls initRecord. initRecord starts the exam-time
 * timer, whose Handler also serves the countdown and the fixed-length recording, so it must run
 * first. It then wires the surface callbacks that open and release the camera, loads an optional
 * MP3 broadcast, and starts a chain of face/mask steps, a countdown or the broadcast. Recording
 * starts from the record button. The finish dialog, onPause or the exam-time Handler end it, write
 * a status row through Tools and call stopAll, which closes the activity.
 */
package com.aldetia.artplatform.ui.test;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamDelegate;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends AppCompatActivity implements RecordFaceDetectCallback ,RecordMaskCallback,MP3RadioStreamDelegate{
    /**
     * Same values that createDir returns: 1 when the directory is created, 2 when the path already
     * exists, 3 when creation fails.
     */
    public static final int FLAG_EXISTS = 2;
    public static final int FLAG_FAILED = 3;
    public static final int FLAG_SUCCESS = 1;
    private Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback surfaceCallback;
    private MediaRecorder videoRecorder;
    private Button recordButton;
    private String myVideofilepath = "sdcard/myvideo.mp4";
    private Button opbtn, clobtn;
    /**
     * Set when the record button starts a recording. Cleared by the finish dialog, onPause or
     * releaseUnstartedRecorder. It decides whether the record button, back button and exam-timeout
     * handler end the recording or only leave the screen.
     */
    private boolean isRecord = false;
    /**
     * True when the question's screen type is null, blank or "0". It selects the layout and forced
     * orientation, and it decides whether the recorder and preview get a rotation.
     */
    private boolean isHorizontal;
    private RelativeLayout button_layout;
    /**
     * Wall-clock millis taken when recording starts. It is also the output file name,
     * "<startTime>.mp4", stored in the status row.
     */
    private long startTime;
    /**
     * Allowed exam length in millis, counted from the stored exam start time. startListTimer
     * computes it and its TimerTask reads it.
     */
    private long endTime1;
    androidx.appcompat.app.AlertDialog dialog;
    /**
     * Camera choice passed in the intent. "1" searches for a back-facing camera. With exactly two
     * cameras, "2" also turns on continuous video focus in openCamera.
     */
    private String cameraType;
    /**
     * Per-second clock for the current recording. setTimerTask schedules it; stopRecording and
     * stopAll cancel it.
     */
    private Timer mTimer;
    private TextView recordTimerTextView;
    private RelativeLayout steps_layout;
    private RelativeLayout record_timer_text_layout;
    private RelativeLayout record_tips_text_layout;
    private RecordFaceDetect recordFaceDetect;
    /**
     * Index into stepInfo of the step now on screen. The face and mask callbacks add one and call
     * recordStep again.
     */
    private int stepNum;
    private Exam exam;
    /**
     * Step names from the question, split on commas and not trimmed. Only "face" and "mask",
     * compared without case, show an overlay, so an entry such as " mask" falls through to the
     * plain record controls.
     */
    private String[] stepInfo;
    private String broadcastUrl;
    private MP3RadioStreamPlayer player;
    private AudioManager manager;
    private String examId;
    private String userSignId;
    private boolean isPreview;
    private long examEndTime;
    private long leftTime;
    /**
     * Exam-time timer from startListTimer, separate from the recording clock mTimer.
     */
    private Timer timer;
    private String endTime;
    /**
     * Created in startListTimer. what 1 means exam time is up or the recording length is reached,
     * what 2 is a countdown tick and what 3 refreshes the remaining-time label.
     */
    private Handler handler;
    private boolean isRequest;
    /**
     * hh, mm and ss are advanced on the Timer thread and read on the UI thread through
     * doActionHandler.
     */
    private int hh = 0;
    private int mm = 0;
    private int ss = 0;
    private boolean isNeedMask = false;
    /**
     * stopAll sets this to false, so a broadcast that stops after the screen is closing does not
     * click record again.
     */
    private boolean isCanAutoRecord = true;
    int CAMERA_WIDHT = 0;
    int CAMERA_HEIGHT = 0;

    private AlertDialog countDownDialog;
    private Timer countDownTimer;
    private TextView count_down_text;
    /**
     * The tick decrements before it displays, so a start of 4 shows 3, 2, 1 and then starts
     * recording on the fourth tick.
     */
    private int countDown = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Intent must carry a serializable "exam" extra; nearly every later method
        // dereferences exam and its question model.
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        System.out.println("----------------------onCreate");
        // Heartbeat over the WebSocket service marking that this screen was created.
        WebSocketService.sendMessage(WebSocketService.HEART, "RecordActivity onCreate", null,-1);
        // With the USB camera flag set, audio is routed through Bluetooth SCO. onPause and stopAll
        // switch it off again.
        if(URLUtils.NEED_USB_CAMAERA){
            manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            manager.setBluetoothScoOn(true);// 打开SCO
            manager.startBluetoothSco();// 蓝牙SCO连接建立
        }
        exam=(Exam) intent.getSerializableExtra("exam");
        System.out.println("------------exam.getQuestionListModel().getFaceVerify() is "+exam.getQuestionListModel().getRecordSec());

        // A null or blank screen type means landscape; otherwise only "0", compared without case,
        // means landscape.
        if(exam.getQuestionListModel().getScreenType()==null||exam.getQuestionListModel().getScreenType().trim().equalsIgnoreCase("")||exam.getQuestionListModel().getScreenType().trim().isEmpty()){
            isHorizontal=true;
        }else{
            isHorizontal=exam.getQuestionListModel().getScreenType().equalsIgnoreCase("0");
        }

        if(isHorizontal){
            //横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_record_horizontal);
        }else{//竖屏
            setContentView(R.layout.activity_record);
        }
        // Keeps the display awake while the camera is previewing or recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        examId=MyApplication.getInstance().getMyExam().getPaperId()+"";
        cameraType=intent.getStringExtra("cameraType");
        userSignId=MyApplication.getInstance().getMyExam().getId()+"";
        // The exam end is parsed from its "yyyy-MM-dd HH:mm:ss" string into millis.
        examEndTime= DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamEndDateVal(),"yyyy-MM-dd HH:mm:ss");
        isCanAutoRecord=true;
    }
    public void initRecord(){
        // initRecord runs on every onStart, so timers, the surface callback and the player are
        // rebuilt each time the screen becomes visible. startListTimer comes first because it
        // creates the handler that the countdown and setTimerTask messages are sent to.
        startListTimer();
        recordButton=(Button)this.findViewById(R.id.record_button);
        button_layout=(RelativeLayout)this.findViewById(R.id.button_layout);
        record_timer_text_layout=(RelativeLayout)this.findViewById(R.id.record_timer_text_layout);
        recordTimerTextView=(TextView)this.findViewById(R.id.record_timer_text);
        recordTimerTextView.setText("00 : 00 : 00");
        // With a recording length set, the label starts at that length and counts down. Appending
        // "000" turns seconds into a millis string, e.g. 90 becomes "90000".
        if(exam.getQuestionListModel().getRecordSec()>0){
            recordTimerTextView.setText(Tools.formatDuringHours(exam.getQuestionListModel().getRecordSec()+"000"));
        }
        record_tips_text_layout=(RelativeLayout)this.findViewById(R.id.record_tips_text_layout);
        record_tips_text_layout.setVisibility(View.GONE);
        steps_layout=(RelativeLayout)this.findViewById(R.id.steps_layout);
        initSurfaceView();
        // The broadcast is resolved to a local file in the exam's directory and loaded, but not
        // played. Playback starts from recordStep or from the record-style branch below.
        if(exam.getQuestionListModel().getBroadcastUrl()!=null&&!exam.getQuestionListModel().getBroadcastUrl().trim().equalsIgnoreCase("")){
            broadcastUrl=Tools.getLocalFilepath(this,exam.getQuestionListModel().getBroadcastUrl(), MyApplication.getInstance().getMyExam().getDir());
            initPlayer(broadcastUrl);
        }
        // The button toggles: while recording it asks for confirmation to finish; otherwise it
        // starts the clock and the recorder.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecord) {//录像中
                    showFinishDialog();
                } else {//开始录像
                    // 获取时间戳
                    mTimer = new Timer();
                    setTimerTask();
                    SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+08"));
                    String startTime1 = TIME_FORMAT.format(new Date());
                    // Taken before benginRecording because it becomes the output file name.
                    startTime= System.currentTimeMillis();
                    isRecord = true;
                    WebSocketService.sendMessage(WebSocketService.BEGIN_RECORD, "", null,-1);
                    // The click listener already runs on the UI thread, where runOnUiThread runs
                    // the action at once. The button shrinks to 30 dp as the recording indicator
                    // before the recorder starts.
                    RecordActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            recordButton.setBackgroundResource(R.drawable.red_block);
                            ViewGroup.LayoutParams params = recordButton.getLayoutParams();
                            params.height = Tools.dip2px(RecordActivity.this,30);
                            params.width = Tools.dip2px(RecordActivity.this,30);
                            recordButton.setLayoutParams(params);
                            benginRecording();
                        }
                    });

                }
            }
        });

        // Chooses how recording is reached. With no style, run the steps when there are any;
        // otherwise the user presses the button. Style "1" shows the auto-start countdown. Any
        // other style runs the steps if present, else plays the broadcast, and recording starts
        // from onRadioPlayerStopped.
        if(exam.getQuestionListModel().getRecordStyle()==null||exam.getQuestionListModel().getRecordStyle().trim().equalsIgnoreCase("")||exam.getQuestionListModel().getRecordStyle().trim().isEmpty()){
            if(exam.getQuestionListModel().getStepInfo()!=null&&!exam.getQuestionListModel().getStepInfo().trim().equalsIgnoreCase("")&&!exam.getQuestionListModel().getStepInfo().trim().isEmpty()){
                stepNum=0;
                stepInfo=exam.getQuestionListModel().getStepInfo().split(",");
                recordStep();
            }
        }else if(exam.getQuestionListModel().getRecordStyle().equalsIgnoreCase("1")){//定时开启
            showCountDownDialog();
        }else{
            if(exam.getQuestionListModel().getStepInfo()!=null&&!exam.getQuestionListModel().getStepInfo().trim().equalsIgnoreCase("")&&!exam.getQuestionListModel().getStepInfo().trim().isEmpty()){
                stepNum=0;
                stepInfo=exam.getQuestionListModel().getStepInfo().split(",");
                recordStep();
            }else{
                if(exam.getQuestionListModel().getBroadcastUrl()!=null&&!exam.getQuestionListModel().getBroadcastUrl().trim().equalsIgnoreCase("")){
                    // INVISIBLE rather than GONE keeps the layout's space while the broadcast
                    // plays.
                    button_layout.setVisibility(View.INVISIBLE);
                    System.out.println("----------------走了几次 player.play();");
                    play();
                }
            }
        }

    }

    public void initSurfaceView(){
        // Any earlier callback is removed before a new one is added, so repeated onStart calls do
        // not stack callbacks on the same holder.
        surfaceView=(SurfaceView)this.findViewById(R.id.surfaceView1);
        surfaceHolder=surfaceView.getHolder();
        if(surfaceCallback!=null){
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceCallback=new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                System.out.println("--------------surfaceDestroyed ");
                // The holder is cleared so benginRecording knows to fetch it again. The recorder
                // is stopped before the camera is released because the recorder uses the camera.
                surfaceHolder = null;
                stopRecording();
                releaseCamera();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                System.out.println("--------------surfaceCreated ");
                // The camera is opened only once the surface exists, because openCamera attaches
                // the preview to surfaceHolder.
                surfaceHolder = holder;
                RecordActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        openCamera();
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                System.out.println("--------------surfaceChanged width is "+width+" height is "+height );
                if(URLUtils.NEED_USB_CAMAERA){
                    DisplayMetrics displayMetrics = Tools.getDisplayMetrics(RecordActivity.this);
                    float surfaceWidth = width;
                    System.out.println("--------------displayMetrics width is "+displayMetrics.widthPixels+" height is "+displayMetrics.heightPixels );
                    int pixelWidth = (int) surfaceWidth;
                    // For a USB camera the view is resized to a 16:9 box centred in its parent.
                    // For example, a width of 960 gives a height of 960 / 1920 × 1080 = 540, both
                    // in pixels.
                    int pixelHeight = (int) (surfaceWidth / 1920f * 1080f);
                    RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(pixelWidth,pixelHeight);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    surfaceView.setLayoutParams(layoutParams);
                }else{
                    // For a built-in camera the surface buffer is fixed to the size the view
                    // reports.
                    surfaceHolder.setFixedSize(width, height);
                }
                surfaceHolder = holder;
            }
        };
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * Confirmation dialog while recording. Cancel only dismisses it and the recording continues.
     * Confirm saves the status row, stops the recorder and closes the screen.
     */
    public void showFinishDialog() {

        View viewDialog = LayoutInflater.from(this).inflate(R.layout.high_opinion_dialog_layout, null,false);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(RecordActivity.this).setView(viewDialog).create();

        final TextView alertTitle = (TextView)viewDialog.findViewById(R.id.alert_Title_text);
        final TextView alertText=(TextView)viewDialog.findViewById(R.id.alert_content_text);
        alertTitle.setText("提示");
        alertText.setText("当前视频持续录制中，是否结束本次录制？\n结束本次录制，将消耗一次录制机会。");

        //继续录制
        final TextView cancelButton=(TextView)viewDialog.findViewById(R.id.btn_cancel_high_opion);
        cancelButton.setText("继续录制");

        //确定退出
        final TextView okButton = (TextView)viewDialog.findViewById(R.id.btn_agree_high_opion);
        okButton.setText("结束录制");
        okButton.setBackground(Tools.getThemeDrawable(this,R.attr.missionListFinishButton));
        okButton.setTextColor(Tools.getThemeColor(this,R.attr.missionListFinishTextColor));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cleared before stopAll, so the onPause that follows finish() skips its own
                // status write.
                isRecord = false;
                SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+08"));
                String endTime1 = TIME_FORMAT.format(new Date());
                endTime=endTime1;
                // If a status row exists for this exam, group, bId, question and user, it is
                // updated. Status becomes "0", the file is named after startTime, and the answer
                // count drops by one unless it is "-1". The new file is appended to the
                // comma-separated selection list, e.g. "3" becomes "2" and "a.mp4" becomes
                // "a.mp4,123.mp4".
                ArrayList<StatusModel> modelarray=Tools.selectWithExamIdAndTestId(RecordActivity.this,examId,exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId);
                int length = modelarray.size();
                if(length>0){
                    StatusModel model=modelarray.get(0);
                    Tools.updateStatusAndTimesWithExamIdAndTestId40(RecordActivity.this,examId,exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId,"0","",startTime+".mp4",endTime1,!model.getAnswerCount().equalsIgnoreCase("-1") ? ((Integer.parseInt(model.getAnswerCount()))-1)+"":"-1",exam.getDir(), model.getToBeSelect()+","+startTime+".mp4");
                }else{
                    // With no row yet, one is inserted. Its count is the exam's answer count minus
                    // one, or "-1" when that count is negative, e.g. 3 gives "2" and 0 gives "-1".
                    Tools.insertModelType40(RecordActivity.this,examId,exam.getGroupId(),exam.getbId(),userSignId,exam.getQuestionId(),exam.getQuestionListModel().getQuestionVer(),exam.getQuestionListModel().getQuestionDto().getTypeCode(),startTime+".mp4",endTime1,exam.getAnswerCount()>=0 ? (exam.getAnswerCount()-1)+"":"-1",exam.getDir(),startTime+".mp4");
                }
                // The button goes back to its 70 dp idle shape.
                recordButton.setBackgroundResource(R.drawable.record_shape);
                ViewGroup.LayoutParams params = recordButton.getLayoutParams();
                params.height = Tools.dip2px(RecordActivity.this,70);
                params.width = Tools.dip2px(RecordActivity.this,70);
                recordButton.setLayoutParams(params);
                stopRecording();
                stopAll();
                WebSocketService.sendMessage(WebSocketService.FINISH_RECORD, "", null,-1);
            }
        });
        dialog.show();
        final WindowManager windowManager = getWindowManager();
        final Display display = windowManager.getDefaultDisplay();
        // Dialog width is three quarters of the display, using integer division, e.g. 1080 / 4 * 3
        // = 810.
        dialog.getWindow().setLayout(display.getWidth() / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void recordStep(){
        // Shows the overlay for stepInfo[stepNum]. Each overlay reports back through the face or
        // mask callbacks, which advance stepNum and call this again. Past the last step, the
        // record controls are shown.
        if(stepNum<stepInfo.length){
            if(stepInfo[stepNum].equalsIgnoreCase("face")){
                steps_layout.removeAllViewsInLayout();

                // The face-verify overlay takes the required verify count, the skip setting,
                // orientation and camera type. Detection only starts on onFaceDetectStartCallback.
                recordFaceDetect=new RecordFaceDetect(this,this,exam.getQuestionListModel().getFaceVerifyNum(),exam.getQuestionListModel().getFaceVerifySkip(),isHorizontal,cameraType);
                View view=recordFaceDetect.init();
                steps_layout.addView(view);
                button_layout.setVisibility(View.GONE);
                record_timer_text_layout.setVisibility(View.GONE);
                TextView tipsTextView=(TextView)this.findViewById(R.id.record_tips_text);
                tipsTextView.setText("请考生对准人脸识别框点击人脸验证按钮完成人脸验证");
                record_tips_text_layout.setVisibility(View.VISIBLE);
            }else if(stepInfo[stepNum].equalsIgnoreCase("mask")){
                steps_layout.removeAllViewsInLayout();
                RecordMask recordMask=new RecordMask(this,this,isHorizontal,exam.getQuestionListModel().getChangeMaskAngle(),exam.getQuestionListModel().getMaskUrl());
                View view=recordMask.init();
                steps_layout.addView(view);
                button_layout.setVisibility(View.GONE);
                record_timer_text_layout.setVisibility(View.GONE);
                TextView tipsTextView=(TextView)this.findViewById(R.id.record_tips_text);
                // The mask overlay's hint text comes from the question model.
                tipsTextView.setText(exam.getQuestionListModel().getMaskTips());
                record_tips_text_layout.setVisibility(View.VISIBLE);
            }else{
                // An unrecognised step name shows the record controls without playing the
                // broadcast.
                steps_layout.removeAllViewsInLayout();
                button_layout.setVisibility(View.VISIBLE);
                record_timer_text_layout.setVisibility(View.VISIBLE);
                record_tips_text_layout.setVisibility(View.GONE);
            }
        }else{
            steps_layout.removeAllViewsInLayout();
            button_layout.setVisibility(View.VISIBLE);
            record_timer_text_layout.setVisibility(View.VISIBLE);
            record_tips_text_layout.setVisibility(View.GONE);
            // After the last step, the broadcast plays if the question has one, and the button
            // stays hidden until onRadioPlayerStopped. The player was built in initRecord under
            // the same condition.
            if(exam.getQuestionListModel().getBroadcastUrl()!=null&&!exam.getQuestionListModel().getBroadcastUrl().trim().equalsIgnoreCase("")){
                button_layout.setVisibility(View.INVISIBLE);
                try {
                    System.out.println("----------------走了几次");
                    player.play();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    private void initPlayer(String url){
        // An existing player is stopped and released first, so only one stream holds audio at a
        // time.
        if(player!=null){
            player.stop();
            player.release();
            player=null;
        }
        player=new MP3RadioStreamPlayer();
        player.setUrlString(url);
        // This activity is the delegate, so the stream's stop event drives auto-recording.
        player.setDelegate(this);
    }

    public void stopPlayer(){
        if(player!=null){
            player.stop();
            player.release();
            player=null;
        }
    }
    private void play(){
        try {
            // Reuses the player from initRecord, or rebuilds it from broadcastUrl after stopPlayer
            // cleared it. Playback errors are only printed.
            if(player!=null){
                System.out.println("-------------player.getState() is "+player.getState());
                player.play();
            }else{
                initPlayer(broadcastUrl);
                player.play();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onStart(){
        super.onStart();
        System.out.println("----------------------onStart");
        // Builds the recording UI each time the activity starts, after the layout was set in
        // onCreate.
        initRecord();
    }
    @Override
    protected void onPause(){
        super.onPause();
        // Keeps the state from before isRecord is cleared below, so FINISH_RECORD and stopAll run
        // only if a recording was in progress.
        boolean preRecord=isRecord;
        if(URLUtils.NEED_USB_CAMAERA){
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setBluetoothScoOn(false);// 关闭SCO
            audioManager.stopBluetoothSco();// 断开蓝牙SCO连接
        }
        // Leaving mid-recording ends the attempt the same way the finish dialog does. A status row
        // is written and the button is reset. The camera itself is released later by
        // surfaceDestroyed.
        if(isRecord){
            SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+08"));
            String endTime1 = TIME_FORMAT.format(new Date());
            endTime=endTime1;
            isRecord=false;
            ArrayList<StatusModel> modelarray=Tools.selectWithExamIdAndTestId(this,examId,exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId);
            int length = modelarray.size();
            if(length>0){
                StatusModel model=modelarray.get(0);
                Tools.updateStatusAndTimesWithExamIdAndTestId40(this,examId,exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId,"0","",startTime+".mp4",endTime1,!model.getAnswerCount().equalsIgnoreCase("-1") ? ((Integer.parseInt(model.getAnswerCount()))-1)+"":"-1",exam.getDir(), model.getToBeSelect()+","+startTime+".mp4");
            }else{
                Tools.insertModelType40(this,examId,exam.getGroupId(),exam.getbId(),userSignId,exam.getQuestionId(),exam.getQuestionListModel().getQuestionVer(),exam.getQuestionListModel().getQuestionDto().getTypeCode(),startTime+".mp4",endTime1,exam.getAnswerCount()>=0 ? exam.getAnswerCount()-1+"":"-1",exam.getDir(),startTime+".mp4");
            }
            recordButton.setBackgroundResource(R.drawable.record_shape);
            ViewGroup.LayoutParams params = recordButton.getLayoutParams();
            params.height = Tools.dip2px(this,70);
            params.width = Tools.dip2px(this,70);
            recordButton.setLayoutParams(params);
            stopRecording();
        }else{
            // Without a recording, the camera is freed now and the screen stays open; onStart and
            // the surface callbacks reopen it.
            stopRecording();
            releaseCamera();
        }
        if(preRecord){
            WebSocketService.sendMessage(WebSocketService.FINISH_RECORD, "", null,-1);
            stopAll();
        }
    }
    // 停止录像
    protected void stopRecording() {
        // The display resets to zeros whenever the clock exists. MediaRecorder.stop throws
        // RuntimeException when no valid data was captured, so that case is ignored and the
        // recorder is still reset and released. camera.lock takes the camera back from the
        // recorder after benginRecording unlocked it.
        Log.i("videoRecorder", "stopRecording...");
        // 停止计时器
        if (mTimer != null) {
            mTimer.cancel();
            recordTimerTextView.setText("00 : 00 : 00") ;
        }
        if (videoRecorder != null) {
            try {
                try {
                    videoRecorder.stop();
                } catch (RuntimeException e) {

                }
                videoRecorder.reset();
                videoRecorder.release();
                videoRecorder = null;
                camera.lock();
            } catch (Exception e) {

            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared first, so face detection stops receiving frames
            // before the camera is stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void releaseUnstartedRecorder() {
        // Used when benginRecording gives up after creating the recorder but before start(), so
        // stop() is skipped. stopRecording afterwards only cancels the clock, because
        // videoRecorder is already null.
        videoRecorder.reset();
        videoRecorder.release();
        videoRecorder = null;
        camera.lock();
        isRecord = false;
        stopRecording();
        recordButton.setBackgroundResource(R.drawable.record_shape);
        ViewGroup.LayoutParams params = recordButton.getLayoutParams();
        params.height = Tools.dip2px(this,70);
        params.width = Tools.dip2px(this,70);
        recordButton.setLayoutParams(params);
    }


    protected void benginRecording() {
        Log.i("videoRecorder", "beginRecording");
        // Opens a camera only if the surface callback has not already opened one. For type "1" the
        // loop keeps the last back-facing index. With exactly two cameras, the USB flag uses that
        // index; otherwise id 1 is tried, falling back to 0. Any other case opens id 0, e.g. back
        // at 0 and front at 1 without USB picks 1.
        if(camera==null){
            if(cameraType.equalsIgnoreCase("1")){
                int numberOfCameras = Camera.getNumberOfCameras();
                int currentCameraId=0;
                for(int i=0;i<numberOfCameras;i++){
                    Camera.CameraInfo info=new Camera.CameraInfo();
                    Camera.getCameraInfo(i,info);
                    if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){
                        currentCameraId=i;
                    }
                }
                if(numberOfCameras==2){
                    if(URLUtils.NEED_USB_CAMAERA){
                        camera = Camera.open(currentCameraId);
                    }else{
                        try{
                            camera = Camera.open(1);
                        }catch (Exception e){
                            camera = Camera.open(0);
                        }

                    }

                }else{
                    camera = Camera.open(0);
                }

            }else{
                camera = Camera.open(0);
            }
        }

        // getSupportedVideoSizes returns null when video and preview sizes are the same, so the
        // preview list is used then.
        List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedVideoSizes();
        // null means the camera records at its preview sizes.
        if(supportedPreviewSizes==null){
            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        }
        // The camera must be unlocked before MediaRecorder.setCamera can use it; stopRecording and
        // stopAll lock it again.
        camera.unlock();
        videoRecorder = new MediaRecorder();
        videoRecorder.setCamera(camera);
        // 这两项需要放在setOutputFormat之前
        if(URLUtils.NEED_USB_CAMAERA){
            // With SCO on, the voice-communication source picks up the Bluetooth audio route.
            videoRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        }else{
            videoRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }
        videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // 3 * 1024 * 1024 = 3,145,728 bits per second.
        videoRecorder.setVideoEncodingBitRate(3*1024*1024);
        // Only portrait output gets a rotation hint: 270 for camera type "1" and 90 otherwise.
        // None is set for a USB camera.
        if(!isHorizontal){
            if(cameraType.equalsIgnoreCase("1")){
                if(!URLUtils.NEED_USB_CAMAERA){
                    videoRecorder.setOrientationHint(270);
                }
            }else{
                if(!URLUtils.NEED_USB_CAMAERA){
                    videoRecorder.setOrientationHint(90);
                }
            }
        }
        // 设置输出格式
        videoRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Starts from 176x144 and keeps the supported size with the largest area; a tie keeps the
        // earlier one. For example, 640x480 and 1280x720 give 1280x720.
        int maxWidth=176;
        int maxHeight=144;
        // 选取面积最大的视频尺寸
        for(Camera.Size curSize:supportedPreviewSizes){
            System.out.println("curSize.width is "+curSize.width+"   curSize.height is "+curSize.height);
            if((curSize.width*curSize.height)>maxWidth*maxHeight){
                maxWidth=curSize.width;
                maxHeight=curSize.height;
            }
        }
        System.out.println("------------------setFixPictureWidth is "+maxWidth+" setFixPictureHeight is "+maxHeight);
        videoRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        if (Build.VERSION.SDK_INT>22){
            videoRecorder.setAudioSamplingRate(11025);
        }else {
            videoRecorder.setAudioSamplingRate(11025);
        }
        videoRecorder.setVideoEncoder(2);
        // Any area of at least 1920x1080 is replaced by exactly 1920x1080, e.g. 3840x2160 becomes
        // 1920x1080.
        if((maxWidth*maxHeight)>=(1920*1080)){
            maxWidth=1920;
            maxHeight=1080;
        }
        videoRecorder.setVideoSize(maxWidth,maxHeight);
        videoRecorder.setVideoFrameRate(30);
        // Without mounted external storage the recorder is discarded and no recording starts.
        if (!checkSDCard()) {
            Log.e("videoRecorder", "未找到SD卡!");
            releaseUnstartedRecorder();
            return;
        }
        String fileName="" + startTime;
        // The file goes to URLUtils.SAVEPATH / exam directory / startTime.mp4, the same name
        // stored in the status row.
        videoRecorder.setOutputFile(URLUtils.SAVEPATH + "/" +MyApplication.getInstance().getMyExam().getDir() + "/" + fileName + ".mp4");
        // After surfaceDestroyed the holder is null, so it is fetched again from the view before
        // the preview surface is set.
        if(surfaceHolder==null){
            initSurfaceView();
        }
        videoRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        try {
            // prepare must succeed before start. Either failure releases the recorder and restores
            // the idle button.
            videoRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            releaseUnstartedRecorder();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            releaseUnstartedRecorder();
            return;
        }
        videoRecorder.start();
    }
    private void openCamera() {
        Log.i("videoRecorder", "openCamera.");
        try {
            // Uses the same camera choice as benginRecording. If opening fails, it logs and
            // returns without a preview.
            if(cameraType.equalsIgnoreCase("1")){
                int numberOfCameras = Camera.getNumberOfCameras();
                int currentCameraId=0;
                for(int i=0;i<numberOfCameras;i++){
                    Camera.CameraInfo info=new Camera.CameraInfo();
                    Camera.getCameraInfo(i,info);
                    if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){
                        currentCameraId=i;
                    }
                }
                if(numberOfCameras==2){
                    if(URLUtils.NEED_USB_CAMAERA){
                        camera = Camera.open(currentCameraId);
                    }else{
                        try{
                            camera = Camera.open(1);
                        }catch (Exception e){
                            camera = Camera.open(0);
                        }

                    }

                }else{
                    camera = Camera.open(0);
                }

            }else{
                camera = Camera.open(0);
            }

        } catch (Exception e) {
            Log.e("camera", "open camera error!");
            e.printStackTrace();
            return;
        }

        try {
            Camera.Parameters cameraParams = camera.getParameters();
            // Chooses the largest preview area, capped at 1920x1080, with the same rule as
            // benginRecording.
            List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            int maxWidth=176;
            int maxHeight=144;
            for(Camera.Size curSize:supportedPreviewSizes){
                System.out.println("curSize.width is "+curSize.width+"   curSize.height is "+curSize.height);
                if((curSize.width*curSize.height)>maxWidth*maxHeight){
                    maxWidth=curSize.width;
                    maxHeight=curSize.height;
                }
            }
            if((maxWidth*maxHeight)>=(1920*1080)){
                maxWidth=1920;
                maxHeight=1080;
            }
            // With exactly two cameras and type "2", continuous video focus is also set; every
            // other case sets only the preview size.
            if(Camera.getNumberOfCameras() == 2){
                if(cameraType.equalsIgnoreCase("2")){
                    cameraParams.setPreviewSize(maxWidth, maxHeight);
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                else{
                    cameraParams.setPreviewSize(maxWidth, maxHeight);
                }
            }else{
                cameraParams.setPreviewSize(maxWidth, maxHeight);
            }
            camera.setParameters(cameraParams);
            camera.setPreviewDisplay(surfaceHolder);
            // Portrait with a built-in camera rotates the on-screen preview by 90 degrees;
            // landscape and USB cameras keep it as delivered.
            if(!isHorizontal){
                if(!URLUtils.NEED_USB_CAMAERA){
                    camera.setDisplayOrientation(90);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even when attaching the preview display threw IOException.
        camera.startPreview();
    }

    private boolean checkSDCard() {
        // True only when external storage reports MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
    /**
     * 创建目录
     *
     * @param dirPath
     *            目录路径
     */
    public static int createDir(String dirPath) {
        // Returns 2 if the path already exists, without checking that it is a directory; 1 if
        // mkdirs creates it; 3 if mkdirs fails.
        File file = new File(dirPath);

        if (file.exists()) {
            return 2;
        }
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }

        // 创建目录
        if (file.mkdirs()) {
            return 1;
        } else {
            return 3;
        }
    }
    public void stopAll(){
        // Tears the screen down. It disables auto-record, stops the broadcast, the exam timer and
        // the recording clock, dismisses the countdown, closes the activity and turns SCO off.
        // finish() does not return early, so the recorder cleanup after it still runs.
        WebSocketService.sendMessage(WebSocketService.HEART, "RecordActivity backBtnClicked", null,-1);
        isCanAutoRecord=false;
        stopPlayer();
        stopListTimer();
        if (mTimer!=null){
            mTimer.cancel();
            mTimer.purge();
            mTimer=null;
        }
        if(countDownDialog!=null){
            countDownDialog.dismiss();
        }
        finish();
        if(URLUtils.NEED_USB_CAMAERA){
            if(manager!=null){
                manager.setBluetoothScoOn(false);// 关闭SCO
                manager.stopBluetoothSco();// 断开蓝牙SCO连接
            }
        }

        // Stops any recorder still running; one that fails to stop is left as it is, since the
        // exception is swallowed.
        if (videoRecorder != null) {
            try {
                videoRecorder.stop();
                videoRecorder.reset();
                videoRecorder.release();
                videoRecorder = null;
                camera.lock();
            } catch (Exception e) {

            }
        }

    }
    public void backBtnClicked(View view) {
        // Ends through the finish dialog while recording; otherwise leaves at once.
        if (isRecord) {
            showFinishDialog();
        } else {
            stopAll();
        }
    }
    private void setTimerTask() {
        // Counters restart at zero for each recording. The timer fires at once and then every
        // second, so the first tick already counts one second.
        ss=0;
        mm=0;
        hh=0;
        // With a recording length of zero or more, only elapsed seconds are sent as arg1 in what
        // 2, and doActionHandler counts down. A length of 0 also lands here, so the first tick
        // already reports the end. Otherwise the clock counts up as hh:mm:ss.
        if(exam.getQuestionListModel().getRecordSec()>-1){
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ss = ss+1;
                    Message message = new Message();
                    message.what = 2;
                    message.arg1=ss;
                    doActionHandler.sendMessage(message);
                }

            }, 0, 1000);
        }else{
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {


                    ss = ss+1;
                    // Seconds roll into minutes at 60, and minutes into hours at 60, e.g. 0:59:59
                    // then 1:00:00.
                    if(ss==60){
                        ss=0;
                        mm=mm+1;
                    }
                    if(mm==60){
                        mm=0;
                        hh=hh+1;
                    }
                    Message message = new Message();
                    message.what = 1;
                    doActionHandler.sendMessage(message);
                }

            }, 0, 1000);

        }
    }
    //用来处理定时录制视频过程中ui和后台的交互
    private Handler doActionHandler = new Handler() {
        // what 1 shows the count-up clock. what 2 shows the remaining recording time, or hands
        // over to the exam handler once the length is used up.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                String stringHh;
                // Each field is padded to two digits, e.g. hh = 5 gives "05"; values above 99 are
                // printed as is.
                if (hh > 9) {
                    stringHh = hh + "";
                } else {
                    stringHh = "0" + hh;
                }
                String stringMm;
                if (mm > 9) {
                    stringMm = mm + "";
                } else {
                    stringMm = "0" + mm;
                }
                String stringSs;
                if (ss > 9) {
                    stringSs = ss + "";
                } else {
                    stringSs = "0" + ss;
                }
                recordTimerTextView.setText(stringHh + " : " + stringMm
                        + " : " + stringSs);
            }else if(msg.what==2){
                // Sends what 1 to the exam handler from startListTimer, which runs stopAll while
                // recording.
                if(exam.getQuestionListModel().getRecordSec()-msg.arg1<=0){
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }else{
                    // Remaining seconds become a millis string, e.g. length 90 after 30 ticks
                    // gives "60000".
                    recordTimerTextView.setText(Tools.formatDuringHours((exam.getQuestionListModel().getRecordSec()-msg.arg1)+"000"));
                }
            }

        }
    };

    private void stopListTimer() {
        // Cancels and drops the exam-time timer; purge clears its cancelled tasks.
        if (timer!=null){
            timer.cancel();
            timer.purge();
            timer=null;
        }
    }
    private void startListTimer() {
        // The exam start time is read as a millis string from the first stored row for this exam
        // and user, so a row must exist.
        List<StatusModel> modelArray=Tools.selectExamTimeWithExamIdUserSignId(RecordActivity.this,examId+"",userSignId);
        final String examStartTime=modelArray.get(0).getStartTime();
        if (timer!=null){
            timer.cancel();
            timer.purge();
            timer=null;
        }
        timer=new Timer();
        final String endTime=MyApplication.getInstance().getMyExam().getExamMin()+"";
        // A negative exam length means the limit is the exam end date minus the start time. A
        // missing end date uses the current time instead.
        if(MyApplication.getInstance().getMyExam().getExamMin()<0){
            String examEndDateVal=MyApplication.getInstance().getMyExam().getExamEndDateVal();
            long examEndTime1 = System.currentTimeMillis();
            if(examEndDateVal!=null){
                examEndTime1=DateTools.stringToLong(examEndDateVal,"yyyy-MM-dd HH:mm:ss");
            }
            endTime1=examEndTime1-Long.parseLong(examStartTime);
        }else{
            // Minutes become millis, e.g. 60 gives 3,600,000. If start plus length passes the end
            // date, the limit is cut to end minus start. For example, start 1,000,000, length
            // 3,600,000 and end 3,000,000 give 2,000,000.
            endTime1=60*Integer.parseInt(endTime)*1000;
            if(MyApplication.getInstance().getMyExam().getExamEndDateVal()!=null && !MyApplication.getInstance().getMyExam().getExamEndDateVal().equalsIgnoreCase("")){
                long examEndTime1=DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamEndDateVal(),"yyyy-MM-dd HH:mm:ss");
                if((Long.parseLong(examStartTime)+endTime1)>examEndTime1){
                    endTime1=examEndTime1-Long.parseLong(examStartTime);
                }
            }

        }

        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                // Runs every second from now. Past the limit it posts what 1; otherwise it stores
                // the millis left in leftTime and posts what 3.
                long  nowTime= System.currentTimeMillis();
                long time=(nowTime-Long.parseLong(examStartTime));
                if(time>=endTime1){
                    Message message=new Message();
                    message.what=1;
                    handler.sendMessage(message);
                }
                if(time<endTime1){
                    leftTime=endTime1-time;
                    Message message=new Message();
                    message.what=3;
                    handler.sendMessage(message);
                }
            }
        };
        // Created here, on the UI thread through onStart, so every message is handled on the UI
        // thread.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case 1 :
                        // While recording, stopAll closes the screen and leaves isRecord set, so
                        // the onPause that follows still writes the status row and sends
                        // FINISH_RECORD. Otherwise the timeout dialog is shown and the timer
                        // stopped, so the dialog is not stacked every second.
                        if(isRecord){
                            stopAll();
                        }else{
                            showDialog();
                            stopListTimer();
                        }
                        break;
                    case 2:
                        // Countdown tick: it shows the number while above zero. At zero it clicks
                        // record, restores the start value of 4, cancels the countdown timer and
                        // dismisses its dialog.
                        countDown=countDown-1;
                        if(countDown>0){
                            count_down_text.setText(countDown+"");
                        }else{
                            RecordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recordButton.callOnClick();
                                    countDown=4;
                                    if(countDownTimer!=null){
                                        countDownTimer.cancel();
                                        countDownTimer.purge();
                                        countDownTimer=null;
                                    }
                                    if(countDownDialog!=null){
                                        try{
                                            countDownDialog.dismiss();
                                        }catch (Exception e){

                                        }

                                    }
                                }
                            });

                        }
                        break;
                    case 3:
                        // Shows the remaining exam time formatted from leftTime.
                        TextView textView=(TextView)RecordActivity.this.findViewById(R.id.exam_left_time);
                        String time=Tools.formatDuring(leftTime+"");
                        textView.setText("考试剩余 " +time);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        timer.schedule(task,0,1000);
    }
    private void showDialog(){
        // Time-over dialog with one button, which closes the screen through stopAll.
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.one_opinion_dialog_layout, null,false);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(viewDialog).create();
        final TextView alertText=(TextView)viewDialog.findViewById(R.id.alert_content_text);
        alertText.setText("当前考试已超时，不可再进行答题，点击返回已上传本场考试");
        alertText.setTextSize(15);
        //确定
        final TextView cancelButton=(TextView)viewDialog.findViewById(R.id.btn_cancel_high_opion);
        cancelButton.setText("确定");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopAll();
            }
        });
        dialog.show();
        final WindowManager windowManager = getWindowManager();
        final Display display = windowManager.getDefaultDisplay();
        // Dialog width is three quarters of the display, e.g. 1080 / 4 * 3 = 810.
        dialog.getWindow().setLayout(display.getWidth() / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public void showCountDownDialog() {
        // Countdown dialog that cannot be cancelled by back or by touching outside. Its width is
        // six sevenths of the display, e.g. 1080 / 7 * 6 = 924.
        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this,R.style.TransparentDialog);
        View countDownView = LayoutInflater.from(this).inflate(R.layout.count_down_layout, null,false);
        count_down_text=(TextView)countDownView.findViewById(R.id.count_down_text);
        alertDialogBuilder.setView(countDownView);
        countDownDialog= alertDialogBuilder.create();
        countDownDialog.setCancelable(false);
        countDownDialog.setCanceledOnTouchOutside(false);
        countDownDialog.show();
        final WindowManager windowManager = getWindowManager();
        final Display display = windowManager.getDefaultDisplay();
        countDownDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only one countdown timer is created. It posts what 2 to the exam handler at once and
        // then every second.
        if(countDownTimer==null){
            countDownTimer= new Timer();
            TimerTask task=new TimerTask() {
                @Override
                public void run() {
                    Message message=new Message();
                    message.what=2;
                    handler.sendMessage(message);

                }
            };
            countDownTimer.schedule(task,0,1000);
        }
    }
    @Override
    protected void onDestroy() {
        System.out.println("----------------------onDestroy");
        super.onDestroy();
    }

    @Override
    public void onFaceDetectStartCallback() {
        // Called by RecordFaceDetect when verification starts. Every preview frame is handed to
        // detect. This needs the camera opened by openCamera, since camera is used without a null
        // check.
        recordFaceDetect.hideButton();
        recordFaceDetect.setShouldDetectTrue();
        camera.setPreviewCallback(new Camera.PreviewCallback() {//预览回调
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if(recordFaceDetect!=null){
                    recordFaceDetect.detect(data,camera);
                }
            }
        });
    }

    @Override
    public void onFaceDetectCantSkipCallback() {
        // Verification failed and cannot be skipped. Frames stop reaching the detector, and the
        // button returns for another try.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(camera!=null){
                    camera.setPreviewCallback(null);
                }
                recordFaceDetect.showButton();
            }
        });
    }

    @Override
    public void onFaceDetectSkipCallback() {
        // Verification passed or may be skipped. Frames stop, and the next step is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(camera!=null){
                    camera.setPreviewCallback(null);
                }
                stepNum=stepNum+1;
                recordStep();
            }
        });
    }

    @Override
    public void onMaskStandbyCallback() {
        // The mask overlay is ready, so the flow moves to the next step.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepNum=stepNum+1;
                recordStep();
            }
        });
    }

    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer player) {

    }

    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer player) {

    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer player) {
        // When the broadcast ends, the button is shown and clicked. If nothing is recording, that
        // starts a recording; if one is running, it opens the finish dialog. After stopAll,
        // isCanAutoRecord is false and nothing happens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isCanAutoRecord){
                    button_layout.setVisibility(View.VISIBLE);
                    recordButton.callOnClick();
                }
            }
        });
    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer player) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back-key event is consumed, so the hardware back key does nothing here; the screen
        // is left through backBtnClicked or stopAll.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
