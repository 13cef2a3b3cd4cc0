/*
 * Binds each signed-up paper to a list row whose buttons depend on whether the exam is offline,
 * its status, locally stored answer records and whether a paper must be posted, and runs the flows
 * those buttons start. Entering an exam goes checkExamAvailable, then getNowTime against the login
 * window, then toBeginExam, which logs a join event and opens BeginExamActivity. Uploading answers
 * goes info, checkFile, a download with MD5 check and an unzip as needed, and finally toView,
 * which decrypts the paper and opens the submit screen. Worker threads report back through handler
 * message codes 0 to 7, which open and close the dialogs.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Activity;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.newexam.ShowQRView;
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
 * Implements DownloadListener so download progress, failure and success turn into handler
 * messages, and DownloadDialogCallback for onDownloadCancelCallback; handler case 0 passes this
 * adapter to LoadDialogUtils.createProgressDialog.
 */
public class MyExamAdapter extends ArrayAdapter implements DownloadListener, DownloadDialogCallback {

    /**
     * Layout id inflated for every row in getView.
     */
    private final int resourceId;
    /**
     * Holds the row bound by the most recent getView call; each call overwrites it, and
     * ShowQrClickListener reads the id card number from here rather than from the tapped row.
     */
    MySignUpListResult.Data.PaperName myExam;
    private String btn;
    AlertDialog connectDialog;
    private String witchButton = "";
    private String savePath, dir, fileName, url;
    /**
     * Cleared by the first toBeginExam call and not set back anywhere in this class, so later
     * calls on the same adapter only show a repeat-click toast.
     */
    private boolean isCanTouch = true;
    /**
     * True while the file being fetched is the exam zip: the download then saves straight into
     * SAVEPATH instead of the exam's dir, and handler case 4 only verifies and unzips while it is
     * set.
     */
    private boolean isZipDownload = false;
    private int downloadCount = 0;
    /**
     * Set when getNowTime starts; cleared on each network failure path, by handler codes 2, 3 and
     * 7, and when the login window check turns the user away.
     */
    private boolean isRuning = false;
    /**
     * unzipDialog is the loading dialog of case 5; mDialog is shared by the download progress
     * dialog and the loading dialog of getNowTime, so closing one closes whatever the other left
     * in that field.
     */
    private Dialog unzipDialog;
    private Dialog mDialog;
    /**
     * Server time from the last getNowTime response, compared with the login window bounds.
     */
    private long nowTime;
    private final Context context;

