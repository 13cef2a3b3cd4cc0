package com.aldetia.artplatform.ui.test;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.result.ResultV2;
import com.aldetia.artplatform.ui.result.Steps;
import com.aldetia.artplatform.ui.test.rtc.AduioModel;
import com.aldetia.artplatform.ui.test.rtc.ObjDetectResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.test.rtc.VideoGridContainer;
import com.aldetia.artplatform.ui.test.rtc.updateStatusResult;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PackageUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunCredentials;
import com.google.gson.Gson;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import io.agora.advancedvideo.rawdata.MediaPreProcessing;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Live exam broadcast screen. It publishes the local camera through the RTC engine, receives raw
 * audio and video frames, reports status events to the live server and plays the voice prompts the
 * server returns.
 */
public class LiveActivity<Int> extends RtcBaseActivity implements Thread.UncaughtExceptionHandler , MediaDataAudioObserver, MediaDataVideoObserver, LiveFinishCallback {

    private MediaDataObserverPlugin mediaDataObserverPlugin;

   private VideoGridContainer mVideoGridContainer;

   private Dialog liveFinishDialog;

    private int battery_charging;

    private String cameraBase64;

    private ArrayList configList;

    private String lastFilePath;

    private OrientationEventListener mOrientationListener;

    private BatteryReceiver batteryReceiver;
    private PhoneStateListener phoneStateListener;

    private Timer localRecordTimer;

    private int step;

    private String content;

    String app_type = "";

    private boolean isAbort = false;

    private boolean isLandscape = false;

    private Timer onlineTimer;
    private Timer mTimer;
    private Timer faceTimer;

    private ArrayList audioUrlArr = new ArrayList();

    float battery = 0;

    private int curPlayIndex = 0;

    private boolean isPlay = false;

