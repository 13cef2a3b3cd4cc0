/*
 * Shows the signed-in user's course list, fetched from the server as one page of up to 100
 * entries. onCreate, the reload button and pull-to-refresh all reset the page to 1 and call
 * myCloudLesson, which posts an encrypted request and handles the reply in a Retrofit callback. A
 * success with rows hands them to initMyExam, which rebuilds the list view and restores the scroll
 * position kept in mPosition. A success with no rows shows the empty-state layout instead, and
 * errors end the refresh and show a message.
 */
package com.aldetia.artplatform.ui.practice;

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

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.MyCourseListResult;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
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

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MyCourseListActivity extends BaseActivity {

    /**
     * Replaced with a new list, never cleared in place, on reload, refresh, resume and in
     * initMyExam; the adapter keeps whichever list it was built with.
     */
    private List<MyCourseListResult.Data.PaperName> myExamList = new ArrayList<>();

    /**
     * Only ever set to 1 here, and sent to the server as pageNum.
     */
    private int page = 1;
    MyCourseAdapter adapter; //我的课程列表
    /**
     * First visible row, saved when scrolling stops and reapplied after each rebuild, so a refresh
     * keeps the user near the same row.
     */
    private Integer mPosition = 0;
    /**
     * A new loading dialog per request; both callbacks close it.
     */
    private Dialog mDialog;
    private String selectType = "1";
    private RelativeLayout unfinished_btn;
    private RefreshLayout refreshLayout;
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_course_list);
        Log.v("MyCourseListActivity","onCreateView");
        //返回按钮
        RelativeLayout navBack =  (RelativeLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCourseListActivity.this.finish();
            }
        });
        // 重新加载
        TextView exam_no_button =  (TextView) findViewById(R.id.exam_no_button);
        // Clears the list and reloads from page 1, the same steps as pull-to-refresh.
        exam_no_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myExamList = new ArrayList<>();
                page = 1;
                myCloudLesson(page);
            }
        });


        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Auto load-more is off, so pull-down refresh is the only gesture that fetches again.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(MyCourseListActivity.this));

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                myExamList = new ArrayList<>();
                page = 1;
                myCloudLesson(page);
            }
        });
        // First load; onResume runs afterwards but does not request the list itself.
        myCloudLesson(page);

    }

    /**
     * True if the activity is null or finishing, or, on API 17 and later where isDestroyed exists,
     * already destroyed.
     */
    protected boolean isDestroy(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // Checks the token before the screen shows, hides any empty-state layout left from an
        // earlier load and drops the cached list; the list view keeps its current adapter.
        Tools.checkTokenExpiry(MyCourseListActivity.this);
        RelativeLayout exam_no_layout =  (RelativeLayout) findViewById(R.id.exam_no_layout);
        exam_no_layout.setVisibility(View.INVISIBLE);
        myExamList = new ArrayList<>();
        Tools.appVersion(MyCourseListActivity.this);
        super.onResume();
    }


    //获取我的课程列表
    public void myCloudLesson(int page_no){
        // Opened before the request so the user sees progress; the callbacks close it.
        mDialog = LoadDialogUtils.createLoadingDialog(MyCourseListActivity.this, "");
        String timeStamp = 	System.currentTimeMillis()+"";
        // Per-request key: the first 16 characters of the MD5 of token plus timestamp. The
        // converter and JsonToAesParams both get this key, and the same timestamp goes out as a
        // header and into the signature, so all three must come from this one call.
        String gcmKey = EncryptUtils.md5(Tools.getLoginUser(MyCourseListActivity.this).getToken() + timeStamp).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL).addConverterFactory(CustomGsonConverterFactory.create(gcmKey))
                .build();
        PostRequest_Interface request =  retrofit.create(PostRequest_Interface.class);

        Map<String, Object> mParamsMap = new HashMap<>();
        mParamsMap.put("uid", Tools.getLoginUser(MyCourseListActivity.this).getId());
        mParamsMap.put("pageNum", page_no);
        // A fixed page size of 100 means a user with more courses sees only the first 100 unless
        // the page number changes.
        mParamsMap.put("pageSize", 100);
        mParamsMap.put("orgNo", URLUtils.orgNo);

        String jsonStu = new Gson().toJson(mParamsMap);
        RequestBody paperName = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , Tools.JsonToAesParams(jsonStu,gcmKey));
        // Token, app name, access key id, environment, version, timestamp and signature are passed
        // as separate request arguments, with the encrypted JSON as the body.
        Call<MyCourseListResult> call = request.lessonList(Tools.getLoginUser(MyCourseListActivity.this).getToken(),URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(MyCourseListActivity.this),timeStamp,Tools.getSignature(MyCourseListActivity.this,timeStamp),paperName);
        call.enqueue(new Callback<MyCourseListResult>() {
            @Override
            public void onResponse(Call<MyCourseListResult> call, Response<MyCourseListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null)  {
                    // Any code other than 0 counts as a server-side error: the refresh is ended as
                    // failed and the message is shown, without touching the list.
                    if (Integer.parseInt(response.body().getCode()) != 0) {
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response,MyCourseListActivity.this);
                        return;
                    }
                    System.out.println("----------------------myCloudLesson is " +response.body().getData().getList().size() );
                    refreshLayout.finishRefresh(true);
                    // An empty list shows the empty-state layout with its icon and label, and the
                    // current adapter is left in place.
                    if (response.body().getData().getList().size() == 0) {   //没有课程
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout exam_no_layout =  (RelativeLayout) findViewById(R.id.exam_no_layout);
                                exam_no_layout.setVisibility(View.VISIBLE);
                                ImageView exam_no_image = (ImageView) findViewById(R.id.exam_no_image);
                                exam_no_image.setBackground(getResources().getDrawable(R.drawable.no_exam_icon));
                                TextView exam_no_label = (TextView) findViewById(R.id.exam_no_label);
                                exam_no_label.setText("当前没有课程");
                            }
                        });

                        return;
                    }
                    // The non-empty case hides the empty-state layout before the rows are drawn.
                    RelativeLayout exam_no_layout =  (RelativeLayout) findViewById(R.id.exam_no_layout);
                    if (MyCourseListActivity.this != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exam_no_layout.setVisibility(View.GONE);
                            }
                        });
                    }
                    initMyExam(response.body().getData().getList());
                } else {
                    // A null body, for example on a non-2xx status, is treated like a connection
                    // failure.
                    refreshLayout.finishRefresh(false);
                    Tools.connectFailure(MyCourseListActivity.this);
                }
            }
            @Override
            public void onFailure(Call<MyCourseListResult> call, Throwable t) {
                // The refresh is ended as failed so the pull-down header stops spinning.
                refreshLayout.finishRefresh(false);
                // 请求失败时候的回调
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(MyCourseListActivity.this);

            }
        });
    }

    /**
     * 初始化视图
     */
    private void initMyExam(ArrayList<MyCourseListResult.Data.PaperName> orderList) {
        // Copies the rows into a fresh list so the adapter does not share the response's list.
        myExamList = new ArrayList<>();
        for(int i = 0;i<orderList.size();i++) {
            myExamList.add(orderList.get(i));
        }
        // A new adapter is built on every load rather than the old one being refreshed.
        adapter = new MyCourseAdapter(MyCourseListActivity.this, R.layout.activity_my_course_list_item, myExamList);
        final ListView myExamlistView = (ListView) findViewById(R.id.my_exam_list);
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);
        // If the new list is shorter than the saved position, ListView caps the selection at the
        // last row.
        myExamlistView.setSelection(mPosition);
        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The position is recorded only when the list comes to rest, not on every
                    // scroll event.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // 停止滚动时记录当前位置
                        mPosition = myExamlistView.getFirstVisiblePosition();
                    }
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }
            });
        }

}
