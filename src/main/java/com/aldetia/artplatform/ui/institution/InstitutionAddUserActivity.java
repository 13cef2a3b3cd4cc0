/*
 * Shows a live back-camera preview and runs every frame through a barcode scanner that only logs
 * what it decodes. The same activity can also load the user's signed-up exam list and upload a
 * zipped exam folder to Alibaba Cloud OSS. The list path runs getAccountInfo, then mySignUplist,
 * then initMyExam, which builds the adapter and starts a one-second timer that decides, row by
 * row, whether each row's info button can be clicked. The upload path runs getOSS, which fetches
 * temporary STS credentials and stores them in the "userData" preferences, then calls
 * uploadJpgAndMp3AndMp4FileWithoutPart on a worker thread. Progress reaches the UI through the
 * handler, using the static cur field and message codes 1 to 4. The static progress bars are
 * shared through static fields and set to null in onDestroy.
 */
package com.aldetia.artplatform.ui.institution;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.result.AccountInfoResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Activity that combines the camera-driven add-user screen with the exam list and the upload
 * dialogs; all network calls in it encrypt their JSON bodies with a per-request AES key.
 */
public class InstitutionAddUserActivity extends BaseActivity{

    /**
     * Built again on every initMyExam call; the timer task calls notifyDataSetChanged on it, so it
     * must be set before openTimer runs.
     */
    InstitutionExamAdapter adapter;
    /**
     * Static, so it outlives any one view tree; onDestroy sets it to null so it does not keep this
     * activity's views alive.
     */
    public static TextView progress_file_size;
    Dialog loadingDialog;
    /**
     * Set by createProgressDialog and advanced by one for each handler message with code 1; static
     * so other code can reach it without holding the activity.
     */
    public static ProgressBar progressBar;
    public static TextView progressBar_text;
    private View root;
    private Dialog mDialog;
    /**
     * Replaced, not modified, by initMyExam; it holds only rows whose orderStatus is 2, and the
     * timer task changes the click flags of these rows.
     */
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<>();
    private RefreshLayout refreshLayout;
    private RelativeLayout unfinished_btn;
    private int page = 1;
    /**
     * Index of the first visible row, saved when scrolling stops and restored after the list is
     * rebuilt, so a reload keeps the user's place.
     */
    private Integer mPosition = 0;
    /**
     * Created again for each upload with the latest STS credentials.
     */
    private OSS oss;
    /**
     * Single thread, so frames are analysed one at a time and barcodeScanner is only ever created
     * from this one thread.
     */
    private ExecutorService analysisExecutor;
    /**
     * Created lazily on the analysis thread on first use and closed in onDestroy.
     */
    private BarcodeScanner barcodeScanner;
    /**
     * Sent as examStatus when getAccountInfo loads the list, and passed on to the adapter as its
     * button mode.
     */
    private String selectType = "1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_institution_add_user);
        Log.v("MyExamFragment", "onCreateView");
        // Makes the add-user panel visible in place of whatever the shared layout shows by
        // default.
        RelativeLayout add_user_layout = (RelativeLayout) findViewById(R.id.add_user_layout);
        add_user_layout.setVisibility(View.VISIBLE);
        PreviewView previewView = findViewById(R.id.camera_preview);
        // The provider arrives asynchronously; the listener runs on the main executor because
        // CameraX requires bindToLifecycle to be called on the main thread.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        analysisExecutor = Executors.newSingleThreadExecutor();

        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // 预览
                Preview preview = new Preview.Builder().build();
                // Sends preview frames to the on-screen PreviewView surface.
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // 分析器（每帧扫码）
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                // With STRATEGY_KEEP_ONLY_LATEST, newer frames replace the waiting one until the
                // current ImageProxy is closed, so a slow scan drops frames instead of queueing
                // them.
                imageAnalysis.setAnalyzer(analysisExecutor, imageProxy -> {
                    @SuppressLint("UnsafeOptInUsageError")
                    Image mediaImage = imageProxy.getImage();

                    if (mediaImage != null) {
                        // The rotation from the frame's metadata is passed along so barcodes are
                        // decoded upright whatever the device orientation.
                        InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

                        // Lazy creation is safe from races here because only the single analysis
                        // thread ever runs this code.
                        if (barcodeScanner == null) {
                            barcodeScanner = BarcodeScanning.getClient();
                        }
                        BarcodeScanner scanner = barcodeScanner;

                        // process runs asynchronously; closing the frame in the complete listener
                        // frees it after both success and failure, and without that close the
                        // analyzer would receive no further frames.
                        scanner.process(image)
                                .addOnSuccessListener(barcodes -> {
                                    // An empty result list just logs nothing; decoded values are
                                    // only written to the log.
                                    for (Barcode barcode : barcodes) {
                                        String value = barcode.getRawValue();
                                        Log.d("QR", "扫描结果: " + value);
                                    }
                                })
                                .addOnCompleteListener(task -> imageProxy.close());
                    }
                });

