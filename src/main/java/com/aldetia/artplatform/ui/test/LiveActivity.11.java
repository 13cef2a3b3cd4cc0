package com.aldetia.artplatform.ui.test;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.utils.MyActivityManager;
import com.aldetia.artplatform.ui.utils.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.wuzy.photoviewex.PhotoView;
import com.wuzy.photoviewex.PhotoViewAttacher;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;

//直播考试
public class LiveActivity<Int> extends RtcBaseActivity implements Thread.UncaughtExceptionHandler, MediaDataAudioObserver, MediaDataVideoObserver,  LiveFinishCallback{
    AlertDialog recordPointSecondDialog;
    /**
     * This is true from a confirmed start until a confirmed stop.
     */
    private boolean pointIsStart = false;
    //记录码点开始时间
    private long pointStartTime = 0;
    //记录码点结束时间
    private long pointEndTime = 0;
    AlertDialog stopRecordPointDialog;
    AlertDialog stopRecordPointSecondDialog;
    ImageView img_ro_btn;
    ProgressBar loading;
    PhotoView zoom_dialog_image;//图片预览
    private Dialog liveFinishDialog;
    /**
     * This holds a percentage from 0 to 100, kept up to date by BatteryReceiver.
     */
    float battery = 0;
    private Exam liveExam;
    /**
     * This is 1 while charging or full, and 0 otherwise.
     */
    private int battery_charging;


