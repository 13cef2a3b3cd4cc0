/*
 * Records a video answer to one exam question with the Android Camera and MediaRecorder, shows the
 * preview on a SurfaceView and saves the clip in the exam's directory, named after the start time
 * in milliseconds. onCreate reads the Exam from the launching Intent and picks the layout and
 * orientation. onStart calls initRecord, which registers the surface callbacks that open and
 * release the camera, builds the time-up handler and, when a broadcast URL exists, prepares a
 * stream player whose stop event presses the record button. The record button starts a one-second
 * Timer and benginRecording; a later press opens the finish dialog, which writes or updates a
 * status row through Tools, stops the recorder and closes the activity through stopAll.
 * Face-detection and mask steps report back through callbacks that advance stepNum and call
 * recordStep, and onPause saves an unfinished recording the same way the finish dialog does.
 */
package com.aldetia.artplatform.ui.institution;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.test.RecordFaceDetect;
import com.aldetia.artplatform.ui.test.RecordFaceDetectCallback;
import com.aldetia.artplatform.ui.test.RecordMask;
import com.aldetia.artplatform.ui.test.RecordMaskCallback;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamDelegate;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class InstitutionRecordActivity extends AppCompatActivity implements RecordFaceDetectCallback, RecordMaskCallback, MP3RadioStreamDelegate {

    /**
     * Set only in USB-camera mode, so that stopAll can turn Bluetooth SCO off again on this same
     * manager.
     */
    private AudioManager manager;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaRecorder videoRecorder;
    private Camera camera;
    private String myVideofilepath = "sdcard/myvideo.mp4";
    private Button recordButton;
    /**
     * Milliseconds when recording began. It names the output file in benginRecording and the file
     * written to the status row, so both must use this one value.
     */
    private long startTime;
    private long endTime1;
    /**
     * Formatted end time, pattern yyyy-MM-dd HH:mm:ss in GMT+08, set just before a recording is
     * saved to the status row.
     */
    private String endTime;
    /**
     * Paper id of the application's current exam as a string; with userSignId it keys the
     * status-row lookups and the exam-time query.
     */
    private String examId;
    /**
     * Read from the Intent and compared with equalsIgnoreCase, so it must not be null. "1" makes
     * camera selection prefer the front-facing id, "2" adds continuous video focus when two
     * cameras exist, and any other value opens camera 0.
     */
    private String cameraType;
    private String userSignId;
    /**
     * Return codes of createDir: new directory made, path already there, or mkdirs failed.
     */
    public static final int FLAG_SUCCESS = 1;
    public static final int FLAG_EXISTS = 2;
    public static final int FLAG_FAILED = 3;
    /**
     * True from the record press until the finish dialog or onPause saves the clip. It decides
     * whether the button, the back action and a time-up stop the recording or just close.
     */
    private boolean isRecord = false;
    /**
     * Exam end time in epoch milliseconds, parsed in onCreate from the app's exam with pattern
     * yyyy-MM-dd HH:mm:ss.
     */
    private long examEndTime;
    private Exam exam;
    private RelativeLayout button_layout;
    private RelativeLayout record_timer_text_layout;
    private TextView recordTimerTextView;
    private RelativeLayout record_tips_text_layout;
    private RelativeLayout steps_layout;

    private Timer mTimer;
    private String[] stepInfo;
    /**
     * Elapsed-time counters. The record Timer thread writes them and doActionHandler reads them on
     * the main thread.
     */
    private int hh = 0;
    private int mm = 0;
    private int ss = 0;
    private boolean isNeedMask = false;
    private boolean isPreview;
    private boolean isRequest;
    int CAMERA_WIDHT = 0;
    int CAMERA_HEIGHT = 0;
    private long leftTime;
    private Button clobtn;
    private Button opbtn;

    /**
     * Stream player for the question's broadcast audio. stopPlayer sets it to null, and play()
     * then builds a new one from broadcastUrl.
     */
    private MP3RadioStreamPlayer player;
    androidx.appcompat.app.AlertDialog dialog;
    private String broadcastUrl;

    /**
     * Built while the activity is constructed, so the no-argument Handler binds to the main
     * thread's Looper and can touch views. The record Timer sends what 1 for count-up display and
     * what 2 for countdown display.
     */
    private Handler doActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Count-up display with two-digit padding, for example hh=1, mm=5, ss=42 shows "01 :
            // 05 : 42".
            if (msg.what == 1) {
                String hpStr;
                String mPtr;
                String sPtr;
                if (hh > 9) {
                    hpStr = hh + "";
                } else {
                    hpStr = "0" + hh;
                }
                if (mm > 9) {
                    mPtr = mm + "";
                } else {
                    mPtr = "0" + mm;
                }
                if (ss > 9) {
                    sPtr = ss + "";
                } else {
                    sPtr = "0" + ss;
                }
                recordTimerTextView.setText(hpStr + " : " + mPtr + " : " + sPtr);
            } else if (msg.what == 2) {
                // Count down from the question's recording limit
                if (exam.getQuestionListModel().getRecordSec() - msg.arg1 <= 0) {
                    // At zero remaining seconds the time-up message goes to the handler from
                    // startListTimer, which calls stopAll while recording. For example recordSec
                    // 90 and arg1 90 gives 0 and stops.
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } else {
                    // Remaining seconds get "000" appended to form a millisecond string, for
                    // example recordSec 90 and arg1 30 pass "60000" to Tools.formatDuringHours.
                    recordTimerTextView.setText(Tools.formatDuringHours(exam.getQuestionListModel().getRecordSec() - msg.arg1 + "000"));
                }
            }
        }
    };
    /**
     * Built in startListTimer and null until initRecord runs. It handles what 1 (time up), 2
     * (countdown tick) and 3 (exam time left).
     */
    private Handler handler;

    private TextView count_down_text;
    /**
     * Kept so stopAll and the countdown's last tick can dismiss it.
     */
    private AlertDialog countDownDialog;

    /**
     * Each tick decrements before display, so the dialog shows 3, 2, 1 and the fourth tick presses
     * the record button and resets this to 4.
     */
    private int countDown = 4;
    private Timer countDownTimer;
    /**
     * stopAll clears this so a player stop that arrives while the activity closes does not start a
     * recording.
     */
    private boolean isCanAutoRecord = true;

    /**
     * Needs an "exam" extra in the Intent, because its question model is read at once. Only
     * layout, orientation, screen-on and the ids are set here; views and camera are bound later in
     * initRecord from onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        System.out.println("----------------------onCreate");
        WebSocketService.sendMessage(WebSocketService.HEART, "RecordActivity onCreate", null, -1);

        // In USB-camera mode audio is routed through Bluetooth SCO; onPause and stopAll switch it
        // off again.
        if (URLUtils.NEED_USB_CAMAERA) {
            manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            manager.setBluetoothScoOn(true);
            manager.startBluetoothSco();
        }
        exam = (Exam) intent.getSerializableExtra("exam");
        System.out.println("------------exam.getQuestionListModel().getFaceVerify() is " + exam.getQuestionListModel().getRecordSec());
        // A missing or blank screen type means landscape; otherwise only "0" means landscape and
        // every other value gives the portrait layout.
        if (exam.getQuestionListModel().getScreenType() == null || exam.getQuestionListModel().getScreenType().trim().equalsIgnoreCase("") || exam.getQuestionListModel().getScreenType().trim().isEmpty()) {
            isHorizontal = true;
        } else {
            isHorizontal = exam.getQuestionListModel().getScreenType().equalsIgnoreCase("0");
        }

        if (isHorizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_institution_record_horizontal);
        } else {
            setContentView(R.layout.activity_institution_record);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Concatenating with "" turns the numeric ids into the strings that the Tools lookups
        // take.
        examId = "" + MyApplication.getInstance().getMyExam().getPaperId();

        cameraType = intent.getStringExtra("cameraType");
        userSignId = "" + MyApplication.getInstance().getMyExam().getId();
        examEndTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamEndDateVal(), "yyyy-MM-dd HH:mm:ss");
        isCanAutoRecord = true;


    }


    /**
     * Landscape also skips the recorder orientation hint and the preview display rotation.
     */
    private boolean isHorizontal;
    /**
     * Kept in a field so each initRecord or initSurfaceView call removes the earlier callback
     * first; otherwise every onStart would add one more callback that opens the camera.
     */
    private SurfaceHolder.Callback recordSurfaceCallback;

    /**
     * Runs on each onStart. With a positive limit the timer text starts at the full limit, for
     * example recordSec 90 passes "90000". The broadcast player is only prepared here; recordStep
     * starts it once the steps are done.
     */
    public void initRecord() {
        // The time-up message of the record timer goes to the handler made here.
        startListTimer();
        recordButton = (Button) findViewById(R.id.record_button);
        button_layout = (RelativeLayout) findViewById(R.id.button_layout);
        record_timer_text_layout = (RelativeLayout) findViewById(R.id.record_timer_text_layout);
        recordTimerTextView = (TextView) findViewById(R.id.record_timer_text);
        recordTimerTextView.setText("00 : 00 : 00");
        if (exam.getQuestionListModel().getRecordSec() > 0) {
            recordTimerTextView.setText(Tools.formatDuringHours(exam.getQuestionListModel().getRecordSec() + "000"));
        }
        record_tips_text_layout = (RelativeLayout) findViewById(R.id.record_tips_text_layout);
        record_tips_text_layout.setVisibility(View.GONE);
        steps_layout = (RelativeLayout) findViewById(R.id.steps_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        surfaceHolder = surfaceView.getHolder();
        if (recordSurfaceCallback != null) {
            surfaceHolder.removeCallback(recordSurfaceCallback);
        }
        recordSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                System.out.println("--------------surfaceDestroyed ");
                // The holder is cleared before the stop so a later benginRecording rebuilds it
                // through initSurfaceView. The recorder is stopped before the camera is released
                // because it is still using the camera.
                surfaceHolder = null;
                stopRecording();
                releaseCamera();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                System.out.println("--------------surfaceCreated ");
                // The holder is stored before openCamera runs, since openCamera hands
                // surfaceHolder to setPreviewDisplay.
                surfaceHolder = holder;
                InstitutionRecordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openCamera();
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                System.out.println("--------------surfaceChanged width is " + width + " height is " + height);
                // USB mode resizes the view itself to the 16:9 box and centres it; other modes fix
                // the surface buffer to the size reported here.
                if (URLUtils.NEED_USB_CAMAERA) {
                    final DisplayMetrics displayMetrics = Tools.getDisplayMetrics(InstitutionRecordActivity.this);

                    System.out.println("--------------displayMetrics width is " + displayMetrics.widthPixels + " height is " + displayMetrics.heightPixels);
                    // Size the preview to a 16:9 box based on the surface width
                    int owidth = width;
                    // For example, a surface width of 1280 gives 720 and 1920 gives 1080, both
                    // in pixels.
                    int oheight = (int) (width / 1920f * 1080f);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(owidth, oheight);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    surfaceView.setLayoutParams(lp);
                } else {
                    surfaceHolder.setFixedSize(width, height);
                }
                surfaceHolder = holder;
            }
        };
        surfaceHolder.addCallback(recordSurfaceCallback);
        if (exam.getQuestionListModel().getBroadcastUrl() != null && !exam.getQuestionListModel().getBroadcastUrl().trim().equalsIgnoreCase("")) {
            // The broadcast URL is mapped to a local file in the exam's directory before it goes
            // to the player.
            broadcastUrl = Tools.getLocalFilepath(this, exam.getQuestionListModel().getBroadcastUrl(), MyApplication.getInstance().getMyExam().getDir());
            initPlayer(broadcastUrl);
        }

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While recording, a press only opens the finish dialog, so one stray tap cannot
                // end the recording.
                if (isRecord) {
                    showFinishDialog();

                } else {
                    // A new Timer each time, because stopRecording cancels the old one and a
                    // cancelled java.util.Timer cannot schedule again.
                    mTimer = new Timer();
                    setTimerTask();

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
                    simpleDateFormat.format(new java.util.Date());
                    // Set before benginRecording, which uses it as the output file name.
                    startTime = System.currentTimeMillis();

                    isRecord = true;
                    WebSocketService.sendMessage(WebSocketService.BEGIN_RECORD, "", null, -1);

                    InstitutionRecordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While recording the button shrinks to a 30dp red block; the finish
                            // dialog, onPause and releaseUnstartedRecorder restore the 70dp record
                            // shape.
                            recordButton.setBackgroundResource(R.drawable.red_block);
                            ViewGroup.LayoutParams layoutParams = recordButton.getLayoutParams();
                            layoutParams.height = Tools.dip2px(InstitutionRecordActivity.this, 30);
                            layoutParams.width = Tools.dip2px(InstitutionRecordActivity.this, 30);
                            recordButton.setLayoutParams(layoutParams);
                            benginRecording();
                        }
                    });
                }

            }
        });

    }

    /**
     * Registers the same surface callbacks as initRecord but does nothing else. benginRecording
     * calls it when surfaceHolder was cleared, and it sets the field again from the SurfaceView
     * before setPreviewDisplay needs it.
     */
    public void initSurfaceView() {
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        surfaceHolder = surfaceView.getHolder();
        if (recordSurfaceCallback != null) {
            surfaceHolder.removeCallback(recordSurfaceCallback);
        }
        recordSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                System.out.println("--------------surfaceDestroyed ");
                surfaceHolder = null;
                stopRecording();
                releaseCamera();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                System.out.println("--------------surfaceCreated ");
                surfaceHolder = holder;
                InstitutionRecordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openCamera();
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                System.out.println("--------------surfaceChanged width is " + width + " height is " + height);
                if (URLUtils.NEED_USB_CAMAERA) {
                    final DisplayMetrics displayMetrics = Tools.getDisplayMetrics(InstitutionRecordActivity.this);

                    System.out.println("--------------displayMetrics width is " + displayMetrics.widthPixels + " height is " + displayMetrics.heightPixels);
                    int owidth = width;
                    int oheight = (int) (width / 1920f * 1080f);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(owidth, oheight);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    surfaceView.setLayoutParams(lp);
                } else {
                    surfaceHolder.setFixedSize(width, height);
                }
                surfaceHolder = holder;
            }
        };
        surfaceHolder.addCallback(recordSurfaceCallback);
    }

    /**
     * Two-button confirmation shown while recording. The cancel button only dismisses it. The
     * agree button saves the status row, restores the button, stops the recorder, closes the
     * activity and sends FINISH_RECORD.
     */
    public void showFinishDialog() {
        View alertView = LayoutInflater.from(this).inflate(R.layout.high_opinion_dialog_layout, null, false);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(alertView).create();
        TextView alert_Title_text = (TextView) alertView.findViewById(R.id.alert_Title_text);
        TextView alert_content_text = (TextView) alertView.findViewById(R.id.alert_content_text);
        alert_Title_text.setText("提示");
        alert_content_text.setText("当前视频持续录制中，是否结束本次录制？\n" + "结束本次录制，将消耗一次录制机会。");
        TextView btn_cancel_high_opion = (TextView) alertView.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("继续录制");
        TextView btn_agree_high_opion = (TextView) alertView.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("结束录制");
        btn_agree_high_opion.setBackground(Tools.getThemeDrawable(this, R.attr.missionListFinishButton));
        btn_agree_high_opion.setTextColor(Tools.getThemeColor(this, R.attr.missionListFinishTextColor));
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                isRecord = false;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
                endTime = simpleDateFormat.format(new java.util.Date());
                // Rows are matched on exam, group, b id, question and user sign id; the first
                // match is updated, and with no match a new row is inserted.
                ArrayList<StatusModel> statusModelArrayList = Tools.selectWithExamIdAndTestId(InstitutionRecordActivity.this, examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);

                if (statusModelArrayList.size() > 0) {

                    StatusModel model = statusModelArrayList.get(0);
                    // An answer count of "-1" is kept as is; any other value must parse as an int
                    // and is lowered by one, for example "3" becomes "2". The new file is appended
                    // to the to-be-selected list after a comma, for example "1.mp4" becomes
                    // "1.mp4,2.mp4".
                    Tools.updateStatusAndTimesWithExamIdAndTestId40(InstitutionRecordActivity.this, examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, "0", "", startTime + ".mp4", endTime,
                            model.getAnswerCount().equalsIgnoreCase("-1") ? "-1" : ("" + (Integer.parseInt(model.getAnswerCount()) - 1)), exam.getDir(), model.getToBeSelect() + "," + startTime + ".mp4");
                } else {

                    // A first save takes the exam's own answer count less one, writes "-1" for a
                    // negative count, and lists only this file.
                    Tools.insertModelType40(InstitutionRecordActivity.this, examId, exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), startTime + ".mp4", endTime, exam.getAnswerCount() < 0 ? "-1" : ("" + (exam.getAnswerCount() - 1)), exam.getDir(),
                            startTime + ".mp4");

                }
                recordButton.setBackgroundResource(R.drawable.record_shape);
                ViewGroup.LayoutParams layoutParams = recordButton.getLayoutParams();
                layoutParams.height = Tools.dip2px(InstitutionRecordActivity.this, 70);
                layoutParams.width = Tools.dip2px(InstitutionRecordActivity.this, 70);
                recordButton.setLayoutParams(layoutParams);


                // The recorder is stopped before stopAll so the file is closed before the activity
                // finishes.
                stopRecording();

                stopAll();


                WebSocketService.sendMessage(WebSocketService.FINISH_RECORD, "", null, -1);
            }
        });
        dialog.show();
        // The window is sized after show(), to three quarters of the display width, for example
        // 1080 pixels gives 810.
        dialog.getWindow().setLayout((getWindowManager().getDefaultDisplay().getWidth() / 4) * 3, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the step at stepNum from stepInfo, so stepInfo must be set and stepNum starts at 0.
     * "face" and "mask" replace the step area with their views and hide the record controls; any
     * other entry shows the controls. Past the last step the controls come back and, with a
     * broadcast, the button is hidden until the audio ends.
     */
    public void recordStep() {

        if (stepNum < stepInfo.length) {

            if (stepInfo[stepNum].equalsIgnoreCase("face")) {
                steps_layout.removeAllViewsInLayout();

                // Kept in a field because the preview callback set in onFaceDetectStartCallback
                // passes each frame to it.
                recordFaceDetect = new RecordFaceDetect(this, this, exam.getQuestionListModel().getFaceVerifyNum(), exam.getQuestionListModel().getFaceVerifySkip(), isHorizontal, cameraType);
                View view = recordFaceDetect.init();
                steps_layout.addView(view);
                button_layout.setVisibility(View.GONE);
                record_timer_text_layout.setVisibility(View.GONE);
                TextView record_tips_text = (TextView) findViewById(R.id.record_tips_text);
                record_tips_text.setText("请考生对准人脸识别框点击人脸验证按钮完成人脸验证");
                record_tips_text_layout.setVisibility(View.VISIBLE);
            } else if (stepInfo[stepNum].equalsIgnoreCase("mask")) {

                steps_layout.removeAllViewsInLayout();
                RecordMask recordMask = new RecordMask(this, this, isHorizontal, exam.getQuestionListModel().getChangeMaskAngle(), exam.getQuestionListModel().getMaskUrl());
                View view = recordMask.init();
                steps_layout.addView(view);
                button_layout.setVisibility(View.GONE);
                record_timer_text_layout.setVisibility(View.GONE);
                TextView record_tips_text = (TextView) findViewById(R.id.record_tips_text);
                record_tips_text.setText(exam.getQuestionListModel().getMaskTips());
                record_tips_text_layout.setVisibility(View.VISIBLE);

            } else {
                steps_layout.removeAllViewsInLayout();
                button_layout.setVisibility(View.VISIBLE);
                record_timer_text_layout.setVisibility(View.VISIBLE);
                record_tips_text_layout.setVisibility(View.GONE);

            }
        } else {
            steps_layout.removeAllViewsInLayout();
            button_layout.setVisibility(View.VISIBLE);
            record_timer_text_layout.setVisibility(View.VISIBLE);
            record_tips_text_layout.setVisibility(View.GONE);

            if (exam.getQuestionListModel().getBroadcastUrl() != null && !exam.getQuestionListModel().getBroadcastUrl().trim().equalsIgnoreCase("")) {
                // INVISIBLE keeps the layout space while the broadcast plays; onRadioPlayerStopped
                // shows it again and presses record.
                button_layout.setVisibility(View.INVISIBLE);
                try {
                    System.out.println("----------------走了几次");
                    player.play();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }


    /**
     * Stops and releases any earlier player before it builds a new one, so an earlier stream is
     * not left playing. The delegate is this activity, which gets the stop event.
     */
    private void initPlayer(String broadcastUrl) {


        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        player = new MP3RadioStreamPlayer();
        player.setUrlString(broadcastUrl);
        player.setDelegate(this);
    }

    /**
     * Setting the field to null makes play() build a new player on its next call.
     */
    public void stopPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

    }

    /**
     * Plays the current player, or first builds one from broadcastUrl when stopPlayer has cleared
     * it; an IOException is only printed.
     */
    private void play() {
        try {
            if (player != null) {
                System.out.println("-------------player.getState() is " + player.getState());
                player.play();
            } else {
                initPlayer(broadcastUrl);
                player.play();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onStart() {
        super.onStart();

        System.out.println("----------------------onStart");

        // Runs on every start, so views are bound again and the surface callback is swapped for a
        // new one.
        initRecord();
    }

    /**
     * Turns Bluetooth SCO off in USB mode. While recording it saves the status row like the finish
     * dialog, but sends no FINISH_RECORD, does not finish the activity and does not call
     * releaseCamera; otherwise it stops the recorder and releases the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (URLUtils.NEED_USB_CAMAERA) {
            AudioManager audioManager = (AudioManager) getSystemService(
                    Context.AUDIO_SERVICE);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }

        if (isRecord) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
            endTime = simpleDateFormat.format(new java.util.Date());
            isRecord = false;
            ArrayList<StatusModel> statusModelArrayList = Tools.selectWithExamIdAndTestId(this, examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);

            if (statusModelArrayList.size() > 0) {
                StatusModel model = statusModelArrayList.get(0);
                Tools.updateStatusAndTimesWithExamIdAndTestId40(this, examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, "0", ""
                        , startTime + ".mp4", endTime,
                        model.getAnswerCount().equalsIgnoreCase("-1") ? "-1" : ("" + (Integer.parseInt(model.getAnswerCount()) - 1)), exam.getDir(), model.getToBeSelect() + "," + startTime + ".mp4");
            } else {
                Tools.insertModelType40(this, examId, exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), startTime + ".mp4", endTime, exam.getAnswerCount() < 0 ? "-1":(""+ (exam.getAnswerCount() - 1)) , exam.getDir(),
                        startTime + ".mp4");
            }
            recordButton.setBackgroundResource(R.drawable.record_shape);
            ViewGroup.LayoutParams layoutParams = recordButton.getLayoutParams();
            layoutParams.height = Tools.dip2px(this, 70);
            layoutParams.width = Tools.dip2px(this, 70);
            recordButton.setLayoutParams(layoutParams);
            stopRecording();
        } else {
            stopRecording();
            releaseCamera();
        }

    }

    /**
     * Cancels the record timer and resets its text, then ends the recorder. MediaRecorder.stop
     * throws when nothing usable was recorded, so that failure is caught apart from the release.
     * When called again, the recorder part is skipped because the field is null by then.
     */
    protected void stopRecording() {
        Log.i("videoRecorder", "stopRecording...");
        if (mTimer != null) {
            mTimer.cancel();
            recordTimerTextView.setText("00 : 00 : 00");

        }
        if (videoRecorder != null) {
            try {
                videoRecorder.stop();
            } catch (Exception e) {
            }
            try {
                videoRecorder.reset();
                videoRecorder.release();
                videoRecorder = null;
                // The camera was unlocked for the recorder, so lock() hands it back to this
                // process for preview.
                camera.lock();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The preview callback is cleared first so face detection stops getting frames, then preview
     * stops and the camera is released and set to null.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Rolls back a recorder that failed before start(), so stop() is not called. It needs
     * videoRecorder and camera to be non-null, clears isRecord and restores the 70dp button.
     */
    private void releaseUnstartedRecorder() {
        videoRecorder.reset();
        videoRecorder.release();
        videoRecorder = null;
        camera.lock();
        isRecord = false;
        stopRecording();
        recordButton.setBackgroundResource(R.drawable.record_shape);
        ViewGroup.LayoutParams layoutParams = recordButton.getLayoutParams();
        layoutParams.height = Tools.dip2px(this, 70);
        layoutParams.width = Tools.dip2px(this, 70);
        recordButton.setLayoutParams(layoutParams);
    }

    /**
     * Opens a camera if none is open, unlocks it for MediaRecorder and configures it. Sources are
     * set before setOutputFormat and encoders after, the order MediaRecorder requires. The file
     * goes to SAVEPATH/<exam dir>/<startTime>.mp4, and any failure ends in
     * releaseUnstartedRecorder.
     */
    protected void benginRecording() {
        Log.i("videoRecorder", "beginRecording");
        if (camera == null) {
            // The loop keeps the last index whose facing is CAMERA_FACING_BACK. With exactly two
            // cameras USB mode opens that index, and other modes open the id equal to
            // CAMERA_FACING_FRONT and fall back to 0 if that throws.
            if (cameraType.equalsIgnoreCase("1")) {
                int cameraCount = Camera.getNumberOfCameras();
                int frontCameraId = 0;
                for (int i = 0; i < cameraCount; i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        frontCameraId = i;
                    }
                }

                if (cameraCount == 2) {
                    if (URLUtils.NEED_USB_CAMAERA) {
                        camera = Camera.open(frontCameraId);
                    } else {
                        try {
                            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        } catch (Exception e) {
                            camera = Camera.open(0);
                        }
                    }
                } else {
                    camera = Camera.open(0);
                }
            } else {
                camera = Camera.open(0);
            }
        }
        List<Camera.Size> supportedVideoSizes = camera.getParameters().getSupportedVideoSizes();
        // null means the camera records at its preview sizes.
        if (supportedVideoSizes == null) {
            supportedVideoSizes = camera.getParameters().getSupportedPreviewSizes();
        }
        // The camera must be unlocked before setCamera so the recorder can use it; the stop paths
        // lock it again.
        camera.unlock();
        videoRecorder = new MediaRecorder();
        videoRecorder.setCamera(camera);
        if (URLUtils.NEED_USB_CAMAERA) {
            // USB mode records from VOICE_COMMUNICATION to match the Bluetooth SCO routing set in
            // onCreate.
            videoRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        } else {
            videoRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }
        videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // 3 * 1024 * 1024 gives 3,145,728 bits per second.
        videoRecorder.setVideoEncodingBitRate(3 * 1024 * 1024);

        // Portrait recordings get a rotation hint, 270 for camera type "1" and 90 otherwise;
        // landscape and USB mode add none.
        if (!isHorizontal) {
            if (cameraType.equalsIgnoreCase("1")) {
                if (!URLUtils.NEED_USB_CAMAERA) {
                    videoRecorder.setOrientationHint(270);
                }
            } else {
                if (!URLUtils.NEED_USB_CAMAERA) {
                    videoRecorder.setOrientationHint(90);
                }
            }

        }

        videoRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Pick the largest supported video size
        int setFixPictureWidth = 176;
        int setFixPictureHeight = 144;
        // 176x144 is the floor and only a strictly larger area replaces it, so of 640x480,
        // 1280x720 and 1920x1080 the last wins, and ties keep the earlier size.
        for (Camera.Size curSize : supportedVideoSizes) {

            System.out.println("curSize.width is " + curSize.width + "   curSize.height is " + curSize.height);
            if ((curSize.width * curSize.height) > (setFixPictureWidth * setFixPictureHeight)) {
                setFixPictureWidth = curSize.width;
                setFixPictureHeight = curSize.height;
            }
        }
        System.out.println("------------------setFixPictureWidth is " + setFixPictureWidth + " setFixPictureHeight is " + setFixPictureHeight);
        videoRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        if (android.os.Build.VERSION.SDK_INT > 22) {
            videoRecorder.setAudioSamplingRate(11025);
        } else {
            videoRecorder.setAudioSamplingRate(11025);
        }

        videoRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Cap the recording at 1920x1080
        if (setFixPictureWidth * setFixPictureHeight >= 1080 * 1920) {
            // Any area of 2,073,600 or more becomes 1920x1080 whatever its aspect, for example
            // 3840x2160 or 2592x1944.
            setFixPictureHeight = 1080;
            setFixPictureWidth = 1920;
        }
        videoRecorder.setVideoSize(setFixPictureWidth, setFixPictureHeight);
        videoRecorder.setVideoFrameRate(30);

        // Storage is checked before an output file is set; without mounted storage the recorder is
        // rolled back and nothing is written.
        if (!checkSDCard()) {
            Log.e("videoRecorder", "未找到SD卡!");
            releaseUnstartedRecorder();
            return;
        }
        String picNum = "" + startTime;
        videoRecorder.setOutputFile(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + picNum + ".mp4");
        // surfaceDestroyed clears the holder, so it is rebuilt here because setPreviewDisplay
        // needs a surface.
        if (surfaceHolder == null) {
            initSurfaceView();
        }
        videoRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        try {
            // prepare() must succeed before start(); either exception rolls back the recorder and
            // the button state.
            videoRecorder.prepare();
            videoRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            releaseUnstartedRecorder();
        } catch (IOException e) {
            e.printStackTrace();
            releaseUnstartedRecorder();
        }
    }

    /**
     * Runs from surfaceCreated and uses the same camera choice as benginRecording. If opening
     * throws it logs and returns with camera left null. Otherwise it sets the largest preview
     * size, capped at 1920x1080, attaches the surface and starts preview.
     */
    private void openCamera() {
        Log.i("videoRecorder", "openCamera.");
        try {
            if (cameraType.equalsIgnoreCase("1")) {
                int cameraCount = Camera.getNumberOfCameras();
                int frontCameraId = 0;
                for (int i = 0; i < cameraCount; i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        frontCameraId = i;
                    }
                }

                if (cameraCount == 2) {
                    if (URLUtils.NEED_USB_CAMAERA) {
                        camera = Camera.open(frontCameraId);
                    } else {
                        try {
                            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        } catch (Exception e) {
                            camera = Camera.open(0);
                        }
                    }
                } else {
                    camera = Camera.open(0);
                }
            } else {
                camera = Camera.open(0);
            }
        } catch (Exception e) {
            Log.e("camera", "open camera error!");
            e.printStackTrace();
            return;
        }
        try {
            Camera.Parameters previewParams = camera.getParameters();
            // Size choice matches benginRecording but reads preview sizes, for example 1280x720
            // and 1920x1080 give 1920x1080.
            List<Camera.Size> sizeList = camera.getParameters().getSupportedPreviewSizes();

            int setFixPictureWidth = 176;
            int setFixPictureHeight = 144;
            for (Camera.Size curSize : sizeList) {

                System.out.println("curSize.width is " + curSize.width + "   curSize.height is " + curSize.height);
                if ((curSize.width * curSize.height) > (setFixPictureWidth * setFixPictureHeight)) {
                    setFixPictureWidth = curSize.width;
                    setFixPictureHeight = curSize.height;
                }
            }
            if (setFixPictureWidth * setFixPictureHeight >= 1080 * 1920) {
                setFixPictureHeight = 1080;
                setFixPictureWidth = 1920;
            }

            // Every branch sets the same preview size; continuous video focus is added only for
            // two cameras and camera type "2".
            if (Camera.getNumberOfCameras() == 2) {
                if (cameraType.equalsIgnoreCase("2")) {
                    previewParams.setPreviewSize(setFixPictureWidth, setFixPictureHeight);
                    previewParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else {
                    previewParams.setPreviewSize(setFixPictureWidth, setFixPictureHeight);
                }
            } else {
                previewParams.setPreviewSize(setFixPictureWidth, setFixPictureHeight);
            }
            camera.setParameters(previewParams);
            camera.setPreviewDisplay(surfaceHolder);

            // Portrait layouts rotate the preview display by 90 degrees, except in USB mode.
            if (!isHorizontal) {
                if (!URLUtils.NEED_USB_CAMAERA) {
                    camera.setDisplayOrientation(90);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Placed outside the try, so preview starts even when attaching the surface threw an
        // IOException.
        camera.startPreview();
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only mount or no storage gives
     * false.
     */
    private boolean checkSDCard() {
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns FLAG_EXISTS for any existing path, even a file, and otherwise FLAG_SUCCESS or
     * FLAG_FAILED from mkdirs.
     */
    public static int createDir(String destDirName) {
        File dir = new File(destDirName);
        if (dir.exists()) {
            return FLAG_EXISTS;
        }
        if (!destDirName.endsWith(File.separator)) {
            destDirName = destDirName + File.separator;
        }
        if (dir.mkdirs()) {
            return FLAG_SUCCESS;
        } else {
            return FLAG_FAILED;
        }

    }

    /**
     * Ends the screen: sends a HEART message, blocks auto-record, stops the player and both
     * timers, dismisses the countdown dialog and calls finish(). finish() only schedules the
     * close, so SCO shutdown and recorder release below still run.
     */
    public void stopAll() {

        // Sends the same HEART text on every exit path, whether from the back button, the finish
        // dialog or a time-up.
        WebSocketService.sendMessage(WebSocketService.HEART, "RecordActivity backBtnClicked", null, -1);
        isCanAutoRecord = false;
        stopPlayer();
        stopListTimer();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (countDownDialog != null) {
            countDownDialog.dismiss();
        }
        finish();

        if (URLUtils.NEED_USB_CAMAERA) {
            if (manager != null) {
                manager.setBluetoothScoOn(false);
                manager.stopBluetoothSco();
            }

        }

        if (videoRecorder != null) {
            try {
                videoRecorder.stop();
            } catch (Exception e) {
            }
            try {
                videoRecorder.reset();
                videoRecorder.release();
                videoRecorder = null;
                camera.lock();
            } catch (Exception e) {
            }
        }

    }

    /**
     * During a recording the finish dialog must confirm first; otherwise the activity closes at
     * once.
     */
    public void backBtnClicked(View view) {
        if (isRecord) {
            showFinishDialog();

        } else {
            stopAll();


        }
    }

    /**
     * Resets the counters and schedules a tick each 1000ms, the first at once. With recordSec of 0
     * or more each tick sends elapsed seconds as what 2 for countdown, so recordSec 0 ends on the
     * first tick; with a negative recordSec it counts up as what 1.
     */
    private void setTimerTask() {
        ss = 0;
        mm = 0;
        hh = 0;
        if (exam.getQuestionListModel().getRecordSec() > -1) {
            mTimer.schedule(new TimerTask() {
                public void run() {
                    ss++;

                    Message message = new Message();
                    message.what = 2;
                    message.arg1 = ss;
                    doActionHandler.sendMessage(message);
                }
            }, 0, 1000);
        } else {
            mTimer.schedule(new TimerTask() {
                public void run() {
                    ss++;

                    // Rolls over like a clock, for example 00:59:59 plus one tick gives 01:00:00.
                    if (ss == 60) {
                        ss = 0;
                        mm = mm + 1;
                    }
                    if (mm == 60) {
                        mm = 0;
                        hh = hh + 1;
                    }
                    Message message = new Message();
                    message.what = 1;
                    doActionHandler.sendMessage(message);
                }
            }, 0, 1000);
        }
    }

    /**
     * Cancels, purges and clears the exam-time timer so a later call does nothing.
     */
    private void stopListTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private Timer timer;

    /**
     * Called first in initRecord so handler exists before any timer can post to it. It is created
     * from onStart on the main thread, so its messages may update views.
     */
    private void startListTimer() {
        Tools.selectExamTimeWithExamIdUserSignId(this, examId + "", userSignId);
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Time up: a recording is ended and saved through stopAll; otherwise the
                    // timeout dialog is shown and the exam-time timer stops.
                    case 1:

                        if (isRecord) {
                            stopAll();
                        } else {
                            showDialog();
                            stopListTimer();
                        }
                        break;
                    // Shows the exam time left from leftTime, formatted by Tools.formatDuring.
                    case 3:
                        TextView leftTimeText = (TextView) findViewById(R.id.exam_left_time);
                        leftTimeText.setText("考试剩余 " + Tools.formatDuring(leftTime + ""));
                        break;
                    // One countdown tick from showCountDownDialog's timer; at zero it presses
                    // record, stops the timer and dismisses the dialog.
                    case 2:
                        countDown--;
                        if (countDown > 0) {
                            count_down_text.setText(countDown + "");
                        } else {
                            InstitutionRecordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // callOnClick runs the record button's listener exactly as a
                                    // tap would, starting the recording when isRecord is false.
                                    recordButton.callOnClick();
                                    countDown = 4;
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                        countDownTimer.purge();
                                        countDownTimer = null;
                                    }
                                    if (countDownDialog != null) {
                                        try {
                                            countDownDialog.dismiss();
                                        } catch (Exception ex) {

                                        }

                                    }
                                }
                            });
                        }
                        break;
                }
                super.handleMessage(msg);
            }

        };
    }

    /**
     * Single-button timeout notice; its button dismisses the dialog and closes the activity
     * through stopAll.
     */
    private void showDialog() {
        View alertView = LayoutInflater.from(this).inflate(R.layout.one_opinion_dialog_layout, null, false);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(alertView).create();
        TextView alert_content_text = (TextView) alertView.findViewById(R.id.alert_content_text);
        alert_content_text.setText("当前考试已超时，不可再进行答题，点击返回已上传本场考试");
        alert_content_text.setTextSize(15f);
        TextView btn_cancel_high_opion = (TextView) alertView.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("确定");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopAll();
            }
        });
        dialog.show();
        dialog.getWindow().setLayout((getWindowManager().getDefaultDisplay().getWidth() / 4) * 3, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Non-cancelable countdown dialog sized to six sevenths of the display, for example 1080
     * pixels gives 924. A new tick timer is made only when none is running, so repeated calls do
     * not speed the countdown.
     */
    public void showCountDownDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TransparentDialog);
        View alertView = LayoutInflater.from(this).inflate(R.layout.count_down_layout, null, false);
        count_down_text = (TextView) alertView.findViewById(R.id.count_down_text);
        builder.setView(alertView);

        countDownDialog = builder.create();
        countDownDialog.setCancelable(false);
        countDownDialog.setCanceledOnTouchOutside(false);
        countDownDialog.show();

        countDownDialog.getWindow().setLayout((getWindowManager().getDefaultDisplay().getWidth() / 7) * 6, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (countDownTimer == null) {
            countDownTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            };

            countDownTimer.schedule(timerTask, 0, 1000);
        }

    }

    private RecordFaceDetect recordFaceDetect;
    /**
     * Index into stepInfo, starting at 0; the skip and mask callbacks raise it before calling
     * recordStep.
     */
    private int stepNum;


    /**
     * Nothing is released here; recorder, camera, player and timers are ended in stopAll, onPause
     * and surfaceDestroyed.
     */
    @Override
    protected void onDestroy() {
        System.out.println("----------------------onDestroy");
        super.onDestroy();

    }

    /**
     * Needs an open camera and the face step's detector. Each preview frame is passed to it until
     * a skip or can't-skip callback clears the preview callback.
     */
    @Override
    public void onFaceDetectStartCallback() {
        recordFaceDetect.hideButton();
        recordFaceDetect.setShouldDetectTrue();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera mCamera) {
                if (recordFaceDetect != null)
                    recordFaceDetect.detect(data, mCamera);
            }
        });
    }

    /**
     * Stops feeding frames and shows the face button again so the candidate can retry the same
     * step.
     */
    @Override
    public void onFaceDetectCantSkipCallback() {
        InstitutionRecordActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                }
                recordFaceDetect.showButton();
            }
        });
    }

    /**
     * Stops frames on the UI thread, then moves to the next step.
     */
    @Override
    public void onFaceDetectSkipCallback() {
        InstitutionRecordActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                }
                stepNum++;
                recordStep();
            }
        });
    }

    /**
     * The mask step is done, so the next step is shown on the UI thread.
     */
    @Override
    public void onMaskStandbyCallback() {
        InstitutionRecordActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepNum++;
                recordStep();
            }
        });
    }

    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer player) {

    }

    /**
     * May arrive off the main thread, hence runOnUiThread. When the broadcast ends the button
     * reappears and recording starts, unless stopAll has already run.
     */
    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer player) {
        InstitutionRecordActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isCanAutoRecord) {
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
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer player) {

    }

    /**
     * Both press and release of the system back key are consumed, so leaving goes only through
     * backBtnClicked or the dialogs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
