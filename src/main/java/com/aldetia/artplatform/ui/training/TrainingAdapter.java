/*
 * Binds each registered training paper to a list row. The row shows the paper's subject, times,
 * duration and status, and the code chooses which action buttons appear and runs the actions they
 * start. Starting an exam saves the row's item as JSON, checks the server clock against the login
 * window when one exists, logs a join event and opens the begin-exam screen. Uploading answers
 * first asks the server for the paper archive's URL and MD5, then downloads the archive on an
 * OkHttp thread, verifies it and unzips it into a folder named after it, and finally decrypts
 * content.json into questions and opens the submit screen. Download threads report through a
 * Handler that owns the progress and loading dialogs, while fileName, mDialog, isZipDownload,
 * cancelDownload and selectExam carry state between these asynchronous steps.
 */
package com.aldetia.artplatform.ui.training;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.PostNumberActivity;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.exam.ZipAndUploadCallback;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.perform.PerformanceShareActivity;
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
 * Implements DownloadListener so the download code can report progress, failure and success.
 * Implements DownloadDialogCallback so the progress dialog, which is created with this adapter as
 * its callback, can stop further downloads.
 */
public class TrainingAdapter extends ArrayAdapter implements DownloadListener, DownloadDialogCallback {
    private final int resourceId;
    /**
     * myExam is overwritten by every getView call, so click handlers read their own row's item
     * from a view tag rather than from this field. selectExam is set only when an upload button is
     * clicked, and later supplies the paper id for the decryption key in toView.
     */
    private MySignUpListResult.Data.PaperName myExam,selectExam;
    private final Context context;
    private String witchButton="";
    /**
     * True while the expected download is the paper archive. It picks the save folder in
     * downloadFile and gates the success handling in the handler's message 4.
     */
    private boolean isZipDownload = false;
    /**
     * fileName holds the archive's last URL segment. It is set by the hidden title-tap handler and
     * by info, and is reused by checkFile, the message-4 check and unzipExamFile.
     */
    private String savePath,url,fileName,dir,btn;
    private int downloadCount = 0;
    /**
     * Shared by the loading dialog of getNowTime and the download progress dialog; later
     * closeDialog calls act on whichever of the two was assigned last.
     */
    private Dialog mDialog;// 加载框
    AlertDialog connectDialog;
    private Dialog unzipDialog;//加载题目框
    private ZipAndUploadCallback callback;
    /**
     * Set to true when getNowTime starts, and cleared on the failure, cancel and dialog-close
     * paths below.
     */
    private boolean isRuning = false;
    /**
     * Server time in milliseconds from the last getNowTime response, compared against the exam's
     * login window.
     */
    private long nowTime;