    public void finishBtnClick(View v) {
        System.out.println("finishBtnClick ================================ ");
        if (this.configList.size() > 0) {
            // step must stay inside configList. The step types must reach exit or abort_exam
            // before step runs past the end, since get(step) is unchecked.
            final Steps data = (Steps) this.configList.get(this.step);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            String holder = data.getBrief();
            builder.setMessage(holder);
            builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.out.println("data.getType() is " + data.getType());
                    // For the yangmei app type, local recording stops on any confirm, before the
                    // step type is checked, so even a forewarning ends it.
                    if (app_type.equalsIgnoreCase("yangmei")) {
                        isExit = true;
                        if (localRecordTimer != null){
                            localRecordTimer.cancel();
                            localRecordTimer.purge();
                            localRecordTimer = null;
                        }
                        stopVideoRecord();
                    }
                    // forewarning and abort_forewarning advance to the next step and show its
                    // brief at once, by calling this method again with a null view.
                    if (data.getType().equalsIgnoreCase("forewarning")) {
                        dialog.dismiss();
                        step++;
                        finishBtnClick(null);
                    } else if (data.getType().equalsIgnoreCase("exit")) {
                        System.out.println("this????? ==========================" +"2000");
                        liveFinishDialog();
                    } else if (data.getType().equalsIgnoreCase("abort_forewarning")) {
                        dialog.dismiss();
                        step++;
                        finishBtnClick(null);
                    } else if (data.getType().equalsIgnoreCase("abort_exam")) {
                        // The abort is reported before isAbort is set and the finish dialog is
                        // shown. The report is asynchronous and nothing waits for it.
                        updateStatus("abort_exam");
                        System.out.println("==========================" +"3000");
                        isAbort = true;
                        liveFinishDialog();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            // An empty step list skips the prompts and goes straight to the finish dialog.
            liveFinishDialog();
        }
    }

    private  int curTxQuality = 0;
    private  int curRxQuality = 0;

    /**
     * 返回'X'按键的点击
     */
    public void onBackBtnClicked(View view) {
        // Result code 2000 goes back to the caller before the activity finishes.
        setResult(2000, null);
        // finish() only schedules teardown, so the cleanup calls below still run on this instance.
        super.finish();
        stopVideoRecord();
        stopBroadcast();
        updateStatus("go_back");
        statsManager().clearAllData();
    }

    public int dip2px (Context context, float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel before truncation. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onGlobalLayoutCompleted() {
        RelativeLayout topLayout = findViewById(R.id.live_title_layout);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
    }


    private void startBroadcast(){
        rtcEngine().setClientRole(1);
        // 48000 Hz mono with 1024 samples per callback is about 21.3 ms of audio per frame.
        rtcEngine().setRecordingAudioFrameParameters(48000, 1, 0, 1024);
        rtcEngine().setAudioProfile(5, 3);
        SurfaceView surface = prepareRtcVideo(0, true);
        mVideoGridContainer.addUserVideoSurface(0, surface, true, isLandscape);
    }

    private void stopBroadcast(){
        // unregisterReceiver throws if the receiver is not registered. The catch keeps that from
        // stopping the rest of the teardown.
        try {
            if (null != batteryReceiver)
                unregisterReceiver(batteryReceiver);
            if (null != phoneStateListener) {
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {

        }

        if (null != mOrientationListener)
            mOrientationListener.disable();

        // Timers are cancelled and nulled, so a second call to stopBroadcast skips them.
        if (null != onlineTimer){
            onlineTimer.cancel();
            onlineTimer = null;
        }

        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }

        if (null != faceTimer) {
            faceTimer.cancel();
            faceTimer = null;
        }

        // Observers are removed and buffers dropped before MediaPreProcessing.releasePoint runs.
        if (mediaDataObserverPlugin != null){
            mediaDataObserverPlugin.removeAudioObserver(this);
            mediaDataObserverPlugin.removeVideoObserver(this);
            mediaDataObserverPlugin.removeAllBuffer();
        }

        rtcEngine().setClientRole(1);
        removeRtcVideo(0, true);
        mVideoGridContainer.removeUserVideo(0, true);

        isExit = true;
        MediaPreProcessing.releasePoint();

        // The log upload runs last, after the media pipeline has been torn down.
        uploadLog(lastFilePath);
    }


    private boolean isExit = false;

    public static String fetchLoggerStr(String filePath) {
        StringBuilder sb = new StringBuilder("");
        try {
            File logFile = new File(filePath);
            FileInputStream fos = new FileInputStream(logFile);
            byte[] buffer = new byte[1024];
            int length = fos.read(buffer);

            // read returns -1 at end of file, which ends the loop. Any I/O error is printed and
            // whatever was read so far is returned, possibly an empty string.
            while (length > 0) {
                sb.append(new String(buffer, 0, length));
                length = fos.read(buffer);
            }
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private int logRetryCount;
    public void uploadLog(String filePath) {
        YouxunCredentials credentials = credentialsForRequest();
        // Without credentials nothing is sent and the retry counter is left as it is.
        if (credentials == null){
            return;
        }
        String authKey = credentials.getKey();
        // 获取日志
        final File sdkLogFile = new File(filePath);
        // A missing path or a directory returns without uploading.
        if (!sdkLogFile.exists()) {
            return;
        }

        if (!sdkLogFile.isFile()) {
            return;
        }
        String loggerStr = fetchLoggerStr(filePath);

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new TreeMap<>();
        paramsMap.put("authKey", authKey);
        paramsMap.put("loggerStr", loggerStr);
        paramsMap.put("roomNum", UserDataCenter.getInstance().getPersonData().getRoom());
        paramsMap.put("timestamp", "" + System.currentTimeMillis());
        Gson gson = new Gson();
        // The TreeMap keeps keys sorted, so this JSON, authKey included, is the fixed text whose
        // MD5 becomes the request key. authKey is then removed, so it never travels in the body.
        String sortedParams = gson.toJson(paramsMap);
        String key = EncryptUtils.md5(sortedParams);
        paramsMap.remove("authKey");
        String json = gson.toJson(paramsMap);
        Call<ResultV2> call = request.uploadLogFile(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response.body() != null && response.body().getCode()) {
                    logRetryCount = 0;
                    // The log file is deleted only after the server reports success, so a failed
                    // upload leaves it on disk.
                    sdkLogFile.delete();
                } else {
                    // A rejected or empty response retries while logRetryCount is below 3, which
                    // gives at most three extra attempts starting from zero. Each retry rereads
                    // the file and signs with a new timestamp. The counter goes back to 0 only on
                    // success.
                    if (logRetryCount < 3) {
                        logRetryCount++;
                        uploadLog(filePath);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                // A network failure counts against the same counter as a rejected response.
                if (logRetryCount < 3) {
                    logRetryCount++;
                    uploadLog(filePath);
                }
            }
        });
    }

   private void startPlayAudio() {
       // An empty queue just marks playback idle.
       if (audioUrlArr.size() == 0) {
           curPlayIndex = 0;
           isPlay = false;
           return;
       }
       // Running past the end empties the queue and resets the index, so the next batch starts
       // from 0.
       if (curPlayIndex >= audioUrlArr.size()) {
           audioUrlArr.clear();
           curPlayIndex = 0;
           isPlay = false;
           return;
       }
       isPlay = true;
       System.out.println("=========startPlayAudio======curPlayIndex is " + curPlayIndex);
       AduioModel audioModel = (AduioModel)audioUrlArr.get(curPlayIndex);
       // Plays the prompt at curPlayIndex once, through the RTC engine's audio mixing.
       rtcEngine().startAudioMixing(audioModel.getFileUri(), true, false, 1);
       System.out.println("audioModel.getContent() is " + audioModel.getContent());
    }

    @Override
    public void onFinishCallback() {
        stopVideoRecord();
        // The dialog is dismissed and cleared before finish, so it is not left attached to a
        // finishing window.
        if (null != liveFinishDialog) {
            liveFinishDialog.dismiss();
            liveFinishDialog = null;
        }
        finish();
    }

    private void deviceInfoReq() {

        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null){
            return;
        }
        String authKey = credentials.getKey();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> os = new HashMap<>();
        os.put("name", "android");
        os.put("ver", Build.VERSION.RELEASE);

        Map<String, Object> app = new HashMap<>();
        app.put("name", PackageUtils.getAppName(getApplicationContext()));
        app.put("ver",PackageUtils.getVersionName(getApplicationContext()));

        Map<String, Object> paramsMap = new TreeMap<>();
        paramsMap.put("app", app);
        paramsMap.put("authKey", authKey);
        paramsMap.put("clientType", MyApplication.getInstance().getMyExam().getYouXunServerInfo().getClientType());
        // Brand and model are joined with no separator.
        paramsMap.put("device", Build.BRAND + Build.MODEL);
        // Long.parseLong throws NumberFormatException unless the credential ids are decimal
        // numbers, and nothing here catches it.
        paramsMap.put("examId", Long.parseLong(credentials.getExamId()));
        paramsMap.put("mac", PackageUtils.getMacAddress());
        paramsMap.put("os", os);
        paramsMap.put("personId", Long.parseLong(credentials.getPersonId()));
        paramsMap.put("timestamp", ""+System.currentTimeMillis());

        Gson gson = new Gson();
        // Same signing scheme as the log upload. The sorted map is hashed with authKey inside,
        // then authKey is removed before the body is serialized.
        String sortedParams = gson.toJson(paramsMap);
        String key = EncryptUtils.md5(sortedParams);
        paramsMap.remove("authKey");
        String json = gson.toJson(paramsMap);
        Call<ResultV2> call = request.deviceInfo(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                System.out.println("deviceInfo 请求成功");
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {

            }
        });
    }

    private void updateBoardcastStatus(String eventType) {

        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null){
            return;
        }
        String authKey = credentials.getKey();

        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryClass();
        // This is the heap the runtime has currently allocated, in MiB. For example, 50331648
        // bytes gives 48.0.
        float maxMemory = (float)(Runtime.getRuntime().totalMemory() * 1.0/(1024 * 1024));

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("authKey", authKey);
        //电量
        paramsMap.put("battery", battery);
        //是否充电
        paramsMap.put("charging", battery_charging);
        //客户类型
        paramsMap.put("clientType", UserDataCenter.getInstance().getClientType());
        //CPU占用率
        paramsMap.put("cpu", 0);
        //下行质量
        paramsMap.put("downLink", curRxQuality);
        //考试id
        paramsMap.put("examId", Long.parseLong(credentials.getExamId()));
        //事件类型
        paramsMap.put("eventType", eventType);
        //内存占用（MB）
        paramsMap.put("memory", maxMemory);
        //人员id
        paramsMap.put("personId", Long.parseLong(credentials.getPersonId()));

        // timestamp goes in as a long here, so Gson writes it as a number. uploadLog and
        // deviceInfoReq send it as a string instead.
        paramsMap.put("timestamp", System.currentTimeMillis());

        //上行质量
        paramsMap.put("upLink", curTxQuality);

        if (eventType.equalsIgnoreCase("qr_code_match") ||
                eventType.equalsIgnoreCase("qr_code_mismatch") ||
                  eventType.equalsIgnoreCase("skipPhotoVerify") ||
                  eventType.equalsIgnoreCase("skipQrCodeVerify") ||
                    eventType.equalsIgnoreCase("submit_work")) {
            // Only these event types carry the camera snapshot. If cameraBase64 is null, Gson by
            // default leaves the img key out of the JSON.
            paramsMap.put("img", cameraBase64);
        }
        Gson gson = new Gson();
        // The MD5 is taken over the map while authKey is still in it. The body sent is the same
        // map without it, so every other entry must be in place before this line.
        String sortedParams = gson.toJson(paramsMap);
        String key = EncryptUtils.md5(sortedParams);
        paramsMap.remove("authKey");
        String json = gson.toJson(paramsMap);

        Call<ResultV2> call = request.updateStatus(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
               if (response != null && response.body() != null) {
                   if (response.body().getCode() && response.body().getData() != null) {
                       System.out.println("---------------------response is -------- " + response.body().getData());
                       try {
                           Gson gson = new Gson();
                           // The payload is decrypted with the same authKey that signed the
                           // request. Any decrypt or parse error is printed and the response is
                           // dropped.
                           String decryptStr = EncryptUtils.liveDecrypt(response.body().getData(), authKey);
                           updateStatusResult updateResult = gson.fromJson(decryptStr, updateStatusResult.class);
                           if (updateResult.getData() != null && updateResult.getData().size() != 0) {
                               for (int i = 0; i < updateResult.getData().size(); i++) {
                                   // Only items with a non-empty file URI join the play queue.
                                   // content ends up holding the last item's text whatever its
                                   // URI.
                                   String url =  ((AduioModel)updateResult.getData().get(i)).getFileUri();
                                   if (url != null && url.length() > 0) {
                                      audioUrlArr.add(updateResult.getData().get(i));
                                   }
                                   content = ((AduioModel)updateResult.getData().get(i)).getContent();
                                   System.out.println("content 播报内容 is " + content);
                               }
                               // While a prompt is playing, new items are only appended and
                               // playback is not restarted.
                               if (!isPlay) {
                                  startPlayAudio();
                               }
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
            }
        });
    }

    private void updateStatus(final String status) {

        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null){
            return;
        }
        String authKey = credentials.getKey();

        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryClass();
        float maxMemory = (float)(Runtime.getRuntime().totalMemory() * 1.0/(1024 * 1024));

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("authKey", authKey);
        //电量
        paramsMap.put("battery", battery);
        //是否充电
        paramsMap.put("charging", battery_charging);
        //客户类型
        paramsMap.put("clientType", UserDataCenter.getInstance().getClientType());
        //CPU占用率
        paramsMap.put("cpu", 0);
        //下行质量
        paramsMap.put("downLink", curRxQuality);
        //考试id
        paramsMap.put("examId", Long.parseLong(credentials.getExamId()));
        //事件类型
        paramsMap.put("eventType", status);
        //内存占用（MB）
        paramsMap.put("memory", maxMemory);
        //人员id
        paramsMap.put("personId", Long.parseLong(credentials.getPersonId()));

        paramsMap.put("timestamp", System.currentTimeMillis());

        //上行质量
        paramsMap.put("upLink", curTxQuality);

        if (status.equalsIgnoreCase("qr_code_match") ||
                status.equalsIgnoreCase("qr_code_mismatch") ||
                   status.equalsIgnoreCase("skipPhotoVerify") ||
                   status.equalsIgnoreCase("skipQrCodeVerify") ||
                  status.equalsIgnoreCase("submit_work")) {
            paramsMap.put("img", cameraBase64);
        }

        Gson gson = new Gson();
        String sortedParams = gson.toJson(paramsMap);
        String key = EncryptUtils.md5(sortedParams);
        paramsMap.remove("authKey");
        String json = gson.toJson(paramsMap);

        Call<ResultV2> call = request.updateStatusData(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response != null && response.body() != null) {
                    // For submit_work, cameraActionHandler gets message 4 when a body arrives, and
                    // 5 when the body is missing or the call fails. Other statuses send nothing.
                    if (status.equalsIgnoreCase("submit_work")) {
                        TimerTask task = new TimerTask() {
                            public void run() {
                                Message message = new Message();
                                message.what = 4;
                                cameraActionHandler.sendMessage(message);
                            }
                        };
                        // The message is posted from a new Timer thread with zero delay.
                        Timer timer = new Timer();
                        timer.schedule(task, 0);
                    }
                }else {
                    if (status.equalsIgnoreCase("submit_work")) {
                        TimerTask task = new TimerTask() {
                            public void run() {
                                Message message = new Message();
                                message.what = 5;
                                cameraActionHandler.sendMessage(message);
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 0);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                System.out.println("---------------------接口挂了？？？？？ -------- +" + throwable);
                if (status.equalsIgnoreCase("submit_work")) {
                    TimerTask task = new TimerTask() {
                        public void run() {
                            Message message = new Message();
                            message.what = 5;
                            cameraActionHandler.sendMessage(message);
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 0);
                }
            }
        });
    }


    private void objDetect(String base64Str) {

        String url = Tools.getYouXunFaceInfo().getUrl();
        String sk = Tools.getYouXunFaceInfo().getSk();
        String ak = Tools.getYouXunFaceInfo().getAk();
        // Retrofit rejects a base URL that does not end in '/', so the configured face URL must
        // end with one.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new HashMap<>();

        Map<String, Object> info = new HashMap<>();
        info.put("examId", UserDataCenter.getInstance().getExamData().getId());
        info.put("personId", UserDataCenter.getInstance().getPersonData().getId());
        Gson gson = new Gson();
        paramsMap.put("img", base64Str);
        paramsMap.put("info", info);

        String json = gson.toJson(paramsMap);
        Call<ObjDetectResult> call = request.objcetDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json), ak + ":" + EncryptUtils.signParams(json, sk));
        call.enqueue(new Callback<ObjDetectResult>() {
            @Override
            public void onResponse(Call<ObjDetectResult> call, Response<ObjDetectResult> response) {
                System.out.println("detect obj 请求成功");
            }

            @Override
            public void onFailure(Call<ObjDetectResult> call, Throwable throwable) {
                System.out.println("detect obj 请求失败");
            }
        });
    }

}
