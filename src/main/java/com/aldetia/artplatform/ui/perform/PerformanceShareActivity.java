/*
 * Shows the current exam's paper name and subject and level, fetches the answer video's URL with
 * an AES-encrypted request, and plays it in an ExoPlayer view. The share button downloads the
 * video on a background thread into URLUtils.SAVEPATH and shows progress in a modal dialog. A
 * successful download posts code 3 to the main-thread handler, which starts addWatermark; that
 * runs VideoClipper over the whole clip with a bitmap watermark and writes the result to
 * DCIM/Camera. The static progress views are shared state, set by createProgressDialog and nulled
 * in onDestroy, and the progress callbacks check them for null. The player is built in initVideo,
 * released in stopVideo on pause, and rebuilt on resume once videoUrl is known.
 */
package com.aldetia.artplatform.ui.perform;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.result.AnswerVideoResult;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DownloadListener;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.watermark.VideoUitls;
import com.aldetia.artplatform.ui.utils.watermark.bean.VideoInfo;
import com.aldetia.artplatform.ui.utils.watermark.mediacodec.VideoClipper;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements DownloadListener so that the OkHttp callbacks in downloadFile can report progress,
 * failure and success through the three listener methods below.
 */
public class PerformanceShareActivity extends BaseActivity implements DownloadListener{
    private RelativeLayout perform_order_layout;
    private RelativeLayout perform_result_layout;
    private RelativeLayout perform_video_layout;
    private TextView perform_enroll_button;
    private TextView perform_exam_button;
    private PlayerView videoView;
    private SimpleExoPlayer videoPlayer;
    /**
     * Stays null until the server reply reaches initVideo, so the share button and onResume both
     * check it before using it.
     */
    private String videoUrl;
    /**
     * Holds the dialog most recently built by createProgressDialog, and the handler dismisses
     * whichever dialog it holds; mDialog is assigned the same instance.
     */
    Dialog loadingDialog;

