/*
 * Lets the user record a video in a separate recorder screen, preview it with ExoPlayer and upload
 * it to OSS object storage, then return the public url of the upload to the caller. A recording
 * result triggers playback setup and a credential request through Retrofit. A successful reply is
 * stored in the "userData" preferences on a new thread, which then reads it back to build an OSS
 * client and run a blocking multipart upload. Progress, success and failure from the network and
 * upload callbacks reach the views only as messages to the handler, and the back button hands the
 * finished url to the caller.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.home.MainRecordActivity;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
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
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UploadRecordActivity extends AppCompatActivity {

    private List<Order> orderList = new ArrayList<>();
    private int page = 1;
    private RefreshLayout refreshLayout;
    private Dialog mDialog;
    private Integer mPosition = 0;
    private String witchView;
    private SimpleExoPlayer videoPlayer;
    /**
     * Set only in the upload success callback and read by backBtnClicked; the empty initial value
     * means nothing has finished uploading.
     */
    private String uploadFinishedUrl = "";
    private ProgressBar upload_progress;
    private TextView upload_progress_text;
    private RelativeLayout no_video_layout;
    private RelativeLayout record_video_play_button_layout;
    private PlayerView videoView;
    private OSS oss;
    /**
     * Name of the recorded file, set in onActivityResult before getOSS runs, and used both for the
     * local source path and for the object key.
     */
    String fileName;
    /**
     * Built during activity construction on the main thread, so it is bound to the main looper and
     * every view update from background callbacks is made here. Message 0 carries an int
     * percentage in obj, message 1 shows the finished text and message 2 shows the failure text.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // msg.obj is boxed as an Integer by the progress callback, so the cast unboxes
                    // a value from 0 to 100 that matches setMax(100).
                    upload_progress.setProgress((int) msg.obj);
                    break;
                case 1:
                    upload_progress_text.setText("上传完成,请点击左上角返回按钮");
                    upload_progress_text.setTextColor(getResources().getColor(R.color.progress_dark_green));
                    break;
                case 2:
                    upload_progress_text.setText("上传失败,请重新录制");
                    break;
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_record);
        initView();

    }

    public void initView(){

        videoView = (PlayerView) findViewById(R.id.videoView);
        upload_progress = (ProgressBar) findViewById(R.id.upload_progress);
        // Progress bar and text stay hidden until a recording comes back, and the play overlay
        // stays hidden until a player exists.
        upload_progress.setVisibility(View.GONE);
        upload_progress_text = (TextView) findViewById(R.id.upload_progress_text);
        upload_progress_text.setVisibility(View.GONE);
        record_video_play_button_layout = (RelativeLayout) findViewById(R.id.record_video_play_button_layout);
        record_video_play_button_layout.setVisibility(View.GONE);
        record_video_play_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoPlayOnClick();
            }
        });
        no_video_layout = (RelativeLayout) findViewById(R.id.no_video_layout);
        no_video_layout.setVisibility(View.VISIBLE);

        AppCompatTextView recordButton = (AppCompatTextView) findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartRecordVideo();
            }
        });


        // A caller may pass an existing video in the "videoPath" extra; a null, empty or blank
        // value leaves the no-video placeholder showing.
        String videoPath = this.getIntent().getStringExtra("videoPath");
        System.out.println("----------------------videoPath is "+videoPath);
        if (videoPath != null && !videoPath.trim().equalsIgnoreCase("")){
            this.initVideo(videoPath);
        }
    }
    /**
     * Builds a fresh player for the given uri string, prepared but paused, and swaps the
     * placeholder for the play overlay.
     */
    public void initVideo(String videoUrl){
        // The previous player is released first so that recording again does not leave an old
        // player holding decoder resources.
        if (videoPlayer != null){
            videoPlayer.release();
        }
        videoPlayer = ExoPlayerFactory.newSimpleInstance(this);
        videoView.setPlayer(videoPlayer);
        videoView.setUseController(true);
        // The data source factory accepts local file uris as well as http ones, so the same path
        // serves an extra passed in and a recording result.
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, Tools.getAppName(this)));
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(factory)
                .createMediaSource(Uri.parse(videoUrl));

        videoPlayer.prepare(videoSource);
        // Playback waits for videoPlayOnClick, so preparing does not start the video by itself.
        videoPlayer.setPlayWhenReady(false);
        videoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        no_video_layout.setVisibility(View.GONE);
        record_video_play_button_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles playback and hides the overlay while playing; with no player it does nothing.
     */
    public void videoPlayOnClick(){
        if (videoPlayer != null){
            if (videoPlayer.isPlaying()){
                record_video_play_button_layout.setVisibility(View.VISIBLE);
                videoPlayer.setPlayWhenReady(false);
            }else {
                record_video_play_button_layout.setVisibility(View.INVISIBLE);
                videoPlayer.setPlayWhenReady(true);
            }

        }
    }

    /**
     * Opens the recorder screen; request code 9090 is what onActivityResult matches to start the
     * upload.
     */
    public void onStartRecordVideo(){
        String baseFile = Environment.getExternalStorageDirectory()
                +File.separator+ Environment.DIRECTORY_PICTURES+File.separator;
        String filename = String.valueOf(DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)));

        Intent intent = new Intent(UploadRecordActivity.this, MainRecordActivity.class);
        intent.putExtra("maskUrl","");
        intent.putExtra("cameraDefinition","1");
        intent.putExtra("page",1);
        intent.putExtra("cameraType","1");
        startActivityForResult(intent,9090);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9090){
            Uri recordPathUri = data.getData();
            System.out.println("-----------------------data is "+data.getData());
            if (!data.getData().toString().equalsIgnoreCase("file:///")){
                this.initVideo(recordPathUri.toString());
                // Tools derives the name from the uri; the upload later reads the file from
                // URLUtils.SAVEPATH plus this name, not from the uri itself.
                fileName = Tools.getFileName(this,recordPathUri.toString());
                upload_progress.setMax(100);
                upload_progress.setProgress(0);
                upload_progress.setVisibility(View.VISIBLE);
                upload_progress_text.setVisibility(View.VISIBLE);
                // Progress is reset to 0 of 100 and shown before the credential request, so a
                // retry starts from an empty bar.
                this.getOSS(this);
            }

        }
    }

    /*获取sts*/
    public void getOSS(final Context context){


        /*发送信息给设备*/
        WebSocketService.sendMessage(WebSocketService.HEART,
                "MyService /api/app/v1/oss/stsInfo",null,-1);


        // The token is checked first because both the key and the signature below are derived from
        // it.
        Tools.checkTokenExpiry(context);
        // The current time in milliseconds serves as the nonce; it is sent as a header and also
        // mixed into the key, so each request gets its own key.
        final String signatureNonce = System.currentTimeMillis()+"";
        final String api = EncryptUtils.md5(Tools.getLoginUser(context).getToken()+signatureNonce);
        // The first 16 characters of the md5 result become the AES key for both the encrypted
        // request body and the response converter.
        final String aesKey = api.substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))
                .build();
        // 创建网络请求接口实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        // The body is the JSON object {"uid": id}, encrypted with aesKey before being sent as
        // application/json.
        Map args = new HashMap();
        args.put("uid", Tools.getLoginUser(context).getId());

        Gson gson = new Gson();
        String paramsJson = gson.toJson(args);
        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                Tools.JsonToAesParams(paramsJson,aesKey));
        // 对发送请求进行封装
        Call<StsInfoResult> call = request.stsInfo(Tools.getLoginUser(context).getToken(),
                Tools.getAppName(context),
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(context),
                signatureNonce,
                Tools.getSignature(context,signatureNonce),params
        );

        // 发送网络请求(异步)
        call.enqueue(new Callback<StsInfoResult>() {
            // 请求成功时回调
            @Override
            public void onResponse(Call<StsInfoResult> call, Response<StsInfoResult> response) {
                // 请求处理,输出结果
                if (response.body() != null){
                    // Code 0 means success; when the body is null neither branch runs, so no
                    // status message is posted.
                    int code = Integer.parseInt(response.body().getCode());
                    if (code == 0){
                        // The work moves off the main thread because uploadRecordVideo blocks
                        // until the multipart upload ends.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("getOSS is " + response.body().getData());
                                // The credentials are written to "userData" so that
                                // uploadRecordVideo can read them back; commit is synchronous, so
                                // they are stored before the upload starts.
                                SharedPreferences userData = context.getSharedPreferences("userData", context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = userData.edit();
                                editor.putString("accessKeyId",response.body().getData().getAccessKeyId());
                                editor.putString("accessKeySecret",response.body().getData().getAccessKeySecret());
                                editor.putString("expiration",response.body().getData().getExpiration());
                                editor.putString("requestId",response.body().getData().getRequestId());
                                editor.putString("securityToken",response.body().getData().getSecurityToken());
                                editor.putString("bucket",response.body().getData().getBucket());
                                editor.putString("endpoint",response.body().getData().getEndpoint());
                                editor.putString("url",response.body().getData().getUrl());
                                editor.commit();
                                // Started only after the commit, so the upload sees this reply's
                                // credentials and not older stored ones.
                                uploadRecordVideo(UploadRecordActivity.this,fileName);
                            }
                        }).start();

                    }else {
                        // A non-zero code is reported like a network failure: the token is
                        // requested again and the upload is shown as failed.
                        Tools.getToken(context);
                        handler.sendEmptyMessage(2);
                    }
                }

            }

            // 请求失败时回调
            @Override
            public void onFailure(Call<StsInfoResult> call, Throwable throwable) {
                // A network failure gets the same handling as a non-zero code: a new token request
                // and the failure message.
                Tools.getToken(context);
                handler.sendEmptyMessage(2);

            }
        });
    }

    /**
     * Called on the background thread from getOSS, so the blocking wait at the end does not freeze
     * the screen.
     */
    public void uploadRecordVideo(Context context,String fileName){

        SharedPreferences userData = context.getSharedPreferences("userData", context.MODE_PRIVATE);
        // The key id, secret and token default to empty strings, while endpoint, bucket and url
        // fall back to the constants in URLUtils.
        String accessKeyId = userData.getString("accessKeyId","");
        String accessKeySecret = userData.getString("accessKeySecret","");
        String expiration = userData.getString("expiration","");
        String requestId = userData.getString("requestId","");
        String securityToken = userData.getString("securityToken","");
        String endpoint = userData.getString("endpoint", URLUtils.ENDPOINT);
        String bucket = userData.getString("bucket",URLUtils.BUCKET);
        String url = userData.getString("url",URLUtils.OSSURL);

        // The stored temporary key and security token sign every OSS request made by this client.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId,accessKeySecret,securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60000); // 连接超时
        conf.setSocketTimeout(60000); // socket超时
        // With 60 second timeouts, up to 5 parallel requests and 3 retries per failure, one slow
        // part is retried before the whole upload fails.
        conf.setMaxConcurrentRequest(5); // 同时执行的最大请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数
        // The client is rebuilt on each upload so it always uses the credentials just stored.
        oss = new OSSClient(this,endpoint, credentialProvider, conf);


        ObjectMetadata metadata = new ObjectMetadata();

        /*
        设置上传权限
         */
        metadata.setHeader("x-oss-object-acl","public-read");

        // 创建上传请求，指定bucket名和object名。
        final String savePath = URLUtils.OSSNAME+Tools.getLoginUser(this).getId() + "/" + fileName;
        // For url U, OSSNAME P, user id 7 and file a.mp4, the object key is P7/a.mp4 and the
        // returned url is U/P7/a.mp4.
        final String uploadUrl = url + "/" +savePath;
        MultipartUploadRequest uploadRequest = new MultipartUploadRequest(bucket,
                savePath, URLUtils.SAVEPATH+"/"+fileName, metadata);
        // Parts are 1 MiB, so a 5.5 MiB recording goes up in 6 parts, the last one 0.5 MiB.
        uploadRequest.setPartSize(1024 * 1024);
        // 设置进度回调。
        uploadRequest.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                System.out.println("[testMultipartUpload] - " + currentSize + " " + totalSize);
                // With 512 KiB of 2 MiB sent, progress is 0.25 and the bar is set to 25.
                float progress = currentSize*1.0f/(totalSize*1.0f);
                System.out.println("[testMultipartUpload] - " + progress);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = (int) (progress * 100);
                handler.sendMessage(msg);

            }
        });

        // Both callbacks run off the main thread, so results reach the views only through the
        // handler.
        OSSAsyncTask<CompleteMultipartUploadResult> task = oss.asyncMultipartUpload(uploadRequest,
                new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
                    @Override
                    public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                        OSSLog.logInfo(result.getServerCallbackReturnBody());
                        // Finishing is detected here, once the multipart upload is completed.
                        // This sets the url that backBtnClicked returns and switches the text
                        // to the finished message.
                        System.out.println("-----------------uploadUrl is "+uploadUrl);
                        uploadFinishedUrl = uploadUrl;
                        Message msg_1 = new Message();
                        msg_1.what = 1;
                        handler.sendMessage(msg_1);

                    }
                    @Override
                    public void onFailure(MultipartUploadRequest request,
                                          ClientException clientException, ServiceException serviceException) {
                        // 客户端异常时服务端异常为空
                        if (serviceException != null) {
                            OSSLog.logError(serviceException.getRawMessage());
                        }
                        // Client and server errors both end in the same failure text; only a
                        // server error is logged.
                        handler.sendEmptyMessage(2);
                    }
                });
        // Blocks this background thread until success or failure has been delivered.
        task.waitUntilFinished(); // 可以等待直到任务完成


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released and cleared so that no later call touches a released instance.
        if (videoPlayer != null){
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * Returns the upload url as the result data with RESULT_OK and closes the screen.
     */
    public void backBtnClicked(View view) {
        Intent intent = new Intent();
        // Until the upload completes, the url still holds its initial empty value.
        intent.setData(Uri.parse(uploadFinishedUrl));
        // RESULT_OK is set even when nothing was uploaded, so the caller has to check for an empty
        // uri.
        setResult(RESULT_OK,intent);
        finish();
    }

}