    /**
     * callback receives the four-tap zip request from a row's name; refreshCallback is asked to
     * reload the list when the server reports the exam unavailable.
     */
    public MyExamAdapter(Context context, int resource, List<MySignUpListResult.Data.PaperName> objects, String btn, ZipAndUploadCallback callback, ExamRefreshCallback refreshCallback) {
        super(context, resource, objects);
        resourceId = resource;
        this.context = context;
        this.btn = btn;
        this.callback = callback;
        this.refreshCallback = refreshCallback;
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the adapter; OkHttp and helper threads post codes here instead of touching dialogs directly.
     * Each code below is one step of the download and unzip flow.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Opens the progress dialog only when none is showing, so back-to-back starts do
                // not stack dialogs.
                case 0:
                    if (mDialog == null || !mDialog.isShowing()) {
                        LoadDialogUtils dialog = new LoadDialogUtils();
                        mDialog = dialog.createProgressDialog(context, MyExamAdapter.this);
                    }
                    break;
                case 1:
                    // arg1 is the 0 to 100 percentage computed in the download loop.
                    int progress = msg.arg1;
                    LoadDialogUtils.setProgress(mDialog, progress);
                    break;
                case 2:
                    // Sent on any download error or OkHttp failure, including a cancelled call; it
                    // only closes both dialogs and clears the running flag, while the retry dialog
                    // comes from case 3.
                    LoadDialogUtils.closeDialog(mDialog);
                    LoadDialogUtils.closeDialog(unzipDialog);

                    isRuning = false;
                    break;
                case 3:
                    // Posted by onDownloadFailed, which the download loop skips once
                    // cancelDownload is set, so a user cancel does not lead to the retry dialog.
                    downloadCount = 0;

                    isRuning = false;


                    LoadDialogUtils.closeDialog(mDialog);

                    showDownloadFailedDialog();
                    break;
                case 4:
                    // Verifies the freshly downloaded zip: an MD5 equal to the server value,
                    // compared case-insensitively, leads to unzip; a mismatch or a missing file
                    // starts the download again with isZipDownload set, repeating until the hashes
                    // match or the user cancels.
                    if (isZipDownload && !cancelDownload) {
                        LoadDialogUtils.closeDialog(mDialog);

                        isZipDownload = false;
                        if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {
                            String md5 = Tools.getFileMD5(new File(URLUtils.SAVEPATH + "/" + fileName));
                            System.out.println("-------md5 is " + md5);
                            if (md5.equalsIgnoreCase(MyApplication.getInstance().getMyExam().getFormalExamPaperMd5())) {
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
                    // Codes 5 and 6 bracket unzipExamFile with the loading dialog.
                    unzipDialog = LoadDialogUtils.createLoadingDialog(context, "加载题目中...");
                    break;
                case 6:
                    LoadDialogUtils.closeDialog(unzipDialog);

                    break;
                case 7:
                    // Posted by downloadFile when a cancel was already requested, so the flow ends
                    // without a dialog.
                    isRuning = false;
                    break;
            }
        }
    };


    /**
     * Builds the row for position by inflating resourceId anew, and stores the paper in each
     * clickable view's tag so every listener acts on its own row even though the myExam field
     * keeps changing.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        myExam = (MySignUpListResult.Data.PaperName) getItem(position);

        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        // One-element arrays let the click listener change these per-row values: i counts taps on
        // the name and isZiping blocks a second zip request from the same row view.
        final int[] i = {0};
        //同步按钮
        final boolean[] isZiping = {false};
        ImageView synButton = view.findViewById(R.id.exam_syn_button);
        // openSynData "1" shows the sync icon; getOpenSynData must not return null here.
        if (myExam.getOpenSynData().equalsIgnoreCase("1")) {
            synButton.setVisibility(View.VISIBLE);
        } else {
            synButton.setVisibility(View.GONE);
        }
        TextView nameText = view.findViewById(R.id.exam_name_text);
        nameText.setTag(myExam);
        final String un2 = "exam";
        // Stores the "exam" selection type through Tools on every bind.
        Tools.setSelectExamType(context, un2);
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i[0]++;
                System.out.println("-------------------hide count is " + i[0]);
                // A fourth tap sends the zip base name to callback.zipOnClick: for a URL ending in
                // /p12.zip, fileName becomes p12.zip and split[0] p12. This also overwrites the
                // shared fileName field.
                if (i[0] >= 4) {
                    i[0] = 0;
                    System.out.println("-------------------id  is " + ((MySignUpListResult.Data.PaperName) nameText.getTag()).getId());
                    String formalExamPaperUrl = ((MySignUpListResult.Data.PaperName) nameText.getTag()).getFormalExamPaperUrl();
                    fileName = formalExamPaperUrl.substring(formalExamPaperUrl.lastIndexOf("/") + 1);
                    String[] split = fileName.split("\\.");
                    // isZiping stays true for this row view, so later groups of four taps on it
                    // only reset the counter.
                    if (!isZiping[0]) {
                        isZiping[0] = true;
                        i[0] = 0;
                        callback.zipOnClick(split[0], ((MySignUpListResult.Data.PaperName) nameText.getTag()));
                    }
                }
            }
        });
        nameText.setText(myExam.getPaperName());

        TextView majorText = view.findViewById(R.id.exam_major_text);
        majorText.setText(myExam.getSubjectName());

        TextView timeText = view.findViewById(R.id.exam_time_text);
        // Online exams show the window; the display start and end values, when non-null, replace
        // the real ones.
        if (!myExam.getExamWay().equalsIgnoreCase("offline")) {
            String startTime = myExam.getExamStartDateVal();
            String endTime = myExam.getExamEndDateVal();

            if (myExam.getDisplayExamStartDateVal() != null) {
                startTime = myExam.getDisplayExamStartDateVal();
            }

            if (myExam.getDisplayExamEndDateVal() != null) {
                endTime = myExam.getDisplayExamEndDateVal();
            }
            String[] start = startTime.split(" ");
            String[] end = endTime.split(" ");

            // Both values are split on the space between date and time; with the same date part,
            // e.g. "D 09:00:00" and "D 11:00:00", the second line shows only 11:00:00, otherwise
            // the full end value. Each value needs a space or end[1] is out of range.
            if (start[0].equalsIgnoreCase(end[0])) {
                timeText.setText(startTime + " 至\n" + end[1]);
            } else {
                timeText.setText(startTime + " 至\n" + endTime);
            }
        } else {
            // Offline rows reuse the time row to show the exam mode instead.
            TextView examTimelabelText = view.findViewById(R.id.exam_time_label);
            examTimelabelText.setText("考试方式");
            timeText.setText("线下考试");
        }

        TextView levelText = view.findViewById(R.id.exam_level_text);
        levelText.setText(myExam.getLevelName());


        ImageView help_icon = view.findViewById(R.id.help_icon);
        // Only examType "2" gets the help icon, which opens showExamDialog; a null type hides it.
        if (myExam.getExamType() != null) {
            if (myExam.getExamType().equalsIgnoreCase("2")) {
                help_icon.setVisibility(View.VISIBLE);
                help_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExamDialog();
                    }
                });
            } else {
                help_icon.setVisibility(View.GONE);
            }
        } else {
            help_icon.setVisibility(View.GONE);
        }
        AppCompatTextView qrcodeButton = view.findViewById(R.id.qrcode_button);
        myExam.getExamStatus().equalsIgnoreCase("0");


        //登陆时间
        TextView loginTimetext = view.findViewById(R.id.login_time_text);
        if (!myExam.getExamWay().equalsIgnoreCase("offline")) {
            // The login line is shown only when both ends are non-null; the exam button's click
            // uses the same test to decide whether to check availability first.
            if (myExam.getLoginStartTimeVal() != null && myExam.getLoginEndTimeVal() != null) {
                loginTimetext.setText(myExam.getLoginStartTimeVal() + " 至\n" + myExam.getLoginEndTimeVal());
                loginTimetext.setVisibility(View.VISIBLE);
            } else {
                loginTimetext.setVisibility(View.GONE);
            }
        } else {
            TextView loginTimelabeltext = view.findViewById(R.id.login_time_label);
            loginTimelabeltext.setVisibility(View.GONE);
            loginTimetext.setVisibility(View.GONE);
        }

        TextView durationText = view.findViewById(R.id.exam_duration_text);
        TextView durationNameText = view.findViewById(R.id.exam_duration_name);
        // An examMin of -1 means no time limit and hides the duration value and its label.
        if (myExam.getExamMin() != -1) {
            durationText.setText(myExam.getExamMin() + "分钟");
        } else {
            durationText.setText("不限时");
            durationText.setVisibility(View.GONE);
            durationNameText.setVisibility(View.GONE);
        }


        //考试按钮
        TextView examBtn = view.findViewById(R.id.exam_button);
        //模拟考试按钮
        TextView simulateButton = view.findViewById(R.id.simulate_button);

        // Online rows with status "0" get one full-width exam button; other online statuses depend
        // on local answer records; offline rows get the ticket and order links.
        if (!myExam.getExamWay().equalsIgnoreCase("offline")) {
            if (myExam.getExamStatus().equalsIgnoreCase("0")) {
                simulateButton.setVisibility(View.GONE);
                // The simulate button is hidden here, so the exam button sits below durationText
                // with 30dp margins on both sides.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context , 40));
                params.addRule(RelativeLayout.BELOW, durationText.getId());
                params.setMargins(Tools.dip2px(context , 30), Tools.dip2px(context , 20), Tools.dip2px(context , 30), Tools.dip2px(context , 20));
                examBtn.setLayoutParams(params);

                long nowTime = System.currentTimeMillis();
                examBtn.setTag(myExam);
                // The paper's isInfoButtonCanClick flag alone decides the enabled state and theme
                // colours.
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
                        // Reads the paper from the clicked view's tag; a blank or null head URL is
                        // replaced by the application's USB user photo bitmap before the tagged
                        // object is serialised.
                        MySignUpListResult.Data.PaperName paperName = (MySignUpListResult.Data.PaperName) v.getTag();
                        if (paperName.getHeadUrl() == null || paperName.getHeadUrl().trim().equalsIgnoreCase("") || paperName.getHeadUrl().trim().isEmpty()) {
                            paperName.setHeadBitmap(MyApplication.getInstance().getUSB_USER_PHOTO_BITMAP());
                        }
                        Gson gson = new Gson();
                        String jsonString =  gson.toJson( (MySignUpListResult.Data.PaperName)examBtn.getTag());
                        // Persisting the row JSON comes before checkExamAvailable, which reads ids
                        // from MyApplication's current exam rather than from this row.
                        Tools.persistentObject(context, jsonString);

                        // Papers with a login window need the device time zone to read exactly
                        // GMT+08:00 before the server check; papers without one go straight to
                        // toBeginExam.
                        if (paperName.getLoginStartTimeVal() != null && paperName.getLoginEndTimeVal() != null) {
                            if (!Tools.getCurrentTimeZone().equalsIgnoreCase("GMT+08:00")) {
                                showTimezoneDialog();
                            } else {
                                checkExamAvailable();
                            }
                        } else {
                            toBeginExam();
                        }
                    }
                });
            } else {
                examBtn.setTag(myExam);
                // For non-zero online statuses, locally stored StatusModel records for this paper
                // id and sign id decide the layout: any record turns the simulate button into an
                // upload-answers button.
                ArrayList<StatusModel> list = Tools.selectWithExamId(context, "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getPaperId(), "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getId());
                if (list.size() > 0) {
                    simulateButton.setVisibility(View.VISIBLE);
                    simulateButton.setTag(myExam);
                    simulateButton.setText("上传答卷");
                    simulateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The list is queried again at click time, so records removed since
                            // binding stop the upload.
                            ArrayList<StatusModel> list = Tools.selectWithExamId(context, "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getPaperId(), "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getId());
                            System.out.println("==============list size is " + list.size());

                            if (list.size() > 0) {
                                // selectExam must be set before info(), because toView later takes
                                // the paper id for its decryption key from it.
                                selectExam = (MySignUpListResult.Data.PaperName) examBtn.getTag();
                                Gson gson = new Gson();
                                // The row JSON is persisted before info(), which reads the current
                                // exam from MyApplication.
                                String jsonString =  gson.toJson( (MySignUpListResult.Data.PaperName)examBtn.getTag());
                                System.out.println("-----jsonString is " + jsonString);
                                Tools.persistentObject(context, jsonString);
                                info();
                            }

                        }
                    });


                    //上传快递按钮
                    if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).getPaperPost().equalsIgnoreCase("1")) {
                        // Papers with paperPost "1" turn the exam button into the express-number
                        // entry; the caption and background depend on whether a number is stored,
                        // with null and empty both counting as none.
                        if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo() == null || ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo().equalsIgnoreCase("") || ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo().isEmpty()) {
                            examBtn.setText("上传快递单号");
                            examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListCandidateExpressUnfinish));
                        } else {

                            examBtn.setText("已上传快递单号");
                            examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListCandidateExpressFinish));

                        }

                        // The button sits right of the visible simulate button, so its left margin
                        // is 0dp.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context , 40));
                        params.addRule(RelativeLayout.BELOW, durationText.getId());
                        params.addRule(RelativeLayout.RIGHT_OF, simulateButton.getId());
                        params.setMargins(Tools.dip2px(context , 0),Tools.dip2px(context , 20),Tools.dip2px(context , 30), Tools.dip2px(context , 20));
                        examBtn.setLayoutParams(params);


                        examBtn.setTag(myExam);
                        examBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // PostNumberActivity receives the stored express number and the
                                // sign id as a string.
                                Intent intent = new Intent(context, PostNumberActivity.class);
                                System.out.println("myExam.getId() is " + examBtn.getTag());
                                intent.putExtra("candidateExpressNo", ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo());
                                intent.putExtra("userSignId", "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getId());
                                context.startActivity(intent);
                                System.out.println("点击了 上传快递单号 按钮");
                            }
                        });
                    } else {
                        // Without a postal paper the exam button is hidden and the simulate button
                        // takes the full width with 30dp margins.
                        examBtn.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context , 40));
                        params.addRule(RelativeLayout.BELOW, durationText.getId());
                        params.setMargins(Tools.dip2px(context , 30), Tools.dip2px(context , 20), Tools.dip2px(context , 30), Tools.dip2px(context , 20));
                        simulateButton.setLayoutParams(params);
                    }
                } else {
                    // With no local records the caption starts as the expired text and is replaced
                    // below only for postal papers with a first login, or for status 1.
                    examBtn.setText("考试已过期");
                    examBtn.setTag(myExam);
                    System.out.println("---------list < 0 " + myExam.getPaperPost());
                    if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).getPaperPost().equalsIgnoreCase("1")) {
                        // Concatenating with "" turns a null first login date into the string
                        // "null", which is what the test below looks for.
                        String firstLoginDate = "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getFirstLoginDateVal();
                        System.out.println("---------firstLoginDate is " + firstLoginDate);
                        if (!firstLoginDate.equalsIgnoreCase("null")) {
                            simulateButton.setVisibility(View.GONE);
                            //上传快递按钮
                            if (((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo() == null || ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo().equalsIgnoreCase("") || ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo().isEmpty()) {
                                examBtn.setText("上传快递单号");
                                examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListCandidateExpressUnfinish));
                            } else {
                                examBtn.setText("已上传快递单号");
                                examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.examListCandidateExpressFinish));
                            }

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context , 40));
                            params.addRule(RelativeLayout.BELOW, durationText.getId());
                            params.addRule(RelativeLayout.RIGHT_OF, simulateButton.getId());
                            params.setMargins(Tools.dip2px(context , 30), Tools.dip2px(context , 20), Tools.dip2px(context , 30), Tools.dip2px(context , 20));
                            examBtn.setLayoutParams(params);

                            examBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, PostNumberActivity.class);
                                    System.out.println("myExam.getId() is " + examBtn.getTag());
                                    intent.putExtra("candidateExpressNo", ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getCandidateExpressNo());
                                    intent.putExtra("userSignId", "" + ((MySignUpListResult.Data.PaperName) examBtn.getTag()).getId());
                                    context.startActivity(intent);
                                    System.out.println("点击了 上传快递单号 按钮");
                                }
                            });
                        } else {
                            // Postal papers with no first login keep the expired caption and an
                            // empty click handler.
                            simulateButton.setVisibility(View.GONE);

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context , 40));
                            params.addRule(RelativeLayout.BELOW, durationText.getId());
                            params.addRule(RelativeLayout.RIGHT_OF, simulateButton.getId());
                            params.setMargins(Tools.dip2px(context , 30), Tools.dip2px(context , 20), Tools.dip2px(context , 30), Tools.dip2px(context , 20));
                            examBtn.setLayoutParams(params);

                            examBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        }
                    } else {
                        simulateButton.setVisibility(View.GONE);
                        // parseInt throws on a non-numeric status; status 1 gets the uploaded
                        // caption, any other keeps the expired one.
                        if (Integer.parseInt(myExam.getExamStatus()) == 1) {
                            examBtn.setText("已成功上传考试内容");
                        }

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip2px(context , 40));
                        params.addRule(RelativeLayout.BELOW, durationText.getId());
                        params.addRule(RelativeLayout.RIGHT_OF, simulateButton.getId());
                        params.setMargins(Tools.dip2px(context , 30), Tools.dip2px(context , 20), Tools.dip2px(context , 30), Tools.dip2px(context , 20));
                        examBtn.setLayoutParams(params);

                        examBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }
                }
            }
        } else {
            // Offline exams turn the simulate button into a ticket and score sheet link opened in
            // MainWebActivity with its title bar option set.
            simulateButton.setVisibility(View.VISIBLE);
            simulateButton.setText("下载准考证与评分表");
            simulateButton.setTextSize(13);

            simulateButton.setTag(myExam);
            simulateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("------------------order id is "+((MySignUpListResult.Data.PaperName) v.getTag()).getId());
                    Intent intent = new Intent();
                    intent.setClass(context, MainWebActivity.class);
                    intent.putExtra("hide", true);
                    intent.putExtra("title", "下载准考证与评分表");

                    // Each id in the query goes through EncryptUtils.encodeToString; the user's
                    // secret key additionally has every '=' removed, and vt is the current time
                    // formatted to the hour as yyyyMMddHH.
                    String id = ((MySignUpListResult.Data.PaperName) v.getTag()).getExamSignOrderId();
                    String uid = Tools.getLoginUser(context).getId();
                    String userSignId =""+((MySignUpListResult.Data.PaperName) v.getTag()).getId();
                    intent.putExtra("url", URLUtils.OFFLINE_TICKET_SY + "?userSignId=" + EncryptUtils.encodeToString(userSignId) + "&orderId=" + EncryptUtils.encodeToString(id) + "&uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));
                    context.startActivity(intent);
                }
            });

            long nowTime = System.currentTimeMillis();

            // For offline rows the exam button opens the order page with the same encoded uid,
            // orgCode, secretKey and vt parameters.
            examBtn.setEnabled(true);
            examBtn.setBackground(Tools.getThemeDrawable(context, R.attr.beginExamButton));
            examBtn.setTextColor(context.getResources().getColor(R.color.white));
            examBtn.setText("报名详情");

            examBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, MainWebActivity.class);
                    intent.putExtra("hide", true);
                    intent.putExtra("title", "订单");

                    String uid = Tools.getLoginUser(context).getId();
                    intent.putExtra("url", URLUtils.ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));
                    context.startActivity(intent);
                }
            });

        }


        //考试状态
        TextView statusText = view.findViewById(R.id.exam_status_text);
        // Status 0, 1 and 2 map to standby, finished and expired labels; any other number leaves
        // the layout's default, and offline rows hide the label.
        if (!myExam.getExamWay().equalsIgnoreCase("offline")) {
            if (Integer.parseInt(myExam.getExamStatus()) == 0) {
                statusText.setText("准备考试");
                statusText.setBackground(Tools.getThemeDrawable(context, R.attr.examListStandbyLabel));
            } else if (Integer.parseInt(myExam.getExamStatus()) == 1) {
                statusText.setText("已完成");
                statusText.setBackground(Tools.getThemeDrawable(context, R.attr.examListFinishLabel));
            } else if (Integer.parseInt(myExam.getExamStatus()) == 2) {
                statusText.setText("考试已过期");
                statusText.setBackground(Tools.getThemeDrawable(context, R.attr.examListExpireLabel));
            }
        } else {
            statusText.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Asks the user to change the device time zone; its only button cancels the dialog and the
     * exam does not proceed. The width is three quarters of the display by integer division: 1080
     * px gives 1080/4*3 = 810.
     */
    private void showTimezoneDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);//定义一个弹窗

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();

