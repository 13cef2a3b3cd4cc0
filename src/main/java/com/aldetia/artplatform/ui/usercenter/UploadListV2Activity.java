/*
 * Upload status screen for the monitoring clips under URLUtils.SAVEPATH. onCreate builds the first
 * list and an adapter over that same list. While the screen is resumed, a java.util.Timer fires
 * every second and posts message 1 to a Handler, which rescans the folder, refills the list in
 * place and notifies the adapter. onUploadingCallback stores the bytes sent, the total size and
 * the URL in fields, and the next rescan copies them into the matching row. Polling stops on
 * pause, on back, and once nothing is pending or no clip is left; onResume starts it again.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.UploadListModel;
import com.aldetia.artplatform.ui.result.ResultV2;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunCredentials;
import com.aldetia.artplatform.ui.utils.YouxunKeyStore;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lists the .mp4 monitoring clips ("youyi") in SAVEPATH and refreshes every second. It shows
 * progress for the file being uploaded and counts the files not yet in the uploaded record.
 */
public class UploadListV2Activity extends BaseActivity implements UploadListCallback  {

    private ListView upload_list_view;
    private UploadListV2Adapter adapter;
    private List<UploadListModel> uploadListModelList;
    private TextView upload_status_text;
    /**
     * Replaced by a new Timer in openListTimer and nulled by stopUploadTimer, because a cancelled
     * Timer cannot schedule again.
     */
    private Timer timer = new Timer();
    private TimerTask listTask;

    /**
     * Total size and URL of the file being uploaded, as last reported to onUploadingCallback; rows
     * are matched to furl by its last path segment.
     */
    private long fz;
    private String furl;
    /**
     * Client type sent with status updates; onCreate overwrites it from clip file names.
     */
    private String cameraType = "first";
    private boolean canBack = true;

