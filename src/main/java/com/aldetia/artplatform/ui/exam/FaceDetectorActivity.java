/*
 * Runs a camera-based identity check before an exam: it builds a circular front-camera preview,
 * loads a reference portrait of the candidate, grabs one preview frame per attempt and sends it to
 * a remote face service, then opens TestBGActivity on a match. onStart builds the views and, once
 * camera permission is held, registers the surface callback that opens the camera. changeStatus
 * drives the cycle through the main-thread handler: status 1 waits, status 2 arms the shouldDetect
 * flag, and a preview callback installed by either the hardware face-detection listener or the
 * 10-second fallback timer clears the flag, encodes the frame and calls faceDetect or idCardAuth
 * by the exam's face type. Their responses return to changeStatus with 3 for a pass or 4 for a
 * fail, and repeated failures offer a skip dialog in place of another retry.
 */
package com.aldetia.artplatform.ui.exam;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.result.CancelOrderResult;
import com.aldetia.artplatform.ui.result.FaceDetectResult;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.ActivityCollector;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Hosts the face-verification screen; the fields below are shared between the main thread, the
 * camera preview callbacks, the head-image loader thread and java.util.Timer threads.
 */
public class FaceDetectorActivity  extends BaseActivity {
    private SurfaceHolder mHolder;
    private SurfaceView surfaceView;
    private Camera mCamera;
    private ImageView statusImage;
    private TextView statusText,tipText;
    private AlertDialog.Builder builder;
    /**
     * Fallback polling timer; null means not running, which startFaceTimer checks before creating
     * one and stopFaceTimer restores after cancelling.
     */
    Timer facetimer;
    /**
     * Created inside startFaceTimer on the main thread, so ticks that fire on the Timer thread are
     * moved onto the main looper before they touch the camera.
     */
    Handler timehandler;
    /**
     * Last live frame passed to faceDetect, as Base64; written only there.
     */
    private String curImg;
    private Dialog  mDialog;
    private static final String TAG = FaceDetectorActivity.class.getSimpleName();
    private final static int REQUEST_CAMERA_CODE = 256;
    /**
     * Base64 of the reference portrait sent as dst in faceDetect; stays null if none of the three
     * sources in initViews yields an image.
     */
    private String currentImgStr;
    /**
     * Volatile because the loader thread in initViews writes it while the delayed status-1 task
     * reads it on the main thread; while it is true the screen keeps cycling in status 1.
     */
    private volatile boolean headLoading = false;
    public  static void  start(Context c ){
        c.startActivity(new Intent(c, FaceDetectorActivity.class));
    }
    /**
     * Arms capture of exactly one preview frame: changeStatus(2) sets it and the first preview
     * callback that sees it clears it, so each round sends at most one request.
     */
    private Boolean shouldDetect = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are built in onStart rather than here, so creation only sends the heartbeat
        // and the start event.
        WebSocketService.sendMessage(WebSocketService.HEART,"FaceDetectorActivity onCreate",null,-1);
        eventAdd(this,"start");
    }
    /**
     * Failure counter, reset from URLUtils.FACE_DETECT_NUM on each onStart; changeStatus(4)
     * retries while it is at most 2 and shows the skip dialog once it exceeds 2.
     */
    private int detectCount = 0 ;
    /**
     * Only the very first comparison request is delayed by a random amount; later ones go out at
     * once.
     */
    private boolean firstIn = true;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main looper; all view updates in changeStatus go through it, which lets network
     * callbacks and timer threads call changeStatus.
     */
    private Handler handler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
          // The what values mirror changeStatus: 1 waiting, 2 verifying, 3 passed, 4 failed; each
          // except 1 also reports its event over WebSocketService.
          switch (msg.what){
              case 1:
                  statusText.setText("准备验证...");
                  tipText.setText("请直视屏幕\n将头部放置在指定区域内");
                  statusImage.setImageDrawable(null);
                  break;
              case 2:
                  WebSocketService.sendMessage(WebSocketService.FACE,"FaceDetectorActivity FACE",null,-1);
                  statusText.setText("正在验证...");
                  tipText.setText("请不要移动");
                  statusImage.setImageDrawable(null);
                  break;
              case 3:
                  WebSocketService.sendMessage(WebSocketService.FACE_SUCCESS,"FaceDetectorActivity FACE_SUCCESS",null,-1);
                  statusText.setText("通过验证");
                  statusImage.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_ok));
                  // Already on the main thread here, so the fallback timer stops right away; no
                  // status call follows, so shouldDetect stays cleared after the capture.
                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          stopFaceTimer();
                      }
                  });
                  // A pass moves straight to TestBGActivity, and no further changeStatus call is
                  // scheduled, so the verification loop ends here.
                  Intent intent = new Intent(FaceDetectorActivity.this, TestBGActivity.class);
                  startActivity(intent);
                  break;
              case 4:
                  WebSocketService.sendMessage(WebSocketService.FACE_ERR,"FaceDetectorActivity FACE_ERR",null,-1);
                  statusText.setText("未通过验证");
                  statusImage.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_fail));
                  break;
              default:
                  statusText.setText("准备验证...");
                  break;

          }

      }
    };

    @Override
    protected void onStart() {
        WebSocketService.sendMessage(WebSocketService.HEART,"FaceDetectorActivity onStart",null,-1);
        super.onStart();
        Tools.getPersistentObject();
        // The counter starts from this configured value rather than zero, so a higher setting
        // leaves fewer retries: with 0 the fourth failure shows the skip dialog, with 3 the first
        // one does.
        detectCount = URLUtils.FACE_DETECT_NUM;
        System.out.println("------------detectCount is "+detectCount);
        // initViews runs on every onStart, so the layout, the reference-image load and the status
        // cycle restart each time the activity becomes visible.
        initViews();
        // Below API 21 neither branch runs and openSurfaceView is not called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_CODE);
                }
                // The camera is opened later: a grant triggers recreate, which runs onStart again
                // with the permission held.
                return;
            } else {
                openSurfaceView();
            }
        }
    }
    /**
     * Loads the reference portrait, sizes the round preview and its two rings, binds the status
     * views and starts the status cycle with changeStatus(1).
     */
    private void initViews(){
        setContentView(R.layout.activity_face);
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        // A non-blank head URL wins over the other two sources; the download runs on a new thread,
        // and headLoading holds the screen at status 1 until it finishes.
        if(MyApplication.getInstance().getMyExam().getHeadUrl()!=null&&
                !MyApplication.getInstance().getMyExam().getHeadUrl().trim().equalsIgnoreCase("")
                &&!MyApplication.getInstance().getMyExam().getHeadUrl().trim().isEmpty()){
            headLoading = true;
            new Thread (new Runnable () {
                @Override
                public void run() {
                    Bitmap bitmap = Tools.getBitmapFromURL(MyApplication.getInstance().getMyExam().getHeadUrl());
                    if (bitmap!=null){
                        int bitmapHeight = bitmap.getHeight();
                        int bitmapWidth = bitmap.getWidth();
                        System.out.println("bitmapHeight is "+bitmapHeight +" bitmapWidth is "+bitmapWidth);
                        Bitmap targetBitmap = null;
                        // Landscape images are turned 90 degrees counter-clockwise into portrait:
                        // a 1200x900 download becomes 900x1200 before compression.
                        if (bitmapHeight<bitmapWidth){
                            Matrix m= new Matrix();
                            m.setRotate(-90);
                            targetBitmap = Bitmap.createBitmap(bitmap, 0,0,bitmapWidth,bitmapHeight, m, false);

                        }
                        else{
                            targetBitmap = bitmap;
                        }
                        // Compression caps the longer side at 800 pixels before the Base64
                        // encoding.
                        Bitmap compresBitmap =FaceDetectorActivity.this.ImageCompressL(targetBitmap);
                        currentImgStr=EncryptUtils.bitmapToBase64(compresBitmap);
                        headLoading = false;

                    } else {
                        // Cleared before finishing so the status task stops waiting; without a
                        // reference image the screen closes with a network toast.
                        headLoading = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tools.showToast(FaceDetectorActivity.this,"当前网络问题，请更换网络");
                                FaceDetectorActivity.this.finish();
                            }
                        });
                    }
                }
            }).start();
        }
        else{
            // Fallbacks when there is no URL: the exam's in-memory head bitmap, then
            // usbUserPhoto.jpg under URLUtils.SAVEPATH; with neither, currentImgStr keeps whatever
            // it held, null on first entry.
            if (MyApplication.getInstance().getMyExam().getHeadBitmap()!=null){
                currentImgStr  = EncryptUtils.bitmapToBase64(MyApplication.getInstance().getMyExam().getHeadBitmap());
            }
            else{
                if (Tools.fileIsExists(URLUtils.SAVEPATH+"/usbUserPhoto.jpg")){
                    currentImgStr = EncryptUtils.bitmapToBase64(Tools.getNativeImage(URLUtils.SAVEPATH+"/usbUserPhoto.jpg"));
                }
            }

        }

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // The corner radius is a third of the screen width, half the side set below, so the
        // rounded rectangle is a circle: on a 1080-pixel-wide screen the side is 720 and the
        // radius 360.
        surfaceView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int leftMargin = 0;
                int topMargin = 0;
                Rect selfRect = new Rect(leftMargin, topMargin,
                        rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
                outline.setRoundRect(selfRect, Tools.getDisplayMetrics(FaceDetectorActivity.this).widthPixels/3);
            }
        });
        // SurfaceView为正方形，边长为屏幕宽度的2/3
        ViewGroup.LayoutParams surfaceViewParams = surfaceView.getLayoutParams();
        // Integer division happens first: 1080/3 = 360, times 2 gives 720.
        surfaceViewParams.height = Tools.getDisplayMetrics(this).widthPixels/3 * 2;
        surfaceViewParams.width = Tools.getDisplayMetrics(this).widthPixels /3* 2;
        surfaceView.setLayoutParams(surfaceViewParams);
        surfaceView.setClipToOutline(true);

        ImageView circle = (ImageView) findViewById(R.id.face_circle);
        // The same LayoutParams object is reused, so the rotating ring always matches the
        // preview's square size.
        circle.setLayoutParams(surfaceViewParams);
        //加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils .loadAnimation(this, R.anim.rotaterepeat);
        //使用ImageView显示动画
        circle.startAnimation(hyperspaceJumpAnimation);



        ImageView face_circle_noAnim = (ImageView) findViewById(R.id.face_circle_noAnim);

        ViewGroup.LayoutParams ccircleParams = face_circle_noAnim.getLayoutParams();
        // The static ring is 2.4 thirds of the width, larger than the preview: 360 * 2.4 = 864 on
        // a 1080-pixel screen.
        ccircleParams.height = (int) (Tools.getDisplayMetrics(this).widthPixels/3 * 2.4);
        ccircleParams.width = (int) (Tools.getDisplayMetrics(this).widthPixels /3* 2.4);
        face_circle_noAnim.setLayoutParams(ccircleParams);


        statusText = (TextView) findViewById(R.id.face_status_text);
        statusImage = (ImageView) findViewById(R.id.face_status_image);
        statusImage.setImageDrawable(null);
        tipText = (TextView) findViewById(R.id.tip_status_text);
        // Starting at status 1 gives the 3-second wait before the first frame is armed.
        changeStatus(1);
    }

    /**
     * Status machine for one verification round; it builds a fresh Message per call, since a
     * Message cannot be queued twice, and does all UI work only through handler.
     */
    public void changeStatus(int status) {
            Message msg = new Message();

            switch(status) {
                case 1:
                    // 准备验证
                    msg.what = 1;
                    handler.sendMessage(msg);
                    TimerTask task1 = new TimerTask() {
                        public void run() {
                            // Re-enters status 1 while the head image is still loading, so the
                            // flow reaches status 2 only after loading ends, checked every 3
                            // seconds.
                            changeStatus(headLoading ? 1 : 2);
                        }
                    };
                    // The TimerTask is used here only as a Runnable: the handler runs it on the
                    // main thread after 3000 ms and no Timer is involved.
                    handler.postDelayed(task1, 3000);
                    break;
                case 2:
                    // 正在验证
                    msg.what = 2;
                    // Set before the message goes out so the next preview frame reaching an
                    // installed callback is captured.
                    shouldDetect = true;
                    handler.sendMessage(msg);
                    break;
                case 3:
                    // 验证通过
                    msg.what = 3;
                    handler.sendMessage(msg);
                    break;
                case 4:
                    // Past two failures the round stops and the skip dialog is offered; this
                    // branch schedules no retry, so nothing more is sent until the user taps skip.
                    if (detectCount>2){
                        if (builder==null){
                            View v = LayoutInflater.from(FaceDetectorActivity.this).inflate(R.layout.one_btn_dialog_layout, null, false);
                            final androidx.appcompat.app.AlertDialog alertdialog = new androidx.appcompat.app.AlertDialog.Builder(FaceDetectorActivity.this).setView(v).create();
                            // Neither back nor an outside touch closes the dialog, so the skip
                            // button is the only way out.
                            alertdialog.setCancelable(false);
                            TextView title =((TextView) v.findViewById(R.id.alert_Title_text));
                            title.setText("跳过人脸识别");
                            TextView sure = (TextView) v.findViewById(R.id.btn_agree_high_opion);
                            sure.setText("跳过");
                            ImageView dialog_image = (ImageView) v.findViewById(R.id.dialog_image);
                            dialog_image.setVisibility(View.GONE);
                            sure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertdialog.dismiss();
                                    // Skip reports FACE_SKIP and then takes the same route as a
                                    // pass: stop the fallback timer and open TestBGActivity.
                                    WebSocketService.sendMessage(WebSocketService.FACE_SKIP,"FaceDetectorActivity FACE_SKIP",null,-1);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopFaceTimer();
                                        }
                                    });
                                    Intent intent = new Intent(FaceDetectorActivity.this, TestBGActivity.class);
                                    startActivity(intent);
                                }
                            });
                            alertdialog.setCanceledOnTouchOutside(false);
                            // Shown only while ActivityCollector still lists this activity, so a
                            // failure arriving after the screen has gone does not try to show a
                            // dialog.
                            if (ActivityCollector.isActivityExist(FaceDetectorActivity.class)){
                                alertdialog.show();
                                // The width is set after show() so it applies to the created
                                // window: three quarters of the display, e.g. 1080/4*3 = 810
                                // pixels.
                                alertdialog.getWindow().setLayout(getWindowManager() .getDefaultDisplay().getWidth()/4*3, WindowManager.LayoutParams.WRAP_CONTENT);
                            }

                        }

                    }
                    else{
                        // 验证失败
                        msg.what = 4;
                        // Incremented before the retry so the count includes this failure; after 3
                        // seconds the status returns to 1 and then to 2, arming another capture.
                        detectCount++;
                        handler.sendMessage(msg);
                        TimerTask task = new TimerTask() {
                            public void run() {
                                changeStatus(1);
                            }
                        };
                        handler.postDelayed(task, 3000); // 3s
                    }
                    break;
                default:
                    msg.what = 1;
                    handler.sendMessage(msg);
                    break;
            }
    }
    /**
     * Closes the loading dialog and registers the surface callbacks; the camera is opened only
     * when the surface is created and released when it is destroyed.
     */
    private void openSurfaceView() {
        LoadDialogUtils.closeDialog(mDialog);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Guarded so a surface re-creation while a camera is held does not open a second
                // one.
                if (mCamera == null) {
                    // Despite its name this holds the id of the first front-facing camera found,
                    // or 0 if none faces front.
                    int backCameraId = 0;
                    int numberOfCameras = Camera.getNumberOfCameras();

                    for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            backCameraId = cameraId;
                            break;
                        }
                    }
                    // With two or more cameras the USB setting picks the front-facing id;
                    // otherwise id 1 is tried, and id 0 is used if opening it throws, which also
                    // sets isBackCamera.
                    if (numberOfCameras == 2) {
                        if (URLUtils.NEED_USB_CAMAERA){
                            mCamera = Camera.open(backCameraId);
                        }
                        else{
                            try{
                                mCamera = Camera.open(1);
                            } catch (Exception e) {
                                isBackCamera = true;
                                mCamera = Camera.open(0);
                            }
                        }

                    } else if (numberOfCameras == 1) {
                        // A single camera is always id 0 and is flagged as the back camera.
                        isBackCamera = true;
                        mCamera = Camera.open(0);
                    } else if (numberOfCameras > 2) {
                        if (URLUtils.NEED_USB_CAMAERA){
                            mCamera = Camera.open(backCameraId);
                        }
                        else{
                            try{
                                mCamera = Camera.open(1);
                            } catch (Exception e) {
                                isBackCamera = true;
                                mCamera = Camera.open(0);
                            }
                        }

                    }
                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                        int width = 0;
                        int height= 0;
                        // Takes the first square preview size the camera lists; sizes before it
                        // are only logged, and with no square size the preview falls back to
                        // 640x480.
                        for (Camera.Size size : sizes) {
                            if (size.width == size.height) {
                                width = size.width;
                                height = size.height;
                                break;
                            }
                            System.out.println("-------parameters width is "+size.width +" height is "+size.height);
                        }


                        // Registered before the preview starts; its callbacks arrive only after
                        // startFaceDetection succeeds.
                        mCamera.setFaceDetectionListener(new FaceDetectorListener());
                        if (width != 0 && height != 0) {
                            parameters.setPreviewSize(width, height);
                        } else {
                            parameters.setPreviewSize(640, 480);
                        }
                        mCamera.setParameters(parameters);
                        mCamera.setPreviewDisplay(holder);

                        // The preview is rotated 270 degrees for the USB camera and 90 otherwise;
                        // captured frames are rotated separately in the preview callbacks.
                        if(URLUtils.NEED_USB_CAMAERA){
                            mCamera.setDisplayOrientation(270);
                        }
                        else{
                            mCamera.setDisplayOrientation(90);
                        }

                        // If hardware face detection is unavailable or throws, this starts the
                        // 10-second polling timer instead.
                        startFaceDetection();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // No surface to draw on yet, so the camera is left as it is.
                if (mHolder.getSurface() == null) {
                    Log.e(TAG, "mHolder.getSurface() == null");
                    return;
                }
                try {
                    // The preview is stopped before being pointed at the surface again; a failure
                    // here is only logged, so the restart below still runs.
                    mCamera.stopPreview();
                } catch (Exception e) {
                    Log.e(TAG,"Error stopping camera preview: " + e.getMessage());
                }
                try {
                    mCamera.setPreviewDisplay(mHolder);
                    // The preview starts only here, which the system calls after surfaceCreated,
                    // and face detection is started again once it runs.
                    mCamera.startPreview();
                    startFaceDetection();
                } catch (Exception e) {
                    Log.d(TAG, "Error starting camera preview: " + e.getMessage());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clearing the preview callback first keeps frames from reaching the capture code
                // during teardown; mCamera is nulled so the next surfaceCreated opens a fresh
                // camera.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant recreates the activity so onStart runs again and opens the surface; a denial
        // closes the screen, since the flow cannot go on without the camera.
        if (requestCode == REQUEST_CAMERA_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recreate();
            } else {
                finish();
            }
        }
    }
    /**
     * Writes the bitmap as a full-quality JPEG into URLUtils.SAVEPATH, creating the folder when
     * missing, then asks the media scanner to index it; failures are logged and shown as a toast.
     */
    public  void  saveImageToGallery(Context context, Bitmap bmp) {
        System.out.println("-------------进来了么");
        // 首先保存图片
        File appDir = new File(URLUtils.SAVEPATH);
        if (!appDir.exists()) {
            Log.e(TAG, "去创建文件夹");
            appDir.mkdirs();
        }
        // The millisecond timestamp keeps names distinct, so repeated saves overwrite each other
        // only if made within the same millisecond.
        String fileName = "djgx_"+System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            System.out.println("开始保存图片");
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // 通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            System.out.println("图片保存成功 ");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("保存图片失败:"+e.toString());
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_LONG).show();
        }catch (IOException e) {
            e.printStackTrace();
            System.out.println("保存图片失败:"+e.toString());
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Scales down so neither side exceeds 800 pixels, the square root of the 640000-pixel budget,
     * keeping the aspect ratio; smaller images are returned unchanged.
     */
    private Bitmap ImageCompressL(Bitmap source) {
        double expect_length = 1600.0*400.0;//期待像素
        double scale = java.lang.Math.sqrt(expect_length);

        double scale_x = 0;
        double scale_y = 0;
        if (source.getWidth() > scale || source.getHeight() >scale) {
            Matrix matrix = new Matrix();
            scale_x = scale / source.getWidth();
            scale_y = scale / source.getHeight();
            // The smaller factor bounds the longer side: a 1600x1200 image gives 0.5 and 0.667, so
            // it is scaled by 0.5 to 800x600.
            float scale_value = (float) Math.min(scale_x, scale_y);
            matrix.postScale(scale_value, scale_value);
            Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            return bitmap;
        } else{
            return source;
        }

    }

    /**
     * Sends the live frame as src and the reference portrait as dst to the face service's
     * comparison call and turns the response into status 3 or 4.
     */
    private void faceDetect(final String curImg , String dst){
        System.out.println("=====================这里人脸对比 +"+dst +"  ==========  ");
        this.curImg = curImg;
        String faceURL = Tools.getFaceInfo().getUrl();
        String token = Tools.getFaceInfo().getSk();
        String key = Tools.getFaceInfo().getAk();
        // The base URL and keys are read from Tools.getFaceInfo on every call, and a new Retrofit
        // instance is built per request.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(faceURL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("examId",MyApplication.getInstance().getMyExam().getPaperId());
        params.put("personId",MyApplication.getInstance().getMyExam()==null?"":MyApplication.getInstance().getMyExam().getId());
        params.put("type","login_verify");
        params.put("clientType","first");
        params.put("id_number", MyApplication.getInstance().getMyExam().getIdCardNo());
        Map<String, Object> json_Params = new HashMap<String, Object>();
        Gson gson = new Gson();
        json_Params.put("type","1");
        json_Params.put("src", curImg);//当前
        json_Params.put("dst", dst);//身份证
        json_Params.put("anti_spoof",0);
        json_Params.put("info", params);
        String jsonParams = gson.toJson(json_Params);
        System.out.println("----------------jsonParams is "+params.toString());
        Call<FaceDetectResult> cancelOrderResultCall = request.match(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonParams),
              key+":" + EncryptUtils.signParams(jsonParams,token));
        cancelOrderResultCall.enqueue(new Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                System.out.println("==============="+response.code());
                if(response.body()!=null){
                    if (response.body().getCode()==0){
                        System.out.println("face code is "+response.body().getCode());
                        System.out.println("response.body().getConfidence()  is "+response.body().getConfidence() );
                        //检测假体
                        if (response.body().isIs_fake()){
                            changeStatus(4);
                        } else {
                            // A pass needs confidence at or above the first threshold, parsed from
                            // its string form: with thresholds [0.8], 0.85 passes and 0.79 fails.
                            if (response.body().getConfidence() >= Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                                changeStatus(3);
                            } else {
                                changeStatus(4);
                            }
                        }
                    } else{
                        System.out.println("face code is "+response.body().getCode());
                        if (response.body().getCode()==-2){
                            // Code -2 jumps the counter to 3, so this failure goes straight to the
                            // skip dialog instead of a retry.
                            detectCount=3;
                        }
                        changeStatus(4);
                    }
                } else{
                    // A null body, which Retrofit returns for non-2xx responses, counts as a
                    // failure, as does a network error below.
                    changeStatus(4);
                }
            }

            @Override
            public void onFailure(Call<FaceDetectResult> call, Throwable t) {
                changeStatus(4);
            }
        });

    }

    /**
     * Wraps an NV21 preview buffer as a YuvImage at the camera's current preview size and
     * compresses the whole frame to JPEG at quality 100; the buffer must match that size, which
     * holds while the parameters set in surfaceCreated are unchanged.
     */
    public  byte[] convertYuvToJpeg(byte[] data, Camera camera) {

        YuvImage image = new YuvImage(data, ImageFormat.NV21, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height), 100, baos);

        byte[] rawImage = baos.toByteArray();

        return rawImage;
    }
    /**
     * A positive getMaxNumDetectedFaces means the camera reports faces itself; otherwise, or if
     * starting it throws, the timer polls instead, via runOnUiThread because startFaceTimer
     * creates timehandler on the calling thread's looper.
     */
    public  void startFaceDetection() {
        if (mCamera.getParameters().getMaxNumDetectedFaces() > 0) {
            try {
                mCamera.startFaceDetection();
            }catch (Exception e){
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startFaceTimer();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startFaceTimer();
                }
            });
        }
    }
    /**
     * Used for face type 2: sends the candidate's name, ID number and the live frame to the
     * ID-card check; unlike faceDetect there is no fake check, only the confidence test against
     * the first threshold.
     */
    private    void   idCardAuth(String img){
        System.out.println("------------idCardAuth");
        String faceURL = Tools.getFaceInfo().getUrl();
        String token = Tools.getFaceInfo().getSk();
        String key = Tools.getFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(faceURL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("examId",MyApplication.getInstance().getMyExam().getPaperId());
        params.put("personId",MyApplication.getInstance().getMyExam()==null?"":MyApplication.getInstance().getMyExam().getId());
        params.put("type","login_verify");
        params.put("clientType","first");
        params.put("id_number", MyApplication.getInstance().getMyExam().getIdCardNo());

        Map<String, Object> json_Params = new HashMap<String, Object>();
        Gson gson = new Gson();
        json_Params.put("name",  MyApplication.getInstance().getMyExam().getIdName());
        json_Params.put("img",img);
        json_Params.put("type","1");
        json_Params.put("id_number", MyApplication.getInstance().getMyExam().getIdCardNo());
        json_Params.put("info", params);
        String jsonParams = gson.toJson(json_Params);
        Call<FaceDetectResult> cancelOrderResultCall = request.idCardAuth(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonParams),
                key+":" + EncryptUtils.signParams(jsonParams,token));
        cancelOrderResultCall.enqueue(new Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                if(response.body()!=null){
                    if (response.body().getCode()==0){
                        if (response.body().getConfidence() >= Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                            changeStatus(3);
                        } else {
                            changeStatus(4);
                        }
                    } else{
                        changeStatus(4);
                    }
                } else{
                    changeStatus(4);
                }
            }

            @Override
            public void onFailure(Call<FaceDetectResult> call, Throwable t) {
                changeStatus(4);
            }
        });

    }
    /**
     * Hardware face-detection path: whenever the camera reports at least one face it stops the
     * fallback timer and installs a preview callback that captures one frame per armed round.
     */
    private class FaceDetectorListener implements Camera.FaceDetectionListener {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (faces.length > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopFaceTimer();
                    }
                });
                try{
                    // The callback is replaced on every detection event; only shouldDetect decides
                    // whether a frame is processed, so reinstalling it sends no extra requests.
                    mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] bytes, Camera camera) {
                            if (shouldDetect) {
                                // Cleared at once so the frames that follow are skipped until
                                // changeStatus(2) arms the next round.
                                shouldDetect = false;
                                Log.e("Camera", "onPreviewFrame()");
                                byte[] jpegdata = convertYuvToJpeg(bytes, camera);

                                Bitmap bmp = BitmapFactory.decodeByteArray(jpegdata, 0, jpegdata.length);
                                Matrix m= new Matrix();
                                // Devices whose model contains the tested substring turn the frame
                                // 90 degrees, all others -90.
                                if (Build.MODEL.contains("rk3399")){
                                    m.setRotate(90);
                                } else {
                                    m.setRotate(-90);
                                }

                                // The width and height equal the decoded JPEG's size because it
                                // covers the full preview frame; the matrix then rotates it, so a
                                // 640x480 frame becomes 480x640.
                                Bitmap targetBitmap = Bitmap.createBitmap(bmp, 0,0,camera.getParameters().getPreviewSize().width ,camera.getParameters().getPreviewSize().height,m, true);
                                targetBitmap = ImageCompressL(targetBitmap);
                                String img = EncryptUtils.bitmapToBase64(targetBitmap);
                                System.out.println("------------currentImgStr is "+currentImgStr);
                                // Face type 1 compares against the reference portrait and type 2
                                // runs the ID-card check; for any other value nothing is sent and
                                // the round ends with shouldDetect already cleared.
                                if(MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("1")){
                                    //需要对比
                                    if(firstIn ){
                                        firstIn=false;
                                        // The first request waits 0 to 2999 ms on a one-off
                                        // java.util.Timer, so faceDetect then runs on that timer's
                                        // thread; later ones go out at once from the preview
                                        // callback.
                                        int time = new Random().nextInt(3000);
                                        TimerTask task = new TimerTask() {
                                            public void run() {
                                                faceDetect(img,currentImgStr);
                                            }
                                        };
                                        java.util.Timer timer = new java.util.Timer();
                                        timer.schedule(task, time);
                                    } else{
                                        faceDetect(img,currentImgStr);
                                    }

                                } else if(MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("2")){
                                    // 只需要 判断是否包含身份证
                                    idCardAuth(img);
                                }
                            }
                        }
                    });
                } catch (Exception e){

                }
            } else {
               Log.e("tag", "【FaceDetectorListener】类的方法：【onFaceDetection】: 没有脸部");

            }
        }
    }
    /**
     * Set to true when camera id 0 is opened as the only camera or as the fallback after id 1
     * fails.
     */
    private boolean isBackCamera = false;
    /**
     * Applies full JPEG quality and continuous-picture focus when the camera supports it, cancels
     * any running autofocus and fixes the display rotation at 90 degrees before writing the
     * parameters back.
     */
    private void setCameraParms(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setJpegQuality(100);

        // 设置对焦模式为连续对焦
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // 取消聚焦
        camera.cancelAutoFocus();
        // 设置横竖屏
        camera.setDisplayOrientation(90);
        // 重新设置参数
        camera.setParameters(parameters);
    }
    /**
     * Reports the back press over the WebSocket heartbeat before closing the screen.
     */
    public void backBtnClicked(View view) {
        WebSocketService.sendMessage(WebSocketService.HEART,"FaceDetectorActivity backBtn OnClick",null,-1);
        finish();
    }
    /**
     * Starts polling only when no timer exists; the first tick fires at once and then every 10
     * seconds, each routed through timehandler to autoFaceDetect on the main thread.
     */
    public void startFaceTimer(){
        if (facetimer==null){
            facetimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    System.out.println("-----------timer task-----------");
                    Message message = new Message();
                    message.what = 1;
                    timehandler.sendMessage(message);
                }
            };
            // Assigned before schedule() below, so the immediate first tick never finds
            // timehandler null.
            timehandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == 1){
                        autoFaceDetect();
                    }
                    super.handleMessage(msg);
                }
            };
            facetimer.schedule(task, 0,10*1000);
        }
    }
    /**
     * Timer path for cameras that cannot report faces: installs the same one-frame capture
     * callback as the listener, so a frame is sent whenever shouldDetect is armed, without waiting
     * for a detected face.
     */
    private void autoFaceDetect(){
        System.out.println("------------autoFaceDetect");
        try{
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    if (shouldDetect) {
                        // Reset before the conversion and upload so a later frame cannot start a
                        // second request in the same round.
                        shouldDetect = false;
                        Log.e("Camera", "onPreviewFrame()");
                        byte[] jpegdata = convertYuvToJpeg(bytes, camera);

                        Bitmap bmp = BitmapFactory.decodeByteArray(jpegdata, 0, jpegdata.length);
                        Matrix m= new Matrix();
                        if (Build.MODEL.contains("rk3399")){
                            m.setRotate(90);
                        } else {
                            m.setRotate(-90);
                        }

                        Bitmap targetBitmap = Bitmap.createBitmap(bmp, 0,0,camera.getParameters().getPreviewSize().width ,camera.getParameters().getPreviewSize().height,m, true);

                        targetBitmap = ImageCompressL(targetBitmap);
                        String img = EncryptUtils.bitmapToBase64(targetBitmap);
                        if(MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("1")){
                            //需要对比
                            if(firstIn ){
                                firstIn=false;
                                int time = new Random().nextInt(3000);
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        faceDetect(img,currentImgStr);
                                    }
                                };
                                java.util.Timer timer = new java.util.Timer();
                                timer.schedule(task, time);
                            } else{
                                faceDetect(img,currentImgStr);
                            }

                        } else if(MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("2")){
                            // 只需要 判断是否包含身份证
                            idCardAuth(img);
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }
    /**
     * Cancelling and purging ends the schedule, and nulling the field lets startFaceTimer create a
     * new one later; an installed preview callback is not removed here.
     */
    private void stopFaceTimer(){
        if (facetimer!=null){
            facetimer.cancel();
            facetimer.purge();
            facetimer =null;
        }
    }

    /**
     * Stops the polling timer when the screen is hidden; onStart starts the flow again when it
     * returns.
     */
    @Override
    protected void onStop() {
        WebSocketService.sendMessage(WebSocketService.HEART,"FaceDetectorActivity onStop",null,-1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopFaceTimer();
            }
        });
        super.onStop();

    }
    /**
     * Posts an encrypted app event to URLUtils.UTIL_BASE_URL; the response is not inspected and
     * failures are dropped.
     */
    public static void eventAdd(Context context,String msg){
        WebSocketService.sendMessage(WebSocketService.HEART," /api/app/event/add",null,-1);
        long timeStamp = System.currentTimeMillis();
        String timeStampInfo =  ""+timeStamp;
        // The key is the login token plus the current millisecond timestamp, passed through
        // EncryptUtils.md5 and cut to its first 16 characters; the same timestamp string is sent
        // in the headers and signed.
        String token = Tools.getLoginUser(context).getToken() + timeStampInfo;
        String ivkey = EncryptUtils.md5(token);
        String realIvkey = ivkey.substring(0, 16);

        // The response converter and the body encryption below share realIvkey.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(realIvkey))
                .build();

        PostRequest_Interface  request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("uid",Tools.getLoginUser(context).getId());
        params.put("appOpDate",System.currentTimeMillis());
        params.put("clientName","ArtPlatform_andorid");
        params.put("clientSys","android");
        params.put("clientSysVer",android.os.Build.VERSION.SDK_INT);
        params.put("clientVer", Tools.getVersionName(context));
        params.put("deviceName",  Build.BRAND+" "+Build.MODEL );
        // opCode and opJsonVal both carry msg, e.g. "start" from onCreate.
        params.put("opCode",  msg);
        params.put("opJsonVal",msg);
        // Exam-specific fields fall back to empty strings when no exam is loaded.
        params.put("paperId",MyApplication.getInstance().getMyExam()==null?"":MyApplication.getInstance().getMyExam().getPaperId());
        params.put("paperQuestionId","");
        params.put("questionId","");
        params.put("questionVer","");
        params.put("userPaperUuid","");
        params.put("userSignId",MyApplication.getInstance().getMyExam()==null?"":MyApplication.getInstance().getMyExam().getId());

        Gson gson = new Gson();
        String jsonParams = gson.toJson(params);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),  Tools.JsonToAesParams(jsonParams, realIvkey));

        Call<CancelOrderResult> cancelOrderResultCall = request.add(Tools.getLoginUser(context).getToken() ,URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),
                timeStampInfo, Tools.getSignature(context,timeStampInfo),body);
        cancelOrderResultCall.enqueue(new Callback<CancelOrderResult>() {
            @Override
            public void onResponse(Call<CancelOrderResult> call, Response<CancelOrderResult> response) {
            }

            @Override
            public void onFailure(Call<CancelOrderResult> call, Throwable t) {
            }
        });
    }
}