        TextView title = view.findViewById(R.id.alert_Title_text);
        title.setText("请将系统时间设定为北京时间（时区设置为中国）");
        TextView sureBtn = view.findViewById(R.id.btn_agree_high_opion);
        sureBtn.setText("确定");
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // 将对话框实例显示出来
        dialog.show();
        // setLayout follows show() so the window exists; the cast needs context to be an Activity.
        dialog.getWindow().setLayout(((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * callback and refreshCallback are set once in the constructor; selectExam is the paper whose
     * answers are being uploaded.
     */
    private ZipAndUploadCallback callback;
    private ExamRefreshCallback refreshCallback;
    private MySignUpListResult.Data.PaperName selectExam;

    /**
     * Runs on the OkHttp thread, so progress reaches the dialog only through handler code 1.
     */
    @Override
    public void onDownloading(int progress) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = progress;
        handler.sendMessage(msg);
    }

    /**
     * Posts code 3 for the retry dialog and also clears isRuning directly.
     */
    @Override
    public void onDownloadFailed() {
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
        isRuning = false;

    }

    /**
     * Posts code 4, where the zip's MD5 is checked before unzip.
     */
    @Override
    public void onDownloadSuccess() {
        Message msg = new Message();
        msg.what = 4;
        handler.sendMessage(msg);
        Log.i("DOWNLOAD", "download success");
    }

    /**
     * Loads the unpacked paper from savePath/dir, decrypts it, builds a NewExam summary with one
     * Exam per question and a count of saved answers, attaches it to MyApplication's current exam,
     * persists that and opens NewExamNoSlideSubmitActivity.
     */
    public void toView(String savePath, String dir) {
        // The helper thread closes mDialog; its Looper is quit before loop(), so loop() returns at
        // once and the thread ends.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (mDialog != null) {
                    LoadDialogUtils.closeDialog(mDialog);
                }


                Looper.myLooper().quit();
                Looper.loop();
            }

        });
        thread.start();

        String json = "";
        // A content_shuffle.json, when present, is read instead of content.json.
        if (!Tools.fileIsExists(savePath + "/" + dir + "/content_shuffle.json")) {
            json = Tools.ReadTxtFile(savePath + "/" + dir + "/content.json");
        } else {
            json = Tools.ReadTxtFile(savePath + "/" + dir + "/content_shuffle.json");
        }

        // The AES key is the first 16 characters of the MD5 of PaperSecret joined with
        // selectExam's paper id, so selectExam must already be set by the upload click.
        String md5 = EncryptUtils.md5(URLUtils.PaperSecret + selectExam.getPaperId());
        json = EncryptUtils.decrypt(md5.substring(0, 16), json);

        Gson gson = new Gson();
        ExamModel examModel = gson.fromJson(json, ExamModel.class);

        NewExam newExam = new NewExam();
        ArrayList<Exam> exams = new ArrayList<>();
        long examScore = 0;
        int answerCount = 0;

        // newExam's text and group id are overwritten per group and end as the last group's; the
        // count, score and answer total are running totals over all groups so far, set again after
        // each group.
        for (int j = 0; j < examModel.getGroupList().size(); j++) {
            GroupListModel groupListModel = (GroupListModel) examModel.getGroupList().get(j);
            ArrayList<QuestionListModel> questionList = groupListModel.getQuestionList();
            System.out.println("questionlist size is " + questionList.size());
            newExam.setText(groupListModel.getMsg());
            newExam.setGroupId(groupListModel.getbId());
            for (int i = 0; i < questionList.size(); i++) {
                QuestionListModel questionListModel = questionList.get(i);
                // The cast turns each score into a whole number before it is added to the total.
                examScore += (long) questionListModel.getScore();
                // Each question's text comes from its questionDto's question string, parsed again
                // as JSON.
                StringQuestionModel stringQuestionModel = gson.fromJson(questionListModel.getQuestionDto().getQuestion(), StringQuestionModel.class);
                System.out.println("-----questionListModel.getQuestionId() is " + questionListModel.toString());
                Exam exam = new Exam();
                exam.setGroupId(groupListModel.getbId());
                exam.setGroupMsg(groupListModel.getMsg());
                exam.setbId(questionListModel.getbId());
                exam.setQuestionId(questionListModel.getQuestionId());
                exam.setQuestionListModel(questionListModel);
                exam.setSavePath(savePath);
                exam.setDir(dir);
                exam.setText(stringQuestionModel.getMsg());
                exam.setStatus("-1");
                exam.setTotalSize("0");
                exam.setCurrentSize("0");
                // A null sortType is stored as "0".
                if (questionListModel.getSortType() != null) {
                    exam.setSortType(questionListModel.getSortType());
                } else {
                    exam.setSortType("0");
                }
                exams.add(exam);
                // Saved answers are looked up by paper id, group id, bId, question id and sign id
                // from MyApplication's current exam; only the first record counts.
                ArrayList<StatusModel> stringStatusModels = Tools.selectWithExamIdAndTestId(context, MyApplication.getInstance().getMyExam().getPaperId() + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
                System.out.println("answers.size() is " + stringStatusModels.size());
                if (stringStatusModels.size() > 0) {
                    if (stringStatusModels.get(0).getAnswers() != null) {
                        // For questionType "91" an answer of "[]" also counts as unanswered; for
                        // other types only an empty string does, and a null answer never counts.
                        if (stringStatusModels.get(0).getQuestionType().equalsIgnoreCase("91")) {
                            if (!stringStatusModels.get(0).getAnswers().equalsIgnoreCase("[]") && !stringStatusModels.get(0).getAnswers().equalsIgnoreCase("")) {
                                answerCount++;
                            }
                        } else {
                            if (!stringStatusModels.get(0).getAnswers().equalsIgnoreCase("")) {
                                answerCount++;
                            }
                        }
                    }
                }
            }
            newExam.setExamNum(exams.size());
            newExam.setExamScore(examScore);
            newExam.setExams(exams);
            newExam.setAnswerCount(answerCount);

        }
        // The current exam is read from MyApplication after Tools.getPersistentObject; the built
        // NewExam and ExamModel are attached and the whole object is persisted again before the
        // submit screen opens.
        Tools.getPersistentObject();
        MyApplication.getInstance().getMyExam().setNewExam(newExam);
        MyApplication.getInstance().getMyExam().setExamModel(examModel);
        Gson gsons = new Gson();
        String jsonStr = gsons.toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(context, jsonStr);
        Intent intent = new Intent(context, NewExamNoSlideSubmitActivity.class);
        context.startActivity(intent);
    }

    /**
     * Asks the server whether the exam is still open for this sign-up. The key is the first 16
     * characters of MD5(token + millis); it builds the response converter and encrypts the JSON
     * body, and the same millis go with the signature.
     */
    public void checkExamAvailable() {
        Tools.getPersistentObject();
        String time = System.currentTimeMillis() + "";
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time);
        String encryptKey = aesKey.substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(encryptKey))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map map = new HashMap();

        String uid = Tools.getLoginUser(context).getId();
        map.put("uid", uid);
        map.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        map.put("paperId", MyApplication.getInstance().getMyExam().getPaperId() + "");

        Gson gson = new Gson();
        String jsonStringss = gson.toJson(map);
        String param = Tools.JsonToAesParams(jsonStringss, encryptKey);

        RequestBody eParams = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param);
        request.userSignInfo(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time, Tools.getSignature(context, time), eParams).enqueue(new retrofit2.Callback<UserSignInfo>() {
            @Override
            public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                if (response.body() != null) {
                    // A non-numeric code makes parseInt throw; a null body changes nothing, not
                    // even the dialog.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        LoadDialogUtils.closeDialog(mDialog);
                        System.out.println("--------response.body().getData().getAvailable() is " + response.body().getData().getAvailable());
                        // available "1" continues to the server time check; anything else shows a
                        // toast and asks the list to refresh.
                        if (response.body().getData().getAvailable().equalsIgnoreCase("1")) {
                            getNowTime();
                        } else {
                            Tools.showToast(context, "本场考试已下架");
                            refreshCallback.refreshList();
                        }
                    } else {
                        System.out.println("-------------------onerror");
                        Tools.resultErrorMessage(response, context);

                        LoadDialogUtils.closeDialog(mDialog);

                        isRuning = false;
                    }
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
     * Fetches the paper's download URL and MD5 with the same encrypted request as
     * checkExamAvailable, stores both on MyApplication's current exam and continues with
     * checkFile. The retry dialog calls it too.
     */
    public void info() {
        Tools.getPersistentObject();
        String time = System.currentTimeMillis() + "";
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time);
        String encryptKey = aesKey.substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(encryptKey))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map map = new HashMap();

        String uid = Tools.getLoginUser(context).getId();
        map.put("uid", uid);
        map.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        map.put("paperId", MyApplication.getInstance().getMyExam().getPaperId() + "");

        Gson gson = new Gson();
        String jsonStringss = gson.toJson(map);
        String param = Tools.JsonToAesParams(jsonStringss, encryptKey);

        RequestBody eParams = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param);
        request.userSignInfo(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time, Tools.getSignature(context, time), eParams).enqueue(new retrofit2.Callback<UserSignInfo>() {
            @Override
            public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                if (response.body() != null) {
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        LoadDialogUtils.closeDialog(mDialog);
                        System.out.println("--------response.body().getData().getZipUrl() is " + response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperUrl(response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperMd5(response.body().getData().getFormalExamPaperMd5());
                        String formalExamPaperUrl = response.body().getData().getFormalExamPaperUrl();
                        // The dir name is the file name before its first dot: p12.v2.zip gives
                        // fileName p12.v2.zip and dir p12.
                        fileName = formalExamPaperUrl.substring(formalExamPaperUrl.lastIndexOf("/") + 1);
                        String[] split = fileName.split("\\.");

                        MyApplication.getInstance().getMyExam().setDir(split[0]);
                        Gson gsons = new Gson();
                        String jsonStr = gsons.toJson(MyApplication.getInstance().getMyExam());
                        Tools.persistentObject(context, jsonStr);
                        // A new attempt clears any earlier cancel before checkFile, since
                        // downloadFile and case 4 stop while it is set.
                        cancelDownload = false;
                        checkFile();
                    } else {
                        System.out.println("-------------------onerror");
                        Tools.resultErrorMessage(response, context);

                        LoadDialogUtils.closeDialog(mDialog);

                        isRuning = false;
                    }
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
     * Resumes from the first missing piece in order: no zip downloads it, no extracted dir or no
     * content.json unzips again, and with both present it goes straight to toView. A zip already
     * on disk is not MD5-checked here.
     */
    public void checkFile() {
        if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {
            isZipDownload = true;
            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
        } else if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir())) {
            unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
        } else if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content.json")) {
            unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
        } else {
            checkExamNotDownload(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());
        }

    }

    /**
     * Extracts zipPath/fileName into zipPath/dir and continues with checkExamNotDownload on the
     * calling thread. When called on the handler's own thread, as from case 4, the queued codes 5
     * and 6 are handled only after this method returns.
     */
    public void unzipExamFile(String zipPath, String fileName, String dir) {
        Message msg5 = new Message();
        msg5.what = 5;
        handler.sendMessage(msg5);
        try {
            Tools.unzipFile(zipPath + "/" + fileName, zipPath + "/" + dir);

            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
            checkExamNotDownload(zipPath, dir);
        } catch (IOException e) {
            System.out.println("题目加载失败,请重试 e " + e);
            Message msg = new Message();
            msg.what = 6;
            isRuning = false;
            handler.sendMessage(msg);
            showDownloadFailedDialog();
        } finally {
            // finally posts code 6 once more on both paths.
            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
        }
    }

    /**
     * Passes straight through to toView.
     */
    public void checkExamNotDownload(String local, String dir) {
        toView(local, dir);
    }

    /**
     * Downloads url on an OkHttp worker and reports through the handler: 0 on start, 1 per
     * progress step, 4 on success, 2 plus 3 on a non-cancelled read error, and only 2 on an OkHttp
     * failure.
     */
    public void downloadFile(String url) {
        // A cancel requested earlier stops here with code 7, which clears isRuning.
        if (cancelDownload) {
            Message msg = new Message();
            msg.what = 7;
            handler.sendMessage(msg);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The Looper is prepared and then quit before loop(), so loop() returns at once
                // and the thread ends right after enqueueing; the callbacks run on OkHttp's own
                // threads.
                Looper.prepare();
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
                Log.i("DOWNLOAD", "startTime=" + System.currentTimeMillis());

                OkHttpClient okHttpClient = new OkHttpClient();
                final Request request = new Request.Builder()
                        .url(url)
                        .build();
                final okhttp3.Call call = okHttpClient.newCall(request);
                // Kept so onDownloadCancelCallback can cancel the request in flight.
                downloadCall = call;
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {

                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                        e.printStackTrace();
                        Log.i("DOWNLOAD", "download failed");
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;
                        String  savePath = URLUtils.SAVEPATH;
                        // A zip goes into SAVEPATH; any other file goes into the current exam's
                        // dir under SAVEPATH.
                        if (!isZipDownload) {
                            savePath = URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir();
                        }
                        System.out.println("savePath is " + savePath);
                        try {
                            is = response.body().byteStream();
                            // A status outside 200 to 299 becomes an IOException, so it takes the
                            // same catch path as a broken stream.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            // contentLength is -1 when the size is unknown and progress is then
                            // skipped. Example: 512 of 2048 bytes gives (int)(0.25 * 100) = 25.
                            long total = response.body().contentLength();
                            File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                if (total > 0) {
                                    int progress = (int) (sum * 1.0f / total * 100);
                                    onDownloading(progress);
                                }
                            }
                            fos.flush();
                            onDownloadSuccess();

                        } catch (Exception e) {
                            System.out.println("初始化失败请重试 e " + e);
                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);
                            e.printStackTrace();
                            // A cancelled call makes the read fail; the flag keeps that from
                            // opening the retry dialog.
                            if (!cancelDownload) {
                                onDownloadFailed();
                            }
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
        System.out.println("-------thread is " + thread.isAlive());

    }

    /**
     * Non-cancelable dialog whose retry button calls info(), restarting the upload flow with a
     * fresh URL and MD5 from the server. Width is six sevenths of the screen by integer division:
     * 1080 px gives 1080/7*6 = 924.
     */
    private void showDownloadFailedDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);//定义一个弹窗

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        dialog.setCancelable(false);
        ImageView img = view.findViewById(R.id.dialog_image);
        img.setImageDrawable(context.getResources().getDrawable(R.drawable.download_failed_dialog_img));
        TextView title = view.findViewById(R.id.alert_Title_text);
        title.setText("考试资源下载失败，请重试");
        TextView sureBtn = view.findViewById(R.id.btn_agree_high_opion);
        sureBtn.setText("重试");
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                info();
            }
        });
        // 将对话框实例显示出来
        dialog.show();
        dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels/7*6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * cancelDownload is set by a user cancel and cleared only in info(); downloadCall is the
     * latest OkHttp request.
     */
    private boolean cancelDownload = false;
    private okhttp3.Call downloadCall;

    /**
     * Dismisses the progress dialog, sets the cancel flag and cancels the request; the flag then
     * stops downloadFile, the read error path and case 4.
     */
    @Override
    public void onDownloadCancelCallback() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        cancelDownload = true;
        if (downloadCall != null) {
            downloadCall.cancel();
        }
    }

    /**
     * Shows a non-cancelable loading dialog, logs a heartbeat through WebSocketService and fetches
     * the server time, so the login window check uses the server clock rather than the device's.
     */
    public void getNowTime() {
        if (mDialog != null) {
            LoadDialogUtils.closeDialog(mDialog);
        }
        mDialog = LoadDialogUtils.createLoadingDialog(context, "");
        mDialog.setCancelable(false);
        Tools.getPersistentObject();
        WebSocketService.sendMessage(WebSocketService.HEART , "MyExamAdapter /api/app/date/now" , null, -1);

        isRuning = true;
        String time = System.currentTimeMillis() + "";
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time);
        String encryptKey = aesKey.substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(encryptKey))
                .build();

        /**创建 网络请求接口 实例**/
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        // Only uid is sent in the encrypted body for this request.
        Map map = new HashMap();

        String uid = Tools.getLoginUser(context).getId();
        map.put("uid", uid);

        Gson gson = new Gson();
        String jsonStringss = gson.toJson(map);
        String param = Tools.JsonToAesParams(jsonStringss, encryptKey);

        RequestBody eParams = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param);
        request.now(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time, Tools.getSignature(context, time), eParams).enqueue(new retrofit2.Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                // Both body and data must be non-null; otherwise the flow ends with an error toast
                // and a logged heartbeat.
                if (response.body() != null && response.body().getData() != null) {
                    System.out.println("----------MyExamAdapter /api/app/date/now");
                    LoadDialogUtils.closeDialog(mDialog);
                    WebSocketService.sendMessage(WebSocketService.HEART , "MyExamAdapter /api/app/date/now "+response.body().getData().getSysTime() , null, -1);
                    // sysTime is compared directly with the values DateTools.stringToLong returns,
                    // so both must use the same unit.
                    nowTime = Long.parseLong(response.body().getData().getSysTime());
                    //比较登陆考试时间
                    long loginStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                    long loginEndTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                    System.out.println("---------------------- loginStartTime is " + loginStartTime);
                    System.out.println("---------------------- endStartTime is " + loginEndTime);
                    // Both bounds are inclusive. Outside the window, a paper with a recorded first
                    // login still starts; one without, seen as the string "null" after
                    // concatenation, is refused with a toast.
                    if (nowTime >= loginStartTime && nowTime <= loginEndTime) {
                        toBeginExam();
                    } else {
                        String firstLoginTime = "" + MyApplication.getInstance().getMyExam().getFirstLoginDateVal();
                        if (firstLoginTime.equalsIgnoreCase("null")) {
                            isRuning = false;
                            Tools.showToast(context, "当前考试不可进入，请查看考试时间");
                            WebSocketService.sendMessage(WebSocketService.HEART , "MyExamAdapter /api/app/date/now 当前考试不可进入，请查看考试时间 "+response.body().getData().getSysTime() , null, -1);
                        } else {
                            toBeginExam();
                        }
                    }
                } else {
                    isRuning = false;

                    LoadDialogUtils.closeDialog(mDialog);
                    Tools.showToast(context, "获取时间错误");
                    WebSocketService.sendMessage(WebSocketService.HEART , "MyExamAdapter /api/app/date/now error" , null, -1);
                }
            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART , "MyExamAdapter /api/app/date/now onFailure "+t , null, -1);
                Tools.connectFailure(context);
                isRuning = false;
                LoadDialogUtils.closeDialog(mDialog);
            }
        });
    }

    /**
     * Starts the exam screen at most once per adapter: the first call closes mDialog, clears
     * isCanTouch, logs the join event and opens BeginExamActivity with type "exam"; later calls
     * only toast.
     */
    public void toBeginExam() {
        if (isCanTouch) {
            if (mDialog != null) {
                LoadDialogUtils.closeDialog(mDialog);
            }
            isCanTouch = false;
            eventAdd();
            Intent intent = new Intent(context, BeginExamActivity.class);
            intent.putExtra("type", "exam");
            context.startActivity(intent);
        } else {
            Tools.showToast(context, "请勿重复点击");
        }
    }

    /**
     * Reports a "join" operation for the current exam's paper and sign id, with device and client
     * details, using the same encrypted request scheme; the response is only logged, so a failure
     * does not hold back the exam screen.
     */
    public void eventAdd() {
        WebSocketService.sendMessage(WebSocketService.HEART , "BeginExamActivity /api/app/event/add" , null, -1);

        String time = System.currentTimeMillis() + "";
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time);
        String encryptKey = aesKey.substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(encryptKey))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map map = new HashMap();

        String uid = Tools.getLoginUser(context).getId();
        map.put("uid", uid);
        map.put("appOpDate", System.currentTimeMillis());
        map.put("clientName", "ArtPlatform_andorid");
        map.put("clientSys", "android");
        // Build.VERSION.SDK is a string, so Integer.valueOf sends the API level as a number.
        map.put("clientSysVer", Integer.valueOf(Build.VERSION.SDK));
        map.put("clientVer",Tools.getVersionName(context) );
        map.put("deviceName", Build.BRAND +" "+ Build.MODEL);
        map.put("opCode", "join");
        map.put("opJsonVal", "");
        map.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());
        map.put("paperQuestionId", "");
        map.put("questionId", "");
        map.put("questionVer", "");
        map.put("userPaperUuid", "");
        map.put("userSignId", MyApplication.getInstance().getMyExam().getId());

        Gson gson = new Gson();
        String jsonStringss = gson.toJson(map);
        String param = Tools.JsonToAesParams(jsonStringss, encryptKey);

        RequestBody eParams = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param);
        request.add(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time, Tools.getSignature(context, time), eParams).enqueue(new retrofit2.Callback<CancelOrderResult>() {
            @Override
            public void onResponse(Call<CancelOrderResult> call, Response<CancelOrderResult> response) {
                WebSocketService.sendMessage(WebSocketService.HEART , "BeginExamActivity /api/app/event/add success " , null, -1);
            }

            @Override
            public void onFailure(Call<CancelOrderResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART , "BeginExamActivity /api/app/event/add onFailure "+t , null, -1);

            }
        });
    }

    /**
     * Cancelable help dialog about practice exams; the image is hidden and the text aligned to the
     * start.
     */
    private void showExamDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);//定义一个弹窗

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        dialog.setCancelable(true);
        ImageView img = view.findViewById(R.id.dialog_image);
        img.setVisibility(View.GONE);
        TextView title = view.findViewById(R.id.alert_Title_text);
        title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        title.setText("什么是模拟考/练习考？\n\n模拟考/练习考是为了让考生熟悉考试流程而存在，不计算成绩，可多次提交");
        TextView sureBtn = view.findViewById(R.id.btn_agree_high_opion);
        sureBtn.setText("我已知晓");
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 将对话框实例显示出来
        dialog.show();
        dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels/7*6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The button navigates to navigation_my through the NavController of nav_host_fragment, so
     * context must be an Activity hosting that fragment.
     */
    private void showDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);//定义一个弹窗

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();

        TextView title = view.findViewById(R.id.alert_Title_text);
        title.setText("当前账号未进行认证，认证后才可进行报名考试");
        TextView goAuthBtn = view.findViewById(R.id.btn_agree_high_opion);
        goAuthBtn.setText("去认证");
        goAuthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NavController navController = Navigation.findNavController((Activity)context, R.id.nav_host_fragment);
                navController.navigate(R.id.navigation_my);
            }
        });
        // 将对话框实例显示出来
        dialog.show();
        dialog.getWindow().setLayout(((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows a ShowQRView built from the exam number, serial number and third value; tapping the
     * layout with id no dismisses it. Package-private so ShowQrClickListener can call it.
     */
    final void showQR(String examNum, String sereialNum, String num) {
        View view = new ShowQRView(context).initViewWithdata(examNum, sereialNum, num);
        Dialog mdialog = new AlertDialog.Builder(context).setView(view).create();
        RelativeLayout cancelLayout = (RelativeLayout) view.findViewById(R.id.no);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mdialog.dismiss();

            }
        });


        mdialog.show();
        mdialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels/7*6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
