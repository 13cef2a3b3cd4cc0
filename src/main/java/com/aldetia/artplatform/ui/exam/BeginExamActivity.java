/*
 * Runs the screen shown before an exam starts, for the exam record held by MyApplication. onStart
 * fills the labels from that record, then starts and binds DownloadBackgroundService to fetch the
 * paper resources. The service reports through callbacks that post to newHandler, which shows
 * progress, failure or completion. After a finished download, initExamData decrypts the paper,
 * shuffles it once if needed and builds ExamList. It then posts message 3, the only place
 * isCanToExam becomes true. toExam checks the gates, getNowTime checks the server time against the
 * exam window, and toView saves the exam and opens the face or background screen.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StepJsonModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
import com.aldetia.artplatform.ui.result.NowResult;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.test.rtc.LoginResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.IGetMessageCallBack;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.MqttService;
import com.aldetia.artplatform.ui.utils.MyServiceConnection;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.floatingview.FloatRootView;
import com.aldetia.artplatform.ui.utils.floatingview.FloatingManage;
import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Serves as the callback target for the download service (handed over through MyBind.openTimer),
 * for DeviceView and for the floating customer-service button. Download callbacks reach views only
 * through newHandler messages or runOnUiThread.
 */
public class BeginExamActivity extends BaseActivity implements IGetMessageCallBack, DownloadDialogCallback, DeviceDialogCallback, DownloadBackgroundCallback, FloatClickListener {

    /**
     * Set true only when message 3 is handled, after initExamData has built ExamList. Handler
     * cases 0, 1 and 2 set it back to false. The sync button and toExam refuse to go on while it
     * is false and show the downloading toast instead.
     */
    private boolean isCanToExam = false;
    private String type;
    private AlertDialog deviceDialog;
    /**
     * Binder from DownloadBackgroundService, which stays null until onServiceConnected runs. Every
     * use checks for null, because the back button, onDestroy or a download callback can run
     * before the binding completes.
     */
    private DownloadBackgroundService.MyBind myBind;
    private MyServiceConnection myServiceConnection;

    private RelativeLayout beginexam_progress_layout;
    private ProgressBar beginexam_progress_bar;
    private TextView beginexam_progress_bar_text;
    private TextView beginexam_progress_text;
    /**
     * Rebuilt in onStart and in the retry handler. Both paths start and bind the same service
     * class with it.
     */
    private Intent downloadIntent;
    private LinearLayout beginexam_download_wrong_layout;
    private TextView beginexam_download_wrong_button;

    /**
     * A non-null value means a binding may be active. onDestroy, backBtnClicked and the retry
     * button unbind only when it is non-null and then set it to null, so one binding is never
     * unbound twice.
     */
    private ServiceConnection serviceConnection;
    private ImageView beginexam_network_image;
    private TextView beginexam_network_text;
    private TextView exam_name_text;
    private TextView exam_time_text;
    private String fileName;
    private String keyWord;
    private int downloadCount = 0;
    private FloatingManage floatingManage;
    private Dialog mDialog;
    /**
     * Rebuilt by initExamData, which adds newExam once for each group. toView reads only element
     * 0, so at least one group must have been loaded before entry.
     */
    private List<NewExam> ExamList = new ArrayList<NewExam>();
    /**
     * Last progress value from onDownloadingCallback, reset to 0 when the data is ready. onResume
     * puts it back on the bar, and a value of 0 shows a full bar of 100 instead.
     */
    int nowProgress = 0;
    /**
     * Server time from getNowTime. It is compared with the exam window and stored as the exam
     * start time in toView.
     */
    private long nowTime;
    /**
     * Guard against repeated taps on the start button. getNowTime sets it. It is cleared on every
     * failure or rejection, on cancel or confirm in showDialog, in toView, in onResume and
     * onPause, and by the back button.
     */
    private boolean isRuning;
    private Dialog unzipDialog;
    /**
     * Handler bound to the looper of the thread that creates the activity, the main thread. It
     * maps download-service callbacks to UI states: 0 failure, 1 download finished, 2 progress, 3
     * exam data ready.
     */
    private Handler newHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Download failed. Stop the service timer and the transfer, lock entry, and swap
                // the progress panel for the retry panel.
                case 0:
                    if (myBind != null) {
                        myBind.closeTimer();
                        myBind.cancelDownload();
                    }
                    isCanToExam = false;
                    beginexam_progress_layout.setVisibility(View.GONE);
                    beginexam_download_wrong_layout.setVisibility(View.VISIBLE);
                    break;
                // Download finished. Stop the timer and parse the paper from the exam's directory
                // under SAVEPATH on this thread. initExamData posts message 3 when it is done, so
                // entry stays locked until the parse completes.
                case 1:
                    if (myBind != null) {
                        myBind.closeTimer();
                    }
                    isCanToExam = false;
                    initExamData(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());

