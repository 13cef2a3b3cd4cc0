/*
 * Records an MP4 with the legacy Camera API and MediaRecorder and hands its file Uri back as the
 * activity result. onStart wires the SurfaceView once: surface creation opens the camera and
 * starts the preview, resizing fits the view, and destruction stops recording and releases the
 * camera. The first tap of the record button starts recording; later taps open a confirmation
 * dialog whose finish action stops the recorder and calls stopAll. The camera, recorder, isRecord
 * and outputPath fields are shared by these callbacks. The system back key is swallowed, so
 * leaving goes through backBtnClicked or the dialog.
 */
package com.aldetia.artplatform.ui.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class MainRecordActivity extends AppCompatActivity {
    private Button recordButton,opbtn, clobtn;
    private MediaRecorder videoRecorder;
    private Camera camera;
    private String myVideofilepath = "sdcard/myvideo.mp4";
    /**
     * True from the tap that starts recording until finish, pause or an aborted start. It decides
     * whether the button and back action stop at once or ask for confirmation first.
     */
    private boolean isRecord = false;
    /**
     * Read from the Intent in onCreate and compared with equalsIgnoreCase against "1" and "2". Any
     * value other than "1" opens camera 0.
     */
    private String cameraType;// 对应摄像头1前置 2后置
    /**
     * Replaced with the live holder on surface creation and change, and set to null on
     * destruction. benginRecording takes the recorder's preview Surface from it.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private boolean isHorizontal;
    int CAMERA_WIDHT = 0,CAMERA_HEIGHT = 0;
    /**
     * The confirmation dialog currently built by showFinishDialog. Its button listeners dismiss it
     * through this field.
     */
    AlertDialog dialog;
    private long startTime;
    /**
     * Path of the file being recorded. It is empty until a recording starts and reset to empty
     * when stopping fails; stopAll returns it as the result Uri.
     */
    private String outputPath = "";
    // User result code
    public static final int FLAG_SUCCESS = 1;
    // Exists
    public static final int FLAG_EXISTS = FLAG_SUCCESS + 1;
    // operation fails
    public static final int FLAG_FAILED = FLAG_EXISTS + 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取摄像头类型  后置摄像头发过来是2
        Intent intent = getIntent();
        // isHorizontal is set before the layout is chosen. It also controls the orientation hint
        // and the display rotation later.
        isHorizontal = false;
        if(isHorizontal){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_record_horizontal);
        }else{
            setContentView(R.layout.activity_main_record);
        }
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Read once here; openCamera and benginRecording both branch on it.
        cameraType = intent.getStringExtra("cameraType");
    }

    /**
     * Called from onStart only while surfaceView is still null. It looks up the views and
     * registers the surface and button callbacks, so the camera opens only once the surface
     * exists.
     */
    public void initRecord() {
        recordButton = (Button) findViewById(R.id.record_button);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        surfaceHolder = surfaceView.getHolder();

        surfaceHolder
                .addCallback(new SurfaceHolder.Callback() {


                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        System.out.println("--------------surfaceDestroyed ");
                        // The recorder is stopped before the camera is released, because
                        // stopRecording calls camera.lock on the camera it still holds.
                        surfaceHolder = null;
                        stopRecording();
                        releaseCamera();
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        System.out.println("--------------surfaceCreated ");
                        // The preview needs a live surface, so the camera is opened only here,
                        // once one exists.
                        surfaceHolder = holder;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openCamera();
                            }
                        });
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format,
                                               int width, int height) {
                        System.out.println("--------------surfaceChanged " + "width is " + width + " height is " + height);
                        // With the USB camera flag, the view itself is resized to a centered 16:9
                        // box of the reported width. Otherwise the surface buffer is pinned to the
                        // reported size.
                        if (URLUtils.NEED_USB_CAMAERA) {
                            DisplayMetrics displayMetrics = Tools.getDisplayMetrics(MainRecordActivity.this);

                            System.out.println("--------------displayMetrics width is " + displayMetrics.widthPixels + " height is " + displayMetrics.heightPixels);

                            int newWidth = width;
                            // The height keeps a 1920:1080 ratio to the width. For example, width
                            // 960 gives 540; both values are already in pixels.
                            int newHeight =  (int) (width * 1.0f / 1920 * 1080);

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            surfaceView.setLayoutParams(layoutParams);
                        } else {
                            surfaceHolder.setFixedSize(width, height);
                        }

                        surfaceHolder = holder;
                    }

                });
        recordButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap while recording asks for confirmation instead of stopping at once;
                // otherwise recording starts.
                if(isRecord){   //正在录制
                    showFinishDialog();

                }else{
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
                    startTime = System.currentTimeMillis();
                    isRecord = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button shrinks to a 30dp red block while recording. The finish
                            // dialog, onPause and abortRecording restore the 70dp record shape.
                            recordButton.setBackgroundResource(R.drawable.red_block);
                            ViewGroup.LayoutParams layoutParams = recordButton.getLayoutParams();
                            layoutParams.height = Tools.dip2px(MainRecordActivity.this, 30);
                            layoutParams.width = Tools.dip2px(MainRecordActivity.this, 30);
                            recordButton.setLayoutParams(layoutParams);

                            // isRecord is already true here, so if benginRecording aborts,
                            // abortRecording sets the flag back to false.
                            benginRecording();
                        }
                    });


                }

            }
        });
    }

    /**
     * Builds a new dialog on each call and stores it in dialog. "Continue" only dismisses it,
     * while "finish" resets the button, stops the recorder and returns the result through stopAll.
     */
    public void showFinishDialog() {

        View dilView = LayoutInflater.from(this).inflate(R.layout.high_opinion_dialog_layout, null, false);
        dialog = new AlertDialog.Builder(this)
                .setView(dilView)
                .create();
        TextView titleTV = (TextView) dilView.findViewById(R.id.alert_Title_text);
        TextView contentTV = (TextView) dilView.findViewById(R.id.alert_content_text);
        titleTV.setText( "提示");
        contentTV.setText("当前视频持续录制中，是否结束录制");

        TextView cancelBtn = (TextView) dilView.findViewById(R.id.btn_cancel_high_opion);
        cancelBtn.setText("继续录制");
        TextView finishBtn = (TextView) dilView.findViewById(R.id.btn_agree_high_opion);
        finishBtn.setText("结束录制");
        finishBtn.setBackground(Tools.getThemeDrawable(MainRecordActivity.this, R.attr.missionListFinishButton));
        finishBtn.setTextColor(Tools.getThemeColor(MainRecordActivity.this, R.attr.missionListFinishTextColor));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isRecord = false;
                recordButton.setBackgroundResource(R.drawable.record_shape);
                ViewGroup.LayoutParams layoutParams = recordButton.getLayoutParams();
                layoutParams.height = Tools.dip2px(MainRecordActivity.this, 70);
                layoutParams.width = Tools.dip2px(MainRecordActivity.this, 70);
                recordButton.setLayoutParams(layoutParams);
                // stopRecording nulls the recorder first, so stopAll's own recorder block is
                // skipped and stopAll only sets the result and finishes.
                stopRecording();
                stopAll();
            }
        });

        dialog.show();
        // The width is three quarters of the display using integer division, e.g. 1080 px gives
        // 1080 / 4 * 3 = 810 px. The height wraps the content.
        dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, and the null check keeps the callbacks
        // from being registered twice.
        if (surfaceView == null) {
            initRecord();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // With the USB camera flag, Bluetooth SCO audio is switched off when the screen is paused.
        if (URLUtils.NEED_USB_CAMAERA) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }

        // While recording, the recorder is stopped and the button reset, but the camera is not
        // released in this branch. When not recording, the camera is released here.
        if(isRecord) {
            isRecord = false;
            recordButton.setBackgroundResource(R.drawable.record_shape);
            ViewGroup.LayoutParams layoutParams = recordButton.getLayoutParams();
            layoutParams.height = Tools.dip2px(MainRecordActivity.this, 70);
            layoutParams.width = Tools.dip2px(MainRecordActivity.this, 70);
            recordButton.setLayoutParams(layoutParams);
            stopRecording();
        } else {
            stopRecording();
            releaseCamera();
        }
    }

    /**
     * 结束录制
     */
    protected void stopRecording() {
        Log.i("videoRecorder","stopRecording...");
        // Does nothing when no recorder exists, which lets surfaceDestroyed, onPause and the
        // finish dialog each call it without checking first.
        if (videoRecorder != null) {
            // 停止录制
            try {
                // A failed stop leaves no usable file, so it is removed and no path is returned.
                try {
                    videoRecorder.stop();
                } catch (RuntimeException e) {
                    new File(outputPath).delete();
                    outputPath = "";
                }
                // 重置录像机
                videoRecorder.reset();
                // 释放
                videoRecorder.release();
                // A released recorder cannot be reused, so the field is cleared. camera.lock then
                // takes back the camera that was unlocked for the recorder, and any exception in
                // these steps is swallowed by the outer catch.
                videoRecorder = null;
                // 重新锁定摄像头
                camera.lock();

            } catch (Exception e) {
            }

        }
    }

    /**
     * Releases a recorder that was not started, relocks the camera and resets the button.
     */
    private void abortRecording() {
        // Expects a non-null recorder and camera, which holds on each call from benginRecording
        // because both exist by that point.
        videoRecorder.reset();
        videoRecorder.release();
        videoRecorder = null;
        camera.lock();
        isRecord = false;
        recordButton.setBackgroundResource(R.drawable.record_shape);
        ViewGroup.LayoutParams layoutParams = recordButton.getLayoutParams();
        layoutParams.height = Tools.dip2px(MainRecordActivity.this, 70);
        layoutParams.width = Tools.dip2px(MainRecordActivity.this, 70);
        recordButton.setLayoutParams(layoutParams);
    }

    /**
     * Release camera
     */
    private void releaseCamera() {
        // The null check lets both surfaceDestroyed and onPause call this method.
        if (camera != null) {
            // Clear preview callback
            camera.setPreviewCallback(null);
            // Stop camera
            camera.stopPreview();
            // Release
            camera.release();
            // empty
            camera = null;
        }
    }

    /**
     * 开始录制
     */
    protected void benginRecording() {
        Log.i("videoRecorder","beginRecording");
        // 开启相机
        if (camera == null) {
            // If the surface callback has not opened a camera, it is opened here with the same
            // index choice as openCamera.
            if (cameraType
                    .equalsIgnoreCase("1")) {// 前置
                // For type "1", cameras ends as the highest index whose facing is
                // CAMERA_FACING_BACK, or 0 if there is none. It is used only with exactly two
                // cameras and the USB flag; without the flag index 1 is tried, falling back to 0
                // if that open throws.
                int cameraCount = Camera.getNumberOfCameras();
                int cameras = 0;
                for (int i = 0; i < cameraCount; i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameras = i;
                    }
                }
                if (cameraCount == 2) {
                    if (URLUtils.NEED_USB_CAMAERA) {
                        camera = Camera.open(cameras);
                    } else {
                        try {
                            camera = Camera.open(1);
                        } catch (Exception e) {
                            camera = Camera.open(0);
                        }
                    }
                } else {
                    camera = Camera.open(0);
                }

            } else {
                camera = Camera.open(0);
            }
        }
        List<Camera.Size> cameraVideoSizeList = camera.getParameters().getSupportedVideoSizes();
        // Null when the camera has no separate video output; the preview sizes then apply.
        if (cameraVideoSizeList == null) {
            cameraVideoSizeList = camera.getParameters().getSupportedPreviewSizes();
        }
        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can drive it.
        // stopRecording and abortRecording lock it again.
        camera.unlock();
        // 创建一个录像机
        videoRecorder = new MediaRecorder();
        videoRecorder.setCamera(camera);

        if (URLUtils.NEED_USB_CAMAERA) {
            // With the USB flag, audio comes from the voice-communication source; otherwise it
            // comes from the default source.
            videoRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        } else {
            videoRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }

        // 设置视频来源
        videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // 3 * 1024 * 1024 = 3,145,728 bits per second.
        videoRecorder.setVideoEncodingBitRate(3* 1024*1024);
        // The hint only tags the file's rotation. Portrait non-USB recordings get 270 for type "1"
        // and 90 otherwise, while the USB case and landscape get no hint.
        if(!isHorizontal){
            if(cameraType.equalsIgnoreCase("1")){
                if (!URLUtils.NEED_USB_CAMAERA) {
                    videoRecorder.setOrientationHint(270);
                }
            }else{
                if (!URLUtils.NEED_USB_CAMAERA) {
                    videoRecorder.setOrientationHint(90);
                }
            }
        }


        // MediaRecorder requires the sources to be set before the output format and the encoders
        // after it, which is why both encoder calls follow this line.
        videoRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // 选取支持的最大视频尺寸
        int setFixPictureWidth = 176;
        int setFixPictureHeight = 144;
        // Starting from 176x144, any listed size with a larger pixel area replaces the current
        // choice. The result is the largest-area size, or 176x144 when none is larger.
        for (Camera.Size curSize : cameraVideoSizeList) {
            System.out.println("curSize.width is " + curSize.width + "   curSize.height is " + curSize.height);
            if (curSize.width * curSize.height
                    > setFixPictureWidth * setFixPictureHeight) {
                setFixPictureWidth = curSize.width;
                setFixPictureHeight = curSize.height;
            }
        }
        System.out.println("------------------setFixPictureWidth is " + setFixPictureWidth + " setFixPictureHeight is " + setFixPictureHeight);
        // 设置音频编码
        videoRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Both branches set 11025 Hz, so the sample rate does not depend on the SDK level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            videoRecorder.setAudioSamplingRate(11025);
        else
            videoRecorder.setAudioSamplingRate(11025);
        // 设置视频编码
        videoRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Sizes with an area of 1920x1080 or more are clamped to exactly 1920x1080. For example,
        // 3840x2160 (8,294,400 px) becomes 1920x1080, while 1280x720 passes unchanged.
        if (setFixPictureWidth * setFixPictureHeight >= 1920 * 1080) {
            setFixPictureWidth = 1920;
            setFixPictureHeight = 1080;
        }

        videoRecorder.setVideoSize(setFixPictureWidth,setFixPictureHeight);
        // 设置帧率
        videoRecorder.setVideoFrameRate(30);
        // 设置视频的保存地址以及文件名
        if (!checkSDCard()) {
            // Without mounted external storage, the recorder is released and the method returns
            // without recording.
            Log.e("videoRecorder","未找到SD卡!");
            abortRecording();
            return;
        }
        String videoName = System.currentTimeMillis() + "";
        // The file name is the current time in milliseconds, so each recording gets a new file
        // under URLUtils.SAVEPATH.
        outputPath = URLUtils.SAVEPATH + "/" + videoName + ".mp4";
        videoRecorder.setOutputFile(outputPath);

        // 设置预览视频显示在SurfaceView上
        videoRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        // prepare must succeed before start. If it throws, the recorder is released and the camera
        // relocked without starting.
        try {
            // 准备、开始
            videoRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            abortRecording();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            abortRecording();
            return;
        }
        videoRecorder.start();
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        // Uses the same camera index choice as benginRecording, then starts the preview. If
        // opening throws, it logs and returns without starting a preview.
        Log.i("videoRecorder","openCamera.");
        try {

            if(cameraType.equalsIgnoreCase("1")){// 前置
                int cameraCount = Camera.getNumberOfCameras();
                int cameras = 0;
                for (int i = 0; i < cameraCount; i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameras = i;
                    }
                }
                if(cameraCount==2){
                    if (URLUtils.NEED_USB_CAMAERA) {
                        camera = Camera.open(cameras);
                    } else {
                        try {
                            camera = Camera.open(1);
                        } catch (Exception e) {
                            camera = Camera.open(0);
                        }
                    }
                }else{
                    camera = Camera.open(0);
                }

            }else{
                camera = Camera.open(0);
            }
        } catch (Exception e) {
            Log.e("camera","open camera error!");
            e.printStackTrace();
            return;
        }


        try {
            // The preview size follows the same largest-area rule and 1920x1080 clamp as the video
            // size.
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> cameraSizeList = camera.getParameters().getSupportedPreviewSizes();
            int setfixWidth = 176;
            int setfixHeight = 144;
            for (Camera.Size curSize : cameraSizeList) {
                System.out.println("curSize.width is " + curSize.width + "   curSize.height is " + curSize.height);
                if (curSize.width * curSize.height
                        > setfixWidth * setfixHeight) {
                    setfixWidth = curSize.width;
                    setfixHeight = curSize.height;
                }
            }
            if (setfixWidth * setfixHeight >= 1920 * 1080) {
                setfixWidth = 1920;
                setfixHeight = 1080;
            }

            // Continuous video autofocus is requested only with exactly two cameras and type "2";
            // every other case sets just the preview size.
            if(Camera.getNumberOfCameras() == 2){
                if(cameraType.equalsIgnoreCase("2")){// 后置
                    parameters.setPreviewSize(setfixWidth, setfixHeight);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }else{
                    parameters.setPreviewSize(setfixWidth, setfixHeight);
                }
            }else{
                parameters.setPreviewSize(setfixWidth, setfixHeight);
            }
            camera.setParameters(parameters);

            camera.setPreviewDisplay(surfaceHolder);
            // Portrait non-USB previews are rotated 90 degrees for display. This rotation does not
            // change the recorded frames, which rely on the orientation hint instead.
            if(!isHorizontal){
                if (!URLUtils.NEED_USB_CAMAERA) {
                    camera.setDisplayOrientation(90);
                }

            }


        } catch (IOException e) {
            e.printStackTrace();
        }


        // startPreview still runs when attaching the preview surface threw an IOException, since
        // that exception is only logged.
        camera.startPreview();

    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; a read-only mount counts as
     * missing.
     */
    private boolean checkSDCard() {
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns FLAG_EXISTS (2) when anything already exists at the path, FLAG_SUCCESS (1) when
     * mkdirs succeeds, and FLAG_FAILED (3) otherwise.
     */
    public static int createDir(String dirPath) {
        File file = new File(dirPath);
        if (file.exists()) {
            return FLAG_EXISTS;
        }

        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }

        // Create the directory and any missing parents
        if (file.mkdirs()) {
            return FLAG_SUCCESS;
        } else {
            return FLAG_FAILED;
        }
    }

    /**
     * The result Uri is built from outputPath, which is empty if no recording started or stopping
     * failed. finish only schedules the close, so a remaining recorder is still stopped and
     * released after it.
     */
    public void stopAll() {
        // 通过Intent封装结果 开发者如何使用返回结果由开发者根据code自行操作
        Intent rlt = new Intent();
        rlt.setData(Uri.fromFile(new File(outputPath)));
        // 通过intent携带结果并返回
        setResult(RESULT_OK, rlt);
        finish();

        if (videoRecorder != null) {
            // 停止录制
            try {
                videoRecorder.stop();
                // 重置录像机
                videoRecorder.reset();
                // 释放
                videoRecorder.release();
                videoRecorder = null;
                // 重新锁定摄像头
                camera.lock();
            } catch (Exception e) {
            }

        }
    }

    /**
     * While recording, back asks for confirmation; otherwise it returns the current outputPath at
     * once through stopAll.
     */
    public void backBtnClicked(View v){
        if(isRecord){

            showFinishDialog();
        }else{
            stopAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of the back key are consumed, so system back never closes
        // the activity.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
