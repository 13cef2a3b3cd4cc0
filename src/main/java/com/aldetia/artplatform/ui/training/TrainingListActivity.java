/*
 * Shows the signed-in user's assessment list. It posts an encrypted, signed request for up to 100
 * entries, keeps only rows whose order status is 2, and binds them to a ListView through a new
 * TrainingAdapter. Pull-to-refresh and the adapter's reloadList callback both restart the request
 * from page 1. While the screen is resumed and an adapter exists, a one-second Timer recomputes
 * each row's info-button flag on the UI thread and redraws the list. onPause and onStop cancel
 * that timer, and both onResume and initMyExam can start it, because data may arrive before or
 * after resume.
 */
package com.aldetia.artplatform.ui.training;

import android.app.Activity;
import android.app.Dialog;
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
import com.aldetia.artplatform.ui.exam.ZipAndUploadCallback;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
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

import retrofit2.Retrofit;

public class TrainingListActivity extends BaseActivity implements ZipAndUploadCallback {

    /**
     * Rows currently shown. initMyExam rebuilds this list from scratch on each response, so rows
     * never accumulate across refreshes.
     */
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<>();
    private RefreshLayout refreshLayout;
    /**
     * Page number and examStatus value sent with every request; each refresh path sets page back
     * to 1 before calling mySignUplist.
     */
    private int page = 1;
    private String selectType = "1";

    private Dialog mDialog;
    TrainingAdapter adapter;
    /**
     * First visible list position. It is saved when scrolling stops and reapplied after each
     * rebind, so a reload keeps the user's place instead of jumping to the top.
     */
    private Integer mPosition = 0;

