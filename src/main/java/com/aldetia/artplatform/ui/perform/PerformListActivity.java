/*
 * Loads the signed-in user's performance sign-ups from the server, keeps only entries whose order
 * status is 2, shows them in a list, and re-evaluates each entry's button flag once a second.
 * Loading starts in onCreate, on pull-to-refresh, on later resumes and from reloadList. Each of
 * these goes through mySignUplist, whose callback calls initMyExam, and initMyExam builds a fresh
 * adapter and calls openTimer. The timer task edits entries in myExamList on a background thread
 * and hands adapter.notifyDataSetChanged to the UI thread. onPause and onStop cancel the timer,
 * and the adapter reports clicks back through the ZipAndUploadCallback methods.
 */
package com.aldetia.artplatform.ui.perform;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PerformListActivity extends BaseActivity implements ZipAndUploadCallback {
    /**
     * Shared by the adapter and the timer task; it is replaced with a new list rather than
     * cleared, so each timer tick reads whichever list the field holds at that moment.
     */
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
    private RefreshLayout refreshLayout;
    /**
     * Sent as pageNum; every path that loads resets it to 1 first.
     */
    private int page = 1;
    /**
     * Sent as the examStatus filter and passed to the adapter as its data type; nothing in this
     * class reassigns it.
     */
    private String selectType = "1";
    PerformanceAdapter adapter;
    /**
     * First visible row, saved when scrolling stops and restored after each adapter rebuild.
     */
    private Integer mPosition = 0;
    /**
     * Replaced on every openTimer call, because a cancelled java.util.Timer cannot schedule tasks
     * again.
     */
    private Timer timer = new Timer();

    private TimerTask task;
    private Dialog mDialog;

    /**
     * Guards zipOnClick against re-entry; both branches reset it before the method returns.
     */
    boolean isZiping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_perform_list);

        Tools.getPersistentObject();

        Log.v("MyExamFragment", "onCreateView");
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Pull-to-refresh starts over from page 1 with an empty list.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
                page = 1;
                mySignUplist(page, "refresh", selectType);
            }
        });

        mySignUplist(page, "refresh", selectType);
    }



    /**
     * page goes into pageNum; type only matters when it is "refresh", which enables the
     * empty-state check; btn goes into examStatus and on to initMyExam.
     */
    public void mySignUplist(int page, String type, String btn) {
        Log.v("MyExamFragment", "mySignUplist");
        // A new loading dialog is created per call and closed in both callbacks; a second call
        // before the first returns overwrites this field.
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");

        String timestamp = System.currentTimeMillis() + "";
        // The MD5 of token plus timestamp is cut to its first 16 characters. The result serves as
        // the key both for the request body and for the response converter, so the timestamp
        // header, the signature and the key all come from the same value.
        String secretKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timestamp).substring(0, 16);


        // Built per call because the converter is bound to this call's key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(secretKey))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", Tools.getLoginUser(this).getId());
        params.put("pageNum", page);
        // With pageNum always 1, at most the first 100 sign-ups are fetched.
        params.put("pageSize", 100);
        params.put("examStatus", btn);



        Gson gson = new Gson();
        String jsonParams = gson.toJson(params); // 将对象转换为 JSON 字符串
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The body carries the output of Tools.JsonToAesParams rather than the plain JSON string.
        RequestBody body = RequestBody.create(JSON, Tools.JsonToAesParams(jsonParams, secretKey));

        Call<MySignUpListResult> call = request.performanceSignUplist(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), timestamp, Tools.getSignature(this, timestamp), body);

        call.enqueue(new Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        refreshLayout.finishRefresh(true);
                        // An empty refresh shows the placeholder and hides its button. initMyExam
                        // still runs, so the list gets an empty adapter and the timer restarts.
                        if (type.equalsIgnoreCase("refresh") && response.body().getData().getList().size() <= 0) {
                            RelativeLayout no_exam_layout = (RelativeLayout) findViewById(R.id.exam_no_layout);
                            if (response.body().getData().getList().size() <= 0) {
                                no_exam_layout.setVisibility(View.VISIBLE);

                                ((ImageView)findViewById(R.id.exam_no_image)).setBackground(getResources().getDrawable(R.drawable.no_exam_icon));
                                ((TextView)findViewById(R.id.exam_no_label)).setText("当前没有展演");
                                TextView noExamButton =  (TextView)findViewById(R.id.exam_no_button);
                                noExamButton.setVisibility(View.GONE);
                                noExamButton.setText("去报名");
                            } else {
                                no_exam_layout.setVisibility(View.GONE);
                            }
                            initMyExam(response.body().getData().getList(), btn);
                        } else {
                            // 隐藏缺省页
                            RelativeLayout no_exam_layout = (RelativeLayout) findViewById(R.id.exam_no_layout);
                            // Any non-empty result hides the placeholder.
                            no_exam_layout.setVisibility(View.INVISIBLE);
                            initMyExam(response.body().getData().getList(), btn);
                        }

                        Log.v("MyExamFragment", response.body().getData().getList().toString());

                    } else {
                        // The server answered with a non-zero code: the refresh is marked failed
                        // and the server's message is shown.
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response, PerformListActivity.this);
                    }

                } else {
                    // Retrofit gives a null body for non-success HTTP responses; that case is
                    // reported like a lost connection.
                    refreshLayout.finishRefresh(false);
                    Tools.connectFailure(PerformListActivity.this);
                }


            }

            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable t) {
                Log.v("mySignUplist-Error", t.toString());
                // The refresh indicator and the dialog must both be closed here too, or they would
                // stay visible after a network error.
                refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(PerformListActivity.this);


            }

        });
    }


    /**
     * Rebuilds the list from scratch on every load. For statuses "1", "2", "2" it keeps two rows,
     * then sets a new adapter that uses this activity as its callback.
     */
    private void initMyExam(ArrayList<MySignUpListResult.Data.PaperName> list, String dataType) {
        myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
        for (int i = 0; i < list.size(); i++) {

            if (Integer.parseInt(list.get(i).getOrderStatus()) == 2) {
                System.out.println("-------list.get(i) is " + list.get(i));
                myExamList.add(list.get(i));
            }
        }

        adapter = new PerformanceAdapter(this, R.layout.activity_my_performance_list_item, myExamList, dataType, this);
        ListView myExamlistView = (ListView) findViewById(R.id.my_exam_list);
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);

        // Keeps the user near the row they had scrolled to before the reload.
        myExamlistView.setSelection(mPosition); //恢复上次保存状态的位置


        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//滚动停止时
                    mPosition = myExamlistView.getFirstVisiblePosition();//获得当前可视范围内索引最小的项
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });



        // Restarts the once-a-second flag updates for the new list.
        openTimer();


    }


    /**
     * The old timer and task are cancelled before new ones are made, because a TimerTask cannot be
     * scheduled twice. The new task first runs immediately, then every 1000 ms on the timer's own
     * thread.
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

    /**
     * An entry with a first-login date is always clickable. Otherwise it is clickable only while
     * now lies in [start, end], both ends included. For a 09:00:00 to 10:00:00 window, 09:30:00
     * gives true and 10:00:01 gives false.
     */
    public void timerTask() {

        task = new TimerTask() {
            @Override
            public void run() {


                // A local copy of the reference, so replacing the field on the UI thread does not
                // switch lists in the middle of the loop.
                List<MySignUpListResult.Data.PaperName> examList = myExamList;
                for (int i = 0; i < examList.size(); i++) {

                    if (examList.get(i).getFirstLoginDateVal() != null) {
                        examList.get(i).setInfoButtonCanClick(true);
                    } else {
                        long currentTime = System.currentTimeMillis();

                        // Both times are parsed with the same pattern, so the server strings must
                        // match yyyy-MM-dd HH:mm:ss.
                        long loginStartTime = DateTools.stringToLong(examList.get(i).getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                        long loginEndTime = DateTools.stringToLong(examList.get(i).getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");

                        if ((currentTime >= loginStartTime) && (currentTime <= loginEndTime)) {
                            examList.get(i).setInfoButtonCanClick(true);
                        } else {
                            examList.get(i).setInfoButtonCanClick(false);
                        }
                    }
                }

                // Adapter notifications must run on the UI thread, while the flags were changed on
                // the timer thread.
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
     * Returns true for a null, finishing or destroyed activity; isDestroyed exists only from API
     * 17.
     */
    protected boolean isDestroy(Activity mActivity) {
        if (mActivity == null || mActivity.isFinishing()
                || (Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed())) {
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

        // Checks the token on every return to the screen, before any reload.
        Tools.checkTokenExpiry(this);

        RelativeLayout no_exam_layout = (RelativeLayout) findViewById(R.id.exam_no_layout);
        // Hidden until a load result decides whether it should show.
        no_exam_layout.setVisibility(View.INVISIBLE);

        // Resuming reloads the list once it has been shown, and the timer restarts when that
        // load reaches initMyExam.
        myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
        // adapter is set only after the first initMyExam, so the first resume after onCreate does
        // not repeat the onCreate load. Later resumes reload, which restarts the timer that
        // onPause cancelled.
        if (adapter != null) {
            reloadList();
        }
        // An empty user id shows the login button in place of the list and the placeholder.
        if (Tools.getLoginUser(this).getId().isEmpty()) {
            AppCompatTextView loginButton = findViewById(R.id.my_exam_login_button);
            loginButton.setVisibility(View.VISIBLE);
            RelativeLayout listLayout = findViewById(R.id.my_exam_list_layout);
            listLayout.setVisibility(View.INVISIBLE);
            no_exam_layout.setVisibility(View.INVISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.v("MyExamFragment", "onPause");
        super.onPause();

        // Stops the ticks while the screen is hidden. Calling cancel again in onStop has no
        // further effect.
        if (timer != null) {
            timer.cancel();//取消计时器
        }
        if (task != null) {
            task.cancel();//取消任务
        }
    }

    @Override
    public void onStop() {
        Log.v("MyExamFragment", "onStop");
        super.onStop();
        if (timer != null) {
            timer.cancel();//取消计时器
        }
        if (task != null) {
            task.cancel();//取消任务
        }
    }

    public void backBtnClicked(View v) {
        finish();
    }

    @Override
    public void zipOnClick(String orderNO, MySignUpListResult.Data.PaperName data) {
        if (!isZiping) {
            isZiping = true;
            // 第一步: 更新状态为需要回传
            Tools.updateNeedUploadWithUsersignId(this, data.getId() + "");

            // 第二步: 查询需要上传的数据
            List<StatusModel> statusList = Tools.selectNotUpload(this);
            if (statusList.size() > 0) {
                // 第三步: 如需上传
                Tools.eventAdd(this, statusList.get(0).toString());
                Tools.showToast(this, data.getId() + " 开始回传...");
                isZiping = false;
            }else {
                Tools.eventAdd(this, "0");
                Tools.showToast(this, data.getId() + " 无可回传文件...");
                isZiping = false;
            }

        }
    }

    /**
     * The same reset-and-load path as pull-to-refresh, reachable from onResume and through
     * ZipAndUploadCallback.
     */
    @Override
    public void reloadList() {
        myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
        page = 1;
        mySignUplist(page, "refresh", selectType);
    }
}
