/*
 * Fetches the user's sign-up records and shows only those whose orderStatus is 2 in a list. Each
 * request is encrypted with a per-request AES key, and pull-to-refresh or reloadList repeat page 1
 * of it. After every load a one-second timer marks each shown record's button as clickable or not,
 * using its first-login date or login time window, and then redraws the list on the UI thread. The
 * timer is cancelled on pause and stop and restarted on resume. As ZipAndUploadCallback, the
 * activity flags a record for upload and reports how many records remain to be uploaded.
 */
package com.aldetia.artplatform.ui.training;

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

public class TrainingFinishedListActivity extends BaseActivity  implements ZipAndUploadCallback {

    /**
     * Every mySignUplist call replaces this dialog, and both the response and failure callbacks
     * close whichever one the field holds at that moment.
     */
    private Dialog mDialog;
    /**
     * A fresh list is assigned on refresh, reload, resume and in initMyExam; only initMyExam fills
     * it and hands it to the adapter.
     */
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<>();
    private RefreshLayout refreshLayout;
    /**
     * Reset to 1 before every reload, and no shown code advances it.
     */
    private int page = 1;
    /**
     * Sent as examStatus in every request and also passed to the adapter.
     */
    private String selectType = "2";
    TrainingAdapter adapter;
    /**
     * Holds the first visible row once scrolling stops; setSelection restores it after each
     * rebuild, so a reload keeps the scroll position.
     */
    private Integer mPosition = 0;
    /**
     * A cancelled Timer cannot schedule again, so openTimer creates a new instance each time
     * instead of reusing this one.
     */
    private Timer timer = new Timer();
    private TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_list);
        Tools.getPersistentObject();

        Log.v("MyExamFragment", "onCreateView");

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(TrainingFinishedListActivity.this));
        // Pull-to-refresh clears the list and asks for page 1 again; the response callback ends
        // the refresh animation with success or failure.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                myExamList = new ArrayList<>();
                page = 1;
                mySignUplist(page, "refresh", selectType);
            }
        });

        TextView title = findViewById(R.id.training_list_title_text);
        title.setText("考核记录");

        // This is the initial load. The list is not fetched again on resume, only on
        // pull-to-refresh or through reloadList.
        mySignUplist(page, "refresh", selectType);
    }

    public void mySignUplist(int page, String type, String selectType) {
        Log.v("MyExamFragment", "mySignUplist");
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        // One timestamp string feeds the AES key, the timestamp argument and the signature, so all
        // three must come from this same value.
        String timestamp = "" + System.currentTimeMillis();
        // The key is the first 16 characters of the md5 of token plus timestamp, so it changes
        // with every request. The converter gets it to read the response, and JsonToAesParams uses
        // it to encrypt the body.
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timestamp).substring(0, 16);
        // A new Retrofit instance is built for each call because its converter is bound to this
        // call's key.
        Retrofit riu = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))
                .build();

        PostRequest_Interface postRequest_interface = riu.create(PostRequest_Interface.class);

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("uid", Tools.getLoginUser(this).getId());
        paramsMap.put("pageNum", page);
        // A single request asks for at most 100 records.
        paramsMap.put("pageSize", 100);
        paramsMap.put("examStatus", selectType);
        String strEntity = new Gson().toJson(paramsMap);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(strEntity, aesKey));

        Call<MySignUpListResult> call = postRequest_interface.shiziSignUplist(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), timestamp, Tools.getSignature(this, timestamp), body);
        call.enqueue(new Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);

                if (response.body() != null) {
                    // The response code is text; "0" means success, and any other number goes to
                    // resultErrorMessage.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        refreshLayout.finishRefresh(true);
                        // Whether to show the placeholder is decided on the raw server list,
                        // before initMyExam filters it. An empty refresh shows the no-records
                        // image and label with the button hidden, and initMyExam still runs, so
                        // the list view is rebuilt empty.
                        if (type.equalsIgnoreCase("refresh") && response.body().getData().getList().size() <= 0) {
                            RelativeLayout exam_no_layout = findViewById(R.id.exam_no_layout);
                            if (response.body().getData().getList().size() <= 0) {
                                exam_no_layout.setVisibility(View.VISIBLE);
                                ImageView no_exam_image = findViewById(R.id.exam_no_image);
                                no_exam_image.setBackground(getResources().getDrawable(R.drawable.no_exam_icon));
                                TextView no_exam_label = findViewById(R.id.exam_no_label);
                                no_exam_label.setText("当前没有考核");
                                TextView no_exam_button = findViewById(R.id.exam_no_button);
                                no_exam_button.setVisibility(View.GONE);
                                no_exam_button.setText("去报名");
                            } else {
                                exam_no_layout.setVisibility(View.GONE);
                            }
                            initMyExam(response.body().getData().getList(), selectType);
                        } else {
                            // When records exist, the placeholder is made INVISIBLE, which keeps
                            // its layout space, and the list is rebuilt.
                            RelativeLayout exam_no_layout = findViewById(R.id.exam_no_layout);
                            exam_no_layout.setVisibility(View.INVISIBLE);
                            initMyExam(response.body().getData().getList(), selectType);
                        }
                        Log.v("MyExamFragment", response.body().getData().getList().toString());
                    } else {
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response, TrainingFinishedListActivity.this);
                    }
                } else {
                    // A null body, as Retrofit returns for a non-2xx response, is handled the same
                    // way as a connection failure.
                    refreshLayout.finishRefresh(false);
                    Tools.connectFailure(TrainingFinishedListActivity.this);
                }
            }

            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable t) {
                // Network and conversion errors end up here, so the refresh animation is finished
                // and the dialog closed here as well.
                Log.v("mySignUplist-Error", t.toString());
                refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(TrainingFinishedListActivity.this);

            }
        });
    }

    /**
     * Keeps only records whose orderStatus parses to 2, so statuses "1", "2", "2" give two rows. A
     * status that is not numeric makes parseInt throw.
     */
    private void initMyExam(ArrayList<MySignUpListResult.Data.PaperName> list, String selectType) {
        myExamList = new ArrayList<>();
        for (int i = 0 ; i < list.size(); i++) {
            if (Integer.parseInt(list.get(i).getOrderStatus()) == 2) {
                System.out.println("-------list.get(i) is " + list.get(i));
                myExamList.add(list.get(i));
            }
        }

        // A new adapter is built on every load, and openTimer below restarts the timer so it
        // tracks this adapter's items.
        adapter = new TrainingAdapter(this, R.layout.activity_my_performance_list_item, myExamList, selectType, this);
        final ListView myExamlistView = (ListView) this.findViewById(R.id.my_exam_list);
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);

        // Restores the row saved by the scroll listener; on a first load mPosition is 0, the top
        // row.
        myExamlistView.setSelection(mPosition);
        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 0 is SCROLL_STATE_IDLE, so the position is saved only after the list has
                // settled.
                if (scrollState == 0) {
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
     * Stops any running timer and task, builds a new task over the adapter's current items, then
     * runs it at once and every 1000 ms after that. timerTask must run first because a cancelled
     * TimerTask cannot be scheduled again.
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
        timer.schedule(task,0,1000);
    }

    public void timerTask() {
        // The adapter's items are copied when the task is built, so the task keeps updating those
        // items until openTimer builds a new one. This needs adapter to be non-null.
        final List<MySignUpListResult.Data.PaperName> examList = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            examList.add((MySignUpListResult.Data.PaperName) adapter.getItem(i));
        }
        task = new TimerTask() {
            @Override
            public void run() {
                for (int i=0 ; i< examList.size(); i++) {
                    // This runs on the Timer's background thread. A record with firstLoginDateVal
                    // set is always clickable. Otherwise it is clickable only while now lies in
                    // the login window, inclusive at both ends. With a window from 09:00:00 to
                    // 10:00:00, 09:30:00 enables it and 10:00:01 disables it.
                    if (examList.get(i).getFirstLoginDateVal() != null) {
                        // 开放考核按钮
                        examList.get(i).setInfoButtonCanClick(true);
                    } else {
                        // 当前时间在登录开始与结束时间之间才可点击考核按钮
                        long currentTimestemp = System.currentTimeMillis();
                        // Both bounds are parsed from text every second with the pattern
                        // yyyy-MM-dd HH:mm:ss, and DateTools decides the result for text that does
                        // not match.
                        long startTimestemp = DateTools.stringToLong(examList.get(i).getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                        long endTimestemp = DateTools.stringToLong(examList.get(i).getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                        if (currentTimestemp >= startTimestemp && currentTimestemp <= endTimestemp) {
                            examList.get(i).setInfoButtonCanClick(true);
                        } else {
                            examList.get(i).setInfoButtonCanClick(false);
                        }

                    }
                }
                // Adapter changes must be announced on the UI thread, so the redraw is posted
                // there from the timer thread.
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

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v("MyExamFragment", "onResume");
        //检测本地的token有效
        Tools.checkTokenExpiry(this);

        // 清空本地列表
        RelativeLayout exam_no_layout = findViewById(R.id.exam_no_layout);
        exam_no_layout.setVisibility(View.INVISIBLE);
        // onPause cancels the timer, so it is restarted here once a list has loaded. On the first
        // resume adapter is still null, and initMyExam starts the timer instead.
        if (adapter != null) {
            openTimer();
        }
        myExamList = new ArrayList<>();
        // An empty user id counts as logged out: the login button is shown, and the list area and
        // placeholder are hidden.
        if (Tools.getLoginUser(TrainingFinishedListActivity.this).getId().isEmpty()) {
            AppCompatTextView my_exam_login_button = findViewById(R.id.my_exam_login_button);
            my_exam_login_button.setVisibility(View.VISIBLE);
            RelativeLayout my_exam_list_layout = findViewById(R.id.my_exam_list_layout);
            my_exam_list_layout.setVisibility(View.INVISIBLE);
            exam_no_layout.setVisibility(View.INVISIBLE);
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
        // onPause has usually cancelled these already; calling cancel again on a Timer or
        // TimerTask has no further effect.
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

    /**
     * Guards zipOnClick and is cleared in both branches before the method returns.
     */
    boolean isZiping = false;
    @Override
    public void zipOnClick(String position, MySignUpListResult.Data.PaperName info) {
        if (!isZiping) {

            isZiping = true;
            // Marks the record with this id as needing upload, then reads the records not yet
            // uploaded. If any exist, the first one's text goes to eventAdd, otherwise "0" does,
            // and a toast reports which case occurred.
            Tools.updateNeedUploadWithUsersignId(this, info.getId() + "");

            ArrayList<StatusModel> list = Tools.selectNotUpload(this);
            if (list.size() > 0) {
                Tools.eventAdd(this, list.get(0).toString());

                Tools.showToast(this, info.getId() + " 开始回传...");
                isZiping = false;
            } else {
                Tools.eventAdd(this, "0");
                Tools.showToast(this, info.getId() + " 无可回传文件...");
                isZiping = false;
            }
        }
    }

    /**
     * Does the same reset and page-1 fetch as pull-to-refresh, but is started through the callback
     * interface rather than by a gesture.
     */
    @Override
    public void reloadList() {
        myExamList = new ArrayList<>();
        page = 1;
        mySignUplist(page, "refresh", selectType);
    }
}