    /**
     * This is the second confirmation before recording restarts. On confirm, the start time is
     * stamped, the end time is reset to 0, the server is told to begin, and then the status and
     * the timer follow.
     */
    public void recordPointSecondDialog() {
        // Any earlier instance is dismissed and dropped first, so only one copy is on screen and
        // the click handlers refer to the current dialog.
        if(recordPointSecondDialog!=null){
            recordPointSecondDialog.dismiss();
            recordPointSecondDialog=null;
        }
        View views = LayoutInflater.from(LiveActivity.this).inflate(R.layout.two_btn_dialog_layout, null, false);
        recordPointSecondDialog = new AlertDialog.Builder(LiveActivity.this).setView(views).create();
        recordPointSecondDialog.setCancelable(true);
        ImageView dialog_image = views.findViewById(R.id.dialog_image);
        // The image is hidden, so the themed drawable set below is never shown.
        dialog_image.setVisibility(View.GONE);
        dialog_image.setImageDrawable(Tools.getThemeDrawable(this,R.attr.finishDialogImage));//弹框的图片显示
        TextView alert_Title_text = (TextView) views.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText("请再次确认是否重新录制");
        TextView btn_cancel_high_opion = (TextView) views.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("取消");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPointSecondDialog.dismiss();
            }
        });
        TextView btn_agree_high_opion = (TextView) views.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("确认");
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPointSecondDialog.dismiss();
                pointIsStart = true;
                pointStartTime = System.currentTimeMillis();
                pointEndTime = 0;
                WebSocketService.sendMessage(WebSocketService.BEGIN_YM_RECORD,"",null,-1);
                updateStatus("video_dot_start");
                setRecordPointTimerTask();
            }
        });
        recordPointSecondDialog.show();
        WindowManager windowManager;
        windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // The width is divided before it is multiplied, so integer truncation happens first. A
        // 1080 px display gives 1080 / 7 = 154, then 154 * 6 = 924, one pixel less than 1080 * 6 /
        // 7.
        recordPointSecondDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    /**
     * This is the first step of a two-step stop. Confirming opens stopRecordPointSecondDialog
     * rather than stopping at once.
     */
    public void stopRecordPointDialog() {
        if(stopRecordPointDialog!=null){
            stopRecordPointDialog.dismiss();
            stopRecordPointDialog=null;
        }
        View views = LayoutInflater.from(LiveActivity.this).inflate(R.layout.two_btn_dialog_layout, null, false);
        stopRecordPointDialog = new AlertDialog.Builder(LiveActivity.this).setView(views).create();
        stopRecordPointDialog.setCancelable(true);
        ImageView dialog_image = views.findViewById(R.id.dialog_image);
        dialog_image.setVisibility(View.GONE);
        dialog_image.setImageDrawable(Tools.getThemeDrawable(this,R.attr.finishDialogImage));//弹框的图片显示
        TextView alert_Title_text = (TextView) views.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText("请考生确认是否结束录制");
        TextView btn_cancel_high_opion = (TextView) views.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("取消");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecordPointDialog.dismiss();
            }
        });
        TextView btn_agree_high_opion = (TextView) views.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("结束录制");
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecordPointDialog.dismiss();
                stopRecordPointSecondDialog();
            }
        });
        stopRecordPointDialog.show();
        WindowManager windowManager;
        windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        stopRecordPointDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    /**
     * This is the final stop confirmation. It records the end time, tells the server recording has
     * finished, then updates the status and stops the timer.
     */
    public void stopRecordPointSecondDialog() {
        if(stopRecordPointSecondDialog!=null){
            stopRecordPointSecondDialog.dismiss();
            stopRecordPointSecondDialog=null;
        }
        View views = LayoutInflater.from(LiveActivity.this).inflate(R.layout.two_btn_dialog_layout, null, false);
        stopRecordPointSecondDialog = new AlertDialog.Builder(LiveActivity.this).setView(views).create();
        stopRecordPointSecondDialog.setCancelable(true);
         ImageView dialog_image = views.findViewById(R.id.dialog_image);
        dialog_image.setVisibility(View.GONE);
        dialog_image.setImageDrawable(Tools.getThemeDrawable(this,R.attr.finishDialogImage));//弹框的图片显示
        TextView alert_Title_text = (TextView) views.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText("请再次确认是否结束录制");
        TextView btn_cancel_high_opion = (TextView) views.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("取消");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecordPointSecondDialog.dismiss();
            }
        });
        TextView btn_agree_high_opion = (TextView) views.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("确认");
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecordPointSecondDialog.dismiss();
                pointIsStart = false;
                pointEndTime=System.currentTimeMillis();
                WebSocketService.sendMessage(WebSocketService.FINISH_YM_RECORD,"",null,-1);
                updateStatus("video_dot_end");
                stopRecordPointTimerTask();
            }
        });
        stopRecordPointSecondDialog.show();
        WindowManager windowManager;
        windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        stopRecordPointSecondDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /*
     * 展示不同背景的考试结束弹框
     * */
    public void liveFinishDialog() {
        // Any earlier finish dialog is closed first. Without a question model or a guide URL,
        // recording stops and the activity finishes at once. liveExam must be non-null here,
        // because it is dereferenced without a check.
        if(liveFinishDialog!=null){
            liveFinishDialog.dismiss();
            liveFinishDialog=null;
        }
        System.out.println("------------------liveExam.getQuestionListModel().getGuideUrl() is "+(liveExam.getQuestionListModel()!=null ? liveExam.getQuestionListModel().getGuideUrl() : null));
        if(liveExam.getQuestionListModel()!=null) {
            if(liveExam.getQuestionListModel().getGuideUrl()!=null) {
                // The guide URL is a comma-separated list, so "a,b" yields two entries. An empty
                // string still yields one empty entry, and trailing empty entries are dropped.
                String[] guideUrls=liveExam.getQuestionListModel().getGuideUrl().split(",");
                View view = new LiveFinishBGView().init(this, guideUrls,this);
                liveFinishDialog = new AlertDialog.Builder(this).setView(view).create();
                // The dialog is not cancelable, so it closes only through the buttons inside
                // LiveFinishBGView.
                liveFinishDialog.setCancelable(false);
                liveFinishDialog.show();
                WindowManager windowManager;
                windowManager = getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                liveFinishDialog.getWindow().setLayout(display.getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
            }else{
                stopVideoRecord();
                finish();
            }
        }else{
            stopVideoRecord();
            finish();
        }
    }

    /**
     * JavaScript calls into this bridge off the main thread, so UI work is posted with
     * runOnUiThread. The instanceof check guards the cast, because any Activity can be passed in.
     */
    public class WebAppBridge {
        private final Activity activity;

        public WebAppBridge(Activity activity) {
            this.activity = activity;
        }

        // 供JavaScript调用的方法
        @JavascriptInterface
        public void onImageClick(String imgUrl) {
            System.out.println("-----------------imgUrl is "+imgUrl);
            // 在主线程中执行UI操作
            activity.runOnUiThread(() -> {
                if (activity instanceof LiveActivity) {
                    // 调用图片点击处理方法
                    ((LiveActivity<?>) activity).clickTestImage(imgUrl);
                }
            });
        }
    }

    /**
     * The inflated views are kept in fields, so rotateImageBitmap and completeRotation always act
     * on the most recently opened preview.
     */
    private void clickTestImage(String finalImgUrl) {
        android.app.AlertDialog.Builder alterDiaglog = new android.app.AlertDialog.Builder(this,R.style.TransparentDialog);

        View views = LayoutInflater.from(this).inflate(R.layout.image_zoom_dialog_landscape, null, false);
        ImageView zoom_dialog_cancel = views.findViewById(R.id.zoom_dialog_cancel);
        img_ro_btn = views.findViewById(R.id.img_ro_btn);
        zoom_dialog_image = views.findViewById(R.id.zoom_dialog_image);
        loading = views.findViewById(R.id.img_loading);
        loading.setVisibility(View.VISIBLE);
        // This allows zoom up to 100 times, so small details in high-resolution images can be
        // inspected.
        zoom_dialog_image.setMaximumScale(100);
        // All three callbacks do nothing and return false.
        zoom_dialog_image.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {

                return false;
            }
        });
        System.out.println("---------finalImgUrl is "+finalImgUrl);
        // SIZE_ORIGINAL decodes at full resolution. RGB_565 uses 2 bytes per pixel with no alpha,
        // so a 4000 x 3000 image takes about 24 MB instead of about 48 MB.
        Glide.with(this)
                .load(finalImgUrl) // 图片链接
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loading.setVisibility(View.GONE);
                        Toast.makeText(LiveActivity.this,"图片加载失败",Toast.LENGTH_SHORT).show();
                        // Returning false from either callback lets Glide go on to set the result
                        // or error on the target itself. Only the spinner is handled here.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loading.setVisibility(View.GONE);

                        return false;
                    }
                })
                .into(zoom_dialog_image); // 显示图片的 ImageView
        alterDiaglog.setView(views);//为悬浮框添加自定义布局
        android.app.AlertDialog dialog = alterDiaglog.create();
        zoom_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The spinner is shown before rotation starts and is hidden again only when rotation
        // completes or fails.
        img_ro_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.VISIBLE);
                    }
                });
                rotateImageBitmap();
            }
        });

        dialog.show();
        // This first sizes the dialog to the current activity's display. The MATCH_PARENT layout
        // below then replaces that size.
        dialog.getWindow().setLayout(MyActivityManager.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getWidth(), MyActivityManager.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getHeight());
        // 显示对话框后隐藏状态栏
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is made non-focusable while the immersive flags are applied, and focus is
            // given back afterwards so the preview still receives input.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
            // 设置全屏沉浸式显示
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            // 窗口铺满屏幕
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // 恢复窗口可获得焦点
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

    }
    /**
     * This rotates the image 90 degrees counterclockwise on each press by baking the rotation into
     * a new bitmap, so an 800 x 600 bitmap becomes 600 x 800. The drawable is read on the UI
     * thread before the worker starts. Only BitmapDrawable can be rotated. Every exit path hides
     * the spinner and re-enables the button.
     */
    private void rotateImageBitmap() {
        Drawable drawable = zoom_dialog_image.getDrawable();
        if (drawable == null) {
            loading.setVisibility(View.GONE);
            img_ro_btn.setEnabled(true);
            return;
        }

        loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Bitmap originalBitmap = null;
                    if (drawable instanceof BitmapDrawable) {
                        originalBitmap = ((BitmapDrawable) drawable).getBitmap();
                    }

                    if (originalBitmap == null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loading.setVisibility(View.GONE);
                                img_ro_btn.setEnabled(true);
                                Toast.makeText(LiveActivity.this, "图片格式不支持旋转", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    // 计算旋转矩阵
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);

                    // 创建旋转后的Bitmap
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                            originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

                    // 在UI线程更新ImageView
                    runOnUiThread(new Runnable() {
                        public void run() {
                            zoom_dialog_image.setImageBitmap(rotatedBitmap);

                            // 短暂延迟后完成旋转，确保视图更新完成
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    completeRotation();
                                }
                            }, 50);
                        }
                    });

                } catch (final Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loading.setVisibility(View.GONE);
                            img_ro_btn.setEnabled(true);
                            Toast.makeText(LiveActivity.this, "旋转失败: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    // 完成旋转后的处理方法
    private void completeRotation() {
        // The view rotation is reset to 0 because the rotation already lives in the bitmap pixels.
        // The attacher is updated so zoom and pan use the new dimensions. The finally block clears
        // the spinner even if this fails.
        try {
            // 确保旋转状态正确
            zoom_dialog_image.setRotation(0f);

            // 如果使用PhotoViewAttacher，需要重置其状态
            PhotoViewAttacher attacher = zoom_dialog_image.getAttacher();
            if (attacher != null) {
                // 重新更新PhotoViewAttacher，确保缩放和移动正常
                attacher.update();

               Drawable newDrawable = zoom_dialog_image.getDrawable();
                if (newDrawable != null) {
                    // 获取当前视图尺寸和图片尺寸
                    int viewWidth = zoom_dialog_image.getWidth();
                    int viewHeight = zoom_dialog_image.getHeight();
                    int drawableWidth = newDrawable.getIntrinsicWidth();
                    int drawableHeight = newDrawable.getIntrinsicHeight();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loading.setVisibility(View.GONE);
            if (img_ro_btn != null) {
                img_ro_btn.setEnabled(true);
            }

        }
    }

    /**
     * Raw audio and video frames from the observer interfaces are received but ignored.
     */
    @Override
    public void onAudioMixingStateChanged(int state, int errorCode) {

    }

    @Override
    public void onMixedAudioFrame(byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength) {

    }

    @Override
    public void onPlaybackAudioFrame(byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength) {

    }

    @Override
    public void onPlaybackAudioFrameBeforeMixing(int uid, byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength) {

    }

    @Override
    public void onPreEncodeVideoFrame(byte[] data, int type, int width, int height, int format, int channel, int rotation, int mirror, int renderTimeMs, long presentationTimeMs) {

    }

    @Override
    public void onRenderVideoFrame(int uid, byte[] data, int type, int width, int height, int format, int channel, int rotation, int mirror, int tinyBufferUsed, long presentationTimeMs) {

    }

    /**
     * This receiver updates only the battery and battery_charging fields, and only for
     * battery-changed broadcasts.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 获取当前电量
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The float cast makes this a real percentage and not a truncated integer. Level
                // 45 on scale 100 gives 45.0, and level 7 on scale 9 gives about 77.78. A missing
                // level reads as 0 and a missing scale as 100.
                battery = level * 100 / (float) scale;
                // 检查充电状态
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A full battery counts as charging, so battery_charging stays 1 while the device
                // is plugged in at 100 percent.
                boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL);
                if (isCharging) {
                    battery_charging = 1;
                } else {
                    battery_charging = 0;
                }
            }
        }
    }
}
