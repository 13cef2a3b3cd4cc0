/*
 * Lists the signed-in user's practice entries for one lesson in two tabs and keeps each row's
 * clickable state in step with the clock. onCreate wires the pull-to-refresh, tab, login and back
 * controls. onResume either shows the login prompt or clicks the first tab, which calls
 * mySignUplist. mySignUplist posts an AES-wrapped JSON request through Retrofit and hands a
 * successful list to initMyExam, which rebuilds the adapter and then calls openTimer. The timer
 * task re-checks every row of the shared myExamList once a second and refreshes the adapter;
 * onPause and onStop cancel it.
 */
package com.aldetia.artplatform.ui.practice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.AccountInfoResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.usercenter.LoginActivity;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MyPracitceActivity extends BaseActivity {

    /**
     * Replaced by a new instance on every successful load; the timer task calls
     * notifyDataSetChanged on whichever adapter the field holds at that tick.
     */
    MyPracitceAdapter adapter;

    /**
     * Rows of the current tab. It is replaced, not cleared, on refresh, tab switch, resume and
     * each load, so the timer task reads whatever list the field points to when it runs.
     */
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<>();
    private RefreshLayout refreshLayout;
    /**
     * Set to 1 before every load and never advanced here, so each request asks for the first page
     * only.
     */
    private int page = 1;
    /**
     * First visible row, saved when scrolling stops and restored after every reload; one value is
     * shared by both tabs, so a tab switch also restores it.
     */
    private Integer mPosition = 0;
    /**
     * Either "1" or "2", sent as examStatus; pull-to-refresh and getAccountInfo reuse it, so they
     * reload the tab last chosen.
     */
    private String selectType = "1";
    private RelativeLayout unfinished_btn;
    /**
     * Taken from the intent, 0 when the extra is absent; sent as cloudLessonId.
     */
    private int lessonId = 0;
    /**
     * Null when the extra is absent; passed unchanged to every adapter built in initMyExam.
     */
    private String orderStatus;
    private Dialog mDialog;

    /**
     * A Timer cannot be scheduled again after cancel, so openTimer swaps in a new instance each
     * time.
     */
    private Timer timer = new Timer();
    private TimerTask task;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my_pracitce);

        Log.v("MyExamFragment", "onCreateView");


        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Only pull-to-refresh is used, which fits the single-page request.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A fresh list and page 1, then a reload of the current tab with type "refresh",
                // so an empty result shows the empty-state view.
                myExamList = new ArrayList<>();
                page = 1;
                mySignUplist(page, "refresh", selectType);

            }
        });

        lessonId = getIntent().getIntExtra("lessonId", 0);
        orderStatus = getIntent().getStringExtra("orderStatus");

        AppCompatTextView login_button = (AppCompatTextView) findViewById(R.id.my_exam_login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent login_activity = new Intent(MyPracitceActivity.this, LoginActivity.class);
                startActivity(login_activity);
            }
        });

        unfinished_btn = (RelativeLayout) findViewById(R.id.unfinished_btn);
        unfinished_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("MyExamFragment", "点击未完成");
                // An empty user id means nobody is logged in. The tab then goes through
                // getAccountInfo, which reloads with the unchanged selectType and leaves the tab
                // highlight as it was.
                if (Tools.getLoginUser(MyPracitceActivity.this).getId().isEmpty()) {
                    getAccountInfo();
                } else {
                    RelativeLayout exam_blue_block = (RelativeLayout) findViewById(R.id.exam_blue_block);
                    RelativeLayout level_blue_block = (RelativeLayout) findViewById(R.id.level_blue_block);

                    // The visible blue block marks tab "1" as selected; the finished_btn handler
                    // swaps the two blocks for tab "2".
                    exam_blue_block.setVisibility(View.VISIBLE);
                    level_blue_block.setVisibility(View.INVISIBLE);

                    myExamList = new ArrayList<>();

                    page = 1;
                    selectType = "1";
                    mySignUplist(page, "refresh", selectType);
                }
            }
        });


        RelativeLayout finished_btn = (RelativeLayout) findViewById(R.id.finished_btn);
        finished_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("MyExamFragment", "点击已完成");
                if (Tools.getLoginUser(MyPracitceActivity.this).getId().isEmpty()) {
                    getAccountInfo();
                } else {
                    RelativeLayout exam_blue_block = (RelativeLayout) findViewById(R.id.exam_blue_block);
                    RelativeLayout level_blue_block = (RelativeLayout) findViewById(R.id.level_blue_block);

                    exam_blue_block.setVisibility(View.INVISIBLE);
                    level_blue_block.setVisibility(View.VISIBLE);

                    myExamList = new ArrayList<>();

                    page = 1;
                    selectType = "2";
                    mySignUplist(page, "refresh", selectType);
                }
            }
        });

        RelativeLayout nav_back_button = (RelativeLayout) findViewById(R.id.nav_back);
        nav_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });



    }


    /**
     * Cancels any running timer and task first, so only one ticking task exists. Neither a
     * cancelled Timer nor a cancelled TimerTask can be reused, so both are rebuilt. The first tick
     * runs at once (delay 0), then every 1000 ms.
     */
    public void openTimer(){


        if(timer != null){
            timer.cancel();
        }
        if(task != null){
            task.cancel();
        }

        timerTask();
        timer = new Timer();
        timer.schedule(task, 0, 1000);
    }
    public void timerTask(){
        task = new TimerTask() { // 定时器，每秒钟检查一次
            @Override
            public void run() {
                // The field is read once per tick; if a reload swaps myExamList during the loop,
                // this pass finishes on the old list.
                List<MySignUpListResult.Data.PaperName> rows = myExamList;
                for (int i = 0; i < rows.size(); i++) {

                    // A row with a first login date is always clickable. Otherwise it is clickable
                    // only while the current time lies within start..end inclusive, both parsed as
                    // "yyyy-MM-dd HH:mm:ss". For example, with a start of 09:00:00 and an end of
                    // 10:00:00 on the current day, the row is clickable at 09:00:00 and at
                    // 10:00:00 but not at 10:00:01.
                    if(rows.get(i).getFirstLoginDateVal() != null){
                        rows.get(i).setInfoButtonCanClick(true);
                    }else{
                        long currentTimeStamp = System.currentTimeMillis();
                        long ListTimeStamp = DateTools.stringToLong(rows.get(i).getLoginStartTimeVal(),"yyyy-MM-dd HH:mm:ss");
                        long ListTimeEndStamp = DateTools.stringToLong(rows.get(i).getLoginEndTimeVal(),"yyyy-MM-dd HH:mm:ss");
                        if(currentTimeStamp >= ListTimeStamp && currentTimeStamp <= ListTimeEndStamp ){
                            rows.get(i).setInfoButtonCanClick(true);
                        }else{
                            rows.get(i).setInfoButtonCanClick(false);
                        }
                    }

                }
                // The task runs on the Timer's thread, so the adapter refresh is posted to the UI
                // thread. It is skipped once the activity is finishing or destroyed.
                if (isDestroy(MyPracitceActivity.this) == false) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            System.out.println("-----------------------notifyDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        };

    }

    protected boolean isDestroy(Activity mActivity) {
        // isDestroyed exists only from API level 17, so older versions check only null and
        // isFinishing.
        if (mActivity == null || mActivity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        Log.v("MyExamFragment", "onPause");
        super.onPause();
        // Stops the per-second ticks while the screen is not in front; onResume restarts them
        // through the tab click, reload and initMyExam chain.
        if(timer != null){
            timer.cancel();
        }
        if(task != null){
            task.cancel();
        }
    }

    @Override
    public void onStop() {
        Log.v("MyExamFragment", "onStop");
        super.onStop();
        // Repeating the cancels is harmless: Timer.cancel and TimerTask.cancel have no further
        // effect on an already cancelled object.
        if(timer != null){
            timer.cancel();
        }
        if(task != null){
            task.cancel();
        }
    }

    @Override
    public void onResume() {
        Log.v("MyExamFragment", "onResume");
        System.out.println("-------------------------- exam onResume");
        Tools.checkTokenExpiry(this);
        RelativeLayout space = (RelativeLayout) findViewById(R.id.exam_no_layout);
        space.setVisibility(View.INVISIBLE);
        // The old rows are dropped before the screen decides between the login prompt and the
        // list.
        myExamList = new ArrayList<>();


        // Logged out: show the login button and hide the list; no request is sent on this path.
        if (Tools.getLoginUser(getApplicationContext()).getId().isEmpty()) {


            AppCompatTextView login_button = (AppCompatTextView) findViewById(R.id.my_exam_login_button);
            login_button.setVisibility(View.VISIBLE);
            RelativeLayout exam_list_layout = (RelativeLayout) findViewById(R.id.my_exam_list_layout);
            exam_list_layout.setVisibility(View.INVISIBLE);
            space.setVisibility(View.INVISIBLE);


        } else {
            AppCompatTextView login_button = (AppCompatTextView) findViewById(R.id.my_exam_login_button);
            login_button.setVisibility(View.INVISIBLE);
            RelativeLayout exam_list_layout = (RelativeLayout) findViewById(R.id.my_exam_list_layout);
            exam_list_layout.setVisibility(View.VISIBLE);
            // Runs the tab "1" handler, so every resume reselects tab "1" and reloads, which also
            // restarts the timer.
            unfinished_btn.callOnClick();
        }
        Tools.appVersion(this);

        super.onResume();
    }

    /**
     * lastPage becomes pageNum and examType becomes examStatus. type only steers the empty-state
     * handling: "refresh" (any case) with zero rows shows the empty view, and any other value
     * hides it. The loading dialog opened here is closed on both response and failure.
     */
    public void mySignUplist(int lastPage, final String type, final String examType) {
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        Long tsLong = System.currentTimeMillis();
        String ts = tsLong.toString();
        // The key is the first 16 characters of the MD5 of token followed by timestamp. It
        // encrypts the request body and configures the converter that reads the response, and the
        // same ts goes to the call and to getSignature.
        String md5Content = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + ts);

        md5Content = md5Content.substring(0, 16);

        // Retrofit is rebuilt per call because the converter depends on the per-request key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(md5Content))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);


        Map<String, Object> account_parms = new HashMap<>();
        account_parms.put("uid", Tools.getLoginUser(this).getId());
        // examType is a fixed value; examStatus is the selected tab.
        account_parms.put("examType", 0);
        account_parms.put("pageNum", lastPage);
        // With page fixed at 1, only the first 100 rows are ever fetched.
        account_parms.put("pageSize", 100);
        account_parms.put("cloudLessonId", lessonId);
        account_parms.put("examStatus", examType);

        Gson gson = new Gson();
        String jsonStr = gson.toJson(account_parms);

        // The JSON is passed through Tools.JsonToAesParams with the same 16-character key before
        // being posted as UTF-8 JSON.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonStr, md5Content));
        Call<MySignUpListResult> call2 = request.myLessonSignUplist(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), ts, Tools.getSignature(this, ts), body);
        call2.enqueue(new Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {

                LoadDialogUtils.closeDialog(mDialog);
                System.out.println("---------------------myLessonSignUplist is " + (response.body() != null ? response.body().getCode() : null));
                if (response.body() != null) {
                    // The code is parsed as an integer and 0 means success; any other value ends
                    // the refresh as failed and passes the response to Tools.resultErrorMessage.
                    if (Integer.parseInt(response.body().getCode()) == 0) {



                            refreshLayout.finishRefresh(true);



                        // For example, type "refresh" with 0 rows shows the empty-state icon and
                        // label, hides its button, and still calls initMyExam.
                        if (type.equalsIgnoreCase("refresh") && response.body().getData().getList().size() <= 0) {
                            RelativeLayout space = (RelativeLayout) findViewById(R.id.exam_no_layout);

                            if (response.body().getData().getList().size() <= 0) {
                                if(MyPracitceActivity.this != null){
                                    MyPracitceActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            space.setVisibility(View.VISIBLE);
                                            ImageView no_data = (ImageView) findViewById(R.id.exam_no_image);
                                            no_data.setBackground(getResources().getDrawable(R.drawable.no_exam_icon));
                                            TextView exam_no_label = (TextView) findViewById(R.id.exam_no_label);
                                            exam_no_label.setText("当前没有练习");
                                            TextView exam_no_button = (TextView) findViewById(R.id.exam_no_button);
                                            exam_no_button.setVisibility(View.GONE);
                                        }
                                    });
                                }

                            } else {
                                if(MyPracitceActivity.this != null){
                                    MyPracitceActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            space.setVisibility(View.GONE);

                                        }
                                    });
                                }

                            }

                            // Runs even for an empty list, so the old rows disappear and the timer
                            // restarts over zero rows.
                            initMyExam(response.body().getData().getList(), examType);


                        } else {
                            // Reached for any non-empty list, or for any type other than "refresh"
                            // (such as getAccountInfo's "refreshs"); the empty-state view is
                            // hidden.
                            if(MyPracitceActivity.this != null){
                                MyPracitceActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        RelativeLayout space = (RelativeLayout) findViewById(R.id.exam_no_layout);
                                        space.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }

                            initMyExam(response.body().getData().getList(), examType);
                        }
                        Log.v("MyExamFragment", response.body().getData().getList().toString());
                    }else {
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response,MyPracitceActivity.this);
                    }
                } else {
                    // A missing body, as Retrofit gives for a non-2xx response, is reported as a
                    // connection failure.
                    refreshLayout.finishRefresh(false);
                    Tools.connectFailure(MyPracitceActivity.this);
                }


            }

            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable e) {
                // Network and conversion errors also stop the refresh indicator and close the
                // loading dialog.
                Log.v("mySignUplist-Error", e.toString());
                refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(MyPracitceActivity.this);

            }
        });
    }

    /**
     * Copies the rows into a fresh myExamList and builds a new adapter over it with examType and
     * orderStatus. It then restores the saved scroll position and restarts the timer; openTimer
     * must come after the adapter is assigned, because the task calls
     * adapter.notifyDataSetChanged.
     */
    private void initMyExam(ArrayList<MySignUpListResult.Data.PaperName> list, String examType) {

        myExamList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            myExamList.add(list.get(i));
        }


        adapter = new MyPracitceAdapter(this,
                R.layout.activity_my_pracitce_list_item, myExamList, examType,orderStatus);


        final ListView myExamlistView = (ListView) findViewById(R.id.my_exam_list);
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);
        myExamlistView.setSelection(mPosition);
        // mPosition changes only when scrolling comes to rest, not on every scroll step.
        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {

                    mPosition = myExamlistView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        openTimer();
    }

    /**
     * Signs and encrypts a request carrying only uid, the same way mySignUplist does. Any non-null
     * response body switches the screen to the list view and loads page 1 of the current tab; the
     * body's contents are not inspected. A failure only reports the connection error.
     */
    public void getAccountInfo() {

        Log.v("MyExamFragment", "getAccountInfo");
        Long tsLong = System.currentTimeMillis();
        String ts = tsLong.toString();

        String md5Content = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + ts);

        md5Content = md5Content.substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(md5Content))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);


        Map<String, Object> account_parms = new HashMap<>();
        account_parms.put("uid", Tools.getLoginUser(this).getId());


        Gson gson = new Gson();
        String jsonStr = gson.toJson(account_parms);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonStr, md5Content));

        Call<AccountInfoResult> call2 = request.accountInfo(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), ts, Tools.getSignature(this, ts), body);
        call2.enqueue(new Callback<AccountInfoResult>() {
            @Override
            public void onResponse(Call<AccountInfoResult> call, Response<AccountInfoResult> response) {

                if (response.body() != null) {
                    RelativeLayout exam_no_layout = (RelativeLayout) findViewById(R.id.exam_no_layout);
                    exam_no_layout.setVisibility(View.INVISIBLE);

                    AppCompatTextView login_button = (AppCompatTextView) findViewById(R.id.my_exam_login_button);
                    login_button.setVisibility(View.INVISIBLE);

                    RelativeLayout my_exam_list_layout = (RelativeLayout) findViewById(R.id.my_exam_list_layout);
                    my_exam_list_layout.setVisibility(View.VISIBLE);
                    // "refreshs" does not match "refresh", so the empty-state view stays hidden
                    // even if no rows come back.
                    mySignUplist(1, "refreshs", selectType);
                }
            }

            @Override
            public void onFailure(Call<AccountInfoResult> call, Throwable e) {
                Log.v("account/info-Error", e.toString());
                Tools.connectFailure(MyPracitceActivity.this);

            }
        });

    }

}