    private Timer timer = new Timer();
    private TimerTask task;
    /**
     * True between onResume and onPause; initMyExam reads it to decide whether a freshly built
     * adapter should start the timer.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_list);

        Tools.getPersistentObject();

        Log.v("MyExamFragment", "onCreateView");

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnableAutoLoadMore(false); //取消加载更多闭环
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh discards the current rows and restarts from page 1 with the same
                // filter. The header is closed by finishRefresh in the response callbacks.
                myExamList = new ArrayList<>();
                page = 1;
                mySignUplist(page, "refresh", selectType);
            }
        });

        ((TextView) findViewById(R.id.training_list_title_text)).setText("我的考核");

        mySignUplist(page, "refresh", selectType);
    }

    public void mySignUplist(int page, String type, String btn) {
        Log.v("MyExamFragment", "mySignUplist");
        // Both onResponse and onFailure close this dialog, so every call ends with it dismissed.
        mDialog = LoadDialogUtils.createLoadingDialog((this), "");

        long time = System.currentTimeMillis();
        String timeStr = "" + time;

        // The key is the first 16 characters of the MD5 of the token plus the millisecond
        // timestamp, so every call gets its own key. The same key is given to the converter
        // factory and used for the body encryption.
        String md5Key = EncryptUtils.md5(com.aldetia.artplatform.ui.utils.Tools.getLoginUser((this)).getToken() + timeStr);
        String keyStr = md5Key.substring(0, 16);

        // A Retrofit instance is built per call because its converter is bound to this call's key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(keyStr))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", com.aldetia.artplatform.ui.utils.Tools.getLoginUser((this)).getId());
        map.put("pageNum", page);
        map.put("pageSize", 100);
        map.put("examStatus", btn);

        Gson gson = new Gson();
        String bodyStr = gson.toJson(map);

        // AES加密传输
        String eStr = Tools.JsonToAesParams(bodyStr, keyStr);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), eStr);

        // The headers carry the token, app identifiers, version name, the timestamp the key was
        // derived from, and a signature over that timestamp; the encrypted JSON is the body.
        retrofit2.Call<MySignUpListResult> call = request.shiziSignUplist(com.aldetia.artplatform.ui.utils.Tools.getLoginUser((this)).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, com.aldetia.artplatform.ui.utils.Tools.getVersionName((this)), timeStr, com.aldetia.artplatform.ui.utils.Tools.getSignature((this), timeStr), body);

        // enqueue runs the request off the main thread. Retrofit on Android delivers these
        // callbacks on the main thread, which is why they can update views directly.
        call.enqueue(new retrofit2.Callback<MySignUpListResult>() {

            //请求成功时回调
            @Override
            public void onResponse(retrofit2.Call<MySignUpListResult> call, retrofit2.Response<MySignUpListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);

                if (response.body() != null) {
                    // Code 0 means success. The code string is parsed as an int, so a non-numeric
                    // code throws NumberFormatException here.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        refreshLayout.finishRefresh(true);

                        // An empty refresh result shows the empty-state panel with its image and
                        // text, while the signup button stays hidden.
                        if (type.equalsIgnoreCase("refresh") && response.body().getData().getList().size() <= 0) {

                            RelativeLayout noLayout = findViewById(R.id.exam_no_layout);
                            if (response.body().getData().getList().size() <= 0) {
                                noLayout.setVisibility(View.VISIBLE);
                                ImageView noImage = findViewById(R.id.exam_no_image);
                                noImage.setBackground(getResources().getDrawable(R.drawable.no_exam_icon));
                                TextView noLabel = findViewById(R.id.exam_no_label);
                                noLabel.setText("当前没有考核");
                                TextView noButton = findViewById(R.id.exam_no_button);
                                noButton.setVisibility(View.GONE);
                                noButton.setText("去报名");
                            } else {
                                noLayout.setVisibility(View.GONE);
                            }

                            // initMyExam still runs for an empty list, replacing any previous
                            // adapter with an empty one.
                            initMyExam(response.body().getData().getList(), btn);
                        } else {
                            RelativeLayout noLayout = findViewById(R.id.exam_no_layout);
                            // Non-empty results hide the empty-state panel; INVISIBLE keeps its
                            // layout space.
                            noLayout.setVisibility(View.INVISIBLE);
                            initMyExam(response.body().getData().getList(), btn);
                        }
                        Log.v("MyExamFragment", response.body().getData().getList().toString());
                    } else {
                        // A non-zero code closes the refresh header as failed and lets Tools
                        // report the server's error.
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response, ((Activity) TrainingListActivity.this));
                    }
                } else {
                    // A null body is treated like a connection failure.
                    refreshLayout.finishRefresh(false);
                    com.aldetia.artplatform.ui.utils.Tools.connectFailure(((Activity) TrainingListActivity.this));
                }
            }

            //请求失败时回调
            @Override
            public void onFailure(retrofit2.Call<MySignUpListResult> call, Throwable throwable) {
                Log.v("mySignUplist-Error", throwable.toString());
                refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                com.aldetia.artplatform.ui.utils.Tools.connectFailure(((Activity) TrainingListActivity.this));
            }

        });
    }

    /**
     * Keeps only rows whose orderStatus parses to 2; for example, statuses "1","2","2" leave two
     * rows. A non-numeric status throws NumberFormatException. Each call builds a new
     * TrainingAdapter over the filtered list.
     */
    private void initMyExam(ArrayList<MySignUpListResult.Data.PaperName> myExamArray, String examStatus) {
        //将数据绑定到布局文件
        myExamList = new ArrayList<>();
        for (int i = 0; i < myExamArray.size(); i++) {
            if (Integer.parseInt(myExamArray.get(i).getOrderStatus()) == 2) {
                System.out.println("-------list.get(i) is " + String.valueOf(myExamArray.get(i)));
                myExamList.add(myExamArray.get(i));
            }
        }
        adapter = new TrainingAdapter(((Activity) TrainingListActivity.this), R.layout.activity_my_performance_list_item, myExamList, examStatus, TrainingListActivity.this);
        final ListView myExamlistView = (ListView) ((Activity) TrainingListActivity.this).findViewById(R.id.my_exam_list);
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);