                // 后置摄像头
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();

                // 绑定到生命周期
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

            } catch (Exception e) {
                // Failures from get() or from binding end up here; the preview and the analyzer
                // then stay unbound.
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }
    /**
     * A cancelled Timer cannot schedule again, so openTimer always creates a new one instead of
     * reusing this instance.
     */
    private Timer timer = new Timer();
    private TimerTask task;
    /**
     * Cancels the previous timer and task, builds a fresh task, and starts it right away (delay 0)
     * repeating every 1000 ms; calling it twice leaves only one running timer.
     */
    public void openTimer(){
        if(timer != null) {
            timer.cancel();
        }
        if(task!=null){
            task.cancel();
        }
        timerTask();
        timer = new Timer();
        timer.schedule(task,0,1000);
    }

    /**
     * 定时任务
     */
    public void timerTask() {
        // Runs on the Timer's background thread. A row with a first-login date is always
        // clickable; otherwise it is clickable only when the current time falls in [loginStart,
        // loginEnd], with both ends included. For example, with a window of 2024-01-01 09:00:00 to
        // 09:30:00, 09:15 gives true and 09:31 gives false.
        task = new TimerTask() {
            @Override
            public void run() {
                // Takes a local copy of the reference so that an initMyExam swapping the field
                // mid-run cannot change which list this pass walks.
                final List<MySignUpListResult.Data.PaperName> myExamList = InstitutionAddUserActivity.this.myExamList;
                for(int i = 0; i<myExamList.size();i++){
                    if(myExamList.get(i).getFirstLoginDateVal() != null){
                        myExamList.get(i).setInfoButtonCanClick(true);
                    }else{
                        long currentTime = System.currentTimeMillis();
                        // Both bounds are parsed with the pattern yyyy-MM-dd HH:mm:ss into epoch
                        // milliseconds, to compare with currentTimeMillis.
                        long loginStartTimeLong =  DateTools.stringToLong(myExamList.get(i).getLoginStartTimeVal(),"yyyy-MM-dd HH:mm:ss");
                        long loginEndTimeLong =  DateTools.stringToLong(myExamList.get(i).getLoginEndTimeVal(),"yyyy-MM-dd HH:mm:ss");
                        if(currentTime >=loginStartTimeLong && currentTime<=loginEndTimeLong){
                            myExamList.get(i).setInfoButtonCanClick(true);
                        }else{
                            myExamList.get(i).setInfoButtonCanClick(false);
                        }
                    }
                }
                // The adapter must be refreshed on the UI thread, so the flags are set in the
                // background and only the notify is posted here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新UI的操作
                        System.out.println("-----------------------notifyDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }
    /**
     * Stops the per-second refresh while the screen is hidden; in this class the timer starts
     * again only when initMyExam calls openTimer.
     */
    @Override
    public void onPause() {
        Log.v("MyExamFragment", "onPause");
        super.onPause();
        if(timer!=null) {
            timer.cancel();
        }
        if(task!=null){
            task.cancel();
        }
    }
    /**
     * Cancels the timer again; calling cancel more than once on a Timer or a TimerTask has no
     * further effect.
     */
    @Override
    public void onStop() {
        Log.v("MyExamFragment", "onStop");
        super.onStop();
        if(timer!=null) {
            timer.cancel();
        }
        if(task!=null){
            task.cancel();
        }
    }
    /**
     * Releases the analysis thread and the ML Kit scanner, then clears the static view fields so
     * they do not point at this destroyed activity's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        analysisExecutor.shutdown();
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        progress_file_size = null;
        progressBar = null;
        progressBar_text = null;
        uploadProgressBar = null;
    }
    /**
     * Checks token expiry and the app version every time the screen comes back to the front.
     */
    @Override
    public void onResume() {
        Log.v("MyExamFragment", "onResume");
        System.out.println("-------------------------- exam onResume");
        Tools.checkTokenExpiry(InstitutionAddUserActivity.this);
        Tools.appVersion(InstitutionAddUserActivity.this);
        super.onResume();
    }


    /**
     * mySignUplist
     */
    public void mySignUplist(int page,String type, String status) {
        Log.v("MyExamFragment", "mySignUplist");
        mDialog = LoadDialogUtils.createLoadingDialog(InstitutionAddUserActivity.this, "");
        String time = System.currentTimeMillis() + "";
        // The timestamp is tied into the key and also sent as a header, so each request uses a
        // different key that the server can rebuild.
        String AesKey = EncryptUtils.md5(Tools.getLoginUser(InstitutionAddUserActivity.this).getToken()+time).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)//设置网络请求的Url地址
                .addConverterFactory(CustomGsonConverterFactory.create(AesKey))//设置数据解析器
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        // Request fields: uid identifies the user, pageNum comes from page, and examStatus comes
        // from status.
        map.put("uid", Tools.getLoginUser(InstitutionAddUserActivity.this).getId());
        map.put("pageNum", page);
        map.put("pageSize", 100);
        map.put("examStatus", status);
        Gson gson = new Gson();
        String json = gson.toJson(map); // 将Map转换为JSON字符串
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, AesKey));
        // Headers hold the token, app name, access key id, environment, app version, the timestamp
        // and a signature computed over that same timestamp.
        Call<MySignUpListResult> call = request.mySignUplist(Tools.getLoginUser(InstitutionAddUserActivity.this).getToken(), URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV, Tools.getVersionName(InstitutionAddUserActivity.this),time, Tools.getSignature(InstitutionAddUserActivity.this,time), body);
        call.enqueue(new Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    // A code of 0 means success; any other code is handed to
                    // Tools.resultErrorMessage, and a null body is treated as a connection
                    // failure.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        if (refreshLayout != null) refreshLayout.finishRefresh(true);
                        // Only the literal "refresh" (case ignored) takes this branch; both
                        // branches call initMyExam with the list, so empty and non-empty results
                        // rebuild the view the same way.
                        if(type.equalsIgnoreCase("refresh")){
                            if(response.body().getData().getList().size()>0) {
                                initMyExam(response.body().getData().getList(), status);
                            }else{
                                RelativeLayout exam_no_layout = (RelativeLayout) findViewById(R.id.exam_no_layout);
                                initMyExam(response.body().getData().getList(), status);
                            }
                        }else{
                            initMyExam(response.body().getData().getList(), status);
                        }
                        Log.v("MyExamFragment", response.body().getData().getList().toString());
                    } else {
                        if (refreshLayout != null) refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response, InstitutionAddUserActivity.this);
                    }
                } else {
                    if (refreshLayout != null) refreshLayout.finishRefresh(false);
                    Tools.connectFailure(InstitutionAddUserActivity.this);
                }
            }
            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable throwable) {
                Log.v("mySignUplist-Error", throwable.toString());
                if (refreshLayout != null) refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(InstitutionAddUserActivity.this);
            }
        });
    }

    /**
     * Keeps only rows whose orderStatus parses to 2, builds a new adapter over them, restores the
     * saved scroll position and restarts the timer. For example, rows with orderStatus 1, 2, 2
     * give a two-row list.
     */
    private void initMyExam(ArrayList<MySignUpListResult.Data.PaperName> list,String btn) {
        myExamList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if(Integer.parseInt(list.get(i).getOrderStatus())==2) {
                System.out.println("-------list.get(i) is " + list.get(i).getYouXunServerInfo());
                myExamList.add(list.get(i));
            }
        }
        // btn carries the exam status the list was loaded with, so the adapter can choose its
        // button behaviour for that status.
        adapter = new InstitutionExamAdapter(this, R.layout.activity_institution_exam_list_item, myExamList,btn, null, null);

        final ListView myExamlistView = (ListView) findViewById(R.id.my_exam_list);
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);
        // Jumps back to the row saved in mPosition; with a shorter list, ListView clamps the
        // index.
        myExamlistView.setSelection(mPosition);
        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Saves the position only once scrolling stops, which avoids writing it on every
                // fling step.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 保存位置
                    mPosition  = myExamlistView.getFirstVisiblePosition();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Started last because the timer task uses adapter, which is only set a few lines above.
        openTimer();
    }

    /**
     * Any non-null response body, whatever its code, hides the empty view and the login button,
     * shows the list area and loads page 1 with selectType; a failure is only logged.
     */
    public void getAccountInfo(){
        Log.v("MyExamFragment", "getAccountInfo");
        String time = System.currentTimeMillis() + "";
        String AesKey = EncryptUtils.md5(Tools.getLoginUser(InstitutionAddUserActivity.this).getToken()+time).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)//设置网络请求的Url地址
                .addConverterFactory(CustomGsonConverterFactory.create(AesKey))//设置数据解析器
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(InstitutionAddUserActivity.this).getId());
        Gson gson = new Gson();
        String json = gson.toJson(map); // 将Map转换为JSON字符串
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, AesKey));
        Call<AccountInfoResult> call = request.accountInfo(Tools.getLoginUser(InstitutionAddUserActivity.this).getToken(), URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV, Tools.getVersionName(InstitutionAddUserActivity.this),time, Tools.getSignature(InstitutionAddUserActivity.this,time), body);
        call.enqueue(new Callback<AccountInfoResult>() {
            @Override
            public void onResponse(Call<AccountInfoResult> call, Response<AccountInfoResult> response) {
                if (response.body() != null) {
                    RelativeLayout exam_no_layout = (RelativeLayout) findViewById(R.id.exam_no_layout);
                    exam_no_layout.setVisibility(View.INVISIBLE);
                    AppCompatTextView my_exam_login_button = (AppCompatTextView) findViewById(R.id.my_exam_login_button);
                    my_exam_login_button.setVisibility(View.INVISIBLE);
                    RelativeLayout my_exam_list_layout = (RelativeLayout) findViewById(R.id.my_exam_list_layout);
                    my_exam_list_layout.setVisibility(View.VISIBLE);
                    // "refreshs" does not equal "refresh", so mySignUplist takes its else branch
                    // here.
                    mySignUplist(1,"refreshs",selectType);
                }
            }
            @Override
            public void onFailure(Call<AccountInfoResult> call, Throwable throwable) {
                Log.v("account/info-Error", throwable.toString());
            }
        });
    }
    /**
     * 定义一个获取指定路径下面文件的方法
     * @param spath
     *            父文件路径
     * @return 该路径下的文件数组
     */
    public static File[] getDirFiles(String spath) {
        File file=new File(spath);//将传入的路径封装成一个文件
        // listFiles returns null when the path is not a directory or cannot be read, so callers
        // must check for null, as createProgressDialog does.
        return file.listFiles();
    }

    /**
     * 自定义带有进度条的提示窗
     */
    public Dialog createProgressDialog(String examFolder) {
        if(loadingDialog!=null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // 得到加载view
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_progress, null);
        // 加载布局
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_loading_view);

        TextView textView = (TextView) v.findViewById(R.id.alert_Title_text);

        textView.setText("压缩中...");
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        File[] fileList = getDirFiles(URLUtils.SAVEPATH+"/"+examFolder);
        if(fileList!=null) {
            progressBar.setMax(fileList.length);
        }else{
            progressBar.setMax(0);
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // 创建自定义样式dialog
        loadingDialog = new Dialog(this, R.style.MyDialogStyle);
        // Back presses and outside taps cannot close it, so it stays until code dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // 监听点击关闭按钮事件
        RelativeLayout close_image  = (RelativeLayout ) v.findViewById(R.id.progress_close_image);
        close_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Sizes the dialog window to its content and centres it, overriding the FILL_PARENT params
        // given to the content view.
        Window dialogWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        loadingDialog.show();
        return loadingDialog;
    }
    /**
     * 上传文件进度条
     */
    public static ProgressBar uploadProgressBar;
    Dialog uploadDialog;
    /**
     * Dismisses any earlier upload dialog and shows a modal, non-closable one whose bar runs from
     * 0 to max. The handler passes 100 so the bar matches the percentage stored in cur.
     */
    public Dialog createUploadDialog(int max) {
        if(uploadDialog!=null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
        // 得到加载view
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_progress, null);
        // 加载布局
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_loading_view);

        TextView textView = (TextView) v.findViewById(R.id.alert_Title_text);

        textView.setText("上传中...");
        uploadProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        uploadProgressBar.setMax(max);
        uploadProgressBar.setProgress(0);
        uploadProgressBar.setVisibility(View.VISIBLE);
        // 创建自定义样式dialog
        uploadDialog = new Dialog(this, R.style.MyDialogStyle);
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // 隐藏关闭按钮
        RelativeLayout close_image  = (RelativeLayout ) v.findViewById(R.id.progress_close_image);
        // The close control is hidden, so the dialog goes away only through handler message 4.
        close_image.setVisibility(View.GONE);
        Window dialogWindow = uploadDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        uploadDialog.show();
        return uploadDialog;
    }
    public static DownloadDialogCallback callBack;
    /**
     * Upload percentage from 0 to 100, written by the OSS progress thread and read by handler
     * message 2; set back to 0 once every byte is sent.
     */
    private static int cur;
    /**
     * Asks the server for temporary OSS credentials, saves them in the "userData" preferences,
     * then uploads SAVEPATH/backFileName.zip under this exam's paper and record ids. A non-zero
     * code or a network failure calls Tools.getToken instead; a null body does nothing.
     */
    public void getOSS(Context context, String backFileName, MySignUpListResult.Data.PaperName examName){
        // Reports over the WebSocket that the credential request has started; matching messages
        // follow for success, error code and failure.
        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo ",null,-1);
        System.out.println("usermodel is " + Tools.getLoginUser(context));
        String time = System.currentTimeMillis() + "";
        String AesKey = EncryptUtils.md5(Tools.getLoginUser(context).getToken()+time).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)//设置网络请求的Url地址
                .addConverterFactory(CustomGsonConverterFactory.create(AesKey))//设置数据解析器
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        Gson gson = new Gson();
        String json = gson.toJson(map); // 将Map转换为JSON字符串
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, AesKey));
        System.out.println("getSignature(context,time) is " + Tools.getSignature(context, time));
        Call<StsInfoResult> call = request.stsInfo(Tools.getLoginUser(context).getToken(), Tools.getAppName(context), URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time, Tools.getSignature(context, time), body);
        call.enqueue(new Callback<StsInfoResult>() {
            @Override
            public void onResponse(Call<StsInfoResult> call, Response<StsInfoResult> response) {
                if (response.body() != null) {
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        // The rest runs on a new thread because commit writes to disk
                        // synchronously and the upload blocks in waitUntilFinished, and neither
                        // should run on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo success ",null,-1);
                                System.out.println("getOSS is " +response.body().getData());
                                SharedPreferences.Editor editor = context.getSharedPreferences("userData", Context.MODE_PRIVATE).edit();
                                editor.putString("accessKeyId", response.body().getData().getAccessKeyId());
                                editor.putString("accessKeySecret",response.body().getData().getAccessKeySecret());
                                editor.putString("expiration",response.body().getData().getExpiration());
                                editor.putString("requestId",response.body().getData().getRequestId());
                                editor.putString("securityToken",response.body().getData().getSecurityToken());
                                editor.putString("bucket",response.body().getData().getBucket());
                                editor.putString("endpoint",response.body().getData().getEndpoint());
                                editor.putString("url",response.body().getData().getUrl());
                                // 提交更改
                                editor.commit();
                                SharedPreferences preferences = context.getSharedPreferences("userData",Context.MODE_PRIVATE);
                                // 读取刚保存的STS凭证，后面的字符串表示的是默认值。
                                String accessKeyId = preferences.getString("accessKeyId","");
                                String accessKeySecret = preferences.getString("accessKeySecret","");
                                String expiration = preferences.getString("expiration","");
                                String requestId = preferences.getString("requestId","");
                                String securityToken = preferences.getString("securityToken","");
                                String appPath = context.getFilesDir().getPath();
                                Message message = new Message();
                                message.what = 3;
                                // Code 3 makes the main-thread handler show the upload dialog
                                // before any progress messages arrive.
                                handler.sendMessage(message);
                                // Ids are turned into strings by adding "" and become folders in
                                // the object key.
                                uploadJpgAndMp3AndMp4FileWithoutPart(context,accessKeyId,accessKeySecret,securityToken,examName.getPaperId()+"",examName.getId()+"",backFileName);
                            }
                        }).start();
                    } else {
                        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo error "+response.body().getCode(),null,-1);
                        Tools.getToken(context);
                    }
                }
            }
            @Override
            public void onFailure(Call<StsInfoResult> call, Throwable throwable) {
                WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo onFailure " + throwable,null,-1);
                Tools.getToken(context);
            }
        });
    }
    /**
     * put文件到oss
     */
    public void uploadJpgAndMp3AndMp4FileWithoutPart(Context context,String accessKeyId,String accessKeySecret,String securityToken,String paperId,String examId,String backFileName) {
        WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS,"MyService UPLOAD_OSS",null,-1);
        SharedPreferences preferences = context.getSharedPreferences("userData",Context.MODE_PRIVATE);
        // 读取OSS配置，后面的字符串表示的是默认值。
        String endpoint = preferences.getString("endpoint",URLUtils.ENDPOINT);
        String bucket = preferences.getString("bucket",URLUtils.BUCKET);
        String urlString = preferences.getString("url",URLUtils.OSSURL);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000); // 连接超时
        conf.setSocketTimeout(60 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数
        oss = new OSSClient(context, endpoint, credentialProvider,conf);
        // For example, paperId 7, examId 42 and backFileName "a" give the key OSSNAME +
        // "7/42/a.zip"; the local source is SAVEPATH/a.zip.
        String backPath = URLUtils.OSSNAME + paperId + "/" + examId + "/" + backFileName+".zip";
        System.out.println("-----------------path is "+backPath);
        // The public URL is only printed here.
        String url = urlString+"/"+backPath;
        System.out.println("-----------------uploadUrl is "+url);
        System.out.println("-----------------URLUtils.SAVEPATH+\"/\"+backFileName is "+URLUtils.SAVEPATH+"/"+backFileName+".zip");
        System.out.println("-----------------bucket is "+bucket);
        PutObjectRequest put = new PutObjectRequest(bucket, backPath,
                URLUtils.SAVEPATH+"/"+backFileName+".zip");
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                System.out.println("[testMultipartUpload] - " + currentSize + " " + totalSize);
                if (totalSize > 0) {
                    // Float division avoids integer truncation: 512 of 2048 bytes gives 0.25 × 100
                    // = 25, while long division would give 0 until the end.
                    cur = (int) ((currentSize * 1.0f / (totalSize * 1.0f)) * 100);
                    // Progress messages start only after the first whole percent, so the bar is
                    // not set to 0 again and again.
                    if(cur>0) {
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                    }
                    // Reaching the full size sends code 4, which closes the dialog once the bytes
                    // are sent, before onSuccess confirms the upload on the server.
                    if(currentSize>=totalSize){
                        cur = 0;
                        Message msg = new Message();
                        msg = new Message();
                        msg.what = 4;
                        handler.sendMessage(msg);
                        String finalStr = "";
                        System.out.println("------finalStr is "+finalStr);
                    }
                }
            }
        });
        // The result is reported over the WebSocket: UPLOAD_OSS_SUCCESS or UPLOAD_OSS_ERROR.
        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                OSSLog.logInfo(result.getServerCallbackReturnBody());
                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_SUCCESS,"MyService PutObjectRequest UPLOAD_OSS_SUCCESS",null,-1);
            }
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 客户端异常（如网络错误）时 serviceException 为 null
                if (serviceException != null) {
                    OSSLog.logError(serviceException.getRawMessage());
                }
                // Sends the server error code when there is one, otherwise the client exception
                // text.
                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_ERROR,"MyService PutObjectRequest UPLOAD_OSS_ERROR "+(serviceException != null ? serviceException.getErrorCode() : clientException),null,-1);
                // Failure also closes the upload dialog, so it never stays on screen after an
                // error.
                handler.sendEmptyMessage(4);
            }
        });
        // Blocks the calling worker thread until the put succeeds or fails, including any retries.
        task.waitUntilFinished();  // 可以等待直到任务完成
    }

    /**
     *  handler处理
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1-progressBar 进度加一
            // 2-uploadProgress
            // 3-createUploadDialog
            // 4-dismiss uploadDialog
            if (msg.what == 1) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The static field is copied into a local and checked for null, because
                        // onDestroy may clear it at any time.
                        ProgressBar bar = progressBar;
                        if (bar != null) bar.setProgress(bar.getProgress()+1);
                    }
                }).start();
            }else if(msg.what == 2){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar bar = uploadProgressBar;
                        // cur is read when this thread runs, so a later percentage may be shown
                        // instead of the one current when the message was sent.
                        if (bar != null) bar.setProgress(cur);
                    }
                }).start();
            }else if(msg.what == 3){
                // The maximum of 100 matches the 0–100 scale of cur.
                createUploadDialog(100);
            }else if(msg.what == 4){
                // Setting the field to null after dismissing it stops the next createUploadDialog
                // from dismissing a dialog that is already gone.
                if(uploadDialog!=null){
                    uploadDialog.dismiss();
                    uploadDialog = null;
                }
            }
        }
    };
}
