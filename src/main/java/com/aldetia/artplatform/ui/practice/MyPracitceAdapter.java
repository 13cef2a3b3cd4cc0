/*
 * Builds one list row per signed-up paper, with a practice button and a practice-record button,
 * and drives the path from a tap to the question screen. A practice tap stores the row as JSON and
 * may check the server clock against the paper's login window. It then logs a join event and shows
 * a start dialog. info() fetches the archive URL and MD5, checkFile() downloads or unzips as
 * needed, and toView() decrypts the content JSON, builds a NewExam summary and opens
 * NewExamNoSlideSubmitActivity. Download and unzip steps report to a Handler through message codes
 * 0 to 7, and the cancelDownload flag stops pending and running downloads.
 */
package com.aldetia.artplatform.ui.practice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.ZipAndUploadCallback;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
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
import java.util.Collections;
import java.util.Comparator;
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
 * Rows are MySignUpListResult.Data.PaperName items. The adapter is also the DownloadListener whose
 * callbacks post to the handler, and it is the DownloadDialogCallback passed to the progress
 * dialog in handler case 0, so a cancel there reaches onDownloadCancelCallback.
 */
public class MyPracitceAdapter extends ArrayAdapter implements DownloadListener, DownloadDialogCallback {

    /**
     * Layout resource inflated for every row in getView.
     */
    private final int resourceId;
    private ZipAndUploadCallback callback;
    /**
     * A single slot shared by the progress dialog of handler case 0 and the loading dialog of
     * getNowTime. Each new dialog replaces the reference, so close calls act on the latest one
     * only.
     */
    private Dialog mDialog;
    private final Context context;
    /**
     * Overwritten by each getView call, so it holds whichever row was built last. The click
     * listeners read their button's tag instead.
     */
    private MySignUpListResult.Data.PaperName myExam;
    private MySignUpListResult.Data.PaperName selectExam;
    private String savePath;
    /**
     * Last path segment of the archive URL. It is set in info()'s success branch and read by
     * checkFile and handler case 4 to find the archive under URLUtils.SAVEPATH.
     */
    private String fileName;
    private String dir;
    AlertDialog connectDialog ;
    private long nowTime;
    private String witchButton = "";
    private boolean isCanTouch = true;
    private String url;
    /**
     * True while the paper archive itself is being fetched. downloadFile then saves into SAVEPATH,
     * and handler case 4 verifies the result. When false, files go into SAVEPATH/<dir> and case 4
     * does nothing.
     */
    private boolean isZipDownload = false;
    /**
     * Loading dialog shown by handler case 5 while an archive is unzipped. Cases 2 and 6 close it.
     */
    private Dialog unzipDialog;