        //记录滑动位置
        myExamlistView.setSelection(mPosition);
        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == 0) {// 不滚动时保存第一个可见的位置
                    mPosition = myExamlistView.getFirstVisiblePosition();
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // onResume starts the timer only when an adapter already exists, so the first response
        // after resuming starts it here. The timer is rebuilt because its task snapshots the rows
        // of the adapter that existed when it was built.
        if (resumed) {
            openTimer();
        }
    }

    /**
     * A cancelled Timer cannot schedule again and a TimerTask cannot be scheduled twice, so both
     * are replaced. The new task runs at once and then every 1000 ms. The adapter must already be
     * set, because timerTask reads its items.
     */
    public void openTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancel();
        }

        timerTask();

        timer = new Timer();
        timer.schedule(task, 0, 1000);// 每秒检测一次
    }

    /**
     * run() executes on the Timer's background thread. It posts the row flag updates and the
     * adapter refresh to the UI thread.
     */
    public void timerTask() {
        // Rows are copied when the task is built. The task keeps updating these objects, even
        // after a later response installs a new adapter, until openTimer runs again.
        final List<MySignUpListResult.Data.PaperName> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((MySignUpListResult.Data.PaperName) adapter.getItem(i));
        }
        task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {      // UI thread
                    @Override
                    public void run() {
                        for (int i = 0; i < rows.size(); i++) {
                            // A row with a first-login date is always clickable. Otherwise it is
                            // clickable only while now lies inside the inclusive login window; for
                            // example, with a window of 09:00:00 to 10:00:00 it is true at
                            // 09:30:00 and false at 10:00:01.
                            if (rows.get(i).getFirstLoginDateVal() != null) {
                                rows.get(i).setInfoButtonCanClick(true);
                            } else {
                                long nowTimestamp = System.currentTimeMillis();
                                long startTimestamp = DateTools.stringToLong(rows.get(i).getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                                long endTimestamp = DateTools.stringToLong(rows.get(i).getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                                if (nowTimestamp>=startTimestamp && nowTimestamp<=endTimestamp) {
                                    rows.get(i).setInfoButtonCanClick(true);
                                } else {
                                    rows.get(i).setInfoButtonCanClick(false);
                                }
                            }
                        }
                        System.out.println("-----------------------notifyDataSetChanged");
                        // Reads the adapter field when the task runs, so it redraws whichever
                        // adapter is current.
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        };
    }

    protected boolean isDestroy(Activity mActivity) {
        // isDestroyed exists only from API 17, which is why the version check comes before calling
        // it.
        if (mActivity == null || mActivity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v("MyExamFragment", "onResume");
        Tools.checkTokenExpiry(this);

        RelativeLayout noLayout = findViewById(R.id.exam_no_layout);
        // Hidden on every resume; the next successful response decides whether it appears.
        noLayout.setVisibility(View.INVISIBLE);
        resumed = true;
        if (adapter != null) {
            // Restarts the flag timer only if data has already been bound; otherwise initMyExam
            // starts it when a response arrives.
            openTimer();
        }
        myExamList = new ArrayList<>();

        // With an empty user id, the login button replaces the list and the empty panel. onResume
        // itself never fetches data.
        if (Tools.getLoginUser(this).getId().isEmpty()) {
            AppCompatTextView loginButton = findViewById(R.id.my_exam_login_button);
            loginButton.setVisibility(View.VISIBLE);
            RelativeLayout myExamListLayout = findViewById(R.id.my_exam_list_layout);
            myExamListLayout.setVisibility(View.INVISIBLE);
            RelativeLayout examNoLayout = findViewById(R.id.exam_no_layout);
            examNoLayout.setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.my_exam_login_button).setVisibility(View.GONE);
            findViewById(R.id.my_exam_list_layout).setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.v("MyExamFragment", "onPause");
        super.onPause();
        // Clearing resumed stops a response that arrives while paused from restarting the timer in
        // initMyExam.
        resumed = false;
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onStop() {
        Log.v("MyExamFragment", "onStop");
        super.onStop();
        // Repeats onPause's cancellation; cancelling an already cancelled Timer or TimerTask has
        // no effect.
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancel();
        }
    }

    public void backBtnClicked(View view) {
        this.finish();
    }

    /**
     * Adapter callback: marks the record for upload, then reports the first pending upload status
     * through eventAdd and a toast, or "0" when none is pending.
     */
    @Override
    public void zipOnClick(String type, MySignUpListResult.Data.PaperName data) {

        // isZiping blocks re-entry and is cleared in both branches before returning, so it guards
        // only against overlap within this call.
        if (!isZiping) {
            isZiping = true;

            Tools.updateNeedUploadWithUsersignId(this, data.getId()+"");
            final ArrayList<StatusModel> isUploadArray = Tools.selectNotUpload(this);
            if (isUploadArray.size() > 0) {
                Tools.eventAdd(this, isUploadArray.get(0).toString());
                Tools.showToast(((TrainingListActivity)this), data.getId()+" 开始回传...");

                isZiping = false;

            } else {
                Tools.eventAdd(this, "0");
                Tools.showToast(((TrainingListActivity)this), data.getId()+" 无可回传文件...");
                isZiping = false;
            }
        }

    }

    boolean isZiping = false;

    // 重载list
    @Override
    public void reloadList()
    {
        // Same reset as pull-to-refresh: a new list, page 1 and the current filter.
        myExamList = new ArrayList<>();
        page = 1;
        mySignUplist(page, "refresh", selectType);
    }
}