    /**
     * Created with the activity on the UI thread, so handleMessage can update views even though
     * the Timer posts from its own thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                File[] files = Tools.getDirFiles(URLUtils.SAVEPATH + "/");
                // The list is cleared and refilled in place because the adapter holds this same
                // instance; a new list would leave the adapter showing the old rows.
                uploadListModelList.clear();
                for(int j = 0; j < files.length; j++){
                    if(files[j].isDirectory()){

                    }else{
                        // Only the monitoring clips ("mp4" and "youyi"), the files MyService uploads.
                        if(files[j].getAbsolutePath().contains("mp4") && files[j].getAbsolutePath().contains("youyi")){
                            // Empty recordings are removed instead of listed
                            if(Tools.getAutoFileOrFilesSize(files[j].getAbsolutePath()) <= 0){
                                Tools.deleteFile(URLUtils.SAVEPATH +"/"+files[j].getAbsolutePath().substring(files[j].getAbsolutePath().lastIndexOf("/")+1));
                            }else{
                                UploadListModel model = new UploadListModel();
                                model.setFileUri(files[j].getAbsolutePath());
                                model.setSize(Tools.getAutoFileOrFilesSize(files[j].getAbsolutePath()));
                                // Only the row whose path contains the last segment of furl gets
                                // the reported sizes; furl dir/r_youyi_first.mp4 matches any path
                                // containing r_youyi_first.mp4. Every other row, and every row
                                // while furl is null or blank, gets -1, which the adapter draws as
                                // an empty bar.
                                if(furl != null) {
                                    if(!furl.trim().isEmpty()) {
                                        if (files[j].getAbsolutePath().contains(furl.substring(furl.lastIndexOf("/") + 1))) {
                                            System.out.println("--------------onUploadingCallback is " + fz + "  " + cz);
                                            model.setFullSize(UploadListV2Activity.this.fz);
                                            model.setCurrentSize(cz);
                                        } else {
                                            model.setFullSize(-1);
                                            model.setCurrentSize(-1);
                                        }
                                    }else{
                                        model.setFullSize(-1);
                                        model.setCurrentSize(-1);
                                    }
                                }else{
                                    model.setFullSize(-1);
                                    model.setCurrentSize(-1);
                                }

                                uploadListModelList.add(model);
                            }
                        }
                    }
                }
                // A clip counts as pending when its file name occurs nowhere in the text from
                // Tools.readAllUploadObject. With three clips of which one is recorded, the status
                // reads 上传中，2个视频需上传.
                if(uploadListModelList.size() > 0 ){
                    int notUpload = 0;
                    String allUploadModels = Tools.readAllUploadObject();
                    for(int i = 0; i < uploadListModelList.size(); i++){
                        if(!allUploadModels.contains(uploadListModelList.get(i).getFileUri().substring(uploadListModelList.get(i).getFileUri().lastIndexOf("/")+1)))
                            notUpload++;
                    }
                    // Once nothing is pending, polling stops and only restarts on the next
                    // onResume.
                    if(notUpload <= 0){
                        SpannableString spannableString = new SpannableString("视频上传完毕");
                        upload_status_text.setText(spannableString);

                        stopUploadTimer();
                    }else{
                        String wb = "上传中，"+notUpload+"个视频需上传";
                        SpannableString spannableString = new SpannableString(wb);
                        upload_status_text.setText(spannableString);
                    }
                }else{
                    // No clips left also stops polling.
                    upload_status_text.setText("无视频");
                    stopUploadTimer();
                }

                adapter.notifyDataSetChanged();

            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_list);

        upload_status_text = findViewById(R.id.upload_status_text);

        getIntent();

        System.out.println("----------------------v2");

        File[] files = Tools.getDirFiles(URLUtils.SAVEPATH + "/");
        uploadListModelList = new ArrayList<>();
        for(int j = 0; j < files.length; j++){
            if(files[j].isDirectory()){

            }else{
                // cameraType is overwritten for each matching clip, so it ends with the value from
                // the last one in listing order, even if that clip is then deleted for being
                // empty.
                if(files[j].getAbsolutePath().contains("mp4") && files[j].getAbsolutePath().contains("youyi")){
                    // The camera type is the last "_"-separated part of the file name
                    String lfileName = files[j].getAbsolutePath().substring(files[j].getAbsolutePath().lastIndexOf("/")+1);
                    System.out.println("---------------------fileName is "+lfileName);
                    String[] lfileSpl = lfileName.split("_");
                    // rec_youyi_second.mp4 splits into rec, youyi and second.mp4, which gives
                    // second; a name without _ gives the whole name minus .mp4.
                    cameraType = lfileSpl[lfileSpl.length-1].replace(".mp4","");
                    System.out.println("---------------------cameraType is "+cameraType);
                    if(Tools.getAutoFileOrFilesSize(files[j].getAbsolutePath()) <= 0){
                        Tools.deleteFile(URLUtils.SAVEPATH +"/"+files[j].getAbsolutePath().substring(files[j].getAbsolutePath().lastIndexOf("/")+1));
                    }else{
                        UploadListModel model = new UploadListModel();
                        model.setFileUri(files[j].getAbsolutePath());
                        model.setSize(Tools.getAutoFileOrFilesSize(files[j].getAbsolutePath()));
                        // Rows start at -1, meaning no progress, until the first timer tick fills
                        // in the upload sizes.
                        model.setFullSize(-1);
                        model.setCurrentSize(-1);
                        uploadListModelList.add(model);
                    }
                }
            }
        }
        System.out.println("-----------------uploadListModelList size is "+uploadListModelList.size());
        // Same pending count as the timer refresh, but no timer is stopped because none runs
        // before onResume.
        if(uploadListModelList.size() > 0){
            int notUpload = 0;
            String allUploadModels = Tools.readAllUploadObject();
            for(int i = 0; i < uploadListModelList.size(); i++){
                if(!allUploadModels.contains(uploadListModelList.get(i).getFileUri().substring(uploadListModelList.get(i).getFileUri().lastIndexOf("/")+1)))
                    notUpload++;
            }
            if(notUpload <= 0){
                SpannableString spannableString = new SpannableString("视频上传完毕");
                upload_status_text.setText(spannableString);
            }else{
                String wb = "上传中，"+notUpload+"个视频需上传";
                SpannableString spannableString = new SpannableString(wb);
                upload_status_text.setText(spannableString);
            }
        }else{
            upload_status_text.setText("无视频");
        }
        upload_list_view = findViewById(R.id.upload_list_view);
        // The adapter receives uploadListModelList itself, which each timer tick mutates.
        adapter = new UploadListV2Adapter(UploadListV2Activity.this, R.layout.activity_upload_list_item, uploadListModelList);
        upload_list_view.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openListTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops when the screen is paused and starts again in onResume.
        stopUploadTimer();
    }


    /**
     * Sends a signed status event. If YouxunKeyStore.forExam rejects the current exam with
     * IllegalArgumentException, only a toast is shown and no request is made.
     */
    private void updateStatus(String eventType) {
        YouxunCredentials youxunCredentials;
        try {
            youxunCredentials = YouxunKeyStore.forExam(MyApplication.getInstance().getMyExam());
        } catch (IllegalArgumentException e) {
            Tools.showToast(this, "考试授权信息缺失或无效，请返回报名列表刷新后重试");
            return;
        }
        System.out.println("-----------------updateStatus is "+eventType);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface qq = retrofit.create(PostRequest_Interface.class);


        // The TreeMap sorts the keys, so the JSON always lists authKey, clientType, eventType,
        // time, timestamp in that order, and equal values give the same MD5.
        Map<String,Object> map = new TreeMap<>();
        map.put("authKey", youxunCredentials.getKey());
        map.put("clientType", cameraType);
        map.put("eventType", eventType);
        // Both fields hold the current time in ms, time as a number and timestamp as a string;
        // they come from separate calls, so they can differ by a millisecond.
        map.put("time", System.currentTimeMillis());
        map.put("timestamp", "" + System.currentTimeMillis());

        // The signature covers the key, which is then left out of the body
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String sign_before = gson.toJson(map);
        String sign = EncryptUtils.md5(sign_before);

        map.remove("authKey");

        String json = gson.toJson(map);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        // The signature is passed as its own argument, and the body carries the map without
        // authKey.
        Call<ResultV2> call = qq.updateStatus(sign, body);
        // The call runs asynchronously, and the response is only logged.
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                System.out.println("-----------------updateStatus response is " + response.toString());

                System.out.println("UpdateStatus 请求成功");
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {



            }
        });
    }

    /**
     * Builds a fresh TimerTask that posts message 1; a TimerTask can be scheduled only once, so
     * each start needs a new one.
     */
    public void timerTask(){
        listTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
    }
    /**
     * Cancels any earlier timer and task before creating new ones so that only one poller runs.
     * The first refresh then fires at once and repeats every 1000 ms.
     */
    public void openListTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        if (listTask != null) {
            listTask.cancel();
            listTask = null;
        }
        timerTask();
        timer = new Timer();
        timer.schedule(listTask, 0, 1 * 1000L);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();
    }


    /**
     * Highest byte count reported so far for the current upload. Lower reports are ignored so the
     * bar never moves back, so reports of 500 and then 300 keep 500.
     */
    private long cz = 0;
    @Override
    public void onUploadingCallback(long v, long fz, String furl) {
        if(v >= cz){
            cz = v;
        }
        // fz and furl are replaced on every call, unlike cz.
        this.fz = fz;
        this.furl = furl;
    }

    @Override
    public void onUploadFinishedCallback(String furl) {
        // After the base class handles completion, cz and fz are reset. furl keeps the finished
        // URL, so the matching row gets 0 for both sizes until the next report.
        super.onUploadFinishedCallback(furl);
        cz = 0;
        fz = 0;
    }

    /**
     * Stops polling at once instead of waiting for onPause.
     */
    public void onBackBtnClicked(View view){
        finish();
        stopUploadTimer();
    }

    /**
     * Skips any timer or task already nulled, so the handler, onPause and the back button can each
     * call it again.
     */
    public void stopUploadTimer(){
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        if (listTask != null) {
            listTask.cancel();
            listTask = null;
        }
    }
}
