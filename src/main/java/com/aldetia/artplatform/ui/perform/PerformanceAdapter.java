/*
 * Renders each sign-up entry (a MySignUpListResult.Data.PaperName) as a list row and chooses the
 * row's buttons from its exam way ("offline" or online), its exam status and its express-post
 * fields. It also drives two flows that start from a row. Entering an exam checks server time in
 * getNowTime, then toBeginExam logs a "join" event and opens BeginExamActivity. Uploading answers
 * runs info() → checkFile() → downloadFile() or unzipExamFile() → toView(), which decrypts the
 * paper and opens NewExamNoSlideSubmitActivity. Worker threads and OkHttp callbacks post numbered
 * messages to one Handler, which owns the progress and loading dialogs. The steps share fileName,
 * isZipDownload, cancelDownload, mDialog and the exam held by MyApplication.
 */
package com.aldetia.artplatform.ui.perform;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;
import com.aldetia.artplatform.ui.exam.PostNumberActivity;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.exam.ZipAndUploadCallback;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.result.CancelOrderResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.NowResult;
import com.aldetia.artplatform.ui.result.UserSignInfo;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.DownloadListener;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements DownloadListener so the OkHttp callback in downloadFile reports progress, failure and
 * success through this object's own methods. Implements DownloadDialogCallback because the
 * progress dialog is built with this adapter as its callback, so its cancel action reaches
 * onDownloadCancelCallback.
 */
