/*
 * Lists signed-up exam papers as rows and, when a row's exam button is tapped, gets that paper
 * ready on the device before opening InstitutionBGActivity. The button stores the row's paper and
 * calls info(), which fetches the paper archive's URL and MD5 onto the exam held by MyApplication.
 * checkFile() then downloads, unzips or goes straight to toView(), which decrypts the questions,
 * builds the group and answer summary, persists the exam and starts the next screen. Download
 * threads report back through Message codes 0 to 7 on one handler that owns the progress and
 * loading dialogs. A second path, checkExamAvailable() then getNowTime() then toBeginExam(),
 * checks availability and the server clock against the login window before opening
 * BeginExamActivity.
 */
package com.aldetia.artplatform.ui.institution;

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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.ExamRefreshCallback;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.exam.ZipAndUploadCallback;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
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
 * Implements DownloadListener so the download code reports progress, failure and success through
 * this adapter's own methods. It implements DownloadDialogCallback because the adapter passes
 * itself to the progress dialog, so cancelling that dialog reaches onDownloadCancelCallback. All
 * rows share the fields below, so only one paper's download or unzip state is held at a time.
 */
public class InstitutionExamAdapter  extends ArrayAdapter implements DownloadListener, DownloadDialogCallback {
    private final int resourceId;
    private final Context context;
    private String savePath;
    private String url;
    private String dir;
    /**
     * Server time as parsed in getNowTime, compared against the exam's login window.
     */
    private long nowTime;
    /**
     * Loading dialog opened by message 5 around unzipping and closed by messages 2 and 6.
     */
    private Dialog unzipDialog;
    /**
     * Last segment of the paper archive URL. It is set by info() and by the four-tap handler in
     * getView, and read by checkFile, case 4 and unzipExamFile.
     */
    private String fileName;
    private String btn ;
    private String witchButton="";
    /**
     * Guards toBeginExam. It is private and only ever set to false, so one adapter instance opens
     * BeginExamActivity at most once.
     */
    private boolean isCanTouch = true;
    /**
     * One slot shared by the request loading dialogs and the download progress dialog. Each new
     * dialog replaces the previous reference.
     */
    private Dialog mDialog;
    /**
     * The paper whose exam button was tapped last. toView takes the decryption key's paper id and
     * the exam-time keys from it.
     */
    private MySignUpListResult.Data.PaperName selectExam;
    /**
     * True while the archive download is in flight. It makes the download save into SAVEPATH
     * itself and lets case 4 run the MD5 check, which clears it.
     */
    private boolean isZipDownload = false;
    private int downloadCount = 0;

    AlertDialog connectDialog;
    private boolean isRuning = false;

    /**
     * callback receives the four-tap request on a paper name. refreshCallback is asked to reload
     * the list when checkExamAvailable reports the paper withdrawn.
     */
    public InstitutionExamAdapter(Context context, int resource, List<MySignUpListResult.Data.PaperName> objects, String btn, ZipAndUploadCallback callback, ExamRefreshCallback refreshCallback){
        super(context, resource, objects);
        resourceId = resource;
        this.context = context;
        this.btn = btn;
        this.callback = callback;
        this.refreshCallback = refreshCallback;

    }
    /**
     * Overwritten by every getView call, so it holds whichever row was bound last, not the tapped
     * one.
     */
    private MySignUpListResult.Data.PaperName myExam;