    private Dialog mDialog;
    /**
     * Created during field initialisation on the main thread, so it is bound to the main Looper
     * and runs dialog and toast work on the UI thread. Codes: 1 means the export finished, 2 means
     * the download or export failed, 3 means the download finished.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadingDialog.dismiss();

                    break;
                case 2:
                    // Resets the byte counter so that a later download attempt starts counting
                    // from zero.
                    downloadedSize = 0;
                    loadingDialog.dismiss();
                    Tools.showToast(PerformanceShareActivity.this, "导出失败");
                    break;
                case 3:
                    loadingDialog.dismiss();
                    // Rebuilds the path downloadFile wrote to, SAVEPATH plus the URL's last
                    // segment; for example, ".../v/abc.mp4" gives SAVEPATH + "/abc.mp4". The
                    // download dialog is dismissed first because addWatermark creates a new dialog
                    // and overwrites loadingDialog.
                    addWatermark(URLUtils.SAVEPATH + "/" + videoUrl.substring(videoUrl.lastIndexOf("/") + 1));

                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perform_share);
        Tools.getPersistentObject();
        getIntent();
        TextView share_name_text = findViewById(R.id.share_name_text);
        share_name_text.setText(""+MyApplication.getInstance().getMyExam().getPaperName());
        TextView share_content_text = findViewById(R.id.share_content_text);
        share_content_text.setText(MyApplication.getInstance().getMyExam().getSubjectName()+" - "+MyApplication.getInstance().getMyExam().getLevelName());
        videoView = findViewById(R.id.videoView);
        // The request is asynchronous, so videoUrl is still null when onCreate returns.
        getAnswerVideo();
        TextView share_button = findViewById(R.id.share_button);
        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the server reply arrives there is no URL, so only a toast is shown.
                if(videoUrl != null){
                    downloadFile(videoUrl);
                }else{
                    Tools.showToast(PerformanceShareActivity.this,"当前无视频");
                }
            }
        });

    }

    private void getAnswerVideo() {
        // One timestamp feeds the AES key, the timestamp header and the signature, so all three
        // stay consistent for this request.
        long t = System.currentTimeMillis();
        String timestamp = ""+ t;
        String secretKey = EncryptUtils.md5(Tools.getLoginUser(this).getToken()+timestamp);
        // An MD5 hex digest has 32 characters, and the first 16 form the key. The converter
        // factory is built with the same key, so the reply is parsed with the key tied to this
        // timestamp.
        final String aesKey = secretKey.substring(0,16);//加密密钥
        Retrofit MZ = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))
                .build();
        PostRequest_Interface MZservice = MZ.create(PostRequest_Interface.class);
        // Both ids are serialised to JSON, then encrypted by JsonToAesParams into the request
        // body.
        Map<String, Object> params = new HashMap<>();
        params.put("uid",Tools.getLoginUser(this).getId());
        params.put("userSignId",MyApplication.getInstance().getMyExam().getId());
        Gson gson = new Gson();
        String jsonstr = gson.toJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                Tools.JsonToAesParams(jsonstr, aesKey));
        System.out.println("--------------body is "+body.toString());
        // The token, app name, key id, environment, app version, timestamp and signature are
        // passed as separate arguments next to the encrypted body.
        Call<AnswerVideoResult> orderListCall = MZservice.answerVideo(Tools.getLoginUser(this).getToken(),
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(this),
                timestamp,
                Tools.getSignature(this,timestamp),
                body);

        orderListCall.enqueue(new retrofit2.Callback<AnswerVideoResult>() {
            @Override
            public void onResponse(Call<AnswerVideoResult> call, Response<AnswerVideoResult> response) {
                // An empty body ends silently and onFailure does nothing, so in both cases
                // videoUrl stays null and sharing shows the no-video toast.
                if(response.body() == null)return;
                System.out.println("----------------------"+response.body().getData().getVideoUrl());
                initVideo(response.body().getData().getVideoUrl());
            }

            @Override
            public void onFailure(Call<AnswerVideoResult> call, Throwable t) {

            }
        });
    }
    /**
     * Builds MediaStore-style columns for a file: title and display name come from the file name,
     * the MIME type is fixed to video/3gp, paramLong fills all three date columns, and the path
     * and size are read from the file.
     */
    public static ContentValues getVideoContentValues(Context paramContext, File paramFile, long paramLong) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("title", paramFile.getName());
        localContentValues.put("_display_name", paramFile.getName());
        localContentValues.put("mime_type", "video/3gp");
        localContentValues.put("datetaken", Long.valueOf(paramLong));
        localContentValues.put("date_modified", Long.valueOf(paramLong));
        localContentValues.put("date_added", Long.valueOf(paramLong));
        localContentValues.put("_data", paramFile.getAbsolutePath());
        localContentValues.put("_size", Long.valueOf(paramFile.length()));
        return localContentValues;
    }
    /**
     * Makes a new player on each call and relies on stopVideo having released the previous one.
     * The video is prepared but left paused, so playback starts from the controller.
     */
    public void initVideo(String videoUrl){
        this.videoUrl = videoUrl;
        videoPlayer = ExoPlayerFactory.newSimpleInstance(this);
        videoView.setPlayer(videoPlayer);
        videoView.setUseController(true);

        // DefaultDataSourceFactory reads both network and local URIs, using a user agent built
        // from the app name.
        DataSource.Factory factory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, Tools.getAppName(this)));
        ProgressiveMediaSource.Factory factory1 = new ProgressiveMediaSource.Factory(factory);
        MediaSource videoSource = factory1.createMediaSource(Uri.parse(videoUrl));
        videoPlayer.prepare(videoSource);
        videoPlayer.setPlayWhenReady(false);
        videoPlayer.setRepeatMode(SimpleExoPlayer.REPEAT_MODE_OFF);//设置重复模式

    }

    /**
     * Releases the player and sets it to null, so a repeated call does nothing and onResume can
     * build a fresh player.
     */
    public void stopVideo(){
        if (videoPlayer != null) {
            System.out.println("---------------mission video stop");
            boolean playWhenReady = videoPlayer.isPlaying();
            if(playWhenReady)videoPlayer.setPlayWhenReady(false);
            videoPlayer.seekTo(0L);
            videoPlayer.release();
            videoPlayer = null;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The token expiry check runs before super.onResume.
        Tools.checkTokenExpiry(this);
        super.onResume();
            // On the first resume the network reply is usually still pending, so the callback
            // builds the player instead. Later resumes rebuild the player that onPause released.
            if (videoUrl != null) {
                initVideo(videoUrl);
            }
    }

    @Override
    protected void onPause() {
        super.onPause();
            stopVideo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static views makes late progress callbacks return at their null checks, and
        // stops the static fields from keeping views alive after the activity is gone.
        progressBar = null;
        progressBar_text = null;
        progress_file_size = null;
    }
    /**
     * onPause also calls stopVideo, and its null check makes the second call harmless.
     */
    public void backBtnClicked(View view) {
        finish();
        stopVideo();
    }
    // 下载模块
    private int downloadedSize = 0;
    /**
     * Shows the progress dialog, then starts a thread with its own Looper and queues the OkHttp
     * call. Every callback path calls looper.quit, which lets Looper.loop return so the thread can
     * end.
     */
    public void downloadFile(final String url){
        mDialog = createProgressDialog(this,"正在下载视频");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // prepare must come before loop, and loop blocks this thread until quit is called.
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        //下载失败
                        System.out.println("----------------------onFailure is ");
                        onDownloadFailed();
                        looper.quit();
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;
                        String savePath = URLUtils.SAVEPATH;
                        System.out.println("----------------------savePath is "+savePath);
                        try {
                            // A non-2xx status is thrown into the catch below, so it is reported
                            // through onDownloadFailed like any other error.
                            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                            is = response.body().byteStream();
                            // contentLength is -1 when the length is unknown; progress updates are
                            // then skipped, but the file is still written.
                            long total = response.body().contentLength();
                            // The file is named after the last URL path segment. With no slash,
                            // lastIndexOf gives -1, so the whole URL becomes the name.
                            File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                downloadedSize = downloadedSize + len;
                                sum += len;
                                if (total > 0) {
                                    // Float arithmetic avoids integer division. For example,
                                    // 512000 of 2048000 bytes gives 0.25 × 100 = 25.
                                    int progress = (int) (sum * 1.0f / total * 100);
                                    onDownloading(progress);
                                }
                            }
                            fos.flush();
                            // Called only after the full stream is written and flushed, and it
                            // posts code 3 to the handler.
                            onDownloadSuccess();
                        } catch (Exception e) {
                            onDownloadFailed();
                            System.out.println("----------------------Exception is "+e);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {

                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {

                                }
                            }
                            // Quitting in finally ends the thread's loop on both success and
                            // failure.
                            looper.quit();
                        }
                    }
                });
                Looper.loop();
            }
        }).start();
    }
    private void addWatermark(String videoPath) {
        // Replaces mDialog and loadingDialog with a new export dialog, so the handler's next
        // dismissal closes this one.
        mDialog = createProgressDialog(this,"正在导出，可能需要几分钟，请勿将app推到后台或关闭");
        // 初始化视频裁剪类
        VideoClipper clipper = new VideoClipper();
        // 设置原视频路径
        clipper.setInputVideoPath(videoPath);
        VideoInfo.Watermark watermark = new VideoInfo.Watermark();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.watermark1);
        watermark.setBitmapWatermark(bitmap);
        watermark.setPosition(50, 50, 0, 0);
        clipper.setWatermark(watermark);
        // 设置裁剪后的输出路径
        clipper.setOutputVideoPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/"+videoPath.substring(videoPath.lastIndexOf("/") + 1));

        // 异步进行视频裁剪，可以获取到裁剪进度和成功状态
        clipper.setOnVideoCutFinishListener(new VideoClipper.OnVideoCutFinishListener() {
            @Override
            public void onProgress(final long currentProgress, final long duration) {
                // A currentProgress of -1 is treated as complete by using duration, which gives
                // 100%. For example, 3000 of 12000 gives 25.
                long progress = currentProgress > -1 ? currentProgress : duration;
                final float pro = progress * 1.0f / duration * 100;
                PerformanceShareActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar == null) return;
                        progressBar.setProgress((int)pro);
                        progressBar_text.setText((int)pro+"%");
                    }
                });
            }

            @Override
            public void onFinish() {
                PerformanceShareActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 1 only dismisses the dialog, and the completion toast is shown
                        // here.
                        android.os.Message msg = new android.os.Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                        Toast.makeText(PerformanceShareActivity.this, "导出完成", Toast.LENGTH_LONG).show();
                    }
                });
            }

        });
        // 异步裁剪整段视频（单位毫秒），输出到指定路径
        try {
            // The clip runs from 0 to the file's duration value times 1000, so the whole video is
            // processed.
            long endTime = VideoUitls.getDuration(videoPath) * 1000L;
            clipper.clipVideo(0L, endTime);
        } catch (IOException e) {
            // A failure to read the duration dismisses the export dialog and shows the failure
            // toast through code 2.
            handler.sendEmptyMessage(2);

        }
    }


    /**
     * These static fields are shared by all instances and always point at the views of the dialog
     * built most recently.
     */
    public static ProgressBar progressBar;
    public static  TextView progressBar_text;
    public static  TextView progress_file_size;
    /**
     * Inflates the progress layout, resets the bar to 0 of 100 and the text to "0%", and hides the
     * close button. It then shows a non-cancelable, centred, wrap-content dialog and stores it in
     * loadingDialog.
     */
    public Dialog createProgressDialog(Context context, String title){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_progress, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_loading_view);
        progressBar= v.findViewById(R.id.progressBar1);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar_text= v.findViewById(R.id.progressBar_text);
        progressBar_text.setText("0%");
        progress_file_size = v.findViewById(R.id.progress_file_size);
        TextView alert_Title_text = v.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText(title);
        loadingDialog = new Dialog(context,R.style.MyDialogStyle);
        loadingDialog.setCancelable(false);// false不能手动取消
        loadingDialog.setCanceledOnTouchOutside(false);
        // Only the inner LinearLayout of the inflated view becomes the dialog's content.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        //隐藏关闭下载按钮
        RelativeLayout btn_progress_close = v.findViewById(R.id.progress_close_image);
        btn_progress_close.setVisibility(View.GONE);

        Window dialogWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        loadingDialog.show();
        return loadingDialog;
    }

    @Override
    public void onDownloading(int progress) {
        PerformanceShareActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar == null) return;
                progressBar.setProgress(progress);
                progressBar_text.setText(progress+"%");
            }
        });


    }

    @Override
    public void onDownloadFailed() {
        android.os.Message msg = new android.os.Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    @Override
    public void onDownloadSuccess() {
        android.os.Message msg = new android.os.Message();
        msg.what=3;
        handler.sendMessage(msg);
    }
}