                    break;
                // Progress update, with arg1 as progress and arg2 as total, as posted by
                // onDownloadingCallback. The percent is the ceiling of progress/total*100. For
                // example, 37 of 120 gives 30.83, which rounds up to 31.0 and is shown as "31.0%"
                // because Math.ceil returns a double. A total of 0 makes the float division yield
                // NaN or Infinity, and that is printed as is.
                case 2:
                    isCanToExam = false;
                    System.out.println("------------- msg.arg1 is " + msg.arg1 + " ------ msg.arg2 is " + msg.arg2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            beginexam_progress_bar.setProgress(msg.arg1);
                            beginexam_progress_bar.setMax(msg.arg2);
                            beginexam_progress_text.setText(Math.ceil((msg.arg1 / (msg.arg2 * 1.0f)) * 100.0f) + "%");
                        }
                    });
                    break;
                // Exam data ready, the only case that unlocks entry. It forces the bar to a full
                // 100 with max 100, shows the ready icon and hides the speed text.
                case 3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isCanToExam = true;
                            nowProgress = 0;
                            beginexam_progress_layout.setVisibility(View.VISIBLE);
                            beginexam_download_wrong_layout.setVisibility(View.GONE);
                            beginexam_progress_bar_text.setText("资源加载已完成");
                            beginexam_progress_bar.setMax(100);
                            beginexam_progress_bar.setProgress(100);
                            beginexam_progress_text.setText("100%");
                            beginexam_network_image.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_ok));
                            beginexam_network_text.setVisibility(View.GONE);
                        }
                    });

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads the layout, reads the stored exam and opens the WebSocket channel keyed by paper id
     * and exam id. It shows the tip dialog and adds the floating customer-service button when the
     * record asks for them. Views and the download are set up in onStart, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin_exam);
        Tools.getPersistentObject();

        type = Tools.getSelectExamType(this);
        // The paper id and exam id are turned into strings by concatenation; a paper id of 1024
        // becomes "1024". They are the two identifiers given to WebSocketService.
        String fileName = MyApplication.getInstance().getMyExam().getPaperId() + "";
        String QKeyMqtt = MyApplication.getInstance().getMyExam().getId() + "";

        WebSocketService.openWebSocketService(this, fileName, QKeyMqtt);
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity onCreate", null, -1);


        // tipStatus is null-checked before the "1" test. The dialog text comes from tipVal.
        if (MyApplication.getInstance().getMyExam().getTipStatus() != null && MyApplication.getInstance().getMyExam().getTipStatus().equalsIgnoreCase("1")) {
            showExamDialog();
        }

        // getOpenCustomerService is compared without a null check, so the record must supply it.
        // The floatingManage null test adds the floating button only once per activity instance.
        if (MyApplication.getInstance().getMyExam().getOpenCustomerService().equalsIgnoreCase("1") && floatingManage == null) {
            floatingManage = new FloatingManage(this, this);
            floatingManage.add();
        }

        System.out.println("----------------------getDelayTime is " + MyApplication.getInstance().getMyExam().getDelayTime());
    }

    /**
     * Runs on every start. It creates the service connection once, applies the labels for the exam
     * type, wires the buttons and starts and binds the download service. It also saves the exam
     * with its parsed step JSON, marks finished tasks and fills in the exam details.
     */
    @Override
    protected void onStart() {
        super.onStart();
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity onStart", null, -1);

        // Created once and kept across restarts. onServiceConnected hands this activity to the
        // service through openTimer, which is how the download callbacks below get called.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    System.out.println("------onServiceConnected");
                    myBind = (DownloadBackgroundService.MyBind) service;
                    myBind.openTimer(BeginExamActivity.this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    System.out.println("------onServiceDisconnected");
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    System.out.println("------onBindingDied");
                }
            };
        }

        // Default label word. The performance and training types switch it to their own word,
        // which is reused in the toasts and the confirm dialog.
        keyWord = "考试";
        if (type != null && type.equalsIgnoreCase("performance")) {
            ((TextView) findViewById(R.id.begin_exam_title_lable)).setText("参赛信息");
            ((TextView) findViewById(R.id.admission_lable)).setText("个人信息查看");
            ((TextView) findViewById(R.id.mission_icon_lable)).setText("展演任务");
            ((TextView) findViewById(R.id.exam_duration_name)).setText("参赛时长");
            ((TextView) findViewById(R.id.exam_time_label)).setText("参赛时间");
            ((TextView) findViewById(R.id.exam_level_name)).setText("参赛项目");
            ((TextView) findViewById(R.id.exam_major_name)).setText("参赛组");
            ((TextView) findViewById(R.id.begin_exam_button)).setText("上传视频");
            keyWord = "展演";
        } else if (type != null && type.equalsIgnoreCase("training")) {
            ((TextView) findViewById(R.id.begin_exam_title_lable)).setText("考核信息");
            ((TextView) findViewById(R.id.admission_lable)).setText("个人信息查看");
            ((TextView) findViewById(R.id.mission_icon_lable)).setText("考核任务");
            ((TextView) findViewById(R.id.exam_duration_name)).setText("考核时长");
            ((TextView) findViewById(R.id.exam_time_label)).setText("考核时间");
            ((TextView) findViewById(R.id.exam_level_name)).setText("考核科目");
            ((TextView) findViewById(R.id.exam_major_name)).setText("考核组");
            ((TextView) findViewById(R.id.begin_exam_button)).setText("上传视频");
            keyWord = "考核";
        }

        // The sync row appears only when openSynData is "1", which is compared without a null
        // check. The list opens with request code 5000, and onActivityResult rebuilds the exam
        // data when it returns.
        RelativeLayout syn_layout = findViewById(R.id.syn_layout);
        if (MyApplication.getInstance().getMyExam().getOpenSynData().equalsIgnoreCase("1")) {
            syn_layout.setVisibility(View.VISIBLE);
            syn_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isCanToExam) {
                        Intent synIntent = new Intent(BeginExamActivity.this, SynListActivity.class);
                        startActivityIfNeeded(synIntent, 5000);
                    } else {
                        Tools.showToast(BeginExamActivity.this, "正在下载" + keyWord + "所需资源");
                    }
                }
            });
        }

        // Initial state: bar at 0, progress panel visible and retry panel hidden. Handler messages
        // change these states afterwards.
        beginexam_progress_bar = (ProgressBar) findViewById(R.id.beginexam_progress_bar);
        beginexam_progress_bar.setProgress(0);
        beginexam_progress_layout = (RelativeLayout) findViewById(R.id.beginexam_progress_layout);
        beginexam_progress_layout.setVisibility(View.VISIBLE);
        beginexam_progress_bar_text = (TextView) findViewById(R.id.beginexam_progress_bar_text);
        beginexam_progress_text = (TextView) findViewById(R.id.beginexam_progress_text);
        beginexam_network_image = (ImageView) findViewById(R.id.beginexam_network_image);
        beginexam_network_text = (TextView) findViewById(R.id.beginexam_network_text);
        beginexam_download_wrong_layout = (LinearLayout) findViewById(R.id.beginexam_download_wrong_layout);
        beginexam_download_wrong_layout.setVisibility(View.GONE);
        beginexam_download_wrong_button = (TextView) findViewById(R.id.beginexam_download_wrong_button);
        // Retry. This unbinds the old connection and starts the service again, using a foreground
        // start on Android 8 and later as the platform requires there. It then builds a fresh
        // connection and binds it, so the new MyBind receives openTimer and the callbacks.
        beginexam_download_wrong_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginexam_progress_layout.setVisibility(View.VISIBLE);
                beginexam_download_wrong_layout.setVisibility(View.GONE);
                if (serviceConnection != null) {
                    unbindService(serviceConnection);
                    serviceConnection = null;
                }
                downloadIntent = new Intent(BeginExamActivity.this, DownloadBackgroundService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(downloadIntent);
                } else {
                    startService(downloadIntent);
                }


                if (serviceConnection == null) {
                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            System.out.println("------onServiceConnected");
                            myBind = (DownloadBackgroundService.MyBind) service;
                            myBind.openTimer(BeginExamActivity.this);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            System.out.println("------onServiceDisconnected");
                        }

                        @Override
                        public void onBindingDied(ComponentName name) {
                            System.out.println("------onBindingDied");
                        }
                    };
                }

                bindService(downloadIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        });

        // The service is started before it is bound, so it is a started service and not only a
        // bound one. Android does not destroy a started service just because the activity unbinds.
        downloadIntent = new Intent(BeginExamActivity.this, DownloadBackgroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(downloadIntent);
        } else {
            startService(downloadIntent);
        }

        bindService(downloadIntent, serviceConnection, BIND_AUTO_CREATE);

        // Parses the raw stepJson string into StepJsonModel and attaches it to the exam. It then
        // persists the whole exam as JSON, so the saved copy carries the parsed model.
        Gson gson = new Gson();
        StepJsonModel stepJsonModel = gson.fromJson(MyApplication.getInstance().getMyExam().getStepJson(), StepJsonModel.class);
        MyApplication.getInstance().getMyExam().setStepJsonModel(stepJsonModel);
        String myExam = gson.toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(this, myExam);

        System.out.println("--------BuildConfig.MODEL_VERSION 2");
        TextView admission_button = (TextView) findViewById(R.id.admission_button);
        // The admission step counts as done when a file named paperId_examId.txt exists under
        // SAVEPATH; paper 12 and exam 34 give 12_34.txt. In that case the button gets the finished
        // label and the theme's finished colours.
        String admissionfileName = MyApplication.getInstance().getMyExam().getPaperId() + "_" + MyApplication.getInstance().getMyExam().getId() + ".txt";
        boolean isAdmisson = Tools.fileIsExists(URLUtils.SAVEPATH + "/" + admissionfileName);
        if (isAdmisson) {
            admission_button.setText("已完成");
            admission_button.setBackground(Tools.getThemeDrawable(this, R.attr.beginExamMissionFinishButton));
            admission_button.setTextColor(Tools.getThemeColor(this, R.attr.beginExamMissionFinishButtonText));

        }
        admission_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent admissionIntent = new Intent(BeginExamActivity.this, AdmissionCardActivity.class);
                startActivity(admissionIntent);
            }
        });

        // The device panel is hidden only when openDeviceCheck equals "0" in any case. The "0"
        // test is made on the untrimmed value. A null, a blank or any other value leaves the panel
        // visible.
        if (MyApplication.getInstance().getMyExam().getOpenDeviceCheck() != null && !MyApplication.getInstance().getMyExam().getOpenDeviceCheck().trim().equalsIgnoreCase("") && !MyApplication.getInstance().getMyExam().getOpenDeviceCheck().trim().isEmpty()) {
            if (MyApplication.getInstance().getMyExam().getOpenDeviceCheck().equalsIgnoreCase("0")) {
                RelativeLayout deviceLayout = (RelativeLayout) findViewById(R.id.device_layout);
                deviceLayout.setVisibility(View.GONE);
            }
        }

        device_testing_button = (TextView) findViewById(R.id.device_testing_button);
        device_testing_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDeviceDialog();
            }
        });

        RelativeLayout mission_button_layout = (RelativeLayout) findViewById(R.id.mission_layout);
        // The mission row is shown only when stepJson is non-blank. Otherwise the whole mission
        // layout is hidden and toExam skips the task check.
        if (MyApplication.getInstance().getMyExam().getStepJson() != null && !MyApplication.getInstance().getMyExam().getStepJson().trim().equalsIgnoreCase("") && !MyApplication.getInstance().getMyExam().getStepJson().trim().isEmpty()) {
            TextView mission_button = (TextView) findViewById(R.id.mission_button);
            // The record file name is the last path segment of the step URL plus .txt; a URL
            // ending in /steps/abc reads abc.txt under SAVEPATH. When that file is missing, the
            // button keeps the text the layout gives it.
            String missionfileName = MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/") + 1);
            boolean isMission = Tools.fileIsExists(URLUtils.SAVEPATH + "/" + missionfileName + ".txt");
            if (isMission) {
                String jsonText = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + missionfileName + ".txt");
                System.out.println("-----------------jsonText is " + jsonText);
                // The saved record is read as a map keyed by step id. It is also stored on the
                // exam as the step map.
                Map<String, Object> map = gson.fromJson(jsonText, Map.class);
                MyApplication.getInstance().getMyExam().setStepMapModel(map);

                // Every id in examBeginStepIds must be a key of the saved map. One missing id
                // keeps the to-do label: with ids "3,5" and only key "3" saved, the button stays
                // to-do. toExam later reads this label to block entry.
                String[] idList = MyApplication.getInstance().getMyExam().getStepJsonModel().getExamBeginStepIds().split(",");
                idList = Tools.trimArray(idList);
                boolean isToDo = false;
                for (int i = 0; i < idList.length; i++) {
                    if (!map.containsKey(idList[i] + "")) {
                        isToDo = true;
                    } else {
                        System.out.println("-----------beginIds is " + idList[i]);
                    }

                }

                if (isToDo) {
                    mission_button.setText("去完成");
                } else {
                    mission_button.setText("已完成");
                    mission_button.setBackground(Tools.getThemeDrawable(this, R.attr.beginExamMissionFinishButton));
                    mission_button.setTextColor(Tools.getThemeColor(this, R.attr.beginExamMissionFinishButtonText));
                }

            }

            mission_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent missionIntent = new Intent(BeginExamActivity.this, MissionListActivity.class);
                    startActivity(missionIntent);
                }
            });

        } else {
            mission_button_layout.setVisibility(View.GONE);
        }

        exam_name_text = (TextView) findViewById(R.id.exam_name_text);
        exam_name_text.setText(MyApplication.getInstance().getMyExam().getPaperName());

        TextView major_text = (TextView) findViewById(R.id.exam_major_text);
        major_text.setText(MyApplication.getInstance().getMyExam().getSubjectName());

        TextView level_text = (TextView) findViewById(R.id.exam_level_text);
        level_text.setText(MyApplication.getInstance().getMyExam().getLevelName());

        exam_time_text = (TextView) findViewById(R.id.exam_time_text);
        String start = MyApplication.getInstance().getMyExam().getExamStartDateVal();
        String end = MyApplication.getInstance().getMyExam().getExamEndDateVal();
        // The display start and end times replace the record times whenever they are non-null.
        if (MyApplication.getInstance().getMyExam().getDisplayExamStartDateVal() != null) {
            start = MyApplication.getInstance().getMyExam().getDisplayExamStartDateVal();
        }
        if (MyApplication.getInstance().getMyExam().getDisplayExamEndDateVal() != null) {
            end = MyApplication.getInstance().getMyExam().getDisplayExamEndDateVal();
        }

        // Both strings are split on spaces into a date part and a time part. When the dates match,
        // only the end's time part is appended after the full start. That case needs a space in
        // the end string, otherwise endDate[1] is out of range.
        String[] startDate = start.split(" ");
        String[] endDate = end.split(" ");
        if (startDate[0].equalsIgnoreCase(endDate[0])) {
            exam_time_text.setText(start + " 至 " + endDate[1]);
        } else {
            exam_time_text.setText(start + " 至 " + end);
        }


        // A negative examMin means no time limit and shows the unlimited label. Zero or more is
        // shown as that many minutes.
        if (MyApplication.getInstance().getMyExam().getExamMin() < 0) {
            TextView exam_min_text = (TextView) findViewById(R.id.exam_duration_text);
            exam_min_text.setText("不限时");
        } else {
            TextView exam_min_text = (TextView) findViewById(R.id.exam_duration_text);
            exam_min_text.setText(MyApplication.getInstance().getMyExam().getExamMin() + "分钟");
        }

        TextView exam_advance_time_text = (TextView) findViewById(R.id.exam_advance_time_text);
        long startTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getDisplayExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
        long startPersonTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
        long minus = startTime - startPersonTime;
        if (minus > 0) {
            exam_advance_time_text.setVisibility(View.GONE);
        } else {
            exam_advance_time_text.setVisibility(View.GONE);
        }


        // When live info is present, its video size, ids, times, token and the person's details
        // are copied into UserDataCenter. Video height and width go through Integer.parseInt, so
        // they must be numeric strings.
        if (MyApplication.getInstance().getMyExam().getLiveInfo() != null) {
            LoginResult.Exam loginExam = new LoginResult.Exam();
            loginExam.setVideoHeight(Integer.parseInt(MyApplication.getInstance().getMyExam().getLiveInfo().getVideoHeight()));
            loginExam.setVideoWidth(Integer.parseInt(MyApplication.getInstance().getMyExam().getLiveInfo().getVideoWith()));
            loginExam.setId(MyApplication.getInstance().getMyExam().getLiveInfo().getExamId());
            loginExam.setStartTime(MyApplication.getInstance().getMyExam().getLiveInfo().getStartTime() + "");
            loginExam.setEndTime(MyApplication.getInstance().getMyExam().getLiveInfo().getEndTime() + "");
            loginExam.setNum(MyApplication.getInstance().getMyExam().getYouXunExamNum() + "");
            loginExam.setFaceFrequency("120");
            loginExam.setDelayTime(0L);
            LoginResult.Person person = new LoginResult.Person();
            person.setId(MyApplication.getInstance().getMyExam().getLiveInfo().getPersonId());
            person.setToken(MyApplication.getInstance().getMyExam().getLiveInfo().getToken());
            person.setNum(MyApplication.getInstance().getMyExam().getTicketNum());
            person.setPhoto(MyApplication.getInstance().getMyExam().getHeadUrl());
            person.setIdCard(MyApplication.getInstance().getMyExam().getIdCardNo());
            person.setQrCode(MyApplication.getInstance().getMyExam().getLiveInfo().getQrCode());
            UserDataCenter.getInstance().setChannelName(MyApplication.getInstance().getMyExam().getLiveInfo().getChannelName());
            UserDataCenter.getInstance().setClientType(MyApplication.getInstance().getMyExam().getLiveInfo().getClientType());
            UserDataCenter.getInstance().setExamData(loginExam);
            UserDataCenter.getInstance().setPersonData(person);
        }

        System.out.println("----------------mqtt is " + MyApplication.getInstance().getMyExam().getMqtt());

    }

    private void startMqttService() {
        bindService(new Intent(this, MqttService.class), myServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Checks token expiry on every resume and puts the bar back from nowProgress. It also clears
     * isRuning, so the start button works again after the user returns from the exam screens.
     */
    @Override
    public void onResume() {
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity onResume", null, -1);

        Tools.checkTokenExpiry(this);


        if (nowProgress != 0) {
            beginexam_progress_bar.setProgress(nowProgress);
        } else {
            beginexam_progress_bar.setProgress(100);
        }

        System.out.println("-----------nowProgress is " + nowProgress);
        isRuning = false;
        super.onResume();
    }


    /**
     * Builds a non-cancelable dialog around a DeviceView that reports back through
     * onFinishCallback. The close button stops recording and playback before it dismisses the
     * dialog.
     */
    public void openDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TransparentDialog);
        final DeviceView deviceView = new DeviceView(BeginExamActivity.this, BeginExamActivity.this);
        View deviceLayout = deviceView.init();
        builder.setView(deviceLayout);
        deviceDialog = builder.create();
        deviceLayout.findViewById(R.id.device_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceView.stopRecord();
                deviceView.stopPlayer();
                deviceDialog.dismiss();
            }
        });
        deviceDialog.setCancelable(false);
        deviceDialog.show();
    }

    /**
     * Gates entry, in order. The device time zone must be GMT+08:00, resources must be ready, the
     * mission button must not show the to-do label, and no server check may be in flight. Only
     * then is a loading dialog created and getNowTime started.
     */
    public void toExam(View view) {
        String sysTimeZone = Tools.getCurrentTimeZone();
        // Exact string comparison against GMT+08:00. Any other value opens the time-zone dialog
        // and stops here.
        if (!sysTimeZone.equalsIgnoreCase("GMT+08:00")) {
            showTimezoneDialog();
        } else {
            if (isCanToExam) {
                boolean isToDo = false;
                if (MyApplication.getInstance().getMyExam().getStepJson() != null && !MyApplication.getInstance().getMyExam().getStepJson().trim().equalsIgnoreCase("") && !MyApplication.getInstance().getMyExam().getStepJson().trim().isEmpty()) {
                    TextView mission_button = (TextView) findViewById(R.id.mission_button);
                    // Reads the label set in onStart instead of checking the step file again, so
                    // the result reflects the file's state at the last onStart.
                    if (mission_button.getText().toString().equalsIgnoreCase("去完成")) {
                        isToDo = true;
                    }
                }

                if (isToDo) {
                    Tools.showToast(this, "请先完成" + keyWord + "前任务");
                } else {
                    if (!isRuning) {
                        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
                        mDialog.setCancelable(false);

                        getNowTime();
                    } else {
                        Tools.showToast(this, "请勿重复点击");
                    }
                }
            } else {
                Tools.showToast(this, "正在下载" + keyWord + "所需资源");
            }
        }
    }

    /**
     * Single-button dialog asking for the system time to be set to Beijing time. Its width is
     * three quarters of the display, with integer division first: 1080 px gives 1080 / 4 * 3 = 810
     * px.
     */
    private void showTimezoneDialog() {
        View deleteTrainLayout = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(deleteTrainLayout).create();
        TextView title = deleteTrainLayout.findViewById(R.id.alert_Title_text);
        title.setText("请将系统时间设定为北京时间（时区设置为中国）");
        TextView btn_agree_low_opion = deleteTrainLayout.findViewById(R.id.btn_agree_high_opion);
        btn_agree_low_opion.setText("确定");
        btn_agree_low_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
        alertDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks the server for the current time so that entry depends on server time, not the device
     * clock. The signKey is the first 16 characters of EncryptUtils.md5(token + timestamp). It
     * AES-encrypts the uid body and is also given to the converter that reads the reply.
     */
    public void getNowTime() {
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/date/now", null, -1);
        // Set before the request so that a second tap shows the repeat-click toast until a result
        // clears it.
        isRuning = true;
        String timePoint = System.currentTimeMillis() + "";
        String signKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timePoint).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(signKey))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> params = new HashMap<>();
        params.put("uid", Tools.getLoginUser(BeginExamActivity.this).getId());

        String jsonRes = new Gson().toJson(params);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonRes, signKey));
        request.now(Tools.getLoginUser(BeginExamActivity.this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(BeginExamActivity.this), timePoint, Tools.getSignature(BeginExamActivity.this, timePoint), requestBody).enqueue(new retrofit2.Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                // With a body, entry is allowed only when the server time lies within the exam
                // window, both ends included. Unlimited exams go straight to toView with the
                // loading dialog still up, and toView closes it. Timed exams close the dialog and
                // ask for confirmation in showDialog.
                if (response.body() != null) {
                    System.out.println("----------BeginExamActivity /api/app/date/now");
                    WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/date/now " + response.body().getData().getSysTime(), null, -1);
                    // sysTime must be a numeric string in the same units as
                    // DateTools.stringToLong. Otherwise Long.parseLong throws inside this
                    // callback.
                    nowTime = Long.parseLong(response.body().getData().getSysTime());
                    long loginStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
                    long endStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamEndDateVal(), "yyyy-MM-dd HH:mm:ss");
                    System.out.println("---------------------- loginStartTime is " + loginStartTime);
                    System.out.println("---------------------- endStartTime is " + endStartTime);
                    if (nowTime >= loginStartTime && nowTime <= endStartTime) {
                        if (MyApplication.getInstance().getMyExam().getExamMin() < 0) {
                            toView();
                        } else {
                            LoadDialogUtils.closeDialog(mDialog);
                            showDialog();
                        }
                    } else {
                        LoadDialogUtils.closeDialog(mDialog);
                        isRuning = false;
                        Tools.showToast(BeginExamActivity.this, "当前" + keyWord + "不可进入，请查看" + keyWord + "时间");
                        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/date/now 当前考试不可进入，请查看考试时间 " + response.body().getData().getSysTime(), null, -1);
                    }
                } else {
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/date/now error", null, -1);
                }
            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/date/now onFailure " + t, null, -1);
                Tools.connectFailure(BeginExamActivity.this);
                isRuning = false;
                LoadDialogUtils.closeDialog(mDialog);

            }
        });
    }


    /**
     * Loads the paper stored under filePath/fileName. On the first run it shuffles the items
     * marked for shuffling and saves an encrypted content_shuffle copy, so later loads keep the
     * same order. It then builds ExamList with answer counts from saved statuses and posts message
     * 3. It runs on the main thread from handler case 1 and from onActivityResult.
     */
    public void initExamData(String filePath, String fileName) {
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity initExamData", null, -1);
        ExamList = new ArrayList<>();

        String content = Tools.ReadTxtFile(filePath + "/" + fileName + "/" + "content.json");
        // The key is the first 16 characters of md5(PaperSecret + bId). The same key decrypts
        // content.json, encrypts content_shuffle and decrypts it on later loads.
        String key = EncryptUtils.md5(URLUtils.PaperSecret + MyApplication.getInstance().getMyExam().getExamModel().getbId()).substring(0, 16);
        String res = EncryptUtils.decrypt(key, content);

        Gson gson = new Gson();
        ExamModel examModel = gson.fromJson(res, ExamModel.class);

        String shuffleContent = filePath + "/" + fileName + "/" + "content_shuffle.json";
        boolean isrImgShuffle = Tools.fileIsExists(shuffleContent);

        // No shuffled copy yet. Shuffle once and save, so reopening the screen gives the order
        // that was first shown.
        if (!isrImgShuffle) {
            System.out.println("-------------------不存在乱序文件");
            for (int i = 0; i < examModel.getGroupList().size(); i++) {
                GroupListModel oldGroup = examModel.getGroupList().get(i);
                ArrayList<QuestionListModel> oldQuestionList = oldGroup.getQuestionList();
                // A group whose sortType is "1" has its question list shuffled in place.
                if (oldGroup.getSortType() != null && oldGroup.getSortType().equalsIgnoreCase("1")) {
                    Collections.shuffle(oldQuestionList);
                }

                for (int j = 0; j < oldQuestionList.size(); j++) {
                    if (oldQuestionList.get(j).getSortType() != null && oldQuestionList.get(j).getSortType().equalsIgnoreCase("1")) {
                        // A question whose sortType is "1" gets its detailsList shuffled in place
                        // when present. Its left and right lists are shuffled separately when both
                        // exist, so their positions are no longer tied to each other by index.
                        Map<String, Object> detailInfoMap = oldQuestionList.get(j).getQuestionDto().getDetailInfo();
                        if (detailInfoMap.get("detailsList") != null) {
                            ArrayList detailInfoList = (ArrayList) detailInfoMap.get("detailsList");
                            Collections.shuffle(detailInfoList);
                            detailInfoMap.put("detailsList", detailInfoList);
                            oldQuestionList.get(j).getQuestionDto().setDetailInfo(detailInfoMap);
                        }

                        if (detailInfoMap.get("left") != null && detailInfoMap.get("right") != null) {
                            ArrayList leftList = (ArrayList) detailInfoMap.get("left");
                            ArrayList rightList = (ArrayList) detailInfoMap.get("right");
                            Collections.shuffle(leftList);
                            Collections.shuffle(rightList);
                            detailInfoMap.put("left", leftList);
                            detailInfoMap.put("right", rightList);
                            oldQuestionList.get(j).getQuestionDto().setDetailInfo(detailInfoMap);
                        }
                    }
                }

                oldGroup.setQuestionList(oldQuestionList);
                examModel.getGroupList().set(i, oldGroup);
            }
            // The shuffled model is serialized, encrypted with the same key and written next to
            // content.json as content_shuffle.
            String examStr = gson.toJson(examModel);
            String aes = Tools.contentJsonToAesParams(examStr, key);
            Tools.writeQuestionFileData(this, filePath + "/" + fileName + "/", "content_shuffle", aes);

        } else {
            content = Tools.ReadTxtFile(shuffleContent);
            String decryptStr = EncryptUtils.decrypt(key, content);
            examModel = gson.fromJson(decryptStr, ExamModel.class);
        }

        // newExam and examList are created once before the loop. Each pass overwrites newExam's
        // text, group id, count, score and answer count, and examList collects the questions of
        // all groups in order.
        NewExam newExam = new NewExam();
        ArrayList<Exam> examList = new ArrayList<>();
        for (int i = 0; i < examModel.getGroupList().size(); i++) {
            GroupListModel groupListModel = examModel.getGroupList().get(i);
            ArrayList<QuestionListModel> questionListModels = groupListModel.getQuestionList();
            System.out.println("questionlist size is " + questionListModels.size());

            newExam.setText(groupListModel.getMsg());
            newExam.setGroupId(groupListModel.getbId());

            // Per-group totals: examScore sums the question scores, and answerCount counts the
            // questions that have a saved answer.
            long examScore = 0;
            int answerCount = 0;
            for (int j = 0; j < questionListModels.size(); j++) {
                QuestionListModel questionListModel = questionListModels.get(j);
                examScore += questionListModel.getScore();
                // The question text is itself a JSON string and is parsed a second time to get its
                // message.
                String jsonString = questionListModel.getQuestionDto().getQuestion();
                StringQuestionModel stringQuestionModel = gson.fromJson(jsonString, StringQuestionModel.class);

                System.out.println("-----questionListModel.getQuestionId() is " + questionListModel.toString());

                Exam exam = new Exam();
                exam.setGroupId(groupListModel.getbId());
                exam.setGroupMsg(groupListModel.getMsg());
                exam.setbId(questionListModel.getbId());

                exam.setQuestionId(questionListModel.getQuestionId());
                exam.setQuestionListModel(questionListModel);
                exam.setSavePath(filePath);
                exam.setDir(fileName);
                exam.setText(stringQuestionModel.getMsg());
                exam.setStatus("-1");
                exam.setTotalSize("0");
                exam.setCurrentSize("0");
                if (questionListModel.getSortType() != null) {
                    exam.setSortType(questionListModel.getSortType());
                } else {
                    exam.setSortType("0");
                }
                examList.add(exam);

                // Looks up saved statuses by paper id, group id, question bId, question id and
                // exam id. Only the first row is considered.
                ArrayList<StatusModel> statusList = Tools.selectWithExamIdAndTestId(this, MyApplication.getInstance().getMyExam().getPaperId() + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
                System.out.println("answers.size() is " + statusList.size());
                if (statusList.size() > 0) {
                    if (statusList.get(0).getAnswers() != null) {
                        // For type "91", "[]" also counts as unanswered, so an empty saved list
                        // adds nothing. Other types count any non-empty string, so "[]" counts as
                        // answered for them.
                        if (statusList.get(0).getQuestionType().equalsIgnoreCase("91")) {
                            if (statusList.get(0).getAnswers() != null && !statusList.get(0).getAnswers().equalsIgnoreCase("[]") && !statusList.get(0).getAnswers().equalsIgnoreCase("")) {
                                answerCount++;
                            }
                        } else {
                            if (statusList.get(0).getAnswers() != null && !statusList.get(0).getAnswers().equalsIgnoreCase("")) {
                                answerCount++;
                            }
                        }

                    }
                }
            }

            newExam.setExamNum(questionListModels.size());
            newExam.setExamScore(examScore);
            newExam.setExams(examList);
            newExam.setAnswerCount(answerCount);

            ExamList.add(newExam);
        }

        // The ready state goes through the handler like the other download states, instead of
        // changing views here.
        Message message = new Message();
        message.what = 3;
        newHandler.sendMessage(message);
    }

    /**
     * Last step before the exam. It records the start time only if none exists yet for this paper
     * id and exam id, so a re-entry keeps the first stored nowTime. It stores ExamList's first
     * item on the exam and persists it. It opens TestBGActivity when faceType is "0" and
     * FaceDetectorActivity otherwise.
     */
    public void toView() {
        if (unzipDialog != null && unzipDialog.isShowing()) {
            LoadDialogUtils.closeDialog(unzipDialog);
        }

        if (Tools.selectExamTimeWithExamIdUserSignId(this, MyApplication.getInstance().getMyExam().getPaperId() + "", MyApplication.getInstance().getMyExam().getId() + "").size() <= 0) {
            Tools.insertExamTime(this, MyApplication.getInstance().getMyExam().getPaperId() + "", MyApplication.getInstance().getMyExam().getId() + "", nowTime + "");
        }

        MyApplication.getInstance().getMyExam().setNewExam(ExamList.get(0));
        Gson gson = new Gson();
        String myExam = gson.toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(BeginExamActivity.this, myExam);


        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity To FaceDetectorActivity", null, -1);

        Intent intent;
        if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("0")) {
            intent = new Intent(BeginExamActivity.this, TestBGActivity.class);
        } else {
            intent = new Intent(BeginExamActivity.this, FaceDetectorActivity.class);
        }

        isRuning = false;
        startActivity(intent);
        // Closes the loading dialog that stayed open on the unlimited-time path from getNowTime.
        if (mDialog != null && mDialog.isShowing()) {
            LoadDialogUtils.closeDialog(mDialog);
        }
    }


    /**
     * Request 5000 comes from the sync list. The result code is ignored and the exam data is
     * rebuilt from disk in every case, which posts message 3 again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("-------------------------requestCode is " + requestCode);
        if (requestCode == 5000) {
            initExamData(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());
        }
    }

    /**
     * Clears the guard so a pending check cannot block the button after the screen comes back.
     */
    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity onPause", null, -1);
        isRuning = false;
        super.onPause();
    }

    /**
     * Unbinds and stops the service timer. Unlike backBtnClicked, it does not call cancelDownload.
     */
    @Override
    protected void onDestroy() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (myBind != null) {
            myBind.closeTimer();
        }
        super.onDestroy();
    }

    /**
     * Back button. It unbinds, reports over the socket, cancels the download and stops the timer,
     * then finishes. Leaving this way ends the transfer, while leaving by other means only
     * unbinds.
     */
    public void backBtnClicked(View view) {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity backBtn OnClick", null, -1);
        if (myBind != null) {
            myBind.cancelDownload();
            myBind.closeTimer();
        }
        isRuning = false;
        finish();
    }

    /**
     * Confirmation before a timed exam. It shows the duration in minutes, or the unlimited text,
     * and warns that timing starts on confirm. Cancel and confirm both clear isRuning, and confirm
     * calls toView.
     */
    private void showDialog() {
        View noInternetLayout = LayoutInflater.from(this).inflate(R.layout.high_opinion_dialog_layout, null, false);
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(noInternetLayout).create();

        TextView title = noInternetLayout.findViewById(R.id.alert_Title_text);
        TextView content = noInternetLayout.findViewById(R.id.alert_content_text);

        title.setText("是否确定开始" + keyWord);
        title.setTextColor(BeginExamActivity.this.getBaseContext().getResources().getColor(R.color.black));
        if (MyApplication.getInstance().getMyExam().getExamMin() < 0) {
            content.setText("本场" + keyWord + "时长为不限时" + "\n确定后本场" + keyWord + "开始计时");
        } else {
            content.setText("本场" + keyWord + "时长为" + MyApplication.getInstance().getMyExam().getExamMin() + "分钟" + "\n确定后本场" + keyWord + "开始计时");
        }
        content.setTextColor(BeginExamActivity.this.getBaseContext().getResources().getColor(R.color.red));

        TextView btn_agree_low_opion = noInternetLayout.findViewById(R.id.btn_cancel_high_opion);
        btn_agree_low_opion.setText("取消");
        TextView btn_agree_high_opion = noInternetLayout.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("确认");
        btn_agree_low_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeginExamActivity.this.isRuning = false;
                alertDialog.dismiss();
            }
        });

        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRuning = false;
                alertDialog.dismiss();
                toView();

            }
        });

        alertDialog.show();
        // Width is three quarters of the display, computed with integer division as in
        // showTimezoneDialog.
        alertDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setMessage(String message) {

    }

    /**
     * Reported with the DOWN_CANCEL message type, not HEART.
     */
    @Override
    public void onDownloadCancelCallback() {
        WebSocketService.sendMessage(WebSocketService.DOWN_CANCEL, "BeginExamActivity Download Cancel", null, -1);
    }

    /**
     * Called by DeviceView with the step it ended at. Every call dismisses the device dialog.
     * Steps 6 and 7 also mark the device button finished on the UI thread, and other values only
     * close the dialog.
     */
    @Override
    public void onFinishCallback(int step) {
        if (deviceDialog != null) {
            deviceDialog.dismiss();
        }

        System.out.println("------------------------step is " + step);
        if (step == 6) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    device_testing_button.setText("已完成");
                    device_testing_button.setBackground(Tools.getThemeDrawable(BeginExamActivity.this, R.attr.beginExamMissionFinishButton));
                    device_testing_button.setTextColor(Tools.getThemeColor(BeginExamActivity.this, R.attr.beginExamMissionFinishButtonText));
                }
            });
        } else if (step == 7) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    device_testing_button.setText("已完成");
                    device_testing_button.setBackground(Tools.getThemeDrawable(BeginExamActivity.this, R.attr.beginExamMissionFinishButton));
                    device_testing_button.setTextColor(Tools.getThemeColor(BeginExamActivity.this, R.attr.beginExamMissionFinishButtonText));
                }
            });
        }
    }

    /**
     * Assigned in onStart. onFinishCallback relies on that having run.
     */
    TextView device_testing_button;

    /**
     * Stores the progress for onResume and forwards progress and total as arg1 and arg2 of message
     * 2.
     */
    @Override
    public void onDownloadingCallback(int progress, int total) {
        nowProgress = progress;
        Message message = new Message();
        message.what = 2;
        message.arg1 = progress;
        message.arg2 = total;
        newHandler.sendMessage(message);
    }

    /**
     * Mapped to handler case 0, which cancels the transfer and shows the retry panel.
     */
    @Override
    public void onDownloadingOnFailureCallback() {
        Message message = new Message();
        message.what = 0;
        newHandler.sendMessage(message);
    }

    /**
     * Mapped to handler case 1, which parses the downloaded paper.
     */
    @Override
    public void onDownloadingFinishCallback() {
        Message message = new Message();
        message.what = 1;
        newHandler.sendMessage(message);
    }

    /**
     * Speed is divided by 1024 with integer division: 153600 gives 150 and is shown as "150kb/s",
     * and values under 1024 show 0.
     */
    @Override
    public void onDownloadingSpeedTestCallback(int speed) {
        System.out.println("--------------------------speed is " + speed);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beginexam_network_text.setText((speed / 1024) + "kb/s");
            }
        });
    }

    /**
     * Tip dialog showing tipVal; a null tipVal is shown as the text "null" through string
     * concatenation. It can be cancelled, and its width is six sevenths of the screen: 1080 px
     * gives 1080 / 7 * 6 = 924 px.
     */
    private void showExamDialog() {
        View examTipLayout = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(examTipLayout).create();
        alertDialog.setCancelable(true);

        ImageView all_dialog_image_view = (ImageView) examTipLayout.findViewById(R.id.dialog_image);
        all_dialog_image_view.setVisibility(View.GONE);
        TextView title = examTipLayout.findViewById(R.id.alert_Title_text);
        title.setText(MyApplication.getInstance().getMyExam().getTipVal() + "");

        TextView btn_agree_high_opion = examTipLayout.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("我已知晓");
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        int width = getResources().getDisplayMetrics().widthPixels;
        alertDialog.getWindow().setLayout(width / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A tap on the floating button opens MainWebActivity at the exam's customer-service target,
     * with a fixed title and hide and toHome both false.
     */
    @Override
    public void onClick(FloatRootView view) {

        Intent intent = new Intent();
        intent.setClass(this, MainWebActivity.class);
        intent.putExtra("hide", false);
        intent.putExtra("title", "客服咨询");
        intent.putExtra("toHome", false);
        intent.putExtra("url", MyApplication.getInstance().getMyExam().getCustomerServiceTarget());
        this.startActivity(intent);
    }
}
