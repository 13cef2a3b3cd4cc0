/*
 * Shows a live camera preview so the user can position the camera before going on, with one
 * fixed-text button. Rather than drawing itself, it inflates view_mission_camera holding a
 * one-button layout and adds that to mission_layout. The camera is opened only when the preview
 * surface is created, the preview is sized in surfaceChanged, and the camera is released when the
 * owning activity calls releaseCamera. USB camera mode keeps a 16:9 preview box and, with two
 * cameras, opens the last back-facing one; otherwise the preview is rotated for portrait.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

import java.io.IOException;
import java.util.List;

public class MissionCameraView extends View {
    private Context context;
    private StepListModel stepListModel;
    private View missionView;
    private View buttonView;
    private RelativeLayout mission_layout;
    private RelativeLayout mission_btn_layout;
    private Camera camera;
    /**
     * Replaced by each surface callback and cleared when the surface is destroyed; openCamera
     * hands whatever it holds to setPreviewDisplay.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Only "1" runs the facing search in openCamera; any other value opens the back camera id, and
     * with two cameras "2" also turns on continuous video focus.
     */
    private String cameraType = "1";
    /**
     * False here, which lets openCamera rotate the preview by 90 degrees when not in USB camera
     * mode.
     */
    private boolean isHorizontal = false;
    private AppCompatTextView test_button;

    public MissionCameraView(Context context, StepListModel stepListModel, RelativeLayout mission_layout, RelativeLayout mission_btn_layout) {
        super(context);
        this.context = context;
        this.stepListModel = stepListModel;
        this.mission_layout=mission_layout;
        this.mission_btn_layout = mission_btn_layout;
    }

    /**
     * Has to run first because it registers the surface callbacks that open the camera; adding
     * missionView to mission_layout at the end is what brings the surface up and fires
     * surfaceCreated.
     */
    public void initView() {
        missionView = LayoutInflater.from(context).inflate(
                R.layout.view_mission_camera, null);
        buttonView = LayoutInflater.from(context).inflate(
                R.layout.view_test_btn_one, null);
        RelativeLayout button_layout = missionView.findViewById(R.id.button_layout);
        button_layout.addView(buttonView);
        test_button = buttonView.findViewById(R.id.test_button);
        test_button.setText("我已调整好摄像头位置");
        test_button.setBackground(Tools.getThemeDrawable(context, R.attr.missionPdfButton));
        surfaceView = missionView.findViewById(R.id.surfaceView1);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                System.out.println("--------------surfaceDestroyed ");
                // Only the holder is dropped here; the camera stays open until releaseCamera is
                // called.
                surfaceHolder = null;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                System.out.println("--------------surfaceCreated ");
                surfaceHolder = holder;
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
                System.out.println("--------------surfaceChanged width is " + width + " height is " + height);
                // In USB camera mode the SurfaceView is resized to the full surface width with a
                // 16:9 height and centred; otherwise the holder is fixed to the size the callback
                // reports. The display metrics are only logged.
                if(URLUtils.NEED_USB_CAMAERA){
                    DisplayMetrics displayMetrics = Tools.getDisplayMetrics(context);
                    float w =  width;
                    // The height follows a 1920×1080 frame ratio. Example: width 1280 gives 720
                    // pixels.
                    float h =  width/1920f*1080; //高宽比
                    System.out.println("--------------displayMetrics width is " + displayMetrics.widthPixels + " height is " + displayMetrics.heightPixels);
                    int width1 = (int) w;
                    int height1 = (int) h;
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width1, height1);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    surfaceView.setLayoutParams(lp);
                }else{
                    surfaceHolder.setFixedSize(width, height); //屏幕固定宽高
                }
                surfaceHolder = holder;
            }
        });
        mission_layout.addView(missionView);
    }

    /**
     * Clears the preview callback and stops the preview before releasing; the null check allows
     * calls when no camera was opened or after an earlier release.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {

        Log.i("videoRecorder", "openCamera.");
        try {
            int cameraCount = 0;
            if(cameraType.equalsIgnoreCase("1")){
                cameraCount = Camera.getNumberOfCameras();//得到摄像头的个数
                int org = 0;  //设置初始值为0
                // Keeps the index of the last back-facing camera found. Example: ids 0 back and 1
                // front give 0.
                for (int i = 0; i < cameraCount; i++)
                {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, cameraInfo);//得到每一个摄像头的信息
                    if (cameraInfo.facing ==  Camera.CameraInfo.CAMERA_FACING_BACK) //代表摄像头的方位，目前有定义值两个分别为CAMERA_FACING_FRONT前置和CAMERA_FACING_BACK后置
                        org = i;  //如果是后置，则把初始值orignal设置为目前的i
                }
                // With exactly two cameras, USB mode opens that back-facing index; otherwise the
                // constant CAMERA_FACING_FRONT is passed as the camera id, falling back to
                // CAMERA_FACING_BACK if that throws. Any other count opens the id equal to
                // CAMERA_FACING_BACK.
                if (cameraCount == 2)
                {
                    if(URLUtils.NEED_USB_CAMAERA){
                        camera = Camera.open(org);
                    }else{
                        try {
                            camera = Camera.open( Camera.CameraInfo.CAMERA_FACING_FRONT);
                        }catch (Exception e){
                            camera = Camera.open( Camera.CameraInfo.CAMERA_FACING_BACK);
                        }
                    }
                }else{
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                }
            }else{
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
        } catch (Exception e) {
            // If no camera opens, the error is logged and the method returns, leaving the preview
            // empty.
            Log.e("camera", "open camera error!");
            e.printStackTrace();
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();

            List<Camera.Size> resolutionList = camera.getParameters().getSupportedPreviewSizes();
            // Starts at 176×144 and keeps the largest area found. Example: sizes 640×480 and
            // 1280×720 give 1280×720. Sizes with more area than 1920×1080 are skipped.
            int maxWidth = 176;
            int maxHeight = 144;
            for (Camera.Size curSize : resolutionList) {
                System.out.println("curSize.width is " + curSize.width + "   curSize.height is " + curSize.height);
                if (curSize.width * curSize.height <= 1920 * 1080
                        && curSize.width * curSize.height > maxWidth * maxHeight) {
                    maxWidth = curSize.width;
                    maxHeight = curSize.height;
                }
            }
            //预览宽高不超过1920*1080
            if(maxWidth*maxHeight>=1920*1080){
                // Example: 1440×1440 has exactly the area of 1920×1080, passes the loop's check
                // and is rewritten here to 1920×1080.
                maxWidth=1920;
                maxHeight=1080;
            }

            // Every branch sets the same preview size; only two cameras together with cameraType
            // "2" also set continuous video focus.
            if (Camera.getNumberOfCameras() == 2) {
                if (cameraType.equalsIgnoreCase("2")) {
                    parameters.setPreviewSize(maxWidth, maxHeight);
                    parameters.setFocusMode("continuous-video");
                } else {
                    parameters.setPreviewSize(maxWidth, maxHeight);
                }
            } else {
                parameters.setPreviewSize(maxWidth, maxHeight);
            }
            camera.setParameters(parameters);

            // Uses the holder saved by the surface callbacks; an IOException from
            // setPreviewDisplay is printed and the preview is still started below.
            camera.setPreviewDisplay(surfaceHolder);
            if(!isHorizontal){
                if(!URLUtils.NEED_USB_CAMAERA){
                    camera.setDisplayOrientation(90);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        camera.startPreview();
    }
    /**
     * Returning true marks the back key as handled here; all other keys go to the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
