/*
 * Runs a face verification step: init builds the view and gets a reference photo, detect turns one
 * camera preview frame into a base64 image and sends it to a remote face service, and changeStatus
 * runs a timed status cycle that shows the result and decides whether to retry or finish. The
 * shouldDetect flag ties them together: detect clears it when it takes a frame, and only
 * changeStatus(2) or setShouldDetectTrue set it again, so one frame is checked per attempt. Status
 * reaches the view through a Handler, and the final outcome reaches the owner through
 * RecordFaceDetectCallback after a 3 second delay.
 */
package com.aldetia.artplatform.ui.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.result.FaceDetectResult;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.wuzy.photoviewex.PhotoView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RecordFaceDetect {
    private Context context;
    private RecordFaceDetectCallback callback;
    private TextView face_detect_button;
    private TextView face_status_text;
    private ImageView face_status_image;
    /**
     * Base64 of the reference photo that faceType "1" compares against; it stays null when init
     * finds no URL, bitmap or local file.
     */
    private String currentImgStr;
    /**
     * Volatile because init writes it on one thread while detect reads it from the camera preview
     * callback; detect waits until this download thread has finished.
     */
    private volatile Thread headThread;
    /**
     * Starts true so the first frame detect receives is used, once any head download has ended.
     */
    private Boolean shouldDetect=true;
    private int verifyNum;
    /**
     * Counts failures that led to a retry; compared with verifyNum in changeStatus(4) to decide
     * when to stop retrying.
     */
    private int detectCount=0;
    /**
     * "1" means that after the last failure the owner gets onFaceDetectSkipCallback; any other
     * value gets onFaceDetectCantSkipCallback.
     */
    private String verifySkip;
    private boolean isHorizontal;
    private String cameraType;

    public RecordFaceDetect(Context context, RecordFaceDetectCallback callback,int verifyNum,String verifySkip,boolean isHorizontal,String cameraType){
        this.context=context;
        this.callback=callback;
        this.verifyNum=verifyNum;
        System.out.println("-------------verifyNum is "+verifyNum);
        this.verifySkip=verifySkip;
        System.out.println("-------------verifySkip is "+verifySkip);
        this.isHorizontal=isHorizontal;
        this.cameraType=cameraType;
    }

    public View init(){

        // The reference photo source is chosen in this order: a non-blank head URL, then an
        // in-memory head bitmap, then the saved usbUserPhoto.jpg file.
        if(MyApplication.getInstance().getMyExam().getHeadUrl()!=null&&
                !MyApplication.getInstance().getMyExam().getHeadUrl().trim().equalsIgnoreCase("")
                &&!MyApplication.getInstance().getMyExam().getHeadUrl().trim().isEmpty()){
            // The download runs on its own thread so init can return the view at once;
            // currentImgStr is only set when this thread ends.
            headThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap=Tools.getBitmapFromURL(MyApplication.getInstance().getMyExam().getHeadUrl());
                    int bitmapHeight=bitmap.getHeight();
                    int bitmapWidth=bitmap.getWidth();
                    System.out.println("bitmapHeight is "+bitmapHeight+" bitmapWidth is "+bitmapWidth);
                    // A landscape download is turned -90 degrees so the reference is upright, e.g.
                    // a 640x480 image becomes 480x640 before it is compressed.
                    if (bitmapHeight< bitmapWidth){
                        Matrix matrix = new Matrix();
                        matrix.setRotate(-90);
                        bitmap= Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
                    }
                    bitmap=Tools.ImageCompressL(bitmap);
                    currentImgStr= EncryptUtils.bitmapToBase64(bitmap);
                }
            });
            headThread.start();

        }else if(MyApplication.getInstance().getMyExam().getHeadBitmap()!=null){
            currentImgStr=EncryptUtils.bitmapToBase64(MyApplication.getInstance().getMyExam().getHeadBitmap());
        }else if(Tools.fileIsExists(URLUtils.SAVEPATH + "/usbUserPhoto.jpg")){
            Bitmap bitmap = Tools.getNativeImage(URLUtils.SAVEPATH + "/usbUserPhoto.jpg");
            currentImgStr=EncryptUtils.bitmapToBase64(bitmap);
        }

        View view;
        // isHorizontal picks the landscape or portrait layout; both must have the same view ids
        // used below.
        if(isHorizontal){
            view= LayoutInflater.from(context).inflate(R.layout.record_face_detect_horizontal, null);
        }else{
            view= LayoutInflater.from(context).inflate(R.layout.record_face_detect, null);
        }

        face_status_text=view.findViewById(R.id.face_status_text);
        face_status_text.setText("");
        face_status_text.setVisibility(View.INVISIBLE);
        face_status_image=view.findViewById(R.id.face_status_image);
        face_status_image.setImageDrawable(null);
        PhotoView faceImage = (PhotoView) view.findViewById(R.id.face_detect_image);
        // Shows a fixed face guide image at its full size in the PhotoView.
        Glide.with(context).load(R.drawable.face)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into(faceImage);

        face_detect_button=(TextView)view.findViewById(R.id.face_detect_button);
        // The button does not start detection here; it only tells the owner through
        // onFaceDetectStartCallback.
        face_detect_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callback.onFaceDetectStartCallback();
            }
        });

        return view;
    }

    /**
     * Takes a raw preview frame, makes it an upright compressed image, and sends it to the check
     * chosen by the exam's faceType.
     */
    public void detect(byte[] data,Camera camera){
        // Frames are skipped while an attempt is in progress or the reference photo is still
        // downloading, so no request is sent before currentImgStr is set.
        if(shouldDetect&&(headThread==null||!headThread.isAlive())){
            // Cleared before any work so the following preview frames are dropped until
            // changeStatus(2) allows the next attempt.
            shouldDetect=false;
            byte[] bytes=Tools.convertYuvToJpeg(data,camera);
            Bitmap bitmap0 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Matrix matrix = new Matrix();
            // Devices whose model name contains rk3399 always turn 180 degrees; other devices turn
            // only in portrait, 90 for camera type "2" and -90 otherwise, and landscape frames are
            // left as they are.
            if(android.os.Build.MODEL.contains("rk3399")) {
                matrix.setRotate(180);
            }else{
                if(!isHorizontal){
                    if(cameraType.equalsIgnoreCase("2")){
                        matrix.setRotate(90);
                    }else{
                        matrix.setRotate(-90);
                    }
                }
            }

            // Applies the rotation to the whole decoded frame, using the preview size as width and
            // height, e.g. 640x480 with a 90 degree turn gives a 480x640 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(bitmap0, 0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, matrix, true);
            String base64=EncryptUtils.bitmapToBase64(Tools.ImageCompressL(bitmap));
            // faceType "1" compares the frame with the reference photo and "2" checks it against
            // the exam's ID name and number; any other value sends nothing, so shouldDetect stays
            // false until setShouldDetectTrue is called.
            if(MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("1")){
                faceDetect(base64,currentImgStr);
            }else if(MyApplication.getInstance().getMyExam().getFaceType().equalsIgnoreCase("2")){
                idCardAuth(base64);
            }
        }
    }

    /**
     * Sends a face compare request with src as the live frame and dst as the reference, and maps
     * the reply to status 3 (pass) or 4 (fail).
     */
    private void faceDetect(String src,String dst){
        System.out.println("=====================这里人脸对比 +"+dst+"  ==========  ");
        // The service URL and the ak/sk key pair come from Tools.getFaceInfo on each call, and a
        // new Retrofit client is built every time.
        String url=Tools.getFaceInfo().getUrl();
        String sk=Tools.getFaceInfo().getSk();
        String ak=Tools.getFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        Gson gson = new Gson();
        map.put("type", "1");
        map.put("src", src);
        map.put("dst", dst);
        // anti_spoof is sent as 0; the reply's is_fake flag is still checked below.
        map.put("anti_spoof", 0);
        String json=gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // The header is ak, a colon, then a signature of this exact JSON string made with sk, so
        // the body sent must be the same string that was signed.
        String headers=ak+":"+ EncryptUtils.signParams(json,sk);
        Call<FaceDetectResult> call = request.match(body,headers);

        call.enqueue(new retrofit2.Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                // A null body, a non-zero code, a fake flag or a network failure all go to status
                // 4, so every reply ends in exactly one changeStatus call.
                if(response.body()!=null){
                    if(response.body().getCode()==0){
                        if(response.body().isIs_fake()){
                            changeStatus(4);
                        }else{
                            // Passes when confidence is at least the first threshold, e.g.
                            // confidence 0.82 with threshold "0.8" gives status 3; the threshold
                            // arrives as an object and is parsed as a float through its text.
                            if(response.body().getConfidence()>=Float.parseFloat(response.body().getThresholds().get(0).toString())){
                                changeStatus(3);
                            }else{
                                changeStatus(4);
                            }
                        }
                    }else{
                        changeStatus(4);
                    }
                }else{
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
     * Checks the live frame against the exam's ID name and ID number instead of a reference photo;
     * the result is mapped to 3 or 4 like faceDetect, but without the is_fake check.
     */
    private void idCardAuth(String img){
        System.out.println("------------idCardAuth");
        String url=Tools.getFaceInfo().getUrl();
        String sk=Tools.getFaceInfo().getSk();
        String ak=Tools.getFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        map.put("name", MyApplication.getInstance().getMyExam().getIdName());
        map.put("img", img);
        map.put("type", "1");
        map.put("id_number", MyApplication.getInstance().getMyExam().getIdCardNo());
        Gson gson = new Gson();
        String json=gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        String headers=ak+":"+ EncryptUtils.signParams(json,sk);
        Call<FaceDetectResult> call = request.idCardAuth(body,headers);

        call.enqueue(new retrofit2.Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                if(response.body()!=null){
                    if(response.body().getCode()==0){
                        if(response.body().getConfidence()>=Float.parseFloat(response.body().getThresholds().get(0).toString())){
                            changeStatus(3);
                        }else{
                            changeStatus(4);
                        }
                    }else{
                        changeStatus(4);
                    }
                }else{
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
     * context must be an Activity. The change is posted to the UI thread so that callers on any
     * thread can use it.
     */
    public void hideButton(){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                face_detect_button.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on the UI thread like hideButton, and also hides the status text while keeping its
     * space, so only the button shows.
     */
    public void showButton(){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                face_status_text.setVisibility(View.INVISIBLE);
                face_detect_button.setVisibility(View.VISIBLE);
            }
        });
    }

    // 1: prepare, 2: verifying, 3: passed, 4: failed
    public void changeStatus(int status){
        // Each status posts its message to the handler and, where needed, schedules the next step
        // 3000 ms later on a new Timer thread. For example, a failure runs 4, then 1 after 3 s,
        // then 2 after another 3 s, and step 2 lets detect take a new frame.
        Message message=new Message();
        switch (status){
            case 1:
                message.what=1;
                handler.sendMessage(message);
                TimerTask task0 = new TimerTask() {
                    @Override
                    public void run() {
                        changeStatus(2);
                    }
                };
                new Timer().schedule(task0, 3000);
                break;
            case 2:
                message.what=2;
                // Reopening the gate here is what lets the next preview frame start a new attempt
                // after the prepare delay.
                shouldDetect=true;
                handler.sendMessage(message);
                break;
            case 3:
                message.what=3;
                handler.sendMessage(message);
                // After a pass, the status shows for 3 s before the owner is told through
                // onFaceDetectSkipCallback.
                TimerTask task1 = new TimerTask() {
                    @Override
                    public void run() {
                        callback.onFaceDetectSkipCallback();
                    }
                };
                new Timer().schedule(task1, 3000);
                break;
            case 4:
                // With verifyNum 2, the first three failures pass this check (counts 0, 1, 2),
                // show the failure and retry; the fourth failure (count 3) ends here. No status
                // message is sent and no retry is scheduled; only the owner callback fires after 3
                // s.
                if (detectCount>verifyNum){
                    if(verifySkip.equalsIgnoreCase("1")){
                        TimerTask task2 = new TimerTask() {
                            @Override
                            public void run() {
                                callback.onFaceDetectSkipCallback();
                            }
                        };
                        new Timer().schedule(task2, 3000);
                    }else {
                        TimerTask task3 = new TimerTask() {
                            @Override
                            public void run() {
                                callback.onFaceDetectCantSkipCallback();
                            }
                        };
                        new Timer().schedule(task3, 3000);
                    }
                }else{
                    message.what=4;
                    detectCount++;
                    handler.sendMessage(message);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            changeStatus(1);
                        }
                    };
                    new Timer().schedule(task, 3000);
                }
                break;
        }
    }

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that builds
     * RecordFaceDetect; the timer and network threads reach the views only through these messages.
     */
    private Handler handler=new Handler(){
        public void handleMessage(Message message){
            switch (message.what){
                case 1:
                    face_status_text.setText("准备验证...");
                    face_status_text.setBackground(context.getResources().getDrawable(R.drawable.green_shape_round));
                    face_status_text.setVisibility(View.VISIBLE);
                    face_status_image.setImageDrawable(null);
                    break;
                case 2:
                    // Each status from 2 to 4 also sends a matching FACE, FACE_SUCCESS or FACE_ERR
                    // event through WebSocketService before the view is updated.
                    WebSocketService.sendMessage(WebSocketService.FACE,"FaceDetectorActivity FACE",null,-1);
                    face_status_text.setText("正在验证...");
                    face_status_text.setBackground(context.getResources().getDrawable(R.drawable.green_shape_round));
                    face_status_text.setVisibility(View.VISIBLE);
                    face_status_image.setImageDrawable(null);
                    break;
                case 3:
                    WebSocketService.sendMessage(WebSocketService.FACE_SUCCESS,"FaceDetectorActivity FACE_SUCCESS",null,-1);
                    face_status_text.setText("通过验证");
                    face_status_text.setBackground(context.getResources().getDrawable(R.drawable.green_shape_round));
                    face_status_text.setVisibility(View.VISIBLE);
                    face_status_image.setImageDrawable(context.getResources().getDrawable(R.drawable.reconize_status_ok));
                    break;
                case 4:
                    WebSocketService.sendMessage(WebSocketService.FACE_ERR,"FaceDetectorActivity FACE_ERR",null,-1);
                    face_status_text.setText("未通过验证");
                    face_status_text.setBackground(context.getResources().getDrawable(R.drawable.record_shape));
                    face_status_text.setVisibility(View.VISIBLE);
                    face_status_image.setImageDrawable(context.getResources().getDrawable(R.drawable.reconize_status_fail));
                    break;
                default:
                    face_status_text.setText("准备验证...");
                    face_status_text.setVisibility(View.VISIBLE);
                    face_status_text.setBackground(context.getResources().getDrawable(R.drawable.green_shape_round));
                    break;
            }
        }
    };

    /**
     * Lets the owner reopen the detect gate directly, without going through the timed changeStatus
     * cycle.
     */
    public void setShouldDetectTrue(){
        shouldDetect=true;
    }

}
