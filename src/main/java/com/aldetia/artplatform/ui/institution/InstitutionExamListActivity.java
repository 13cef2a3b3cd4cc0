/*
 * Shows the logged-in user's exam sign-ups in two tabs, unfinished (examStatus "1") and finished
 * ("2"). Each tab is loaded with an encrypted Retrofit POST, and only entries whose order status
 * parses to 2 are kept before they are bound to InstitutionExamAdapter. A one-second timer
 * recomputes, for each row, whether its info button may be clicked and then redraws the list. The
 * adapter calls back into zipOnClick, which zips an exam folder under URLUtils.SAVEPATH on a
 * worker thread; getOSS then fetches temporary STS credentials, stores them in the "userData"
 * preferences and uploads the zip. Worker threads report progress to the main thread through the
 * shared handler using message codes 1 to 4.
 */
package com.aldetia.artplatform.ui.institution;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;
import com.aldetia.artplatform.ui.exam.ExamRefreshCallback;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.exam.ZipAndUploadCallback;
import com.aldetia.artplatform.ui.result.AccountInfoResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.usercenter.LoginActivity;
import com.aldetia.artplatform.ui.usercenter.OrderActivity;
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
import com.google.gson.Gson;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements both callbacks so that the adapter, which receives this activity twice in initMyExam,
 * can start a zip-and-upload or ask for the current tab to be reloaded.
 */
public class InstitutionExamListActivity extends BaseActivity implements ZipAndUploadCallback, ExamRefreshCallback {

    /**
     * Rebuilt on every initMyExam; the timer task redraws through whichever adapter is current
     * when its UI runnable executes.
     */
    InstitutionExamAdapter adapter;
    private RefreshLayout refreshLayout;
    /**
     * Holds the filtered rows currently shown. Every reload assigns a new list instead of clearing
     * this one, so a list that a timer tick already took hold of is never emptied underneath it.
     */
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<>();
    private View root;  // 加载布局
    /**
     * Set back to 1 before every reload; no shown call passes any other page, and the request asks
     * for 100 rows per page.
     */
    private int page = 1;  // 参数
    /**
     * Index of the first visible row, saved when scrolling stops and restored after each adapter
     * rebuild, so a reload keeps the user's scroll position.
     */
    private Integer mPosition=0;
    /**
     * "1" for the unfinished tab and "2" for the finished tab, as set by the two tab handlers;
     * sent as examStatus and reused by refreshList to reload the same tab.
     */
    private String selectType = "1";
    private RelativeLayout unfinished_btn;
    /**
     * Built anew for each upload from the STS credentials that were just fetched.
     */
    private OSS oss;

    /**
     * Compression progress dialog; only one is kept, because createProgressDialog dismisses the
     * previous one first.
     */
    Dialog loadingDialog;
    /**
     * Upload progress dialog, opened by handler message 3 and dismissed by message 4.
     */
    Dialog uploadDialog;

    public static TextView progressBar_text;
    public static TextView progress_file_size;
    /**
     * Static bar of the compression dialog, advanced by one for each handler message 1.
     */
    public static ProgressBar progressBar;
    /**
     * Static bar of the upload dialog, set to the percentage in cur by handler message 2.
     */
    public static ProgressBar uploadProgressBar;
    public static DownloadDialogCallback callBack;
    /**
     * Loading dialog for the list request, closed in both onResponse and onFailure.
     */
    private Dialog mDialog;

