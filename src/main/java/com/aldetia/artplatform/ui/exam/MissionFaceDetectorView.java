/*
 * Shows a round front-camera preview inside a mission layout and verifies the exam user's face by
 * sending one captured preview frame to a remote face service. The frame is compared either with
 * the user's reference photo or with their name and identity-card number. initView loads the
 * reference image (from the network on a background thread, from a stored bitmap or from a local
 * file), sizes the preview, starts the status loop with changeStatus(1) and registers the camera
 * surface callbacks. When the surface exists, the camera opens and starts hardware face detection,
 * or a 10-second timer if hardware detection is unavailable. Either path installs a preview
 * callback that uploads a single frame each time changeStatus(2) sets shouldDetect. The service
 * callbacks call changeStatus(3) or changeStatus(4), and failures loop back to state 1 until
 * detectCount passes 2. The UI changes go through handler, and success stops the timer and
 * notifies the callback.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.result.FaceDetectResult;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The inflated layout, not this View, is what initView adds to mission_layout. This object holds
 * the camera, the verification state and the handlers, and it supplies getResources for the status
 * drawables.
 */
public class MissionFaceDetectorView extends View {
    private static final int REQUEST_CAMERA_CODE = 256;
    View faceDetectorView;
    private final static String TAG = MissionFaceDetectorView.class.getSimpleName();
    private AlertDialog.Builder builder;
    private SurfaceView surfaceView;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * One-shot arming flag. changeStatus(2) sets it, and the first preview frame that sees it
     * clears it before processing, so each verification round uploads exactly one frame.
     */
    private Boolean shouldDetect = false;
    private TextView statusText;
    private ImageView statusImage;
    private TextView tipText;

    private StepListModel stepListModel;
    private RelativeLayout mission_layout;
    private RelativeLayout mission_btn_layout;

    private MissionFaceDetectorCallback callback;

    private String currentImgStr;
    /**
     * Written by the download thread and read by the delayed status step on the main thread, hence
     * volatile. While it is true, the loop stays in state 1 instead of advancing to detection.
     */
    private volatile boolean headLoading = false;
    /**
     * Counts the failures shown so far and is seeded in initView. Once it is above 2, a failure is
     * turned into a pass. Starting from 0, three failures are shown (the count rises to 1, 2, 3)
     * and the fourth failing result calls changeStatus(3).
     */
    private int detectCount = 0;

    //只能打开后置摄像头时为true
    private boolean isBackCamera = false;

    private Context context;

    private Dialog mDialog;

    /**
     * Only stores collaborators. Nothing is inflated and no camera is touched until initView is
     * called.
     */
    public MissionFaceDetectorView(Context context, StepListModel stepListModel,
                                   RelativeLayout mission_layout,
                                   RelativeLayout mission_btn_layout,
                                   MissionFaceDetectorCallback callback) {
        super(context);
        this.context = context;
        this.stepListModel = stepListModel;
        this.mission_layout = mission_layout;
        this.mission_btn_layout = mission_btn_layout;
        this.callback = callback;

    }

