package com.aldetia.artplatform.ui.test;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.ResultV2;
import com.aldetia.artplatform.ui.result.Steps;
import com.aldetia.artplatform.ui.test.rtc.QuestionSingleResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunCredentials;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.decode.DecodeUtils;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Live exam screen that walks the person through the configured verification steps (face match, QR
 * code) and then loads the exam question. configList holds Steps objects and step indexes into it.
 */
public class LiveActivity<Int> extends RtcBaseActivity implements Thread.UncaughtExceptionHandler, MediaDataAudioObserver, MediaDataVideoObserver, LiveFinishCallback {
    private int verifyQRCount = 0;
    private int step;
    private Timer cameraTimer;
    private int cameraStart;
    private RelativeLayout bottom_container;
    private String stem;
    private long questionId;
    long showStart;
    long showEnd;
    ArrayList<QuestionSingleResult> questionData;
    private Timer questionTimer;
    private String cameraBase64;
    private Bitmap cameraBitmap;
    private ArrayList configList;
    private Dialog mDialog;
    private MediaDataObserverPlugin mediaDataObserverPlugin;

    /**
     * Seconds the snapshot countdown starts from; setCameraTimerTask copies it into cameraStart on
     * every start.
     */
    private int countDown = 3;
    private boolean isCanRetake = true;
    private boolean isShowExamQuestion = false;

    public void cameraFaceSubmit(View v) {
        System.out.println("------------------------------submit----------------------");
        // step must be a valid index into configList here; the algorithm type picks which
        // verification path runs.
        Steps data = (Steps) configList.get(step);
        String verifyType = data.getAlgorithmType();
        if (verifyType.equalsIgnoreCase("face_match")) {
            RelativeLayout button = (RelativeLayout) findViewById(R.id.camera_submit_layout);
            // Both buttons turn gray and isCanRetake is cleared so a second tap cannot start
            // another check while this one is running.
            button.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));

            RelativeLayout retakeButton = (RelativeLayout) findViewById(R.id.re_layout);
            retakeButton.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
            isCanRetake = false;

