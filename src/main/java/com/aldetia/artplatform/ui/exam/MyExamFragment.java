/*
 * Shows the logged-in user's exam sign-ups in a pull-to-refresh list with two tabs, sending
 * examStatus "1" for the unfinished tab and "2" for the finished tab. Each list load posts an
 * encrypted JSON body through a Retrofit client built for that request, keeps only rows whose
 * order status is 2 and hands them to MyExamAdapter. A one-second Timer then recomputes each row's
 * info-button flag. When the adapter calls zipOnClick, a saved exam folder is zipped on a worker
 * thread, STS credentials are fetched and stored in the "userData" preferences, and the archive is
 * uploaded with the OSS client. Progress reaches the two dialogs through handler messages 1 to 4.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.AccountInfoResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.usercenter.LoginActivity;
import com.aldetia.artplatform.ui.usercenter.OrderActivity;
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
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
 * Serves as both callbacks the adapter receives: ZipAndUploadCallback leads to zipOnClick, and
 * ExamRefreshCallback leads to reloadList and refreshList.
 */
public class MyExamFragment extends Fragment implements ZipAndUploadCallback, ExamRefreshCallback {
    private View root;
    /**
     * Replaced with a new list before every load; the timer task walks whatever list this field
     * holds when it ticks.
     */
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
    /**
     * Reset to 1 before every load, and every request in this class asks for page 1.
     */
    private int page = 1;
    /**
     * First visible row, saved when scrolling stops and restored after each adapter rebuild so a
     * reload keeps the scroll place.
     */
    private Integer mPosition = 0;
    /**
     * Sent as examStatus: "1" for the unfinished tab, "2" for the finished tab.
     */
    private String selectType = "1";
    /**
     * Replaced in openTimer, because a cancelled Timer cannot take new tasks.
     */
    private Timer timer = new Timer();
    Dialog uploadDialog;
    boolean isZiping = false;
    /**
     * Cleared by the zip worker before zipping and set by ZipFolder or ZipFiles on any exception;
     * when set, the upload is skipped.
     */
    private boolean zipFailed = false;
    private TimerTask task;
    private RefreshLayout refreshLayout;
    private RelativeLayout unfinished_btn;
    MyExamAdapter adapter;
    Dialog loadingDialog;
    /**
     * Bar of the zip dialog; message 1 advances it by one step.
     */
    public static ProgressBar progressBar;
    public static ProgressBar uploadProgressBar;
    /**
     * Upload percentage from 0 to 100, written by the OSS progress callback and read when message
     * 2 is handled.
     */
    private static int cur;
    /**
     * Rebuilt on every upload with that upload's STS credentials.
     */
    private OSS oss;
    public static TextView progressBar_text;
    public static TextView progress_file_size;
    public static DownloadDialogCallback callBack;
    /**
     * Loading dialog of the latest list request, closed when the reply or the failure arrives.
     */
    private Dialog mDialog;

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment. Codes: 1 steps the zip bar, 2 copies cur to the upload bar, 3 opens the upload
     * dialog, 4 closes it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // ZipFiles sends code 1 once for each file it writes into the archive.
            if (msg.what==1){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The zip bar's maximum is the number of direct children of the folder,
                        // while this step runs once for every file at any depth. For example, 3
                        // files plus a subfolder holding 2 files give a maximum of 4 but 5 steps,
                        // and ProgressBar keeps progress at 4.
                        progressBar.setProgress(progressBar.getProgress() + 1);
                    }
                }).start();
            }else if(msg.what==2){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // cur is read when this runs, not when the message was sent, so the bar
                        // shows the newest percentage.
                        uploadProgressBar.setProgress(cur);
                    }
                }).start();
            }else if (msg.what==3) {
                // A maximum of 100 matches the percentage scale of cur.
                createUploadDialog(100);
            }else if (msg.what==4){
                // Completion and failure of an upload both send code 4, so a second code 4 finds
                // the dialog gone and does nothing.
                if (uploadDialog!=null){
                    uploadDialog.dismiss();
                    uploadDialog=null;
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_my_exam, container, false);
        Log.v("MyExamFragment","onCreateView");

        refreshLayout = (RefreshLayout)root.findViewById(R.id.refreshLayout);
        //设置是否开启自动加载
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        // Clears the list and reloads the current tab from page 1; the reply closes the header as
        // successful or failed.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshFooter) {
                myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
                page=1;
                mySignUplist(page,"refresh",selectType);
            }
        });

        TextView examEnrollBtn = root.findViewById(R.id.exam_enroll_button);
        examEnrollBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "view" extra tells OrderActivity that it was opened from this fragment.
                Intent intent = new Intent(root.getContext(), OrderActivity.class);
                intent.putExtra("view","examFragment");
                startActivity(intent);
            }
        });

        AppCompatTextView my_exam_login_button = root.findViewById(R.id.my_exam_login_button);
        my_exam_login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(root.getContext(), LoginActivity.class); // 跳转到登录页面
                startActivity(myIntent);
            }
        });


        // Kept in a field because onResume fires this tab's click to trigger every reload on
        // resume.
        unfinished_btn = root.findViewById(R.id.unfinished_btn);

        unfinished_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("MyExamFragment","点击未完成");

                // An empty id means no logged-in user. In that case getAccountInfo runs, and any
                // non-null reply from it shows the list and loads it.
                String uid = Tools.getLoginUser(root.getContext()).getId();
                if (uid.isEmpty()) {
                    getAccountInfo();
                }else{

                    // The blue blocks mark the selected tab: exam_blue_block for unfinished,
                    // level_blue_block for finished.
                    RelativeLayout exam_blue_block = root.findViewById(R.id.exam_blue_block);
                    RelativeLayout level_blue_block = root.findViewById(R.id.level_blue_block);
                    exam_blue_block.setVisibility(View.VISIBLE);
                    level_blue_block.setVisibility(View.INVISIBLE);

                    myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
                    page=1;
                    selectType="1";
                    mySignUplist(page,"refresh",selectType);
                }
            }
        });
        RelativeLayout finished_btn = root.findViewById(R.id.finished_btn);
        finished_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("MyExamFragment","点击已完成");

                String uid = Tools.getLoginUser(root.getContext()).getId();
                if (uid.isEmpty()) {
                    getAccountInfo();
                }else{
                    RelativeLayout exam_blue_block = root.findViewById(R.id.exam_blue_block);
                    RelativeLayout level_blue_block = root.findViewById(R.id.level_blue_block);
                    exam_blue_block.setVisibility(View.INVISIBLE);
                    level_blue_block.setVisibility(View.VISIBLE);
                    myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
                    page=1;
                    selectType="2";
                    mySignUplist(page,"refresh",selectType);
                }
            }
        });
        return root;
    }

    /**
     * Cancels the previous timer and task before making new ones, so only one task ticks at a
     * time. The task runs right away and then every 1000 ms. initMyExam calls this after each list
     * build.
     */
    public void openTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancel();
        }
        timerTask();
        // A cancelled Timer throws if scheduled again, so a new one is made each time.
        timer = new Timer();
        timer.schedule(task, 0, 1000);

    }

    /**
     * Only builds the task; openTimer schedules it.
     */
    public void timerTask() {
        task = new TimerTask() {
            @Override
            public void run() {

                // The task runs on the Timer thread, so the states are updated and the adapter is
                // told to redraw on the UI thread. That only happens while the activity is alive
                // and the fragment is attached, because a tick can fire after the fragment leaves.
                if (!isDestroy(getActivity()) && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Changes the flags in place. The adapter was built over the list
                            // myExamList pointed to at that time. Once a handler swaps in a new
                            // empty list, and until the reply rebuilds the adapter, ticks update
                            // nothing the adapter shows.
                            for (int j = 0; j < myExamList.size(); j++) {
                                // Adding "" turns a null into "null", so a null value and the
                                // literal string "null" both mean no first login. Any other value
                                // keeps the button clickable for good.
                                if (!(myExamList.get(j).getFirstLoginDateVal() + "").equalsIgnoreCase("null")) {
                                    myExamList.get(j).setInfoButtonCanClick(true);
                                }else {
                                    // With no first login, the button is clickable only while now
                                    // lies within the login window, ends included. With a window
                                    // from 09:00:00 to 09:30:00, a tick at 09:30:00 enables it and
                                    // one at 09:30:01 disables it.
                                    long now = System.currentTimeMillis();
                                    long start = DateTools.stringToLong(myExamList.get(j).getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                                    long end = DateTools.stringToLong(myExamList.get(j).getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                                    if (now >= start && now <= end) {
                                        myExamList.get(j).setInfoButtonCanClick(true);

                                    } else {
                                        myExamList.get(j).setInfoButtonCanClick(false);

                                    }
                                }

                            }

                            System.out.println("-----------------------notifyDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        };
    }

    /**
     * Activity是否销毁
     */
    protected boolean isDestroy(Activity activity) {
        // A null activity, a finishing one, or on API 17 and above a destroyed one counts as
        // destroyed; isDestroyed only exists from API 17.
        if (activity == null
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= 17
                && activity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onPause() {
        Log.v("MyExamFragment","onPause");
        super.onPause();
        // Stops the ticks while the fragment is not in front. The field keeps the cancelled timer,
        // and openTimer cancels it again harmlessly.
        if (timer != null) {
            timer.cancel();
        }

        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onStop() {
        Log.v("MyExamFragment","onStop");
        super.onStop();
        // Repeats the cancel from onPause; cancelling an already cancelled Timer or TimerTask does
        // nothing.
        if (timer != null) {
            timer.cancel();
        }

        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onResume() {
        Log.v("MyExamFragment","onResume");
        System.out.println("-------------------------- exam onResume");

        // Runs on every return to the fragment, before anything is loaded.
        Tools.checkTokenExpiry(root.getContext());


        WebSocketService.closeWebSocketService();
        RelativeLayout exam_no_layout = root.findViewById(R.id.exam_no_layout);
        exam_no_layout.setVisibility(View.INVISIBLE);
        // Dropped here so a logged-out user's stale rows are not kept; the reload builds the list
        // again.
        myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
        String uid = Tools.getLoginUser(getActivity().getApplicationContext()).getId();
        // No logged-in user: the login button is shown and the list hidden, and no request is
        // made.
        if (uid.isEmpty()) {
            AppCompatTextView my_exam_login_button = root.findViewById(R.id.my_exam_login_button);
            my_exam_login_button.setVisibility(View.VISIBLE);
            RelativeLayout my_exam_list_layout = root.findViewById(R.id.my_exam_list_layout);
            my_exam_list_layout.setVisibility(View.INVISIBLE);
            exam_no_layout.setVisibility(View.INVISIBLE);

        }else{
            root.findViewById(R.id.my_exam_login_button).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.my_exam_list_layout).setVisibility(View.VISIBLE);
            // Clicking the unfinished tab sets selectType to "1" and reloads. Every resume
            // therefore lands on the unfinished tab, even if the finished tab was selected before.
            unfinished_btn.callOnClick();

        }

        Tools.appVersion(root.getContext());

        super.onResume();
    }

    /**
     * type "refresh" lets the reply drive the empty-state layout, and any other value just hides
     * it; btn becomes examStatus and goes on to the adapter.
     */
    public void mySignUplist(int pageNumber,String type,String btn){

        Log.v("MyExamFragment","mySignUplist");

        mDialog = LoadDialogUtils.createLoadingDialog(root.getContext(), "");

        String time = System.currentTimeMillis() + "";
        // The key is the first 16 characters of the md5 of token plus timestamp. The same
        // timestamp goes into the time header and the signature, so each request has its own key.
        String key = EncryptUtils.md5(Tools.getLoginUser(root.getContext()).getToken() + time).substring(0, 16);

        // Built per request because the converter is created with this request's key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                // 设置使用自定义加密工厂
                .addConverterFactory(CustomGsonConverterFactory.create(key))

                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> maps = new HashMap<>();
        maps.put("uid",Tools.getLoginUser(root.getContext()).getId());
        maps.put("pageNum",pageNumber);
        // Together with page 1, each tab loads at most 100 sign-ups in one request.
        maps.put("pageSize",100);
        maps.put("examStatus",btn);
        String jsonString = new Gson().toJson(maps);

       final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonString,key));

        //访问接口
        Call<MySignUpListResult> call = request.mySignUplist(
                Tools.getLoginUser(root.getContext()).getToken(),
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(root.getContext()),
                time,
                Tools.getSignature(root.getContext(),time),
                body);
        call.enqueue(new retrofit2.Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, final Response<MySignUpListResult> response) {

                LoadDialogUtils.closeDialog(mDialog);

                // A reply without a body is treated like a connection failure: the header closes
                // as failed and the connection message is shown.
                if (response.body() == null) {
                    refreshLayout.finishRefresh(false);
                    Tools.connectFailure(root.getContext());
                } else {
                    // The code is parsed as an integer, so a code that is not numeric throws
                    // inside the callback.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        // The pull-to-refresh header is closed as successful only when the code is
                        // 0, and as failed on any other code, an empty reply or a network failure.
                        refreshLayout.finishRefresh(true);
                        // getAccountInfo passes "refreshs", which falls to the else branch below
                        // and only hides the empty-state layout.
                        if(type.equalsIgnoreCase("refresh")){
                            // This check uses the unfiltered size. A reply of three rows with
                            // order statuses 1, 1 and 1 hides the empty-state layout, yet
                            // initMyExam keeps none of them.
                            if (response.body().getData().getList().size()<=0){

                                RelativeLayout exam_no_layout = root.findViewById(R.id.exam_no_layout);
                                if (response.body().getData().getList().size()<=0){
                                    if (getActivity()!=null){
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                exam_no_layout.setVisibility(View.VISIBLE);
                                                ImageView exam_no_image = root.findViewById(R.id.exam_no_image);
                                                exam_no_image.setBackground(getContext().getResources().getDrawable(R.drawable.no_exam_icon)) ;
                                                TextView exam_no_label = root.findViewById(R.id.exam_no_label);
                                                exam_no_label.setText("当前没有待考");
                                                TextView exam_no_button = root.findViewById(R.id.exam_no_button);
                                                // The enroll button of the empty-state layout stays
                                                // hidden, though its text is still set.
                                                exam_no_button.setVisibility(View.GONE);
                                                exam_no_button.setText("去报名");

                                            }
                                        });
                                    }



                                } else{
                                    if (getActivity()!=null){
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                exam_no_layout.setVisibility(View.GONE);

                                            }
                                        });
                                    }
                                }
                            }else{
                                if (getActivity()!=null){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RelativeLayout exam_no_layout = root.findViewById(R.id.exam_no_layout);
                                            exam_no_layout.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }


                            }
                        }else{
                            if (getActivity()!=null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RelativeLayout exam_no_layout = root.findViewById(R.id.exam_no_layout);
                                        exam_no_layout.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }


                        // Rows are passed unfiltered; initMyExam keeps the ones with order status
                        // 2.
                        initMyExam(response.body().getData().getList(),btn);
                        Log.v("MyExamFragment", response.body().getData().getList().toString());
                    }else{
                        // A non-zero code closes the header as failed and shows the server's error
                        // message.
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response, root.getContext());
                    }

                }
            }

            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable throwable) {
                Log.v("mySignUplist-Error", throwable.toString());
                // Closes the refresh header and the loading dialog on a network failure, as the
                // body-less reply does.
                refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(root.getContext());
            }
        });

    }

    /**
     * Replaces myExamList with the filtered rows and binds a new adapter to that same list, so
     * later flag changes by the timer appear on notifyDataSetChanged.
     */
    private void initMyExam(ArrayList<MySignUpListResult.Data.PaperName> list,String examStatus) {
        ListView myExamlistView;
        myExamList=new ArrayList<MySignUpListResult.Data.PaperName>();
        for (int i=0;i<list.size();i++){
            // Only order status 2 is kept. A row whose status is not an integer throws
            // NumberFormatException.
            if (Integer.parseInt(list.get(i).getOrderStatus())==2){
                System.out.println("-------list.get(i) is "+list.get(i).getYouXunServerInfo());
                myExamList.add(list.get(i));
            }
        }

        // The fragment is passed twice, once as the zip-and-upload callback and once as the
        // refresh callback.
        adapter = new MyExamAdapter(root.getContext(),R.layout.activity_my_exam_list_item, myExamList,examStatus,this,this);
        myExamlistView = root.findViewById(R.id.my_exam_list);
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);
        // Restores the row saved by the scroll listener of the previous adapter.
        myExamlistView.setSelection(mPosition);

        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 获取当前可视范围内第1项的位置
                    mPosition = myExamlistView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Restarts the ticks so the new rows get their flags right away.
        openTimer();
    }

    /**
     * Reached only when the stored user id is empty; the request still sends that empty uid with
     * the stored token.
     */
    public void getAccountInfo() {

        Log.v("MyExamFragment","getAccountInfo");

        String time = System.currentTimeMillis() + "";
        String key = EncryptUtils.md5(Tools.getLoginUser(root.getContext()).getToken()+ time).substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                // 设置使用自定义加密工厂
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> maps = new HashMap<>();
        maps.put("uid",Tools.getLoginUser(root.getContext()).getId() );
        String jsonString = new Gson().toJson(maps);
        //2. 通过request ,调用接口方法，返回一个Call对象 ，传入对应的参数
       final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonString,key));

        //访问接口
        Call<AccountInfoResult> call = request.accountInfo(
                Tools.getLoginUser(root.getContext()).getToken(),
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(root.getContext()),
                time,
                Tools.getSignature(root.getContext(),time),
                body);
        call.enqueue(new retrofit2.Callback<AccountInfoResult>() {
            @Override
            public void onResponse(Call<AccountInfoResult> call, Response<AccountInfoResult> response) {
                //处理接口传来的数据类
                if (response.body() == null){
                }else {
                    // Any non-null body, whatever its code, shows the list and loads the current
                    // tab. A null body or a failure changes nothing on screen.
                    if (response.body()!=null){
                        RelativeLayout exam_no_layout = root.findViewById(R.id.exam_no_layout);
                        exam_no_layout.setVisibility(View.INVISIBLE);
                        AppCompatTextView my_exam_login_button = root.findViewById(R.id.my_exam_login_button);
                        my_exam_login_button.setVisibility(View.INVISIBLE);
                        RelativeLayout my_exam_list_layout = root.findViewById(R.id.my_exam_list_layout);
                        my_exam_list_layout.setVisibility(View.VISIBLE);
                        mySignUplist(1,"refreshs",selectType);
                    }else{

                    }
                }
            }
            @Override
            public void onFailure(Call<AccountInfoResult> call, Throwable throwable) {
                Log.v("account/info-Error", throwable.toString());

            }
        });

    }

    /**
     * The progress dialog is created on the calling thread before the worker starts, so the zip
     * messages already have a bar to update. The worker zips, closes the dialog and then, if
     * zipping succeeded, requests STS credentials for the upload.
     */
    @Override
    public void zipOnClick(String folderName,MySignUpListResult.Data.PaperName myExamName) {
        System.out.println("----------------folderName is "+folderName);
        createProgressDialog(folderName);
        //启动一个线程ZIP
        new Thread() {
            public void run() {
                // For folderName "p12", the source is SAVEPATH/p12 and the archive is
                // SAVEPATH/backup_p12.zip, because ZipFolder appends ".zip". The upload later
                // reads that path back from zipName.
                String baseStrPath = URLUtils.SAVEPATH +"/"+ folderName;
                String zipName = "backup_" + folderName;
                zipFailed = false;
                ZipFolder(baseStrPath, URLUtils.SAVEPATH + "/" + zipName);
                System.out.println("---------------上传zip");
                loadingDialog.dismiss();
                // On failure the dialog is already closed, no upload starts and no message is
                // shown.
                if (zipFailed) {
                    return;
                }
                // Only the name without ".zip" is passed; the upload adds the extension for both
                // the local path and the object key.
                getOSS(getContext(),zipName,myExamName);
            }

        }.start();
    }

    @Override
    public void reloadList() {
        myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
        page=1;
        selectType="2";
        mySignUplist(1,"refresh",selectType);
    }

    /**
     * The archive is written to zipFilePath + ".zip", and entries are resolved from the parent of
     * the source folder. Exceptions are printed and mark the zip as failed.
     */
    public void ZipFolder(String srcFilePath, String zipFilePath) {
        //创建zip
        try (ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(new File(zipFilePath+".zip")))) {
            //创建文件
            File file = new File(srcFilePath);
            //压缩
            ZipFiles(file.getParent()+File.separator, file.getName(), outZip);
            //完成和关闭
            outZip.finish();
            outZip.close();
        } catch (Exception e) {
            // The failure is recorded instead of thrown because the caller runs on a worker thread
            // and checks the flag after this returns.
            zipFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * 将文件夹里的文件压缩进zip
     */
    private void ZipFiles(String folderString, String fileString, ZipOutputStream zipOutputSteam) {
        if(zipOutputSteam == null)
            return;
        try {
            File file = new File(folderString+fileString);
            // A regular file becomes an entry; anything else is treated as a folder.
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(fileString);
                // The input stream is closed before closeEntry, and the 4096-byte buffer copies
                // the file in chunks.
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    zipOutputSteam.putNextEntry(zipEntry);
                    int len;
                    byte[] buffer = new byte[4096];
                    while((len=inputStream.read(buffer)) != -1)
                    {
                        zipOutputSteam.write(buffer, 0, len);
                    }
                }
                zipOutputSteam.closeEntry();
                Message msg = new  Message();
                msg.what=1;
                // One step message per written file, whatever its depth.
                handler.sendMessage(msg);
            }
            else {
                //文件夹
                String fileList[] = file.list();
                //没有子文件和压缩
                if (fileList.length <= 0) {
                    // An empty folder still gets an entry named with a trailing separator, so it
                    // exists in the archive.
                    ZipEntry zipEntry = new ZipEntry(fileString+File.separator);
                    zipOutputSteam.putNextEntry(zipEntry);
                    zipOutputSteam.closeEntry();
                }
                //子文件和递归
                for (int i = 0; i < fileList.length; i++) {
                    // Each child is zipped on its own. After a failure inside one child, its
                    // siblings are still written, but zipFailed stays set and the upload is
                    // skipped.
                    ZipFiles(folderString+fileString+"/", fileList[i], zipOutputSteam);
                }
            }
        } catch (Exception   e) {
            // Marks the whole zip as failed; ZipFolder still finishes and closes the archive.
            zipFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * 获取文件夹目录
     */
    public static File[] getDirFiles(String dir) {
        File f = new File(dir);// 创建目录对象 不一定是文件夹
        if (f != null) {
            // listFiles returns null when the path is not a directory, and createProgressDialog
            // then uses a maximum of 0.
            File file[] = f.listFiles();// 获取目录下的所有文件 或文件夹
            return file;// 返回文件或者文件夹搜所对象
        }
        return null;
    }

    /**
     * 加载进度条
     */
    public Dialog createProgressDialog(String folderName) {
        // Closes a dialog left from an earlier zip before the new one replaces it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        View v=LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress,null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_loading_view);// 加载布局

        TextView alert_Title_text = (TextView) v.findViewById(R.id.alert_Title_text);

        alert_Title_text.setText("压缩中...");

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        // The maximum counts direct children only, files and subfolders alike: a folder with 3
        // files and 1 subfolder gives 4.
        File[] files = getDirFiles(URLUtils.SAVEPATH + "/" + folderName);
        if (files != null) {
            progressBar.setMax(files.length);
        } else {
            progressBar.setMax(0);
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        loadingDialog = new Dialog(getContext(), R.style.MyDialogStyle);// 创建自定义样式dialog

        // The dialog cannot be closed by the user; the zip worker dismisses it when zipping ends.
        loadingDialog.setCancelable(false);// 不可以用"返回键"取消
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局

        RelativeLayout progress_close_image = v.findViewById(R.id.progress_close_image);
        progress_close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window wraps its content and sits in the middle of the screen.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        loadingDialog.show();
        return loadingDialog;

    }

    /**
     * 加载进度条
     */
    public Dialog createUploadDialog(int max) {
        // Replaces any earlier upload dialog so only one is on screen.
        if (uploadDialog != null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
        View v=LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress,null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_loading_view);// 加载布局
        TextView alter_title = (TextView) v.findViewById(R.id.alert_Title_text);

        alter_title.setText("上传中...");

        uploadProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);

        // Called with 100 by message 3, the same scale as the percentage in cur.
        uploadProgressBar.setMax(max);
        uploadProgressBar.setProgress(0);
        uploadProgressBar.setVisibility(View.VISIBLE);

        uploadDialog = new Dialog(getContext(), R.style.MyDialogStyle);// 创建自定义样式dialog
        uploadDialog.setCancelable(false);// 不可以用"返回键"取消
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局

        RelativeLayout progress_close_image = v.findViewById(R.id.progress_close_image);
        // The close control is hidden, so this dialog closes only through message 4.
        progress_close_image.setVisibility(View.GONE);

        Window window = uploadDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        uploadDialog.show();
        return uploadDialog;

    }


    public void getOSS(Context context , String backFileName,MySignUpListResult.Data.PaperName myExamName) {

        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo ",null,Integer.parseInt("-1"));
        System.out.println("usermodel is "+Tools.getLoginUser(context));
        String time = System.currentTimeMillis() + "";
        // Same per-request key scheme as the list request, built from this context's stored token.
        String key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                // 设置使用自定义加密工厂
                .addConverterFactory(CustomGsonConverterFactory.create(key))

                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> maps = new HashMap<>();
        maps.put("uid",Tools.getLoginUser(context).getId() );
        String jsonString = new Gson().toJson(maps);
        //2. 通过request ,调用接口方法，返回一个Call对象 ，传入对应的参数
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonString,key));

        System.out.println("getSignature(context,time) is "+Tools.getSignature(context,time));
        //访问接口
        Call<StsInfoResult> call = request.stsInfo(
                Tools.getLoginUser(context).getToken(),
                Tools.getAppName(context),
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(context),
                time,
                Tools.getSignature(context,time),
                body);
        call.enqueue(new retrofit2.Callback<StsInfoResult>() {
            @Override
            public void onResponse(Call<StsInfoResult> call, final Response<StsInfoResult> response) {
                //处理接口传来的数据类
                if (response.body() == null){

                }else {
                    int code = Integer.parseInt(response.body().getCode());
                    if (code == 0) {
                        //启动一个线程上传文件
                        new Thread(){
                            public void run() {
                                WebSocketService.sendMessage(WebSocketService.HEART, "NewExamFinishedActivity /api/app/v1/oss/stsInfo success ", null, Integer.parseInt("-1"));
                                System.out.println("getOSS is "+response.body().getData());
                                // The STS fields are written with commit, which finishes before
                                // returning, and then read back for the upload. Endpoint, bucket
                                // and url are read later by the upload method.
                                SharedPreferences sharedPreferencesAdd = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferencesAdd.edit();
                                editor.putString("accessKeyId", response.body().getData().getAccessKeyId());
                                editor.putString("accessKeySecret", response.body().getData().getAccessKeySecret());
                                editor.putString("expiration", response.body().getData().getExpiration());
                                editor.putString("requestId", response.body().getData().getRequestId());
                                editor.putString("securityToken", response.body().getData().getSecurityToken());
                                editor.putString("bucket", response.body().getData().getBucket());
                                editor.putString("endpoint", response.body().getData().getEndpoint());
                                editor.putString("url", response.body().getData().getUrl());
                                editor.commit();
                                SharedPreferences sharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
                                String accessKeyId = sharedPreferences.getString("accessKeyId", "");
                                String accessKeySecret = sharedPreferences.getString("accessKeySecret", "");
                                String expiration = sharedPreferences.getString("expiration", "");
                                String requestId = sharedPreferences.getString("requestId", "");
                                String securityToken = sharedPreferences.getString("securityToken", "");

                                String sdCardDir = context.getFilesDir().getPath();

                                // Opens the upload dialog before the upload starts, so progress
                                // messages have a bar to update.
                                Message msg = new  Message();
                                msg.what=3;
                                handler.sendMessage(msg);

                                // Paper id and sign-up id become strings and form the folders of
                                // the object key.
                                uploadJpgAndMp3AndMp4FileWithoutPart(context ,accessKeyId,accessKeySecret,securityToken,myExamName.getPaperId()+"",myExamName.getId()+"",backFileName);
                            }
                        }.start();

                    } else {


                        // A non-zero code starts no upload; the context goes to Tools.getToken
                        // instead.
                        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo error "+response.body().getCode(),null,Integer.parseInt("-1"));

                        Tools.getToken(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<StsInfoResult> call, Throwable throwable) {
                WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo onFailure "+throwable,null,Integer.parseInt("-1"));


                // A network failure gets the same handling as a non-zero code: no upload, and
                // Tools.getToken is called.
                Tools.getToken(context);
            }
        });


    }



    public void uploadJpgAndMp3AndMp4FileWithoutPart(Context context , String accessKeyId,String accessKeySecret,String securityToken,String paperId,String id,String backFileName){
        WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS,"MyService UPLOAD_OSS",null,Integer.parseInt("-1"));
        SharedPreferences sharedPreferences = context.getSharedPreferences("userData",Context.MODE_PRIVATE);
        // Values saved from the last STS reply are used, with the URLUtils constants as defaults
        // when a key is absent.
        String endpoint = sharedPreferences.getString("endpoint", URLUtils.ENDPOINT);
        String bucket = sharedPreferences.getString("bucket", URLUtils.BUCKET);
        String ossUrl = sharedPreferences.getString("url", URLUtils.OSSURL);

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // 60-second connection and socket timeouts, at most 5 concurrent requests and up to 3
        // retries after an error.
        conf.setConnectionTimeout(60 * 1000); // 连接超时
        conf.setSocketTimeout(60 * 1000); // socket超时

        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数

        oss = new OSSClient(context, endpoint, credentialProvider, conf);


        // For paperId "7", id "42" and backFileName "backup_p12", the object key is OSSNAME
        // followed by "7/42/backup_p12.zip".
        String path = URLUtils.OSSNAME + paperId + "/" + id + "/" + backFileName+".zip";
        System.out.println("-----------------path is "+path);
        // The full object URL is built only for the log line below.
        String uploadUrl = ossUrl + "/" + path;
        System.out.println("-----------------uploadUrl is "+uploadUrl);
        System.out.println("-----------------URLUtils.SAVEPATH+\"/\"+backFileName is "+URLUtils.SAVEPATH+"/"+backFileName+".zip");
        System.out.println("-----------------bucket is "+bucket);
        //上传文件 对象的路径为path，文件路径为filePath
        PutObjectRequest put = new PutObjectRequest(bucket, path,
                URLUtils.SAVEPATH+"/"+backFileName+".zip");
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                System.out.println("[testMultipartUpload] - " + currentSize + " " + totalSize);

                // A zero total is skipped, which avoids dividing by zero.
                if (totalSize>0){
                    // Integer percentage, cut toward zero: 512 of 2048 bytes gives 25, and 2047 of
                    // 2048 gives 99.
                    cur = (int) (currentSize*1f/(totalSize*1f)*100f);
                    // A zero percentage sends no message, so the bar stays at its start.
                    if (cur>0){
                        Message msg = new  Message();
                        msg.what=2;
                        handler.sendMessage(msg);
                    }else{

                    }
                    // When all bytes are sent, cur is reset for the next upload and message 4
                    // closes the dialog before onSuccess runs.
                    if (currentSize>=totalSize){
                        cur=0;
                        Message msgs = new  Message();
                        msgs.what=4;
                        handler.sendMessage(msgs);

                        System.out.println("------finalStr is ");


                    }
                }

            }
        });



        // waitUntilFinished blocks the worker thread started in getOSS until the upload succeeds
        // or fails.
        oss.asyncPutObject(put, new
                OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {


                    @Override
                    public void onSuccess(PutObjectRequest request,
                                          PutObjectResult result) {
                        //上传完成
                        OSSLog.logInfo(result.getServerCallbackReturnBody());

                        // Success reports only through WebSocketService; the dialog was already
                        // closed by the progress callback.
                        WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_SUCCESS,"MyService PutObjectRequest UPLOAD_OSS_SUCCESS",null,Integer.parseInt("-1"));
                    }


                    @Override
                    public void onFailure(PutObjectRequest request,
                                          ClientException clientExcepion,
                                          ServiceException serviceException) {
                        //上传失败
                        // 本地异常（如网络异常）时serviceException为null
                        String errorCode = "";
                        if (serviceException != null) {
                            //错误码
                            OSSLog.logError(serviceException.getRawMessage());
                            errorCode = serviceException.getErrorCode();
                        }


                        WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_ERROR,"MyService PutObjectRequest UPLOAD_OSS_ERROR "+errorCode,null,Integer.parseInt("-1"));
                        // Closes the upload dialog on failure too, since progress may never reach
                        // the total.
                        handler.sendEmptyMessage(4);
                    }
                }).waitUntilFinished();

    }

    @Override
    public void refreshList() {
        System.out.println("----------------刷新列表了");
        myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
        page=1;
        mySignUplist(1,"refresh",selectType);
    }
}
