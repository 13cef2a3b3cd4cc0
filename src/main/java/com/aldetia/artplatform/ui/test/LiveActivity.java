/*
 * Runs the candidate side of a live proctored exam. It publishes the local camera as an RTC
 * broadcaster, can write raw frames into local MP4 files, and reports events such as online,
 * background, calls, help requests and verification results to the live server through signed JSON
 * requests. Several java.util.Timer threads drive the screen. They never touch views themselves
 * but post numbered messages to handlers that run on the main thread. The menu config fetched by
 * getVerifyConfig builds the popup menu and configMap, which feed configList and step for the
 * snapshot verification and finish flows. Cleanup is shared by stopBroadcast, finish and
 * onBackBtnClicked.
 */
package com.aldetia.artplatform.ui.test;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.http.SslError;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.result.FaceDetectResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.ResultV2;
import com.aldetia.artplatform.ui.result.SaveUserPaperResult;
import com.aldetia.artplatform.ui.result.Steps;
import com.aldetia.artplatform.ui.test.rtc.AduioModel;
import com.aldetia.artplatform.ui.test.rtc.BoardCastListResult;
import com.aldetia.artplatform.ui.test.rtc.BoardcastListAdapter;
import com.aldetia.artplatform.ui.test.rtc.BoardcastModel;
import com.aldetia.artplatform.ui.test.rtc.Constants;
import com.aldetia.artplatform.ui.test.rtc.LiveDialog;
import com.aldetia.artplatform.ui.test.rtc.LocalService;
import com.aldetia.artplatform.ui.test.rtc.MenuConfigResult;
import com.aldetia.artplatform.ui.test.rtc.NetBroadcastReceiver;
import com.aldetia.artplatform.ui.test.rtc.ObjDetectResult;
import com.aldetia.artplatform.ui.test.rtc.QRDetectResult;
import com.aldetia.artplatform.ui.test.rtc.QuestionResult;
import com.aldetia.artplatform.ui.test.rtc.QuestionSingleResult;
import com.aldetia.artplatform.ui.test.rtc.RemoteService;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.test.rtc.VideoGridContainer;
import com.aldetia.artplatform.ui.test.rtc.VideoRemoteContainer;
import com.aldetia.artplatform.ui.test.rtc.stats.LocalStatsData;
import com.aldetia.artplatform.ui.test.rtc.stats.RemoteStatsData;
import com.aldetia.artplatform.ui.test.rtc.updateStatusResult;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Mp4Encoder.AVMediaMuxer;
import com.aldetia.artplatform.ui.utils.MyActivityManager;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunCredentials;
import com.aldetia.artplatform.ui.utils.YouxunKeyStore;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.decode.DecodeUtils;
import com.wuzy.photoviewex.PhotoView;
import com.wuzy.photoviewex.PhotoViewAttacher;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import io.agora.advancedvideo.rawdata.MediaPreProcessing;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.eclipse.paho.android.service.MqttAndroidClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Live exam room screen: battery status, camera snapshot and verification handling,
 * exam question display and local video recording.
 *
 * Live exam broadcast screen. It publishes the local camera through the RTC engine, receives raw
 * audio and video frames, reports status events to the live server and plays the voice prompts the
 * server returns.
 *
 * Activity for a live RTC session. It reacts to engine callbacks, reports status, runs timed face
 * snapshots and sends snapshots to remote face and QR checks.
 *
 * Activity for a live session. Its timers post numbered messages to doActionHandler: 1 = started,
 * with leftTime set; 2 = not started; 4/5 = record-point tick/stop; 6 = past exam end; 7 = login
 * window.
 *
 * Live exam screen that walks the person through the configured verification steps (face match, QR
 * code) and then loads the exam question. configList holds Steps objects and step indexes into it.
 *
 * Live exam screen that shows the question page in a WebView, the configurable popup menu and the
 * broadcast list, and also receives raw audio and video data and live-finish callbacks.
 *
 * 直播考试
 */