    /**
     * Inflates a new row on every call without reusing convertView and binds the paper at position
     * to it. The listeners read their paper from view tags rather than from myExam, because the
     * field changes with each bound row.
     */
    @Override
    public View getView (int position, View convertView, final ViewGroup parent) {
        myExam = (MySignUpListResult.Data.PaperName) getItem(position); // 获取当前项的实例
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);// 实例化一个对象
        // One-element arrays let the anonymous listener update its own tap counter and guard. They
        // live as long as this row view.
        final int[] mHits = {0};
        final boolean[] isZiping = {false};
        final TextView nameText = view.findViewById(R.id.exam_name_text);
        nameText.setTag(myExam);
        Tools.setSelectExamType(context,"exam");
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Four taps on the name call callback.zipOnClick with the archive's base name. For a
            // URL ending in /p1.zip that base name is p1. The counter resets at four, and isZiping
            // lets only the first such trigger through for this row view. The tap also overwrites
            // the shared fileName field.
            mHits[0]++;
            System.out.println("-------------------hide count is "+mHits[0]);
            if (mHits[0] >= 4) {
                mHits[0] = 0;
                System.out.println("-------------------id  is "+((MySignUpListResult.Data.PaperName)nameText.getTag()).getId());
                String url = ((MySignUpListResult.Data.PaperName)nameText.getTag()).getFormalExamPaperUrl();
                fileName = url.substring(url.lastIndexOf("/")+1);
                String[] fileNames = fileName.split("\\.");
                if (!isZiping[0]){
                    isZiping[0] = true;
                    mHits[0] = 0;
                    callback.zipOnClick(fileNames[0],(MySignUpListResult.Data.PaperName)nameText.getTag());
                }
            }
            }
        });
        nameText.setText(myExam.getPaperName());

        final TextView subjectText = view.findViewById(R.id.exam_major_text);
        subjectText.setText(myExam.getSubjectName());
        final TextView timeText = view.findViewById(R.id.exam_time_text);
        // For papers not marked offline, the display start and end replace the raw values when
        // they are not null. Both values are split on spaces. When their first parts match
        // case-insensitively, only the end's second part is shown: a start of "A 09:00" and an end
        // of "A 11:00" read "A 09:00 至", then "11:00" on the next line.
        if (!myExam.getExamWay().equalsIgnoreCase("offline")){
            String str1time = myExam.getExamStartDateVal();
            String str2time = myExam.getExamEndDateVal();

            if (myExam.getDisplayExamStartDateVal() != null){
                str1time = myExam.getDisplayExamStartDateVal();
            }
            if (myExam.getDisplayExamEndDateVal() != null){
                str2time = myExam.getDisplayExamEndDateVal();
            }
            String[] dayTime1 = str1time.split(" ");
            String[] dayTime2 = str2time.split(" ");

            if (dayTime1[0].equalsIgnoreCase(dayTime2[0])){
                timeText.setText(str1time + " 至\n" + dayTime2[1]);
            }else {
                timeText.setText(str1time + " 至\n" + str2time);
            }
        }else{
            // Offline papers replace the time label and value with fixed text, and no times are
            // read.
            final TextView timeLabel = view.findViewById(R.id.exam_time_label);
            timeLabel.setText("考试方式");
            timeText.setText("线下考试");
          }
        final TextView levelText = view.findViewById(R.id.exam_level_text);
        levelText.setText(myExam.getLevelName());
        final TextView durationText = view.findViewById(R.id.exam_duration_text);
        final TextView durationLabel = view.findViewById(R.id.exam_duration_name);
        // -1 from getExamMin marks an untimed paper. Both the value and its label are then hidden,
        // so the text set here is not displayed.
        if (myExam.getExamMin() != -1){
            durationText.setText(myExam.getExamMin()+"分钟");
        }else{
            durationText.setText("不限时");
            durationText.setVisibility(View.GONE);
            durationLabel.setVisibility(View.GONE);
        }
        final TextView examBtn = view.findViewById(R.id.exam_button);
        examBtn.setTag(myExam);
        TextView simulate = view.findViewById(R.id.simulate_button);
        examBtn.setVisibility(View.VISIBLE);

        examBtn.setTag(myExam);
        examBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//如果点击的是立即考试
                // Records this row's paper for toView and persists its JSON through Tools before
                // info() starts the request chain.
                selectExam = ((MySignUpListResult.Data.PaperName)examBtn.getTag());
                Gson gson = new Gson();
                String jsonString = gson.toJson((MySignUpListResult.Data.PaperName)examBtn.getTag());
                System.out.println("-----jsonString is "+jsonString);
                Tools.persistentObject(context,jsonString);
                info();
            }
        });

        return view;
    }
    private ZipAndUploadCallback callback;
    private ExamRefreshCallback refreshCallback;
    private void showTimezoneDialog(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View oneButtonView = inflater.inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog connectDialog = new AlertDialog.Builder(context)
                .setView(oneButtonView).create();
        TextView title = oneButtonView.findViewById(R.id.alert_Title_text);
        title.setText("请将系统时间设定为北京时间（时区设置为中国）");
        TextView confirmBtn = oneButtonView.findViewById(R.id.btn_agree_high_opion);
        confirmBtn.setText("确定");
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectDialog.cancel();
            }
        });
        connectDialog.show();
        connectDialog.getWindow().setLayout((( android.app.Activity)context).getWindowManager().getDefaultDisplay().getWidth()/4 * 3, WindowManager.LayoutParams.WRAP_CONTENT);
    }



    private boolean cancelDownload = false;

    /**
     * Asks the server whether the exam held by MyApplication is still available. On code 0, an
     * available value of "1" continues to getNowTime(). Any other value shows a toast and asks
     * refreshCallback to reload the list. A response with a null body changes nothing here, and
     * the loading dialog is left as it is.
     */
    public void checkExamAvailable(){
        Tools.getPersistentObject();
        final String timeStamp= System.currentTimeMillis()+"";
        // The per-request key is the first 16 characters of md5(login token + millisecond
        // timestamp). It encrypts the JSON body and is given to the converter, and the same
        // timestamp goes into the headers and the signature. info(), getNowTime() and eventAdd()
        // build their requests the same way.
        final String token=EncryptUtils.md5(Tools.getLoginUser(context).getToken()+timeStamp).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(token))    //设置 Json 转换器
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String,Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        // The sign id and paper id come from MyApplication's exam, not from selectExam.
        map.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        map.put("paperId", MyApplication.getInstance().getMyExam().getPaperId()+"");
        Gson gson =new Gson();
        String json=gson.toJson(map);
        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json,token));
        Call<UserSignInfo> call = request.userSignInfo(Tools.getLoginUser(context).getToken(),URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),timeStamp,Tools.getSignature(context,timeStamp),params);
        //注册异步任务
        call.enqueue(new retrofit2.Callback<UserSignInfo>() {
            @Override
            public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                if (null!=response.body()){
                    // getCode() is parsed as an int and only 0 counts as success. Any other code
                    // goes to Tools.resultErrorMessage and closes the dialog.
                    if (Integer.parseInt(response.body().getCode())==0){
                        LoadDialogUtils.closeDialog(mDialog);
                        System.out.println("--------response.body().getData().getAvailable() is "+response.body().getData().getAvailable());
                        if (response.body().getData().getAvailable().equalsIgnoreCase("1")){
                            getNowTime();
                        }else{
                            Tools.showToast(context,"本场考试已下架");
                            refreshCallback.refreshList();
                        }
                    }else{
                        System.out.println("-------------------onerror");
                        Tools.resultErrorMessage(response,context);
                        LoadDialogUtils.closeDialog(mDialog);
                        isRuning = false;
                    }
                }
            }
            @Override
            public void onFailure(Call<UserSignInfo> call,  Throwable e) {
                System.out.println("------------info-------"+"onFailure");
                LoadDialogUtils.closeDialog(mDialog);
                isRuning = false;
                Tools.connectFailure(context);
            }
        });
    }

    /**
     * Sends the same sign-info request as checkExamAvailable, but uses the reply to learn where
     * the paper archive lives. On code 0 the archive URL and MD5 are copied onto MyApplication's
     * exam and its persisted copy is rewritten. checkFile() then decides what to do with the local
     * files.
     */
    public void info(){
        Tools.getPersistentObject();
        final String timeStamp= System.currentTimeMillis()+"";
        final String token=EncryptUtils.md5(Tools.getLoginUser(context).getToken()+timeStamp).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(token))    //设置 Json 转换器
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        //注意：这里已经封装好了，把要传入的参数传入下面一个方法中即可。
        Map<String,Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        map.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        map.put("paperId", MyApplication.getInstance().getMyExam().getPaperId()+"");
        Gson gson =new Gson();
        String json=gson.toJson(map);
        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json,token));
        Call<UserSignInfo> call = request.userSignInfo(Tools.getLoginUser(context).getToken(),URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),timeStamp,Tools.getSignature(context,timeStamp),params);
        //注册异步任务
        call.enqueue(new retrofit2.Callback<UserSignInfo>() {
            @Override
            public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                if (null!=response.body()){
                    if (Integer.parseInt(response.body().getCode())==0){
                        LoadDialogUtils.closeDialog(mDialog);
                        System.out.println("--------response.body().getData().getZipUrl() is "+response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperUrl(response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperMd5(response.body().getData().getFormalExamPaperMd5());
                        String paperUrl = response.body().getData().getFormalExamPaperUrl();
                        // fileName is the URL's last segment and dir is the part before its first
                        // dot. A URL ending in /p1.v2.zip gives fileName p1.v2.zip and dir p1.
                        // checkFile, the download's save path, case 4 and toView all build paths
                        // from these two values.
                        fileName = (paperUrl.substring(paperUrl.lastIndexOf("/")+1));
                        String[] fileNames = fileName.split("\\.");
                        MyApplication.getInstance().getMyExam().setDir(fileNames[0]);
                        Gson json = new Gson();
                        String jsonString = json.toJson(MyApplication.getInstance().getMyExam());
                        Tools.persistentObject(context,jsonString);
                        // Clears a cancel left over from an earlier progress dialog, so the coming
                        // downloadFile call goes ahead.
                        cancelDownload = false;
                        checkFile();

                    }else{
                        System.out.println("-------------------onerror");
                        Tools.resultErrorMessage(response,context);
                        LoadDialogUtils.closeDialog(mDialog);
                        isRuning = false;

                    }
                }

            }
            @Override
            public void onFailure(Call<UserSignInfo> call,  Throwable e) {
                System.out.println("------------info-------"+"onFailure");
                LoadDialogUtils.closeDialog(mDialog);
                isRuning = false;
                Tools.connectFailure(context);

            }
        });
    }

    /**
     * Checks the local cache from the outside in. If no archive is under SAVEPATH, it downloads
     * one. If an archive has no folder, or the folder has no content.json, it unzips again. If all
     * are present, it goes straight to toView through checkExamNotDownload. Only content.json is
     * checked inside the folder.
     */
    public void checkFile(){
        if (!Tools.fileIsExists(URLUtils.SAVEPATH+"/"+fileName)){
            // Set before the download so that onResponse saves into SAVEPATH itself and case 4
            // runs the MD5 check afterwards.
            isZipDownload = true;
            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());

        } else {
            if (!Tools.fileIsExists(URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir())){
                unzipExamFile(URLUtils.SAVEPATH,fileName,MyApplication.getInstance().getMyExam().getDir());
            }else{
                if (!Tools.fileIsExists(URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/content.json")){
                    unzipExamFile(URLUtils.SAVEPATH,fileName,MyApplication.getInstance().getMyExam().getDir());
                }else{

                    checkExamNotDownload(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());

                }

            }

        }
    }

    /**
     * Extracts SAVEPATH/fileName into SAVEPATH/dir on the calling thread. Message 5 opens the
     * loading dialog before it starts and message 6 closes it. On success it goes on to toView. An
     * IOException clears isRuning and shows the retry dialog instead.
     */
    public void unzipExamFile(String savePath ,String fileName,String dir){
        Message message1 = new Message();

        message1.what = 5;
        handler.sendMessage(message1);
        try {
            Tools.unzipFile(savePath+"/"+fileName , savePath+"/"+dir);
            Message message = new Message();
            message.what = 6;
            handler.sendMessage(message);
            checkExamNotDownload(savePath,dir);
        } catch (IOException e) {
            System.out.println("题目加载失败,请重试 e "+e);
            Message message = new Message();
            message.what = 6;
            isRuning = false;
            handler.sendMessage(message);
            showDownloadFailedDialog();
        }finally {
            Message message = new Message();
            message.what = 6;
            handler.sendMessage(message);
        }
    }

    /**
     * Forwards to toView, passing the folder name as toView's second argument, which toView calls
     * fileName.
     */
    public void checkExamNotDownload(String savePath,String dir){
        toView(savePath,dir);

    }
    /**
     * Fetches url with OkHttp and reports through the DownloadListener methods and handler
     * messages. If the progress dialog was cancelled since info() last ran, only message 7 is
     * sent, which clears isRuning, and nothing is fetched.
     */
    public void downloadFile(String url) {
        if (cancelDownload){
            Message message = new Message();
            message.what = 7;
            handler.sendMessage(message);
        }else{
            // The worker thread only posts message 0 to open the progress dialog and enqueues the
            // OkHttp call. enqueue returns at once and OkHttp runs the callbacks on its own
            // threads. Because quit() is called before loop(), loop() returns immediately and the
            // thread ends right after enqueueing.
            Thread downThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                    String apkUrl = url;
                    Log.i("DOWNLOAD", "startTime=" + System.currentTimeMillis());

                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(apkUrl)
                            .build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            Message message = new Message();
                            message.what = 2;
                            handler.sendMessage(message);

                            e.printStackTrace();
                            Log.i("DOWNLOAD", "download failed");
                        }

                        @Override
                        public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                            InputStream is = null;
                            byte[] buf = new byte[2048];
                            int len = 0;
                            FileOutputStream fos = null;
                            String savePath;
                            // isZipDownload is read here on OkHttp's thread. The archive goes to
                            // SAVEPATH and any other download goes into the unpacked paper's
                            // folder named by dir.
                            if (isZipDownload){
                                savePath = URLUtils.SAVEPATH;
                            }else{
                                savePath = URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir();
                            }
                            System.out.println("savePath is "+savePath);
                            try {
                                // A non-2xx status is turned into an IOException so it takes the
                                // same failure path as a broken stream.
                                if (!response.isSuccessful()) {
                                    throw new IOException("HTTP " + response.code());
                                }
                                is = response.body().byteStream();
                                long total = response.body().contentLength();
                                // Data is written to the URL's last segment plus ".tmp" and renamed
                                // to the last segment once complete. For the paper URL, that name
                                // matches the fileName that checkFile() and message 4 look for.
                                File file = new File(savePath, apkUrl.substring(apkUrl.lastIndexOf("/") + 1) + ".tmp");
                                fos = new FileOutputStream(file);
                                long sum = 0;
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    sum += len;
                                    // Percent is computed in float. For example, 512000 of 2048000
                                    // bytes gives 25. When the length is unknown, OkHttp reports
                                    // -1 and no progress is reported.
                                    if (total > 0) {
                                        int progress = (int) (sum * 1.0f / total * 100);
                                        onDownloading(progress);
                                    }
                                }
                                fos.flush();
                                // An exception skips this rename, so a partial stream stays under
                                // the .tmp name and checkFile does not find it under the final
                                // name.
                                file.renameTo(new File(savePath, apkUrl.substring(apkUrl.lastIndexOf("/") + 1)));
                                // 下载完成
                                onDownloadSuccess();
                            } catch (Exception e) {
                                System.out.println("初始化失败请重试 e "+e);
                                Message message = new Message();
                                message.what = 2;
                                handler.sendMessage(message);

                                e.printStackTrace();
                                onDownloadFailed();
                            } finally {
                                if (is != null)
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                    }
                                if (fos != null)
                                    try {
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
            downThread.start();
            System.out.println("-------thread is "+downThread.isAlive());
        }

    }


    /**
     * Created without a Looper argument, so it handles messages on the thread that built the
     * adapter, and every dialog change goes through it. Codes: 0 opens the progress dialog, 1
     * carries the percent in arg1, 2 closes the dialogs, 3 means failure with retry, 4 means
     * download done, 5 and 6 open and close the unzip dialog, and 7 means the download was skipped
     * after a cancel.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                // A new progress dialog is made only when none is showing. The adapter is passed
                // as its callback, so cancelling the dialog calls onDownloadCancelCallback.
                if (mDialog == null ||(!mDialog.isShowing())){
                    LoadDialogUtils loadDialogUtils = new LoadDialogUtils();
                    mDialog = loadDialogUtils.createProgressDialog(context,InstitutionExamAdapter.this);
                }
                    break;
                case 1:
                    LoadDialogUtils.setProgress(mDialog,msg.arg1);
                    break;
                case 2:
                    LoadDialogUtils.closeDialog(mDialog);
                    LoadDialogUtils.closeDialog(unzipDialog);
                    isRuning = false;
                    break;
                case 3:
                    // Resets the download state and offers the retry dialog, whose button starts
                    // again from info().
                    downloadCount = 0;
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    showDownloadFailedDialog();
                    break;
                case 4:
                    // Only archive downloads are checked. The MD5 is compared with the server's
                    // value ignoring case. A mismatch deletes the file and shows the retry dialog,
                    // a missing file starts the download again, and a match unzips on this
                    // handler's thread.
                    if (isZipDownload){
                        LoadDialogUtils.closeDialog(mDialog);
                        isZipDownload = false;
                        if (Tools.fileIsExists(URLUtils.SAVEPATH+"/"+fileName)){
                            String md5 = Tools.getFileMD5(new File(URLUtils.SAVEPATH+"/"+fileName));
                            System.out.println("-------md5 is " +md5);
                            if (md5.equalsIgnoreCase(MyApplication.getInstance().getMyExam().getFormalExamPaperMd5())){
                                unzipExamFile(URLUtils.SAVEPATH,fileName,MyApplication.getInstance().getMyExam().getDir());
                            }else{
                                // Deleting the archive that failed the check makes checkFile
                                // download it again after a retry rather than reuse it.
                                new File(URLUtils.SAVEPATH+"/"+fileName).delete();
                                onDownloadFailed();
                            }
                        }else{
                            isZipDownload = true;
                            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                        }
                    }
                    break;
                case 5:
                    // Each message 5 creates a new loading dialog in unzipDialog. Cases 2 and 6
                    // close it.
                    unzipDialog = LoadDialogUtils.createLoadingDialog(context,"加载题目中...");
                    break;
                case 6:
                    LoadDialogUtils.closeDialog(unzipDialog);
                    break;

                case 7:
                    // Sent only by downloadFile when a cancel is pending.
                    isRuning = false;
                    break;


            }
        }
    };


    /**
     * Called from OkHttp's thread for each chunk while the length is known. It forwards the
     * percent in arg1 so that the progress dialog is updated on the handler's thread.
     */
    @Override
    public void onDownloading(int progress) {
        Message message = new Message();
        message.what = 1;
        message.arg1 = progress;
        handler.sendMessage(message);
    }

    /**
     * Called from the download's catch block and from case 4 on an MD5 mismatch. Message 3 shows
     * the retry dialog.
     */
    @Override
    public void onDownloadFailed() {
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
        isRuning = false;
    }

    /**
     * Message 4 carries no data. Case 4 rereads fileName and the expected MD5 from shared state.
     */
    @Override
    public void onDownloadSuccess() {
        Message message = new Message();
        message.what = 4;
        handler.sendMessage(message);
        Log.i("DOWNLOAD","download success");
    }



    /**
     * Turns the unpacked paper folder into the exam model and opens InstitutionBGActivity. The
     * second parameter holds the folder name (dir), not the archive name.
     */
    public void toView(String savePath,String fileName){
        // This helper thread only closes mDialog. It is started and not joined, so the rest of
        // this method runs on the caller's thread alongside it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                    if (mDialog != null){
                        LoadDialogUtils.closeDialog(mDialog);
                    }

                Looper.myLooper().quit();
                Looper.loop();
            }
        });
        thread.start();
        Gson gson = new Gson();
        String json;
        // content_shuffle.json is used once it exists. On first entry content.json is read, and
        // below it is written back as content_shuffle.json, encrypted with the same key, so later
        // entries read that copy.
        if (!Tools.fileIsExists(savePath+"/"+fileName+"/content_shuffle.json")){
            json = Tools.ReadTxtFile(savePath+"/"+fileName+"/content.json");
        }else{
            json = Tools.ReadTxtFile(savePath+"/"+fileName+"/content_shuffle.json");
        }
        // The decryption key is the first 16 characters of md5(PaperSecret + paper id from
        // selectExam). It depends only on the paper, not on the login token used for requests.
        String md5 = EncryptUtils.md5(URLUtils.PaperSecret+""+selectExam.getPaperId()).substring(0,16);
        json = EncryptUtils.decrypt(md5,json);//使用不同的key解密不同
        // As BeginExamActivity leaves them for the answer sheet and the finish screen: the
        // paper's content_shuffle.json and the exam-time row of this sitting.
        if (!Tools.fileIsExists(savePath+"/"+fileName+"/content_shuffle.json")){
            Tools.writeQuestionFileData(context, savePath+"/"+fileName+"/", "content_shuffle", Tools.contentJsonToAesParams(json, md5));
        }
        // An exam-time row is inserted only when none exists for this paper id and sign id, so the
        // first entry's millisecond time is kept on later entries.
        if (Tools.selectExamTimeWithExamIdUserSignId(context, selectExam.getPaperId()+"", selectExam.getId()+"").size() <= 0){
            Tools.insertExamTime(context, selectExam.getPaperId()+"", selectExam.getId()+"", System.currentTimeMillis()+"");
        }
        gson = new Gson();
        ExamModel examModel = gson.fromJson(json,ExamModel.class);
        List<GroupListModel> listModels;
        // One NewExam is reused for every group. Its text, group id, question count, score and
        // answer count are overwritten for each group and end with the last group's values.
        // examList keeps collecting the questions of all groups and is set as its exams on each
        // pass. With an empty group list, none of these setters run.
        NewExam newExam = new NewExam();
        ArrayList<Exam> examList = new ArrayList<>();
        for (int i = 0;i<examModel.getGroupList().size();i++){
            listModels =  examModel.getGroupList();
            ArrayList<QuestionListModel> m = listModels.get(i).getQuestionList();
            System.out.println("questionlist size is "+m.size());
            newExam.setText(listModels.get(i).getMsg());
            newExam.setGroupId(listModels.get(i).getbId());
            int answerCount = 0;
            long groupScores =0;
            for (int j = 0;j<m.size();j++){
                QuestionListModel questionListModel = m.get(j);
                // Each score is cast to long before it is added to the group total.
                groupScores = groupScores + (long) questionListModel.getScore();
                StringQuestionModel questionDto;
                // Each question's body is JSON stored as a string, so it is parsed a second time
                // into StringQuestionModel to get its msg.
                String content=questionListModel.getQuestionDto().getQuestion();
                questionDto = gson.fromJson(content,StringQuestionModel.class);
                System.out.println("-----questionListModel.getQuestionId() is "+questionListModel.toString());
                Exam exam = new Exam();
                exam.setGroupId(listModels.get(i).getbId());
                exam.setGroupMsg(listModels.get(i).getMsg());
                exam.setbId(questionListModel.getbId());
                exam.setQuestionId(questionListModel.getQuestionId());
                exam.setQuestionListModel(questionListModel);
                exam.setSavePath(savePath);
                exam.setDir(fileName);
                exam.setText(questionDto.getMsg());
                // New entries start with status -1 and sizes 0. No saved status is copied onto the
                // Exam here.
                exam.setStatus("-1");
                exam.setTotalSize("0");
                exam.setCurrentSize("0");
                // A missing sort type defaults to "0".
                if (questionListModel.getSortType() != null){
                    exam.setSortType(questionListModel.getSortType());
                }else{
                    exam.setSortType("0");
                }
                examList.add(exam);
                // Saved answers are looked up by paper id and sign id from MyApplication's exam,
                // plus the question's group id, bId and question id. Only the first returned row
                // is examined. A null answer or an empty string counts as unanswered.
                ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context,MyApplication.getInstance().getMyExam().getPaperId()+"",exam.getGroupId(),exam.getbId(),exam.getQuestionId(),MyApplication.getInstance().getMyExam().getId()+"");
                System.out.println("answers.size() is "+answers.size());
                if (answers.size() >0){
                    if (answers.get(0).getAnswers() != null){
                        // 题型 91 的空答案也可能是 "[]"
                        if (answers.get(0).getQuestionType().equalsIgnoreCase("91")){
                            if (!answers.get(0).getAnswers().equalsIgnoreCase("[]") && !answers.get(0).getAnswers().equalsIgnoreCase("")){
                                answerCount++;
                            }
                        }else{
                            if (!answers.get(0).getAnswers().equalsIgnoreCase("")){
                                answerCount++;
                            }
                        }
                    }
                }
            }
            newExam.setExamNum(m.size());
            newExam.setExamScore(groupScores);
            newExam.setExams(examList);
            newExam.setAnswerCount(answerCount);
        }
        Tools.getPersistentObject();
        // The built NewExam and ExamModel are set on MyApplication's exam, and its persisted JSON
        // is rewritten before InstitutionBGActivity starts.
        MyApplication.getInstance().getMyExam().setNewExam(newExam);
        MyApplication.getInstance().getMyExam().setExamModel(examModel);
        Gson myExamGson = new Gson();
        String myExamJson = myExamGson.toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(context,myExamJson);
        Intent intent = new Intent(context, InstitutionBGActivity.class);
        context.startActivity(intent);
    }




    /**
     * Shows a non-cancelable failure dialog six sevenths of the screen width: on a 1080 px screen,
     * 1080 / 7 = 154 and times 6 gives 924 px. Its only button retries from info(), which fetches
     * the URL again and reruns checkFile.
     */
    private void showDownloadFailedDialog(){
        //创建下载失败提示弹窗
        LayoutInflater inflater = LayoutInflater.from(context);
        View oneButtonView = inflater.inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog connectDialog = new AlertDialog.Builder(context)
                .setView(oneButtonView).create();
        connectDialog.setCancelable(false);
        ImageView img = (ImageView) oneButtonView.findViewById(R.id.dialog_image);
        img.setImageDrawable(context.getResources().getDrawable(R.drawable.download_failed_dialog_img));
        TextView title = (TextView) oneButtonView.findViewById(R.id.alert_Title_text);
        title.setText("考试资源下载失败，请重试");
        TextView confirmBtn = (TextView) oneButtonView.findViewById(R.id.btn_agree_high_opion);
        confirmBtn.setText("重试");
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectDialog.dismiss();
               info();
            }
        });
        connectDialog.show();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        connectDialog.getWindow().setLayout((dm.widthPixels / 7)*6, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Dismisses the progress dialog and sets cancelDownload. The flag is read only at the start of
     * downloadFile, so a transfer already running continues. It stops later calls, such as the
     * re-download in case 4, until info() clears it.
     */
    @Override
    public void onDownloadCancelCallback() {
        if (mDialog != null){
            mDialog.dismiss();
        }
        cancelDownload = true;

    }

    /**
     * Replaces any open dialog with a non-cancelable loading dialog, logs a heartbeat through
     * WebSocketService, and asks the server for its current time. The login window is then checked
     * against that server time, not the device clock.
     */
    public void getNowTime(){
        if (mDialog != null) {
            LoadDialogUtils.closeDialog(mDialog);
        }
        mDialog = LoadDialogUtils.createLoadingDialog(context,"");
        mDialog.setCancelable(false);
        Tools.getPersistentObject();
        WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now", null, -1);

        isRuning = true;
        final String timeStamp= System.currentTimeMillis()+"";
        final String token=EncryptUtils.md5(Tools.getLoginUser(context).getToken()+timeStamp).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(token))    //设置 Json 转换器
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        //注意：这里已经封装好了，把要传入的参数传入下面一个方法中即可。
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json,token));
        Call<NowResult> call = request.now(Tools.getLoginUser(context).getToken(),URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),timeStamp,Tools.getSignature(context,timeStamp),params);
        //注册异步任务
        call.enqueue(new retrofit2.Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                if (null != response.body() && null != response.body().getData()){
                    System.out.println("----------MyExamAdapter /api/app/date/now");
                    LoadDialogUtils.closeDialog(mDialog);
                    WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now " + response.body().getData().getSysTime(), null, -1);
                    // sysTime is parsed as a long and compared, inclusive at both ends, with the
                    // exam's login start and end parsed by DateTools as "yyyy-MM-dd HH:mm:ss".
                    // Outside that window, entry is still allowed when a first-login date exists.
                    // Concatenating null with "" gives "null", which is how a missing date is
                    // detected.
                    nowTime = Long.parseLong(response.body().getData().getSysTime());
                    long loginStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                    long endStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                    System.out.println("---------------------- loginStartTime is "+loginStartTime);
                    System.out.println("---------------------- endStartTime is "+endStartTime);
                    if ((nowTime >= loginStartTime) && (nowTime <= endStartTime)){
                        toBeginExam();
                    }else{
                        String flv = MyApplication.getInstance().getMyExam().getFirstLoginDateVal()+"";
                        if (flv.equalsIgnoreCase("null")){
                            isRuning = false;
                            Tools.showToast(context,"当前考试不可进入，请查看考试时间");
                            WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now 当前考试不可进入，请查看考试时间 " + response.body().getData().getSysTime(), null, -1);
                        }else{
                            toBeginExam();
                        }
                    }
                }else{
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    Tools.showToast(context,"获取时间错误");
                    WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now error", null, -1);
                }

            }
            @Override
            public void onFailure(Call<NowResult> call,  Throwable e) {
                WebSocketService.sendMessage(WebSocketService.HEART, "MyExamAdapter /api/app/date/now onFailure " + e, null, -1);
                Tools.connectFailure(context);
                isRuning = false;
                LoadDialogUtils.closeDialog(mDialog);
            }
        });
    }

    /**
     * After the first call, later calls only show a toast. eventAdd() is only enqueued, so the
     * activity starts without waiting for its reply.
     */
    public void toBeginExam(){
        if (isCanTouch){
            if (mDialog != null) {
                LoadDialogUtils.closeDialog(mDialog);
            }
            isCanTouch = false;
            eventAdd();
            Intent intent = new Intent(context, BeginExamActivity.class);
            intent.putExtra("type","exam");
            context.startActivity(intent);

        }else {
            Tools.showToast(context,"请勿重复点击");
        }
    }

    /**
     * Reports a "join" event, with device, system and app version details, for the exam held by
     * MyApplication. The reply is only logged to WebSocketService, and neither success nor failure
     * changes any state here.
     */
    public void eventAdd(){
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/event/add", null, -1);

        final String timeStamp= System.currentTimeMillis()+"";
        final String token=EncryptUtils.md5(Tools.getLoginUser(context).getToken()+timeStamp).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(token))    //设置 Json 转换器
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        //注意：这里已经封装好了，把要传入的参数传入下面一个方法中即可。
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        map.put("appOpDate",System.currentTimeMillis());
        map.put("clientName", "ArtPlatform_andorid");
        map.put("clientSys","android");
        map.put("clientSysVer",android.os.Build.VERSION.SDK_INT);
        map.put("clientVer",Tools.getVersionName(context));
        map.put("deviceName",android.os.Build.BRAND+" "+android.os.Build.MODEL);
        map.put("opCode","join");
        map.put("opJsonVal","");
        map.put("paperId",MyApplication.getInstance().getMyExam().getPaperId());
        map.put("paperQuestionId","");
        map.put("questionId","");
        map.put("questionVer","");
        map.put("userPaperUuid","");
        map.put("userSignId",MyApplication.getInstance().getMyExam().getId());
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json,token));
        Call<CancelOrderResult> call = request.add(Tools.getLoginUser(context).getToken(),URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),timeStamp,Tools.getSignature(context,timeStamp),params);
        //注册异步任务
        call.enqueue(new retrofit2.Callback<CancelOrderResult>() {
            @Override
            public void onResponse(Call<CancelOrderResult> call, Response<CancelOrderResult> response) {
                WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/event/add success ", null, -1);
            }
            @Override
            public void onFailure(Call<CancelOrderResult> call,  Throwable e) {
                WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/event/add onFailure "+e, null, -1);

            }
        });

    }



    private void showDialog(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View oneButtonView = inflater.inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog connectDialog = new AlertDialog.Builder(context)
                .setView(oneButtonView).create();
        TextView title = oneButtonView.findViewById(R.id.alert_Title_text);
        title.setText("当前账号未进行认证，认证后才可进行报名考试");
        TextView confirmBtn = oneButtonView.findViewById(R.id.btn_agree_high_opion);
        confirmBtn.setText("去认证");
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectDialog.dismiss();
                Navigation.findNavController((Activity)context, R.id.nav_host_fragment).navigate(R.id.navigation_my);
            }
        });
        connectDialog.show();
        connectDialog.getWindow().setLayout((( android.app.Activity)context).getWindowManager().getDefaultDisplay().getWidth()/4 * 3, WindowManager.LayoutParams.WRAP_CONTENT);
    }



}
