package com.aldetia.artplatform.ui.test;

import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.Steps;
import com.aldetia.artplatform.ui.test.rtc.NetBroadcastReceiver;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Mp4Encoder.AVMediaMuxer;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for a live session. Its timers post numbered messages to doActionHandler: 1 = started,
 * with leftTime set; 2 = not started; 4/5 = record-point tick/stop; 6 = past exam end; 7 = login
 * window.
 */
public class LiveActivity<Int> extends RtcBaseActivity implements Thread.UncaughtExceptionHandler, MediaDataAudioObserver, MediaDataVideoObserver, LiveFinishCallback {

    private int logCheckIndex =0;

    /**
     * Milliseconds until the exam end time. It turns negative once the end has passed, and it is
     * written on the timer thread.
     */
    private long leftTime;


    private Timer mTimer;
    private Timer recordPointTimer;

    private Timer localRecordTimer;
    private Timer onlineTimer;
    private AVMediaMuxer mediaMuxer;
    private NetBroadcastReceiver receiver;

    private boolean isLandscape = false;

    String app_type = "";
    float battery = 0;
    int recordPointCount = 0;

    private boolean dialogIsShow;
    /**
     * Online-timer ticks since the last low-battery prompt. It is shared by all three battery
     * bands.
     */
    private int batteryShowCount = 0;
    private MediaPlayer mediaPlayer;
    /**
     * Set for the band whose prompt played last, so a band repeats its prompt only after a
     * different band has played.
     */
    private boolean per30 = false;
    private boolean per20 = false;
    private boolean per10 = false;
    private int verifyQRCount = 0;
    private AssetManager assetManager;
    private boolean isfront = false;
    private int  step;
    private ArrayList configList;
    private boolean isCanRetake = true;
    private String cameraBase64;
    private Bitmap cameraBitmap;
    private MySignUpListResult.Data.PaperName myExam;
    /**
     * Inclusive window, in epoch milliseconds, during which message 7 is posted every second.
     */
    long loginDisplayStartTime;
    long loginDisplayEndTime;



