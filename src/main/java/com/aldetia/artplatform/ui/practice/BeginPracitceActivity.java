/*
 * Drives a practice-paper loading view: it starts and binds a background download service, shows
 * download progress, and once the files are present it decrypts and prepares the paper before
 * opening a practice or record screen. initDownloadView inflates the layout and starts and binds
 * DownloadBackgroundService. On connection, the binder's openTimer receives this object, so the
 * download callbacks post messages to newHandler. The handler updates progress, shows the retry
 * layout on failure, and on finish calls initExamData, which fills ExamList and posts message 3 to
 * mark the paper ready. toExam and toRecordView only proceed after that, and both read ExamList's
 * first entry, so initExamData must have run first.
 */
package com.aldetia.artplatform.ui.practice;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.DownloadBackgroundCallback;
import com.aldetia.artplatform.ui.exam.DownloadBackgroundService;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plain object that implements both download callback interfaces. The context passed to
 * initDownloadView must be a MyPracitceActivity, because the progress and speed paths cast it to
 * run work on its UI thread.
 */
public class BeginPracitceActivity implements DownloadDialogCallback, DownloadBackgroundCallback {

    private View view;
    private Context context;
    private int downloadCount = 0;
    /**
     * Rebuilt by every initExamData call; toView and toRecord read only its first entry.
     */
    private List<NewExam> ExamList = new ArrayList<>();
    private AppCompatTextView begin_exam_button;
    private DownloadBackgroundService.MyBind myBind;
    private Intent downloadIntent;
    private String fileName;
    /**
     * Checked before opening a screen so that repeated taps are refused; toView and toRecord set
     * it back to false.
     */
    private boolean isRuning;
    private Dialog mDialog;
    private Dialog unzipDialog;
    private ProgressBar beginexam_progress_bar;
    private TextView beginexam_progress_text, beginexam_progress_bar_text;
    private ServiceConnection serviceConnection;
    private RelativeLayout beginexam_progress_layout;
    private ImageView beginexam_network_image;
    private TextView beginexam_network_text;
    private LinearLayout beginexam_download_wrong_layout;
    private TextView beginexam_download_wrong_button;
    /**
     * Receives the messages posted by the download callbacks: what 0 is failure, 1 is finished, 2
     * is progress (arg1 is progress, arg2 is max), and 3 is paper prepared. The no-argument
     * Handler uses the looper of the thread that creates this object.
     */
    private Handler newHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // myBind stays null until the service connection reports in, so a failure
                    // arriving earlier only changes the layouts.
                    if (myBind != null) {
                        myBind.closeTimer();
                        myBind.cancelDownload();
                    }
                    // Failure locks entry to the paper and swaps the progress layout for the retry
                    // layout, whose button restarts and rebinds the service.
                    isCanToExam = false;
                    beginexam_progress_layout.setVisibility(View.GONE);
                    beginexam_download_wrong_layout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    if (myBind != null) {
                        myBind.closeTimer();
                    }
                    isCanToExam = false;
                    // The paper is parsed from the folder named by the current exam's dir under
                    // URLUtils.SAVEPATH. Entry stays locked until initExamData posts message 3.
                    initExamData(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());
                    break;
                case 2:
                    isCanToExam = false;
                    System.out.println("------------- msg.arg1 is " + msg.arg1 + " ------ msg.arg2 is " + msg.arg2);
                    ((MyPracitceActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            beginexam_progress_bar.setProgress(msg.arg1);
                            beginexam_progress_bar.setMax(msg.arg2);
                            // The percentage is rounded up and printed as a double. For example,
                            // arg1 = 150 and arg2 = 400 give ceil(37.5) = 38.0, shown as "38.0%".
                            // With arg2 = 0 the float division gives Infinity, or NaN when arg1 is
                            // also 0.
                            beginexam_progress_text.setText(Math.ceil(msg.arg1 / (msg.arg2 * 1.0F) * 100.0F) + "%");
                        }
                    });
                    break;
                case 3:
                    ((MyPracitceActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ready state: unlocks toExam and toRecordView, resets nowProgress,
                            // fills the bar to 100 of 100, switches the status icon to the OK
                            // drawable and hides the speed text.
                            isCanToExam = true;
                            nowProgress = 0;
                            beginexam_progress_layout.setVisibility(View.VISIBLE);
                            beginexam_download_wrong_layout.setVisibility(View.GONE);
                            beginexam_progress_bar_text.setText("资源加载已完成");
                            beginexam_progress_bar.setMax(100);
                            beginexam_progress_bar.setProgress(100);
                            beginexam_progress_text.setText("100%");
                            beginexam_network_image.setImageDrawable(context.getResources().getDrawable(R.drawable.reconize_status_ok));
                            beginexam_network_text.setVisibility(View.GONE);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Must be called before any other method, because it stores the context that every other path
     * uses. The service is both started and bound, so it keeps running after an unbind until it
     * stops or is stopped.
     */
    public View initDownloadView(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.view_begin_pracitce, null);
        Tools.getPersistentObject();
        // Built once per object. When connected, it hands this object to the binder's openTimer so
        // that download events come back through the callbacks below.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    System.out.println("------onServiceConnected");
                    myBind = (DownloadBackgroundService.MyBind) service;
                    myBind.openTimer(BeginPracitceActivity.this);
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
        beginexam_progress_bar = view.findViewById(R.id.beginexam_progress_bar);
        // Initial state: empty bar, progress layout shown, retry layout hidden. The retry button
        // reverses this before it restarts the download.
        beginexam_progress_bar.setProgress(0);
        beginexam_progress_layout = view.findViewById(R.id.beginexam_progress_layout);
        beginexam_progress_layout.setVisibility(View.VISIBLE);
        beginexam_progress_bar_text = view.findViewById(R.id.beginexam_progress_bar_text);
        beginexam_progress_text = view.findViewById(R.id.beginexam_progress_text);
        beginexam_network_image = view.findViewById(R.id.beginexam_network_image);
        beginexam_network_text = view.findViewById(R.id.beginexam_network_text);
        beginexam_download_wrong_layout = view.findViewById(R.id.beginexam_download_wrong_layout);
        beginexam_download_wrong_layout.setVisibility(View.GONE);
        beginexam_download_wrong_button = view.findViewById(R.id.beginexam_download_wrong_button);
        // Retry first unbinds and discards the current connection, then starts the service again
        // and binds a fresh connection that reopens the timer with this object.
        beginexam_download_wrong_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginexam_progress_layout.setVisibility(View.VISIBLE);
                beginexam_download_wrong_layout.setVisibility(View.GONE);
                if (serviceConnection != null) {
                    context.unbindService(serviceConnection);
                    // Clearing the field here makes the null check below always build a new
                    // connection for the new binding.
                    serviceConnection = null;
                }
                downloadIntent = new Intent(context, DownloadBackgroundService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(downloadIntent);
                } else {
                    context.startService(downloadIntent);
                }
                if (serviceConnection == null) {
                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            System.out.println("------onServiceConnected");
                            myBind = (DownloadBackgroundService.MyBind) service;
                            myBind.openTimer(BeginPracitceActivity.this);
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
                context.bindService(downloadIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });
        downloadIntent = new Intent(context, DownloadBackgroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(downloadIntent);
        } else {
            context.startService(downloadIntent);
        }
        // BIND_AUTO_CREATE creates the service if it is not already running. The binder arrives
        // later in onServiceConnected, so myBind is null until then.
        context.bindService(downloadIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        begin_exam_button = view.findViewById(R.id.begin_exam_button);
        return view;
    }

    /**
     * Becomes true only in the message 3 handler, after initExamData completes. Failure, finish
     * and progress messages set it back to false.
     */
    private boolean isCanToExam = false;

    /**
     * Entry point for starting practice. While resources are still loading, or while isRuning is
     * set, it only shows a toast. Otherwise it shows a non-cancelable loading dialog, which toView
     * closes, and then opens the practice screen.
     */
    public void toExam(View view, AlertDialog dialog) {
        if (isCanToExam) {
            if (isRuning) {
                Tools.showToast(context, "请勿重复点击");
            } else {
                mDialog = LoadDialogUtils.createLoadingDialog(context, "");
                mDialog.setCancelable(false);
                toView(dialog);
            }
        } else {
            Tools.showToast(context, "正在下载所需资源");
        }
    }

    /**
     * Reads the encrypted content.json from the paper folder. It decrypts the file with a key made
     * from the first 16 characters of EncryptUtils.md5 of URLUtils.PaperSecret plus the exam
     * model's bId, then parses the result into an ExamModel. On the first run it shuffles where
     * asked and saves the result as content_shuffle; later runs read that file. It then turns
     * every group's questions into Exam entries, counts saved answers and posts message 3.
     */
    public void initExamData(String savePath, String questionFileDir) {
        // Replaced rather than cleared, so calling this again drops the earlier entries.
        ExamList = new ArrayList<>();
        String finalContent = Tools.ReadTxtFile(savePath + "/" + questionFileDir + "/" + "content.json");
        String key = EncryptUtils.md5(URLUtils.PaperSecret +
                MyApplication.getInstance().getMyExam().getExamModel().getbId()).substring(0, 16);
        finalContent = EncryptUtils.decrypt(key, finalContent);
        Gson gson = new Gson();
        ExamModel examModel = gson.fromJson(finalContent, ExamModel.class);
        // The presence of the shuffled copy, written by an earlier call, decides whether to
        // shuffle now or reuse the stored order.
        if (!Tools.fileIsExists(savePath + "/" + questionFileDir +
                "/content_shuffle.json")) {//不存在乱序文件
            System.out.println("-------------------不存在乱序文件");
            for (int i = 0; i < examModel.getGroupList().size(); i++) {
                GroupListModel groupListModel = examModel.getGroupList().get(i);
                ArrayList<QuestionListModel> questionListModels = groupListModel.getQuestionList();
                //题目是否乱序
                if (groupListModel.getSortType() != null && groupListModel.getSortType().equalsIgnoreCase("1")) {
                    // A group sortType equal to "1" (ignoring case) shuffles its questions in
                    // place. A null or any other value keeps the order from the file.
                    Collections.shuffle(questionListModels);
                }
                for (int j = 0; j < questionListModels.size(); j++) {
                    //选项是否乱序
                    if (questionListModels.get(j).getSortType() != null && questionListModels.get(j).getSortType().equalsIgnoreCase("1")) {
                        // Option shuffling edits the detailInfo map in place. detailsList is
                        // shuffled on its own, while left and right are shuffled independently of
                        // each other, and only when both are present.
                        Map<String, Object> map = questionListModels.get(j).getQuestionDto().getDetailInfo();
                        if (map.get("detailsList") != null) {
                            ArrayList<String> strings = (ArrayList<String>) map.get("detailsList");
                            Collections.shuffle(strings);
                            map.put("detailsList", strings);
                            questionListModels.get(j).getQuestionDto().setDetailInfo(map);
                        }
                        if (map.get("left") != null && map.get("right") != null) {
                            ArrayList<String> strings = (ArrayList<String>) map.get("left");
                            ArrayList<String> strings2 = (ArrayList<String>) map.get("right");
                            Collections.shuffle(strings);
                            Collections.shuffle(strings2);
                            map.put("left", strings);
                            map.put("right", strings2);
                            questionListModels.get(j).getQuestionDto().setDetailInfo(map);
                        }
                    }
                }
                groupListModel.setQuestionList(questionListModels);
                examModel.getGroupList().set(i, groupListModel);
            }
            // The shuffled model is saved under the same key that the else branch uses to decrypt
            // it, so question and option order stay fixed on later visits to this paper.
            String gsonModel = gson.toJson(examModel);
            Tools.writeQuestionFileData(context, savePath + "/" + questionFileDir + "/",
                    "content_shuffle", Tools.contentJsonToAesParams(gsonModel, key));
        } else {//存在乱序文件，读乱序文件
            String content_shuffle = Tools.ReadTxtFile(savePath + "/" + questionFileDir + "/" +
                    "content_shuffle" + ".json");
            content_shuffle = EncryptUtils.decrypt(key, content_shuffle);
            examModel = gson.fromJson(content_shuffle, ExamModel.class);
        }
        // exam and exams are shared by every group pass. Each pass resets exam's text and group
        // id, appends its questions to exams and adds exam to ExamList again. With two groups of 3
        // and 2 questions, ExamList holds exam twice, with the second group's text, id, count and
        // score and all 5 entries.
        NewExam exam = new NewExam();
        ArrayList<Exam> exams = new ArrayList<>();
        for (int i = 0; i < examModel.getGroupList().size(); i++) {
            GroupListModel groupListModel = examModel.getGroupList().get(i);
            ArrayList<QuestionListModel> questionListModels = groupListModel.getQuestionList();
            System.out.println("questionlist size is " + questionListModels.size());
            exam.setText(groupListModel.getMsg());
            exam.setGroupId(groupListModel.getbId());
            // score and nowAnswerCount restart for each group, so the values set after the inner
            // loop describe one group only.
            long score = 0;
            int nowAnswerCount = 0;
            for (int j = 0; j < questionListModels.size(); j++) {
                QuestionListModel questionListModel = questionListModels.get(j);
                //score
                score += questionListModel.getScore();
                // Each question's text is itself a JSON string, so it is parsed a second time to
                // get its msg.
                StringQuestionModel model = gson.fromJson(questionListModel.getQuestionDto().getQuestion(), StringQuestionModel.class);
                System.out.println("-----questionListModel.getQuestionId() is " + questionListModel.toString());
                Exam examSub = new Exam();
                examSub.setGroupId(groupListModel.getbId());
                examSub.setGroupMsg(groupListModel.getMsg());
                examSub.setbId(questionListModel.getbId());
                examSub.setQuestionId(questionListModel.getQuestionId());
                examSub.setQuestionListModel(questionListModel);
                examSub.setSavePath(savePath);
                examSub.setDir(questionFileDir);
                examSub.setText(model.getMsg());
                // New entries start with status "-1" and zero sizes; a null sortType is stored as
                // "0".
                examSub.setStatus("-1");
                examSub.setTotalSize("0");
                examSub.setCurrentSize("0");
                if (questionListModel.getSortType() != null) {
                    examSub.setSortType(questionListModel.getSortType());
                } else {
                    examSub.setSortType("0");
                }
                exams.add(examSub);
                // Saved answers are looked up by paper id, group id, question bId, question id and
                // the current exam id. Only the first match counts.
                ArrayList<StatusModel> statusModels = Tools.selectWithExamIdAndTestId(context,
                        MyApplication.getInstance().getMyExam().getPaperId() + "",
                        examSub.getGroupId(), examSub.getbId(), examSub.getQuestionId(),
                        MyApplication.getInstance().getMyExam().getId() + "");
                System.out.println("answers.size() is " + statusModels.size());
                if (statusModels.size() > 0) {
                    StatusModel statusModel = statusModels.get(0);
                    if (statusModel.getAnswers() != null) {
                        // For questionType "91", an answer of "[]" or "" counts as unanswered; for
                        // other types only "" does. For example, answers "[]" (type 91), "A", and
                        // no stored row give a count of 1.
                        if (statusModel.getQuestionType().equalsIgnoreCase("91")) {
                            if (!statusModel.getAnswers().equalsIgnoreCase("[]") &&
                                    !statusModel.getAnswers().equalsIgnoreCase("")) {
                                nowAnswerCount += 1;
                            }
                        } else {
                            if (!statusModel.getAnswers().equalsIgnoreCase("")) {
                                nowAnswerCount += 1;
                            }
                        }
                    }
                }
            }
            // examNum is this group's question count.
            exam.setExamNum(questionListModels.size());
            exam.setExamScore(score);
            exam.setExams(exams);
            exam.setAnswerCount(nowAnswerCount);
            ExamList.add(exam);
        }
        // Message 3 is handled on the handler's looper, where the ready state is shown and entry
        // is unlocked.
        Message message = new Message();
        message.what = 3;
        newHandler.sendMessage(message);
    }

    /**
     * Opens the practice screen with the prepared paper. It closes the unzip dialog if it is
     * showing, stores ExamList's first entry on the application's current exam and saves that exam
     * as JSON before it dismisses the caller's dialog. An empty ExamList, which happens when the
     * paper has no groups, makes get(0) throw.
     */
    public void toView(AlertDialog dialog) {
        if (unzipDialog != null && unzipDialog.isShowing()) {
            LoadDialogUtils.closeDialog(unzipDialog);
        }
        //准备数据
        if (Tools.selectExamTimeWithExamIdUserSignId(context,
                MyApplication.getInstance().getMyExam().getPaperId() + "",
                MyApplication.getInstance().getMyExam().getId() + "").size() <= 0) {
            // A start time is recorded only on the first visit for this paper and exam id; later
            // visits find the stored row and skip the insert.
            Tools.insertExamTime(context,
                    MyApplication.getInstance().getMyExam().getPaperId() + "",
                    MyApplication.getInstance().getMyExam().getId() + "", System.currentTimeMillis() + "");
        }
        NewExam now = ExamList.get(0);
        MyApplication.getInstance().getMyExam().setNewExam(now);
        String json = new Gson().toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(context, json);
        //下载完成，进入试题
        dialog.dismiss();
        Intent intent = new Intent(context, PracitceBGActivity.class);
        isRuning = false;
        context.startActivity(intent);
        // Closes the loading dialog that toExam opened.
        if (mDialog != null && mDialog.isShowing()) {
            LoadDialogUtils.closeDialog(mDialog);
        }
    }

    /**
     * Same guard as toExam, but it leads to toRecord.
     */
    public void toRecordView(MySignUpListResult.Data.PaperName myExam, AlertDialog dialog) {
        if (isCanToExam) {
            if (isRuning) {
                Tools.showToast(context, "请勿重复点击");
            } else {
                mDialog = LoadDialogUtils.createLoadingDialog(context, "");
                mDialog.setCancelable(false);
                toRecord(myExam, dialog);
            }
        } else {
            Tools.showToast(context, "正在下载所需资源");
        }
    }

    /**
     * Prepares the paper exactly as toView does, but opens PracitceRecordListActivity and passes
     * paperName as the "paperName" extra.
     */
    public void toRecord(MySignUpListResult.Data.PaperName paperName, AlertDialog dialog) {
        if (unzipDialog != null && unzipDialog.isShowing()) {
            LoadDialogUtils.closeDialog(unzipDialog);
        }
        //准备数据
        if (Tools.selectExamTimeWithExamIdUserSignId(context,
                MyApplication.getInstance().getMyExam().getPaperId() + "",
                MyApplication.getInstance().getMyExam().getId() + "").size() <= 0) {
            Tools.insertExamTime(context,
                    MyApplication.getInstance().getMyExam().getPaperId() + "",
                    MyApplication.getInstance().getMyExam().getId() + "", System.currentTimeMillis() + "");
        }
        NewExam now = ExamList.get(0);
        MyApplication.getInstance().getMyExam().setNewExam(now);
        String json = new Gson().toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(context, json);
        //下载完成，进入试题
        dialog.dismiss();
        Intent intent = new Intent(context, PracitceRecordListActivity.class);
        intent.putExtra("paperName",paperName);
        isRuning = false;
        context.startActivity(intent);
        if (mDialog != null && mDialog.isShowing()) {
            LoadDialogUtils.closeDialog(mDialog);
        }
    }

    /**
     * Last reported download progress; the ready state resets it to 0.
     */
    int nowProgress = 0;

    @Override
    public void onDownloadingCallback(int progress, int max) {
        nowProgress = progress;
        Message message = new Message();
        message.what = 2;
        message.arg1 = progress;
        message.arg2 = max;
        newHandler.sendMessage(message);
    }

    @Override
    public void onDownloadingOnFailureCallback() {
        Message message = new Message();
        message.what = 0;
        newHandler.sendMessage(message);
    }

    @Override
    public void onDownloadingFinishCallback() {
        Message message = new Message();
        message.what = 1;
        newHandler.sendMessage(message);
    }

    @Override
    public void onDownloadingSpeedTestCallback(int s) {
        System.out.println("--------------------------speed is " + s);
        ((MyPracitceActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beginexam_network_text.setText(s / 1024 + "kb/s");
            }
        });
    }

    @Override
    public void onDownloadCancelCallback() {

    }
}