    private String btn;
    private int downloadCount = 0;
    /**
     * Set true by getNowTime. It is cleared on request failures, on a cancelled download and by
     * handler cases 2, 3 and 7, so it marks a request or download chain in progress.
     */
    private boolean isRuning = false;
    /**
     * Latest start dialog built by showQuestion or showRecordDownload. Its button handlers pass it
     * to BeginPracitceActivity.
     */
    AlertDialog downloadDialog;
    /**
     * When equal to "-1", getView hides the practice button.
     */
    private String orderStatus;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the adapter. Download
     * callbacks that run on OkHttp threads therefore touch dialogs only through these message
     * codes. Code 0 opens the progress dialog, 1 sets its percent, 2 closes both dialogs, and 3
     * resets state and offers a retry. Code 4 verifies a finished archive, 5 and 6 open and close
     * the unzip dialog, and 7 clears isRuning after a cancel.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0 :
                    // A second progress dialog is opened only when none is showing, so a repeated
                    // code 0 does not stack dialogs.
                    if (mDialog == null || !mDialog.isShowing()) {
                        mDialog = (new LoadDialogUtils()).createProgressDialog(context, MyPracitceAdapter.this);
                    }
                    break;
                case 1 :
                    // arg1 is the 0 to 100 percent computed in the download loop.
                    LoadDialogUtils.setProgress(mDialog,msg.arg1);
                    break;
                case 2 :
                    LoadDialogUtils.closeDialog(mDialog);
                    LoadDialogUtils.closeDialog(unzipDialog);
                    isRuning = false;
                    break;
                // A failed download resets the counters and closes the progress dialog before
                // showing the non-cancelable retry dialog.
                case 3 :
                    downloadCount = 0;
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    showDownloadFailedDialog();
                    break;
                case 4 :
                    // Only archive downloads are verified here. The flag is cleared first so that
                    // a re-download can set it again.
                    if(isZipDownload) {
                        LoadDialogUtils.closeDialog(mDialog);
                        isZipDownload = false;
                        // The archive is unzipped only when it exists and its MD5 matches the
                        // server's formalExamPaperMd5, compared without regard to case. A missing
                        // file or a mismatch starts a new download of the same URL. This repeats
                        // until the hashes match, a download fails, or cancelDownload makes
                        // downloadFile return early.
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
                case 5 :
                    // Case 5 is sent by unzipExamFile just before the archive is extracted.
                    unzipDialog = LoadDialogUtils.createLoadingDialog(context, "加载题目中...");
                    break;
                case 6 :
                    LoadDialogUtils.closeDialog(unzipDialog);
                    break;
                case 7 :
                    isRuning = false;
                    break;
            }
        }
    };


    /**
     * btn and orderStatus are only stored. orderStatus must not be null, because getView calls
     * equalsIgnoreCase on it.
     */
    public MyPracitceAdapter(Context context, int textViewResourceId, List<MySignUpListResult.Data.PaperName> objects,String btn,String orderStatus) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context = context;
        this.btn = btn;
        this.orderStatus = orderStatus;
    }

    /**
     * A new row view is inflated on each call, and convertView is not reused. Each button's tag
     * holds the row's own item, so a click acts on the paper its row was built for.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        myExam = (MySignUpListResult.Data.PaperName)getItem(position);
        View view  = LayoutInflater.from(getContext()).inflate(resourceId,null);
        TextView examNameText = (TextView)view.findViewById(R.id.exam_name_text);
        examNameText.setTag(myExam);
        // The selected exam type is set to "exam" each time a row is built.
        Tools.setSelectExamType(context,"exam");
        examNameText.setText(myExam.getPaperName());
        TextView examMajorText = (TextView)view.findViewById(R.id.exam_major_text);
        examMajorText.setText(myExam.getSubjectName());
        TextView examLevelText = (TextView)view.findViewById(R.id.exam_level_text);
        examLevelText.setText(myExam.getLevelName());
        ImageView helpIcon = (ImageView)view.findViewById(R.id.help_icon);
        helpIcon.setVisibility(View.GONE);

        TextView examBtn = (TextView)view.findViewById(R.id.exam_button);

        TextView simulate_button = (TextView)view.findViewById(R.id.simulate_button);
        System.out.println("----------------myExam.getExamStatus() is " + myExam.getExamType() );
        // With orderStatus "-1", only the record button stays, stretched to full width and 40dp
        // high, with 30dp side margins and 20dp top and bottom margins.
        if(orderStatus.equalsIgnoreCase("-1")){
            examBtn.setVisibility(View.GONE);
            RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(context, 40));
            btnLayout.setMargins(Tools.dip2px(context,30),Tools.dip2px(context,20),Tools.dip2px(context,30),Tools.dip2px(context,20));
            simulate_button.setLayoutParams(btnLayout);
        }
        simulate_button.setText("练习记录");
        simulate_button.setTag(myExam);
        simulate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records are looked up for the tapped row's paper. Only when at least one record
                // file exists is the paper persisted and the record dialog shown; otherwise a
                // toast is shown.
                MySignUpListResult.Data.PaperName selectexam = (MySignUpListResult.Data.PaperName)simulate_button.getTag();
                ArrayList selectRecordExams = new ArrayList();
                selectRecordExams = initRecordList(selectexam);
                if(selectRecordExams.size() > 0){
                    String objectString = new Gson().toJson((MySignUpListResult.Data.PaperName)simulate_button.getTag());
                    Tools.persistentObject(context,objectString);
                    showRecordDownload(selectexam);
                }else{
                    Tools.showToast(context,"无练习记录");
                }
            }
        });

        examBtn.setText("去练习");
        examBtn.setTag(myExam);
        MySignUpListResult.Data.PaperName tempPaperName = (MySignUpListResult.Data.PaperName)examBtn.getTag();
        examBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MySignUpListResult.Data.PaperName paperName = (MySignUpListResult.Data.PaperName)examBtn.getTag();

                // The tapped paper is persisted before either branch. Later steps read the current
                // paper from MyApplication.getInstance().getMyExam(), several of them after
                // calling Tools.getPersistentObject().
                String objectString = new Gson().toJson((MySignUpListResult.Data.PaperName)examBtn.getTag());
                Tools.persistentObject(context,objectString);
                // the login window of the tapped row decides whether the server time has to be checked
                if(paperName.getLoginStartTimeVal() != null && paperName.getLoginEndTimeVal() != null){
                    // The server time is fetched only when the device's zone ID is exactly
                    // "GMT+08:00". In any other zone, only the dialog is shown and the tap goes no
                    // further.
                    if(Tools.getCurrentTimeZone().equalsIgnoreCase("GMT+08:00")){
                        getNowTime();
                    }else{
                        showTimezoneDialog();
                    }
                }else{
                    toBeginExam();
                }
            }
        });

        return view;
    }

    /**
     * This returns the record files of a paper, newest first. A file belongs to the paper when its
     * name starts with "<id>_<paperId>_"; directories are skipped.
     */
    public ArrayList initRecordList(MySignUpListResult.Data.PaperName myPaper){
        // Files are listed from the root of URLUtils.SAVEPATH only, and the array is indexed
        // without a null check.
        File[] folder = Tools.getDirFiles(URLUtils.SAVEPATH + "/");
        ArrayList<File> allInputRecords = new ArrayList<File>();
        for (int i = 0; i < folder.length; i++) {
            if (!folder[i].isDirectory()) {
                // The trailing underscore keeps ids apart. For id 12 and paperId 7, the prefix
                // "12_7_" matches "12_7_500.json" but not "12_70_500.json".
                if (folder[i].getName().startsWith(myPaper.getId() + "_" + myPaper.getPaperId() + "_")) {
                    allInputRecords.add(folder[i]);
                }
            }
        }

        // the third "_"-separated part of a record file name is its time stamp
        ArrayList inputHistoryList = new ArrayList();
        for (int i = 0; i < allInputRecords.size(); i++) {
            // The name is cut at its first dot, and then the third "_" part is taken, so
            // "12_7_500.json" gives "500".
            String timeStampString = allInputRecords.get(i).getName().split("\\.")[0].split("_")[2];
            inputHistoryList.add(timeStampString);
        }
        //进行从大到小排序
        Collections.sort(inputHistoryList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });

        //获取按照时间排序的文件路径集合
        ArrayList<File> files = new ArrayList<File>();
        // Each sorted stamp is matched back to a file by recomputing the same third part. The
        // inner loop stops at the first file with that stamp.
        for(int i =0;i < inputHistoryList.size();i++){
            String timeString = (String) inputHistoryList.get(i);
            for(int j =0; j < allInputRecords.size();j++){
                if(timeString.equalsIgnoreCase(allInputRecords.get(j).getName().split("\\.")[0].split("_")[2])){
                    File tempFile = (File)allInputRecords.get(j);
                    files.add(tempFile);
                    break;
                }
            }
        }
        return files;
    }

    /**
     * A one-button dialog asks the user to set the zone. Pressing it only cancels the dialog, and
     * nothing else is retried.
     */
    private void showTimezoneDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout,null,false);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .create();
        TextView titleTextView = (TextView)contentView.findViewById(R.id.alert_Title_text);
        String titleText = "请将系统时间设定为北京时间（时区设置为中国）";
        titleTextView.setText(titleText);
        TextView agreeButton = (TextView) contentView.findViewById(R.id.btn_agree_high_opion);
        agreeButton.setText("确定");
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
        // The width is three quarters of the display width, so a 1080-pixel display gives 270 * 3
        // = 810. The cast requires the adapter's context to be an Activity.
        int dialogWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth()/4;
        dialog.getWindow().setLayout(dialogWidth*3,WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Runs on an OkHttp callback thread, so the percent is forwarded to the handler as code 1
     * instead of touching the dialog directly.
     */
    @Override
    public void onDownloading(int progress) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = progress;
        handler.sendMessage(msg);
    }

    /**
     * Code 3 closes the progress dialog and shows the retry dialog. isRuning is also cleared here,
     * on the calling thread.
     */
    @Override
    public void onDownloadFailed() {
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
        isRuning = false;
    }

    /**
     * Code 4 makes the handler check the MD5 of the saved archive before it is unzipped.
     */
    @Override
    public void onDownloadSuccess() {
        Message msg = new Message();
        msg.what = 4;
        handler.sendMessage(msg);
        Log.i("DOWNLOAD","download success");
    }

    /**
     * Opens the record list screen with the paper passed under the extra key "paperName".
     */
    public void toPracitceView(MySignUpListResult.Data.PaperName paperName){
        Intent intent = new Intent(context, PracitceRecordListActivity.class);
        intent.putExtra("paperName",paperName);
        context.startActivity(intent);
    }

    public void toView(String savePath,String dir){
        // The worker thread closes mDialog. Because quitSafely runs before loop(), loop() returns
        // at once and the thread ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if(mDialog != null){
                    LoadDialogUtils.closeDialog(mDialog);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
        String contentJson = "";
        if(Tools.fileIsExists(savePath + "/" + dir + "/content_shuffle.json")){
            // 如果乱序文件存在  读取乱序文件
            contentJson = Tools.ReadTxtFile(savePath + "/" + dir + "/content_shuffle.json");
        }else{
            contentJson = Tools.ReadTxtFile(savePath + "/" + dir + "/content.json");
        }
        // The decryption key is the first 16 characters of the MD5 of URLUtils.PaperSecret joined
        // with the current paper's paperId. The same paper id must be current here as when the
        // archive was fetched.
        String key = EncryptUtils.md5(URLUtils.PaperSecret+ MyApplication.getInstance().getMyExam().getPaperId()).substring(0,16);
        String decryString = EncryptUtils.decrypt(key,contentJson);


        String jsonstr=decryString;
        Gson mgson = new Gson();
        // The decrypted text is parsed into the group and question tree that the loop below
        // flattens.
        ExamModel examModel=mgson.fromJson(jsonstr, ExamModel.class);
        // A single NewExam is reused across groups. Its text, group id, question count, score and
        // answer count are overwritten per group, so after the loop they describe the last group,
        // while exams collects the questions of every group.
        NewExam newExam = new NewExam();
        ArrayList<Exam> exams = new ArrayList<>();
        for(int i =0; i < examModel.getGroupList().size(); i++){
            GroupListModel groupListModel = examModel.getGroupList().get(i);
            ArrayList<QuestionListModel> questionListModels =  groupListModel.getQuestionList();
            System.out.println("questionlist size is "+ questionListModels.size());
            newExam.setText(groupListModel.getMsg());
            newExam.setGroupId(groupListModel.getbId());
            // These totals restart for each group. The score is the sum of that group's question
            // scores.
            long examScore = 0;
            int answerCount = 0;
            for(int j=0;j<questionListModels.size();j++) {
                QuestionListModel questionListModel = questionListModels.get(j);
                examScore += questionListModel.getScore();
                // The question payload is itself a JSON string and is parsed a second time to get
                // its message text.
                StringQuestionModel question = mgson.fromJson(questionListModel.getQuestionDto().getQuestion(), StringQuestionModel.class);
                System.out.println("-----questionListModel.getQuestionId() is " + questionListModel.toString());
                Exam exam = new Exam();
                exam.setGroupId(groupListModel.getbId());
                exam.setGroupMsg(groupListModel.getMsg());
                exam.setbId(questionListModel.getbId());
                exam.setQuestionId(questionListModel.getQuestionId());
                exam.setQuestionListModel(questionListModel);
                exam.setSavePath(savePath);
                exam.setDir(dir);
                exam.setText(question.getMsg());
                // New entries start with status "-1" and sizes "0".
                exam.setStatus("-1");
                exam.setTotalSize("0");
                exam.setCurrentSize("0");
                // A missing sortType becomes "0".
                if(questionListModel.getSortType() != null){
                    exam.setSortType(questionListModel.getSortType());
                }else{
                    exam.setSortType("0");
                }
                exams.add(exam);
                // The saved answer is looked up by paperId, group id, bId, question id and sign-up
                // id. Only the first row returned is inspected.
                ArrayList<StatusModel> rs_list =   Tools.selectWithExamIdAndTestId(context,MyApplication.getInstance().getMyExam().getPaperId() +"",exam.getGroupId(),exam.getbId(),exam.getQuestionId(),MyApplication.getInstance().getMyExam().getId()+"");
                System.out.println("answers.size() is "+ rs_list.size() );
                if(rs_list.size() > 0 && rs_list.get(0).getAnswers() != null){
                    // For question type "91", an answer of "[]" or "" counts as unanswered. For
                    // other types only "" does, so "[]" there counts as answered.
                    if(rs_list.get(0).getQuestionType().equalsIgnoreCase("91")){
                        if(!rs_list.get(0).getAnswers().equalsIgnoreCase("[]") && !rs_list.get(0).getAnswers().equalsIgnoreCase("")){
                            answerCount += 1;
                        }
                    }else{
                        if(!rs_list.get(0).getAnswers().equalsIgnoreCase("")){
                            answerCount += 1;
                        }
                    }

                }

            }
            newExam.setExamNum(questionListModels.size());
            newExam.setExamScore(examScore);
            newExam.setExams(exams);
            newExam.setAnswerCount(answerCount);
        }

        Tools.getPersistentObject();

        // The built summary and model are attached to the current paper and persisted as JSON
        // before the question screen opens, where that screen can read them back.
        MyApplication.getInstance().getMyExam().setNewExam(newExam);
        MyApplication.getInstance().getMyExam().setExamModel(examModel);
        String xx = new Gson().toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(context,xx);

        Intent toNewExamIntent = new Intent(context, NewExamNoSlideSubmitActivity.class);
        context.startActivity(toNewExamIntent);
    }

    /**
     * Fetches the archive URL and MD5 for the current paper and then hands off to checkFile. It is
     * also the retry action of the download failure dialog.
     */
    public void info(){
        Tools.getPersistentObject();
        String timeStampString = "" + System.currentTimeMillis();
        // The per-request secret is the first 16 characters of the MD5 of the token followed by
        // the timestamp. It encrypts the body and configures the response converter, and the same
        // timestamp is sent in the header and signature.
        String secret = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + timeStampString ).substring(0,16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(secret))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        //Retrofit2.0传参采用@Body RequestBody类型
        MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("application/json; charset=utf-8");

        // The body carries the user id, the sign-up id and the paper id as a string.
        Map<String,Object> loginParams = new HashMap<String,Object>();
        loginParams.put("uid", Tools.getLoginUser(context).getId());
        loginParams.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        loginParams.put("paperId", MyApplication.getInstance().getMyExam().getPaperId() + "");
        String str = new Gson().toJson(loginParams);
        String params = Tools.JsonToAesParams(str, secret);
        RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN,params);

        //发送请求获取响应
        Call<UserSignInfo> call = request.userSignInfo(
                // header里参数
                Tools.getLoginUser(context).getToken(),
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(context),
                timeStampString,
                Tools.getSignature(context, timeStampString),
                // body里的参数
                body
        );
        call.enqueue(new retrofit2.Callback<UserSignInfo>() {
                         @Override
                         public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                             if(response.body() != null){
                                 // The code is parsed as an integer, and 0 means success. A
                                 // non-numeric code would throw here.
                                 if(Integer.parseInt(response.body().getCode()) == 0){
                                     LoadDialogUtils.closeDialog(mDialog);
                                     System.out.println("--------response.body().getData().getZipUrl() is " + response.body().getData().getFormalExamPaperUrl());
                                     MyApplication.getInstance().getMyExam().setFormalExamPaperUrl(response.body().getData().getFormalExamPaperUrl());
                                     MyApplication.getInstance().getMyExam().setFormalExamPaperMd5(response.body().getData().getFormalExamPaperMd5());

                                     String tempUrl = response.body().getData().getFormalExamPaperUrl();
                                     // fileName is the text after the last "/", and dir is the
                                     // part before its first dot. For example, ".../paper_3.zip"
                                     // gives "paper_3.zip" and "paper_3", while "a.b.zip" gives a
                                     // dir of "a".
                                     fileName = tempUrl.substring(tempUrl.lastIndexOf("/")+1);
                                     String[] fileNameArray = fileName.split("\\.");
                                     MyApplication.getInstance().getMyExam().setDir(fileNameArray[0]);

                                     String xx = new Gson().toJson(MyApplication.getInstance().getMyExam());
                                     Tools.persistentObject(context,xx);
                                     // Clearing the flag lets a download run again after an
                                     // earlier cancel. This is the only place it is reset.
                                     cancelDownload = false;
                                     checkFile();

                                 }else{
                                     System.out.println("-------------------onerror");
                                     // A non-zero code shows the server's error message and ends
                                     // the chain.
                                     Tools.resultErrorMessage(response, context);
                                     LoadDialogUtils.closeDialog(mDialog);
                                     isRuning = false;
                                 }
                             }else{
                                 // A response without a body is treated like a connection failure.
                                 LoadDialogUtils.closeDialog(mDialog);
                                 isRuning = false;
                                 Tools.connectFailure(context);
                             }

                         }
                         @Override
                         public void onFailure(Call<UserSignInfo> call, Throwable throwable) {
                             System.out.println("------------info-------onFailure");
                             LoadDialogUtils.closeDialog(mDialog);
                             isRuning = false;
                             Tools.connectFailure(context);
                         }
                     }
        );
    }

    /**
     * Decides the next step from what is on disk. A missing archive is downloaded. A missing
     * folder, or a folder without content.json, is re-extracted. Otherwise the content is opened
     * directly. Every branch that succeeds ends in toView.
     */
    public void checkFile(){

        if(!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)){
            isZipDownload = true;
            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
        }else{
            if(!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir())){
                unzipExamFile(URLUtils.SAVEPATH,fileName,MyApplication.getInstance().getMyExam().getDir());  // 只解压文件
            }else{
                if(!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content.json")){
                    // 解压文件夹中没有content.json
                    unzipExamFile(URLUtils.SAVEPATH,fileName,MyApplication.getInstance().getMyExam().getDir());
                }else{
                    checkExamNotDownload(URLUtils.SAVEPATH,MyApplication.getInstance().getMyExam().getDir());
                }
            }
        }
    }
    /**
     * Shows the unzip dialog through code 5, then extracts the archive into savePath/dir and goes
     * on to toView. It is called from checkFile and from handler case 4 after the MD5 check.
     */
    public void unzipExamFile(String savePath,String fileName,String dir){
        Message msg = new Message();
        msg.what = 5;
        handler.sendMessage(msg);
        try {
            Tools.unzipFile(savePath + "/" + fileName,savePath + "/" + dir);
            Message donemsg = new Message();
            donemsg.what = 6;
            handler.sendMessage(donemsg);
            checkExamNotDownload(savePath,dir);
        } catch (IOException e) {
            System.out.println("题目加载失败,请重试 e " + e);
            Message failedmsg = new Message();
            failedmsg.what = 6;
            isRuning = false;
            handler.sendMessage(failedmsg);
            showDownloadFailedDialog();
        }finally {
            Message donemsg = new Message();
            donemsg.what = 6;
            handler.sendMessage(donemsg);
        }
    }
    /**
     * Forwards straight to toView. The content is read from savePath/dir/content.json or its
     * shuffled variant.
     */
    public void checkExamNotDownload(String savePath,String dir){
        toView(savePath,dir);
    }



    /**
     * Returns before any network work when a cancel is pending, and sends code 7 so isRuning is
     * cleared.
     */
    public void downloadFile(String url){
        if(cancelDownload){
            Message msg = new Message();
            msg.what = 7;
            handler.sendMessage(msg);
            return;
        }
        // The new thread only posts code 0 and enqueues the OkHttp call. The transfer and its
        // callbacks run on OkHttp's own threads, and this thread ends right after enqueueing.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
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
                call.enqueue(new okhttp3.Callback() {

                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        Message donemsg = new Message();
                        donemsg.what = 2;
                        handler.sendMessage(donemsg);
                        e.printStackTrace();
                        Log.i("DOWNLOAD","download failed");
                        onDownloadFailed();

                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        int len = 0;
                        //储存下载文件的目录
                        String savePath = URLUtils.SAVEPATH;
                        // Archive downloads go into SAVEPATH itself, where checkFile and handler
                        // case 4 look for fileName. Other downloads go into the paper's unzipped
                        // folder.
                        if(!isZipDownload){
                            savePath += "/"+ MyApplication.getInstance().getMyExam().getDir();
                        }

                        System.out.println("savePath is " + savePath);
                        byte[] buf = new byte[2048];
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            // A non-2xx status is turned into an exception, so the catch block
                            // below removes the file and reports the failure.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            is = response.body().byteStream();
                            long total = response.body().contentLength();
                            // The file name is the URL's last segment, the same rule info() uses
                            // for fileName, so the archive lands where case 4 checks it.
                            File file = new File(savePath, url.substring(url.lastIndexOf("/")+1));
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                // Cancellation is checked before each 2048-byte chunk is written,
                                // so a cancel stops the stream within one chunk.
                                if (cancelDownload) {
                                    break;
                                }
                                fos.write(buf, 0, len);
                                sum += len;
                                // This is the percentage of bytes received so far; for example,
                                // 1024 of 4096 gives 25. When the server sends no length,
                                // contentLength() is -1 and no progress is reported.
                                if (total > 0) {
                                    int progress = (int) (sum * 1.0f / total * 100);
                                    //下载中更新进度条
                                    onDownloading(progress);
                                }
                            }
                            fos.flush();
                            // A cancelled transfer leaves no partial file behind. Code 7 clears
                            // isRuning without showing the failure dialog.
                            if (cancelDownload) {
                                file.delete();
                                Message donemsg = new Message();
                                donemsg.what = 7;
                                handler.sendMessage(donemsg);
                                return;
                            }
                            //下载完成
                            onDownloadSuccess();
                        } catch (Exception e) {
                            System.out.println("初始化失败请重试 e " + e);
                            // Any error while writing deletes the partial file. Code 2 closes the
                            // dialogs, and onDownloadFailed then offers the retry dialog.
                            new File(savePath, url.substring(url.lastIndexOf("/")+1)).delete();
                            Message donemsg = new Message();
                            donemsg.what = 2;
                            handler.sendMessage(donemsg);
                            e.printStackTrace();
                            onDownloadFailed();
                        } finally {
                            // The stream and file are each closed on their own, so an error
                            // closing one does not skip the other.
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
                // quitSafely before loop() makes loop() return at once, so this thread exits after
                // enqueueing the call.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        });
        thread.start();
        System.out.println("-------thread is " + thread.isAlive());

    }



    /**
     * The dialog cannot be dismissed by back or outside taps. Its only button calls info(), which
     * fetches the URL and MD5 again before downloading.
     */
    private void showDownloadFailedDialog(){
        final View contentView = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout,null,false);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .create();
        dialog.setCancelable(false);
        ImageView imageView = contentView.findViewById(R.id.dialog_image);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.download_failed_dialog_img));
        TextView titleTextView = (TextView)contentView.findViewById(R.id.alert_Title_text);
        String titleText = "考试资源下载失败，请重试";
        titleTextView.setText(titleText);
        TextView agreeButton = (TextView) contentView.findViewById(R.id.btn_agree_high_opion);
        agreeButton.setText("重试");
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                info();
            }
        });
        dialog.show();
        DisplayMetrics dm2 = context.getResources().getDisplayMetrics();
        int mScreenWidth2 = dm2.widthPixels;
        // Integer division happens before multiplying. A 1080-pixel width gives 1080 / 7 = 154,
        // then 154 * 6 = 924.
        int dialogWidth3 = mScreenWidth2/7*6;
        dialog.getWindow().setLayout(dialogWidth3,WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set by onDownloadCancelCallback and cleared in info()'s success branch.
     */
    private boolean cancelDownload = false;
    @Override
    public void onDownloadCancelCallback() {
        if(mDialog !=null) {
            mDialog.dismiss();
        }
        // This flag is read at the start of downloadFile and while a stream is read. A cancel stops
        // the next download, such as the re-fetch after an MD5 mismatch, and a stream that is
        // already running stops and its file is removed.
        cancelDownload = true;
    }

    /**
     * Replaces any open dialog with a loading dialog that cannot be cancelled, marks the chain
     * running, and asks the server for its current time. Access is then decided against the login
     * window of the current paper in MyApplication.
     */
    public void getNowTime(){
        if(mDialog != null) {
            LoadDialogUtils.closeDialog(mDialog);
        }
        mDialog = LoadDialogUtils.createLoadingDialog(context,"");
        mDialog.setCancelable(false);

        Tools.getPersistentObject();

        isRuning = true;
        String timeStampString = "" + System.currentTimeMillis();
        String secret = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + timeStampString).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(secret))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        //Retrofit2.0传参采用@Body RequestBody类型
        MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("application/json; charset=utf-8");

        // Only the user id is sent, encrypted with the same per-request secret scheme as info().
        Map<String,Object> loginParams = new HashMap<String,Object>();
        loginParams.put("uid", Tools.getLoginUser(context).getId());
        String str = new Gson().toJson(loginParams);
        String params = Tools.JsonToAesParams(str, secret);
        RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN,params);

        //发送请求获取响应
        Call<NowResult> call = request.now(
                // header里参数
                Tools.getLoginUser(context).getToken(),
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(context),
                timeStampString,
                Tools.getSignature(context, timeStampString),
                // body里的参数
                body
        );
        call.enqueue(new retrofit2.Callback<NowResult>() {
                         @Override
                         public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                             if(response.body() != null && response.body().getData() != null){
                                 System.out.println("----------MyExamAdapter /api/app/date/now");
                                 LoadDialogUtils.closeDialog(mDialog);
                                 // The server time is parsed as a long and compared with both
                                 // login bounds, which are parsed with the "yyyy-MM-dd HH:mm:ss"
                                 // pattern. A server time equal to either bound counts as inside
                                 // the window.
                                 nowTime = Long.parseLong(response.body().getData().getSysTime());

                                 long loginStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                                 long endStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                                 System.out.println("---------------------- loginStartTime is " + loginStartTime);
                                 System.out.println("---------------------- endStartTime is " + endStartTime);
                                 if((nowTime >= loginStartTime && nowTime <= endStartTime) ){
                                     toBeginExam();
                                 }else{
                                     // Outside the window, entry is still allowed when a
                                     // first-login value exists. A null value concatenates to
                                     // "null", so a paper with no first login is refused with a
                                     // toast.
                                     if((MyApplication.getInstance().getMyExam().getFirstLoginDateVal() + "").equalsIgnoreCase("null")){
                                         isRuning = false;
                                         Tools.showToast(context,"当前考试不可进入，请查看考试时间");
                                     }else{
                                         toBeginExam();
                                     }
                                 }

                             }else{
                                 // A missing body or missing data ends the chain with an error
                                 // toast.
                                 isRuning = false;
                                 LoadDialogUtils.closeDialog(mDialog);
                                 Tools.showToast(context,"获取时间错误");
                             }

                         }
                         @Override
                         public void onFailure(Call<NowResult> call, Throwable throwable) {
                             Tools.connectFailure(context);
                             isRuning = false;
                             LoadDialogUtils.closeDialog(mDialog);
                         }
                     }
        );
    }




    /**
     * Closes any open dialog, blocks further touches, sends the join event without waiting for it,
     * and shows the start dialog.
     */
    public void toBeginExam(){
        if (mDialog != null) {
            LoadDialogUtils.closeDialog(mDialog);
        }
        isCanTouch = false;
        eventAdd();
        showQuestion();
    }

    /**
     * BeginPracitceActivity is created directly, only to build the dialog view and handle its
     * button. The click reads downloadDialog when it fires, so it sees the dialog assigned just
     * below.
     */
    private void showQuestion(){
        BeginPracitceActivity beginPracitceActivity = new BeginPracitceActivity();
        View contentView = beginPracitceActivity.initDownloadView(context);
        AppCompatTextView beginButton = contentView.findViewById(R.id.begin_exam_button);
        beginButton.setText("去练习");
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginPracitceActivity.toExam(null,downloadDialog);
            }
        });
        downloadDialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .create();
        downloadDialog.setCancelable(true);
        downloadDialog.show();
    }

    /**
     * Same dialog as showQuestion, but its button opens the records of the given paper through
     * toRecordView.
     */
    private void showRecordDownload(MySignUpListResult.Data.PaperName paperName){
        BeginPracitceActivity beginPracitceActivity = new BeginPracitceActivity();
        View contentView = beginPracitceActivity.initDownloadView(context);
        AppCompatTextView beginButton = contentView.findViewById(R.id.begin_exam_button);
        beginButton.setText("查看练习记录");
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginPracitceActivity.toRecordView(paperName,downloadDialog);
            }
        });
        downloadDialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .create();
        downloadDialog.setCancelable(true);
        downloadDialog.show();
    }

    /**
     * Reports a "join" operation with the device, OS level and app version for the current paper
     * and sign-up. Both callbacks are empty, so the outcome never affects the flow.
     */
    public void eventAdd(){

        String timeStampString = "" + System.currentTimeMillis();
        String secret = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + timeStampString ).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(secret))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        //Retrofit2.0传参采用@Body RequestBody类型
        MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("application/json; charset=utf-8");

        Map<String,Object> loginParams = new HashMap<String,Object>();
        loginParams.put("uid", Tools.getLoginUser(context).getId());
        loginParams.put("appOpDate",System.currentTimeMillis());
        loginParams.put("clientName","ArtPlatform_andorid");
        loginParams.put("clientSys","android");
        // Build.VERSION.SDK is a string, and Integer.valueOf turns it into the number sent as
        // clientSysVer.
        loginParams.put("clientSysVer", Integer.valueOf(android.os.Build.VERSION.SDK));
        loginParams.put("clientVer",Tools.getVersionName(context));
        loginParams.put("deviceName",android.os.Build.BRAND + " " + android.os.Build.MODEL);
        loginParams.put("opCode","join");
        loginParams.put("opJsonVal","");
        loginParams.put("paperId",MyApplication.getInstance().getMyExam().getPaperId());
        loginParams.put("paperQuestionId","");
        loginParams.put("questionId","");
        loginParams.put("questionVer","");
        loginParams.put("userPaperUuid","");
        loginParams.put("userSignId",MyApplication.getInstance().getMyExam().getId());

        String str = new Gson().toJson(loginParams);
        String params = Tools.JsonToAesParams(str, secret);
        RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN,params);

        //发送请求获取响应
        Call<CancelOrderResult> call = request.add(
                // header里参数
                Tools.getLoginUser(context).getToken(),
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(context),
                timeStampString,
                Tools.getSignature(context, timeStampString),
                // body里的参数
                body
        );
        call.enqueue(new retrofit2.Callback<CancelOrderResult>() {
            @Override
            public void onResponse(Call<CancelOrderResult> call, Response<CancelOrderResult> response) {

            }

            @Override
            public void onFailure(Call<CancelOrderResult> call, Throwable t) {

            }
        });
    }


    /**
     * Explains practice and mock exams in a cancelable dialog with the image hidden and
     * left-aligned text, sized to 6/7 of the screen width like the failure dialog.
     */
    private void showExamDialog() {
        final View contentView = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .create();
        dialog.setCancelable(true);
        ImageView imageView = contentView.findViewById(R.id.dialog_image);
        imageView.setVisibility(View.GONE);
        TextView titleTextView = (TextView) contentView.findViewById(R.id.alert_Title_text);
        titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        String titleText = "什么是模拟考/练习考？\n\n模拟考/练习考是为了让考生熟悉考试流程而存在，不计算成绩，可多次提交";
        titleTextView.setText(titleText);
        TextView agreeButton = (TextView) contentView.findViewById(R.id.btn_agree_high_opion);
        agreeButton.setText("我已知晓");
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        DisplayMetrics dm2 = context.getResources().getDisplayMetrics();
        int mScreenWidth2 = dm2.widthPixels;
        int dialogWidth3 = mScreenWidth2 / 7 * 6;
        dialog.getWindow().setLayout(dialogWidth3, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