    private void setRecordPointTimerTask() {

        findViewById(R.id.point_button_image).setVisibility(View.VISIBLE);
        // Cancel any running counter first, so only one timer ever posts message 4.
        if (recordPointTimer != null) {
            recordPointTimer.cancel();
            recordPointTimer.purge();
            recordPointTimer = null;
        }

        recordPointCount = 0;
        recordPointTimer = new Timer();
        // arg1 counts seconds from 1, because the counter is incremented before sending and the
        // first run has no delay.
        recordPointTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 4;
                recordPointCount ++;
                msg.arg1 = recordPointCount;
                doActionHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    private void stopRecordPointTimerTask() {

        findViewById(R.id.point_button_image).setVisibility(View.GONE);

        // Message 5 is posted before the timer is cancelled, so the handler can still see a tick
        // queued ahead of it.
        Message msg = new Message();
        msg.what = 5;
        doActionHandler.sendMessage(msg);

        if (recordPointTimer != null) {
            recordPointTimer.cancel();
            recordPointTimer.purge();
            recordPointTimer = null;
        }

        recordPointCount = 0;

    }

    //每隔60秒发送一次广播
    private void setOnlineTimerTask() {

        if (this.onlineTimer != null) {
            this.onlineTimer.cancel();
            this.onlineTimer.purge();
            this.onlineTimer = null;
        }

        this.onlineTimer = new Timer();
        if (this.onlineTimer != null) {

            // The first run is immediate and later runs come every 60,000 ms. Each run checks the
            // battery before broadcasting the status.
            this.onlineTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    checkBatteryLow();
                    updateBoardcastStatus("broadcast");
                }
            }, 0, 1*60*1000);
        }
    }

    private void checkBatteryLow() {
        System.out.println("------------battery is "+battery);
        // Bands are 20 < battery <= 30, 10 < battery <= 20 and 1 < battery <= 10. Outside them
        // nothing plays and the counter is left unchanged.
        if (battery > 20 && battery <= 30) {
            // The prompt is offered only when the counter is 0. The counter climbs to 11 and then
            // wraps to 0, so with 60 s ticks a band is re-offered every 11 minutes.
            if (this.batteryShowCount <= 0) {
                // MediaPlayer is driven from the UI thread, not the timer thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mediaPlayer.isPlaying() && !per30) {
                            mediaPlayer.start();
                            per30 = true;
                            per20 = false;
                            per10 = false;
                        }
                    }
                });
            }
            this.batteryShowCount++;
            if (this.batteryShowCount > 10) {
                this.batteryShowCount = 0;
            }
        } else if (battery > 10 && battery <= 20) {
            if (this.batteryShowCount <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mediaPlayer.isPlaying() && !per20) {
                            mediaPlayer.start();
                            per30 = false;
                            per20 = true;
                            per10 = false;
                        }
                    }
                });
            }
            this.batteryShowCount++;
            if (this.batteryShowCount > 10) {
                this.batteryShowCount = 0;
            }
        } else if (battery > 1 && battery <= 10) {
            if (this.batteryShowCount <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mediaPlayer.isPlaying() && !per10) {
                            mediaPlayer.start();
                            per30 = false;
                            per20 = false;
                            per10 = true;
                        }
                    }
                });

            }
            this.batteryShowCount++;
            if (this.batteryShowCount > 10) {
                this.batteryShowCount = 0;
            }
        }
    }

    private void initMediaPlayer(){
        try {
            mediaPlayer = new MediaPlayer();
            assetManager = getAssets();
            try {
                // An asset descriptor points into the APK, so the start offset and length must be
                // passed along with the descriptor.
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd("low_battery_zh.mp3");

                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
                // This prepare is synchronous, so the player can start at once when a battery band
                // is reached.
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTimerTask() {

        // mTimer must already exist. Runs start after 100 ms and then repeat every 1000 ms.
        this.mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                logCheckIndex++;
                // Every 600 ticks, about 10 minutes, the log path is renewed.
                if (logCheckIndex%600 == 0) {
                    updateLogPath();
                }

                long currentMillis = System.currentTimeMillis();
                // Start and end times are millisecond counts kept as decimal strings.
                if(currentMillis >= Long.parseLong(UserDataCenter.getInstance().getExamData().getStartTime())){
                    long lastTimeMillis = Long.parseLong(UserDataCenter.getInstance().getExamData().getEndTime());
                    leftTime = lastTimeMillis-currentMillis;
                    Message msg = new Message();
                    msg.what = 1;
                    doActionHandler.sendMessage(msg);
                }else if(currentMillis < Long.parseLong(UserDataCenter.getInstance().getExamData().getStartTime())){
                    Message msg = new Message();
                    msg.what = 2;
                    doActionHandler.sendMessage(msg);
                }

                // The exam end date is a local "yyyy-MM-dd HH:mm:ss" string. Message 6 repeats
                // every second once that moment has passed.
                long examEndDateVal = DateTools.stringToLong(myExam.getExamEndDateVal(), "yyyy-MM-dd HH:mm:ss");
                if(currentMillis > examEndDateVal){
                    Message msg = new Message();
                    msg.what = 6;
                    doActionHandler.sendMessage(msg);
                }

                if (currentMillis >= loginDisplayStartTime && currentMillis <= loginDisplayEndTime){
                    //显示登陆
                    Message msg = new Message();
                    msg.what = 7;
                    doActionHandler.sendMessage(msg);
                }
            }
        }, 100, 1000);

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both key down and key up, so it cannot close the activity.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }else
            return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRecordAudioFrame(byte[] data, int audioFrameType, int samples, int bytesPerSample, int channels, int samplesPerSec, long renderTimeMs, int bufferLength) {
        if (mediaMuxer != null) {
            // Only bufferLength bytes are handed on, in an array of their own, so the muxer never
            // holds the caller's buffer.
            byte[] newData = new byte[bufferLength];
            System.arraycopy(data, 0, newData, 0, bufferLength);
            mediaMuxer.putAudioData(newData);
        }
    }

    @Override
    public void onCaptureVideoFrame(byte[] data, int frameType, int width, int height, int bufferLength, int yStride, int uStride, int vStride, int rotation, long renderTimeMs) {

        if (mediaMuxer != null) {
            // Only frames of the configured size reach the muxer, and portrait swaps width and
            // height. Any other size is dropped, so the encoder sees one size throughout.
            if (isLandscape) {
                if (width == UserDataCenter.getInstance().getExamData().getVideoWidth() && height == UserDataCenter.getInstance().getExamData().getVideoHeight()) {
                    mediaMuxer.putVideoData(data);
                }
            } else {
                if (height == UserDataCenter.getInstance().getExamData().getVideoWidth() && width == UserDataCenter.getInstance().getExamData().getVideoHeight()) {
                    mediaMuxer.putVideoData(data);
                }
            }
        }
    }

    @Override
    public void onSnapShot(Bitmap bitmap, Boolean isFaceDetect) {
        if (isLandscape) {
            System.out.println("-------------------------onSnapShot "+bitmap.getWidth()+ " - "+bitmap.getHeight());
            // In landscape, a snapshot taller than it is wide is turned -90 degrees before the
            // watermark is added.
            if (bitmap.getWidth() < bitmap.getHeight()) {
                Matrix m = new Matrix();
                m.postRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        }
        Bitmap newBitmap = addWatermark(bitmap);
        String base64 = EncryptUtils.bitmapToBase64(newBitmap);
        if(isFaceDetect){
            faceDetect(base64,false,"");
        }else {
            objDetect(base64);
        }
    }


    public Bitmap addWatermark(Bitmap src) {
        // The copy is mutable, which Canvas requires, and keeps the source untouched.
        Bitmap watermarkBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(watermarkBitmap);
        Paint paint = new Paint();
        // The timestamp uses the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String time = dateFormat.format(new Date());

        paint.setTextSize(17);

        // The sample is taken at the text origin (12, 20), so the bitmap must be at least 13 x 21
        // pixels. For example, RGB (200, 180, 40) averages 140, so the text is drawn black.
        int pixel = src.getPixel(12,20);
        int avg = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
        if (avg < 128) {
            //偏黑
            paint.setColor(Color.parseColor("#FFFFFF"));
        } else {
            //偏白
            paint.setColor(Color.parseColor("#000000"));
        }
        canvas.drawText(time, 12, 20, paint);
        return watermarkBitmap;
    }

    @Override
    public void onPersonSnapShot(Bitmap bitmap, Boolean isFaceDetect) {
        // Views are touched here, so the work runs on the UI thread whatever thread delivered the
        // snapshot.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The base64 upload is mirrored, while cameraBitmap keeps the unmirrored frame.
                Bitmap bmp = convertBitmap(bitmap);
                cameraBitmap = bitmap;
                cameraBase64 = EncryptUtils.bitmapToBase64(bmp);
                // Nothing happens unless isfront is set.
                if(isfront){
                    if(((Steps) configList.get(step)).getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
                        verifyQRCount++;
                        findViewById(R.id.person_snapshot_image).setVisibility(View.GONE);
                        System.out.println("拍了一张");
                        // Writing the file happens off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    saveMyBitmap(cameraBitmap, "camera","jpg",LiveActivity.this);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                    }else {
                        findViewById(R.id.person_shade_image).setVisibility(View.GONE);
                        ImageView cameraImg = findViewById(R.id.person_snapshot_image);
                        cameraImg.setImageBitmap(bitmap);
                        cameraImg.setVisibility(View.GONE);
                        findViewById(R.id.camera_one_button_layout).setVisibility(View.INVISIBLE);
                        findViewById(R.id.camera_two_button_layout).setVisibility(View.VISIBLE);
                        TextView shotButton = findViewById(R.id.shot_button);
                        shotButton.setText(R.string.retake);
                        findViewById(R.id.camera_submit_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.camera_skip_layout).setVisibility(View.INVISIBLE);
                    }

                }
            }
        });
    }

    private Bitmap convertBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap convertBmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas();
        //进行图片翻转
        Matrix matrix = new Matrix();
        // Scaling x by -1 mirrors the image left to right. The result has the same width and
        // height as the input.
        matrix.postScale(-1,1);//镜像水平翻转
        convertBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        Rect src = new Rect(0,0,width,height);
        Rect dst = new Rect(0,0,width,height);
        cv.drawBitmap(convertBmp, src, dst, null);

        return convertBmp;
    }

    public void resetOneCamera(View view) {

        // On a QR step the capture layout is always restored. On other steps it is restored only
        // while isCanRetake holds.
        if(((Steps) configList.get(step)).getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
            findViewById(R.id.person_shade_image).clearAnimation();
            findViewById(R.id.person_snapshot_image).setVisibility(View.GONE);
            findViewById(R.id.verify_success_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.verify_fail_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.camera_skip_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.camera_one_button_layout).setVisibility(View.VISIBLE);
            ImageView imageView = findViewById(R.id.camera_icon);
            RelativeLayout relativeLayout = findViewById(R.id.camera_shot_text);
            TextView textView = findViewById(R.id.tack_photo_text);
            textView.setText(R.string.menu_take_qrcode);
            findViewById(R.id.person_snapshot_timer_text).setVisibility(View.INVISIBLE);
            findViewById(R.id.camera_two_button_layout).setVisibility(View.INVISIBLE);
        }else {
            if(isCanRetake){
                findViewById(R.id.person_shade_image).setVisibility(View.VISIBLE);
                findViewById(R.id.verify_success_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.verify_fail_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.person_snapshot_image).setVisibility(View.GONE);
                findViewById(R.id.camera_one_button_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.camera_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.camera_shot_text).setVisibility(View.VISIBLE);
                findViewById(R.id.person_snapshot_timer_text).setVisibility(View.INVISIBLE);
                findViewById(R.id.camera_two_button_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.camera_submit_layout).setBackground(getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));
                findViewById(R.id.re_layout).setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
            }
        }
    }

    // 将状态码转发给 handler，未知状态按 2 处理
    public void changeStatus(int status) {

        Message msg = new Message();

        switch (status) {
            case 1:
                msg.what = 1;
                handler.sendMessage(msg);
                break;
            case 2:
                msg.what = 2;
                handler.sendMessage(msg);
                break;
            case 3:
                msg.what = 3;
                handler.sendMessage(msg);
                break;
            default:
                msg.what = 2;
                handler.sendMessage(msg);
                break;
        }
    }

    // 判断网络
    void initNetworkInfoLis(){

        // API 21 and above use a network callback, and older versions fall back to the
        // connectivity broadcast. Callbacks post to handler: 0 when a network appears, 7 when one
        // is lost.
        if(Build.VERSION.SDK_INT >= 21){
            ConnectivityManager cmb = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.build();
            cmb.requestNetwork(request, new ConnectivityManager.NetworkCallback(){
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    System.out.println("有网络连接");
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    System.out.println("没有网络连接");
                    handler.sendEmptyMessage(7);
                }
            });

        }else {
            connectedReceiver();
        }
    }

    public void connectedReceiver(){
        try{
            this.receiver = new NetBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(this.receiver, intentFilter);
            this.dialogIsShow = false;
            // Every connectivity change posts 7, whatever state is reported.
            this.receiver.setNetConnectedListener(new NetBroadcastReceiver.NetConnectedListener() {
                @Override
                public void netContent(boolean isConected) {
                    handler.sendEmptyMessage(7);
                }
            });
        } catch (Exception ignored) {

        }
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Only for "yangmei" is the local recording timer stopped and an active video recording
        // closed before the process ends.
        if (this.app_type.equalsIgnoreCase("yangmei")) {
            if (this.localRecordTimer != null) {
                this.localRecordTimer.cancel();
                this.localRecordTimer.purge();
                this.localRecordTimer = null;
            }

            if ((this.mediaMuxer != null) && this.mediaMuxer.isRecording) {
                stopVideoRecord();
            }
        }

        try{
            // A 3 s pause gives the work started above time to run before the process is killed.
            Thread.sleep( 3 * 1000 );
        }catch (InterruptedException t1){
            t1.printStackTrace();
        }

        // The process is killed outright, and exit(1) is reached only if the kill has not ended it
        // yet.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    public void helpBtnClick(View view) {
        helpDialog();
    }
}
