/*
 * Lists the locally saved practice record files for one paper, which arrives as the serializable
 * "paperName" extra. onCreate scans the save folder with initRecordList and hands the ordered
 * files to initMyExam, which binds a new PracitceRecordAdapter to the ListView. Pull-to-refresh
 * repeats that scan and bind. mPosition carries the list's scroll position across rebinds.
 * mySignUplist posts an AES-encrypted paged query and shows or hides the empty-state layout from
 * the reply. onResume resets the empty state, switches to the login button when no user id is
 * stored, and calls Tools.appVersion.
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

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PracitceRecordListActivity extends BaseActivity {

    PracitceRecordAdapter              adapter;
    /**
     * Raw list of File objects from initRecordList, replaced on every refresh.
     */
    ArrayList files ;

    private Dialog          mDialog;
    private List<MySignUpListResult.Data.PaperName> myExamList = new ArrayList<MySignUpListResult.Data.PaperName>();
    private int page = 1;
    private RefreshLayout refreshLayout;
    /**
     * Set to the first visible row whenever scrolling stops, and reapplied by initMyExam so a
     * refresh keeps the user's place.
     */
    private Integer mPosition =0;
    private String selectType = "1";
    private RelativeLayout unfinished_btn;

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pracitce_record);

        // Captured by the refresh listener below. initRecordList reads the same extra again on its
        // own.
        MySignUpListResult.Data.PaperName paperName = (MySignUpListResult.Data.PaperName)getIntent().getSerializableExtra("paperName");

        // The file list must exist before initMyExam, because the adapter is built from it.
        files = initRecordList();
        initMyExam(paperName,files);

        RelativeLayout returnExamSquareBtn = (RelativeLayout) findViewById(R.id.nav_back);
        returnExamSquareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //初始化下拉刷新模块。
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Only pull-down refresh is active, and nothing loads more when the list end is reached.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
           public void onRefresh(final RefreshLayout refreshlayout) {
                //加载列表
                files = new ArrayList();
                // The scan is local and synchronous, so the refresh can be reported finished right
                // after the new adapter is bound.
                files = initRecordList();
                initMyExam(paperName,files);
                refreshLayout.finishRefresh(true);
            }
        });


    }

    /**
     * Returns the plain files under URLUtils.SAVEPATH whose name starts with
     * "<id>_<paperId>_". They are ordered by the third underscore-separated field of the name
     * before the first dot, in descending order. For example, "5_9_200.x" comes before
     * "5_9_100.x".
     */
    public ArrayList initRecordList() {
        // The activity must be started with a "paperName" extra. Without it, paperName is null and
        // the name check below throws.
        MySignUpListResult.Data.PaperName paperName = (MySignUpListResult.Data.PaperName)getIntent().getSerializableExtra("paperName");

        // Directories in this folder are skipped.
        File[] files = Tools.getDirFiles(URLUtils.SAVEPATH + "/");

        ArrayList list = new ArrayList();

        for(int i=0;i<files.length;i++) {
            File file = files[i];

            if (!file.isDirectory()) {
                // The prefix ends in an underscore, so for id "5" and paperId "9" the file
                // "5_9_3.x" matches but "5_90_3.x" does not.
                if (file.getName().startsWith(paperName.getId() + "_" +paperName.getPaperId() + "_")) {
                    list.add(files[i]);
                }
            }
        }

        ArrayList listSort = new ArrayList();
        for(int i=0;i<list.size();i++) {
            File file = (File) list.get(i);
            // Each matched name needs a non-empty third field before its first dot. "5_9_.x"
            // splits to only two parts, so index 2 throws.
            listSort.add(file.getName().split("\\.")[0].split("_")[2]);
        }

        Collections.sort(listSort, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Keys are compared as strings, not numbers, in reverse. "9" therefore sorts
                // before "100", because '9' is greater than '1'.
                return o2.compareTo(o1);
            }
        });

        ArrayList returnList = new ArrayList();

        // Maps each sorted key back to a file by comparing keys case-insensitively, taking the
        // first matching file that has not been taken yet.
        for(int i=0;i<listSort.size();i++) {
            String fileName = (String)listSort.get(i);
            for(int j=0;j<list.size();j++) {
                File file = (File) list.get(j);
                // The contains check lets duplicate keys map to distinct files. Two files both
                // keyed "100" each land once in the result.
                if(!returnList.contains(file) && fileName.equalsIgnoreCase(file.getName().split("\\.")[0].split("_")[2])) {
                    returnList.add(file);
                    break;
                }
            }
        }

        return returnList;

    }


    /**
     * isDestroyed only exists from API 17. The version check keeps older devices from calling it,
     * so there only null and finishing count.
     */
    protected boolean isDestroy(Activity mActivity) {
        if (mActivity == null || mActivity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && mActivity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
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
        Log.v("MyExamFragment", "onResume");
        System.out.println("-------------------------- exam onResume");
        Tools.checkTokenExpiry(this);
        // Every resume starts with the empty-state layout hidden, whatever the last reply showed.
        RelativeLayout no_exam_layout = (RelativeLayout)findViewById(R.id.exam_no_layout);
        no_exam_layout.setVisibility(View.INVISIBLE);

        // When the stored user's id is empty, the login button replaces the list layout.
        myExamList = new ArrayList();
        //未登录
        if(Tools.getLoginUser(getApplicationContext()).getId().isEmpty()) {
            ((AppCompatTextView)findViewById(R.id.my_exam_login_button)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.my_exam_list_layout)).setVisibility(View.INVISIBLE);
            no_exam_layout.setVisibility(View.INVISIBLE);
        }

        // Runs on each resume, before the superclass resume.
        Tools.appVersion(this);

        super.onResume();
    }
    /**
     * The page parameter shadows the page field. pageSize is fixed at 100, examStatus goes into
     * the body, and type only decides how an empty reply is shown.
     */
    public void mySignUplist(int page,final String type,String examStatus) {
        Log.v("MyExamFragment", "mySignUplist");
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");

        final String timeStamp = System.currentTimeMillis() + "";

        // A fresh key is made for each call from the token and this timestamp. The same key
        // encrypts the request body and is given to the converter that reads the reply.
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken()+timeStamp).substring(0,16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))
                .build();
        //创建网络请求接口实例；
        PostRequest_Interface postRequest_interface = retrofit.create(PostRequest_Interface.class);
        Map map = new HashMap();
        map.put("uid",Tools.getLoginUser(this).getId());
        map.put("pageNum",page);
        map.put("pageSize",100);
        map.put("examStatus",examStatus);
        Gson gson = new Gson();
        String gsonString = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(gsonString ,aesKey));
        //对发送请求进行封装
        Call<MySignUpListResult> call = postRequest_interface.mySignUplist(Tools.getLoginUser(this).getToken(),URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(this), timeStamp,  Tools.getSignature(this,timeStamp) ,body );

        call.enqueue(new Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {
                // The dialog closes for every response. A null body skips the rest, and the
                // refresh indicator is then left unfinished.
                LoadDialogUtils.closeDialog(mDialog);
                if(response.body() != null) {
                    // The code arrives as a string and is parsed here. A non-numeric code throws
                    // inside the callback.
                    if(Integer.parseInt(response.body().getCode()) == 0) {
                        refreshLayout.finishRefresh(true);
                        //刷新列表后，若列表为空则显示“当前没有待考”提示
                        if(type.equalsIgnoreCase("refresh") && response.body().getData().getList().size()<=0) {
                            // Reached for a "refresh" call whose list came back empty. That case
                            // shows the empty-state icon and label and keeps its button hidden.
                            RelativeLayout no_exam_layout = (RelativeLayout)findViewById(R.id.exam_no_layout);
                            if(response.body().getData().getList().size()>0)
                            {
                                // runOnUiThread runs the block at once when already on the main
                                // thread, and posts it otherwise.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        no_exam_layout.setVisibility(View.GONE);
                                    }
                                });

                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        no_exam_layout.setVisibility(View.VISIBLE);
                                        ((ImageView) findViewById(R.id.exam_no_image)).setBackground(getResources().getDrawable(R.drawable.no_exam_icon));
                                        ((TextView)findViewById(R.id.exam_no_label)).setText("当前没有待考");
                                        TextView no_exam_btn = ((TextView)findViewById(R.id.exam_no_button));
                                        no_exam_btn.setVisibility(View.GONE);
                                        no_exam_btn.setText("去报名");
                                    }
                                });
                            }
                        } else {
                            //自动隐藏“当前没有待考”
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((RelativeLayout)findViewById(R.id.exam_no_layout)).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        Log.v("MyExamFragment", response.body().getData().getList().toString());


                    } else {
                        // A non-zero code marks the refresh failed and leaves the error message to
                        // Tools.resultErrorMessage.
                        refreshLayout.finishRefresh(false);
                        Tools.resultErrorMessage(response,PracitceRecordListActivity.this);
                    }
                }
            }
            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable t) {
                // A transport failure fails the refresh, closes the dialog and reports the failure
                // through Tools.connectFailure.
                Log.v("mySignUplist-Error", t.toString() );
                refreshLayout.finishRefresh(false);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(PracitceRecordListActivity.this);
            }
        });
    }

    private void initMyExam(MySignUpListResult.Data.PaperName paperName,ArrayList files) {


        // A new adapter is built on every call, so a refresh replaces the list contents rather
        // than updating them.
        adapter = new PracitceRecordAdapter(this, R.layout.activity_pracitce_record_list_item,paperName,files);
        final ListView myExamlistView = ((ListView)findViewById(R.id.my_pracitce_record_list));
        myExamlistView.setVisibility(View.VISIBLE);
        myExamlistView.setAdapter(adapter);
        myExamlistView.setSelection(mPosition);
        myExamlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only settled positions are saved, so a fling still in progress does not
                // overwrite mPosition.
                if(scrollState == SCROLL_STATE_IDLE){
                    mPosition = myExamlistView.getFirstVisiblePosition();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
}