            mDialog = LoadDialogUtils.createLoadingDialog(this, "");
            faceDetect(cameraBase64, true, data.getVerifyType());
        } else if (verifyType.equalsIgnoreCase("verify_qr_code")) {
            RelativeLayout button = (RelativeLayout) findViewById(R.id.camera_submit_layout);
            button.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
            isCanRetake = false;
            RelativeLayout retakeButton = (RelativeLayout) findViewById(R.id.re_layout);
            retakeButton.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
            // File writing and the two barcode decoders run off the UI thread. Results come back
            // through cameraActionHandler or the next snapshot.
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveMyBitmap(cameraBitmap, "camera", "jpg", LiveActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            myThread.start();


        } else if(verifyType.equalsIgnoreCase("null")){
            updateStatus("submit_work");
        }

    }

    /***
     * 图片的保存
     * @param mBitmap
     */
    public void saveMyBitmap(Bitmap mBitmap, String bitName, String picType, Context con) {

        // Files go to filesDir/images/<bitName>.<picType>. cameraFaceOnSucess reads mask images
        // from the same folder.
        File dirs = new File(con.getFilesDir() + "/images/");
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        File f = new File(con.getFilesDir() + "/images/" + bitName + "." + picType);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }

        // Only the jpg path is cropped, brightened and decoded. A png is written unchanged and
        // never decoded.
        if (picType.equalsIgnoreCase("jpg")) {
            mBitmap = centerSquareScaleBitmap(mBitmap, 300);
            Canvas canvas = new Canvas(mBitmap);
            Paint paint = new Paint();
            // Multiplies R, G and B by 1.5 and leaves alpha as is, so dim codes decode more
            // easily. A channel at 200 would reach 300 and clamps at 255.
            ColorMatrix cm = new ColorMatrix(new float[]{
                    1.5f, 0, 0, 0, 0,
                    0, 1.5f, 0, 0, 0,
                    0, 0, 1.5f, 0, 0,
                    0, 0, 0, 1f, 0,});//参数表示亮度
            ColorMatrix ccm = new ColorMatrix();
            ccm.postConcat(cm);
            paint.setColorFilter(new ColorMatrixColorFilter(ccm));

            // The filtered drawing goes back onto the same bitmap, so the saved JPEG and the
            // decoders both see the brightened image.
            canvas.drawBitmap(mBitmap, 0, 0, paint);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } else if (picType.equalsIgnoreCase("png")) {
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        }

        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }

        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }

        if (picType.equalsIgnoreCase("jpg")) {
            // Both decoders get the same bitmap. When both succeed, the Zbar text wins.
            String resultZbar = new DecodeUtils(10003).decodeWithZbar(mBitmap);
            String resultXing = new DecodeUtils(10003).decodeWithZxing(mBitmap);
            System.out.println("resultZbar is "+resultZbar);
            System.out.println("resultXing is "+resultXing);

            if(resultZbar == null && resultXing == null){
                if(verifyQRCount > 6){ //识别次数大于六次后不识别，使用用户拍照验证同时切换界面，否则一直循环
                    verifyQRCount = 0;
                    codeDetect(cameraBase64);
                }else{
                    // No code was found, so another snapshot is requested. This repeats until a
                    // code decodes or the counter check above passes.
                    if(mediaDataObserverPlugin != null){
                        mediaDataObserverPlugin.savePersonSnapshot();
                    }

                }
            } else {
                String finalResult = resultZbar != null ? resultZbar : resultXing;
                // what = 6 carries the decoded text to the handler on the UI thread.
                Message msg = new Message();
                msg.what = 6;
                msg.obj = finalResult;
                cameraActionHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Returns null for a null bitmap or a non-positive edge. If either side is not longer than
     * edgeLength, the input comes back uncropped.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
        if (null == bitmap || edgeLength <= 0) {
            return null;
        }
        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();
        if (widthOrg > edgeLength && heightOrg > edgeLength) {
            int longerEdge = (int) (edgeLength * Math.max(widthOrg, heightOrg) / Math.min(widthOrg, heightOrg));

            Bitmap scaledBitmap;
            try {
                // Scales to the original size, giving a full-size copy. The copy is recycled after
                // cropping, and the caller's bitmap is left untouched.
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, widthOrg, heightOrg, true);
            } catch (Exception e) {
                return null;
            }
            // Centered crop origin. For a 640x480 frame and edge 300, the crop starts at (170,
            // 90).
            int xTopLeft = (widthOrg - edgeLength) / 2;
            int yTopLeft = (heightOrg - edgeLength) / 2;
            try {
                Matrix matrix = new Matrix();
                // The matrix enlarges the cropped square fivefold, so a 300 edge gives a 1500x1500
                // result.
                matrix.postScale(5, 5);
                result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength, matrix, true);
                scaledBitmap.recycle();
            } catch (Exception e) {
                return null;
            }
        }
        return result;
    }

    /**
     * Matching ignores case against the QR code stored for the current person.
     */
    public void decodeBitTest(String result, String bit) {
        if (result.equalsIgnoreCase(UserDataCenter.getInstance().getPersonData().getQrCode())) {
            ImageView refresh_button = (ImageView) findViewById(R.id.person_shade_image);
            refresh_button.clearAnimation();

            RelativeLayout success_layout = (RelativeLayout) findViewById(R.id.verify_success_layout);
            success_layout.setVisibility(View.VISIBLE);
            updateStatus("qr_code_match");
            // After a match, the success view stays up for 3000 ms. Then what = 2 is sent so the
            // handler can move to the next step.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 2;
                    cameraActionHandler.sendMessage(msg);
                }
            };

            // Each match starts a new one-shot Timer.
            new Timer().schedule(task, 3000);
        } else {
            updateStatus("qr_code_mismatch");
            ImageView refresh_button = (ImageView) findViewById(R.id.person_shade_image);
            refresh_button.clearAnimation();

            RelativeLayout fail_layout = (RelativeLayout) findViewById(R.id.verify_fail_layout);
            fail_layout.setVisibility(View.VISIBLE);

            // On a mismatch the submit and single-shot controls are hidden. Skip and retake are
            // shown, and retake is enabled again.
            RelativeLayout submit_layout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
            submit_layout.setVisibility(View.INVISIBLE);

            RelativeLayout finish_layout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
            finish_layout.setVisibility(View.VISIBLE);

            RelativeLayout shot_layout = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
            shot_layout.setVisibility(View.INVISIBLE);

            TextView cameraText = (TextView) findViewById(R.id.person_snapshot_timer_text);
            cameraText.setVisibility(View.INVISIBLE);

            RelativeLayout retake_layout = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
            retake_layout.setVisibility(View.VISIBLE);

            TextView retakeText = (TextView) findViewById(R.id.shot_button);
            retakeText.setText(R.string.retake_qr);
            RelativeLayout retakeButton = (RelativeLayout) findViewById(R.id.re_layout);
            retakeButton.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
            isCanRetake = true;
        }
    }

    public void cameraFaceOnSucess() {
        RelativeLayout button = (RelativeLayout) findViewById(R.id.camera_submit_layout);
        button.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));

        RelativeLayout retakeButton = (RelativeLayout) findViewById(R.id.re_layout);
        retakeButton.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
        isCanRetake = true;
        // Moves to the next configured step. Once step reaches configList.size(), the snapshot
        // flow closes instead.
        step += 1;
        if (step < configList.size()) {
            Steps data = (Steps) configList.get(step);

            // The mask file name is the last path segment of the mask URL plus ".png". A URL
            // ending in /face loads images/face.png.
            String fileName = data.getMaskUrl().substring(data.getMaskUrl().lastIndexOf("/") + 1);
            Bitmap myBitmap = getNativeImage(getBaseContext().getFilesDir() + "/images/" + fileName + ".png");

            ImageView myImage = (ImageView) findViewById(R.id.person_shade_image);
            myImage.clearAnimation();
            myImage.setImageBitmap(myBitmap);
            myImage.setVisibility(View.VISIBLE);

            TextView cameraInfo = (TextView) findViewById(R.id.camera_infomation_text);
            // A brief that is null or the text "null" shows as empty text.
            if(data.getBrief() != null && !data.getBrief().equalsIgnoreCase("null")){
                cameraInfo.setText(data.getBrief());
            } else {
                cameraInfo.setText("");
            }

            RelativeLayout success_layout = (RelativeLayout) findViewById(R.id.verify_success_layout);
            success_layout.setVisibility(View.INVISIBLE);
            TextView success_text = (TextView) findViewById(R.id.verify_success_text);
            success_text.setText(R.string.verify_status_success);

            RelativeLayout fail_layout = (RelativeLayout) findViewById(R.id.verify_fail_layout);
            fail_layout.setVisibility(View.INVISIBLE);
            TextView fail_text = (TextView) findViewById(R.id.verify_fail_text);
            fail_text.setText(R.string.verify_status_fail);

            ImageView myImageSuccess = (ImageView) findViewById(R.id.person_snapshot_image);
            myImageSuccess.setVisibility(View.GONE);

            if (data.getAlgorithmType().equalsIgnoreCase("face_match")) {
                RelativeLayout shot_layout = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
                shot_layout.setVisibility(View.VISIBLE);
                ImageView cameraIcon = (ImageView) findViewById(R.id.camera_icon);
                cameraIcon.setVisibility(View.VISIBLE);
                TextView cameraText = (TextView) findViewById(R.id.tack_photo_text);
                cameraText.setText(R.string.menu_take_photo);
                TextView cameraTimer = (TextView) findViewById(R.id.person_snapshot_timer_text);
                cameraTimer.setVisibility(View.INVISIBLE);

                RelativeLayout retake_layout = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
                retake_layout.setVisibility(View.INVISIBLE);
            } else if (data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")) {
                RelativeLayout shot_layout = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
                shot_layout.setVisibility(View.VISIBLE);

                ImageView cameraIcon = (ImageView) findViewById(R.id.camera_icon);
                cameraIcon.setVisibility(View.VISIBLE);

                TextView cameraText = (TextView) findViewById(R.id.tack_photo_text);
                cameraText.setText(R.string.menu_take_qrcode);

                TextView cameraTimer = (TextView) findViewById(R.id.person_snapshot_timer_text);
                cameraTimer.setVisibility(View.INVISIBLE);

                RelativeLayout retake_layout = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
                retake_layout.setVisibility(View.INVISIBLE);
            }
            System.out.println(" data is " + data.getMaskUrl());
        } else {
            cancelSnapshotOnClicked(null);
        }
    }

    private void setCameraTimerTask() {
        // Restarts the countdown at countDown. Ticks come every 1000 ms after a 100 ms delay.
        cameraStart = countDown;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Decremented on the timer thread. The UI changes happen in the handler on what =
                // 1.
                cameraStart--;
                Message msg = new Message();
                msg.what = 1;
                cameraActionHandler.sendMessage(msg);
            }
        };
        cameraTimer.schedule(task, 100, 1000);
    }

    private void getExamQuestion() {
        YouxunCredentials credentials = credentialsForRequest();
        // Without credentials no request is made and the question area stays as it is.
        if (credentials == null) {
            return;
        }

        final String youxunKey = credentials.getKey();
        String baseUrl = URLUtils.UTIL_LIVE_URL;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        // TreeMap sorts the keys, so the JSON being hashed always has the order authKey, examId,
        // personId, timestamp.
        Map<String, Object> map = new TreeMap<>();
        map.put("authKey", youxunKey);
        // parseLong throws NumberFormatException if an id is not numeric.
        map.put("examId", Long.parseLong(credentials.getExamId()));
        map.put("personId", Long.parseLong(credentials.getPersonId()));
        map.put("timestamp", System.currentTimeMillis() + "");
        String inputStr = new Gson().toJson(map);
        // The MD5 token covers the JSON with authKey included. authKey is then removed, so the key
        // is never sent in the body, only folded into the token.
        String token = EncryptUtils.md5(inputStr);
        map.remove("authKey");
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(map));
        Call<ResultV2> call;
        call = request.questions(token, body);
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response.body().getCode() == true) {
                    try {
                        // The response data is encrypted with the same key that was used in the
                        // token.
                        String decryData = EncryptUtils.liveDecrypt(response.body().getData(), youxunKey);
                        Gson gson = new Gson();
                        questionData = gson.fromJson(decryData, new TypeToken<List<QuestionSingleResult>>() {
                        }.getType());

                    } catch (Exception e) {
                        System.out.println("----------------------------e is " + e);
                    }
                    // Only the first question in the list is used.
                    if (questionData.size() >= 1) {
                        showStart = questionData.get(0).getShowStart();
                        showEnd = questionData.get(0).getShowEnd();
                        questionData.get(0).getDetail();
                        questionId = questionData.get(0).getId();
                        stem = questionData.get(0).getStem();

                        long curTime = System.currentTimeMillis();
                        // showStart and showEnd are in epoch milliseconds. Both ends count as
                        // inside the show window.
                        if (curTime >= showStart && curTime <= showEnd) {
                            RelativeLayout bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
                            bottom_container.setVisibility(View.VISIBLE);

                            TextView nullWebView = (TextView) findViewById(R.id.no_question);
                            nullWebView.setVisibility(View.INVISIBLE);

                            AppCompatTextView delay_no_question_button = (AppCompatTextView) findViewById(R.id.exam_question_botton);
                            isShowExamQuestion = true;
                            String getExam = Tools.getIsGetExam(LiveActivity.this, credentials.getPersonId(), credentials.getExamId());

                            // An empty value means no paper has been fetched yet for this person
                            // and exam, so the fetch button is shown. Otherwise the question opens
                            // directly.
                            if (!getExam.equalsIgnoreCase("")) {
                                delay_no_question_button.setVisibility(View.INVISIBLE);
                                setWebviewQuestion();
                            } else {
                                delay_no_question_button.setVisibility(View.VISIBLE);
                            }
                            examTextOnClicked(bottom_container);
                        } else {
                            RelativeLayout bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
                            bottom_container.setVisibility(View.VISIBLE);

                            TextView nullWebView = (TextView) findViewById(R.id.no_question);
                            nullWebView.setVisibility(View.VISIBLE);

                            AppCompatTextView delay_no_question_button = (AppCompatTextView) findViewById(R.id.exam_question_botton);
                            delay_no_question_button.setVisibility(View.INVISIBLE);
                            isShowExamQuestion = false;
                            examTextOnClicked(bottom_container);
                        }
                        // A new question timer is created on every successful load.
                        questionTimer = new Timer();
                        setQuestionTimerTask();
                    } else {
                        RelativeLayout bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
                        bottom_container.setVisibility(View.GONE);
                    }
                } else {
                    // On failure questionData is set to an empty list, so later size checks find
                    // no question.
                    questionData = new ArrayList<>();
                    // "0" remains if the message cannot be decrypted, which leaves the question
                    // area unchanged.
                    String msg = "0";
                    try {
                        msg = EncryptUtils.liveDecrypt(response.body().getMessage(), youxunKey);

                    } catch (Exception e) {
                        System.out.println("----------------------------e is " + e);
                    }
                    // Decrypted codes "1" through "5" hide the whole question area. Any other code
                    // leaves it visible.
                    if (msg.equalsIgnoreCase("1") || msg.equalsIgnoreCase("2") || msg.equalsIgnoreCase("3") ||
                            msg.equalsIgnoreCase("4") || msg.equalsIgnoreCase("5")) {
                        RelativeLayout bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
                        bottom_container.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                Toast toast1 = Toast.makeText(LiveActivity.this,
                        getResources().getString(R.string.network_anomalies),
                        Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }

    /**
     * Records the fetch through Tools.setIsGetExam, so the next getExamQuestion opens the question
     * without showing this button.
     */
    public void onGetExamQuestionClicked(View v){
        v.setVisibility(View.INVISIBLE);
        setWebviewQuestion();
        updateStatus("get_paper");
        Tools.setIsGetExam(this, UserDataCenter.getInstance().getPersonData().getId(), UserDataCenter.getInstance().getExamData().getId());
    }

}
