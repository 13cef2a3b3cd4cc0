/*
 * Loads the signed-in user's performance sign-up list from the server through an encrypted
 * Retrofit request, keeps only entries whose order status is 2, and shows them in a ListView
 * through PerformanceAdapter. Loading starts from onCreate, pull-to-refresh, onResume and
 * reloadList; each goes through mySignUplist, then initMyExam, then openTimer. A one-second timer
 * task re-marks each entry's info button as clickable or not and refreshes the adapter on the UI
 * thread. myExamList is replaced on every load and read by the timer thread, and mPosition carries
 * the scroll position across rebuilds.
 */
package com.aldetia.artplatform.ui.perform;

import android.app.Dialog;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PerformFinishedListActivity extends BaseActivity implements ZipAndUploadCallback {

    /**
     * Set only in initMyExam after a successful response, so a non-null value means at least one
     * list has been shown; onResume relies on this.
     */
    PerformanceAdapter adapter;
    /**
     * Reassigned rather than cleared; the adapter keeps the list it was built with, while the
     * timer task reads whatever this field holds at each tick.
     */
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<>();
    private Dialog mDialog;
    /**
     * Every call site passes 1, and pageSize is fixed at 100, so only the first 100 server rows
     * are ever requested.
     */
    private int page = 1;
    private String selectType = "2";
    /**
     * First visible row, saved when scrolling stops and restored by setSelection after each
     * rebuild.
     */
    private Integer mPosition = 0;
    /**
     * Replaced in openTimer because a cancelled Timer rejects new schedules.
     */
    private Timer timer = new Timer();
    private TimerTask task;
    private RefreshLayout refreshLayout;
    boolean isZiping = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perform_list);
        Tools.getPersistentObject();
        Log.v("MyExamFragment", "onCreateView");
        refreshLayout = findViewById(R.id.refreshLayout);
        //关闭上拉加载更多
        refreshLayout.setEnableAutoLoadMore(false);
        //设置刷新头部
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        //设置刷新事件
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh resets list and page before requesting, the same steps
                // reloadList performs.
                myExamList = new ArrayList<>();
                page = 1;
                mySignUplist(page, "refresh", selectType);
            }
        });
        // First load; onResume does not request again until an adapter exists.
        mySignUplist(page, "refresh", selectType);
    }

    public void mySignUplist(int pageNum, final String isRefresh, String selectType) {
        Log.v("MyExamFragment", "mySignUplist");
        // A new loading dialog per call; mDialog is overwritten, so overlapping calls close only
        // the latest dialog.
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String timestamp = System.currentTimeMillis() + "";
        String temp = Tools.getLoginUser(this).getToken();
        // The per-request key is the first 16 characters of md5(token + timestamp); the same
        // timestamp is sent with the request, and the converter below uses this key for the
        // response.
        String aeskey = EncryptUtils.md5(temp + timestamp).substring(0, 16);
        // Retrofit is rebuilt per call because its converter is bound to this request's key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aeskey))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> params = new HashMap<>();
        params.put("uid", Tools.getLoginUser(this).getId());
        params.put("pageNum", pageNum);
        params.put("pageSize", 100);
        params.put("examStatus", selectType);
        Gson gson = new Gson();
        String content = gson.toJson(params);
        // The JSON body is encrypted with the same key before being wrapped as the request body.
        content = Tools.JsonToAesParams(content, aeskey);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        Call<MySignUpListResult> call = request.performanceSignUplist(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME,
                URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), timestamp, Tools.getSignature(this, timestamp),
                requestBody);
        call.enqueue(new Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    // A code of 0 means success; a non-numeric code throws NumberFormatException
                    // here.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        refreshLayout.finishRefresh(true);
                        // The placeholder test uses the unfiltered server list, so a response
                        // whose rows all fail the status filter in initMyExam leaves the
                        // placeholder hidden and the list empty.
                        if (isRefresh.equalsIgnoreCase("refresh") && response.body().getData().getList().size() <= 0) {
                            RelativeLayout no_layout = PerformFinishedListActivity.this.findViewById(R.id.exam_no_layout);
                            if (response.body().getData().getList().size() <= 0) {
                                no_layout.setVisibility(View.VISIBLE);
                                ((ImageView) PerformFinishedListActivity.this.findViewById(R.id.exam_no_image)).setBackground(getResources().getDrawable(R.drawable.no_exam_icon));
                                ((TextView) PerformFinishedListActivity.this.findViewById(R.id.exam_no_label)).setText("当前没有展演");
                                TextView textView = PerformFinishedListActivity.this.findViewById(R.id.exam_no_button);
                                textView.setVisibility(View.GONE);
                                textView.setText("去报名");
                            } else {
                                no_layout.setVisibility(View.GONE);
                            }
                            // Still called when empty so the view gets an empty adapter and the
                            // timer restarts.
                            initMyExam(response.body().getData().getList(), selectType);
                        } else {
                            RelativeLayout myExamNoLayout = findViewById(R.id.exam_no_layout);
                            myExamNoLayout.setVisibility(View.INVISIBLE);
                            initMyExam(response.body().getData().getList(), selectType);
                        }
                        Log.v("MyExamFragment", response.body().getData().getList().toString());
                    } else {
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response, PerformFinishedListActivity.this);
                    }
                } else {
                    refreshLayout.finishRefresh(false);
                    Tools.connectFailure(PerformFinishedListActivity.this);
                }
            }

            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable throwable) {
                Log.v("mySignUplist-Error", throwable.toString());
                refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(PerformFinishedListActivity.this);
            }
        });
    }

    /**
     * Keeps rows whose order status parses to 2; statuses 1, 2, 2, 3 give two rows. A null or
     * non-numeric status throws. A fresh adapter is built each time, with this activity as its
     * callback.
     */
    private void initMyExam(ArrayList<MySignUpListResult.Data.PaperName> list, String type) {
        myExamList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (Integer.parseInt(list.get(i).getOrderStatus()) == 2) {
                System.out.println("-------list.get(i) is " + list.get(i));
                myExamList.add(list.get(i));
            }
        }
        adapter = new PerformanceAdapter(this, R.layout.activity_my_performance_list_item,
                myExamList, type, this);
        final ListView examlistView = findViewById(R.id.my_exam_list);
        examlistView.setVisibility(View.VISIBLE);
        examlistView.setAdapter(adapter);
        examlistView.setSelection(mPosition);
        examlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //当不滚动时
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //记住第一个可见条目的位置
                    int mlp = examlistView.getFirstVisiblePosition();
                    mPosition = mlp;

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Restarts ticking so the new list's button states are computed at once.
        openTimer();
    }

    /**
     * Cancels any running timer and task, then schedules a new task on a new Timer with no delay
     * and a 1000 ms period. Both are recreated because neither a cancelled Timer nor an already
     * scheduled TimerTask can be scheduled again.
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
        timer.schedule(task, 0, 1000);
    }

    public void timerTask() {
        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; the local copy keeps one pass on one list even if a
                // reload replaces the field mid-loop.
                List<MySignUpListResult.Data.PaperName> examList = myExamList;
                for (int i = 0; i < examList.size(); i++) {
                    // An entry with a first-login date is always clickable. Otherwise now must
                    // fall inside the inclusive login window: with start 09:00:00 and end
                    // 09:30:00, 09:15:00 gives true and 09:31:00 gives false.
                    if (examList.get(i).getFirstLoginDateVal() != null) {
                        examList.get(i).setInfoButtonCanClick(true);
                    } else {
                        long now = System.currentTimeMillis();
                        long startshijian = DateTools.stringToLong(examList.get(i).getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                        long endshijian = DateTools.stringToLong(examList.get(i).getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                        if (now >= startshijian && now <= endshijian) {
                            examList.get(i).setInfoButtonCanClick(true);
                        } else {
                            examList.get(i).setInfoButtonCanClick(false);
                        }
                    }
                }
                // Adapter changes must happen on the UI thread; the field is read at run time, so
                // the newest adapter is notified.
                runOnUiThread(new Runnable() {
                    public void run() {
                        System.out.println("-----------------------notifyDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v("MyExamFragment", "onResume");
        // Token expiry is checked before any reload uses the token.
        Tools.checkTokenExpiry(this);
        RelativeLayout myExamNoLayout = findViewById(R.id.exam_no_layout);
        myExamNoLayout.setVisibility(View.INVISIBLE);
        // Between here and the next response the timer iterates this empty list and changes no
        // entries.
        myExamList = new ArrayList<>();
        // On the first resume after onCreate the adapter is normally still null, so onCreate's
        // request is not duplicated.
        if (adapter != null) {
            reloadList();
        }
        // An empty user id hides the list and placeholder and shows the login button instead.
        if (Tools.getLoginUser(this).getId().isEmpty()) {
            AppCompatTextView my_exam_login_button = findViewById(R.id.my_exam_login_button);
            my_exam_login_button.setVisibility(View.VISIBLE);
            RelativeLayout my_exam_list_layout = findViewById(R.id.my_exam_list_layout);
            my_exam_list_layout.setVisibility(View.INVISIBLE);
            myExamNoLayout.setVisibility(View.INVISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.v("MyExamFragment", "onPause");
        super.onPause();
        // The timer is stopped while paused; it restarts only when a reload's response reaches
        // initMyExam.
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
        finish();
    }

    @Override
    public void zipOnClick(String purpose, MySignUpListResult.Data.PaperName data) {
        // Flags the record with this id for upload, then queries pending records and logs an event
        // with the first one, or 0 if none, before showing a toast. isZiping is reset in both
        // branches before returning, so it only blocks re-entry during this call.
        if (!isZiping) {
            isZiping = true;
            Tools.updateNeedUploadWithUsersignId(this, data.getId() + "");
            ArrayList<StatusModel> statusModelArrayList = Tools.selectNotUpload(this);
            if (statusModelArrayList.size() > 0) {
                Tools.eventAdd(this, statusModelArrayList.get(0).toString());
                Tools.showToast(this, "" + data.getId()+" 开始回传...");
                isZiping = false;
            } else {
                Tools.eventAdd(this, 0 + "");
                Tools.showToast(this, "" + data.getId()+" 无可回传文件...");
                isZiping = false;
            }
        }
    }

    @Override
    public void reloadList() {
        myExamList = new ArrayList<>();
        page = 1;
        mySignUplist(page, "refresh", selectType);
    }
}