public class LiveActivity<Int> extends RtcBaseActivity implements
        Thread.UncaughtExceptionHandler, MediaDataAudioObserver, MediaDataVideoObserver,LiveFinishCallback{


    private static final String TAG = LiveActivity.class.getSimpleName();
    private AssetManager assetManager;
    private FrameLayout videoContainer;
    private VideoRemoteContainer live_video_remote_layout; // 远程视频界面父布局
    private VideoGridContainer mVideoGridContainer;

    private ImageView backBtn;

    RelativeLayout live_top_layout;
    //    本次live考试对象
    private Exam liveExam;

    /**
     * Milliseconds until the exam end time. It turns negative once the end has passed, and it is
     * written on the timer thread.
     */
    //    考试剩余时间
    private long leftTime;
    //    学生端考试题目
    ArrayList<QuestionSingleResult> questionData;
    /**
     * Id of the first question returned by getExamQuestion. setWebviewQuestion puts it into the
     * page URL, so the page loaded depends on this value being set first.
     */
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

    /**
     * Loading dialog shared by the face-match submit and the WebView page load. Each new use
     * replaces the reference, so the callbacks can only dismiss the most recent dialog.
     */
    private Dialog mDialog;
    /**
     * Loading dialog shown while submitData uploads the answers. It is closed in both the response
     * and the failure callback.
     */
    private Dialog finishmDialog;

    /**
     * Finish dialog built by liveFinishDialog. onFinishCallback dismisses it and clears it to null
     * before finishing, and a new call to liveFinishDialog dismisses any earlier one first.
     */
    private Dialog liveFinishDialog;

    /**
     * Index of the step currently shown in configList. A menu click resets it to 0 when it loads a
     * new list, and cameraFaceOnSucess and finishBtnClick advance it. It must stay below
     * configList.size() wherever configList.get(step) is called.
     */
    private int step = 0;
    //    考试进行时间 计时器
    private Timer mTimer;

    //网络质量label和图标
    private TextView network_tx_text;

    private ImageView network_tx_img;

    /**
     * Latest uplink quality from onNetworkQuality, sent as upLink in every status report;
     * curRxQuality below is sent as downLink.
     */
    private  int curTxQuality = 0;
    private  int curRxQuality = 0;

    private MqttAndroidClient mqttAndroidClient;

    //是否从中断中回来
    private boolean backFromInterruption = false;

    //是否从后台中回来
    private boolean backFromBackground = false;

    //    是否退出考试
    private boolean isExit = false;

    //当前题目
    QuestionResult questionResult;

    /**
     * Content text of the last prompt item in the latest broadcast status response. It is only
     * logged.
     */
    private String content;

    private String stem;

    /**
     * Player for the bundled low-battery prompt. initMediaPlayer rebuilds it on every onResume,
     * and checkBatteryLow starts it on the main thread.
     */
    private MediaPlayer mediaPlayer;

    private WebView webView;
    private TextView exam_question_stem;

    Timer codecTimer;

    /**
     * Base64 of the mirrored last person snapshot. It is the image sent for face matching and for
     * the remote QR check, and it is attached as img to QR results, skipped checks and
     * submit_work. It can still be null before the first snapshot.
     */
    private String cameraBase64;

    /**
     * Unmirrored last person snapshot. saveMyBitmap writes it to files/images/camera.jpg so that
     * the QR decoders can read it.
     */
    private Bitmap cameraBitmap;

    /**
     * Counts runs of the one-second mTimer task. Every 600th run, which is about ten minutes,
     * updateLogPath moves the RTC log to a new file.
     */
    private int logCheckIndex = 0;

    /**
     * Upload retries spent on the current log. uploadLog stops after the third retry, and a
     * success or updateLogPath sets it back to 0.
     */
    private int logRetryCount;

    private LiveDialog myDialog;
    
    /**
     * Guard for the network warning dialog in handler case 7. Repeated lost or error events show
     * only one dialog until its confirm button clears the flag.
     */
    private boolean dialogIsShow;

    boolean isShowBackgroundDialog = false;

    boolean isShowCallDialog = false;

    /**
     * Queue of voice prompt items that have a file URI, filled by updateBoardcastStatus.
     * curPlayIndex points at the item playing, and isPlay tells whether the queue is running, so a
     * new response does not restart playback.
     */
    private ArrayList audioUrlArr = new ArrayList();

    private int curPlayIndex = 0;

    private boolean isPlay = false;

    /**
     * Window in epoch milliseconds during which the question may be shown, taken from the first
     * question entry. questionActionHandler checks it every second.
     */
    long showStart;
    long showEnd;
    /**
     * Bounds parsed from the exam's display start and end strings. They stay 0 when a string is
     * null. The record-point button only works while now lies strictly between them.
     */
    long loginDisplayStartTime;

    long loginDisplayEndTime;

    private RelativeLayout bottom_container;

    private boolean isLandscape = false;

    /**
     * Sign-up entry received as the examInfo extra. It supplies the request credentials, the exam
     * end date checked every second, and the local recording options read in onCreate.
     */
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
    PhotoView zoom_dialog_image;//图片预览


    /**
     * Repeats every second once a question list has loaded. It makes questionActionHandler
     * evaluate the show window again; getExamQuestion replaces it on every successful load.
     */
    private Timer questionTimer;

    /**
     * Connectivity broadcast receiver. It is registered only below API 21, and finish unregisters
     * it only when it is set.
     */
    private NetBroadcastReceiver receiver;

    /**
     * NetworkCallback registered from API 21. stopBroadcast unregisters it and sets it back to
     * null.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Counts the seconds of a running record-point session. setRecordPointTimerTask replaces it,
     * and stopRecordPointTimerTask cancels it.
     */
    private Timer recordPointTimer;

    /**
     * Runs the battery check and the broadcast status report every minute after the channel is
     * joined.
     */
    private Timer onlineTimer;

    /**
     * Drives the face snapshot countdown. A non-null value means a countdown is running, and
     * cameraButtonOnClicked relies on that to ignore repeated taps.
     */
    private Timer cameraTimer;

    /**
     * Requests periodic face snapshots at the exam's face frequency. Snapshots are requested only
     * after shouldDetect turns on.
     */
    private Timer faceTimer;

    /**
     * Cuts the continuous local recording every 15 minutes. It is cancelled on background, on exit
     * and in finish.
     */
    private Timer localRecordTimer;

    private Bitmap bimage;

    /**
     * Steps of the menu entry chosen last, copied from configMap when the person shot or finish
     * item is clicked. It stays null until such a click.
     */
    private ArrayList configList;

    /**
     * Maps a menu order index, as a string, to the step list of the exit or abort entry with that
     * index. initMenu builds it.
     */
    private Map configMap = null;

    /**
     * Seconds left in the snapshot countdown. The timer thread decrements it and
     * cameraActionHandler shows it.
     */
    private int cameraStart;

    AlertDialog recordPointSecondDialog;

    AlertDialog recordPointDialog;

    AlertDialog stopRecordPointSecondDialog;

    AlertDialog stopRecordPointDialog;

    private PopupMenu popupMenu;
    /**
     * Menu config entries decrypted in getVerifyConfig. showPopupMenu uses them to colour items,
     * and the click handler checks their time windows.
     */
    private ArrayList menuList = null;

    private TextView verticallyText;

    private RelativeLayout point_button;

    private TextView point_button_text;

    private TextView point_record_time_text;
    /**
     * True while a record-point session is running. onPause, finish and the second stop
     * confirmation end it.
     */
    private boolean pointIsStart = false;
    //记录码点开始时间
    private long pointStartTime = 0;
    //记录码点结束时间
    private long pointEndTime = 0;

    /**
     * Local recording modes, set in onCreate only for the yangmei app type. In bad-network mode,
     * handler records only while uplink quality is poor. In all-time mode, recording starts at
     * once and restarts after each 15-minute cut.
     */
    boolean isBadNetworkRecord = false;

    boolean isAllTimeRecord = false;


    BoardCastListResult boardCastListResult;

    /**
     * RTC log file being written. It is uploaded when the log moves to a new file and again when
     * the broadcast stops.
     */
    private String lastFilePath;

    RelativeLayout broadcastLayout;

    ImageView img_ro_btn;

    /**
     * Compared with yangmei to switch on local MP4 recording, and the recording cleanup in
     * onPause, finish, finishBtnClick and uncaughtException.
     */
    String app_type = "";

    /**
     * The first record-point tap starts a session at once. Later taps must pass the two re-record
     * confirmations.
     */
    private boolean isFirstRecordPoint = true;

    private boolean isHideTitle = false;

    /**
     * Snapshots taken in the current QR step. After more than six local decode failures,
     * saveMyBitmap sends the frame to the remote QR check and resets the count.
     */
    private int verifyQRCount = 0;

    /**
     * True while the person-shot verification panel is active. onPersonSnapshot ignores snapshots
     * otherwise, and closing the panel clears it.
     */
    private boolean isfront = false;

    /**
     * Main-thread handler for changeStatus codes 1–3 and for three one-at-a-time warning dialogs:
     * 7 for a lost network or engine error, 8 for a return from the background, 9 for an incoming
     * call. The 0 sent when a network becomes available falls to the default case.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                //网络较好
                case 1: {
                    // In bad-network mode, good quality ends the file recorded during the poor
                    // period.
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
                    // Fair quality (tx 3) also stops a bad-network recording but shows the red
                    // label.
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
                    // Poor quality starts a bad-network recording unless one is already running.
                    // In that case the early return also skips the label update.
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
                    // Each dialog case sets its flag before building the dialog, and only the
                    // confirm button clears it. An event that arrives while the dialog is up does
                    // nothing.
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
                        // The dialog is built from the window's context, and it is shown only
                        // while that activity is not finishing.
                        if (connectDialog.getContext() instanceof Activity &&
                                !((Activity) connectDialog.getContext()).isFinishing()) {
                            connectDialog.show();
                        }
                        DisplayMetrics metrics = LiveActivity.this.getBaseContext().getResources().getDisplayMetrics();
                        float density = metrics.density;//屏幕密度
                         // 屏幕宽度
                        int width = (int)metrics.widthPixels;
                        // Width is three quarters of the screen width after integer division, e.g.
                        // 1080 px gives 1080/4*3 = 810 px.
                        connectDialog.getWindow().setLayout((int)(width/4)*3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    break;
                }
                case 8: {
                    // onResume sends this after the app returns from the background.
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
                    // The call-state listener sends this when the phone rings.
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
    /**
     * True after a help request was sent. It flips the help dialog text and the help item's
     * colour, and removeRemoteUser resets it when a remote user leaves.
     */
    private boolean isHelpNow = false;

    /**
     * Set on the first clock tick at or after exam start. Until then faceTimer runs but requests
     * no snapshots.
     */
    private Boolean shouldDetect = false;


    /**
     * Set when an abort_exam step is confirmed. finish then returns result code 3000 instead of
     * 2000.
     */
    private boolean isAbort = false;
    /**
     * Battery percentage, e.g. level 45 of scale 50 gives 90.0. Status reports and checkBatteryLow
     * read it.
     */
    float battery = 0;

    /**
     * 混合器
     */
    private AVMediaMuxer mediaMuxer;

    private BatteryReceiver batteryReceiver;

    /**
     * Seconds elapsed in the record-point session. The timer thread increments it and sends it as
     * arg1.
     */
    int recordPointCount = 0;
    /**
     * Throttles the low-battery prompt. It plays only when the count is 0, and the count wraps
     * after reaching 11, so a band is considered on ticks 1, 12, 23 and so on (every 11 minutes).
     */
    private int batteryShowCount = 0;
    /**
     * per30, per20 and per10 record which band played last. A band cannot replay until another
     * band has played, e.g. 25 then 24 plays once, but 25, 18, 25 plays three times.
     */
    private boolean per30 = false;

    private boolean per20 = false;

    private boolean per10 = false;
    /**
     * 1 while charging or full, otherwise 0. It is sent as charging in the status reports.
     */
    private int battery_charging;


    private String now_camera_type = "camera_front";


    private boolean isStartAudioPlay = false;

    private boolean isEndAudioPlay = false;


    ProgressBar loading;

    /**
     * Full-screen video view handed over by the WebView. It is non-null while a video is in full
     * screen.
     */
    private View customView;

    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Makes credentialsForRequest show the missing-credential toast only once for each activity
     * instance.
     */
    private boolean youxunKeyWarningShown;


    /**
     * Receives messages from mTimer and the record-point timer on the main thread. Each what value
     * has its own if, so the messages from the two timers interleave here.
     */
    private Handler doActionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The first tick after start turns on face snapshots and hides the back button, so
                // leaving needs the finish flow.
                shouldDetect = true;
                backBtn.setVisibility(View.INVISIBLE);
                exam_finish_layout.setVisibility(View.VISIBLE);
                exam_finish_btn.setVisibility(View.VISIBLE);
                // leftTime is written on the timer thread just before this message is posted.
                // formatDuring takes milliseconds as a string.
                examTime.setText(getResources().getString(R.string.remaining_time) + formatDuring(leftTime + ""));
                // At or past the end time, mTimer stops. Because one task does all clock work,
                // this also stops the log rotation, the exam-end check and the display-window
                // check.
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
                // arg1 is the number of seconds since the session started, e.g. 75 shows 00:01:15.
                point_record_time_text.setText(formatDuring("" + msg.arg1 * 1000));
            }
            if (msg.what == 5) {
                // Duration of the finished session, e.g. a start of 10 000 ms and an end of 95 000
                // ms shows 00:01:25.
                long pointTime = pointEndTime-pointStartTime;
                point_button_text.setText("重新录制");
                point_record_time_text.setText("已录制"+formatDuring("" + pointTime));
            }
            if (msg.what == 6) {
                // Past the exam end date: stop the local recording and leave through this class's
                // finish, which reports exit.
                stopVideoRecord();
                finish();
            }
            if (msg.what == 7) {
                // Turns the record-point button blue once when the display window opens. The flag
                // is false only when initUI greyed the button.
                if(isSetPointBtnColor == false){
                    isSetPointBtnColor = true;
                    point_button.setBackground(getResources().getDrawable(R.drawable.blue_shape));
                }
            }
        }
    };

    /**
     * Seconds the snapshot countdown starts from. personShot sets it to the step's countDown plus
     * one.
     */
    private int countDown = 3;

    /**
     * Whether the question panel is expanded. examTextOnClicked toggles it, and
     * questionActionHandler uses it to decide what to show.
     */
    private boolean isOpen = false;

    /**
     * False while a face or QR submission is pending. resetOneCamera then refuses a face retake.
     */
    private boolean isCanRetake = true;

    private boolean isSetPointBtnColor = true;

    private Handler localRecordHandler;

    private VideoEncoderConfiguration.VideoDimensions mVideoDimension; // 视频分辨率


    /**
     * Delivers raw frames and snapshot requests. initUI registers this activity as its audio and
     * video observer, and stopBroadcast removes it and frees the buffers.
     */
    private  MediaDataObserverPlugin mediaDataObserverPlugin;

    /**
     * Keeps battery and battery_charging current from the sticky ACTION_BATTERY_CHANGED broadcast.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 获取当前电量
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Float division keeps fractions, e.g. level 3 of scale 4 gives 300/4.0 = 75.0. A
                // missing level reads as 0.
                battery = level * 100 / (float) scale;
                // 检查充电状态
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A full battery counts as charging, so a phone left at 100% on the charger
                // reports 1.
                boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL);
                if (isCharging) {
                    battery_charging = 1;
                } else {
                    battery_charging = 0;
                }
            }
        }
    }

    /**
     * Main-thread side of the snapshot verification flow: 1 countdown tick, 2 and 3 move to the
     * next step, 4 and 5 show the submit_work result, 6 carries locally decoded QR text, 7 closes
     * and resets the panel, 8 skips the current step.
     */
    private Handler cameraActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                System.out.println("cameraStart is " + cameraStart);
                TextView timerText = (TextView) findViewById(R.id.person_snapshot_timer_text);
                timerText.setText("" + cameraStart);
                timerText.setVisibility(View.VISIBLE);
                // When the count reaches zero it is reset and the timer is cancelled. The plugin
                // is then asked for a person snapshot, which arrives later in onPersonSnapshot.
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
                // After the success text is shown, wait one second and then move to the next step
                // through what 3.
                TimerTask futureTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 3;
                        cameraActionHandler.sendMessage(message);
                    }
                };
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
                // msg.obj is the text saveMyBitmap decoded from the QR photo. It is compared with
                // the person's QR code.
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

                // Closing the panel returns the flow to its first step and clears isfront, so
                // later snapshots no longer update the panel.
                step = 0;
                isfront = false;
                RelativeLayout personSnapshotText = findViewById(R.id.camera_submit_layout);
                personSnapshotText.setBackground(getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));

                RelativeLayout backRelative = findViewById(R.id.camera_backgroud_layout);
                RelativeLayout personSnapshot = findViewById(R.id.person_shot_layout);

                // setZ needs Lollipop. Setting both layouts to 0 undoes the raise that personShot
                // applied.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    personSnapshot.setZ(0);
                    backRelative.setZ(0);
                }
                // Stops a countdown in progress, so no snapshot is taken after the panel closes.
                if (cameraTimer != null) {
                    cameraTimer.cancel();
                    cameraTimer = null;
                    cameraStart = countDown;
                    TextView timerText = (TextView) findViewById(R.id.person_snapshot_timer_text);
                    timerText.setVisibility(View.INVISIBLE);
                }
            } else if (msg.what == 8) {
                // A skip reports which check was skipped, with the current snapshot as img, and
                // then advances exactly as a success would.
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
                if (now >= showStart && now <= showEnd) {
                    isShowExamQuestion = true;
                    RelativeLayout bottomContainer = findViewById(R.id.bottom_container);
                    bottomContainer.setVisibility(View.VISIBLE);
                    TextView noQuestion = findViewById(R.id.no_question);
                    noQuestion.setVisibility(View.INVISIBLE);
                    if (isOpen) {
                        AppCompatTextView examQuestionButton = findViewById(R.id.exam_question_botton);
                        // A non-empty stored value from Tools.getIsGetExam is treated as "question
                        // already fetched", so the button stays hidden.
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
                    if (webView != null) {
                        // Loading empty data clears a question page that would otherwise stay
                        // visible after the window closes.
                        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    }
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
            ImageView imageView = (ImageView) findViewById(R.id.person_shade_image);
            imageView.setImageBitmap(bimage);
            imageView.setVisibility(View.VISIBLE);
        }
    };

    private List<BoardcastModel> boardcastList = new ArrayList<>();

    /**
     * Returns null when YouxunKeyStore rejects myExam with IllegalArgumentException. Every live
     * request checks for null and skips itself, and onCreate closes the screen.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(URLUtils.ISCHEAT){
            // 添加防截屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        System.out.println("-----------------------进来几遍");
        setContentView(R.layout.activity_live_room);
        Intent intent = getIntent();
        myExam = (MySignUpListResult.Data.PaperName) intent.getSerializableExtra("examInfo");
        // Stores myExam in YouxunKeyStore first, then checks that credentials can be built for it
        // before anything else starts.
        YouxunKeyStore.remember(myExam);
        // 授权信息缺失或无效时直接结束页面
        if (credentialsForRequest() == null) {
            // super.finish bypasses this class's finish, which would tear down a broadcast and
            // report exit for a session that never started.
            super.finish();
            return;
        }
        liveExam = (Exam) intent.getSerializableExtra("liveExam");
        // liveExam must be present. It is dereferenced here and again in initUI and
        // liveFinishDialog.
        System.out.println("UserDataCenter.getInstance().getPersonData() is " + liveExam.getQuestionListModel().getbId());


        // The config request starts first so the menu can be ready early. initUI then binds views,
        // starts the clock, question request and broadcast, and the listeners are installed once
        // the views exist.
        getVerifyConfig();
        initUI();
        initData();

        listenerPhoneState();
        initNetworkInfoLis();

        // originPath is inherited. It becomes the first file uploaded when the log moves on.
        lastFilePath = originPath;

        System.out.println("UserDataCenter.getInstance().getExamData().getVideoWidth() is " +UserDataCenter.getInstance().getExamData().getVideoWidth());
        System.out.println("UserDataCenter.getInstance().getExamData().getVideoHeight() is " +UserDataCenter.getInstance().getExamData().getVideoHeight());
        // The exam's video shape chooses the orientation. Wider than tall, e.g. 1280×720, locks
        // landscape with a taller header, a thinner bottom bar and smaller list margins; otherwise
        // portrait. isLandscape later steers frame filtering and snapshot rotation.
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

        // Registering for ACTION_BATTERY_CHANGED also delivers the current sticky value at once,
        // so battery is filled before the first status report.
        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
        deviceInfoReq();

        System.out.println("-----------myExam.getLiveInfo().getRecordType() is " + myExam.getLiveInfo().getRecordType());
        System.out.println("-----------myExam.getLiveInfo().getRecordType() is " +myExam.getLiveInfo().getLocalAllRecord());
        // Local recording is set up only for the yangmei type and record types 1 or 2.
        // localAllRecord 1 records continuously in 15-minute files; any other value records only
        // while the network is poor.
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

    // 每 15 分钟停止一次录制，由回调重新开始新的录制文件
    private void startRecordDurationTimer(){
        System.out.println("-----------------startRecordDurationTimer 启动了");
        localRecordTimer = new Timer();
        TimerTask recordTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                localRecordHandler.sendMessage(message);
            }
        };

        // The handler is created before the first task run at 900 000 ms, so the task never posts
        // to a null handler. Each call replaces the previous handler.
        localRecordHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    stopVideoRecord();
                }
                super.handleMessage(msg);
            }
        };

        // First cut after 900 000 ms (15 minutes) and every 15 minutes after that. Stopping the
        // encoder leads to mediaMuxerReleased, which starts the next file in all-time mode.
        localRecordTimer.schedule(recordTask,900000,900000);
    }

    /**
     * Builds a muxer on a new file only when none exists and publishes the file name to
     * MyApplication. It then sets up the encoders and starts them. For portrait exams the video
     * sizes are passed swapped, matching the swapped frames onCaptureVideoFrame accepts.
     */
    private void startVideoRecord() {
        if (mediaMuxer == null) {
            // Name pattern: e.g. person 12 and exam 34 give SAVEPATH/youyi_12_34_<current
            // millis>.mp4. The millis keep successive files apart.
            String filePath = URLUtils.SAVEPATH + "/youyi_" + UserDataCenter.getInstance().getPersonData().getId() + "_" + UserDataCenter.getInstance().getExamData().getId() + "_" + System.currentTimeMillis() + ".mp4";
            MyApplication.getInstance().setNowWriteFileName(filePath.substring(filePath.lastIndexOf("/")+1));
            mediaMuxer = AVMediaMuxer.newInstance();
            mediaMuxer.initMediaMuxer(filePath);
            Log.d(TAG, "========= 创建混合器,保存至:" + filePath);
        }

        mediaMuxer.initAudioEncoder(sampleRate, 32, channels);

        // The release callback must be set before encoding starts, so the end of this file can
        // start the next one.
        setListener();
        if(UserDataCenter.getInstance().getExamData().getVideoWidth() > UserDataCenter.getInstance().getExamData().getVideoHeight()){
            mediaMuxer.initVideoEncoder(videoWidth, videoHeight, fps);
        }else {
            mediaMuxer.initVideoEncoder(videoHeight, videoWidth, fps);
        }

        mediaMuxer.startEncoder();
    }

    /**
     * Stops encoding only while the muxer is recording. mediaMuxerReleased clears the field once
     * the muxer reports its release.
     */
    private void stopVideoRecord() {
        if (mediaMuxer != null && mediaMuxer.isRecording) {
            mediaMuxer.stopEncoder();
        }
    }

    private void setListener() {
        mediaMuxer.setCallback(new AVMediaMuxer.Callback() {
            @Override
            public void mediaMuxerReleased() {
                // Clearing the field lets the next startVideoRecord create a new file. The frame
                // callbacks also stop feeding data while it is null.
                mediaMuxer = null;
                Log.d(TAG, "========= 关闭混合器");
                MyApplication.getInstance().setNowWriteFileName("");

                // Chains the next file only in all-time mode, while the app is in the foreground
                // and the exam has not been exited. onResume restarts the chain after a background
                // period.
                if(isAllTimeRecord && !backFromBackground && !isExit){
                    startVideoRecord();
                }

            }
        });
    }

    /**
     * Switches the RTC log to a new timestamped file and uploads the previous one.
     */
    void updateLogPath()
    {
        // The file name is the current minute in the Shanghai zone plus .log under /sdcard.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String filePath = "/sdcard/" + sdf.format(new Date()) + ".log";
        // The engine switches to the new file before the old one is uploaded, so the file being
        // read is no longer being written.
        rtcEngine().setLogFile(filePath);
        // lastFilePath is empty only when the inherited originPath was empty. There is then
        // nothing to upload.
        if (lastFilePath.length() > 0) {
            uploadLog(lastFilePath);
        }
        lastFilePath = filePath;
        logRetryCount = 0;
    }
    /**
     * Toggles a recording outside the callback chain. Stopping releases the muxer at once and sets
     * it to null. Starting builds a file and encoders as startVideoRecord does, but sets no
     * release callback.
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
                String path = URLUtils.SAVEPATH+"/youyi_"+UserDataCenter.getInstance().getPersonData().getId()+"_"+UserDataCenter.getInstance().getExamData().getId()+"_"+System.currentTimeMillis()+".mp4";
                mediaMuxer = AVMediaMuxer.newInstance();
                mediaMuxer.initMediaMuxer(path);
                Log.d(TAG, "========= 创建混合器,保存至:" + path);
            }
            mediaMuxer.initAudioEncoder(sampleRate, 32, channels);
            if (UserDataCenter.getInstance().getExamData().getVideoWidth()>UserDataCenter.getInstance().getExamData().getVideoHeight()) {
                mediaMuxer.initVideoEncoder(videoWidth, videoHeight, fps);
            } else {
                mediaMuxer.initVideoEncoder(videoHeight, videoWidth, fps);
            }

            mediaMuxer.startEncoder();
        }
    }

    /**
     * Binds views and shows the exam's start and end clock times. It starts the one-second clock
     * and the question request, attaches the local video and raw-data hooks, and wires the
     * record-point button. startBroadcast comes last because it adds the local surface to the
     * grid.
     */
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

        // setTimerTask schedules on this timer, so it must exist before that call.
        mTimer = new Timer();


        TextView noQuestion = (TextView) findViewById(R.id.no_question);
        noQuestion.setVisibility(View.INVISIBLE);


        AppCompatTextView examQuestionButton = (AppCompatTextView) findViewById(R.id.exam_question_botton);
        examQuestionButton.setVisibility(View.INVISIBLE);

        setTimerTask();

        getExamQuestion();

        mVideoGridContainer = findViewById(R.id.live_video_grid_layout);
        mVideoGridContainer.setStatsManager(statsManager());
        // Tapping the local video toggles both title bars through hideTitle.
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
                // Dialog size depends on orientation. Landscape uses a third of the width and five
                // sixths of the height; portrait uses three quarters of the width and three
                // sevenths of the height, e.g. 1080×2340 gives 810×1002.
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
                    qrcodeDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 3, getWindowManager().getDefaultDisplay().getHeight() / 6 * 5);
                } else {
                    qrcodeDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 4 * 3, getWindowManager().getDefaultDisplay().getHeight() / 7 * 3);
                }
            }
        });

        // Registers the shared plugin as the native pre-processing callback and hands over its
        // capture and record buffers before adding this activity as observer. A failure here is
        // swallowed and leaves recording and snapshots without frames.
        mediaDataObserverPlugin = MediaDataObserverPlugin.the();
        try {

            MediaPreProcessing.setCallback(mediaDataObserverPlugin);
            MediaPreProcessing.setVideoCaptureByteBuffer(mediaDataObserverPlugin.byteBufferCapture);
            MediaPreProcessing.setAudioRecordByteBuffer(mediaDataObserverPlugin.byteBufferAudioRecord);
            mediaDataObserverPlugin.addVideoObserver(this);
            mediaDataObserverPlugin.addAudioObserver(this);
        }catch (Exception e){

        }

        // Both strings use the pattern below. Without an end string the end stays 0, so now >= 0
        // always holds and the record-point button stays disabled.
        if (MyApplication.getInstance().getMyExam().getDisplayExamStartDateVal()!=null){
            loginDisplayStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getDisplayExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
        }
        if (MyApplication.getInstance().getMyExam().getDisplayExamEndDateVal()!=null){
            loginDisplayEndTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getDisplayExamEndDateVal(), "yyyy-MM-dd HH:mm:ss");
        }
        RelativeLayout record_point_layout = findViewById(R.id.record_point_layout);
        record_point_layout.setVisibility(View.GONE);
        // The record-point controls appear only when the question list model has openRecord equal
        // to 1.
        if (liveExam.getQuestionListModel().getOpenRecord()!=null) {
            if (liveExam.getQuestionListModel().getOpenRecord().equalsIgnoreCase("1")) {
                record_point_layout.setVisibility(View.VISIBLE);
            }
        }
        point_button = findViewById(R.id.point_button);
        long now = System.currentTimeMillis();
        // Outside the display window the button starts grey. doActionHandler turns it blue when a
        // tick falls inside the window.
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
                // The window is checked again on every tap, because the button stays clickable
                // while grey.
                if (now <= loginDisplayStartTime || now >= loginDisplayEndTime) {
                    Tools.showToast(LiveActivity.this, "未到开考时间");
                    return;
                }
                v.setBackground(LiveActivity.this.getBaseContext().getResources().getDrawable(R.drawable.blue_shape));
                // A running session can only be stopped through the two stop confirmations.
                if (pointIsStart) {
                    stopRecordPointDialog();
                } else {
                    // The first session starts at once and notifies the socket service and the
                    // live server. Later sessions go through two confirmations.
                    if (isFirstRecordPoint) {
                        isFirstRecordPoint = false;
                        pointIsStart = true;
                        pointStartTime = System.currentTimeMillis();
                        pointEndTime = 0;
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

    /**
     * One-button modal that asks for a charger. Back and outside taps cannot close it, and it is
     * six sevenths of the screen width, e.g. 1080 px gives 924 px.
     */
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
        // Shows the hold-the-phone hint. For landscape exams it hides only between 260 and 270
        // degrees, e.g. 265 hides and 200 shows. For portrait exams it hides within 5 degrees of
        // upright, e.g. 3 or 352 hide and 10 shows. An unknown angle (-1) hides the portrait hint
        // but shows the landscape one.
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (UserDataCenter.getInstance().getExamData().getVideoWidth() > UserDataCenter.getInstance().getExamData().getVideoHeight()){
                    // isVertically tells the plugin which orientation the exam expects for its
                    // snapshots.
                    mediaDataObserverPlugin.isVertically = false;
                    verticallyText.setText(R.string.horizontally_text);
                    if (rotation >= 260 && rotation <= 270) {
                        verticallyText.setVisibility(View.INVISIBLE);
                    } else {
                        verticallyText.setVisibility(View.VISIBLE);
                    }
                }else {
                    mediaDataObserverPlugin.isVertically = true;
                    verticallyText.setText(R.string.vertically_text);
                    if (rotation < 350 && rotation > 5) {
                        verticallyText.setVisibility(View.VISIBLE);
                    } else {
                        verticallyText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        mOrientationListener.enable();

        // Ringing reports an interruption and shows the call dialog. The first idle state after a
        // ring reports the return and plays a language-specific prompt through the engine's audio
        // mixing. Any other state is ignored.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE: {
                        if (backFromInterruption) {
                            updateStatus("interruptionback");
                            backFromInterruption = false;
                            // Chinese locales get the cn prompt; every other language gets the en
                            // prompt.
                            String language = getResources().getConfiguration().locale.getLanguage();
                            System.out.println("电话");
                            String file_path = "https://media.example/ai_proctor/exam_files/interruption_en.mp3";
                            if (language.equalsIgnoreCase("zh")) {
                                file_path = "https://media.example/ai_proctor/exam_files/interruption_cn.mp3";
                            }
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
        try {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the call-state events are not available.
            Log.w("LiveActivity", "Call state not available", e);
        }
    }

    /**
     * Toggles the title bar and the top bar together; isHideTitle remembers which state is shown.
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
        // Picks the video dimension from the configured index. onLocalVideoStats reports this
        // dimension as the local width and height.
        mVideoDimension = Constants.VIDEO_DIMENSIONS[config().getVideoDimenIndex()];

        new VideoEncoderConfiguration(mVideoDimension, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, -1, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);

    }

    public void onCameraChangeCallback(String status) {
        // The engine switches camera only when the requested type differs from the current one. A
        // value that is neither camera_back nor camera_front still switches the engine but leaves
        // now_camera_type as it was.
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
        // isExit turns true once a finish step is confirmed or stopBroadcast has run, so leaving
        // at the end is not reported as going to the background.
        if (!isExit) {
            updateStatus("background");
            System.out.println("进入后台");
            backFromBackground = true;
            if (app_type.equalsIgnoreCase("yangmei")) {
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
        if (backFromBackground) {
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
        initMediaPlayer();
        super.onResume();
    }

    /**
     * Walks configList from the current step, one dialog per step showing its brief. A confirmed
     * forewarning step advances step and calls this again for the next one; exit opens the finish
     * dialog; abort_exam reports the abort and marks isAbort. E.g. [forewarning, exit] shows two
     * dialogs before liveFinishDialog. An empty list goes straight to the finish dialog.
     */
    public void finishBtnClick(View v) {
        System.out.println("finishBtnClick ================================ ");
        // configList is set only by a menu click, so it must be non-null here.
        if (this.configList.size() > 0) {
            final Steps data = (Steps) this.configList.get(this.step);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            String holder = data.getBrief();
            builder.setMessage(holder);
            builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.out.println("data.getType() is " + data.getType());
                    // Any confirm, even on a forewarning step, ends yangmei local recording. It
                    // also sets isExit, so the release callback starts no new file.
                    if (app_type.equalsIgnoreCase("yangmei")) {
                        isExit = true;
                        if (localRecordTimer != null){
                            localRecordTimer.cancel();
                            localRecordTimer.purge();
                            localRecordTimer = null;
                        }
                        stopVideoRecord();
                    }
                    if (data.getType().equalsIgnoreCase("forewarning")) {
                        dialog.dismiss();
                        step++;
                        finishBtnClick(null);
                    } else if (data.getType().equalsIgnoreCase("exit")) {
                        System.out.println("this????? ==========================" +"2000");
                        liveFinishDialog();
                    } else if (data.getType().equalsIgnoreCase("abort_forewarning")) {
                        dialog.dismiss();
                        step++;
                        finishBtnClick(null);
                    } else if (data.getType().equalsIgnoreCase("abort_exam")) {
                        updateStatus("abort_exam");
                        System.out.println("==========================" +"3000");
                        isAbort = true;
                        liveFinishDialog();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            liveFinishDialog();
        }
    }

    /**
     * 返回'X'按键的点击
     */
    public void onBackBtnClicked(View view) {
        // Result 2000, then super.finish, which skips this class's finish with its exit report and
        // result choice. The cleanup below still runs because finish only schedules the close, and
        // go_back is reported instead of exit.
        setResult(2000, null);
        super.finish();
        stopVideoRecord();
        if (localRecordTimer != null) {
            localRecordTimer.cancel();
            localRecordTimer = null;
        }
        if (cameraTimer != null) {
            cameraTimer.cancel();
            cameraTimer = null;
        }
        if (questionTimer != null) {
            questionTimer.cancel();
            questionTimer = null;
        }
        stopRecordPointTimerTask();
        stopBroadcast();
        updateStatus("go_back");
        statsManager().clearAllData();
    }

    /**
     * Rounds to the nearest pixel, e.g. 30 dp at density 2.75 gives 30 × 2.75 + 0.5 = 83.0, so 83
     * px.
     */
    public int dip2px (Context context, float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onGlobalLayoutCompleted() {
        RelativeLayout topLayout = findViewById(R.id.live_title_layout);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
    }


    private void startBroadcast(){
        // Role 1 makes this client a broadcaster. Record frames are requested at 48 000 Hz, one
        // channel, mode 0, 1024 samples per call; they arrive in onRecordAudioFrame. The local
        // surface uses uid 0, the slot the stats callbacks read as local.
        rtcEngine().setClientRole(1);
        rtcEngine().setRecordingAudioFrameParameters(48000, 1, 0, 1024);
        rtcEngine().setAudioProfile(5, 3);
        SurfaceView surface = prepareRtcVideo(0, true);
        mVideoGridContainer.addUserVideoSurface(0, surface, true, isLandscape);
    }

    /**
     * Tears down what the session registered: battery receiver and call listener (errors
     * swallowed, e.g. a receiver already unregistered), orientation listener, network callback,
     * and the online, clock and face timers. It then detaches the raw-data observers, removes the
     * local video, releases native pre-processing, marks isExit and uploads the current log.
     */
    private void stopBroadcast(){
        try {
            if (null != batteryReceiver)
                unregisterReceiver(batteryReceiver);
            if (null != phoneStateListener) {
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {

        }

        if (null != mOrientationListener)
            mOrientationListener.disable();

        if (null != networkCallback) {
            ((ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }

        if (null != onlineTimer){
            onlineTimer.cancel();
            onlineTimer = null;
        }

        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }

        if (null != faceTimer) {
            faceTimer.cancel();
            faceTimer = null;
        }

        if (mediaDataObserverPlugin != null){
            mediaDataObserverPlugin.removeAudioObserver(this);
            mediaDataObserverPlugin.removeVideoObserver(this);
            mediaDataObserverPlugin.removeAllBuffer();
        }

        rtcEngine().setClientRole(1);
        removeRtcVideo(0, true);
        mVideoGridContainer.removeUserVideo(0, true);

        isExit = true;
        MediaPreProcessing.releasePoint();

        uploadLog(lastFilePath);
    }

    /**
     * Reads the whole file in 1 KB chunks. If reading fails, whatever was read so far is returned,
     * and a missing file gives an empty string.
     */
    public static String fetchLoggerStr(String filePath) {
        StringBuilder sb = new StringBuilder("");
        try {
            File logFile = new File(filePath);
            FileInputStream fos = new FileInputStream(logFile);
            byte[] buffer = new byte[1024];
            int length = fos.read(buffer);

            while (length > 0) {
                sb.append(new String(buffer, 0, length));
                length = fos.read(buffer);
            }
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    public void uploadLog(String filePath) {
        // Credentials are checked first; without them nothing is uploaded and the file stays.
        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null){
            return;
        }
        String authKey = credentials.getKey();
        // 获取日志
        final File sdkLogFile = new File(filePath);
        // A path that does not exist or is not a regular file is skipped without a request.
        if (!sdkLogFile.exists()) {
            return;
        }

        if (!sdkLogFile.isFile()) {
            return;
        }
        String loggerStr = fetchLoggerStr(filePath);

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        // The TreeMap sorts keys (authKey, loggerStr, roomNum, timestamp), so the JSON hashed into
        // key has a fixed order. authKey takes part in the hash but is removed before the body is
        // built.
        Map<String, Object> paramsMap = new TreeMap<>();
        paramsMap.put("authKey", authKey);
        paramsMap.put("loggerStr", loggerStr);
        paramsMap.put("roomNum", UserDataCenter.getInstance().getPersonData().getRoom());
        paramsMap.put("timestamp", "" + System.currentTimeMillis());
        Gson gson = new Gson();
        String sortedParams = gson.toJson(paramsMap);
        String key = EncryptUtils.md5(sortedParams);
        paramsMap.remove("authKey");
        String json = gson.toJson(paramsMap);
        Call<ResultV2> call = request.uploadLogFile(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                // On success the log file is deleted and the shared retry count resets.
                if (response.body() != null && response.body().getCode()) {
                    logRetryCount = 0;
                    sdkLogFile.delete();
                } else {
                    // Each retry reads the file again, so text written meanwhile is sent as well.
                    // After three retries the file stays on disk.
                    if (logRetryCount < 3) {
                        logRetryCount++;
                        uploadLog(filePath);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                if (logRetryCount < 3) {
                    logRetryCount++;
                    uploadLog(filePath);
                }
            }
        });
    }

   /**
    * Plays the item at curPlayIndex through audio mixing, and onAudioMixingStateChanged moves to
    * the next when one ends or fails. Past the last item the queue is cleared and isPlay drops,
    * e.g. two items play 0 and 1, then index 2 clears the queue and the next response starts again
    * from 0.
    */
   private void startPlayAudio() {
       if (audioUrlArr.size() == 0) {
           curPlayIndex = 0;
           isPlay = false;
           return;
       }
       if (curPlayIndex >= audioUrlArr.size()) {
           audioUrlArr.clear();
           curPlayIndex = 0;
           isPlay = false;
           return;
       }
       isPlay = true;
       System.out.println("=========startPlayAudio======curPlayIndex is " + curPlayIndex);
       AduioModel audioModel = (AduioModel)audioUrlArr.get(curPlayIndex);
       rtcEngine().startAudioMixing(audioModel.getFileUri(), true, false, 1);
       System.out.println("audioModel.getContent() is " + audioModel.getContent());
    }

    @Override
    public void onFinishCallback() {
        stopVideoRecord();
        if (null != liveFinishDialog) {
            liveFinishDialog.dismiss();
            liveFinishDialog = null;
        }
        finish();
    }

    /**
     * Reports OS, app name and version, brand and model, and MAC address once at start. It is
     * signed like the other live requests, with the TreeMap fixing key order for the hash, and the
     * response is ignored.
     */
    private void deviceInfoReq() {

        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null){
            return;
        }
        String authKey = credentials.getKey();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> os = new HashMap<>();
        os.put("name", "android");
        os.put("ver", Build.VERSION.RELEASE);

        Map<String, Object> app = new HashMap<>();
        app.put("name", Tools.getAppName(getApplicationContext()));
        app.put("ver",Tools.getVersionName(getApplicationContext()));

        Map<String, Object> paramsMap = new TreeMap<>();
        paramsMap.put("app", app);
        paramsMap.put("authKey", authKey);
        paramsMap.put("clientType", MyApplication.getInstance().getMyExam().getYouXunServerInfo().getClientType());
        // Brand and model are joined without a separator, e.g. brand X and model Y send XY.
        paramsMap.put("device", Build.BRAND + Build.MODEL);
        paramsMap.put("examId", Long.parseLong(credentials.getExamId()));
        paramsMap.put("mac", Tools.getNewMac());
        paramsMap.put("os", os);
        paramsMap.put("personId", Long.parseLong(credentials.getPersonId()));
        paramsMap.put("timestamp", ""+System.currentTimeMillis());

        Gson gson = new Gson();
        String sortedParams = gson.toJson(paramsMap);
        String key = EncryptUtils.md5(sortedParams);
        paramsMap.remove("authKey");
        String json = gson.toJson(paramsMap);
        Call<ResultV2> call = request.deviceInfo(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                System.out.println("deviceInfo 请求成功");
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {

            }
        });
    }

    /**
     * Minute status report sent by onlineTimer. The response data, decrypted with authKey, lists
     * voice prompts; items with a file URI join audioUrlArr, and playback starts if the queue is
     * idle.
     */
    private void updateBoardcastStatus(String eventType) {

        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null){
            return;
        }
        String authKey = credentials.getKey();

        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryClass();
        // Heap currently allocated to the runtime in MB, e.g. 67 108 864 bytes give 64.0. It is
        // sent as memory.
        float maxMemory = (float)(Runtime.getRuntime().totalMemory() * 1.0/(1024 * 1024));

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("authKey", authKey);
        //电量
        paramsMap.put("battery", battery);
        //是否充电
        paramsMap.put("charging", battery_charging);
        //客户类型
        paramsMap.put("clientType", UserDataCenter.getInstance().getClientType());
        //CPU占用率
        paramsMap.put("cpu", 0);
        //下行质量
        paramsMap.put("downLink", curRxQuality);
        //考试id
        paramsMap.put("examId", Long.parseLong(credentials.getExamId()));
        //事件类型
        paramsMap.put("eventType", eventType);
        //内存占用（MB）
        paramsMap.put("memory", maxMemory);
        //人员id
        paramsMap.put("personId", Long.parseLong(credentials.getPersonId()));

        // Here timestamp is sent as a number, while the TreeMap-based requests send it as a
        // string.
        paramsMap.put("timestamp", System.currentTimeMillis());

        //上行质量
        paramsMap.put("upLink", curTxQuality);

        // img carries the last person snapshot only for QR results, skipped checks and
        // submit_work. Gson leaves out a null cameraBase64 by default.
        if (eventType.equalsIgnoreCase("qr_code_match") ||
                eventType.equalsIgnoreCase("qr_code_mismatch") ||
                  eventType.equalsIgnoreCase("skipPhotoVerify") ||
                  eventType.equalsIgnoreCase("skipQrCodeVerify") ||
                    eventType.equalsIgnoreCase("submit_work")) {
            paramsMap.put("img", cameraBase64);
        }
        Gson gson = new Gson();
        String sortedParams = gson.toJson(paramsMap);
        String key = EncryptUtils.md5(sortedParams);
        paramsMap.remove("authKey");
        String json = gson.toJson(paramsMap);

        Call<ResultV2> call = request.updateStatus(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
               if (response != null && response.body() != null) {
                   if (response.body().getCode() && response.body().getData() != null) {
                       System.out.println("---------------------response is -------- " + response.body().getData());
                       try {
                           Gson gson = new Gson();
                           String decryptStr = EncryptUtils.liveDecrypt(response.body().getData(), authKey);
                           updateStatusResult updateResult = gson.fromJson(decryptStr, updateStatusResult.class);
                           // Items with an empty URI still update content but are not queued.
                           if (updateResult.getData() != null && updateResult.getData().size() != 0) {
                               for (int i = 0; i < updateResult.getData().size(); i++) {
                                   String url =  ((AduioModel)updateResult.getData().get(i)).getFileUri();
                                   if (url != null && url.length() > 0) {
                                      audioUrlArr.add(updateResult.getData().get(i));
                                   }
                                   content = ((AduioModel)updateResult.getData().get(i)).getContent();
                                   System.out.println("content 播报内容 is " + content);
                               }
                               // Starting only when idle keeps a running queue from restarting at
                               // its current index.
                               if (!isPlay) {
                                  startPlayAudio();
                               }
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
            }
        });
    }

    /**
     * Main event report for the screen, with the same fields as the broadcast report but sent to
     * updateStatusData. Only submit_work reads the outcome: a non-null body counts as success and
     * sends what 4; no body or a transport failure sends what 5. Each result is posted through a
     * zero-delay Timer to cameraActionHandler.
     */
    private void updateStatus(final String status) {

        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null){
            return;
        }
        String authKey = credentials.getKey();

        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryClass();
        float maxMemory = (float)(Runtime.getRuntime().totalMemory() * 1.0/(1024 * 1024));

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("authKey", authKey);
        //电量
        paramsMap.put("battery", battery);
        //是否充电
        paramsMap.put("charging", battery_charging);
        //客户类型
        paramsMap.put("clientType", UserDataCenter.getInstance().getClientType());
        //CPU占用率
        paramsMap.put("cpu", 0);
        //下行质量
        paramsMap.put("downLink", curRxQuality);
        //考试id
        paramsMap.put("examId", Long.parseLong(credentials.getExamId()));
        //事件类型
        paramsMap.put("eventType", status);
        //内存占用（MB）
        paramsMap.put("memory", maxMemory);
        //人员id
        paramsMap.put("personId", Long.parseLong(credentials.getPersonId()));

        paramsMap.put("timestamp", System.currentTimeMillis());

        //上行质量
        paramsMap.put("upLink", curTxQuality);

        if (status.equalsIgnoreCase("qr_code_match") ||
                status.equalsIgnoreCase("qr_code_mismatch") ||
                   status.equalsIgnoreCase("skipPhotoVerify") ||
                   status.equalsIgnoreCase("skipQrCodeVerify") ||
                  status.equalsIgnoreCase("submit_work")) {
            paramsMap.put("img", cameraBase64);
        }

        Gson gson = new Gson();
        String sortedParams = gson.toJson(paramsMap);
        String key = EncryptUtils.md5(sortedParams);
        paramsMap.remove("authKey");
        String json = gson.toJson(paramsMap);

        Call<ResultV2> call = request.updateStatusData(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response != null && response.body() != null) {
                    if (status.equalsIgnoreCase("submit_work")) {
                        TimerTask task = new TimerTask() {
                            public void run() {
                                Message message = new Message();
                                message.what = 4;
                                cameraActionHandler.sendMessage(message);
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 0);
                    }
                }else {
                    if (status.equalsIgnoreCase("submit_work")) {
                        TimerTask task = new TimerTask() {
                            public void run() {
                                Message message = new Message();
                                message.what = 5;
                                cameraActionHandler.sendMessage(message);
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 0);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                System.out.println("---------------------接口挂了？？？？？ -------- +" + throwable);
                if (status.equalsIgnoreCase("submit_work")) {
                    TimerTask task = new TimerTask() {
                        public void run() {
                            Message message = new Message();
                            message.what = 5;
                            cameraActionHandler.sendMessage(message);
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 0);
                }
            }
        });
    }


    /**
     * Sends a periodic face snapshot for object detection, tagged with exam and person ids. The
     * JSON body is signed with the face service secret and sent with ak:signature, and the result
     * is only logged.
     */
    private void objDetect(String base64Str) {

        String url = Tools.getYouXunFaceInfo().getUrl();
        String sk = Tools.getYouXunFaceInfo().getSk();
        String ak = Tools.getYouXunFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new HashMap<>();

        Map<String, Object> info = new HashMap<>();
        info.put("examId", UserDataCenter.getInstance().getExamData().getId());
        info.put("personId", UserDataCenter.getInstance().getPersonData().getId());
        Gson gson = new Gson();
        paramsMap.put("img", base64Str);
        paramsMap.put("info", info);

        String json = gson.toJson(paramsMap);
        Call<ObjDetectResult> call = request.objcetDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json), ak + ":" + EncryptUtils.signParams(json, sk));
        call.enqueue(new Callback<ObjDetectResult>() {
            @Override
            public void onResponse(Call<ObjDetectResult> call, Response<ObjDetectResult> response) {
                System.out.println("detect obj 请求成功");
            }

            @Override
            public void onFailure(Call<ObjDetectResult> call, Throwable throwable) {
                System.out.println("detect obj 请求失败");
            }
        });
    }
    /**
     * Remote QR check used after six local decode failures. Non-empty text goes to decodeBitTest.
     * An empty result, a non-zero code or an empty body asks for another snapshot, which restarts
     * the local decode loop. A transport failure reports a mismatch and shows the fail state with
     * skip and retake enabled.
     */
    private void codeDetect (String image){//验证二维码
        String url = Tools.getYouXunFaceInfo().getUrl();
        String sk=Tools.getYouXunFaceInfo().getSk();
        String ak =Tools.getYouXunFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<>();
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("examId",UserDataCenter.getInstance().getExamData().getId());
        infoMap.put("personId",UserDataCenter.getInstance().getPersonData().getId());
        Gson gson = new Gson();
        map.put("img", image);
        map.put("type","bar");
        String mapSign = gson.toJson(map);

        Call<QRDetectResult> call = request.qrDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapSign), ak + ":" + EncryptUtils.signParams(mapSign,sk));
        call.enqueue(new Callback<QRDetectResult>() {
            @Override
            public void onResponse(Call<QRDetectResult> call, Response<QRDetectResult> response) {
                if(response.body() != null){
                    if(response.body().getCode()==0){
                        if(response.body().getData()!=null&&!response.body().getData().equalsIgnoreCase("")){
                            System.out.println("response.body().getData() is "+response.body().getData());
                            decodeBitTest(response.body().getData(),"qrDetect");
                        }else{
                            //没识别到二维码
                            if(mediaDataObserverPlugin!=null){
                                mediaDataObserverPlugin.savePersonSnapshot();
                            }
                        }
                    }else{
                        //没识别到二维码
                        if(mediaDataObserverPlugin!=null){
                            mediaDataObserverPlugin.savePersonSnapshot();
                        }
                    }
                }else{
                    //没识别到二维码
                    if(mediaDataObserverPlugin!=null){
                        mediaDataObserverPlugin.savePersonSnapshot();
                    }
                }
                System.out.println("detect obj "+"请求成功");
            }

            @Override
            public void onFailure(Call<QRDetectResult> call, Throwable throwable) {
                System.out.println("detect obj "+"请求失败");
                updateStatus("qr_code_mismatch");
                System.out.println("二维码失败");
                RelativeLayout verifyFail = (RelativeLayout) findViewById(R.id.verify_fail_layout);
                verifyFail.setVisibility(View.VISIBLE);
                RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                submitLayout.setVisibility(View.INVISIBLE);
                RelativeLayout skiplayout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
                skiplayout.setVisibility(View.VISIBLE);
                RelativeLayout rebutton = (RelativeLayout) findViewById(R.id.re_layout);
                rebutton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                isCanRetake=true;
            }
        });
    }
    /**
     * Face check of a snapshot. Periodic snapshots pass isNeedResult false and their response is
     * ignored. For a submit, confidence at or above the first threshold shows success and advances
     * after 3 s through what 2, e.g. 0.82 against 0.8 passes. Anything else shows the fail state
     * with skip and retake enabled.
     */
    private void faceDetect (String image,boolean isNeedResult,String type){//验证人脸
        String url = Tools.getYouXunFaceInfo().getUrl();
        String sk=Tools.getYouXunFaceInfo().getSk();
        String ak =Tools.getYouXunFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<>();
        Map<String, Object> infoMap = new HashMap<>();
        System.out.println("examId is "+UserDataCenter.getInstance().getExamData().getId()+" personId is "+UserDataCenter.getInstance().getPersonData().getId()+" clientType is "+UserDataCenter.getInstance().getClientType()+" type is "+type);
        infoMap.put("examId",UserDataCenter.getInstance().getExamData().getId());
        infoMap.put("personId",UserDataCenter.getInstance().getPersonData().getId());
        infoMap.put("clientType",UserDataCenter.getInstance().getClientType());

        infoMap.put("type",type);
        Gson gson = new Gson();

        map.put("personId", UserDataCenter.getInstance().getPersonData().getId());
        map.put("img", image);
        map.put("type","1");
        map.put("info",infoMap);
        map.put("objdet",true);
        String mapSign = gson.toJson(map);

        Call<FaceDetectResult> call = request.faceDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapSign), ak + ":" + EncryptUtils.signParams(mapSign,sk));
        call.enqueue(new Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                System.out.println("face obj "+"请求成功 "+response.code());
                // The loading dialog from cameraFaceSubmit is dismissed on any response, before
                // the result is read.
                if(mDialog!=null){
                    mDialog.dismiss();
                }
                if(isNeedResult){
                    if(response.body() != null){
                        if(response.body().getCode()==0){
                            if(response.body().getConfidence()>=Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                                System.out.println("有人脸---请求成功");
                                RelativeLayout verifySuccess = (RelativeLayout) findViewById(R.id.verify_success_layout);
                                verifySuccess.setVisibility(View.VISIBLE);
                                RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                                submitLayout.setVisibility(View.INVISIBLE);
                                TimerTask cameraActionTask = new TimerTask() {
                                    public void run() {
                                        Message msg1 = new Message();
                                        msg1.what = 2;
                                        cameraActionHandler.sendMessage(msg1);
                                    }
                                };
                                Timer timer = new Timer();
                                timer.schedule(cameraActionTask, 3000);//跳转下一步跳转

                            }else{
                                RelativeLayout verifyFail = (RelativeLayout) findViewById(R.id.verify_fail_layout);
                                verifyFail.setVisibility(View.VISIBLE);
                                RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                                submitLayout.setVisibility(View.INVISIBLE);
                                RelativeLayout skiplayout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
                                skiplayout.setVisibility(View.VISIBLE);
                                RelativeLayout rebutton = (RelativeLayout) findViewById(R.id.re_layout);
                                rebutton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                                isCanRetake=true;
                                System.out.println("没人脸---请求成功");
                            }
                        }else{
                            RelativeLayout verifyFail = (RelativeLayout) findViewById(R.id.verify_fail_layout);
                            verifyFail.setVisibility(View.VISIBLE);
                            RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                            submitLayout.setVisibility(View.INVISIBLE);
                            RelativeLayout skiplayout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
                            skiplayout.setVisibility(View.VISIBLE);
                            RelativeLayout rebutton = (RelativeLayout) findViewById(R.id.re_layout);
                            rebutton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                            isCanRetake=true;
                            System.out.println("没人脸---请求不成功");
                        }
                    }else{
                        RelativeLayout verifyFail = (RelativeLayout) findViewById(R.id.verify_fail_layout);
                        verifyFail.setVisibility(View.VISIBLE);
                        RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                        submitLayout.setVisibility(View.INVISIBLE);
                        RelativeLayout skiplayout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
                        skiplayout.setVisibility(View.VISIBLE);
                        RelativeLayout rebutton = (RelativeLayout) findViewById(R.id.re_layout);
                        rebutton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                        isCanRetake=true;
                        System.out.println("没人脸---请求不成功");
                    }
                }


            }

            @Override
            public void onFailure(Call<FaceDetectResult> call, Throwable throwable) {
                System.out.println("face obj "+"请求失败");
            }
        });
    }
    @Override
    public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1 = broadcaster role
                rtcEngine().setClientRole(1);
                updateStatus("online");
                setOnlineTimerTask();
                startDetect();
                Log.i("agora", "Join channel success, uid: " + (uid & 0xFFFFFFFFL));
            }
        });
    }

    @Override
    public void onConnectionStateChanged(final int state, final int reason) {
        System.out.println("state is " + state + " reason is " + reason);
        // 5 = connection failed: rejoin as broadcaster
        if(state==5){
            // The rejoin uses the person's token, the configured channel and the person id parsed
            // as the uid, so that id must be numeric.
            rtcEngine().setClientRole(1);
            rtcEngine().joinChannel(UserDataCenter.getInstance().getPersonData().getToken(),
                    config().getChannelName(),
                    "",
                    Integer.parseInt(UserDataCenter.getInstance().getPersonData().getId()));
        }
    }


    /*
     * 用户加入
     *
     * @param uid
     * @param elapsed
     */
    @Override
    public void onUserJoined(final int uid, int elapsed) {
        // Each remote uid gets a decode buffer in the plugin, and onUserOffline removes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("agora", "Remote user joined, uid: " + (uid & 0xFFFFFFFFL));
                if (mediaDataObserverPlugin != null) {
                    mediaDataObserverPlugin.addDecodeBuffer(uid);
                }
            }
        });
    }

    /**
     * 用户离开
     *
     * @param uid
     * @param reason
     */
    @Override
    public void onUserOffline(final int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeRemoteUser(uid);
                if (mediaDataObserverPlugin != null) {
                    mediaDataObserverPlugin.removeDecodeBuffer(uid);
                }
            }
        });
    }

    /**
     * 远端视频显示
     *
     * @param uid
     * @param width
     * @param height
     * @param elapsed
     */
    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        // A remote video is rendered only once its first frame has been decoded.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderRemoteUser(uid);
            }
        });
    }
    private void renderRemoteUser(int uid) {
        final SurfaceView surface = prepareRtcVideo(uid, false);
        // Media overlay Z-order puts the remote surface above the local video surface.
        surface.setZOrderMediaOverlay(true);
        live_video_remote_layout.addUserVideoSurface(uid, surface, false, isLandscape, false);
    }
    /**
     * A remote user leaving ends any help request: isHelpNow resets and item id 1 gets the black
     * help title back. popupMenu must already exist when this runs.
     */
    private void removeRemoteUser(int uid) {
        removeRtcVideo(uid, false);
        live_video_remote_layout.removeUserVideo(uid, false);
        isHelpNow = false;
        Menu pop =popupMenu.getMenu();
        for(int i=0;i<pop.size();i++){
            MenuItem menuItem = pop.getItem(i);
            if(menuItem.getItemId()==1){
                int colorSure = getBaseContext().getResources().getColor(R.color.black);
                SpannableString spanString = new SpannableString(getResources().getString(R.string.menu_help));
                ForegroundColorSpan span = new ForegroundColorSpan(colorSure);
                spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menuItem.setTitle(spanString);
                break;
            }
        }
    }

    /**
     * 本地视频统计
     *
     * @param stats
     */

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        // Writes into slot 0, the local entry. Width and height come from the configured
        // dimension, not from the stats.
        if (!statsManager().isEnabled())
            return;

        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null)
            return;

        data.setWidth(mVideoDimension.width);
        data.setHeight(mVideoDimension.height);
        data.setFramerate(stats.sentFrameRate);
    }

    /**
     * 本地通话统计
     *
     * @param stats
     */
    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        // Skipped while stats are disabled or before the local stats entry exists.
        if (!statsManager().isEnabled())
            return;

        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null)
            return;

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

    @Override
    public void onError(int err) {
        updateStatus("rejoin_fail");
        handler.sendEmptyMessage(7);
    }

    @Override
    public void onConnectionLost() {
        updateStatus("offline");
    }
    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        // uid is not checked, so every report, for any user, overwrites the qualities sent in the
        // status reports.
        curRxQuality = rxQuality;
        curTxQuality = txQuality;
        // 按上行网络质量切换状态
        if(txQuality==0||
                txQuality==4||
                txQuality==5||
                txQuality==6||
                txQuality==7||
                txQuality==8){
            // Quality 0 and 4–8 count as poor (code 3), 1–2 as good, and 3 as fair, which shows as
            // bad. E.g. tx 5 starts a bad-network recording in yangmei mode.
            changeStatus(3);
        }else if(txQuality==1||txQuality==2){
            changeStatus(1);
        }else if(txQuality==3){
            changeStatus(2);
        }
    }

    /**
     * 远端视频
     *
     * @param stats
     */
    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        // Each remote uid has its own stats entry; a uid without one is skipped.
        if (!statsManager().isEnabled())
            return;

        RemoteStatsData data = (RemoteStatsData) statsManager().getStatsData(stats.uid);
        if (data == null)
            return;

        data.setWidth(stats.width);
        data.setHeight(stats.height);
        data.setFramerate(stats.rendererOutputFrameRate);
        data.setVideoDelay(stats.delay);
    }

    /***
     * 远端音频
     *
     * @param stats
     */
    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        if (!statsManager().isEnabled())
            return;

        RemoteStatsData data = (RemoteStatsData) statsManager().getStatsData(stats.uid);
        if (data == null)
            return;

        data.setAudioNetDelay(stats.networkTransportDelay);
        data.setAudioNetJitter(stats.jitterBufferDelay);
        data.setAudioLoss(stats.audioLossRate);
        data.setAudioQuality(statsManager().qualityToString(stats.quality));
    }

    @Override
    public void finish() {
        if(app_type.equalsIgnoreCase("yangmei")){
            if(localRecordTimer!=null){
                localRecordTimer.cancel();
                localRecordTimer.purge();
                localRecordTimer=null;
            }

        }
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
        if(cameraTimer!=null){
            cameraTimer.cancel();
            cameraTimer=null;
        }
        if(questionTimer!=null){
            questionTimer.cancel();
            questionTimer=null;
        }
        stopRecordPointTimerTask();
        stopBroadcast();
        updateStatus("exit");
        statsManager().clearAllData();
        System.out.println("----------------------------finished-------------------------------");
        if(pointIsStart){
            pointIsStart = false;
            pointEndTime = System.currentTimeMillis();
            updateStatus("video_dot_end");
            point_button_text.setText("开始录制");
            WebSocketService.sendMessage(WebSocketService.FINISH_YM_RECORD,"",null,-1);
        }
        if(isAbort){
            System.out.println("=====================3000");
            setResult(3000,null);
        }else{
            System.out.println("=====================2000");
            setResult(2000,null);
        }
        super.finish();

    }

    /**
     * Formats milliseconds as HH:mm:ss, or as a day count, label and HH:mm:ss from 24 hours up.
     * E.g. 90 061 000 ms gives hour 25, minute 1, second 1, so 1, the day label, then 01:01:01.
     */
    public String formatDuring(String mss) {
        Long millisecond = Long.parseLong(mss);
        Long hour = millisecond / (1000 * 60 * 60);
        Long minute = (millisecond % (1000 * 60 * 60)) / (1000 * 60);
        Long second = (millisecond % (1000 * 60)) / 1000;
        String s_hour = hour+"";
        String s_minute = minute+"";
        String s_second = second+"";
        if(hour<10){
            s_hour = "0"+hour;
        }
        if(minute<10){
            s_minute = "0"+minute;
        }
        if(second<10){
            s_second = "0"+second;
        }
        Long day = hour / 24;
        String time = "";
        if(day<1){
            time = s_hour+":"+s_minute+":"+s_second;
        }else{
            Long s_hours = hour % 24;
            String s_hourss = "";
            if(s_hours<10){
                s_hourss = "0"+s_hours;
            }else{
                s_hourss = s_hours+"";
            }
            time = day + ""+ (day>1 ? getResources().getString(R.string.days):getResources().getString(R.string.day))+" " + s_hourss + ":" + s_minute + ":" + s_second + "";
        }
        return time;
    }

    /**
     * Shows only the clock time (HH:mm:ss) in the user's configured zone, or Asia/Shanghai without
     * time info. TimeZone.getTimeZone falls back to GMT for an unknown id.
     */
    public String formatTimeStamp(String timeStamp){
        Date date = new Date();
        date.setTime(Long.parseLong(timeStamp));
        String timeZone = "Asia/Shanghai";
        if(UserDataCenter.getInstance().getTimeInfo()!=null){
            timeZone = UserDataCenter.getInstance().getTimeInfo().getTimeZone();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");//初始化
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));;//设置时区
        String result = sdf.format(date);
        return result;
    }

    private void startDetect(){
        // faceFrequency is in seconds, e.g. 30 schedules a snapshot request every 30 000 ms after
        // a 1 s delay. Zero or less schedules nothing.
        int faceDetectFrequency= Integer.parseInt(UserDataCenter.getInstance().getExamData().getFaceFrequency());
        if(faceDetectFrequency>0){
            // A second call replaces the running timer rather than adding another.
            if(faceTimer!=null){
                faceTimer.cancel();
                faceTimer.purge();
                faceTimer=null;
            }
            faceTimer = new Timer();
            faceTimer.schedule( new TimerTask() {
                public void run () {
                    if(mediaDataObserverPlugin!=null&&shouldDetect){
                        mediaDataObserverPlugin.saveFaceSnapshot();
                    }
                }
            }, 1000,faceDetectFrequency*1000);// 这里设定将延时每多少毫秒执行
        }

    }


    /**
     * Restarts the counter at 0 and posts at once, then every second. The first message already
     * carries arg1 1, so 00:00:01 shows immediately.
     */
    private void setRecordPointTimerTask() {

        findViewById(R.id.point_button_image).setVisibility(View.VISIBLE);
        if (recordPointTimer != null) {
            recordPointTimer.cancel();
            recordPointTimer.purge();
            recordPointTimer = null;
        }

        recordPointCount = 0;
        recordPointTimer = new Timer();
        recordPointTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 4;
                recordPointCount ++;
                msg.arg1 = recordPointCount;
                doActionHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    /**
     * Posts the stop message before cancelling. The handler computes the shown length from
     * pointStartTime and pointEndTime, which onPause and the second stop confirmation set before
     * calling here.
     */
    private void stopRecordPointTimerTask() {

        findViewById(R.id.point_button_image).setVisibility(View.GONE);

        Message msg = new Message();
        msg.what = 5;
        doActionHandler.sendMessage(msg);

        if (recordPointTimer != null) {
            recordPointTimer.cancel();
            recordPointTimer.purge();
            recordPointTimer = null;
        }

        recordPointCount = 0;

    }

    //每隔60秒发送一次广播
    private void setOnlineTimerTask() {

        if (this.onlineTimer != null) {
            this.onlineTimer.cancel();
            this.onlineTimer.purge();
            this.onlineTimer = null;
        }

        // Repeats every 60 000 ms, starting immediately on its own timer thread: battery check
        // first, then the broadcast report, which may queue voice prompts.
        this.onlineTimer = new Timer();
        if (this.onlineTimer != null) {

            this.onlineTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    checkBatteryLow();
                    updateBoardcastStatus("broadcast");
                }
            }, 0, 1*60*1000);
        }
    }

    /**
     * Three bands: (20, 30], (10, 20] and (1, 10]. E.g. 25 on a zero counter plays once and sets
     * per30; 18 later plays under per20. Values of 1 or below and above 30 play nothing and leave
     * the counter untouched. Playback runs on the main thread.
     */
    private void checkBatteryLow() {
        System.out.println("------------battery is "+battery);
        if (battery > 20 && battery <= 30) {
            if (this.batteryShowCount <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mediaPlayer.isPlaying() && !per30) {
                            mediaPlayer.start();
                            per30 = true;
                            per20 = false;
                            per10 = false;
                        }
                    }
                });
            }
            this.batteryShowCount++;
            if (this.batteryShowCount > 10) {
                this.batteryShowCount = 0;
            }
        } else if (battery > 10 && battery <= 20) {
            if (this.batteryShowCount <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mediaPlayer.isPlaying() && !per20) {
                            mediaPlayer.start();
                            per30 = false;
                            per20 = true;
                            per10 = false;
                        }
                    }
                });
            }
            this.batteryShowCount++;
            if (this.batteryShowCount > 10) {
                this.batteryShowCount = 0;
            }
        } else if (battery > 1 && battery <= 10) {
            if (this.batteryShowCount <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mediaPlayer.isPlaying() && !per10) {
                            mediaPlayer.start();
                            per30 = false;
                            per20 = false;
                            per10 = true;
                        }
                    }
                });

            }
            this.batteryShowCount++;
            if (this.batteryShowCount > 10) {
                this.batteryShowCount = 0;
            }
        }
    }

    /**
     * Releases the previous player, then loads the bundled low-battery MP3 from assets and
     * prepares it synchronously. On an error the new player stays without a prepared source.
     */
    private void initMediaPlayer(){
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            assetManager = getAssets();
            try {
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd("low_battery_zh.mp3");

                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
                assetFileDescriptor.close();
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts 100 ms after scheduling and runs every second. In one tick it can post several
     * messages: the start-relative state with leftTime, the past-end-date exit, and the
     * display-window signal. E.g. with the end at 11:00, a tick at 10:30 sets leftTime to 1 800
     * 000.
     */
    private void setTimerTask() {

        this.mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // The log rotates on every 600th tick, so about every ten minutes while the clock
                // runs.
                logCheckIndex++;
                if (logCheckIndex%600 == 0) {
                    updateLogPath();
                }

                long currentMillis = System.currentTimeMillis();
                if(currentMillis >= Long.parseLong(UserDataCenter.getInstance().getExamData().getStartTime())){
                    long lastTimeMillis = Long.parseLong(UserDataCenter.getInstance().getExamData().getEndTime());
                    leftTime = lastTimeMillis-currentMillis;
                    Message msg = new Message();
                    msg.what = 1;
                    doActionHandler.sendMessage(msg);
                }else if(currentMillis < Long.parseLong(UserDataCenter.getInstance().getExamData().getStartTime())){
                    Message msg = new Message();
                    msg.what = 2;
                    doActionHandler.sendMessage(msg);
                }

                // Parsed from its yyyy-MM-dd HH:mm:ss text on every tick. Once now passes it,
                // every tick asks to finish.
                long examEndDateVal = DateTools.stringToLong(myExam.getExamEndDateVal(), "yyyy-MM-dd HH:mm:ss");
                if(currentMillis > examEndDateVal){
                    Message msg = new Message();
                    msg.what = 6;
                    doActionHandler.sendMessage(msg);
                }

                if (currentMillis >= loginDisplayStartTime && currentMillis <= loginDisplayEndTime){
                    //显示登陆
                    Message msg = new Message();
                    msg.what = 7;
                    doActionHandler.sendMessage(msg);
                }
            }
        }, 100, 1000);

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows every back key event, both down and up, so the key cannot leave the exam. The X
        // button and the finish flow are the ways out.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }else
            return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRecordAudioFrame(byte[] data, int audioFrameType, int samples, int bytesPerSample, int channels, int samplesPerSec, long renderTimeMs, int bufferLength) {
        // Copies bufferLength bytes into a fresh array before queuing, so the muxer keeps its own
        // data. Frames are dropped while no muxer exists.
        if (mediaMuxer != null) {
            byte[] newData = new byte[bufferLength];
            System.arraycopy(data, 0, newData, 0, bufferLength);
            mediaMuxer.putAudioData(newData);
        }
    }

    @Override
    public void onCaptureVideoFrame(byte[] data, int frameType, int width, int height, int bufferLength, int yStride, int uStride, int vStride, int rotation, long renderTimeMs) {

        // Only frames of the configured size reach the encoder. Landscape needs width×height equal
        // to the exam's videoWidth×videoHeight; portrait needs the swapped pair, e.g. a 480×640
        // exam accepts only 640×480 frames.
        if (mediaMuxer != null) {
            if (isLandscape) {
                if (width == UserDataCenter.getInstance().getExamData().getVideoWidth() && height == UserDataCenter.getInstance().getExamData().getVideoHeight()) {
                    mediaMuxer.putVideoData(data);
                }
            } else {
                if (height == UserDataCenter.getInstance().getExamData().getVideoWidth() && width == UserDataCenter.getInstance().getExamData().getVideoHeight()) {
                    mediaMuxer.putVideoData(data);
                }
            }
        }
    }

    @Override
    public void onSnapShot(Bitmap bitmap, Boolean isFaceDetect) {
        if (isLandscape) {
            System.out.println("-------------------------onSnapShot "+bitmap.getWidth()+ " - "+bitmap.getHeight());
            if (bitmap.getWidth() < bitmap.getHeight()) {
                Matrix m = new Matrix();
                m.postRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        }
        Bitmap newBitmap = addWatermark(bitmap);
        String base64 = EncryptUtils.bitmapToBase64(newBitmap);
        if(isFaceDetect){
            faceDetect(base64,false,"");
        }else {
            objDetect(base64);
        }
    }


    /**
     * Draws the device-local time at (12, 20) in 17 px text on a mutable ARGB copy. The text is
     * white when the pixel there averages below 128, e.g. RGB (40, 50, 60) averages 50; otherwise
     * black. The source must be at least 13×21 pixels.
     */
    public Bitmap addWatermark(Bitmap src) {
        Bitmap watermarkBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(watermarkBitmap);
        Paint paint = new Paint();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String time = dateFormat.format(new Date());

        paint.setTextSize(17);

        int pixel = src.getPixel(12,20);
        int avg = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
        if (avg < 128) {
            //偏黑
            paint.setColor(Color.parseColor("#FFFFFF"));
        } else {
            //偏白
            paint.setColor(Color.parseColor("#000000"));
        }
        canvas.drawText(time, 12, 20, paint);
        return watermarkBitmap;
    }

    @Override
    public void onPersonSnapShot(Bitmap bitmap, Boolean isFaceDetect) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = convertBitmap(bitmap);
                cameraBitmap = bitmap;
                cameraBase64 = EncryptUtils.bitmapToBase64(bmp);
                if(isfront){
                    if(((Steps) configList.get(step)).getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
                        verifyQRCount++;
                        findViewById(R.id.person_snapshot_image).setVisibility(View.GONE);
                        System.out.println("拍了一张");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    saveMyBitmap(cameraBitmap, "camera","jpg",LiveActivity.this);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                    }else {
                        findViewById(R.id.person_shade_image).setVisibility(View.GONE);
                        ImageView cameraImg = findViewById(R.id.person_snapshot_image);
                        cameraImg.setImageBitmap(bitmap);
                        cameraImg.setVisibility(View.GONE);
                        findViewById(R.id.camera_one_button_layout).setVisibility(View.INVISIBLE);
                        findViewById(R.id.camera_two_button_layout).setVisibility(View.VISIBLE);
                        TextView shotButton = findViewById(R.id.shot_button);
                        shotButton.setText(R.string.retake);
                        findViewById(R.id.camera_submit_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.camera_skip_layout).setVisibility(View.INVISIBLE);
                    }

                }
            }
        });
    }

    /**
     * Returns a horizontally mirrored copy made through a -1 x-scale matrix.
     */
    private Bitmap convertBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap convertBmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas();
        //进行图片翻转
        Matrix matrix = new Matrix();
        matrix.postScale(-1,1);//镜像水平翻转
        convertBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        Rect src = new Rect(0,0,width,height);
        Rect dst = new Rect(0,0,width,height);
        cv.drawBitmap(convertBmp, src, dst, null);

        return convertBmp;
    }

    /**
     * Retake handler. For a QR step it resets the panel to its single shoot button. For other
     * steps it restores the mask and first button, but only while no submission is pending.
     */
    public void resetOneCamera(View view) {

        if(((Steps) configList.get(step)).getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
            findViewById(R.id.person_shade_image).clearAnimation();
            findViewById(R.id.person_snapshot_image).setVisibility(View.GONE);
            findViewById(R.id.verify_success_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.verify_fail_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.camera_skip_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.camera_one_button_layout).setVisibility(View.VISIBLE);
            ImageView imageView = findViewById(R.id.camera_icon);
            RelativeLayout relativeLayout = findViewById(R.id.camera_shot_text);
            TextView textView = findViewById(R.id.tack_photo_text);
            textView.setText(R.string.menu_take_qrcode);
            findViewById(R.id.person_snapshot_timer_text).setVisibility(View.INVISIBLE);
            findViewById(R.id.camera_two_button_layout).setVisibility(View.INVISIBLE);
        }else {
            if(isCanRetake){
                findViewById(R.id.person_shade_image).setVisibility(View.VISIBLE);
                findViewById(R.id.verify_success_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.verify_fail_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.person_snapshot_image).setVisibility(View.GONE);
                findViewById(R.id.camera_one_button_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.camera_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.camera_shot_text).setVisibility(View.VISIBLE);
                findViewById(R.id.person_snapshot_timer_text).setVisibility(View.INVISIBLE);
                findViewById(R.id.camera_two_button_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.camera_submit_layout).setBackground(getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));
                findViewById(R.id.re_layout).setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
            }
        }
    }

    // 将状态码转发给 handler，未知状态按 2 处理
    public void changeStatus(int status) {

        Message msg = new Message();

        switch (status) {
            case 1:
                msg.what = 1;
                handler.sendMessage(msg);
                break;
            case 2:
                msg.what = 2;
                handler.sendMessage(msg);
                break;
            case 3:
                msg.what = 3;
                handler.sendMessage(msg);
                break;
            default:
                msg.what = 2;
                handler.sendMessage(msg);
                break;
        }
    }

    // 判断网络
    void initNetworkInfoLis(){

        // From API 21 a NetworkCallback sends handler 0 (normal state) when a network becomes
        // available and 7 (warning dialog) when one is lost. Older versions use a connectivity
        // receiver.
        if(Build.VERSION.SDK_INT >= 21){
            ConnectivityManager cmb = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.build();
            networkCallback = new ConnectivityManager.NetworkCallback(){
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    System.out.println("有网络连接");
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    System.out.println("没有网络连接");
                    handler.sendEmptyMessage(7);
                }
            };
            cmb.requestNetwork(request, networkCallback);

        }else {
            connectedReceiver();
        }
    }

    public void connectedReceiver(){
        try{
            this.receiver = new NetBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(this.receiver, intentFilter);
            this.dialogIsShow = false;
            // Every connectivity broadcast shows the warning dialog, whatever isConected says.
            this.receiver.setNetConnectedListener(new NetBroadcastReceiver.NetConnectedListener() {
                @Override
                public void netContent(boolean isConected) {
                    handler.sendEmptyMessage(7);
                }
            });
        } catch (Exception ignored) {

        }
    }


    /**
     * Stops yangmei recording so the encoder can end its file. It then pauses 3 s before killing
     * the process and exiting with status 1.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        if (this.app_type.equalsIgnoreCase("yangmei")) {
            if (this.localRecordTimer != null) {
                this.localRecordTimer.cancel();
                this.localRecordTimer.purge();
                this.localRecordTimer = null;
            }

            if ((this.mediaMuxer != null) && this.mediaMuxer.isRecording) {
                stopVideoRecord();
            }
        }

        try{
            Thread.sleep( 3 * 1000 );
        }catch (InterruptedException t1){
            t1.printStackTrace();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    public void helpBtnClick(View view) {
        helpDialog();
    }


    /**
     * Confirming toggles the help state: video_help when no request is active, video_cancel when
     * one is, and isHelpNow flips. Cancel changes nothing. The dialog is four sevenths of the
     * screen width.
     */
    public void helpDialog() {


        View view2 = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);


        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view2).create();
        dialog.setCancelable(false);


        final ImageView imageView = (ImageView) view2.findViewById(R.id.dialog_image);
        imageView.setVisibility(View.GONE);

        TextView title_textVie = (TextView) view2.findViewById(R.id.alert_Title_text);

        if(isHelpNow == true){
            title_textVie.setText("是否取消帮助请求？");
        }else{
            title_textVie.setText("是否向监考老师发出帮助请求？");
        }


        TextView btn_cancel = (TextView) view2.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel.setText("取消");

        TextView btn_agree = (TextView) view2.findViewById(R.id.btn_agree_high_opion);
        btn_agree.setText("确认");


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //发送帮助请求 或取消帮助请求
                if(isHelpNow == true) {
                    updateStatus("video_cancel");
                    isHelpNow = false;
                }else{
                    updateStatus("video_help");
                    isHelpNow = true;
                }

                dialog.dismiss();


            }
        });


        dialog.show();

        dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() /7 *4, WindowManager.LayoutParams.WRAP_CONTENT);

    }


    /**
     * Before showing, it turns the help item red while help is active and black otherwise. It
     * recolours items whose titles match menuList entries by their time windows. Without a built
     * menu it requests the config again instead of showing anything.
     */
    public void showPopupMenu(View view) {

        if (popupMenu != null && popupMenu.getMenu() != null) {

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.boardcast_list_layout);
            layout.setVisibility(View.GONE);

            if (isHelpNow == true) {
                Menu menuMenu = popupMenu.getMenu();
                for (int i = 0; i < menuMenu.size(); i++) {
                    MenuItem menuItem = menuMenu.getItem(i);

                    if (menuItem.getItemId() == 1) {
                        String language = this.getResources().getConfiguration().locale.getLanguage();

                        int color = getBaseContext().getResources().getColor(R.color.button_red);
                        SpannableString string = new SpannableString(getResources().getString(R.string.menu_helping));
                        string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        menuItem.setTitle(string);

                        break;
                    }
                }
            } else {
                Menu menuMenu = popupMenu.getMenu();
                for (int i = 0; i < menuMenu.size(); i++) {
                    MenuItem menuItem = menuMenu.getItem(i);

                    if (menuItem.getItemId() == 1) {
                        String language = this.getResources().getConfiguration().locale.getLanguage();

                        int color = getBaseContext().getResources().getColor(R.color.black);
                        SpannableString string = new SpannableString(getResources().getString(R.string.menu_help));
                        string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        menuItem.setTitle(string);

                        break;
                    }
                }
            }


            Menu menuMenu = popupMenu.getMenu();
            for (int i = 0; i < menuMenu.size(); i++) {
                MenuItem menuItem = menuMenu.getItem(i);
                System.out.println("----------------menuItem is " + menuItem.getTitle());
                //菜单配置表
                for (int j = 0; j < menuList.size(); j++) {
                    MenuConfigResult menuConfig = (MenuConfigResult) menuList.get(j);
                    String itemName = menuConfig.getZhCn();
                    // initMenu renamed the exit entry's title to the submit label, so the config
                    // name is mapped the same way before titles are matched.
                    if( itemName.equalsIgnoreCase("退出考场")){
                        itemName = "交卷";
                    }
                    if (menuItem.getTitle().toString().equalsIgnoreCase(itemName)) {
                        long startime = menuConfig.getStartTime();
                        long endtime = menuConfig.getEndTime();
                        String msg = menuConfig.getMsg();

                        long currentTime = System.currentTimeMillis();

                        // Items with a start time are grey outside [start, end] and black inside
                        // it; items without a start time stay black.
                        if( startime != 0 && currentTime != 0) {
                            if (currentTime < startime || currentTime > endtime) {

                                if (startime == 0 && currentTime <= endtime) {
                                    //不做处理 可使用
                                    int color = getBaseContext().getResources().getColor(R.color.black);
                                    SpannableString string = new SpannableString(itemName);
                                    string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    menuItem.setTitle(string);
                                } else {
                                    //变成灰色
                                    int color = getBaseContext().getResources().getColor(R.color.gray);
                                    SpannableString string = new SpannableString(itemName);
                                    string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    menuItem.setTitle(string);
                                }
                            } else {
                                //黑色可使用
                                int color = getBaseContext().getResources().getColor(R.color.black);
                                SpannableString string = new SpannableString(itemName);
                                string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                menuItem.setTitle(string);
                            }
                        }else{
                            int color = getBaseContext().getResources().getColor(R.color.black);
                            SpannableString string = new SpannableString(itemName);
                            string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            menuItem.setTitle(string);
                        }

                        System.out.println("------------startTime is " + startime);
                        System.out.println("------------endTime is " + endtime);
                        System.out.println("------------msg is " + msg);
                        break;
                    }
                }

            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    long startTime = 0;
                    long endTime = 0;
                    String msg = "";
                    // Config is found by matching the item's order with the config index, because
                    // initMenu passes the index as the order.
                    for (int i = 0; i < menuList.size(); i++) {
                        MenuConfigResult menuConfig = (MenuConfigResult) menuList.get(i);
                        if( item.getOrder() == menuConfig.getIndex() ){
                            startTime = menuConfig.getStartTime();
                            endTime = menuConfig.getEndTime();
                            msg = menuConfig.getMsg();
                            System.out.println("------------startTime is " + startTime);
                            System.out.println("------------endTime is " + endTime);
                            System.out.println("------------msg is " + msg);
                            break;
                        }

                    }

                    long currentTime = System.currentTimeMillis();
                    System.out.println("------------currentTime is " + currentTime);

                    // Start and end both 0 set no time window, so the click is allowed. A start
                    // of 0 passes only while now is at or before the end time.
                    if ((startTime != 0 || endTime != 0) && (currentTime < startTime || currentTime > endTime)) {
                        //提示信息
                        if (msg.equalsIgnoreCase("")) {
                            Tools.showToast(LiveActivity.this, "该功能未到开放时间");
                        } else {
                            Tools.showToast(LiveActivity.this, msg);
                        }
                    } else {

                        // Ids come from initMenu: 1 help, 3 exit or abort, 4 person info, 5
                        // broadcast list, 6 question; initMenu never adds id 2. Ids 2 and 3 load
                        // the entry's step list from configMap before starting a flow at step 0.
                        switch (item.getItemId()) {

                            //center help
                            case 1:
                                helpBtnClick(null);
                                return true;
                            //person shot
                            case 2:
                                isfront = true;
                                step = 0;
                                configList = (ArrayList) configMap.get( item.getOrder() + "");

                                personShot();
                                return true;

                            case 3:
                                isfront = false;
                                step = 0;
                                configList = (ArrayList) configMap.get( item.getOrder() + "");

                                finishBtnClick(null);
                                return true;
                            case 4:
                                confirmDialog();
                                return true;

                            case 5:
                                getBoardcastList();
                                return true;
                            case 6:
                                //考试题目
                                showExamLayout();
                                return true;

                        }

                    }

                    return false;
                }
            });

            popupMenu.show();
        }else{
            getVerifyConfig();
        }
    }

    public void showExamLayout(){
        getExamQuestion();
    }


    /**
     * Opens the verification panel for the current step. It sizes the video area from the screen,
     * loads the step's mask and brief, raises the panel above the video and sets the shoot button
     * for face or QR. countDown becomes the step's value plus one, e.g. 3 shows 3, 2, 1, 0 and
     * shoots at 0.
     */
    private void personShot() {

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.video_layout);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) layout.getLayoutParams();

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        defaultDisplay.getSize(outSize);

        int width = outSize.x;
        int height = outSize.y;

        System.out.println("width is" + width + "  height is " + height);

        // Screen pixel sizes are passed to dip2px. Screens above 1280×720 use 1/8 and 1/2, others
        // 1/5 and 1/1.5.
        if( width >1280 && height >720) {
            param.height = dip2px(this, width / 8.0f);
            param.width =  dip2px(this, height / 2.0f);
        }else{
            param.height = dip2px(this, width / 5.0f);
            param.width = dip2px(this, height / 1.5f);

        }

        layout.setLayoutParams(param);
        layout.setVisibility(View.VISIBLE);

        Steps steps = (Steps) configList.get(step);

        countDown = steps.getCountDown() + 1;

        //背景遮罩处理
        if (steps.getMaskUrl() != null && !steps.getMaskUrl().equalsIgnoreCase("")) {
            String maskUrl = steps.getMaskUrl();
            String name = maskUrl.substring(maskUrl.lastIndexOf("/") + 1);

            // The mask file is the URL's last path segment plus .png under files/images. A missing
            // file decodes to null and leaves the image empty.
            String path = getBaseContext().getFilesDir() + "/images/" + name + ".png";

            Bitmap bitmap = getNativeImage(path);

            ImageView image = (ImageView) findViewById(R.id.person_shade_image);
            image.clearAnimation();
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        }

        //文字提示流程
        TextView textView = (TextView) findViewById(R.id.camera_infomation_text);
        // A brief equal to the text null is treated as absent.
        if(steps.getBrief() != null && !steps.getBrief().equalsIgnoreCase("null")) {
            textView.setText(steps.getBrief());
        }else{
            textView.setText("");
        }

        RelativeLayout shotLayout = (RelativeLayout) findViewById(R.id.camera_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shotLayout.getLayoutParams();

        if( width >1280 && height >720) {
            layoutParams.height = dip2px(this, width / 8.0f);
        }else{
            layoutParams.height = dip2px(this, width / 5.0f);
        }

        shotLayout.setLayoutParams(layoutParams);

        RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.camera_backgroud_layout);
        RelativeLayout imageLayout = (RelativeLayout) findViewById(R.id.person_shot_layout);

        //设置置顶
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Raises the panel (1000) above its background (999), so both sit over the video
            // views; closing the panel lowers both to 0 again.
            imageLayout.setZ(1000);
            backgroundLayout.setZ(999);
        }
        String algorithmType = steps.getAlgorithmType();
        if ( algorithmType.equalsIgnoreCase("face_match")) {

            RelativeLayout shotLayout_one_button = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
            shotLayout_one_button.setVisibility(View.VISIBLE);
            ImageView imageViewIcon = (ImageView) findViewById(R.id.camera_icon);
            imageViewIcon.setVisibility(View.VISIBLE);
            RelativeLayout shotLayout_text = (RelativeLayout) findViewById(R.id.camera_shot_text);
            shotLayout_text.setVisibility(View.VISIBLE);
            TextView textviewTakePhoto = (TextView) findViewById(R.id.tack_photo_text);
            textviewTakePhoto.setText(R.string.menu_take_photo);
            TextView timerText = (TextView) findViewById(R.id.person_snapshot_timer_text);
            timerText.setVisibility(View.INVISIBLE);
            RelativeLayout shotLayout_two_button = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
            shotLayout_two_button.setVisibility(View.INVISIBLE);
        }else if(algorithmType.equalsIgnoreCase("verify_qr_code")){
            RelativeLayout shotLayout_one_button = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
            shotLayout_one_button.setVisibility(View.VISIBLE);
            ImageView imageViewIcon = (ImageView) findViewById(R.id.camera_icon);
            imageViewIcon.setVisibility(View.VISIBLE);
            TextView textviewTakePhoto = (TextView) findViewById(R.id.tack_photo_text);
            textviewTakePhoto.setText(R.string.menu_take_qrcode);
            TextView timerText = (TextView) findViewById(R.id.person_snapshot_timer_text);
            timerText.setVisibility(View.INVISIBLE);
            RelativeLayout shotLayout_two_button = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
            shotLayout_two_button.setVisibility(View.INVISIBLE);

        }

    }

    public void examTextOnClicked(View view){


        // Toggles the question panel. Expanded, it fills the screen below the status bar and shows
        // either the no-question text or the get-question button; collapsed, it shrinks to a 45×30
        // dp tab with the up arrow. The BELOW rule is removed first and added back only when
        // expanding.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();

        examQuestion = (TextView) findViewById(R.id.exam_question);
        ImageView imageViewIcon = (ImageView) findViewById(R.id.exam_arrow_image);

        param.removeRule(RelativeLayout.BELOW);
        if(isOpen == true){
            isOpen = false;
            examQuestion.setVisibility(View.INVISIBLE);
            if( isShowExamQuestion == false ){
                TextView textView = (TextView) findViewById(R.id.no_question);
                textView.setVisibility(View.INVISIBLE);
            }else{
                AppCompatTextView textView = (AppCompatTextView) findViewById(R.id.exam_question_botton);
                textView.setVisibility(View.INVISIBLE);
            }

            param.height = Tools.dip2px(this,30);
            param.width = Tools.dip2px(this,45);


            imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_icon));
        }else{
            isOpen = true;
            examQuestion.setText(getResources().getString(R.string.exam_question_open));
            examQuestion.setVisibility(View.VISIBLE);

            param.addRule(RelativeLayout.BELOW, R.id.status_bar_layout);


            if( isShowExamQuestion == false ){
                TextView textView = (TextView) findViewById(R.id.no_question);
                textView.setVisibility(View.VISIBLE);
            }else{
                AppCompatTextView textView = (AppCompatTextView) findViewById(R.id.exam_question_botton);
                String isGet = Tools.getIsGetExam(LiveActivity.this, UserDataCenter.getInstance().getPersonData().getId(), UserDataCenter.getInstance().getExamData().getId());
                if( !isGet.equalsIgnoreCase("") ){
                    textView.setVisibility(View.INVISIBLE);
                }else{
                    textView.setVisibility(View.VISIBLE);
                }
            }

            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            defaultDisplay.getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            System.out.println("------------screenWidth is " + screenWidth + "  screenHeight is " + screenHeight);

            param.height = screenHeight;
            param.width = screenWidth;


            imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_icon));

        }

        view.setLayoutParams(param);


    }


    public void confirmDialog(){
        // Shows the person's exam number, room number and photo; only the cancel button is wired,
        // and it closes the dialog.
        myDialog = new LiveDialog(LiveActivity.this, R.style.MyDialog);


        myDialog.setExamId(UserDataCenter.getInstance().getPersonData().getNum());
        myDialog.setRoomId(UserDataCenter.getInstance().getExamData().getNum());
        myDialog.setPersonImg(UserDataCenter.getInstance().getPersonData().getPhoto());


        myDialog.setNoOnclickListener(getResources().getString(R.string.cancel), new LiveDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {

                myDialog.dismiss();

            }
        });


        myDialog.show();

    }


    public void cameraButtonOnClicked(View view){


        // Face steps start a countdown only when none is running. QR steps ask for a snapshot at
        // once from a worker thread and pulse the mask at 1.3× over 1.5 s, repeating until a
        // result clears the animation.
        Steps steps = (Steps) configList.get(step);

        if(!steps.getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
            ImageView image = (ImageView) findViewById(R.id.person_snapshot_image);

            image.setVisibility(View.GONE);

            if (cameraTimer == null) {
                cameraTimer = new Timer();
                setCameraTimerTask();
            }
        }else{

            TextView textView = (TextView) findViewById(R.id.tack_photo_text);
            textView.setText(R.string.menu_taking_qrcode);


            new Thread(new Runnable() {
                @Override
                public void run() {
                    if( mediaDataObserverPlugin != null){

                        mediaDataObserverPlugin.savePersonSnapshot();

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView image = (ImageView) findViewById(R.id.person_shade_image);
                            ScaleAnimation animation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                            animation.setDuration(1500);
                            animation.setRepeatCount(-1);
                            animation.setFillAfter(false);


                            image.startAnimation(animation);
                        }
                    });


                }
            }).start();


        }

    }

    public void cancelSnapshotOnClicked(View view){

        System.out.println("-------------------------点击退出了");


        Message m = new Message();
        m.what = 7;
        cameraActionHandler.sendMessage(m);

    }

    public void cameraFaceSubmit(View v) {
        System.out.println("------------------------------submit----------------------");
        // Submits by the current step's algorithm. face_match greys both buttons, blocks retake
        // and requests a face result. verify_qr_code saves the bitmap on a worker thread for
        // decoding. The text null reports submit_work, whose outcome shows through what 4 or 5.
        Steps data = (Steps) configList.get(step);
        String verifyType = data.getAlgorithmType();
        if (verifyType.equalsIgnoreCase("face_match")) {
            RelativeLayout button = (RelativeLayout) findViewById(R.id.camera_submit_layout);
            button.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));

            RelativeLayout retakeButton = (RelativeLayout) findViewById(R.id.re_layout);
            retakeButton.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
            isCanRetake = false;

            mDialog = LoadDialogUtils.createLoadingDialog(this, "");
            faceDetect(cameraBase64, true, data.getVerifyType());
        } else if (verifyType.equalsIgnoreCase("verify_qr_code")) {
            RelativeLayout button = (RelativeLayout) findViewById(R.id.camera_submit_layout);
            button.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
            isCanRetake = false;
            RelativeLayout retakeButton = (RelativeLayout) findViewById(R.id.re_layout);
            retakeButton.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveMyBitmap(cameraBitmap, "camera", "jpg", LiveActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            myThread.start();


        } else if(verifyType.equalsIgnoreCase("null")){
            updateStatus("submit_work");
        }

    }

    /***
     * 图片的保存
     * @param mBitmap
     */
    public void saveMyBitmap(Bitmap mBitmap, String bitName, String picType, Context con) {

        // Writes the bitmap to files/images/<name>.<type>. A jpg is cropped square, brightened and
        // tried with both QR decoders. A miss asks for another snapshot, and after more than six
        // attempts the frame goes to codeDetect; a hit goes to cameraActionHandler with the text.
        // Callers run this on a worker thread.
        File dirs = new File(con.getFilesDir() + "/images/");
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        File f = new File(con.getFilesDir() + "/images/" + bitName + "." + picType);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }

        if (picType.equalsIgnoreCase("jpg")) {
            mBitmap = centerSquareScaleBitmap(mBitmap, 300);
            Canvas canvas = new Canvas(mBitmap);
            Paint paint = new Paint();
            // Multiplies red, green and blue by 1.5 and keeps alpha, e.g. (100, 120, 140) becomes
            // (150, 180, 210). Results clamp at 255.
            ColorMatrix cm = new ColorMatrix(new float[]{
                    1.5f, 0, 0, 0, 0,
                    0, 1.5f, 0, 0, 0,
                    0, 0, 1.5f, 0, 0,
                    0, 0, 0, 1f, 0,});//参数表示亮度
            ColorMatrix ccm = new ColorMatrix();
            ccm.postConcat(cm);
            paint.setColorFilter(new ColorMatrixColorFilter(ccm));

            canvas.drawBitmap(mBitmap, 0, 0, paint);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } else if (picType.equalsIgnoreCase("png")) {
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        }

        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }

        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }

        if (picType.equalsIgnoreCase("jpg")) {
            String resultZbar = new DecodeUtils(10003).decodeWithZbar(mBitmap);
            String resultXing = new DecodeUtils(10003).decodeWithZxing(mBitmap);
            System.out.println("resultZbar is "+resultZbar);
            System.out.println("resultXing is "+resultXing);

            if(resultZbar == null && resultXing == null){
                // verifyQRCount rises once per snapshot in onPersonSnapshot, so the seventh failed
                // frame is sent remotely and the count starts over.
                if(verifyQRCount > 6){ //识别次数大于六次后不识别，使用用户拍照验证同时切换界面，否则一直循环
                    verifyQRCount = 0;
                    codeDetect(cameraBase64);
                }else{
                    if(mediaDataObserverPlugin != null){
                        mediaDataObserverPlugin.savePersonSnapshot();
                    }

                }
            } else {
                // The ZBar result wins when both decoders return text.
                String finalResult = resultZbar != null ? resultZbar : resultXing;
                Message msg = new Message();
                msg.what = 6;
                msg.obj = finalResult;
                cameraActionHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Returns null for a null bitmap or an edge of 0 or less. A bitmap not larger than edgeLength
     * on both sides comes back unchanged. Otherwise an edgeLength square is cut around the centre
     * through a 5× scale, e.g. 640×480 with edge 300 is cut from (170, 90) and comes out about
     * 1500×1500.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
        if (null == bitmap || edgeLength <= 0) {
            return null;
        }
        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();
        if (widthOrg > edgeLength && heightOrg > edgeLength) {
            int longerEdge = (int) (edgeLength * Math.max(widthOrg, heightOrg) / Math.min(widthOrg, heightOrg));

            Bitmap scaledBitmap;
            try {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, widthOrg, heightOrg, true);
            } catch (Exception e) {
                return null;
            }
            int xTopLeft = (widthOrg - edgeLength) / 2;
            int yTopLeft = (heightOrg - edgeLength) / 2;
            try {
                Matrix matrix = new Matrix();
                matrix.postScale(5, 5);
                result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength, matrix, true);
                scaledBitmap.recycle();
            } catch (Exception e) {
                return null;
            }
        }
        return result;
    }

    public void decodeBitTest(String result, String bit) {
        // Compares the text with the person's QR code, ignoring case. A match reports
        // qr_code_match and advances after 3 s. A mismatch reports qr_code_mismatch and shows the
        // fail state with skip and a retake-QR button.
        if (result.equalsIgnoreCase(UserDataCenter.getInstance().getPersonData().getQrCode())) {
            ImageView refresh_button = (ImageView) findViewById(R.id.person_shade_image);
            refresh_button.clearAnimation();

            RelativeLayout success_layout = (RelativeLayout) findViewById(R.id.verify_success_layout);
            success_layout.setVisibility(View.VISIBLE);
            updateStatus("qr_code_match");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 2;
                    cameraActionHandler.sendMessage(msg);
                }
            };

            new Timer().schedule(task, 3000);
        } else {
            updateStatus("qr_code_mismatch");
            ImageView refresh_button = (ImageView) findViewById(R.id.person_shade_image);
            refresh_button.clearAnimation();

            RelativeLayout fail_layout = (RelativeLayout) findViewById(R.id.verify_fail_layout);
            fail_layout.setVisibility(View.VISIBLE);

            RelativeLayout submit_layout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
            submit_layout.setVisibility(View.INVISIBLE);

            RelativeLayout finish_layout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
            finish_layout.setVisibility(View.VISIBLE);

            RelativeLayout shot_layout = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
            shot_layout.setVisibility(View.INVISIBLE);

            TextView cameraText = (TextView) findViewById(R.id.person_snapshot_timer_text);
            cameraText.setVisibility(View.INVISIBLE);

            RelativeLayout retake_layout = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
            retake_layout.setVisibility(View.VISIBLE);

            TextView retakeText = (TextView) findViewById(R.id.shot_button);
            retakeText.setText(R.string.retake_qr);
            RelativeLayout retakeButton = (RelativeLayout) findViewById(R.id.re_layout);
            retakeButton.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
            isCanRetake = true;
        }
    }

    /**
     * Advances to the next step. While one remains, it loads that step's mask and brief and resets
     * the panel for face or QR; after the last step it closes the panel. E.g. with two steps,
     * success on step 0 shows step 1, and success on step 1 closes.
     */
    public void cameraFaceOnSucess() {
        RelativeLayout button = (RelativeLayout) findViewById(R.id.camera_submit_layout);
        button.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));

        RelativeLayout retakeButton = (RelativeLayout) findViewById(R.id.re_layout);
        retakeButton.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
        isCanRetake = true;
        step += 1;
        if (step < configList.size()) {
            Steps data = (Steps) configList.get(step);

            // The next step's mask URL must be non-null, since its last path segment names the
            // mask file.
            String fileName = data.getMaskUrl().substring(data.getMaskUrl().lastIndexOf("/") + 1);
            Bitmap myBitmap = getNativeImage(getBaseContext().getFilesDir() + "/images/" + fileName + ".png");

            ImageView myImage = (ImageView) findViewById(R.id.person_shade_image);
            myImage.clearAnimation();
            myImage.setImageBitmap(myBitmap);
            myImage.setVisibility(View.VISIBLE);

            TextView cameraInfo = (TextView) findViewById(R.id.camera_infomation_text);
            if(data.getBrief() != null && !data.getBrief().equalsIgnoreCase("null")){
                cameraInfo.setText(data.getBrief());
            } else {
                cameraInfo.setText("");
            }

            RelativeLayout success_layout = (RelativeLayout) findViewById(R.id.verify_success_layout);
            success_layout.setVisibility(View.INVISIBLE);
            TextView success_text = (TextView) findViewById(R.id.verify_success_text);
            success_text.setText(R.string.verify_status_success);

            RelativeLayout fail_layout = (RelativeLayout) findViewById(R.id.verify_fail_layout);
            fail_layout.setVisibility(View.INVISIBLE);
            TextView fail_text = (TextView) findViewById(R.id.verify_fail_text);
            fail_text.setText(R.string.verify_status_fail);

            ImageView myImageSuccess = (ImageView) findViewById(R.id.person_snapshot_image);
            myImageSuccess.setVisibility(View.GONE);

            if (data.getAlgorithmType().equalsIgnoreCase("face_match")) {
                RelativeLayout shot_layout = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
                shot_layout.setVisibility(View.VISIBLE);
                ImageView cameraIcon = (ImageView) findViewById(R.id.camera_icon);
                cameraIcon.setVisibility(View.VISIBLE);
                TextView cameraText = (TextView) findViewById(R.id.tack_photo_text);
                cameraText.setText(R.string.menu_take_photo);
                TextView cameraTimer = (TextView) findViewById(R.id.person_snapshot_timer_text);
                cameraTimer.setVisibility(View.INVISIBLE);

                RelativeLayout retake_layout = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
                retake_layout.setVisibility(View.INVISIBLE);
            } else if (data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")) {
                RelativeLayout shot_layout = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
                shot_layout.setVisibility(View.VISIBLE);

                ImageView cameraIcon = (ImageView) findViewById(R.id.camera_icon);
                cameraIcon.setVisibility(View.VISIBLE);

                TextView cameraText = (TextView) findViewById(R.id.tack_photo_text);
                cameraText.setText(R.string.menu_take_qrcode);

                TextView cameraTimer = (TextView) findViewById(R.id.person_snapshot_timer_text);
                cameraTimer.setVisibility(View.INVISIBLE);

                RelativeLayout retake_layout = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
                retake_layout.setVisibility(View.INVISIBLE);
            }
            System.out.println(" data is " + data.getMaskUrl());
        } else {
            cancelSnapshotOnClicked(null);
        }
    }

    private void setCameraTimerTask() {
        // cameraTimer must exist before this is called. The first tick comes after 100 ms, then
        // one each second, each decrementing before posting.
        cameraStart = countDown;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                cameraStart--;
                Message msg = new Message();
                msg.what = 1;
                cameraActionHandler.sendMessage(msg);
            }
        };
        cameraTimer.schedule(task, 100, 1000);
    }

    /**
     * Fetches the encrypted question list. On success the first entry supplies the show window, id
     * and stem. Inside the window the panel opens, and the page loads only if the question was
     * fetched before. A new questionTimer then re-checks every second, and an empty or null list
     * hides the question area.
     */
    private void getExamQuestion() {
        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null) {
            return;
        }

        final String youxunKey = credentials.getKey();
        String baseUrl = URLUtils.UTIL_LIVE_URL;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new TreeMap<>();
        map.put("authKey", youxunKey);
        map.put("examId", Long.parseLong(credentials.getExamId()));
        map.put("personId", Long.parseLong(credentials.getPersonId()));
        map.put("timestamp", System.currentTimeMillis() + "");
        String inputStr = new Gson().toJson(map);
        String token = EncryptUtils.md5(inputStr);
        map.remove("authKey");
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(map));
        Call<ResultV2> call;
        call = request.questions(token, body);
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response.body() != null && response.body().getCode() == true) {
                    try {
                        // Decrypted with the same authKey that was hashed into the request token.
                        String decryData = EncryptUtils.liveDecrypt(response.body().getData(), youxunKey);
                        Gson gson = new Gson();
                        questionData = gson.fromJson(decryData, new TypeToken<List<QuestionSingleResult>>() {
                        }.getType());

                    } catch (Exception e) {
                        System.out.println("----------------------------e is " + e);
                    }
                    if (questionData != null && questionData.size() >= 1) {
                        showStart = questionData.get(0).getShowStart();
                        showEnd = questionData.get(0).getShowEnd();
                        questionData.get(0).getDetail();
                        questionId = questionData.get(0).getId();
                        stem = questionData.get(0).getStem();

                        long curTime = System.currentTimeMillis();
                        if (curTime >= showStart && curTime <= showEnd) {
                            RelativeLayout bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
                            bottom_container.setVisibility(View.VISIBLE);

                            TextView nullWebView = (TextView) findViewById(R.id.no_question);
                            nullWebView.setVisibility(View.INVISIBLE);

                            AppCompatTextView delay_no_question_button = (AppCompatTextView) findViewById(R.id.exam_question_botton);
                            isShowExamQuestion = true;
                            String getExam = Tools.getIsGetExam(LiveActivity.this, credentials.getPersonId(), credentials.getExamId());

                            if (!getExam.equalsIgnoreCase("")) {
                                delay_no_question_button.setVisibility(View.INVISIBLE);
                                setWebviewQuestion();
                            } else {
                                delay_no_question_button.setVisibility(View.VISIBLE);
                            }
                            examTextOnClicked(bottom_container);
                        } else {
                            RelativeLayout bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
                            bottom_container.setVisibility(View.VISIBLE);

                            TextView nullWebView = (TextView) findViewById(R.id.no_question);
                            nullWebView.setVisibility(View.VISIBLE);

                            AppCompatTextView delay_no_question_button = (AppCompatTextView) findViewById(R.id.exam_question_botton);
                            delay_no_question_button.setVisibility(View.INVISIBLE);
                            isShowExamQuestion = false;
                            examTextOnClicked(bottom_container);
                        }
                        // A new question timer replaces the earlier one on every successful load.
                        if (questionTimer != null) {
                            questionTimer.cancel();
                        }
                        questionTimer = new Timer();
                        setQuestionTimerTask();
                    } else {
                        RelativeLayout bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
                        bottom_container.setVisibility(View.GONE);
                    }
                } else {
                    // A null body throws inside the try, leaving msg at 0 so the area stays
                    // visible. Decrypted messages 1 to 5 hide it.
                    questionData = new ArrayList<>();
                    String msg = "0";
                    try {
                        msg = EncryptUtils.liveDecrypt(response.body().getMessage(), youxunKey);

                    } catch (Exception e) {
                        System.out.println("----------------------------e is " + e);
                    }
                    if (msg.equalsIgnoreCase("1") || msg.equalsIgnoreCase("2") || msg.equalsIgnoreCase("3") ||
                            msg.equalsIgnoreCase("4") || msg.equalsIgnoreCase("5")) {
                        RelativeLayout bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
                        bottom_container.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                Toast toast1 = Toast.makeText(LiveActivity.this,
                        getResources().getString(R.string.network_anomalies),
                        Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }

    public void onGetExamQuestionClicked(View v){
        // Hides the button, loads the question page, reports get_paper and stores the fetch, so
        // later checks keep the button hidden.
        v.setVisibility(View.INVISIBLE);
        setWebviewQuestion();
        updateStatus("get_paper");
        Tools.setIsGetExam(this, UserDataCenter.getInstance().getPersonData().getId(), UserDataCenter.getInstance().getExamData().getId());
    }
    /**
     * Exposed to the page as AppBridge. onImageClick arrives on a WebView thread and is forwarded
     * to the main thread, where it opens the zoom viewer.
     */
    public class WebAppBridge {
        private final Activity activity;

        public WebAppBridge(Activity activity) {
            this.activity = activity;
        }


        // 方法名需要与JS中调用的方法名一致
        @JavascriptInterface
        public void onImageClick(String imgUrl) {
            System.out.println("-----------------imgUrl is "+imgUrl);

            // 在UI线程中执行以确保线程安全
            activity.runOnUiThread(() -> {
                Activity activity = this.activity;
                if(activity instanceof LiveActivity){
                    ((LiveActivity)activity).clickTestImage(imgUrl);
                }

            });
        }
    }
    private void setWebviewQuestion() {
        // Shows a loading dialog until the page finishes or fails, turns on JavaScript and zoom,
        // and loads the paper page for the environment, exam, question and person. SSL errors
        // cancel the load, and the bridge lets image taps open the zoom viewer.
        bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
        videoContainer = (FrameLayout) findViewById(R.id.video_container);

        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        webView = (WebView) findViewById(R.id.exam_question_webview);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                mDialog.dismiss();

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                mDialog.dismiss();
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            // 全屏显示视频时调用的方法
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one full-screen view is allowed; a second request is turned down through
                // its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                videoContainer.addView(customView);
                videoContainer.setVisibility(View.VISIBLE);
                customViewCallback = callback;

                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                System.out.println("------------screenWidth is "+screenWidth+"  screenHeight is "+screenHeight);
                RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) bottom_container.getLayoutParams();
                // The question area grows to nine tenths of the screen height, e.g. 2340 px gives
                // 2340/10*9 = 2106 px, with margins and the BELOW rule removed.
                layoutparams.height = screenHeight/10*9;
                layoutparams.width = screenWidth ;
                layoutparams.removeRule(RelativeLayout.BELOW);
                layoutparams.setMargins(0, 0, 0, 0);
                bottom_container.setLayoutParams(layoutparams);
            }


            //隐藏视频时调用的方法
            public void onHideCustomView() {
                if (customView == null)
                    return;
                else {
                    videoContainer.removeView(customView);
                    videoContainer.setVisibility(View.GONE);
                    customView = null;
                    //通知webkit全屏销毁
                    customViewCallback.onCustomViewHidden();

                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;
                    System.out.println("------------screenWidth is "+screenWidth+"  screenHeight is "+screenHeight);

                    RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) bottom_container.getLayoutParams();
                    // Leaving full screen restores the full height, 20 dp side margins and the
                    // BELOW rule.
                    layoutparams.height = screenHeight;
                    layoutparams.width = screenWidth ;
                    layoutparams.setMargins(Tools.dip2px(LiveActivity.this, 20), 0,Tools.dip2px(LiveActivity.this, 20), 0);
                    layoutparams.addRule(RelativeLayout.BELOW, R.id.status_bar_layout);
                    bottom_container.setLayoutParams(layoutparams);
                }
            }
        });


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Exam and person ids must parse as int here. t carries the current millis.
        webView.loadUrl("https://wap.exam-portal.example/cm/wap/exam/paper/"+ URLUtils.LIVE_ENV +"/"+ Integer.parseInt(UserDataCenter.getInstance().getExamData().getId()) +"/"+ questionId +"?pid="+Integer.parseInt(UserDataCenter.getInstance().getPersonData().getId())+"&t="+System.currentTimeMillis());

        webView.addJavascriptInterface(new WebAppBridge(this), "AppBridge");


    }
    private void setQuestionTimerTask(){
        // Starts after 100 ms, then repeats every second until getExamQuestion replaces the timer,
        // or finish or the back button cancels it.
        questionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                questionActionHandler.sendMessage(message);
            }
        }, 100, 1000);
    }


    /**
     * Fetches the menu config, with lang cn for Chinese locales and en otherwise, signed like the
     * other live requests. Success decrypts the list and builds the menu. A failure code retries
     * at once, and a transport error shows a toast and retries, with no retry counter.
     */
    private void getVerifyConfig(){

        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null) {
            return;
        }
        String youxunKey = credentials.getKey();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // 创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);


        Map params = new HashMap();
        params.put("authKey", youxunKey);
        params.put("examId", Long.parseLong(credentials.getExamId()));
        if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh"))
            params.put("lang","cn");
        else
            params.put("lang","en");
        Gson gson = new Gson();
        String body = gson.toJson(params);
        String encryptString = EncryptUtils.md5(body);
        params.remove("authKey");
        String sendBody = gson.toJson(params);
        Call<ResultV2> call = request.menuConfig(encryptString, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sendBody));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response.body() != null && response.body().getCode()) {
                    menuList = new ArrayList();
                    try {
                        String decodeString = EncryptUtils.liveDecrypt(response.body().getData(), youxunKey);
                        System.out.println("-------------getVerifyConfig is "+decodeString);

                        Gson gson = new Gson();
                        menuList = gson.fromJson(decodeString, new TypeToken<List<MenuConfigResult>>(){}.getType());
                    } catch (Exception e) {
                        System.out.println("getMenuConfig excption e is " + e);
                    }
                    // When decryption fails, menuList stays the empty list created above, so
                    // initMenu builds a menu without config items.
                    initMenu(menuList);

                }else{
                    getVerifyConfig();
                }

            }
            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                Toast toast = Toast.makeText(LiveActivity.this, getResources().getString(R.string.network_anomalies), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                getVerifyConfig();
            }
        });
    }


    private void initMenu(ArrayList menuList){
        // Adds one item per config entry, with its index as order and an id by type. Exit entries
        // also get the submit title and store their steps; abort steps are stored only when
        // present. Types not listed are skipped. Colours are computed now and refreshed in
        // showPopupMenu.
        configMap = new HashMap();
        popupMenu = new PopupMenu(this, exam_finish_layout);

        popupMenu.inflate(R.menu.menu);


        long current = System.currentTimeMillis();

        for(int i=0;i<menuList.size();i++){
            System.out.println(" menuList is "+menuList.get(i));
            MenuConfigResult menuConfigResult = (MenuConfigResult) menuList.get(i);


                Menu menu = popupMenu.getMenu();
                SpannableString styledString = null;
                if(menuConfigResult.getType().equalsIgnoreCase("person_info")){
                    styledString = getNowMenuColor(menuConfigResult, current);

                    menu.add(0, 4, menuConfigResult.getIndex(), styledString);

                }else if(menuConfigResult.getType().equalsIgnoreCase("video_help")){
                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 1, menuConfigResult.getIndex(), styledString);

                }else if(menuConfigResult.getType().equalsIgnoreCase("exit")) {
                    menuConfigResult.setTitle("交卷");
                    ArrayList examStepArry = new ArrayList();
                    for(int j=0; j<menuConfigResult.getSteps().size();j++){
                        examStepArry.add(menuConfigResult.getSteps().get(j));
                    }
                    configMap.put(menuConfigResult.getIndex()+"", examStepArry);

                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 3, menuConfigResult.getIndex(), styledString);

                } else if (menuConfigResult.getType().equalsIgnoreCase("abort_exam")){
                    ArrayList examStepArry = new ArrayList();
                    if(menuConfigResult.getSteps()!=null){
                        for(int j=0; j<menuConfigResult.getSteps().size();j++){
                            examStepArry.add(menuConfigResult.getSteps().get(j));
                        }
                        configMap.put(menuConfigResult.getIndex()+"", examStepArry);

                    }

                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 3, menuConfigResult.getIndex(), styledString);
                }else if(menuConfigResult.getType().equalsIgnoreCase("exam_message")){

                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 5, menuConfigResult.getIndex(), styledString);
                }else if(menuConfigResult.getType().equalsIgnoreCase("get_paper")) {
                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 6, menuConfigResult.getIndex(), styledString);

                }


        }
    }

    /**
     * Black when no window is set (both 0), when now lies in [start, end], or when only an end is
     * set and now is not past it; grey otherwise. E.g. start 0, end 5 000, now 4 000 is black;
     * start 1 000, end 2 000, now 3 000 is grey.
     */
    public SpannableString getNowMenuColor(MenuConfigResult menuConfigResult, long current){
        ForegroundColorSpan styledString = null;
        if(menuConfigResult.getStartTime() == 0 && menuConfigResult.getEndTime() == 0){
            int color = this.getBaseContext().getResources().getColor(R.color.black);
            styledString = new ForegroundColorSpan(color);
        }else if(current >= menuConfigResult.getStartTime() && current <= menuConfigResult.getEndTime()){
            int color = this.getBaseContext().getResources().getColor(R.color.black);
            styledString = new ForegroundColorSpan(color);
        }else if(menuConfigResult.getStartTime() == 0 && menuConfigResult.getEndTime() != 0 && current <= menuConfigResult.getEndTime()){
            int color = this.getBaseContext().getResources().getColor(R.color.black);
            styledString = new ForegroundColorSpan(color);
        }else{
            int color = this.getBaseContext().getResources().getColor(R.color.gray);
            styledString = new ForegroundColorSpan(color);
        }
        SpannableString spannableString = new SpannableString(menuConfigResult.getTitle());
        spannableString.setSpan(styledString, 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;

    }
    /**
     * Blocking download and decode, so it must not run on the main thread. A connect timeout of 0
     * waits without limit.
     */
    private Bitmap getHttpBitmap(String url1) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(0);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Posts an empty message so configHandler puts bimage on the mask image.
     */
    public void changeStatus(){
        Message message = new Message();
        configHandler.sendMessage(message);
    }

    /**
     * The skip button sends what 8: the skip is reported and the flow advances as on success.
     */
    public void cameraFaceSkip(View view){
        Message message = new Message();
        message.what = 8;
        cameraActionHandler.sendMessage(message);
    }


    /**
     * Decodes the file; null when it is missing or cannot be decoded.
     */
    public Bitmap getNativeImage(String strSrc) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        Bitmap bitmp = BitmapFactory.decodeFile(strSrc, opt);
        bitmp = BitmapFactory.decodeFile(strSrc, opt);
        return bitmp;
    }
    /**
     * Fetches broadcast messages and lists only those already sent (sendTime at or before now).
     * The list opens in list mode with the text view hidden. If decryption fails,
     * boardCastListResult keeps its previous value.
     */
    private void getBoardcastList(){
        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null) {
            return;
        }
        String youxunKey = credentials.getKey();
        System.out.println("---------getBoardcastList------- onclick");


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // 创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);


        Map params = new HashMap();
        params.put("authKey", youxunKey);
        params.put("examId", Long.parseLong(credentials.getExamId()));
        params.put("personId", Long.parseLong(credentials.getPersonId()));
        params.put("timestamp", System.currentTimeMillis()+"");
        Gson gson = new Gson();
        String body = gson.toJson(params);
        String encryptString = EncryptUtils.md5(body);
        params.remove("authKey");
        String sendBody = gson.toJson(params);
        Call<ResultV2> call = request.broadcastList(encryptString, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sendBody));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {

                if (response.body() != null && response.body().getCode()) {
                    try {
                        Gson gson = new Gson();
                        boardCastListResult = gson.fromJson(EncryptUtils.liveDecrypt(response.body().getData(), youxunKey), BoardCastListResult.class);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    boardcastList = new ArrayList();
                    System.out.println("getBoardcastList response is "+response.body().getData());
                    long current = System.currentTimeMillis();
                    System.out.println("current is "+current);
                    if(boardCastListResult != null && boardCastListResult.getList().size() > 0) {
                        LiveActivity.this.findViewById(R.id.no_broadcast_message).setVisibility(View.GONE);

                        for(int i=0; i<boardCastListResult.getList().size();i++){
                            int id = ((BoardCastListResult.BoardCast) boardCastListResult.getList().get(i)).getId();
                            String content = ((BoardCastListResult.BoardCast) boardCastListResult.getList().get(i)).getContent();
                            long sendTime = ((BoardCastListResult.BoardCast) boardCastListResult.getList().get(i)).getSendTime();
                            if(sendTime <= current){
                                BoardcastModel boardcastModel = new BoardcastModel(id, content, sendTime);
                                boardcastList.add(boardcastModel);
                            }

                        }

                        initBoardcast();
                        ((RelativeLayout)LiveActivity.this.findViewById(R.id.boardcast_list_layout)).setVisibility(View.VISIBLE);

                        ((ScrollView)LiveActivity.this.findViewById(R.id.boardcast_text_scrollview)).setVisibility(View.GONE);
                        ((ImageView)LiveActivity.this.findViewById(R.id.boardcast_backtolist_button)).setVisibility(View.GONE);
                    }else{
                        LiveActivity.this.findViewById(R.id.no_broadcast_message).setVisibility(View.VISIBLE);
                        ((RelativeLayout)LiveActivity.this.findViewById(R.id.boardcast_list_layout)).setVisibility(View.VISIBLE);
                        ((ScrollView)LiveActivity.this.findViewById(R.id.boardcast_text_scrollview)).setVisibility(View.GONE);
                        ((ImageView)LiveActivity.this.findViewById(R.id.boardcast_backtolist_button)).setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                System.out.println("---------getBoardcastList------- onFailure");
            }
        });
    }
    /**
     * Tapping an item shows its send time as HH:mm in the device zone and its text in the scroll
     * view, and reveals the back-to-list button.
     */
    private void initBoardcast() {

        BoardcastListAdapter adapter = new BoardcastListAdapter(LiveActivity.this, R.layout.activity_boardcast_list_item, boardcastList);
        ListView listView = (ListView) findViewById(R.id.boardcast_list);
        listView.setAdapter(adapter);
        listView.setDivider(null);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //列表项的点击事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { //第三个参数的值为 int类型的position， 为 点击的子项的 位置  点击第0个 子项，则值为0
                BoardcastModel organization = boardcastList.get(position);
                System.out.println("organization is "+organization);

                ScrollView boardcast_text_scrollview = ((ScrollView) LiveActivity.this.findViewById(R.id.boardcast_text_scrollview));
                boardcast_text_scrollview .setVisibility(View.VISIBLE);
                boardcast_text_scrollview .smoothScrollTo(0, 0);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(organization.getSendTime());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                String time = simpleDateFormat.format(calendar.getTime());
                ((TextView)LiveActivity.this.findViewById(R.id.boardcast_time_text)).setText(time);
                ((TextView)LiveActivity.this.findViewById(R.id.boardcast_text)).setText(organization.getContent());


                ((ImageView)LiveActivity.this.findViewById(R.id.boardcast_backtolist_button)).setVisibility(View.VISIBLE);
            }
        });
    }

    public void backtoBoardcastList(View view) {
        ((ScrollView) findViewById(R.id.boardcast_text_scrollview)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.boardcast_backtolist_button)).setVisibility(View.GONE);
    }

    public void closeBoardcastList(View view) {
        ((ScrollView) findViewById(R.id.boardcast_text_scrollview)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.boardcast_list_layout)).setVisibility(View.GONE);
    }

    /**
     * Copies saved answers from the local status table onto the exam's questions, matching
     * question id and bId (first match wins), then submits them.
     */
    public void sortData() {

        ArrayList<StatusModel> status = Tools.selectWithExamId(this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        ArrayList<Exam> exams1 = new ArrayList<Exam>();
        ArrayList<Exam> exams = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        for (int i = 0; i < exams.size(); i++) {
            for (int j = 0; j < status.size(); j++) {
                if (exams.get(i).getQuestionId().equalsIgnoreCase(status.get(j).getQuestionId()) && exams.get(i).getbId().equalsIgnoreCase(status.get(j).getbId())) {
                    exams.get(i).setAnswers(status.get(j).getAnswers());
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
     * Builds one answer map per question keyed by question type and encrypts the JSON with an IV
     * from the login token and timestamp. It then posts the answers; success opens
     * NewExamFinishedActivity. The first status row supplies the start date and part of the paper
     * UUID.
     */
    public void submitData(ArrayList<Exam> exams) {

        WebSocketService.sendMessage(WebSocketService.SUBMIT, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper", null, -1);
        ArrayList<StatusModel> status = Tools.selectExamTimeWithExamIdUserSignId(this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        String startDate = DateTools.longToString(Long.parseLong(status.get(0).getStartTime()), "yyyy-MM-dd HH:mm:ss");
        finishmDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String timestamp = System.currentTimeMillis() + "";
        // IV is the first 16 characters of md5(token + timestamp); the same timestamp is passed to
        // saveUserPaper.
        String initialVector = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timestamp).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(initialVector))
                .build();
        // 创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String endDate = simpleDateFormat.format(new Date());
        for (int i = 0; i < exams.size(); i++) {
            Exam exam = exams.get(i);
            map = new HashMap<String, Object>();
            map.put("paperQuestionId", exam.getbId());
            map.put("questionId", exam.getQuestionId());
            map.put("questionVer", exam.getQuestionListModel().getQuestionVer());
            String questionType = exam.getQuestionListModel().getQuestionDto().getTypeCode();
            map.put("questionType", exam.getQuestionListModel().getQuestionDto().getTypeCode());
            // Types 10, 11 and 12 send the stored answer as selectIds.
            if (questionType.equalsIgnoreCase("10") || questionType.equalsIgnoreCase("12") || questionType.equalsIgnoreCase("11")) {
                map.put("selectIds", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("20")) {
                map.put("writeImgUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("30")) {
                map.put("singAudioUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("40")) {
                map.put("textVideoUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("50")) {
                // Fill-blank answers that hold only #@# separators and spaces are sent empty, e.g.
                // '#@# #@#' sends an empty string.
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    if (exam.getAnswers().replace("#@#", " ").trim().isEmpty()) {
                        map.put("fillBlankVal", "");
                    } else
                        map.put("fillBlankVal", exam.getAnswers());
                } else {
                    map.put("fillBlankVal", "");
                }
            } else if (questionType.equalsIgnoreCase("60")) {
                // Rhythm beats: comma-separated times become offsets from the first, dropping zero
                // and earlier values. E.g. '1000,1250,1600' gives '250,600,'. A single value uses
                // start 0, so it is sent as itself with a trailing comma.
                String answer = exam.getAnswers();
                if (answer != null && !answer.trim().equalsIgnoreCase("") && !answer.trim().isEmpty()) {
                    String[] values = exam.getAnswers().split(",");
                    long start = 0;
                    if (values.length > 1)
                        start = Long.parseLong(values[0]);
                    String rhythmBeatVal = "";
                    for (int j = 0; j < values.length; j++) {
                        long temp = Long.parseLong(values[j]);
                        if (temp >= start && (temp - start) != 0) {
                            rhythmBeatVal += (temp - start) + ",";
                        }
                    }
                    map.put("rhythmBeatVal", rhythmBeatVal);
                } else {
                    map.put("rhythmBeatVal", answer);
                }
            } else if (questionType.equalsIgnoreCase("61")) {
                map.put("rhythmSingAudioUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("70")) {
                map.put("drawImgUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("91")) {
                // Connect answers: a JSON array of selectId and answerId pairs is grouped by
                // selectId in first-seen order. E.g. [1→5, 2→6, 1→7] becomes left [{1, '5,7'}, {2,
                // '6'}]. Gson parses the numbers as Double, hence the casts.
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    System.out.println("------------exam.getAnswers() is " + exam.getAnswers());
                    Gson gson = new Gson();
                    List<Map> answerList = gson.fromJson(exam.getAnswers(), ArrayList.class);
                    System.out.println("------------answerList is " + answerList.size());
                    List<Map> aList = new ArrayList<Map>();
                    for (int l = 0; l < answerList.size(); l++) {
                        Map map_ = answerList.get(l);
                        int selectId = ((Double) map_.get("selectId")).intValue();
                        int answerId = Double.valueOf(Double.parseDouble(map_.get("answerId") + "")).intValue();
                        String answerIds = "" + answerId;
                        // merge later entries with the same selectId into this one
                        for (int j = l + 1; j < answerList.size(); j++) {
                            Map map_j = answerList.get(j);
                            int selectId_j = ((Double) map_j.get("selectId")).intValue();
                            answerId = Double.valueOf(Double.parseDouble(map_j.get("answerId") + "")).intValue();
                            if (selectId == selectId_j) {
                                answerIds += "," + answerId;
                                answerList.remove(j);
                                j--;
                            }
                        }
                        Map<String, Object> allMap = new HashMap<String, Object>();
                        allMap.put("selectId", selectId);
                        allMap.put("answerIds", answerIds);
                        aList.add(allMap);
                        System.out.println("-------selectId is " + selectId + " answerId is" + answerIds);
                    }
                    Map<String, Object> allMap = new HashMap<String, Object>();
                    allMap.put("left", aList);
                    String jsonAnswer = gson.toJson(allMap);
                    System.out.println("-------------jsonAnswer is " + jsonAnswer);
                    map.put("connectVal", jsonAnswer);
                } else {
                    map.put("connectVal", exam.getAnswers());
                }
            } else if (questionType.equalsIgnoreCase("130")) {
                map.put("declaimUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("80")) {
                map.put("answer", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("150")) {
                map.put("beatVal", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("140")) {
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    // Guide answers hold image URL, code and page separated by @@@; the text null
                    // becomes an empty string.
                    String[] values = exam.getAnswers().split("@@@");
                    map.put("guideImgUrl", values[0].equalsIgnoreCase("null") ? "" : values[0]);
                    map.put("guideCode", values[1].equalsIgnoreCase("null") ? "" : values[1]);
                    map.put("guidePage", values[2].equalsIgnoreCase("null") ? "" : values[2]);
                } else {
                    map.put("guideImgUrl", "");
                    map.put("guideCode", "");
                    map.put("guidePage", "");
                }
            } else if (questionType.equalsIgnoreCase("160")) {
                ArrayList<Map<String, String>> values = new ArrayList<>();
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    // Survey answers: items split on ##@@##, each written selectId#@#remark, with
                    // an empty remark when it is missing. E.g. '3#@#good##@@##5' gives [{3, good},
                    // {5, ''}].
                    if (exam.getAnswers().contains("##@@##")) {
                        String[] arr = exam.getAnswers().split("##@@##");
                        arr = Tools.trimArray(arr);
                        for (int k = 0; k < arr.length; k++) {
                            System.out.println("----------arr k is " + arr[k]);
                            String[] arr_ = arr[k].split("#@#");
                            Map<String, String> mapList = new HashMap<String, String>();
                            mapList.put("selectId", arr_[0]);
                            if (arr_.length > 1)
                                mapList.put("remark", arr_[1]);
                            else
                                mapList.put("remark", "");
                            values.add(mapList);
                        }
                    } else {
                        String[] arr_ = exam.getAnswers().split("#@#");
                        arr_ = Tools.trimArray(arr_);
                        Map<String, String> mapList = new HashMap<String, String>();
                        mapList.put("selectId", arr_[0]);
                        if (arr_.length > 1)
                            mapList.put("remark", arr_[1]);
                        else
                            mapList.put("remark", "");
                        values.add(mapList);
                    }
                    map.put("surveyVal", values);
                } else {
                    map.put("surveyVal", "");
                }
            } else if (questionType.equalsIgnoreCase("170")) {
                map.put("dragVal", exam.getAnswers());
            }
            list.add(map);
        }
        System.out.println("list size is" + exams.size());
        Gson gson = new Gson();
        String jsonData = gson.toJson(list);
        System.out.println("--------------------jsonData is " + jsonData);
        Map<String, Object> allMap = new HashMap<String, Object>();
        allMap.put("jsonData", jsonData);
        allMap.put("paperType", "USER_SIGN");
        allMap.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        allMap.put("examStatus", null);

        allMap.put("paperId", MyApplication.getInstance().getMyExam().getExamModel().getbId());
        allMap.put("endDateVal", endDate);
        allMap.put("paperVer", MyApplication.getInstance().getMyExam().getExamModel().getPaperVer());
        allMap.put("startDateVal", startDate);
        allMap.put("uid", Tools.getLoginUser(this).getId());
        allMap.put("userPaperUuid", status.get(0).getStartTime() + MyApplication.getInstance().getMyExam().getExamModel().getbId() + MyApplication.getInstance().getMyExam().getId() + Tools.getLoginUser(this).getId());
        String jsonString = gson.toJson(allMap);
        System.out.println("------------------jsonData is " + jsonString);
        RequestBody requestBody = RequestBody.create(MediaType.
                        parse("application/json; charset=utf-8")
                , Tools.JsonToAesParams(jsonString, initialVector));
        Call<SaveUserPaperResult> call = request.saveUserPaper(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), timestamp, Tools.getSignature(this, timestamp), requestBody);
        call.enqueue(new Callback<SaveUserPaperResult>() {
            @Override
            public void onResponse(Call<SaveUserPaperResult> call, Response<SaveUserPaperResult> response) {
                LoadDialogUtils.closeDialog(finishmDialog);
                // A null body is reported as a failed submission.
                if (response.body() != null) {
                    // code is a numeric string; 0 means the paper was saved.
                    if (Integer.parseInt(response.body().getCode()) == 0) {

                        WebSocketService.sendMessage(WebSocketService.SUBMIT_SUCCESS, "LiveActivity /api/app/paper/saveUserPaper success To NewExamFinishedActivity" + response.body().getCode(), null, -1);
                        Intent intent = new Intent(LiveActivity.this, NewExamFinishedActivity.class);
                        LiveActivity.this.startActivity(intent);
                    } else {
                        WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "LiveActivity /api/app/paper/saveUserPaper error" + response.body().getCode(), null, -1);
                        Tools.resultErrorMessage(response, LiveActivity.this);
                    }
                } else {
                    WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "LiveActivity /api/app/paper/saveUserPaper error http " + response.code(), null, -1);
                    Tools.connectFailure(LiveActivity.this);
                }
            }

            @Override
            public void onFailure(Call<SaveUserPaperResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "LiveActivity /api/app/paper/saveUserPaper onFailure " + t, null, -1);
                LoadDialogUtils.closeDialog(finishmDialog);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(LiveActivity.this);
            }
        });
    }
    public void finishDialog() {
        // Confirming stops the local recording and runs this class's finish; it is six sevenths of
        // the screen width.
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);
        final AlertDialog finishDialog = new AlertDialog.Builder(this).setView(textEntryView).create();
        finishDialog.setCancelable(false);
        ((ImageView) textEntryView.findViewById(R.id.dialog_image)).setImageDrawable(Tools.getThemeDrawable(this, R.attr.finishDialogImage));
        TextView textAlertTitle = (TextView) textEntryView.findViewById(R.id.alert_Title_text);
        textAlertTitle.setText("点击结束考试后不可再进行视频录制，视为考试结束。");
        TextView cancelButton = (TextView) textEntryView.findViewById(R.id.btn_cancel_high_opion);
        cancelButton.setText("返回");
        TextView submitButton = (TextView) textEntryView.findViewById(R.id.btn_agree_high_opion);
        submitButton.setText("结束考试并上传");

        cancelButton.setOnClickListener(new View.OnClickListener() {//取消
            @Override
            public void onClick(View v) {
                finishDialog.dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {//确定
            @Override
            public void onClick(View v) {
                stopVideoRecord();
                finishDialog.dismiss();
                finish();
            }
        });
        finishDialog.show();
        finishDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().
                getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void recordPointDialog() {
        // First of two re-record confirmations. Only the second one starts a new session.
        if (recordPointDialog != null) {
            recordPointDialog.dismiss();
            recordPointDialog = null;
        }
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);
        recordPointDialog = new AlertDialog.Builder(this).setView(textEntryView).create();
        recordPointDialog.setCancelable(true);
        ImageView finishImage = (ImageView) textEntryView.findViewById(R.id.dialog_image);
        finishImage.setVisibility(View.GONE);
        finishImage.setImageDrawable(Tools.getThemeDrawable(this, R.attr.finishDialogImage));
        TextView textAlertTitle = (TextView) textEntryView.findViewById(R.id.alert_Title_text);
        textAlertTitle.setText("请考生确认是否重新录制，重新录制后上次录制视频将被清空，且不可找回。确认重新录制请关注考试剩余时间，确保作答时间充裕");
        TextView cancelButton = (TextView) textEntryView.findViewById(R.id.btn_cancel_high_opion);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {//取消
            @Override
            public void onClick(View v) {
                recordPointDialog.dismiss();
            }
        });
        TextView submitButton = (TextView) textEntryView.findViewById(R.id.btn_agree_high_opion);
        submitButton.setText("确认重新录制");
        submitButton.setOnClickListener(new View.OnClickListener() {//确定
            @Override
            public void onClick(View v) {
                recordPointDialog.dismiss();
                recordPointSecondDialog();
            }
        });
        recordPointDialog.show();
        recordPointDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().
                getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    public void recordPointSecondDialog() {
        // Second confirmation. It starts a new session with a fresh start time and notifies the
        // socket service and the live server.
        if(recordPointSecondDialog!=null){
            recordPointSecondDialog.dismiss();
            recordPointSecondDialog=null;
        }
        View views = LayoutInflater.from(LiveActivity.this).inflate(R.layout.two_btn_dialog_layout, null, false);
        recordPointSecondDialog = new AlertDialog.Builder(LiveActivity.this).setView(views).create();
        recordPointSecondDialog.setCancelable(true);
        ImageView dialog_image = views.findViewById(R.id.dialog_image);
        dialog_image.setVisibility(View.GONE);
        dialog_image.setImageDrawable(Tools.getThemeDrawable(this,R.attr.finishDialogImage));//弹框的图片显示
        TextView alert_Title_text = (TextView) views.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText("请再次确认是否重新录制");
        TextView btn_cancel_high_opion = (TextView) views.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("取消");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPointSecondDialog.dismiss();
            }
        });
        TextView btn_agree_high_opion = (TextView) views.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("确认");
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPointSecondDialog.dismiss();
                pointIsStart = true;
                pointStartTime = System.currentTimeMillis();
                pointEndTime = 0;
                WebSocketService.sendMessage(WebSocketService.BEGIN_YM_RECORD,"",null,-1);
                updateStatus("video_dot_start");
                setRecordPointTimerTask();
            }
        });
        recordPointSecondDialog.show();
        WindowManager windowManager;
        windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        recordPointSecondDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    public void stopRecordPointDialog() {
        // First of two stop confirmations. Only the second one ends the session.
        if(stopRecordPointDialog!=null){
            stopRecordPointDialog.dismiss();
            stopRecordPointDialog=null;
        }
        View views = LayoutInflater.from(LiveActivity.this).inflate(R.layout.two_btn_dialog_layout, null, false);
        stopRecordPointDialog = new AlertDialog.Builder(LiveActivity.this).setView(views).create();
        stopRecordPointDialog.setCancelable(true);
        ImageView dialog_image = views.findViewById(R.id.dialog_image);
        dialog_image.setVisibility(View.GONE);
        dialog_image.setImageDrawable(Tools.getThemeDrawable(this,R.attr.finishDialogImage));//弹框的图片显示
        TextView alert_Title_text = (TextView) views.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText("请考生确认是否结束录制");
        TextView btn_cancel_high_opion = (TextView) views.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("取消");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecordPointDialog.dismiss();
            }
        });
        TextView btn_agree_high_opion = (TextView) views.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("结束录制");
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecordPointDialog.dismiss();
                stopRecordPointSecondDialog();
            }
        });
        stopRecordPointDialog.show();
        WindowManager windowManager;
        windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        stopRecordPointDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    public void stopRecordPointSecondDialog() {
        // Second confirmation. It records the end time before stopRecordPointTimerTask, so the
        // shown duration is final.
        if(stopRecordPointSecondDialog!=null){
            stopRecordPointSecondDialog.dismiss();
            stopRecordPointSecondDialog=null;
        }
        View views = LayoutInflater.from(LiveActivity.this).inflate(R.layout.two_btn_dialog_layout, null, false);
        stopRecordPointSecondDialog = new AlertDialog.Builder(LiveActivity.this).setView(views).create();
        stopRecordPointSecondDialog.setCancelable(true);
         ImageView dialog_image = views.findViewById(R.id.dialog_image);
        dialog_image.setVisibility(View.GONE);
        dialog_image.setImageDrawable(Tools.getThemeDrawable(this,R.attr.finishDialogImage));//弹框的图片显示
        TextView alert_Title_text = (TextView) views.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText("请再次确认是否结束录制");
        TextView btn_cancel_high_opion = (TextView) views.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("取消");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecordPointSecondDialog.dismiss();
            }
        });
        TextView btn_agree_high_opion = (TextView) views.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("确认");
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecordPointSecondDialog.dismiss();
                pointIsStart = false;
                pointEndTime=System.currentTimeMillis();
                WebSocketService.sendMessage(WebSocketService.FINISH_YM_RECORD,"",null,-1);
                updateStatus("video_dot_end");
                stopRecordPointTimerTask();
            }
        });
        stopRecordPointSecondDialog.show();
        WindowManager windowManager;
        windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        stopRecordPointSecondDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /*
     * 展示不同背景的考试结束弹框
     * */
    public void liveFinishDialog() {
        // With a comma-separated guide URL list in the question list model, it shows
        // LiveFinishBGView, which reports back through onFinishCallback. Without a model or guide
        // URLs it stops recording and finishes at once. An earlier dialog is dismissed first, so
        // at most one exists.
        if(liveFinishDialog!=null){
            liveFinishDialog.dismiss();
            liveFinishDialog=null;
        }
        System.out.println("------------------liveExam.getQuestionListModel().getGuideUrl() is "+(liveExam.getQuestionListModel()!=null ? liveExam.getQuestionListModel().getGuideUrl() : null));
        if(liveExam.getQuestionListModel()!=null) {
            if(liveExam.getQuestionListModel().getGuideUrl()!=null) {
                String[] guideUrls=liveExam.getQuestionListModel().getGuideUrl().split(",");
                View view = new LiveFinishBGView().init(this, guideUrls,this);
                liveFinishDialog = new AlertDialog.Builder(this).setView(view).create();
                liveFinishDialog.setCancelable(false);
                liveFinishDialog.show();
                WindowManager windowManager;
                windowManager = getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                liveFinishDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
            }else{
                stopVideoRecord();
                finish();
            }
        }else{
            stopVideoRecord();
            finish();
        }
    }

    private void clickTestImage(String finalImgUrl) {
        // Full-screen zoom viewer for an image tapped in the question page. Glide loads it at
        // original size in RGB_565 with a spinner until it loads or fails. It allows 100× zoom and
        // has a -90° rotate button. The window is made not focusable while the immersive flags are
        // applied, then focusable again.
        android.app.AlertDialog.Builder alterDiaglog = new android.app.AlertDialog.Builder(this,R.style.TransparentDialog);

        View views = LayoutInflater.from(this).inflate(R.layout.image_zoom_dialog_landscape, null, false);
        ImageView zoom_dialog_cancel = views.findViewById(R.id.zoom_dialog_cancel);
        img_ro_btn = views.findViewById(R.id.img_ro_btn);
        zoom_dialog_image = views.findViewById(R.id.zoom_dialog_image);
        loading = views.findViewById(R.id.img_loading);
        loading.setVisibility(View.VISIBLE);
        zoom_dialog_image.setMaximumScale(100);
        zoom_dialog_image.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {

                return false;
            }
        });
        System.out.println("---------finalImgUrl is "+finalImgUrl);
        Glide.with(this)
                .load(finalImgUrl) // 图片链接
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loading.setVisibility(View.GONE);
                        Toast.makeText(LiveActivity.this,"图片加载失败",Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loading.setVisibility(View.GONE);

                        return false;
                    }
                })
                .into(zoom_dialog_image); // 显示图片的 ImageView
        alterDiaglog.setView(views);//为悬浮框添加自定义布局
        android.app.AlertDialog dialog = alterDiaglog.create();
        zoom_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        img_ro_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.VISIBLE);
                    }
                });
                rotateImageBitmap();
            }
        });

        dialog.show();
        dialog.getWindow().setLayout(MyActivityManager.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getWidth(), MyActivityManager.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getHeight());
        // 显示对话框后隐藏状态栏
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
            // 设置全屏沉浸式显示
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            // 窗口铺满屏幕
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // 恢复窗口可获得焦点
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

    }
    /**
     * Rotates the current bitmap by -90° on a worker thread and swaps it in on the main thread.
     * Drawables that are not bitmaps show a toast instead. completeRotation runs 50 ms later.
     */
    private void rotateImageBitmap() {
        Drawable drawable = zoom_dialog_image.getDrawable();
        if (drawable == null) {
            loading.setVisibility(View.GONE);
            img_ro_btn.setEnabled(true);
            return;
        }

        loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Bitmap originalBitmap = null;
                    if (drawable instanceof BitmapDrawable) {
                        originalBitmap = ((BitmapDrawable) drawable).getBitmap();
                    }

                    if (originalBitmap == null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loading.setVisibility(View.GONE);
                                img_ro_btn.setEnabled(true);
                                Toast.makeText(LiveActivity.this, "图片格式不支持旋转", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    // 计算旋转矩阵
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);

                    // 创建旋转后的Bitmap
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                            originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

                    // 在UI线程更新ImageView
                    runOnUiThread(new Runnable() {
                        public void run() {
                            zoom_dialog_image.setImageBitmap(rotatedBitmap);

                            // 短暂延迟后完成旋转，确保视图更新完成
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    completeRotation();
                                }
                            }, 50);
                        }
                    });

                } catch (final Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loading.setVisibility(View.GONE);
                            img_ro_btn.setEnabled(true);
                            Toast.makeText(LiveActivity.this, "旋转失败: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    // 完成旋转后的处理方法
    private void completeRotation() {
        // Resets the view rotation, then lets the PhotoView attacher recompute its matrix for the
        // new size. The finally block always hides the spinner and re-enables the button.
        try {
            // 确保旋转状态正确
            zoom_dialog_image.setRotation(0f);

            // 如果使用PhotoViewAttacher，需要重置其状态
            PhotoViewAttacher attacher = zoom_dialog_image.getAttacher();
            if (attacher != null) {
                // 重新更新PhotoViewAttacher，确保缩放和移动正常
                attacher.update();

               Drawable newDrawable = zoom_dialog_image.getDrawable();
                if (newDrawable != null) {
                    // 获取当前视图尺寸和图片尺寸
                    int viewWidth = zoom_dialog_image.getWidth();
                    int viewHeight = zoom_dialog_image.getHeight();
                    int drawableWidth = newDrawable.getIntrinsicWidth();
                    int drawableHeight = newDrawable.getIntrinsicHeight();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loading.setVisibility(View.GONE);
            if (img_ro_btn != null) {
                img_ro_btn.setEnabled(true);
            }

        }
    }

    @Override
    public void onAudioMixingStateChanged(int state, int errorCode) {
        // 713 = 播放结束, 714 = 播放失败：播放队列中的下一条语音提示
        if (isPlay && (state == 713 || state == 714)) {
            // Advancing runs on the main thread. Prompts from onPause or the call listener also
            // end here, but they are ignored while isPlay is false.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    curPlayIndex++;
                    startPlayAudio();
                }
            });
        }
    }

    /**
     * The remaining audio and video frame callbacks are not used by this screen.
     */
    @Override
    public void onMixedAudioFrame(byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength) {

    }

    @Override
    public void onPlaybackAudioFrame(byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength) {

    }

    @Override
    public void onPlaybackAudioFrameBeforeMixing(int uid, byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength) {

    }

    @Override
    public void onPreEncodeVideoFrame(byte[] data, int type, int width, int height, int format, int channel, int rotation, int mirror, int renderTimeMs, long presentationTimeMs) {

    }

    @Override
    public void onRenderVideoFrame(int uid, byte[] data, int type, int width, int height, int format, int channel, int rotation, int mirror, int tinyBufferUsed, long presentationTimeMs) {

    }
}
