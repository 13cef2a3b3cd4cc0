/*
 * Runs a face check before check-in. It picks a reference photo for the current exam, shows a
 * circular front-camera preview and sends one preview frame at a time to a remote face service.
 * changeStatus drives a loop through four states (prepare, verify, pass, fail) on the main-thread
 * handler, and only state 2 arms the shouldDetect flag that the preview callbacks consume. Frames
 * are captured either after the camera's own face detector reports a face or, when that is
 * unavailable or fails, from a ten-second timer; both paths install the same kind of preview
 * callback. A pass, or a skip from the dialog shown after repeated failures, opens
 * CheckInAdmissionCardActivity, and lifecycle steps and results are reported through
 * WebSocketService.sendMessage.
 */
package com.aldetia.artplatform.ui.offline.checkin;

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
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.result.CancelOrderResult;
import com.aldetia.artplatform.ui.result.FaceDetectResult;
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
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CheckInFaceDetectorActivity extends BaseActivity {

    private static final String TAG = CheckInFaceDetectorActivity.class.getSimpleName();
    private SurfaceView surfaceView;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_CAMERA_CODE = 0x100;


    private Dialog mDialog;
    /**
     * One-shot capture flag: changeStatus(2) sets it, and the first preview frame that sees it
     * true clears it, so each verify state sends at most one frame.
     */
    private Boolean shouldDetect = false;
    /**
     * Reference photo as Base64, compared against the live frame when the face type is "1"; it
     * stays null if none of the three sources tried in initViews yields an image.
     */
    private String currentImgStr;  //base64
    /**
     * True while the reference photo downloads on a background thread; volatile because that
     * thread clears it while the delayed task from changeStatus(1) reads it on the main thread to
     * choose between staying in state 1 and moving to state 2.
     */
    private volatile boolean headLoading = false;

    /**
     * Fallback capture timer; null means none is running, which startFaceTimer checks before
     * creating one and stopFaceTimer restores.
     */
    Timer facetimer;

    private AlertDialog.Builder builder;

    private TextView statusText;
    private ImageView statusImage;
    private TextView tipText;
    /**
     * Failure counter, reset from URLUtils.FACE_DETECT_NUM in onStart; changeStatus(4) increments
     * it and turns to the skip dialog once it exceeds 2.
     */
    private int detectCount = 0;


    /**
     * Launcher without extras; everything the screen needs comes from MyApplication's current exam
     * and the logged-in user.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CheckInFaceDetectorActivity.class);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        WebSocketService.sendMessage(WebSocketService.HEART, "FaceDetectorActivity onCreate", null , -1);
    }


    /**
     * Fire-and-forget event log: both callbacks are empty, so success and failure are ignored
     * alike. The same timestamp string feeds the key derivation and is passed with the request,
     * together with a signature built from it.
     */
    public static void eventAdd(Context context,String opCode) {

        WebSocketService.sendMessage(WebSocketService.HEART, " /api/app/event/add", null , -1);

        //event add
        long longTime = System.currentTimeMillis();
        String longTimeStr = longTime+"";
        // The first 16 characters of the MD5 of token plus timestamp; this one key is given to
        // CustomGsonConverterFactory for the response and used to encrypt the request body below.
        String decodeKey = EncryptUtils.md5(Tools.getLoginUser(context).getToken()+longTimeStr).substring(0,16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(decodeKey))//设置数据解析器
                .build();


        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        params.put("uid", Tools.getLoginUser(context).getId());
        params.put("appOpDate", System.currentTimeMillis());
        params.put("clientName", "ArtPlatform_andorid");
        params.put("clientSys", "android");
        params.put("clientSysVer", Integer.valueOf(Build.VERSION.SDK));
        params.put("clientVer", Tools.getVersionName(context));
        params.put("deviceName", Build.BRAND+" "+Build.MODEL);
        params.put("opCode", opCode);
        params.put("opJsonVal", opCode);
        // With no current exam these ids fall back to empty strings, so the same JSON field holds
        // a number or a string depending on state.
        params.put("paperId", MyApplication.getInstance().getMyExam()==null?"":Integer.valueOf(MyApplication.getInstance().getMyExam().getPaperId()));
        params.put("paperQuestionId", "");
        params.put("questionId", "");
        params.put("questionVer", "");
        params.put("userPaperUuid", "");
        params.put("userSignId", MyApplication.getInstance().getMyExam()!=null? Integer.valueOf(MyApplication.getInstance().getMyExam().getId()):"");

        String jsonStr = new Gson().toJson(params);

        // The body sent is the JSON string encrypted by Tools.JsonToAesParams under decodeKey, not
        // the plain JSON.
        String encryptJsonStr = Tools.JsonToAesParams(jsonStr,decodeKey);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), encryptJsonStr);
        Call<CancelOrderResult> call = request.add(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV, Tools.getVersionName(context),longTimeStr,Tools.getSignature(context,longTimeStr), body);
        call.enqueue(new Callback<CancelOrderResult>() {
            @Override
            public void onResponse(Call<CancelOrderResult> call, Response<CancelOrderResult> response) {
            }

            @Override
            public void onFailure(Call<CancelOrderResult> call, Throwable t) {
            }
        });

    }

    /**
     * Layout, reference image and status loop are built here rather than in onCreate, so they are
     * set up again each time the activity returns to the foreground. Opening the camera waits for
     * permission; after a grant, onRequestPermissionsResult recreates the activity and this method
     * runs again with the permission present.
     */
    @Override
    protected void onStart() {
        WebSocketService.sendMessage(WebSocketService.HEART, "FaceDetectorActivity onStart", null , -1);
        super.onStart();
        Tools.getPersistentObject();
        // For example, starting at 0 the first three failures show the fail text and raise the
        // count to 1, 2 and 3; the fourth finds 3 > 2 and shows the skip dialog instead.
        detectCount =URLUtils.FACE_DETECT_NUM;
        System.out.println("------------detectCount is "+detectCount);
        initViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_CODE);
                }
                // Returning leaves the preview unopened; the permission result handler then either
                // recreates the activity or finishes it.
                return;
            } else {
                openSurfaceView();
            }
        }
    }

    /**
     * Inflates the layout, chooses the reference photo, sizes the circular preview and starts the
     * status loop. Reference sources are tried in order: the exam's headUrl, downloaded on a
     * background thread, then the exam's head bitmap, then usbUserPhoto.jpg under
     * URLUtils.SAVEPATH.
     */
    private void initViews() {
        setContentView(R.layout.activity_face);
        // This loading dialog is closed as soon as openSurfaceView runs.
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");

        //获取图片
        if (MyApplication.getInstance().getMyExam().getHeadUrl() != null
                && !MyApplication.getInstance().getMyExam().getHeadUrl().trim().equalsIgnoreCase("")
                && !MyApplication.getInstance().getMyExam().getHeadUrl().trim().isEmpty()
                ) {

            // Set before the thread starts, so the first delayed check in changeStatus(1), three
            // seconds later, already sees the download in progress.
            headLoading = true;
            new Thread((new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    //从网络下载头像
                    bitmap = Tools.getBitmapFromURL(MyApplication.getInstance().getMyExam().getHeadUrl());

                    if (bitmap != null) {
                        // bmpWidth holds the height and bmpHeight the width, so the test below is
                        // true for landscape images, which are turned -90 degrees into portrait.
                        // For example, a 1024x768 image becomes 768x1024, and ImageCompressL then
                        // scales it by min(800/768, 800/1024) = 0.78125 to 600x800.
                        int bmpWidth = bitmap.getHeight();
                        int bmpHeight = bitmap.getWidth();
                        System.out.println("bitmapHeight is "+bmpWidth+" bitmapWidth is "+bmpHeight);

                        if (bmpWidth<bmpHeight){
                            Matrix m = new Matrix();
                            m.setRotate(-90);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpHeight, bmpWidth, m, false);

                        }
                        // A scaled Bitmap despite the name; the Base64 string is produced on the
                        // next line.
                        Bitmap newImageStr = ImageCompressL(bitmap);
                        currentImgStr = EncryptUtils.bitmapToBase64(newImageStr);
                        // Cleared only after currentImgStr is written, so by the time changeStatus
                        // moves to state 2 the reference is set.
                        headLoading = false;
                    } else {
                        headLoading = false;
                        // A failed download closes the screen instead of verifying without a
                        // reference.
                        Tools.showToast(CheckInFaceDetectorActivity.this, "当前网络问题，请更换网络");
                        finish();
                    }

                }
            })).start();
        } else {

            // Without a URL the exam's in-memory bitmap is used, then the local USB photo; if
            // neither exists, currentImgStr stays null.
            if (MyApplication.getInstance().getMyExam().getHeadBitmap() != null) {
                currentImgStr = EncryptUtils.bitmapToBase64(MyApplication.getInstance().getMyExam().getHeadBitmap());
            } else {
                if (Tools.fileIsExists(URLUtils.SAVEPATH + "/usbUserPhoto.jpg")) {
                    currentImgStr = EncryptUtils.bitmapToBase64(Tools.getNativeImage(URLUtils.SAVEPATH + "/usbUserPhoto.jpg"));
                }
            }
        }

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // Clips the preview to a rounded rectangle whose radius is a third of the screen width.
        // Because each side of the view is two thirds of the screen width, the radius is half the
        // side and the preview shows as a circle: on a 1080-pixel-wide screen the side is 1080/3*2
        // = 720 and the radius 360.
        surfaceView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int leftMargin = 0;
                int topMargin = 0;
                // The rectangle is in the view's own coordinates, so only the size taken from
                // getGlobalVisibleRect matters, offset by zero margins.
                Rect selfRect = new Rect(leftMargin, topMargin,
                        rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
                outline.setRoundRect(selfRect, Tools.getDisplayMetrics(CheckInFaceDetectorActivity.this).widthPixels / 3);
            }
        });
        ViewGroup.LayoutParams parentLayoutParams = surfaceView.getLayoutParams();
        parentLayoutParams.height = Tools.getDisplayMetrics(CheckInFaceDetectorActivity.this).widthPixels / 3 * 2;
        parentLayoutParams.width = Tools.getDisplayMetrics(CheckInFaceDetectorActivity.this).widthPixels / 3 * 2;
        surfaceView.setLayoutParams(parentLayoutParams);
        surfaceView.setClipToOutline(true);

        ImageView surfaceAnimView = (ImageView) findViewById(R.id.face_circle);
        // The rotating ring is given the same LayoutParams object as the preview, so it gets the
        // same square size.
        surfaceAnimView.setLayoutParams(parentLayoutParams);
        Animation circle_anim = AnimationUtils.loadAnimation(this, R.anim.rotaterepeat);
        surfaceAnimView.startAnimation(circle_anim);

        ImageView surfaceNAView = (ImageView) findViewById(R.id.face_circle_noAnim);
        ViewGroup.LayoutParams parentLayoutParams_Anim = surfaceNAView.getLayoutParams();
        // The static ring is slightly larger than the preview: 1080/3 = 360 by integer division,
        // times 2.4 gives 864 pixels, truncated to int.
        parentLayoutParams_Anim.height = (int) (Tools.getDisplayMetrics(CheckInFaceDetectorActivity.this).widthPixels / 3 * 2.4);
        parentLayoutParams_Anim.width = (int) (Tools.getDisplayMetrics(CheckInFaceDetectorActivity.this).widthPixels / 3 * 2.4);
        surfaceNAView.setLayoutParams(parentLayoutParams_Anim);

        statusText = (TextView) findViewById(R.id.face_status_text);
        statusImage = (ImageView) findViewById(R.id.face_status_image);
        tipText = (TextView) findViewById(R.id.tip_status_text);
        // Starts the prepare/verify loop; no frame is captured until that loop reaches state 2.
        changeStatus(1);
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * activity, the main thread, and every status text change runs there. Message codes match
     * changeStatus: 1 prepare, 2 verify, 3 pass, 4 fail.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    statusText.setText("准备验证...");
                    tipText.setText("请直视屏幕\n"+"将头部放置在指定区域内");
                    statusImage.setImageDrawable(null);
                    break;

                case 2:
                    // Each verify attempt is reported as a FACE event; the outcome follows as
                    // FACE_SUCCESS or FACE_ERR.
                    WebSocketService.sendMessage(WebSocketService.FACE, "FaceDetectorActivity FACE", null , -1);
                    statusText.setText("正在验证...");
                    tipText.setText("请不要移动");
                    statusImage.setImageDrawable(null);
                    break;
                case 3:
                    WebSocketService.sendMessage(WebSocketService.FACE_SUCCESS, "FaceDetectorActivity FACE_SUCCESS", null , -1);
                    statusText.setText("通过验证");
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_ok));

                    // Stopping the timer keeps it from installing new preview callbacks after the
                    // check has passed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopFaceTimer();
                        }
                    });

                    // A pass moves on to the admission card; this activity is not finished here,
                    // so it stays on the back stack.
                    Intent intent = new Intent(CheckInFaceDetectorActivity.this, CheckInAdmissionCardActivity.class);
                    startActivity(intent);

                    break;
                case 4:
                    WebSocketService.sendMessage(WebSocketService.FACE_ERR, "FaceDetectorActivity FACE_ERR", null , -1);
                    statusText.setText("未通过验证");
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_fail));

                    // Only the fail text changes here; the retry delay and the counter are handled
                    // in changeStatus(4).
                    break;
                default:
                    statusText.setText("准备验证...");

                    break;
            }
        }
    };

    /**
     * State machine entry, called on the main thread and from Retrofit callbacks. State 1 shows
     * the prompt and checks again after 3000 ms, repeating 1 while the reference photo is still
     * loading and moving to 2 once it is ready. State 2 arms shouldDetect, 3 reports a pass, and 4
     * either retries through state 1 after 3000 ms or, past the failure limit, shows a skip
     * dialog; any other value only shows the prompt.
     */
    public void changeStatus(int status) {
        Message msg = new Message();

        switch (status) {
            case 1:
                msg.what = 1;
                handler.sendMessage(msg);

                // TimerTask is used only as a Runnable here: posting it on the handler runs it on
                // the main thread, not on a Timer thread.
                TimerTask task = new TimerTask() {
                    public void run() {
                        changeStatus(headLoading ? 1 : 2);
                    }
                };
                // For example, with the photo ready the prompt shows for 3 seconds before
                // verifying starts; while headLoading stays true, the prompt repeats every 3
                // seconds.
                long delay = 3000;
                handler.postDelayed(task, delay);

                break;
            case 2:
                msg.what = 2;
                // Set before the message is sent, so any installed preview callback can take the
                // next frame even before the status text updates.
                shouldDetect = true;
                handler.sendMessage(msg);

                break;
            case 3:
                msg.what = 3;
                handler.sendMessage(msg);

                break;
            case 4:
                // Past the limit the counter is not incremented and no retry is scheduled, so the
                // prepare/verify loop stops and the dialog's skip button is the way forward.
                if (detectCount > 2) {
                    if (builder == null) {
                    View dialoglayout = LayoutInflater.from(CheckInFaceDetectorActivity.this).inflate(R.layout.high_opinion_dialog_layout, null, false);
                    // This local AlertDialog shadows the builder field of the same name; the null
                    // check above reads the field.
                    androidx.appcompat.app.AlertDialog builder = new androidx.appcompat.app.AlertDialog.Builder(CheckInFaceDetectorActivity.this).setView(dialoglayout).create();

                    builder.setCancelable(false);

                    TextView alertText = (TextView) dialoglayout.findViewById(R.id.alert_Title_text);
                    TextView contentText = (TextView) dialoglayout.findViewById(R.id.alert_content_text);
                    alertText.setText("提示");
                    contentText.setText("跳过人脸识别");

                    TextView skipBtn = (TextView) dialoglayout.findViewById(R.id.btn_cancel_high_opion);
                    skipBtn.setText("跳过");
                    ((View) dialoglayout.findViewById(R.id.dialog_block)).setVisibility(View.GONE);
                    TextView sureBtn = (TextView) dialoglayout.findViewById(R.id.btn_agree_high_opion);
                    sureBtn.setVisibility(View.GONE);


                    // Skipping takes the same exit as a pass: the timer stops and the admission
                    // card opens, reported as FACE_SKIP instead of FACE_SUCCESS.
                    skipBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.dismiss();
                            WebSocketService.sendMessage(WebSocketService.FACE_SKIP, "FaceDetectorActivity FACE_SKIP", null , -1);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopFaceTimer();
                                }
                            });
                            Intent intent = new Intent(CheckInFaceDetectorActivity.this, CheckInAdmissionCardActivity.class);
                            startActivity(intent);
                        }
                    });

                    builder.setCanceledOnTouchOutside(false);

                    // Shown only while ActivityCollector still lists this activity class, because
                    // a network callback can arrive after the screen has gone.
                    if (ActivityCollector.isActivityExist(CheckInFaceDetectorActivity.class)) {
                        builder.show();
                        //宽度设置为屏幕的3/4
                        builder.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 4 * 3,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    }

                } else {
                    msg.what = 4;
                    // Incremented after the limit check, so the dialog appears on the failure that
                    // finds the count already above 2.
                    detectCount++;
                    handler.sendMessage(msg);

                    // After 3 seconds the loop restarts at state 1, which waits another 3 seconds
                    // before arming a capture, so a new frame is taken at least 6 seconds after a
                    // failure.
                    TimerTask task1 = new TimerTask() {
                        public void run() {
                            changeStatus(1);
                        }
                    };
                    long delay1 = 3000;
                    handler.postDelayed(task1, delay1);
                }
                break;
            default:
                msg.what = 1;
                handler.sendMessage(msg);
                break;
        }
    }

    /**
     * Registers the surface callbacks that own the camera: it is opened and configured when the
     * surface is created, its preview is restarted when the surface changes, and it is released
     * when the surface is destroyed.
     */
    private void openSurfaceView() {
        LoadDialogUtils.closeDialog(mDialog);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Opens a camera only when none is held; surfaceDestroyed sets the field back to
                // null.
                if (mCamera == null) {
                    int numberOfCameras = Camera.getNumberOfCameras();
                    int defaultCameraId = 0;
                    // Find the ID of the front-facing camera
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    // Picks the first front-facing camera; if none is found, the id stays 0.
                    for (int i = 0; i < numberOfCameras; i++) {
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            defaultCameraId = i;
                            break;
                        }
                    }
                    // With exactly two cameras, the USB setup uses the detected front id;
                    // otherwise id 1 is tried, with id 0 as the fallback. Any other camera count
                    // opens id 0 and marks it as the back camera.
                    if (numberOfCameras == 2)

                        if (URLUtils.NEED_USB_CAMAERA) {
                            mCamera = Camera.open(defaultCameraId);
                        } else {
                            try {
                                mCamera = Camera.open(1);
                            } catch (Exception e) {

                                isBackCamera = true;
                                mCamera = Camera.open(0);
                            }

                        }

                    else {
                        isBackCamera = true;
                        mCamera = Camera.open(0);
                    }
                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        List<Camera.Size> supportedPreviewSizes =
                                parameters.getSupportedPreviewSizes();
                        int width = 0;
                        int height = 0;
                        // Takes the first square preview size the camera lists; sizes are printed
                        // only until one is found.
                        for (Camera.Size size : supportedPreviewSizes) {
                            if (size.width == size.height){
                                width = size.width;
                                height = size.height;
                                break;
                            }
                            System.out.println("-------parameters width is "+size.width+" height is "+size.height);

                        }

                        mCamera.setFaceDetectionListener(new FaceDetectorListener());

                        if (width != 0 && height != 0) {
                            parameters.setPreviewSize(width, height);
                        } else {
                            // Without a square size, 640x480 is used. The capture code reads this
                            // size back from the parameters to convert and rotate frames.
                            parameters.setPreviewSize(640, 480);
                        }
                        mCamera.setParameters(parameters);
                        mCamera.setPreviewDisplay(surfaceHolder);
                        // Display orientation only rotates what is drawn on screen; frames
                        // delivered to preview callbacks keep sensor orientation and are rotated
                        // separately.
                        if (URLUtils.NEED_USB_CAMAERA) {
                            mCamera.setDisplayOrientation(270);
                        } else {
                            mCamera.setDisplayOrientation(90);
                        }
                        // The preview is not started here; surfaceChanged, which follows creation,
                        // starts it and calls startFaceDetection again.
                        startFaceDetection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                if (mHolder.getSurface() == null) {
                    Log.e(TAG, "mHolder.getSurface() == null");
                    return;
                }
                // The preview is stopped before being reattached to the holder; a failure to stop,
                // for instance when it was never started, is only logged.
                try {
                    mCamera.stopPreview();
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping camera preview: " + e.getMessage());
                }
                try {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                    startFaceDetection();
                } catch (Exception e) {
                    Log.d(TAG, "Error starting camera preview: " + e.getMessage());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Clearing the preview callback stops frame delivery before release; nulling the
                // field lets the next surfaceCreated open a fresh camera.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        });
    }

    /**
     * Set when camera 0 is opened, either as the fallback after id 1 fails or because the device
     * does not have exactly two cameras.
     */
    private boolean isBackCamera = false;

    /**
     * On a grant, recreate runs onCreate and onStart again, which now find the permission and open
     * the preview; a denial or an empty result closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CheckInFaceDetectorActivity.this.recreate();
            } else {
                finish();
            }
        }
    }

    /**
     * Hardware detection path: each callback with at least one face stops the fallback timer and
     * installs a preview callback, so capturing starts after the first face is seen. Repeated
     * detections replace the callback, and shouldDetect keeps capture to one frame per verify
     * state.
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
                try {
                    mCamera.setPreviewCallback(new Camera.PreviewCallback() {

                        public void onPreviewFrame(byte[] data, Camera camera) {

                            // Reading and clearing the flag together means later frames are
                            // ignored until changeStatus(2) arms it again.
                            if (shouldDetect) {
                                shouldDetect = false;
                                Log.e("Camera", "onPreviewFrame()");
                                byte[] datas = convertYuvToJpeg(data, camera);
                                Bitmap bmps = BitmapFactory.decodeByteArray(datas, 0, datas.length);

                                Matrix m = new Matrix();

                                // Rotation by device model: 90 degrees on models whose name
                                // contains rk3399, -90 elsewhere. The whole preview frame is
                                // rotated with filtering, so a 640x480 preview becomes 480x640,
                                // already under ImageCompressL's 800-pixel bound.
                                if (Build.MODEL.contains("rk3399")) {
                                    m.setRotate(90);
                                } else {
                                    m.setRotate(-90);
                                }

                                Bitmap newbmp = Bitmap.createBitmap(bmps, 0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, m, true);

                                String bitStr = EncryptUtils.bitmapToBase64(ImageCompressL(newbmp));

                                System.out.println("------------currentImgStr is " + currentImgStr);

                                // Face type "1" compares the frame with the reference photo, and
                                // "2" checks it against the exam's ID name and number. Any other
                                // value sends nothing, and the status stays at verify.
                                if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("1")) {
                                    faceDetect(bitStr, currentImgStr);

                                } else if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("2")) {
                                    idCardAuth(bitStr);

                                }
                            }

                        }
                    });

                } catch (Exception e) {
                }

            } else {
                Log.e("tag", "【FaceDetectorListener】类的方法：【onFaceDetection】: 没有脸部");
            }
        }
    }


    /**
     * Writes the bitmap as a quality-100 JPEG named djgx_ plus the current milliseconds under
     * URLUtils.SAVEPATH, creating the directory first, then broadcasts a media scan for the new
     * file. Open or write failures are printed and shown as a long toast.
     */
    public void saveImageToGallery(Context context, Bitmap bmp) {
        System.out.println("-------------进来了么");
        String savePath = URLUtils.SAVEPATH;
        File filePic;
        try {
            File dir = new File(savePath);
            if (!dir.exists()) {
                Log.e(TAG, "去创建文件夹");
                dir.mkdirs();
            }
            String mFileName = "djgx_" + System.currentTimeMillis() + ".jpg";
            filePic = new File(dir, mFileName);

            System.out.println("开始保存图片");
            FileOutputStream fos = new FileOutputStream(filePic);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(filePic)));
            System.out.println("图片保存成功 ");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("保存图片失败:" + e.toString());
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("保存图片失败:" + e.toString());
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scales down so that neither side exceeds 800 pixels (the square root of 800*800), keeping
     * the aspect ratio; an image already within bounds is returned unchanged. Example: 1920x1080
     * gets scale min(800/1920, 800/1080) = 0.4167 and becomes 800x450.
     */
    private Bitmap ImageCompressL(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double maxPixel = 800 * 800;
        double length = Math.sqrt(maxPixel);
        if (width > length || height > length) {
            Matrix matrix = new Matrix();
            float scale = (float) Math.min(length / width, length / height);
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);

        }

        return bitmap;
    }

    /**
     * Sends the live frame as src and the reference as dst to the face service from
     * Tools.getFaceInfo, passing the access key, a colon and a signature of the JSON made with the
     * secret key. Each handled response ends in changeStatus(3) or changeStatus(4); on Android,
     * Retrofit delivers these callbacks on the main thread.
     */
    private void faceDetect(String curImg, String dstImg) {
        System.out.println("=====================这里人脸对比 +" + dstImg + "  ==========  ");
        this.curImg = curImg;
        String server = Tools.getFaceInfo().getUrl();
        String sKey = Tools.getFaceInfo().getSk();
        String aKey = Tools.getFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(server)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        Gson gson = new Gson();

        params.put("type", "1");
        params.put("src", curImg);
        params.put("dst", dstImg);
        // anti_spoof is sent as 0, yet the reply's is_fake flag is still checked below.
        params.put("anti_spoof", 0);


        String jsonStr = gson.toJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
        // The signature covers jsonStr, so the body must be built from that same string;
        // serialising the map again could change the bytes that were signed.
        Call<FaceDetectResult> call = request.match(body, aKey + ":" + EncryptUtils.signParams(jsonStr, sKey));

        call.enqueue(new Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                System.out.println("===============" + response.code());
                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        System.out.println("face code is " + response.body().getCode());
                        System.out.println("response.body().getConfidence()  is " + response.body().getConfidence());

                        if (response.body().isIs_fake()) {  //如果说造假，则当做error
                            changeStatus(4);
                        } else {
                            // A pass needs confidence at or above the first threshold in the
                            // reply; for example, confidence 0.82 against a threshold of "0.75"
                            // passes, and 0.70 fails.
                            if (response.body().getConfidence() >= Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                                changeStatus(3);
                            } else {
                                changeStatus(4);
                            }
                        }

                    } else {
                        System.out.println("face code is " + response.body().getCode());

                        // Code -2 raises the counter to 3, so the changeStatus(4) below goes
                        // straight to the skip dialog instead of retrying.
                        if (response.body().getCode()==-2){
                            detectCount =3;
                        }

                        changeStatus(4);
                    }
                } else {

                    changeStatus(4);
                }
            }

            @Override
            public void onFailure(Call<FaceDetectResult> call, Throwable throwable) {
                changeStatus(4);
            }
        });
    }


    /**
     * Last live frame handed to faceDetect.
     */
    private String curImg;

    /**
     * Wraps the raw preview bytes as NV21 at the current preview size and compresses the whole
     * frame to JPEG at quality 100 so that BitmapFactory can decode it. NV21 is the Camera API's
     * default preview format, and the preview format is left at that default here.
     */
    public byte[] convertYuvToJpeg(byte[] data, Camera camera) {
        YuvImage image = new YuvImage(data, ImageFormat.NV21, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height), 100, baos);
        return baos.toByteArray();
    }

    /**
     * Uses the camera's own face detector when it reports support for at least one face; if
     * starting it throws, or support is absent, the ten-second capture timer takes over on the
     * main thread.
     */
    public void startFaceDetection() {
        if (mCamera.getParameters().getMaxNumDetectedFaces() > 0) {
            try {
                mCamera.startFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startFaceTimer();
                    }
                });
            }
        } else {
            //不支持人脸检测时必须打开计时器，不然没有自动对比功能。
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startFaceTimer();
                }
            });
        }
    }

    /**
     * ID check path: sends the live frame with the exam's ID name and number, signed the same way
     * as in faceDetect. Here there is no is_fake check and no -2 handling, so any non-zero code is
     * a plain failure.
     */
    private void idCardAuth(String imgBase64) {
        System.out.println("------------idCardAuth");

        String server = Tools.getFaceInfo().getUrl();
        String sKey = Tools.getFaceInfo().getSk();
        String aKey = Tools.getFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(server)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        params.put("name", MyApplication.getInstance().getMyExam().getIdName());
        params.put("img", imgBase64);
        params.put("type", "1");
        params.put("id_number", MyApplication.getInstance().getMyExam().getIdCardNo());


        String jsonStr = new Gson().toJson(params);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
        Call<FaceDetectResult> call = request.idCardAuth(body, aKey + ":" + EncryptUtils.signParams(jsonStr, sKey));
        call.enqueue(new Callback<FaceDetectResult>() {


            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {

                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        // Same rule as in faceDetect: confidence must reach the first threshold in
                        // the reply.
                        if (response.body().getConfidence() >= Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                            changeStatus(3);
                        } else {
                            changeStatus(4);
                        }
                    } else {
                        changeStatus(4);
                    }
                } else {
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
     * Sets JPEG quality to 100, uses continuous-picture focus where the camera lists it, cancels
     * any running autofocus, sets a 90-degree display orientation, and applies the parameters.
     */
    private void setCameraParms(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();

        parameters.setJpegQuality(100);
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // 这是一种适合快速拍照的对焦模式
            parameters
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        }
        camera.cancelAutoFocus();


        camera.setDisplayOrientation(90);

        camera.setParameters(parameters);

    }


    /**
     * Creates the timer only if none exists; the first run is immediate and the rest follow every
     * 10 seconds. Each run posts a message to timehandler, which calls autoFaceDetect on the
     * thread that created it, the main thread when reached through runOnUiThread as in
     * startFaceDetection.
     */
    public void startFaceTimer() {
        if (facetimer == null) {

            facetimer = new Timer();
            TimerTask facetask = new TimerTask() {
                public void run() {
                    System.out.println("-----------timer task-----------");
                    Message message = new Message();
                    message.what = 1;
                    timehandler.sendMessage(message);
                }
            };
            // Assigned before the schedule call below, so the immediate first run already finds
            // the handler set.
            timehandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        autoFaceDetect();
                    }
                    super.handleMessage(msg);
                }
            };

            facetimer.schedule(facetask, 0, 10 * 1000);
        }
    }

    Handler timehandler;

    /**
     * Installs a preview callback like the one in FaceDetectorListener; each timer tick replaces
     * it, and it captures only when changeStatus(2) has armed shouldDetect. Exceptions, such as
     * the one raised when no camera is open yet, are swallowed.
     */
    private void autoFaceDetect() {
        System.out.println("------------autoFaceDetect");
        try {

            mCamera.setPreviewCallback(new Camera.PreviewCallback() {

                public void onPreviewFrame(byte[] data, Camera camera) {

                    if (shouldDetect) {
                        shouldDetect = false;

                        Log.e("Camera", "onPreviewFrame()");
                        byte[] datas = convertYuvToJpeg(data, camera);
                        Bitmap bmps = BitmapFactory.decodeByteArray(datas, 0, datas.length);

                        Matrix m = new Matrix();
                        if (Build.MODEL.contains("rk3399")) {
                            m.setRotate(90);
                        } else {
                            m.setRotate(-90);
                        }
                        Bitmap newbmp = Bitmap.createBitmap(bmps, 0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, m, true);


                        String bitStr = EncryptUtils.bitmapToBase64(ImageCompressL(newbmp));

                        if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("1")) {

                            faceDetect(bitStr, currentImgStr);

                        } else if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("2")) {
                            idCardAuth(bitStr);


                        }


                    }

                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * cancel drops scheduled runs, purge clears the cancelled task from the queue, and nulling the
     * field lets startFaceTimer build a new timer later.
     */
    private void stopFaceTimer() {
        if (facetimer != null) {
            facetimer.cancel();
            facetimer.purge();
            facetimer = null;
        }
    }


    /**
     * Stops the capture timer when the screen leaves the foreground; the camera itself is released
     * in surfaceDestroyed, and onStart rebuilds the screen on return.
     */
    @Override
    protected void onStop() {
        WebSocketService.sendMessage(WebSocketService.HEART, "FaceDetectorActivity onStop", null , -1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopFaceTimer();
            }
        });

        super.onStop();
    }


    /**
     * Reports the click over the socket, then closes the screen.
     */
    public void backBtnClicked(View view) {
        WebSocketService.sendMessage(WebSocketService.HEART, "FaceDetectorActivity backBtn OnClick", null , -1);
        finish();
    }
}