    /**
     * Upload percentage from 0 to 100. The OSS progress callback writes it and handler message 2
     * reads it; it is reset to 0 when an upload completes.
     */
    private static int cur = 0;
    /**
     * A cancelled Timer cannot schedule again, so openTimer replaces this instance instead of
     * reusing it.
     */
    private Timer timer = new Timer();
    private TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.institution_exam_list);
        Log.v("MyExamFragment","onCreateView");
        refreshLayout = findViewById(R.id.refreshLayout);
        // Only pull-to-refresh is used; each request already returns up to 100 rows in one page.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh starts again from page 1 of the tab that is currently selected.
                myExamList = new ArrayList<>();
                page = 1;//第一页
                mySignUplist(page,"refresh",selectType);
            }

        });
        TextView button = findViewById(R.id.exam_enroll_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InstitutionExamListActivity.this, OrderActivity.class);
                intent.putExtra("view", "examFragment");
                startActivity(intent);
            }
        });

        AppCompatTextView loginButton = findViewById(R.id.my_exam_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InstitutionExamListActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        unfinished_btn = findViewById(R.id.unfinished_btn);
        unfinished_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("MyExamFragment","点击未完成");
                // An empty user id means no logged-in user. getAccountInfo is tried instead; on
                // any non-null response it shows the list layout and loads the list itself.
                if (Tools.getLoginUser(InstitutionExamListActivity.this).getId().isEmpty()){
                    getAccountInfo();
                }else {
                    RelativeLayout exam_blue_block = findViewById(R.id.exam_blue_block);
                    RelativeLayout level_blue_block = findViewById(R.id.level_blue_block);

                    // The blue block under a tab marks it as selected; the exam block belongs to
                    // the unfinished tab.
                    exam_blue_block.setVisibility(View.VISIBLE);
                    level_blue_block.setVisibility(View.INVISIBLE);
                    // 未完成
                    myExamList = new ArrayList<>();
                    page = 1;//第一页
                    selectType= "1";
                    mySignUplist(page,"refresh",selectType);
                }

            }
        });
        RelativeLayout btn_left = findViewById(R.id.finished_btn);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("MyExamFragment","点击已完成");
                if (Tools.getLoginUser(InstitutionExamListActivity.this).getId().isEmpty()){
                    getAccountInfo();
                }else {
                    RelativeLayout exam_blue_block = findViewById(R.id.exam_blue_block);
                    RelativeLayout level_blue_block = findViewById(R.id.level_blue_block);

                    // The finished tab shows the level block and hides the exam block, the reverse
                    // of the unfinished handler.
                    exam_blue_block.setVisibility(View.INVISIBLE);
                    level_blue_block.setVisibility(View.VISIBLE);
                    // 已完成
                    myExamList = new ArrayList<>();
                    page = 1;//第一页
                    selectType= "2";
                    mySignUplist(page,"refresh",selectType);
                }

            }
        });

    }


    /**
     * Cancels any running timer and task before building new ones, so repeated reloads leave
     * exactly one ticker running. The first tick runs immediately (delay 0) and then once every
     * 1000 ms.
     */
    public void openTimer(){
        if (timer!=null){
            timer.cancel();
        }
        if (task!=null){
            task.cancel();
        }
        timerTask();
        timer = new Timer();

        timer.schedule(task,0, 1000L);

    }
    /**
     * Only builds the task; openTimer schedules it. The task must exist before timer.schedule is
     * called.
     */
    public void timerTask(){
        task = new TimerTask() {
            @Override
            public void run() {
                // Reads the field once, so a reload that swaps the list in the middle of a tick
                // does not change which list this loop walks.
                final List<MySignUpListResult.Data.PaperName> myExamList = InstitutionExamListActivity.this.myExamList;
                for (int i =0;i<myExamList.size();i++){
                    // A row whose first login date is set stays clickable no matter what its login
                    // window says.
                    if (myExamList.get(i).getFirstLoginDateVal() !=null){
                        myExamList.get(i).setInfoButtonCanClick(true);
                    }else {
                        long currentTime = System.currentTimeMillis();
                        long dateStart = DateTools.stringToLong(myExamList.get(i).getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                        long dateEnd = DateTools.stringToLong(myExamList.get(i).getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                        // Both ends of the window count as inside. With a start of 09:00:00 and an
                        // end of 10:00:00, a time of 09:30 gives a difference of 0 or more from
                        // the start and 0 or less from the end, so the row is clickable; at
                        // 10:00:01 the second test fails.
                        if (currentTime - dateStart >= 0 && currentTime - dateEnd <= 0) {
                            myExamList.get(i).setInfoButtonCanClick(true);
                        } else {
                            myExamList.get(i).setInfoButtonCanClick(false);
                        }
                    }
                }
                // The timer runs on its own thread, so the adapter is notified on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("-----------------------notifyDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

    }

    /**
     * Stops the ticking while the activity is in the background; the next onResume reload reaches
     * initMyExam, which starts it again.
     */
    @Override
    public void onPause() {
        Log.v("MyExamFragment","onPause");
        super.onPause();
        if (timer!=null){
            timer.cancel();
        }
        if (task!=null){
            task.cancel();
        }
    }

    /**
     * Cancels the timer and task again; calling cancel a second time on a Timer or TimerTask has
     * no further effect.
     */
    public void onStop(){
        Log.v("MyExamFragment","onStop");
        super.onStop();
        if (timer!=null){
            timer.cancel();
        }
        if (task!=null){
            task.cancel();
        }
    }
    @Override
    public void onResume() {
        Log.v("MyExamFragment","onResume");
        System.out.println("-------------------------- exam onResume");
        // Before the list is redrawn, this checks the token's expiry and closes the web socket
        // service.
        Tools.checkTokenExpiry(InstitutionExamListActivity.this);
        WebSocketService.closeWebSocketService();
        RelativeLayout exam_no_layout = findViewById(R.id.exam_no_layout);
        exam_no_layout.setVisibility(View.INVISIBLE);
        myExamList = new ArrayList<>();
        // When no user is logged in, only the login button is shown and the list layout is hidden.
        // Otherwise a click on the unfinished tab is simulated, so returning to the activity
        // always reloads the unfinished tab.
        if (Tools.getLoginUser(this).getId().isEmpty()){
            AppCompatTextView login_button = findViewById(R.id.my_exam_login_button);
            login_button.setVisibility(View.VISIBLE);
            RelativeLayout frame_layout = (RelativeLayout) findViewById(R.id.my_exam_list_layout);
            frame_layout.setVisibility(View.INVISIBLE);

        }else {
            unfinished_btn.callOnClick();
        }

        // Runs after the list request has been queued; that request completes asynchronously.
        Tools.appVersion(InstitutionExamListActivity.this);

        super.onResume();
    }

    //我的报名列表
    public void mySignUplist(int page, String type, String examStatus){
        Log.v("MyExamFragment","mySignUplist");
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String timeStamp = System.currentTimeMillis()+"";
        // Each request gets its own key: the first 16 characters of the md5 of the token plus the
        // current timestamp. The same key encrypts the body and is handed to the converter that
        // decodes the reply, and the timestamp is also sent in the headers along with a signature
        // over it.
        String token = EncryptUtils.md5(Tools.getLoginUser(this).getToken()+timeStamp);
        String AESKey = token.substring(0,16);

        // 网络请求写这里
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL) //主机地址
                .addConverterFactory(CustomGsonConverterFactory.create(AESKey))  // 指定解析数据的转换器工厂类型
                .build();
        // 创建该网络请求接口类 =字节码
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        // The payload is the user id, the page, a fixed page size of 100 and the tab's examStatus.
        // It is serialized to JSON and then encrypted.
        Map<String, Object> mMap = new HashMap<>();
        mMap.put("uid",Tools.getLoginUser(this).getId());
        mMap.put("pageNum", page);
        mMap.put("pageSize", 100);
        mMap.put("examStatus", examStatus);

        Gson gson = new Gson();
        String mString = gson.toJson(mMap);
        // 将String——>RequestBody
        RequestBody mRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                Tools.JsonToAesParams(mString,AESKey));

        String version = Tools.getVersionName(this);

        // The header arguments are the token, app name, access key id, environment, app version,
        // timestamp and the signature built from that timestamp.
        Call<MySignUpListResult> call = request.mySignUplist(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,version, timeStamp, Tools.getSignature(this, timeStamp), mRequestBody);

        call.enqueue(new retrofit2.Callback<MySignUpListResult>() {

            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);

                // A null body (for example an error status or a reply that cannot be decoded) is
                // handled like a connection failure: the refresh finishes as failed and the
                // failure message is shown.
                if (response.body()!= null) {
                    // The server code arrives as a numeric string, and only 0 counts as success;
                    // any other code goes to resultErrorMessage.
                    if(Integer.parseInt(response.body().getCode()) == 0) {
                        refreshLayout.finishRefresh(true);
                        // An empty result still goes through initMyExam, which binds an empty
                        // adapter and so removes the old rows.
                        if(type.equalsIgnoreCase("refresh")){
                            if (response.body().getData().getList().size() >0){
                                initMyExam(response.body().getData().getList(),examStatus);

                            }else{
                                RelativeLayout exam_no_layout = findViewById(R.id.exam_no_layout);
                                //add list adapter
                                initMyExam(response.body().getData().getList(),examStatus);
                            }

                        }else{
                            // 加载更多
                            initMyExam(response.body().getData().getList(),examStatus);
                        }
                        Log.v("MyExamFragment", response.body().getData().getList().toString());
                    } else {
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response, InstitutionExamListActivity.this);
                    }
                } else {
                    refreshLayout.finishRefresh(false);
                    Tools.connectFailure(InstitutionExamListActivity.this);
                }
            }

            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable t) {
                Log.v("mySignUplist-Error",t.toString());
                refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(InstitutionExamListActivity.this);
            }
        });
    }

    /**
     * Keeps only entries whose order status parses to 2, rebuilds the adapter, restores the scroll
     * position and restarts the timer. For example, three entries with statuses 1, 2 and 2 produce
     * two rows.
     */
    private void initMyExam(ArrayList<MySignUpListResult.Data.PaperName> Examlist, String examStatus) {
        myExamList = new ArrayList<>();
        for (int i = 0; i < Examlist.size(); i++){
            if (Integer.parseInt(Examlist.get(i).getOrderStatus()) == 2){
                System.out.println("-------list.get(i) is "+Examlist.get(i).getYouXunServerInfo());
                myExamList.add(Examlist.get(i));
            }
        }

        // Passing this activity twice wires the adapter's zip-and-upload and refresh callbacks to
        // zipOnClick and refreshList.
        adapter = new InstitutionExamAdapter(this, R.layout.activity_institution_exam_list_item, myExamList,examStatus, this, this);
        ListView myExamlistView = (ListView) findViewById(R.id.my_exam_list);
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);
        // 跳到第几项
        myExamlistView.setSelection(mPosition);
        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state is recorded, so positions passed during a fling do not
                // overwrite mPosition.
                if (scrollState == SCROLL_STATE_IDLE) {
                    //获取第一项的信息
                    mPosition = myExamlistView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
        // Restarted after every rebuild, so the ticker always works on the newly bound rows.
        openTimer();
    }

    /**
     * Four taps on a row's name: the paper folder is zipped into SAVEPATH/backup_<folder>.zip on a
     * worker thread (handler message 1 per file), then uploaded through getOSS.
     */
    @Override
    public void zipOnClick(String folderName, MySignUpListResult.Data.PaperName myExamName) {
        // The dialog is created on the calling thread before the worker starts. Its maximum is the
        // number of direct children in the folder.
        createProgressDialog(folderName);
        new Thread() {
            public void run() {
                String zipName = "backup_" + folderName;
                // Try-with-resources closes the zip stream on both success and failure. Folder
                // "123" gives SAVEPATH/backup_123.zip, and getOSS uploads a file by the same name.
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(URLUtils.SAVEPATH + "/" + zipName + ".zip"))) {
                    zipFiles(new File(URLUtils.SAVEPATH + "/" + folderName), folderName, zip);
                } catch (IOException e) {
                    e.printStackTrace();
                    // When compression fails, the dialog is dismissed and the thread returns
                    // without uploading anything.
                    loadingDialog.dismiss();
                    return;
                }
                loadingDialog.dismiss();
                // getOSS only queues an asynchronous Retrofit call, so this worker thread ends
                // soon afterwards; the upload itself runs on a thread that getOSS starts later.
                getOSS(InstitutionExamListActivity.this, zipName, myExamName);
            }
        }.start();
    }

    /**
     * Walks the tree recursively, and entry names keep the folder name as their root: file a/b.mp3
     * in folder "123" becomes the entry "123/a/b.mp3". Directories get no entries of their own,
     * and a null from listFiles is treated as empty.
     */
    private void zipFiles(File file, String entry, ZipOutputStream zip) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children == null ? new File[0] : children) {
                zipFiles(child, entry + "/" + child.getName(), zip);
            }
        } else if (file.isFile()) {
            zip.putNextEntry(new ZipEntry(entry));
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                for (int len; (len = in.read(buffer)) != -1; ) {
                    zip.write(buffer, 0, len);
                }
            }
            zip.closeEntry();
            // One message 1 per file written, at any depth of the tree; the handler adds one to
            // the compression bar for each.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void reloadList() {
        refreshList();
    }

    // 重载当前页签
    @Override
    public void refreshList() {
        myExamList = new ArrayList<>();
        page = 1;
        mySignUplist(page, "refresh", selectType);
    }

    // 个人中心查询接口
    public void getAccountInfo(){
        Log.v("MyExamFragment","getAccountInfo");

        String timeStamp = System.currentTimeMillis()+"";
        String token = EncryptUtils.md5(Tools.getLoginUser(this).getToken()+timeStamp);
        String AESKey = token.substring(0,16);

        // 网络请求写这里
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL) //主机地址
                .addConverterFactory(CustomGsonConverterFactory.create(AESKey))  // 指定解析数据的转换器工厂类型
                .build();
        // 创建该网络请求接口类 =字节码
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> mMap = new HashMap<>();
        mMap.put("uid",Tools.getLoginUser(this).getId());

        Gson gson = new Gson();
        String mString = gson.toJson(mMap);
        // 将String——>RequestBody
        RequestBody mRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                Tools.JsonToAesParams(mString,AESKey));

        String version = Tools.getVersionName(this);


        Call<AccountInfoResult> call = request.accountInfo(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,version, timeStamp, Tools.getSignature(this, timeStamp), mRequestBody);

        call.enqueue(new retrofit2.Callback<AccountInfoResult>() {

            @Override
            public void onResponse(Call<AccountInfoResult> call, Response<AccountInfoResult> response) {

                if (response.body()!= null) {
                    RelativeLayout exam_no_layout = findViewById(R.id.exam_no_layout);
                    exam_no_layout.setVisibility(View.INVISIBLE);

                    AppCompatTextView login_button = findViewById(R.id.my_exam_login_button);
                    login_button.setVisibility(View.INVISIBLE);
                    RelativeLayout frame_layout = (RelativeLayout) findViewById(R.id.my_exam_list_layout);
                    frame_layout.setVisibility(View.VISIBLE);
                    // Any type other than "refresh" takes the load-more branch in mySignUplist,
                    // and that branch also replaces the list with the response rows.
                    mySignUplist(1,"refreshs", selectType);
                }
            }

            @Override
            public void onFailure(Call<AccountInfoResult> call, Throwable t) {
                Log.v("account/info-Error",t.toString());
            }
        });
    }

    /**
     *
     * 获取指定路径下的所有文件和文件夹
     **/
    public static File[] getDirFiles(String path) {
        File file = new File(path);
        File[] files = file.listFiles();  //files里存放的是path下的所有文件和文件夹
        return files;
    }

    /**
     * Replaces any open compression dialog. When the folder cannot be listed, the bar's maximum is
     * 0.
     */
    public Dialog createProgressDialog(String dataName){
        if (loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_progress, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_loading_view);// 加载布局

        TextView alertTitleTextV = (TextView) v.findViewById(R.id.alert_Title_text);
        alertTitleTextV.setText("压缩中...");

        progressBar = v.findViewById(R.id.progressBar1);

        File[] files = getDirFiles(URLUtils.SAVEPATH+"/"+dataName);
        if (files != null){
            progressBar.setMax(files.length);
        }else {
            progressBar.setMax(0);
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // 创建自定义样式dialog
        loadingDialog = new Dialog(this, R.style.MyDialogStyle);
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(false);
        //disable dismissing while touching outside aka the black area
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));// 设置布局
        RelativeLayout progress_close_image = v.findViewById(R.id.progress_close_image);
        // The close icon does nothing, and together with the non-cancelable settings this means
        // the dialog closes only when zipOnClick's thread dismisses it.
        progress_close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不让关闭
            }
        });

        Window dialogWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * The handler opens this dialog with a maximum of 100, matching the 0 to 100 percentage stored
     * in cur; the close icon is hidden.
     */
    public Dialog createUploadDialog(int max){
        if (uploadDialog != null){
            uploadDialog.dismiss();
            uploadDialog = null;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_progress, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_loading_view);// 加载布局

        TextView alertTitleTextV = (TextView) v.findViewById(R.id.alert_Title_text);
        alertTitleTextV.setText("上传中...");

        uploadProgressBar = v.findViewById(R.id.progressBar1);

        uploadProgressBar.setMax(max);
        uploadProgressBar.setProgress(0);
        uploadProgressBar.setVisibility(View.VISIBLE);
        // 创建自定义样式dialog
        uploadDialog = new Dialog(this, R.style.MyDialogStyle);
        uploadDialog.setCancelable(false);// 不可以用“返回键”取消
        uploadDialog.setCanceledOnTouchOutside(false);
        //disable dismissing while touching outside aka the black area
        uploadDialog.setContentView(layout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));// 设置布局
        RelativeLayout progress_close_image = v.findViewById(R.id.progress_close_image);
        progress_close_image.setVisibility(View.GONE);

        Window dialogWindow = uploadDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        uploadDialog.show();
        return uploadDialog;
    }

    /**
     * Fetches STS credentials for the user. On code 0 a new thread saves them to "userData", asks
     * the handler to open the upload dialog and then uploads. On any other code or a network
     * failure, Tools.getToken is called and no upload happens; a null body does nothing.
     */
    public void getOSS(Context context, String backFileName, MySignUpListResult.Data.PaperName model){
        // These web socket heartbeat messages record each stage of the credential request:
        // request, success, error code and failure.
        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo ",null,-1);
        System.out.println("usermodel is "+Tools.getLoginUser(context));
        String timeStamp = System.currentTimeMillis()+"";
        String token = EncryptUtils.md5(Tools.getLoginUser(context).getToken()+timeStamp);
        String AESKey = token.substring(0,16);

        // 网络请求写这里
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL) //主机地址
                .addConverterFactory(CustomGsonConverterFactory.create(AESKey))  // 指定解析数据的转换器工厂类型
                .build();
        // 创建该网络请求接口类 =字节码
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> mMap = new HashMap<>();
        mMap.put("uid", Tools.getLoginUser(context).getId());
        Gson gson = new Gson();
        String mString = gson.toJson(mMap);
        // 将String——>RequestBody
        RequestBody mRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                Tools.JsonToAesParams(mString,AESKey));

        String version = Tools.getVersionName(context);

        System.out.println("getSignature(context,time) is "+Tools.getSignature(context,timeStamp));
        Call<StsInfoResult> call = request.stsInfo(Tools.getLoginUser(context).getToken(), Tools.getAppName(context), URLUtils.AccessKeyId,URLUtils.ENV,version, timeStamp, Tools.getSignature(context, timeStamp), mRequestBody);

        call.enqueue(new retrofit2.Callback<StsInfoResult>() {

            @Override
            public void onResponse(Call<StsInfoResult> call, Response<StsInfoResult> response) {

                if (response.body()!= null) {
                    if(Integer.parseInt(response.body().getCode()) == 0) {
                        //耗时操作，放子线程
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo success ",null,-1);
                                System.out.println("getOSS is "+response.body().getData());
                                //SP存储
                                SharedPreferences prefs = context.getSharedPreferences("userData", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("accessKeyId", response.body().getData().getAccessKeyId());
                                editor.putString("accessKeySecret", response.body().getData().getAccessKeySecret());
                                editor.putString("expiration", response.body().getData().getExpiration());
                                editor.putString("requestId", response.body().getData().getRequestId());
                                editor.putString("securityToken", response.body().getData().getSecurityToken());
                                editor.putString("bucket", response.body().getData().getBucket());
                                editor.putString("endpoint", response.body().getData().getEndpoint());
                                editor.putString("url", response.body().getData().getUrl());
                                // 数据提交
                                editor.commit();

                                //数据取出
                                SharedPreferences value = context.getSharedPreferences("userData", MODE_PRIVATE);
                                String accesskey = value.getString("accessKeyId", "");
                                String accesssecret = value.getString("accessKeySecret", "");
                                String expiration = value.getString("expiration", "");
                                String requestId = value.getString("requestId", "");
                                String securityToken = value.getString("securityToken", "");
                                String docPath=context.getFilesDir().getPath();

                                // Message 3 makes the main thread create the upload dialog before
                                // the upload starts sending progress.
                                Message message = new Message();
                                message.what = 3;
                                handler.sendMessage(message);

                                // oss 上传
                                uploadJpgAndMp3AndMp4FileWithoutPart(context,accesskey,accesssecret,securityToken,model.getPaperId()+"",model.getId()+"",backFileName);
                            }
                        }).start();

                    } else {
                        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo error "+response.body().getCode(),null,-1);
                        Tools.getToken(context);

                    }
                }
            }

            @Override
            public void onFailure(Call<StsInfoResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo onFailure "+t,null,-1);
                Tools.getToken(context);
            }
        });

    }

    // 上传文件
    public void uploadJpgAndMp3AndMp4FileWithoutPart(Context context,String accessKeyId, String accessKeySecret, String securityToken, String paperId, String userId, String backupFilName) {
        WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS,"MyService UPLOAD_OSS",null,-1);
        SharedPreferences value = context.getSharedPreferences("userData", MODE_PRIVATE);
        String ENDPOINT = value.getString("endpoint", URLUtils.ENDPOINT);
        String BUCKET = value.getString("bucket", URLUtils.BUCKET);
        String OSSURL = value.getString("url", URLUtils.OSSURL);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // Both timeouts are 60 000 ms, and a failed request is retried up to 3 times.
        conf.setConnectionTimeout(60 * 1000 * 1); //连接超时
        conf.setSocketTimeout(60 * 1000 * 1); //socket超时
        conf.setMaxConcurrentRequest(5); //最大并发请求数
        conf.setMaxErrorRetry(3); //失败后最大重试次数
        oss = new OSSClient(context, ENDPOINT, credentialProvider, conf);
        // With paper id 7, id 42 and name backup_123, the key is URLUtils.OSSNAME followed by
        // "7/42/backup_123.zip".
        String path = URLUtils.OSSNAME+paperId+"/"+userId + "/" + backupFilName + ".zip";
        System.out.println("-----------------path is "+path);

        String get=OSSURL+"/"+URLUtils.OSSNAME+paperId+"/"+userId + "/" + backupFilName + ".zip";
        System.out.println("-----------------uploadUrl is "+get);
        System.out.println("-----------------URLUtils.SAVEPATH+\"/\"+backFileName is "+URLUtils.SAVEPATH+"/"+backupFilName + ".zip");
        System.out.println("-----------------bucket is "+BUCKET);
        PutObjectRequest put = new PutObjectRequest(BUCKET, path, URLUtils.SAVEPATH+"/"+backupFilName + ".zip");
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                System.out.println("[testMultipartUpload] - " + currentSize + " " + totalSize);
                // The guard avoids dividing by zero when the size is unknown. 512 of 2048 bytes
                // gives 0.25 × 100 = 25, and the cast truncates any fraction.
                if (totalSize > 0){
                    int mProgress = (int)(currentSize * 1.0f / (totalSize * 1.0f) * 100);

                    cur = mProgress;

                    // A progress of 0 sends no message, so the bar first moves at 1%.
                    if (cur >0){
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                    }

                    // Once every byte is sent, cur is reset to 0 and message 4 closes the upload
                    // dialog, before onSuccess reports completion.
                    if (currentSize>=totalSize){
                        cur = 0;
                        Message msgs = new Message();
                        Message message = new Message();
                        message.what = 4;
                        handler.sendMessage(message);
                        System.out.println("------finalStr is ");

                    }

                }
            }
        });
        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                OSSLog.logInfo(result.getServerCallbackReturnBody());
                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_SUCCESS,"MyService PutObjectRequest UPLOAD_OSS_SUCCESS",null,-1);
            }
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                handler.sendEmptyMessage(4);
                if (serviceException != null) {
                    // 服务异常
                    OSSLog.logError(serviceException.getRawMessage());
                    WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_ERROR,"MyService PutObjectRequest UPLOAD_OSS_ERROR "+serviceException.getErrorCode(),null,-1);
                } else {
                    // 本地异常如网络异常等
                    WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_ERROR,"MyService PutObjectRequest UPLOAD_OSS_ERROR",null,-1);
                }
            }
        });
        //同步等待直到任务完成
        task.waitUntilFinished();
    }

    /**
     * Created with the no-argument constructor during activity construction, so messages are
     * handled on that thread's looper. Codes: 1 adds one to the compression bar, 2 sets the upload
     * bar to cur, 3 opens the upload dialog with a maximum of 100, and 4 closes it.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 arrives once for each zipped file, sent from zipFiles.
            if(msg.what==1){
                // 进度条
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(progressBar.getProgress() + 1);
                    }
                }).start();
            }else if (msg.what == 2){
                // 上传进度
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        uploadProgressBar.setProgress(cur);
                    }
                }).start();
            }else if (msg.what == 3){
                createUploadDialog(100);
            }else if (msg.what == 4){
                // The null check lets both the progress callback and onFailure send message 4
                // without closing the dialog twice.
                if (uploadDialog != null){
                    uploadDialog.dismiss();
                    uploadDialog = null;
                }

            }
        }
    };
}