    /**
     * Must be called once after construction. The surface callback is registered in
     * openSurfaceView before the layout is added to mission_layout, so surfaceCreated cannot fire
     * before it is listened for.
     */
    public void initView() {
        Tools.getPersistentObject();
        // A larger starting value means fewer failures are shown before a failure counts as a
        // pass. With a seed of 2, one failure is shown (count becomes 3) and the next one passes.
        detectCount = URLUtils.FACE_DETECT_NUM;
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        faceDetectorView = mLayoutInflater.inflate(R.layout.activity_face, null);

        RelativeLayout layout = faceDetectorView.findViewById(R.id.warn_title_layout);
        layout.setVisibility(View.GONE);

        // Created here and closed again at the start of openSurfaceView.
        mDialog = LoadDialogUtils.createLoadingDialog(context, "");

        //获取当前考试用户的头像
        if (MyApplication.getInstance().getMyExam().getHeadUrl() != null
                && !MyApplication.getInstance().getMyExam().getHeadUrl().trim().equalsIgnoreCase("")
                && !MyApplication.getInstance().getMyExam().getHeadUrl().trim().isEmpty()) {
            //当前网络的图片
            headLoading = true;
            // The fetch runs off the main thread because it does network I/O. headLoading was set
            // before start(), so the 3-second check in changeStatus(1) keeps waiting until this
            // thread finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //首先尝试联网获取头像
                    Bitmap www3 = Tools.getBitmapFromURL(MyApplication.getInstance().getMyExam().getHeadUrl());

                    if (www3 != null) {
                        int bitmapHeight = www3.getHeight();
                        int bitmapWidth = www3.getWidth();
                        System.out.println("bitmapHeight is " + bitmapHeight + " bitmapWidth is " + bitmapWidth);
                        //横向的图片逆时针旋转90度
                        if (bitmapHeight < bitmapWidth) {
                            // A landscape photo such as 800x600 rotated by -90 degrees becomes
                            // 600x800, which matches the portrait frames captured later.
                            Matrix m = new Matrix();
                            m.setRotate(-90);
                            www3 = Bitmap.createBitmap(www3, 0, 0, bitmapWidth, bitmapHeight, m, false);
                        }

                        //对成像进行压缩
                        www3 = ImageCompressL(www3);
                        //将bitmap转换成base64码
                        currentImgStr = EncryptUtils.bitmapToBase64(www3);
                        // Cleared only after currentImgStr is assigned, so on this path
                        // verification never arms before the reference string exists.
                        headLoading = false;
                    } else {
                        // Cleared even on failure so that the status loop can move on.
                        // currentImgStr keeps whatever value it had, which is null if nothing set
                        // it earlier.
                        headLoading = false;
                        // Toasts must run on the main looper, and this code is on the download
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Tools.showToast(context, "当前网络问题，请更换网络");
                            }
                        });
                    }
                }
            }).start();

        } else {
            //存储在Bitmap里面的已经处理过的头像
            if (MyApplication.getInstance().getMyExam().getHeadBitmap() != null) {
                // The stored bitmap is encoded as is, without the rotation or scaling applied to
                // network photos.
                currentImgStr = EncryptUtils.bitmapToBase64(MyApplication.getInstance().getMyExam().getHeadBitmap());
            } else {
                // Last fallback. If the file does not exist, currentImgStr stays null.
                if (Tools.fileIsExists(URLUtils.SAVEPATH + "/usbUserPhoto.jpg")) {
                    Bitmap fileBitmap = Tools.getNativeImage(URLUtils.SAVEPATH + "/usbUserPhoto.jpg");
                    currentImgStr = EncryptUtils.bitmapToBase64(fileBitmap);
                }
            }
        }

        surfaceView = faceDetectorView.findViewById(R.id.surfaceView);
        surfaceView.setOutlineProvider(new ViewOutlineProvider() {
            //重写getOutline()返回圆角轮廓
            @Override
            public void getOutline(View view, Outline outline) {
                // The visible rect only provides the width and height. The outline itself is built
                // from the view's own origin.
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int leftMargin = 0;
                int topMargin = 0;
                Rect selfRect = new Rect(leftMargin, topMargin,
                        rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
                // The radius is a third of the screen width and the view side is two thirds, so
                // the rounded rect becomes a full circle. With a 1080-pixel width, the side is 720
                // and the radius is 360.
                outline.setRoundRect(selfRect,
                        Tools.getDisplayMetrics(context).widthPixels / 3);
            }
        });
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        // Integer division happens first. A 1080 width gives 360*2=720, and a 1000 width gives
        // 333*2=666.
        layoutParams.height = Tools.getDisplayMetrics(context).widthPixels / 3 * 2;
        layoutParams.width = Tools.getDisplayMetrics(context).widthPixels / 3 * 2;


        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setClipToOutline(true); //裁减


        ImageView faceCircle = faceDetectorView.findViewById(R.id.face_circle);
        // The ring shares the very same LayoutParams object as the surface, so it always has the
        // preview's size.
        faceCircle.setLayoutParams(layoutParams);
        faceCircle.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotaterepeat));

        ImageView faceCircle_noAnim = faceDetectorView.findViewById(R.id.face_circle_noAnim);
        // Reassigned to the static ring's own params so the 2.4 scaling below does not also resize
        // the surface and the animated ring.
        layoutParams = faceCircle_noAnim.getLayoutParams();
        // The integer third is multiplied as a double and then truncated. 1080 gives 360*2.4=864,
        // and 1000 gives 333*2.4=799.2, which becomes 799.
        layoutParams.height = (int) (Tools.getDisplayMetrics(context).widthPixels / 3 * 2.4);
        layoutParams.width = (int) (Tools.getDisplayMetrics(context).widthPixels / 3 * 2.4);
        faceCircle_noAnim.setLayoutParams(layoutParams);

        statusText = faceDetectorView.findViewById(R.id.face_status_text);
        statusImage = faceDetectorView.findViewById(R.id.face_status_image);
        statusImage.setImageDrawable(null);

        tipText = faceDetectorView.findViewById(R.id.tip_status_text);
        // Starts the status loop before the camera opens. Detection can only be armed 3 seconds
        // later, at the earliest.
        changeStatus(1);//准备验证

        //打开摄像头显示在屏幕上
        openSurfaceView();

        //模块布局增加前置UI插件
        mission_layout.addView(faceDetectorView);

    }

    //1 准备验证，2正在验证，3通过验证，4未通过验证
    public void changeStatus(int status) {
        Message msg = new Message();
        switch (status) {
            case 1:
                msg.what = 1;
                handler.sendMessage(msg);
                //3秒后提示正在验证
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        changeStatus(headLoading ? 1 : 2);
                    }
                };
                // The TimerTask is used only as a Runnable posted to handler and is never
                // scheduled on a Timer. Every 3 seconds, state 1 repeats while headLoading is true
                // and otherwise advances to 2.
                handler.postDelayed(task, 3000);
                break;
            case 2:
                msg.what = 2;
                //开启人脸检测
                shouldDetect = true;
                handler.sendMessage(msg);
                break;
            case 3:
                msg.what = 3;
                handler.sendMessage(msg);
                break;
            case 4:
                // Once enough failures have been counted, a failure is reported as a pass instead.
                if (detectCount > 2) {
                    changeStatus(3);
                    return;
                }
                msg.what = 4;
                handler.sendMessage(msg);
                // Incremented after the check and the message, so the count shown before the next
                // check includes this failure.
                detectCount++;

                task = new TimerTask() {
                    @Override
                    public void run() {
                        changeStatus(1);
                    }
                };
                // A retry goes back to state 1, which waits another 3 seconds before arming. The
                // next frame is therefore captured about 6 seconds after the failure is shown.
                handler.postDelayed(task, 3000);
                break;
            default:
                msg.what = 1;
                handler.sendMessage(msg);
                break;
        }
    }

    /**
     * Shared by both capture paths. Only the first reference-photo comparison is delayed by a
     * random 0 to 2999 ms, and later ones are sent immediately.
     */
    private boolean firstIn = true;
    /**
     * Created with the no-argument constructor while the view is being constructed, so it runs on
     * that thread's looper. It is the only place the status texts and images are changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                default:
                    statusText.setText("准备验证...");
                    break;
                case 1:
                    statusText.setText("准备验证...");
                    tipText.setText("请直视屏幕\n将头部放置在指定区域内");
                    statusImage.setImageDrawable(null);
                    break;
                case 2:
                    // Each time detection is armed, WebSocketService is notified of the FACE
                    // state.
                    WebSocketService.sendMessage(WebSocketService.FACE, "FaceDetectorActivity FACE", null, -1);
                    statusText.setText("正在验证...");
                    tipText.setText("请不要移动");
                    statusImage.setImageDrawable(null);
                    break;
                case 3:
                    WebSocketService.sendMessage(WebSocketService.FACE_SUCCESS, "FaceDetectorActivity FACE_SUCCESS", null, -1);
                    statusText.setText("通过验证");
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_ok));

                    ((MissionActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopFaceTimer();
                            callback.onFaceDetectorFinishCallback();
                        }
                    });

                    break;
                case 4:
                    WebSocketService.sendMessage(WebSocketService.FACE_ERR, "FaceDetectorActivity FACE_ERR", null, -1);
                    statusText.setText("未通过验证");
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_fail));
                    break;
            }
        }

        ;
    };

    //打开前置摄像头
    private void openSurfaceView() {
        LoadDialogUtils.closeDialog(mDialog);
        mHolder = surfaceView.getHolder();//获取holder
        //对SurfaceView的生命周期进行监听
        mHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The null check keeps a second surfaceCreated from opening the camera again while
                // one is held.
                if (mCamera == null) {
                    //寻找能用的摄像头id
                    int numberOfCameras = Camera.getNumberOfCameras();//获取摄像头个数
                    // Stays 0 when no camera reports CAMERA_FACING_FRONT.
                    int cameraId = 0;
                    for (int i = 0; i < numberOfCameras; i++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        //寻找前置摄像头
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            cameraId = i;
                            break;
                        }
                    }

                    // With NEED_USB_CAMAERA set, the scanned front id is used. Otherwise id 1 is
                    // tried, and if opening it throws, id 0 is opened and isBackCamera is set. A
                    // single camera always uses id 0.
                    if (numberOfCameras == 2) {
                        if (URLUtils.NEED_USB_CAMAERA) {
                            mCamera = Camera.open(cameraId);//打开找到的前置摄像头
                        } else {
                            //检测摄像头能否使用
                            try {
                                mCamera = Camera.open(1);//尝试打开前置摄像头
                            } catch (Exception e) {
                                isBackCamera = true;
                                mCamera = Camera.open(0);//打开后置摄像头
                            }
                        }
                    } else if (numberOfCameras == 1) {
                        isBackCamera = true;
                        mCamera = Camera.open(0);//打开后置摄像头
                    } else if (numberOfCameras > 2) {
                        if (URLUtils.NEED_USB_CAMAERA) {
                            mCamera = Camera.open(cameraId);//打开找到的前置摄像头
                        } else {
                            //检测摄像头能否使用
                            try {
                                mCamera = Camera.open(1);//尝试打开前置摄像头
                            } catch (Exception e) {
                                isBackCamera = true;
                                mCamera = Camera.open(0);//打开后置摄像头
                            }
                        }
                    }

                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        int cameraPreviewWidth = 0;
                        int cameraPreviewHeight = 0;
                        //寻找宽高相等的预览尺寸
                        Iterator<Camera.Size> itos = parameters.getSupportedPreviewSizes().iterator();
                        while (itos.hasNext()) {
                            Camera.Size curSize = itos.next();
                            if (curSize.width == curSize.height) {
                                cameraPreviewWidth = curSize.width;
                                cameraPreviewHeight = curSize.height;
                                break;
                            } else {
                                System.out.println("-------parameters width is " + curSize.width + " height is " + curSize.height);
                            }
                        }

                        // The listener is installed before startFaceDetection is called, so the
                        // first detection events are not lost.
                        mCamera.setFaceDetectionListener(new FaceDetectorListener());

                        //如果没有适配的就用640x480
                        if (cameraPreviewWidth != 0 && cameraPreviewHeight != 0) {
                            parameters.setPreviewSize(cameraPreviewWidth, cameraPreviewHeight);//设置预览图片尺寸
                        } else {
                            parameters.setPreviewSize(640, 480);
                        }

                        mCamera.setParameters(parameters);
                        mCamera.setPreviewDisplay(surfaceHolder);//将相机内容通过surfaceHolder显示
                        //直插式的USB摄像头，要顺时针旋转270
                        if (URLUtils.NEED_USB_CAMAERA) {
                            mCamera.setDisplayOrientation(270);
                        } else {
                            mCamera.setDisplayOrientation(90);
                        }
                        mCamera.startPreview();
                        // Hardware face detection can only be started after startPreview.
                        startFaceDetection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
                // Without a surface there is nothing to attach the preview to, so the restart is
                // skipped.
                if (mHolder.getSurface() == null) {
                    Log.e(TAG, "mHolder.getSurface() == null");
                    return;
                }

                //停止预览效果
                try {
                    // Stopping can throw if the preview was not running, so the error is logged
                    // and the restart continues.
                    mCamera.stopPreview();
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping camera preview: " + e.getMessage());
                }


                // 重新设置预览效果
                try {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();

                    // Face detection stops together with the preview, so it is started again after
                    // every restart.
                    startFaceDetection();
                } catch (Exception e) {
                    Log.d(TAG, "Error starting camera preview: " + e.getMessage());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                //回收camera资源
                stopFaceTimer();
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        });
    }

    /**
     * Writes bmp as a JPEG at quality 100 into URLUtils.SAVEPATH, creating the folder if needed.
     * It then broadcasts a media scan so the gallery picks the file up. Write errors are shown as
     * a toast.
     */
    public void saveImageToGallery(Context context, Bitmap bmp) {
        System.out.println("-------------进来了么");
        // 声明文件对象
        File file = null;
        // 声明输出流
        FileOutputStream outStream = null;
        File fileDir = new File(URLUtils.SAVEPATH);

        if (!fileDir.exists()) {
            Log.e(TAG, "去创建文件夹");
            fileDir.mkdirs();
        }
        // The millisecond timestamp keeps names distinct unless two saves happen in the same
        // millisecond.
        String fileName = "djgx_"+System.currentTimeMillis()+".jpg";
        file = new File(fileDir, fileName);
        try {
            System.out.println("开始保存图片");
            // 获得文件输出流对象
            outStream = new FileOutputStream(file);
            // 将图片压缩成JPEG格式存储
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            // 输出缓冲
            outStream.flush();
            // 关闭输出流
            outStream.close();
            // 通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)));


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
     * 按尺寸缩放图片
     *
     * @param bitmap
     */
    private Bitmap ImageCompressL(Bitmap bitmap) {
        double compressionLimit = Math.sqrt(400 * 1600);
        if (bitmap.getWidth() > compressionLimit
                || bitmap.getHeight() > compressionLimit) {

            Matrix matrix = new Matrix();
            double ratio_w = compressionLimit / bitmap.getWidth();
            double ratio_h = compressionLimit / bitmap.getHeight();
            float ratio = (float) Math.min(ratio_w, ratio_h);
            matrix.postScale(ratio, ratio);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }


    /**
     * Holds the frame string most recently passed to faceDetect.
     */
    private String curImg;

    /**
     * Compares the captured frame (src) with the reference photo (dst) in one asynchronous
     * request. Every outcome ends in changeStatus(3) or changeStatus(4), which continues the
     * status loop.
     */
    private void faceDetect(String curImg, String targetImg) {
        System.out.println("=====================这里人脸对比 +" + targetImg + "  ==========  ");

        this.curImg = curImg;
        String baidu_api_url = Tools.getFaceInfo().getUrl();
        String baidu_s = Tools.getFaceInfo().getSk();
        String baidu_ak = Tools.getFaceInfo().getAk();


        // A new Retrofit instance is built on every call from the current face settings, so
        // changed settings take effect on the next attempt.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baidu_api_url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> params = new HashMap<String, Object>();
        Gson gt = new Gson();
        params.put("type", "1");
        params.put("src", curImg);
        params.put("dst", targetImg);
        params.put("anti_spoof", 0);

        String string = gt.toJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), string);
        // The signature is computed over the exact JSON string that is sent as the body, so the
        // two must come from the same serialization.
        Call<FaceDetectResult> fr = request.match(body,
                baidu_ak + ":" + EncryptUtils.signParams(string, baidu_s));
        fr.enqueue(new retrofit2.Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                System.out.println("===============" + response.code());
                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        System.out.println("face code is " + response.body().getCode());
                        System.out.println("response.body().getConfidence()  is " + response.body().getConfidence());
                        // 相似分≥阈值:通过验证

                        if (response.body().isIs_fake()) {//判定为非真人则不通过
                            // A result flagged as fake always fails, whatever its confidence.
                            changeStatus(4);
                        } else if (response.body().getConfidence() >= Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                            changeStatus(3);
                        } else {
                            changeStatus(4);
                        }
                    } else {
                        System.out.println("face code is " + response.body().getCode());
                        if (response.body().getCode() == -2) {
                            // Forcing the count to 3 makes the changeStatus(4) below take the pass
                            // branch immediately.
                            detectCount = 3;
                        }

                        changeStatus(4);
                    }
                } else {
                    // A missing body, like a network failure in onFailure, counts as a failed
                    // attempt and goes through the retry logic.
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
     * 从相机的 预览回调数据 中进行的截取
     *
     * @param data   NV21格式
     * @param camera
     * @return
     */
    public byte[] convertYuvToJpeg(byte[] data, Camera camera) {
        YuvImage image = new YuvImage(data, ImageFormat.NV21,
                camera.getParameters().getPreviewSize().width,
                camera.getParameters().getPreviewSize().height,
                null);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(
                new Rect(0,
                        0,
                        camera.getParameters().getPreviewSize().width,
                        camera.getParameters().getPreviewSize().height),
                100,
                stream
        );
        byte[] imagebytes = stream.toByteArray();
        return imagebytes;
    }

    /**
     * Uses hardware face detection when the camera reports at least one detectable face. If it is
     * unsupported or starting it throws, capture falls back to the 10-second timer.
     */
    public void startFaceDetection() {
        // Try starting Face Detection
        // start face detection only *after* preview has started
        Camera.Parameters params = mCamera.getParameters();
        if (params.getMaxNumDetectedFaces() > 0) {
            // camera supports face detection, so can start it:
            try {
                mCamera.startFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();

                /**
                 * 如果接入的是USB摄像机，不支持人脸检测的话就用定时器的方式去识别
                 */
                ((MissionActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startFaceTimer();
                    }
                });
            }
        } else {
            /**
             * 如果接入的是USB摄像机，不支持人脸检测的话就用定时器的方式去识别
             */
            ((MissionActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startFaceTimer();
                }
            });
        }
    }

    /**
     * Checks the captured frame against the exam user's name and identity-card number. There is no
     * fake check and no code -2 handling here, so any non-zero code fails.
     */
    private void idCardAuth(String curImg) {
        System.out.println("------------idCardAuth");
        String baidu_api_url = Tools.getFaceInfo().getUrl();
        String baidu_s = Tools.getFaceInfo().getSk();
        String baidu_ak = Tools.getFaceInfo().getAk();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baidu_api_url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> params = new HashMap<String, Object>();
        //姓名，身份证号码，身份证照片信息
        params.put("name", MyApplication.getInstance().getMyExam().getIdName());
        params.put("img", curImg);

        params.put("type", "1");
        params.put("id_number", MyApplication.getInstance().getMyExam().getIdCardNo());

        Gson gt = new Gson();
        String string = gt.toJson(params);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), string);

        Call<FaceDetectResult> fr = request.idCardAuth(body,
                baidu_ak + ":" + EncryptUtils.signParams(string, baidu_s));
        fr.enqueue(new retrofit2.Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        // 相似分≥阈值:通过验证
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
     * Sets maximum JPEG quality and a 90-degree display orientation, and turns on
     * continuous-picture focus only when the camera lists that mode, since support differs between
     * devices.
     */
    private void setCameraParms(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();// 获取各项参数
        parameters.setJpegQuality(100);//设置图片品质

        // 这里注意：各手机支持的对焦模式不同，支持连续对焦时才设置
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.cancelAutoFocus();
        camera.setDisplayOrientation(90);
        camera.setParameters(parameters);
    }

    /**
     * The camera calls this repeatedly while hardware detection runs. Seeing any face proves the
     * hardware path works, so the fallback timer is stopped and the one-frame capture callback is
     * installed.
     */
    private class FaceDetectorListener implements Camera.FaceDetectionListener {
        @Override
        public void onFaceDetection(Camera.Face[] faces, final Camera camera) {
            if (faces.length > 0) {
                /**
                 * 说明当前页面是支持人脸检测的，关闭定时器
                 */
                ((MissionActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopFaceTimer();
                    }
                });

                try {
                    // Each detection event replaces the preview callback with an equivalent one.
                    // The callback does nothing unless shouldDetect has been armed.
                    mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        //byte[] data 持有的是YUV格式的图像数据
                        public void onPreviewFrame(byte[] data, final Camera camera1) {
                            if (shouldDetect) {
                                //每次开启检测只处理一帧
                                shouldDetect = false;
                                Log.e("Camera", "onPreviewFrame()");
                                byte[] imagebytes = convertYuvToJpeg(data, camera1);
                                Bitmap now_bitmap = BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length);

                                //预览图是横着的，旋转90度变成竖着的
                                Matrix matrix = new Matrix();
                                // The rotation direction depends on whether the device model
                                // string contains rk3399. Either way, a 640x480 frame becomes
                                // 480x640.
                                if (Build.MODEL.contains("rk3399")) {
                                    matrix.setRotate(90);
                                } else {
                                    matrix.setRotate(-90);
                                }
                                now_bitmap = Bitmap.createBitmap(now_bitmap, 0, 0,
                                        camera1.getParameters().getPreviewSize().width,
                                        camera1.getParameters().getPreviewSize().height, matrix, true);

                                // The frame is scaled to at most 800 pixels on its longer side
                                // before encoding, like the reference photo.
                                final String readyStr = EncryptUtils.bitmapToBase64(ImageCompressL(now_bitmap));
                                System.out.println("------------currentImgStr is " + currentImgStr);
                                // A face type of "1" compares the frame with the reference photo,
                                // and "2" checks it against identity-card data. Any other value
                                // sends nothing.
                                if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("1")) {
                                    if (firstIn) {
                                        firstIn = false;
                                        Random r = new Random();
                                        //延迟0到3000毫秒
                                        int leng = r.nextInt(3000);
                                        TimerTask task = new TimerTask() {
                                            @Override
                                            public void run() {
                                                faceDetect(readyStr, currentImgStr);
                                            }
                                        };
                                        Timer timer = new Timer();
                                        timer.schedule(task, leng);
                                    } else {
                                        faceDetect(readyStr, currentImgStr);
                                    }


                                } else if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("2")) {
                                    idCardAuth(readyStr);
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
     * The null check ensures only one timer exists. The TimerTask runs on the timer's own thread,
     * so it posts to timehandler, and autoFaceDetect then runs on the thread whose looper the
     * handler is bound to.
     */
    public void startFaceTimer(){
        if(facetimer == null){
            facetimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    System.out.println("-----------timer task-----------");
                    Message message = new Message();
                    message.what = 1;
                    timehandler.sendMessage(message);
                }
            };
            timehandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what==1){
                        autoFaceDetect();
                    }
                    super.handleMessage(msg);
                }
            };
            //每10秒触发一次识别
            facetimer.schedule(task,0, 10*1000);
        }
    }

    Timer facetimer;
    Handler timehandler;

    /**
     * Reinstalls the same one-frame capture callback used by the hardware path. It does not arm
     * shouldDetect itself, so a frame is uploaded only after changeStatus(2) has armed it.
     */
    private void autoFaceDetect(){
        System.out.println("------------autoFaceDetect");
        try {
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                //byte[] data 持有的是YUV格式的图像数据
                public void onPreviewFrame(byte[] data, final Camera camera1) {
                    if (shouldDetect) {
                        //每次开启检测只处理一帧
                        shouldDetect = false;
                        Log.e("Camera", "onPreviewFrame()");
                        byte[] imagebytes = convertYuvToJpeg(data, camera1);
                        Bitmap now_bitmap = BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length);

                        //预览图是横着的，旋转90度变成竖着的
                        Matrix matrix = new Matrix();
                        if (Build.MODEL.contains("rk3399")) {
                            matrix.setRotate(90);
                        } else {
                            matrix.setRotate(-90);
                        }
                        now_bitmap = Bitmap.createBitmap(now_bitmap, 0, 0,
                                camera1.getParameters().getPreviewSize().width,
                                camera1.getParameters().getPreviewSize().height, matrix, true);


                        final String readyStr = EncryptUtils.bitmapToBase64(ImageCompressL(now_bitmap));
                        if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("1")) {
                            if (firstIn) {
                                firstIn = false;
                                Random r = new Random();
                                //延迟0到3000毫秒也就是3秒
                                int leng = r.nextInt(3000);
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        faceDetect(readyStr, currentImgStr);
                                    }
                                };
                                Timer timer = new Timer();
                                timer.schedule(task, leng);
                            } else {
                                faceDetect(readyStr, currentImgStr);
                            }


                        } else if (MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("2")) {
                            idCardAuth(readyStr);
                        }


                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Cancels the timer, purges its queue and clears the field so that a later startFaceTimer can
     * create a fresh timer. Calling it when no timer exists does nothing.
     */
    private void stopFaceTimer(){
        if(facetimer!=null){
            facetimer.cancel();
            facetimer.purge();
            facetimer = null;
        }
    }
}