public class PerformanceAdapter extends ArrayAdapter implements DownloadListener, DownloadDialogCallback {
    /**
     * Layout resource inflated for every row in getView.
     */
    private final int resourceId;
    private final Context context;
    private String savePath;
    private String url;
    /**
     * mDialog holds either the progress dialog from message 0 or the loading dialog from
     * getNowTime; unzipDialog holds the loading dialog shown by message 5 while a zip is
     * extracted.
     */
    private Dialog mDialog, unzipDialog;
    /**
     * Last path segment of the formal exam paper URL, for example "abc.zip" from ".../abc.zip". It
     * is written by the info() response and by the hidden tap on a row name, and it locates the
     * zip under URLUtils.SAVEPATH.
     */
    private String fileName;
    private String dir;
    private String btn;
    /**
     * Receives zipOnClick when a row's name is tapped four times.
     */
    private ZipAndUploadCallback callback;
    private String witchButton = "";
    /**
     * True while the exam zip is being fetched. It makes onResponse save straight into SAVEPATH
     * instead of SAVEPATH/dir, and it makes message 4 run the MD5 check and unzip. It is cleared
     * on success, on cancel and when message 4 starts.
     */
    private boolean isZipDownload = false;
    private int downloadCount = 0;
    /**
     * Set by getNowTime and cleared by the close, failure and cancel paths (messages 2, 3 and 7,
     * failed responses, unzip errors).
     */
    private boolean isRuning = false;
    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the adapter. Worker threads and OkHttp callbacks send codes here so dialog work
     * happens on that thread: 0 shows progress, 1 sets the percent, 2 closes both dialogs, 3
     * handles a failed download, 4 handles a finished one, 5 and 6 open and close the unzip
     * dialog, and 7 ends a cancelled run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Skips creating a second progress dialog when a retry download starts while
                    // the first is still on screen.
                    if (mDialog == null || !mDialog.isShowing())
                        mDialog = new LoadDialogUtils().createProgressDialog(context, PerformanceAdapter.this);
                    break;
                case 1:
                    // downloading percent
                    LoadDialogUtils.setProgress(mDialog, msg.arg1);
                    break;
                case 2:
                    //close dialog
                    LoadDialogUtils.closeDialog(mDialog);
                    LoadDialogUtils.closeDialog(unzipDialog);
                    isRuning = false;
                    break;
                case 3:
                    //download error
                    downloadCount = 0;
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    showDownloadFailedDialog();
                    break;
                case 4:
                    // download success
                    /**
                     * zip文件下载完成后的后续处理，使用isZipDownload控制
                     */
                    if (isZipDownload) {
                        LoadDialogUtils.closeDialog(mDialog);
                        // Cleared before the check so that only the re-download branches below set
                        // it again, and the next success returns to this block.
                        isZipDownload = false;
                        //unzip考试zip文件
                        /**
                         * 读取下载的zip文件并对比md5，一致则解压，否则重新下载
                         */
                        if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {
                            String fileMD5 = Tools.getFileMD5(new File(URLUtils.SAVEPATH + "/" + fileName));
                            System.out.println("-------md5 is " + fileMD5);
                            if (fileMD5.equalsIgnoreCase(MyApplication.getInstance().getMyExam().getFormalExamPaperMd5())) {
                                unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
                            } else {
                                isZipDownload = true;
                                downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                            }
                        } else {
                            isZipDownload = true;
                            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                        }
                    }
                    break;
                case 5:
                    // Keeps the dialog in unzipDialog so that message 2 or 6 can close it.
                    unzipDialog = LoadDialogUtils.createLoadingDialog(context, "加载题目中...");
                    break;
                case 6:
                    LoadDialogUtils.closeDialog(unzipDialog);
                    break;
                case 7:
                    // Sent when a cancelled download stops, either before starting or in the read
                    // loop.
                    isRuning = false;
                    break;
            }
        }
    };
    /**
     * Overwritten by each getView call, so it refers to the last row rendered; click listeners
     * read their row from view tags instead.
     */
    private MySignUpListResult.Data.PaperName myExam;
    /**
     * Row chosen through the upload-answers button; toView uses its paperId to derive the
     * decryption key, so it must be set before info() leads there.
     */
    private MySignUpListResult.Data.PaperName selectExam;
    AlertDialog connectDialog;
    /**
     * Server time in milliseconds from the latest getNowTime response, compared with the login
     * window.
     */
    private long nowTime;
    /**
     * Set by the progress dialog's cancel action and checked by downloadFile before it starts and
     * after each read chunk. info() clears it only after a successful response, so a cancel blocks
     * downloads until the next retry succeeds.
     */
    private boolean cancelDownload = false;

    /**
     * objects backs the ArrayAdapter; btn and callback are only stored here.
     */
    public PerformanceAdapter(Context context, int resource, List<MySignUpListResult.Data.PaperName> objects,
                              String btn, ZipAndUploadCallback callback) {
        super(context, resource, objects);
        resourceId = resource;
        this.context = context;
        this.btn = btn;
        this.callback = callback;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        myExam = (MySignUpListResult.Data.PaperName) getItem(position);
        System.out.println("-------------------myExam.getExamWay()  is " + myExam.getExamWay());
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

        // One-element arrays let the anonymous click listener change these counters. They live as
        // long as this inflated row view.
        final int[] hideCount = {0};
        final boolean[] isZiping = {false};
        TextView myExamName = (TextView) view.findViewById(R.id.exam_name_text);
        myExamName.setTag(myExam);
        // Sets the selected exam type to "performance" each time a row is bound.
        Tools.setSelectExamType(context,"performance");
        myExamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCount[0]++;
                System.out.println("-------------------hide count is " + hideCount[0]);
                // On the fourth tap the counter resets and the name's stem goes to
                // callback.zipOnClick. For example, ".../paper_12.zip" gives "paper_12". Nothing
                // here clears isZiping, so each inflated row view forwards at most one such
                // request.
                if (hideCount[0] >= 4) {
                    hideCount[0] = 0;
                    System.out.println("-------------------id  is " + ((MySignUpListResult.Data.PaperName) myExamName.getTag()).getId());
                    String url = ((MySignUpListResult.Data.PaperName) myExamName.getTag()).getFormalExamPaperUrl();
                    // Also overwrites the shared fileName field used by the download and unzip
                    // steps.
                    fileName = url.substring(url.lastIndexOf("/") + 1);
                    // Splits on a literal dot and keeps the part before the first one, so
                    // "a.b.zip" yields "a".
                    String[] modeFiles = fileName.split("\\.");
                    if (!isZiping[0]) {
                        isZiping[0] = true;
                        hideCount[0] = 0;
                        callback.zipOnClick(modeFiles[0], ((MySignUpListResult.Data.PaperName) myExamName.getTag()));
                    }
                }
            }
        });
        myExamName.setText(myExam.getPaperName());
        TextView exam_major_name = (TextView) view.findViewById(R.id.exam_major_name);
        exam_major_name.setText("参赛组");
        TextView exam_major_text = (TextView) view.findViewById(R.id.exam_major_text);
        exam_major_text.setText(myExam.getSubjectName());
        TextView exam_time_label = (TextView) view.findViewById(R.id.exam_time_label);
        exam_time_label.setText("参赛时间");
        TextView exam_time_text = (TextView) view.findViewById(R.id.exam_time_text);
        // Offline rows show the exam way instead of a time range.
        if (myExam.getExamWay().equalsIgnoreCase("offline")) {
            exam_time_label.setText("考试方式");
            exam_time_text.setText("线下考试");
        } else {
            String startTime = myExam.getExamStartDateVal();
            String endTime = myExam.getExamEndDateVal();
            // The display dates, when present, replace the real exam dates in the label.
            if (myExam.getDisplayExamStartDateVal() != null) {
                startTime = myExam.getDisplayExamStartDateVal();
            }
            if (myExam.getDisplayExamEndDateVal() != null) {
                endTime = myExam.getDisplayExamEndDateVal();
            }
            // Both values are split on their first space into date and time. When the date parts
            // match, only the end's time is appended. For example, "D 09:00:00" and "D 10:30:00"
            // show as "D 09:00:00 至" followed by "10:30:00" on the next line.
            String[] startTimes = startTime.split(" ");
            String[] endTimes = endTime.split(" ");
            if (startTimes[0].equalsIgnoreCase(endTimes[0])) {
                //if in the same day
                exam_time_text.setText(startTime + " 至\n" + endTimes[1]);
            } else {
                exam_time_text.setText(startTime + " 至\n" + endTime);
            }
        }

        TextView exam_level_name = (TextView) view.findViewById(R.id.exam_level_name);
        exam_level_name.setText("参赛项目");
        TextView exam_level_text = (TextView) view.findViewById(R.id.exam_level_text);
        exam_level_text.setText(myExam.getLevelName());
        TextView exam_type_text = (TextView) view.findViewById(R.id.exam_type_text);
        // Any way other than "online" is labelled as offline here.
        if (myExam.getExamWay().equalsIgnoreCase("online")) {
            exam_type_text.setText("线上");
        } else {
            exam_type_text.setText("线下");
        }
        ImageView info = (ImageView) view.findViewById(R.id.help_icon);
        // The help icon appears only when examType is "2" (case-insensitive); a null or any other
        // type hides it.
        if (myExam.getExamType() != null) {
            if (myExam.getExamType().equalsIgnoreCase("2")) {
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExamDialog();
                    }
                });
            } else {
                info.setVisibility(View.GONE);
            }
        } else {
            info.setVisibility(View.GONE);
        }
        TextView login_time_text = (TextView) view.findViewById(R.id.login_time_text);
        // Offline rows hide the login window. Online rows show it only when both ends are present.
        if (myExam.getExamWay().equalsIgnoreCase("offline")) {
            ((TextView) view.findViewById(R.id.login_time_label)).setVisibility(View.GONE);
            login_time_text.setVisibility(View.GONE);
        } else {
            if (myExam.getLoginStartTimeVal() != null && myExam.getLoginEndTimeVal() != null) {
                login_time_text.setText(myExam.getLoginStartTimeVal() + " 至\n" + myExam.getLoginEndTimeVal());
                login_time_text.setVisibility(View.VISIBLE);
            } else {
                login_time_text.setVisibility(View.GONE);
            }
        }
        TextView duration_text = (TextView) view.findViewById(R.id.exam_duration_text);
        TextView exam_duration_name = (TextView) view.findViewById(R.id.exam_duration_name);
        //No time limit
        if (myExam.getExamMin() != -1) {
            duration_text.setText(myExam.getExamMin() + "分钟");
        } else {
            duration_text.setText("不限时");
            duration_text.setVisibility(View.GONE);
            exam_duration_name.setVisibility(View.GONE);
        }

        TextView examBtn = (TextView) view.findViewById(R.id.exam_button);
        TextView simulateButton = (TextView) view.findViewById(R.id.simulate_button);
        System.out.println("-----------------------myExam.getExamWay() is " + myExam.getExamWay());
        //线下考试
        if (myExam.getExamWay().equalsIgnoreCase("offline")) {
            simulateButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(context, 40));
            param.addRule(RelativeLayout.BELOW, duration_text.getId());
            param.setMargins(
                    Tools.dip2px(context, 30),
                    Tools.dip2px(context, 20),
                    Tools.dip2px(context, 30),
                    Tools.dip2px(context, 20)
            );
            examBtn.setLayoutParams(param);
            long nowTime = System.currentTimeMillis();
            examBtn.setEnabled(true);
            examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListLeftButton));
            examBtn.setTextColor(context.getResources().getColor(R.color.white));
            examBtn.setText("查看考试信息");
            examBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, MainWebActivity.class);
                    intent.putExtra("hide", true);
                    String url_title = "订单";
                    intent.putExtra("title", "" + url_title);
                    String userId = Tools.getLoginUser(context).getId();
                    // Each environment value is passed through EncryptUtils.encodeToString. The
                    // secret key also has its '=' characters removed, and vt is the current time
                    // formatted to the hour.
                    url_title = "?uid=" + EncryptUtils.encodeToString(userId) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) +
                            "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=", "") +
                            "&type=" + URLUtils.APP_NAME +
                            "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                    /**
                     * 将加密后的环境参数传给H5 页面
                     */
                    intent.putExtra("url", URLUtils.PERFORMANCE_ORDER_SY +
                            url_title);
                    context.startActivity(intent);
                }
            });
        } else {
            //线上正常接口内容

            if (myExam.getExamStatus().equalsIgnoreCase("0")) {
                simulateButton.setVisibility(View.GONE);
                //未开考，但是存在 考试
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(context, 40));
                param.addRule(RelativeLayout.BELOW, duration_text.getId());
                param.setMargins(
                        Tools.dip2px(context, 30),
                        Tools.dip2px(context, 20),
                        Tools.dip2px(context, 30),
                        Tools.dip2px(context, 20)
                );
                examBtn.setLayoutParams(param);
                long nowTime = System.currentTimeMillis();
                examBtn.setTag(myExam);
                if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).isInfoButtonCanClick()) {
                    examBtn.setEnabled(true);
                    examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListLeftButton));
                    examBtn.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    examBtn.setEnabled(false);
                    examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListGrayButton));
                    examBtn.setTextColor(context.getResources().getColor(R.color.black));
                }
                examBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A blank head URL is replaced by the photo bitmap held by MyApplication
                        // before the row is saved as JSON. Rows with both login-window ends go
                        // through the server-time check in getNowTime; other rows enter the exam
                        // directly.
                        MySignUpListResult.Data.PaperName paperName = (MySignUpListResult.Data.PaperName) examBtn.getTag();
                        if (paperName.getHeadUrl() == null || paperName.getHeadUrl().trim().equalsIgnoreCase("")
                                || paperName.getHeadUrl().trim().isEmpty()) {
                            paperName.setHeadBitmap(MyApplication.getInstance().getUSB_USER_PHOTO_BITMAP());
                        }
                        String json = new Gson().toJson(paperName);
                        Tools.persistentObject(context, json);
                        if (paperName.getLoginStartTimeVal() != null &&
                                paperName.getLoginEndTimeVal() != null) {
                            getNowTime();
                        } else {
                            toBeginExam();
                        }
                    }
                });
            } else {
                //考试已结束
            /**
             * 1、查看是否考试后有 解卷上传
             * 2、是否上传了快递单号
             */
                examBtn.setTag(myExam);
                // Tools.selectWithExamId is queried with the paperId and the sign-up id; a
                // non-empty result turns on the upload-answers button.
                ArrayList list = Tools.selectWithExamId(context, "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getPaperId(), "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getId());
                if (list.size() > 0) {
                    //开始上传答卷
                    simulateButton.setVisibility(View.VISIBLE);
                    simulateButton.setTag(myExam);
                    simulateButton.setText("上传答卷");
                    simulateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //已经下载了文件，直接显示 上传答卷按钮
                            ArrayList list = Tools.selectWithExamId(context, "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getPaperId(), "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getId());
                            System.out.println("==============list size is " + list.size());
                            if (list.size() > 0) {
                                // selectExam and the persisted JSON must be in place before
                                // info(), since toView later reads selectExam.getPaperId().
                                selectExam = (MySignUpListResult.Data.PaperName) examBtn.getTag();
                                String jsonString = new Gson().toJson(((MySignUpListResult.Data.PaperName) examBtn.getTag()));
                                System.out.println("-----jsonString is " + jsonString);
                                Tools.persistentObject(context, jsonString);
                                //获取试卷信息
                                info();
                            }
                        }
                    });

                    // With paperPost "1" the express-number button sits to the right of the upload
                    // button with no left margin. A non-empty candidateExpressNo selects the
                    // finished text and background.
                    if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).getPaperPost().equalsIgnoreCase("1")) {
                        if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo() != null
                                && !((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo().equalsIgnoreCase("")
                                && !((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo().isEmpty()) {

                            examBtn.setText("已上传快递单号");
                            examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListCandidateExpressFinish));
                        } else {
                            examBtn.setText("上传快递单号");
                            examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListCandidateExpressUnfinish));
                        }
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(context, 40));
                        param.addRule(RelativeLayout.BELOW, duration_text.getId());
                        param.addRule(RelativeLayout.RIGHT_OF, simulateButton.getId());
                        param.setMargins(
                                Tools.dip2px(context, 0),
                                Tools.dip2px(context, 20),
                                Tools.dip2px(context, 30),
                                Tools.dip2px(context, 20)
                        );
                        examBtn.setLayoutParams(param);
                        examBtn.setTag(myExam);
                        examBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //上传快递单号
                                Intent intent = new Intent(context, PostNumberActivity.class);
                                System.out.println("myExam.getId() is " + examBtn.getTag());
                                intent.putExtra("candidateExpressNo", ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo());
                                intent.putExtra("userSignId", ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getId() + "");
                                context.startActivity(intent);
                                System.out.println("点击了 上传快递单号 按钮");
                            }
                        });
                    } else {
                        // Without a post requirement the express button is hidden and the upload
                        // button takes the full width with 30dp side margins.
                        examBtn.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(context, 40));
                        param.addRule(RelativeLayout.BELOW, duration_text.getId());
                        param.setMargins(
                                Tools.dip2px(context, 30),
                                Tools.dip2px(context, 20),
                                Tools.dip2px(context, 30),
                                Tools.dip2px(context, 20)
                        );
                        simulateButton.setLayoutParams(param);
                    }
                } else {
                    // No local records: the button is labelled expired, and the branches below may
                    // relabel or hide it.
                    examBtn.setText("展演已过期");

                    examBtn.setTag(myExam);
                    System.out.println("---------list < 0 " + myExam.getPaperPost());
                    if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).getPaperPost().equalsIgnoreCase("1")) {
                        // Concatenating with "" turns a null date into the text "null". Any other
                        // value means the candidate logged in at least once, which makes the
                        // express-number button usable.
                        String firstLoginTime = "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getFirstLoginDateVal();
                        System.out.println("---------firstLoginDate is " + firstLoginTime);
                        if (!firstLoginTime.equalsIgnoreCase("null")) {
                            simulateButton.setVisibility(View.GONE);
                            if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo() != null
                                    && !((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo().equalsIgnoreCase("")
                                    && !((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo().isEmpty()) {
                                //如果存在快递单号，显示完成
                                examBtn.setText("已上传快递单号");
                                examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListCandidateExpressFinish));
                            } else {
                                examBtn.setText("上传快递单号");
                                examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListCandidateExpressUnfinish));
                            }
                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(context, 40));
                            param.addRule(RelativeLayout.BELOW, duration_text.getId());
                            param.addRule(RelativeLayout.RIGHT_OF, simulateButton.getId());
                            param.setMargins(
                                    Tools.dip2px(context, 30),
                                    Tools.dip2px(context, 20),
                                    Tools.dip2px(context, 30),
                                    Tools.dip2px(context, 20)
                            );
                            examBtn.setLayoutParams(param);

                            examBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //上传快递单号
                                    Intent intent = new Intent(context, PostNumberActivity.class);
                                    System.out.println("myExam.getId() is " + examBtn.getTag());
                                    intent.putExtra("candidateExpressNo", ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo());
                                    intent.putExtra("userSignId", ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getId() + "");
                                    context.startActivity(intent);
                                    System.out.println("点击了 上传快递单号 按钮");
                                }
                            });
                        } else {
                            // Never logged in: the button keeps its expired label and gets a
                            // listener that does nothing.
                            simulateButton.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(context, 40));
                            param.addRule(RelativeLayout.BELOW, duration_text.getId());
                            param.addRule(RelativeLayout.RIGHT_OF, simulateButton.getId());
                            param.setMargins(
                                    Tools.dip2px(context, 30),
                                    Tools.dip2px(context, 20),
                                    Tools.dip2px(context, 30),
                                    Tools.dip2px(context, 20)
                            );
                            examBtn.setLayoutParams(param);
                            examBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                        }
                    } else {
                        // Without a post requirement, appShareShow "0" hides the button, and
                        // examStatus 1 relabels it as view-and-share. A click saves the row as
                        // JSON and opens PerformanceShareActivity.
                        simulateButton.setVisibility(View.GONE);
                        if (Integer.parseInt(myExam.getAppShareShow()) == 0) {
                            examBtn.setVisibility(View.GONE);
                        }
                        if (Integer.parseInt(myExam.getExamStatus()) == 1) {
                            //考试已结束
                            examBtn.setText("查看与分享");
                        }
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(context, 40));
                        param.addRule(RelativeLayout.BELOW, duration_text.getId());
                        param.addRule(RelativeLayout.RIGHT_OF, simulateButton.getId());
                        param.setMargins(
                                Tools.dip2px(context, 30),
                                Tools.dip2px(context, 20),
                                Tools.dip2px(context, 30),
                                Tools.dip2px(context, 20)
                        );
                        examBtn.setLayoutParams(param);
                        examBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //点击进入 查看与分享页面

                                String jsonString = new Gson().toJson(((MySignUpListResult.Data.PaperName) examBtn.getTag()));
                                System.out.println("--------------------jsonString is " + jsonString);
                                Tools.persistentObject(context, jsonString);
                                Intent intent = new Intent(context, PerformanceShareActivity.class);
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            }
        }

        // Online rows map status 0, 1 and 2 to standby, finished and expired labels. Other values
        // leave the inflated label unchanged.
        TextView status_text = (TextView) view.findViewById(R.id.exam_status_text);
        if (!myExam.getExamWay().equalsIgnoreCase("offline")) {
            if (Integer.parseInt(myExam.getExamStatus()) == 0) {
                status_text.setText("准备考试");
                status_text.setBackground(Tools.getThemeDrawable(context, R.attr.examListStandbyLabel));
            } else if (Integer.parseInt(myExam.getExamStatus()) == 1) {
                status_text.setText("已完成");
                status_text.setBackground(Tools.getThemeDrawable(context, R.attr.examListFinishLabel));
            } else if (Integer.parseInt(myExam.getExamStatus()) == 2) {
                status_text.setText("考试已过期");
                status_text.setBackground(Tools.getThemeDrawable(context, R.attr.examListExpireLabel));
            }
        } else {
            //线下考试不显示考试状态
            status_text.setVisibility(View.GONE);
        }


        return view;
    }


    /**
     * Called from the OkHttp callback thread, so the percent goes through the handler (code 1) to
     * update the dialog.
     */
    @Override
    public void onDownloading(int i) {
        Message message = new Message();
        message.what = 1;
        message.arg1 = i;
        handler.sendMessage(message);
    }

    @Override
    public void onDownloadFailed() {
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
        isRuning = false;
    }

    @Override
    public void onDownloadSuccess() {
        Message message = new Message();
        message.what = 4;
        handler.sendMessage(message);
        Log.i("DOWNLOAD", "download success");
    }

    /**
     * Runs on the caller's thread: the unzip worker thread, or the thread of the Retrofit callback
     * when checkFile finds everything already extracted. The helper thread closes mDialog, then
     * quits its Looper before loop(), so loop() returns at once and the thread ends. The method
     * then decrypts dir/content.json, attaches the ExamModel to MyApplication's exam, saves it and
     * opens the submit activity.
     */
    public void toView(String path, String dir) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (mDialog != null) {
                    LoadDialogUtils.closeDialog(mDialog);
                }
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
        String result = Tools.ReadTxtFile(path + "/" + dir + "/content.json");
        // The AES key is the first 16 characters of the MD5 of URLUtils.PaperSecret joined with
        // the selected paper's id, so selectExam must be non-null here.
        String aesKey = EncryptUtils.md5(URLUtils.PaperSecret + selectExam.getPaperId()).substring(0, 16);
        result = EncryptUtils.decrypt(aesKey, result);

        ExamModel exam = new Gson().fromJson(result, ExamModel.class);
        Tools.getPersistentObject();
        // Attaches the parsed paper to the application's current exam, which is then saved again
        // as JSON for the next activity.
        MyApplication.getInstance().getMyExam().setExamModel(exam);
        String jsonString = new Gson().toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(context, jsonString);
        Intent intent = new Intent(context, NewExamNoSlideSubmitActivity.class);
        context.startActivity(intent);
    }

    /**
     * Fetches the current formal paper URL and its MD5 for the sign-up held by MyApplication, then
     * hands over to checkFile. It is also the retry entry point from the download-failed dialog.
     */
    public void info() {
        Tools.getPersistentObject();
        String time = System.currentTimeMillis() + "";
        // A per-request key: the first 16 characters of the MD5 of the login token joined with the
        // millisecond timestamp. The same time string also goes into the request headers and
        // Tools.getSignature, and the converter factory uses the same key to read the reply.
        String key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0, 16);
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build()
                .create(PostRequest_Interface.class);
        Map<String, Object> param = new HashMap<>();
        param.put("uid", Tools.getLoginUser(context).getId());
        param.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        param.put("paperId", MyApplication.getInstance().getMyExam().getPaperId() + "");
        String json = new Gson().toJson(param);
        // The JSON parameters are encrypted with the per-request key by Tools.JsonToAesParams
        // before being sent as the body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, key));
        Call<UserSignInfo> call = request.userSignInfo(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME,
                URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time,
                Tools.getSignature(context, time), body);
        call.enqueue(new retrofit2.Callback<UserSignInfo>() {
            @Override
            public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                if (response.body() == null) {
                    return;
                }
                // Code "0" means success. The new URL and MD5 replace the stored ones, and
                // fileName and dir are derived from the URL: ".../abc.zip" gives "abc.zip" and
                // "abc". cancelDownload is cleared so that a download cancelled earlier can start
                // again.
                if (Integer.parseInt(response.body().getCode()) == 0) {
                    LoadDialogUtils.closeDialog(mDialog);
                    System.out.println("--------response.body().getData().getZipUrl() is " + response.body().getData().getFormalExamPaperUrl());
                    MyApplication.getInstance().getMyExam().setFormalExamPaperUrl(response.body().getData().getFormalExamPaperUrl());
                    MyApplication.getInstance().getMyExam().setFormalExamPaperMd5(response.body().getData().getFormalExamPaperMd5());
                    String url = response.body().getData().getFormalExamPaperUrl();
                    fileName = url.substring(url.lastIndexOf("/") + 1);
                    String[] modeFiles = fileName.split("\\.");
                    MyApplication.getInstance().getMyExam().setDir(modeFiles[0]);
                    String jsonString = new Gson().toJson(MyApplication.getInstance().getMyExam());
                    Tools.persistentObject(context, jsonString);
                    cancelDownload = false;
                    checkFile();
                } else {
                    // Any other code shows the server message, closes the dialog and clears the
                    // busy flag.
                    System.out.println("-------------------onerror");
                    Tools.resultErrorMessage(response, context);
                    LoadDialogUtils.closeDialog(mDialog);
                    isRuning = false;
                }
            }

            @Override
            public void onFailure(Call<UserSignInfo> call, Throwable t) {
                System.out.println("------------info-------onFailure");
                LoadDialogUtils.closeDialog(mDialog);
                isRuning = false;
                Tools.connectFailure(context);
            }
        });

    }

    /**
     * Checks three steps in order. If the zip is missing under SAVEPATH, it is downloaded and
     * verified. If the zip exists but its extraction dir or that dir's content.json is missing, it
     * is extracted again. If all are present, the paper is loaded straight away. A zip already on
     * disk is not MD5-checked on this path.
     */
    public void checkFile() {
        if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {
            isZipDownload = true;
            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
        } else {
            if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir())) {
                unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
            } else {
                if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content.json")) {
                    unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
                } else {
                    //action exam activity
                    checkExamNotDownload(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());
                }
            }
        }
    }

    /**
     * 解压接口
     */
    public void unzipExamFile(final String path, final String zipName, final String dir) {
        Message message = new Message();
        message.what = 5;
        handler.sendMessage(message);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Tools.unzipFile(path + "/" + zipName, path + "/" + dir);
                    Message message1 = new Message();
                    message1.what = 6;
                    handler.sendMessage(message1);
                    checkExamNotDownload(path, dir);
                } catch (IOException io) {
                    System.out.println("题目加载失败,请重试 e " + io);
                    Message message2 = new Message();
                    message2.what = 6;
                    isRuning = false;
                    handler.sendMessage(message2);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDownloadFailedDialog();
                        }
                    });
                } finally {
                    // Sends code 6 on every exit from the worker, including after an exception.
                    Message message2 = new Message();
                    message2.what = 6;
                    handler.sendMessage(message2);
                }
            }
        }).start();
    }

    /**
     * ALREADY have needed file
     *
     * @param dir
     */
    public void checkExamNotDownload(String path, String dir) {
        //根据content.json，加载题目数据
        toView(path, dir);
    }

    /**
     * 下载文件,并储存到本地
     *
     * @param url
     */

    public void downloadFile(final String url) {
        if (cancelDownload) {
            Message message = new Message();
            message.what = 7;
            handler.sendMessage(message);
            return;
        }
        // The thread prepares a Looper, sends code 0 to show the progress dialog, enqueues the
        // OkHttp call and then quits its Looper, so loop() returns and the thread ends. The
        // transfer itself runs on OkHttp's own threads.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
                long startTime = System.currentTimeMillis();
                Log.i("DOWNLOAD", "startTime=" + startTime);
                Request request = new Request.Builder().url(url).build();
                okhttp3.Call call = new OkHttpClient().newCall(request);
                // Callbacks run on an OkHttp thread, so every UI change goes through handler
                // messages.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // A network failure first closes both dialogs (code 2), then
                        // onDownloadFailed sends code 3 for the retry dialog.
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                        e.printStackTrace();
                        Log.i("DOWNLOAD", "download failed");
                        onDownloadFailed();

                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        //接收完服务器的文件后，处理并保存到文件系统中
                        /***
                         * zip文件直接放在SAVEPATH目录中
                         */
                        byte[] buf = new byte[2048];
                        int len = 0;
                        String savePath = URLUtils.SAVEPATH;
                        // The zip is saved directly in SAVEPATH, under the last URL segment, which
                        // is the same name that info() stores in fileName. Other downloads go into
                        // SAVEPATH/dir.
                        if (!isZipDownload) {
                            savePath = savePath + "/" + MyApplication.getInstance().getMyExam().getDir();
                        }
                        System.out.println("savePath is " + savePath);
                        InputStream is = null;
                        FileOutputStream fos = null;

                        try {
                            // A non-2xx status is turned into an IOException so that it takes the
                            // same failure path as a broken stream.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            is = response.body().byteStream();
                            long total = response.body().contentLength();
                            File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                // Checked after each chunk. A cancel aborts the call, deletes the
                                // partial file and sends code 7 so the next run starts clean.
                                if (cancelDownload) {
                                    call.cancel();
                                    isZipDownload = false;
                                    fos.close();
                                    file.delete();
                                    handler.sendEmptyMessage(7);
                                    return;
                                }
                                fos.write(buf, 0, len);
                                sum += len;
                                // contentLength is -1 when the size is unknown, and then no
                                // progress is reported. For example, 512000 of 1024000 bytes gives
                                // 0.5 × 100 = 50.
                                if (total > 0) {
                                    int progress = (int) (sum * 1.0f / total * 100);
                                    //更新进度条
                                    onDownloading(progress);
                                }
                            }
                            // Success is reported only after the whole body is written and
                            // flushed, so the MD5 check under code 4 sees the complete file.
                            fos.flush();
                            onDownloadSuccess();
                        } catch (Exception e) {
                            System.out.println("初始化失败请重试 e " + e);
                            Message message = new Message();
                            message.what = 2;
                            handler.sendMessage(message);
                            e.printStackTrace();
                            onDownloadFailed();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

        });
        thread.start();

        System.out.println("-------thread is " + thread.isAlive());
    }

    /**
     * A non-cancelable dialog whose only button dismisses it and calls info(), which fetches the
     * URL and MD5 again and clears cancelDownload.
     */
    private void showDownloadFailedDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.one_btn_dialog_layout, null, false);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(view);
        final AlertDialog dialog = alert.create();
        dialog.setCancelable(false);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_image);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.download_failed_dialog_img));
        TextView title_text = (TextView) view.findViewById(R.id.alert_Title_text);
        title_text.setText("展演资源下载失败，请重试");
        TextView btn = (TextView) view.findViewById(R.id.btn_agree_high_opion);
        btn.setText("重试");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                info();
            }
        });
        dialog.show();
        // The dialog takes six sevenths of the screen width using integer division. For example,
        // 1080px gives 1080 / 7 = 154, then × 6 = 924px. The height -2 is WRAP_CONTENT.
        int width = context.getResources().getDisplayMetrics().widthPixels / 7 * 6;
        dialog.getWindow().setLayout(width, -2);
    }

    @Override
    public void onDownloadCancelCallback() {
        // download cancel
        if (mDialog != null) {
            mDialog.dismiss();
        }
        cancelDownload = true;
    }

    /**
     * get now time
     */
    public void getNowTime() {
        mDialog = LoadDialogUtils.createLoadingDialog(context, "");
        mDialog.setCancelable(false);
        Tools.getPersistentObject();
        WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now", null, -1);
        isRuning = true;
        String time = System.currentTimeMillis() + "";
        String key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0, 16);
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build()
                .create(PostRequest_Interface.class);
        Map<String, Object> param = new HashMap<>();
        param.put("uid", Tools.getLoginUser(context).getId());
        String json = new Gson().toJson(param);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, key));
        Call<NowResult> call = request.now(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME,
                URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time,
                Tools.getSignature(context, time), body);
        call.enqueue(new retrofit2.Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                // A null body counts as a failure: the dialog closes, the busy flag clears and a
                // toast is shown.
                if (response.body() == null) {
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    Tools.showToast(context, "获取时间错误");
                    WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now error", null, -1);
                } else {
                    System.out.println("----------MyExamAdapter /api/app/date/now");
                    LoadDialogUtils.closeDialog(mDialog);
                    WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now " + response.body().getData().getSysTime(), null, -1);
                    // The server time is compared directly with DateTools.stringToLong results for
                    // the login window in "yyyy-MM-dd HH:mm:ss" form, so both must use the same
                    // unit.
                    nowTime = Long.parseLong(response.body().getData().getSysTime());
                    long loginStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                    long endStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                    System.out.println("---------------------- loginStartTime is " + loginStartTime);
                    System.out.println("---------------------- endStartTime is " + endStartTime);
                    // 在登录时间内，或已经首次登录过，可进入
                    if (nowTime >= loginStartTime &&
                            nowTime <= endStartTime || !(MyApplication.getInstance().getMyExam().getFirstLoginDateVal() + "").equalsIgnoreCase("null")) {
                        toBeginExam();

                    } else {
                        //当前考试不可进入，请查看考试时间
                        isRuning = false;
                        Tools.showToast(context, "当前展演不可进入，请查看展演时间");
                        WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now " + "当前展演不可进入，请查看展演时间"
                                + " " + response.body().getData().getSysTime(), null, -1);
                    }
                }
            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now onFailure " + t, null, -1);
                Tools.connectFailure(context);
                isRuning = false;
                LoadDialogUtils.closeDialog(mDialog);
            }
        });
    }

    /**
     * Starts the event request and opens BeginExamActivity at once, without waiting for the
     * request's result.
     */
    public void toBeginExam() {
        eventAdd();
        Intent intent = new Intent(context, BeginExamActivity.class);
        context.startActivity(intent);
    }

    /**
     * Records a "join" operation for the current exam's paper and sign-up. The question-level
     * fields are left as empty strings, and the device brand, model and SDK level are included.
     */
    public void eventAdd() {
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/event/add", null, -1);
        String time = System.currentTimeMillis() + "";
        String key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0, 16);
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build()
                .create(PostRequest_Interface.class);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", Tools.getLoginUser(context).getId());
        params.put("appOpDate", System.currentTimeMillis());
        params.put("clientName", "ArtPlatform_andorid");
        params.put("clientSys", "android");
        // Build.VERSION.SDK is a string, so it is parsed into an Integer for the payload.
        params.put("clientSysVer", Integer.valueOf(Build.VERSION.SDK));
        params.put("clientVer", Tools.getVersionName(context));
        params.put("deviceName", Build.BRAND + " " + Build.MODEL);
        params.put("opCode", "join");
        params.put("opJsonVal", "");
        params.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());
        params.put("paperQuestionId", "");
        params.put("questionId", "");
        params.put("questionVer", "");
        params.put("userPaperUuid", "");
        params.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        String json = new Gson().toJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, key));
        Call<CancelOrderResult> call = request.add(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME,
                URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time,
                Tools.getSignature(context, time), body);
        // The outcome is only reported through WebSocketService and does not affect navigation.
        call.enqueue(new retrofit2.Callback<CancelOrderResult>() {
            @Override
            public void onResponse(Call<CancelOrderResult> call, Response<CancelOrderResult> response) {
                WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/event/add success ", null, -1);
            }

            @Override
            public void onFailure(Call<CancelOrderResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/event/add onFailure " + t, null, -1);
            }
        });
    }

    /**
     * 模拟展演  须知
     */
    private void showExamDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.one_btn_dialog_layout, null, false);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(view);
        final AlertDialog dialog = alert.create();
        dialog.setCancelable(true);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_image);
        imageView.setVisibility(View.GONE);
        TextView title_text = (TextView) view.findViewById(R.id.alert_Title_text);
        title_text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        title_text.setText("什么是模拟展演？\n\n模拟展演是为了让考生熟悉展演流程而存在，不计算成绩，可多次提交");
        TextView btn = (TextView) view.findViewById(R.id.btn_agree_high_opion);
        btn.setText("我已知晓");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        int width = context.getResources().getDisplayMetrics().widthPixels / 7 * 6;
        dialog.getWindow().setLayout(width, -2);
    }
}