    /**
     * callback receives the archive request raised by four taps on a row title; textViewResourceId
     * is the layout inflated for every row.
     */
    public TrainingAdapter(Context context, int textViewResourceId, List<MySignUpListResult.Data.PaperName> objects,String btn,ZipAndUploadCallback callback) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context = context;
        this.btn = btn;
        this.callback = callback;
    }

    @SuppressLint({"SetTextI18n", "RestrictedApi"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept in the shared field for the rest of this call, while the listeners created below
        // reach their item through view tags so that later rows do not change what they act on.
        myExam = (MySignUpListResult.Data.PaperName) getItem(position);
        System.out.println("-------------------myExam.getExamWay()  is "+myExam.getExamWay());
        @SuppressLint("ViewHolder")
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        // One-element arrays let the anonymous listener change values that Java requires to be
        // effectively final: id counts title taps, and isZiping stops a second archive request
        // from this row.
        int[] id = {0};
        boolean[] isZiping = {false};

        @SuppressLint({"MissingInflatedId", "LocalSuppress"})TextView examNameText = view.findViewById(R.id.exam_name_text);
        examNameText.setTag(myExam);
        // Marks the selected exam type as training each time a row is bound.
        Tools.setSelectExamType(context, "training");
        examNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every fourth tap on the title resets the count and, at most once per row view,
                // hands the archive's base name and the item to callback. For a URL ending in
                // paper.v2.zip, fileName becomes paper.v2.zip and fileNames[0] becomes paper.
                id[0]++;
                System.out.println("-------------------hide count is "+id[0]);
                if (id[0] >= 4){
                    id[0] = 0;
                    System.out.println("-------------------id  is "+((MySignUpListResult.Data.PaperName) examNameText.getTag()).getId());
                    String examPaperUrl = ((MySignUpListResult.Data.PaperName) examNameText.getTag()).getFormalExamPaperUrl();
                    fileName = examPaperUrl.substring(examPaperUrl.lastIndexOf("/") + 1);
                    String[] fileNames = fileName.split("\\.");
                    if (!isZiping[0]){
                        isZiping[0] = true;
                        id[0] = 0;
                        callback.zipOnClick(fileNames[0],(MySignUpListResult.Data.PaperName) examNameText.getTag());
                    }
                }
            }
        });
        examNameText.setText(myExam.getPaperName());
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView majorNameText = view.findViewById(R.id.exam_major_name);
        majorNameText.setText("考核组");
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView majorNameContent = view.findViewById(R.id.exam_major_text);
        majorNameContent.setText(myExam.getSubjectName());

        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView timeNameText = view.findViewById(R.id.exam_time_label);
        timeNameText.setText("考核时间");
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView timeText = view.findViewById(R.id.exam_time_text);
        // Online rows show the exam window, and the display values replace the real start and end
        // when present. Both strings need a space between date and time, since endtime[1] is read
        // below.
        if (!myExam.getExamWay().equalsIgnoreCase("offline")){
            String startDate = myExam.getExamStartDateVal();
            String endDate = myExam.getExamEndDateVal();

            if (myExam.getDisplayExamStartDateVal() != null){
                startDate = myExam.getDisplayExamStartDateVal();
            }

            if (myExam.getDisplayExamEndDateVal() != null){
                endDate = myExam.getDisplayExamEndDateVal();
            }
            String[] startteime = startDate.split(" ");
            String[] endtime = endDate.split(" ");
            // When start and end fall on the same day, only the end's time part is appended. For
            // example, start D 09:00:00 and end D 11:00:00 show D 09:00:00 至 with 11:00:00 on the
            // next line; different days show the full end.
            if (startteime[0].equalsIgnoreCase(endtime[0])){
                timeText.setText(startDate + " 至\n" + endtime[1]);
            }else {
                timeText.setText(startDate + " 至\n" + endDate);
            }
        }else {
            // Offline rows reuse the time label for the exam mode instead of a time range.
            TextView typeNameText = view.findViewById(R.id.exam_time_label);
            typeNameText.setText("考试方式");
            timeText.setText("线下考试");
        }


        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView levelNameText = view.findViewById(R.id.exam_level_name);
        levelNameText.setText("考核科目");
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView levelContentText = view.findViewById(R.id.exam_level_text);
        levelContentText.setText(myExam.getLevelName());

        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView typeNameText = view.findViewById(R.id.exam_type_name);
        typeNameText.setText("考核方式");
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView typeText = view.findViewById(R.id.exam_type_text);
        // Any value other than online, compared case-insensitively, is shown as offline.
        if (myExam.getExamWay().equalsIgnoreCase("online")){
            typeText.setText("线上");
        }else {
            typeText.setText("线下");
        }

        //考核类型
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) ImageView helpImage = view.findViewById(R.id.help_icon);
        System.out.println("------------------myExam.getExamType() is "+myExam.getExamType());
        // Only exam type 2, a mock exam, shows the help icon, which opens the explanation dialog;
        // a null type hides the icon like any other type.
        if (myExam.getExamType() != null){
            if (myExam.getExamType().equalsIgnoreCase("2")){//模拟考试
                helpImage.setVisibility(View.VISIBLE);
                helpImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExamDialog();
                    }
                });
            }else {
                helpImage.setVisibility(View.GONE);
            }
        }else {
            helpImage.setVisibility(View.GONE);
        }


        //登录时间
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView loginTimeText = view.findViewById(R.id.login_time_text);
        // The login window row appears only for exams that are not offline and have both bounds
        // set. The same pair of bounds later decides whether a start click checks the server time.
        if (!myExam.getExamWay().equalsIgnoreCase("offline")){
            if (myExam.getLoginStartTimeVal() != null && myExam.getLoginEndTimeVal() != null){
                loginTimeText.setText(myExam.getLoginStartTimeVal() + " 至\n" + myExam.getLoginEndTimeVal());
                loginTimeText.setVisibility(View.VISIBLE);
            }else {
                loginTimeText.setVisibility(View.GONE);
            }
        }else {
            @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView loginTimeLabel = view.findViewById(R.id.login_time_label);
            loginTimeLabel.setVisibility(View.GONE);
            loginTimeText.setVisibility(View.GONE);
        }



        //考核时长
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView durationText = view.findViewById(R.id.exam_duration_text);
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView durationName = view.findViewById(R.id.exam_duration_name);
        // -1 marks an untimed exam, and both the duration label and its value are hidden for it.
        if (myExam.getExamMin() != -1){
            durationText.setText(myExam.getExamMin() + "分钟");
        }else {
            durationText.setText("不限时");
            durationText.setVisibility(View.GONE);
            durationName.setVisibility(View.GONE);
        }

        @SuppressLint({"MissingInflatedId", "LocalSuppress"})  TextView button = view.findViewById(R.id.exam_button);
        @SuppressLint({"MissingInflatedId", "LocalSuppress"})  TextView simulateButton = view.findViewById(R.id.simulate_button);
        System.out.println("-----------------------myExam.getExamWay() is "+myExam.getExamWay());
        // The button layout depends on mode and status. Offline rows get a single info button and
        // status-0 rows a single start button. Other rows get an optional upload button on the
        // left, with an express-number, share or inert button beside it.
        if (!myExam.getExamWay().equalsIgnoreCase("offline")){
            // Status 0 is the ready state: the upload button is hidden and the start button spans
            // the row below the duration text, with 30dp side margins and 20dp vertical margins
            // converted by Tools.dip2px.
            if (myExam.getExamStatus().equalsIgnoreCase("0")) {//准备考试
                simulateButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context,40));
                layoutParams.addRule(RelativeLayout.BELOW,durationText.getId());
                layoutParams.setMargins(Tools.dip2px(context,30),Tools.dip2px(context,20),Tools.dip2px(context,30),Tools.dip2px(context,20));
                button.setLayoutParams(layoutParams);

                long nowTime = System.currentTimeMillis();
                button.setTag(myExam);
                // isInfoButtonCanClick decides between an enabled start button with the normal
                // white-text theme and a disabled grey one.
                if (!((MySignUpListResult.Data.PaperName) button.getTag()).isInfoButtonCanClick()){
                    button.setEnabled(false);
                    button.setBackground(Tools.getThemeDrawable(context,R.attr.examListGrayButton));
                    button.setTextColor(context.getResources().getColor(R.color.black));
                }else {
                    button.setEnabled(true);
                    button.setBackground(Tools.getThemeDrawable(context,R.attr.examListLeftButton));
                    button.setTextColor(context.getResources().getColor(R.color.white));
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MySignUpListResult.Data.PaperName tag = (MySignUpListResult.Data.PaperName) button.getTag();
                        // Without a head photo URL, the bitmap from
                        // MyApplication.getUSB_USER_PHOTO_BITMAP is attached, so it is included in
                        // the JSON saved just below.
                        if (tag.getHeadUrl() == null || tag.getHeadUrl().trim().equalsIgnoreCase("") || tag.getHeadUrl().trim().isEmpty()){
                            tag.setHeadBitmap(MyApplication.getInstance().getUSB_USER_PHOTO_BITMAP());
                        }
                        // The whole item is saved through Tools.persistentObject before any
                        // network call. getNowTime and eventAdd then work from the exam in
                        // MyApplication after Tools.getPersistentObject, not from this row.
                        String jsonString = new Gson().toJson((MySignUpListResult.Data.PaperName) button.getTag());
                        Tools.persistentObject(context,jsonString);
                        // With a login window, the server clock is checked first; without one, the
                        // exam opens directly.
                        if (tag.getLoginStartTimeVal() != null && tag.getLoginEndTimeVal() != null){
                            getNowTime();
                        }else {
                            toBeginExam();
                        }

                    }
                });
            }else {
                // Other statuses look up locally stored answers by paper id and sign-up id; a
                // non-empty result shows the upload button.
                button.setTag(myExam);
                //上传试卷
                ArrayList list = Tools.selectWithExamId(context,""+((MySignUpListResult.Data.PaperName) button.getTag()).getPaperId(),""+((MySignUpListResult.Data.PaperName) button.getTag()).getId());
                if (list.size() > 0){
                    simulateButton.setVisibility(View.VISIBLE);
                    simulateButton.setTag(myExam);
                    simulateButton.setText("上传答卷");
                    simulateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The lookup is repeated at click time, so the upload starts only if
                            // stored answers still exist then. selectExam is set here and supplies
                            // toView's decryption key.
                            ArrayList list = Tools.selectWithExamId(context,""+((MySignUpListResult.Data.PaperName) button.getTag()).getPaperId(),""+((MySignUpListResult.Data.PaperName) button.getTag()).getId());
                            System.out.println("==============list size is "+list.size());
                            if (list.size() > 0){
                                selectExam = (MySignUpListResult.Data.PaperName) button.getTag();
                                String jsonString = new Gson().toJson((MySignUpListResult.Data.PaperName) button.getTag());
                                System.out.println("-----jsonString is "+jsonString);
                                Tools.persistentObject(context,jsonString);
                                // info starts the upload chain: fetch the paper URL and MD5, then
                                // run checkFile, the download, the unzip and toView.
                                info();
                            }
                        }
                    });

                        // A paperPost value of 1 gives the main button to the express number, and
                        // its text and drawable show whether a number was already entered. Any
                        // other value hides the main button and stretches the upload button across
                        // the row.
                        if (((MySignUpListResult.Data.PaperName) button.getTag()).getPaperPost().equalsIgnoreCase("1")){
                            if (((MySignUpListResult.Data.PaperName) button.getTag()).getCandidateExpressNo() != null && !((MySignUpListResult.Data.PaperName) button.getTag()).getCandidateExpressNo().equalsIgnoreCase("") && !((MySignUpListResult.Data.PaperName) button.getTag()).getCandidateExpressNo().isEmpty()){//已上传快递单号
                                button.setText("已上传快递单号");
                                button.setBackground(Tools.getThemeDrawable(context,R.attr.examListCandidateExpressFinish));
                            }else {//没有上传快递单号
                                button.setText("上传快递单号");
                                button.setBackground(Tools.getThemeDrawable(context,R.attr.examListCandidateExpressUnfinish));
                            }
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context,40));
                            layoutParams.addRule(RelativeLayout.BELOW,durationText.getId());
                            // Placed right of the upload button with no left margin, so the two
                            // buttons share one line.
                            layoutParams.addRule(RelativeLayout.RIGHT_OF,simulateButton.getId());
                            layoutParams.setMargins(Tools.dip2px(context,0),Tools.dip2px(context,20),Tools.dip2px(context,30),Tools.dip2px(context,20));
                            button.setLayoutParams(layoutParams);
                            button.setTag(myExam);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // PostNumberActivity receives the current express number and
                                    // the sign-up id as a string.
                                    Intent ite = new Intent(context,PostNumberActivity.class);
                                    System.out.println("myExam.getId() is "+button.getTag());
                                    ite.putExtra("candidateExpressNo",((MySignUpListResult.Data.PaperName) button.getTag()).getCandidateExpressNo());
                                    ite.putExtra("userSignId",""+((MySignUpListResult.Data.PaperName) button.getTag()).getId());
                                    context.startActivity(ite);
                                    System.out.println("点击了 上传快递单号 按钮");
                                }
                            });
                        }else {
                            button.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context,40));
                            layoutParams.addRule(RelativeLayout.BELOW,durationText.getId());
                            layoutParams.setMargins(Tools.dip2px(context,30),Tools.dip2px(context,20),Tools.dip2px(context,30),Tools.dip2px(context,20));
                            simulateButton.setLayoutParams(layoutParams);
                        }
                }else {
                    // With no stored answers, the button starts with the expired text. What it
                    // does then depends on paperPost, the first login and the status.
                    button.setText("考核已过期");
                    button.setTag(myExam);
                    System.out.println("---------list < 0 "+myExam.getPaperPost());
                    if (((MySignUpListResult.Data.PaperName) button.getTag()).getPaperPost().equalsIgnoreCase("1")){
                        // String concatenation turns a null date into the text null, which is what
                        // the comparison tests. A non-null first login offers the express-number
                        // button.
                        String firstLoginDate = ""+((MySignUpListResult.Data.PaperName) button.getTag()).getFirstLoginDateVal();
                        System.out.println("---------firstLoginDate is "+firstLoginDate);
                        if (!firstLoginDate.equalsIgnoreCase("null")){
                            simulateButton.setVisibility(View.GONE);
                            if (((MySignUpListResult.Data.PaperName) button.getTag()).getCandidateExpressNo() != null && !((MySignUpListResult.Data.PaperName) button.getTag()).getCandidateExpressNo().equalsIgnoreCase("") && !((MySignUpListResult.Data.PaperName) button.getTag()).getCandidateExpressNo().isEmpty()){//已上传快递单号
                                button.setText("已上传快递单号");
                                button.setBackground(Tools.getThemeDrawable(context,R.attr.examListCandidateExpressFinish));
                            }else {//没有上传快递单号
                                button.setText("上传快递单号");
                                button.setBackground(Tools.getThemeDrawable(context,R.attr.examListCandidateExpressUnfinish));
                            }
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context,40));
                            layoutParams.addRule(RelativeLayout.BELOW,durationText.getId());
                            layoutParams.addRule(RelativeLayout.RIGHT_OF,simulateButton.getId());
                            layoutParams.setMargins(Tools.dip2px(context,30),Tools.dip2px(context,20),Tools.dip2px(context,30),Tools.dip2px(context,20));
                            button.setLayoutParams(layoutParams);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent ite = new Intent(context,PostNumberActivity.class);
                                    System.out.println("myExam.getId() is "+button.getTag());
                                    ite.putExtra("candidateExpressNo",((MySignUpListResult.Data.PaperName) button.getTag()).getCandidateExpressNo());
                                    ite.putExtra("userSignId",""+((MySignUpListResult.Data.PaperName) button.getTag()).getId());
                                    context.startActivity(ite);
                                    System.out.println("点击了 上传快递单号 按钮");
                                }
                            });
                        }else {
                            simulateButton.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context,40));
                            layoutParams.addRule(RelativeLayout.BELOW,durationText.getId());
                            layoutParams.addRule(RelativeLayout.RIGHT_OF,simulateButton.getId());
                            layoutParams.setMargins(Tools.dip2px(context,30),Tools.dip2px(context,20),Tools.dip2px(context,30),Tools.dip2px(context,20));
                            button.setLayoutParams(layoutParams);
                            // A candidate who never logged in gets the button with an empty click
                            // handler, keeping the expired text.
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        }
                    }else {
                        simulateButton.setVisibility(View.GONE);
                        // appShareShow and examStatus are parsed with Integer.parseInt, so both
                        // must be numeric strings here. A share value of 0 hides the button, and
                        // status 1 (finished) relabels it for viewing and sharing.
                        if (Integer.parseInt(myExam.getAppShareShow()) == 0){
                            button.setVisibility(View.GONE);
                        }
                        if (Integer.parseInt(myExam.getExamStatus()) == 1){//已完成
                            button.setText("查看与分享");
                        }

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context,40));
                        layoutParams.addRule(RelativeLayout.BELOW,durationText.getId());
                        layoutParams.addRule(RelativeLayout.RIGHT_OF,simulateButton.getId());
                        layoutParams.setMargins(Tools.dip2px(context,30),Tools.dip2px(context,20),Tools.dip2px(context,30),Tools.dip2px(context,20));
                        button.setLayoutParams(layoutParams);

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The item is persisted before PerformanceShareActivity starts;
                                // the intent carries no extras.
                                String jsonString = new Gson().toJson((MySignUpListResult.Data.PaperName) button.getTag());
                                System.out.println("--------------------jsonString is "+jsonString);
                                Tools.persistentObject(context,jsonString);
                                Intent ite = new Intent(context,PerformanceShareActivity.class);
                                context.startActivity(ite);

                            }
                        });
                    }
                }
            }
        }else {//线下
            // Offline exams always get an enabled, full-width button that opens the order page in
            // MainWebActivity with the hide flag set.
            simulateButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context,40));
            layoutParams.addRule(RelativeLayout.BELOW,durationText.getId());
            layoutParams.setMargins(Tools.dip2px(context,30),Tools.dip2px(context,20),Tools.dip2px(context,30),Tools.dip2px(context,20));
            button.setLayoutParams(layoutParams);
            long nowTime = System.currentTimeMillis();
            button.setEnabled(true);
            button.setBackground(Tools.getThemeDrawable(context,R.attr.examListLeftButton));
            button.setTextColor(context.getResources().getColor(R.color.white));
            button.setText("查看考试信息");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, MainWebActivity.class);
                    intent.putExtra("hide", true);
                    intent.putExtra("title", "订单");
                    String uid = Tools.getLoginUser(context).getId();
                    // uid, orgCode and secretKey are passed through EncryptUtils.encodeToString,
                    // with every = removed from the secret key's value. vt carries the current
                    // time to the hour in yyyyMMddHH form.
                    intent.putExtra("url", URLUtils.TRAINING_ORDER_SY
                            + "?uid=" + EncryptUtils.encodeToString(uid)
                            + "&fromSource=android_app"
                            + "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo)
                            + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=","")
                            + "&type=" + URLUtils.APP_NAME
                            + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH")
                    );
                    context.startActivity(intent);
                }
            });

        }

        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView examStatus = view.findViewById(R.id.exam_status_text);
        // For online rows the status values 0, 1 and 2 map to the ready, finished and expired
        // labels and themes, and any other value leaves the label as inflated. The view is
        // null-checked before each use.
        if (!myExam.getExamWay().equalsIgnoreCase("offline")){
            if (Integer.parseInt(myExam.getExamStatus()) == 0){//准备考试
                if (examStatus != null){
                    examStatus.setText("准备考试");
                    examStatus.setBackground(Tools.getThemeDrawable(context,R.attr.examListStandbyLabel));
                }
            }else if (Integer.parseInt(myExam.getExamStatus()) == 1){//已完成
                if (examStatus != null){
                    examStatus.setText("已完成");
                    examStatus.setBackground(Tools.getThemeDrawable(context,R.attr.examListFinishLabel));
                }
            }else if (Integer.parseInt(myExam.getExamStatus()) == 2){//过期
                if (examStatus != null){
                    examStatus.setText("考试已过期");
                    examStatus.setBackground(Tools.getThemeDrawable(context,R.attr.examListExpireLabel));
                }
            }
        }else {
            if (examStatus != null){
                examStatus.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onDownloading(int progress) {
        Message m = new Message();
        m.what = 1;
        m.arg1 = progress;
        handler.sendMessage(m);
    }

    @Override
    public void onDownloadFailed() {
        Message m = new Message();
        m.what = 3;
        handler.sendMessage(m);
        isRuning = false;
    }

    @Override
    public void onDownloadSuccess() {
        Message m = new Message();
        m.what = 4;
        handler.sendMessage(m);
        Log.i("DOWNLOAD","download success");
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the adapter. Message codes: 0 shows the progress dialog, 1 updates progress, 2 closes both
     * dialogs, 3 reports a failure, 4 a success, 5 shows the unzip dialog, 6 closes it, and 7
     * marks a cancel.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // No new progress dialog is built while one is showing. The new one gets this
                    // adapter as its cancel callback.
                    if (mDialog != null && mDialog.isShowing()){

                    }
                    else {
                        LoadDialogUtils utils = new LoadDialogUtils();
                        mDialog = utils.createProgressDialog(context,TrainingAdapter.this);
                    } break;
                // arg1 carries the percentage computed in the download loop.
                case 1:
                    LoadDialogUtils.setProgress(mDialog,msg.arg1);
                    break;
                case 2:
                    // A download error sends this message before onDownloadFailed sends 3, so both
                    // dialogs are closed before the retry dialog appears.
                    LoadDialogUtils.closeDialog(mDialog);
                    LoadDialogUtils.closeDialog(unzipDialog);
                    isRuning = false;
                    break;
                case 3://下载失败
                    // Resets the download count and the run flag, then replaces the progress
                    // dialog with the retry dialog, whose button restarts from info.
                    downloadCount = 0;
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    showDownloadFailedDialog();
                    break;
                case 4://下载成功
                    // Acts only for archive downloads, clearing the flag before the check and
                    // setting it again on each retry. A file whose MD5 equals
                    // getFormalExamPaperMd5 is unzipped into the exam's dir; a missing file or a
                    // different MD5 downloads the archive again.
                    if (isZipDownload){//下载完成题目压缩包
                        LoadDialogUtils.closeDialog(mDialog);
                        isZipDownload = false;
                        if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)){
                            String md5 = Tools.getFileMD5(new File(URLUtils.SAVEPATH + "/" + fileName));
                            System.out.println("-------md5 is "+md5);
                            if (md5.equalsIgnoreCase(MyApplication.getInstance().getMyExam().getFormalExamPaperMd5())){
                                unzipExamFile(URLUtils.SAVEPATH,fileName,MyApplication.getInstance().getMyExam().getDir());
                            }else {
                                isZipDownload = true;
                                downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                            }
                        }else {
                            isZipDownload = true;
                            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                        }
                    }
                    break;
                case 5://正在解压压缩包
                    // unzipExamFile sends 5 before unzipping and 6 afterwards, so this loading
                    // dialog covers the unzip.
                    unzipDialog = LoadDialogUtils.createLoadingDialog(context,"加载题目中...");
                    break;
                case 6://解压完毕
                    LoadDialogUtils.closeDialog(unzipDialog);
                    break;

                case 7://取消下载
                    isRuning = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by onDownloadCancelCallback and reset by info just before checkFile, so after a cancel
     * no download starts until the next successful info response.
     */
    private boolean cancelDownload = false;
    /**
     * When cancelled, posts message 7 and returns without a request. Otherwise a new thread posts
     * message 0 to open the progress dialog and enqueues the GET, so the body is streamed on an
     * OkHttp thread.
     */
    public void downloadFile(String url){
        if (cancelDownload){
            Message m = new Message();
            m.what = 7;
            handler.sendMessage(m);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();//用来初始化Looper  2.让Handler对象和Looper绑定在一起
                Message m = new Message();
                m.what = 0;
                handler.sendMessage(m);
                Log.i("DOWNLOAD","startTime=" + System.currentTimeMillis());
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                        Message m = new Message();
                        m.what = 2;
                        handler.sendMessage(m);
                        e.printStackTrace();
                        Log.i("DOWNLOAD","download failed");
                        onDownloadFailed();
                    }

                    @Override
                    public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                        // Archive downloads go into URLUtils.SAVEPATH, other downloads into the
                        // exam's dir folder under it. The file is named after the URL's last
                        // segment, which for the archive matches fileName set by info.
                        byte[] buf = new byte[2048];
                        String savePath = URLUtils.SAVEPATH;
                        if (!isZipDownload){
                            savePath += "/" + MyApplication.getInstance().getMyExam().getDir();
                        }
                        System.out.println("savePath is "+savePath);
                        int len = 0;
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            // A non-success status is thrown into the catch below, so it takes the
                            // same path as a read error.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            is = response.body().byteStream();
                            long total = response.body().contentLength();
                            File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                // For example, 1024 bytes received of a 4096-byte body gives 25.
                                // When the length is unknown, contentLength returns -1 and no
                                // progress is reported.
                                if (total > 0) {
                                    int progress = (int) (sum * 1.0f / total * 100);
                                    onDownloading(progress);
                                }
                            }
                            fos.flush();
                            onDownloadSuccess();
                        } catch (Exception e) {
                            System.out.println("初始化失败请重试 e "+e);
                            Message m = new Message();
                            m.what = 2;
                            handler.sendMessage(m);
                            e.printStackTrace();
                            onDownloadFailed();
                        } finally {
                            try {
                                if (is != null)
                                    is.close();
                            } catch (IOException e) {
                            }
                            try {
                                if (fos != null)
                                    fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
        thread.start();
        System.out.println("-------thread is "+thread.isAlive());
    }

    /**
     * 加载压缩包失败连接失败
     * */
    private void showDownloadFailedDialog() {
        // Back presses and outside taps don't close this dialog; its only button closes it and
        // restarts the upload chain from info.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        dialog.setCancelable(false);
        ImageView imageView = view.findViewById(R.id.dialog_image);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.download_failed_dialog_img));
        TextView alertTitle = view.findViewById(R.id.alert_Title_text);
        alertTitle.setText("考核资源下载失败，请重试");
        TextView agree = view.findViewById(R.id.btn_agree_high_opion);
        agree.setText("重试");
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                info();
            }
        });

        dialog.show();
        // The width is set after show and computed with integer division first: on a 1080 px
        // screen, 1080 / 7 = 154, and 154 × 6 = 924 px.
        dialog.getWindow().setLayout((context.getResources().getDisplayMetrics().widthPixels / 7*6), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks the server for the sign-up's paper info, using the exam held by MyApplication rather
     * than a row field. The key is the first 16 characters of the MD5 of the login token followed
     * by the current millisecond time. It goes to both the converter factory and
     * Tools.JsonToAesParams, and the same time goes into the header and the signature.
     */
    public void info(){
        Tools.getPersistentObject();
        String time = System.currentTimeMillis()+"";
        String key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0,16);
        //2.生成Retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();
        // 4.创建访问API的请求
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String,Object> map = new HashMap<>();
        map.put("uid",Tools.getLoginUser(context).getId());
        map.put("userSignId",MyApplication.getInstance().getMyExam().getId());
        map.put("paperId",""+MyApplication.getInstance().getMyExam().getPaperId());
        String jsonObject= new Gson().toJson(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonObject, key));

        //7.对发送请求进行封装
        Call<UserSignInfo> call = request.userSignInfo(Tools.getLoginUser(context).getToken(),URLUtils.APP_NAME,
                URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),time,
                Tools.getSignature(context,time),requestBody);


        call.enqueue(new retrofit2.Callback<UserSignInfo>() {
            @Override
            public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                // Code 0 stores the returned URL and MD5 on the exam and takes dir from the file
                // name before its first dot. It then persists the exam, clears cancelDownload and
                // moves on to checkFile. For …/abc.zip, fileName is abc.zip and dir is abc.
                if (response.body() != null){
                    // 处理返回的数据结果:
                    if (Integer.parseInt(response.body().getCode()) == 0){
                        LoadDialogUtils.closeDialog(mDialog);
                        System.out.println("--------response.body().getData().getZipUrl() is "+response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperUrl(response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperMd5(response.body().getData().getFormalExamPaperMd5());
                        String examPaperUrl = response.body().getData().getFormalExamPaperUrl();
                        fileName = examPaperUrl.substring(examPaperUrl.lastIndexOf("/") + 1);
                        String[] fileNames = fileName.split("\\.");
                        MyApplication.getInstance().getMyExam().setDir(fileNames[0]);
                        String jsonString = new Gson().toJson(MyApplication.getInstance().getMyExam());
                        Tools.persistentObject(context,jsonString);
                        cancelDownload = false;
                        checkFile();
                    }else {
                        System.out.println("-------------------onerror");
                        Tools.resultErrorMessage(response,context);
                        LoadDialogUtils.closeDialog(mDialog);
                        isRuning = false;
                    }
                }else {
                    LoadDialogUtils.closeDialog(mDialog);
                    isRuning = false;
                    Tools.connectFailure(context);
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
     * Runs the first step still needed. With no archive in SAVEPATH it downloads; when the archive
     * exists but the dir folder or its content.json is missing, it unzips; when all are present,
     * it builds the questions directly. It runs on the thread that calls it.
     */
    public void checkFile(){
        if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)){//判断下载包是否存在
            isZipDownload = true;
            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
        }else {
            if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir())){
                unzipExamFile(URLUtils.SAVEPATH,fileName,MyApplication.getInstance().getMyExam().getDir());
            }else {
                if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content.json")){
                    unzipExamFile(URLUtils.SAVEPATH,fileName,MyApplication.getInstance().getMyExam().getDir());
                }else {
                    checkExamNotDownload(URLUtils.SAVEPATH,MyApplication.getInstance().getMyExam().getDir());
                }
            }
        }
    }

    /**
     * Unzips saveUrl/fileName into saveUrl/dir on the calling thread between messages 5 and 6,
     * then continues to checkExamNotDownload. On IOException it clears isRuning and shows the
     * retry dialog. The finally block sends one more 6, so the loading dialog is closed on either
     * path.
     */
    public void unzipExamFile(String saveUrl,String fileName,String dir){
        Message m = new Message();
        m.what = 5;
        handler.sendMessage(m);
        try {
            Tools.unzipFile(saveUrl+"/"+fileName, saveUrl+"/"+dir);
            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
            checkExamNotDownload(saveUrl,dir);
        } catch (IOException e) {
            System.out.println("题目加载失败,请重试 e "+e);
            Message msg = new Message();
            msg.what = 6;
            isRuning = false;
            handler.sendMessage(msg);
            showDownloadFailedDialog();
        }finally {
            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
        }
    }

    /**
     * Passes the same folder straight on to toView.
     */
    public void checkExamNotDownload(String savePath,String dir){
        toView(savePath,dir);
    }

    /**
     * Closes the progress dialog from a short-lived thread, then reads savePath/dir/content.json
     * on the calling thread. It decrypts the file with the first 16 characters of the MD5 of
     * URLUtils.PaperSecret followed by selectExam's paper id, so an upload click must have set
     * selectExam first.
     */
    public void toView(String savePath,String dir){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();//用来初始化Looper  2.让Handler对象和Looper绑定在一起
                if (mDialog != null){
                    LoadDialogUtils.closeDialog(mDialog);
                }
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
        String s = Tools.ReadTxtFile(savePath+"/"+dir+"/content.json");
        String decrypt2Text = EncryptUtils.decrypt(EncryptUtils.md5(URLUtils.PaperSecret + selectExam.getPaperId()).substring(0, 16), s);
        Gson gson = new Gson();
        ExamModel eModel = gson.fromJson(decrypt2Text, ExamModel.class);
        // The answer sheet submits getNewExam().getExams(): one entry per question of the paper.
        NewExam newExam = new NewExam();
        ArrayList<Exam> exams = new ArrayList<>();
        // Each question in each group becomes one Exam, with status -1 and the question's message
        // as its text. The NewExam's text and group id are overwritten for each group and end up
        // with the last group's values. Two groups with 2 and 3 questions give five exams and an
        // examNum of 5.
        for (GroupListModel group : eModel.getGroupList()) {
            newExam.setText(group.getMsg());
            newExam.setGroupId(group.getbId());
            for (QuestionListModel question : group.getQuestionList()) {
                Exam exam = new Exam();
                exam.setGroupId(group.getbId());
                exam.setGroupMsg(group.getMsg());
                exam.setbId(question.getbId());
                exam.setQuestionId(question.getQuestionId());
                exam.setQuestionListModel(question);
                exam.setSavePath(savePath);
                exam.setDir(dir);
                // getQuestion returns JSON text, which is parsed again to pick out the msg shown
                // for the question.
                exam.setText(gson.fromJson(question.getQuestionDto().getQuestion(), StringQuestionModel.class).getMsg());
                exam.setStatus("-1");
                exams.add(exam);
            }
        }
        newExam.setExams(exams);
        newExam.setExamNum(exams.size());
        Tools.getPersistentObject();
        // The decoded model and its questions are attached to the exam in MyApplication and stored
        // again, so the answer sheet can read them.
        MyApplication.getInstance().getMyExam().setExamModel(eModel);
        MyApplication.getInstance().getMyExam().setNewExam(newExam);
        String jsonString = gson.toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(context,jsonString);
        // The submit screen starts without extras, after the exam carrying the model and questions
        // has been persisted.
        Intent ite = new Intent(context, NewExamNoSlideSubmitActivity.class);
        context.startActivity(ite);
    }

    @Override
    public void onDownloadCancelCallback() {
        if (mDialog != null){
            mDialog.dismiss();
        }
        cancelDownload = true;
    }

    /**
     * 获取服务器时间
     */
    public void getNowTime(){
        // Shows a loading dialog that can't be cancelled, marks isRuning and logs through
        // WebSocketService. It then posts the uid to the server-time endpoint, using the same
        // token-and-time key scheme as info.
        mDialog = LoadDialogUtils.createLoadingDialog(context,"");
        mDialog.setCancelable(false);
        Tools.getPersistentObject();
        WebSocketService.sendMessage(WebSocketService.HEART,"MyExamAdapter /api/app/date/now",null,-1);
        isRuning = true;
        String time = System.currentTimeMillis()+"";
        String key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0,16);
        //2.生成Retrofit对象

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();
        // 4.创建访问API的请求
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String,Object> map = new HashMap<>();
        map.put("uid",Tools.getLoginUser(context).getId());
        String jsonObject= new Gson().toJson(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonObject, key));

        //7.对发送请求进行封装
        Call<NowResult> call = request.now(Tools.getLoginUser(context).getToken(),
                URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,
                Tools.getVersionName(context),time,
                Tools.getSignature(context,time),requestBody);

        call.enqueue(new retrofit2.Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                // 处理返回的数据结果
                if (response.body() != null && response.body().getData() != null){
                    System.out.println("----------MyExamAdapter /api/app/date/now");
                    LoadDialogUtils.closeDialog(mDialog);
                    //5.处理返回的数据结果
                    WebSocketService.sendMessage(WebSocketService.HEART,"MyExamAdapter /api/app/date/now "+response.body().getData().getSysTime(),null,-1);
                    // sysTime is read as milliseconds and compared with the login window,
                    // inclusive at both ends, with both bounds parsed as yyyy-MM-dd HH:mm:ss. A
                    // window from 09:00:00 to 09:30:00 still admits 09:30:00 exactly.
                    nowTime = Long.parseLong(response.body().getData().getSysTime());
                    long loginStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginStartTimeVal(),"yyyy-MM-dd HH:mm:ss");
                    long endStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginEndTimeVal(),"yyyy-MM-dd HH:mm:ss");
                    System.out.println("---------------------- loginStartTime is "+loginStartTime);
                    System.out.println("---------------------- endStartTime is "+endStartTime);
                    if (nowTime >= loginStartTime && nowTime <= endStartTime){//跳转考核
                        //跳转答题
                        toBeginExam();
                    }else {
                        // Concatenation yields the text null for a missing first login, which gets
                        // a toast saying the exam can't be entered. A candidate who already logged
                        // in is let back in outside the window.
                        if ((""+MyApplication.getInstance().getMyExam().getFirstLoginDateVal()).equalsIgnoreCase("null")){
                            //当前考核不可进入
                            isRuning = false;
                            Tools.showToast(context,"当前考核不可进入，请查看考核时间");
                            WebSocketService.sendMessage(WebSocketService.HEART,"MyExamAdapter /api/app/date/now "+"当前考核不可进入，请查看考核时间"+" "+response.body().getData().getSysTime(),null,-1);

                        }else {
                            toBeginExam();
                        }
                    }
                }else {
                    // A missing body or missing data is handled as an error: isRuning is cleared,
                    // the dialog closed and a toast shown.
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    Tools.showToast(context,"获取时间错误");
                    WebSocketService.sendMessage(WebSocketService.HEART,"MyExamAdapter /api/app/date/now error",null,-1);
                }

            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART,"MyExamAdapter /api/app/date/now onFailure "+t,null,-1);
                Tools.connectFailure(context);
                isRuning = false;
                LoadDialogUtils.closeDialog(mDialog);
            }
        });
    }

    /**
     * Sends the join event without waiting for its result, then opens BeginExamActivity with no
     * extras.
     */
    public void toBeginExam(){
        //跳转答题
        eventAdd();
        Intent ite = new Intent(context, BeginExamActivity.class);
        context.startActivity(ite);
    }

    /**
     * 记录考列表开始
     */
    public void eventAdd(){
        // Sends a join event with device and app details, the paper id and sign-up id of the exam
        // in MyApplication, and empty question fields. The result only goes to WebSocketService
        // logging.
        WebSocketService.sendMessage(WebSocketService.HEART,"BeginExamActivity /api/app/event/add",null,-1);
        String time = System.currentTimeMillis()+"";
        String key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0,16);
        //2.生成Retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();
        // 4.创建访问API的请求
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String,Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        map.put("appOpDate",System.currentTimeMillis());
        map.put("clientName","ArtPlatform_andorid");
        map.put("clientSys","android");
        // Build.VERSION.SDK holds the API level as a string, converted here to an Integer.
        map.put("clientSysVer",Integer.valueOf(Build.VERSION.SDK));
        map.put("clientVer",Tools.getVersionName(context));
        map.put("deviceName",Build.BRAND + " " + Build.MODEL);
        map.put("opCode","join");
        map.put("opJsonVal","");
        map.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());
        map.put("paperQuestionId","");
        map.put("questionId","");
        map.put("questionVer","");
        map.put("userPaperUuid","");
        map.put("userSignId", MyApplication.getInstance().getMyExam().getId());

        String jsonObject= new Gson().toJson(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonObject, key));

        //7.对发送请求进行封装
        Call<CancelOrderResult> call = request.add(Tools.getLoginUser(context).getToken(),URLUtils.APP_NAME,
                URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),time,
                Tools.getSignature(context,time),requestBody);

        call.enqueue(new retrofit2.Callback<CancelOrderResult>() {
            @Override
            public void onResponse(Call<CancelOrderResult> call, Response<CancelOrderResult> response) {
                WebSocketService.sendMessage(WebSocketService.HEART,"BeginExamActivity /api/app/event/add success ",null,-1);
            }

            @Override
            public void onFailure(Call<CancelOrderResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART,"BeginExamActivity /api/app/event/add onFailure "+t,null,-1);
            }
        });
    }

    private void showExamDialog( ) {
        // A help dialog for mock exams that can be cancelled, with the image hidden and the text
        // left-aligned; its button only dismisses it. The width follows the same six-sevenths rule
        // as the retry dialog.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        dialog.setCancelable(true);
        ImageView imageView = view.findViewById(R.id.dialog_image);
        imageView.setVisibility(View.GONE);
        TextView alertTitle = view.findViewById(R.id.alert_Title_text);
        alertTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        alertTitle.setText("什么是模拟考核？\n\n模拟考核是为了让考生熟悉考核流程而存在，不计算成绩，可多次提交");
        TextView agree = view.findViewById(R.id.btn_agree_high_opion);
        agree.setText("我已知晓");
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setLayout((context.getResources().getDisplayMetrics().widthPixels / 7*6), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
