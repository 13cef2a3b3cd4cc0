package com.aldetia.artplatform.ui.test;

import android.app.Dialog;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.result.FaceDetectResult;
import com.aldetia.artplatform.ui.test.rtc.NetBroadcastReceiver;
import com.aldetia.artplatform.ui.test.rtc.QRDetectResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.test.rtc.VideoRemoteContainer;
import com.aldetia.artplatform.ui.test.rtc.stats.LocalStatsData;
import com.aldetia.artplatform.ui.test.rtc.stats.RemoteStatsData;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.google.gson.Gson;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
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
 * Activity for a live RTC session. It reacts to engine callbacks, reports status, runs timed face
 * snapshots and sends snapshots to remote face and QR checks.
 */
public class LiveActivity<Int> extends RtcBaseActivity
    implements
    Thread.UncaughtExceptionHandler ,
    MediaDataAudioObserver ,
    MediaDataVideoObserver ,
    LiveFinishCallback {

    private Dialog mDialog;
    private VideoRemoteContainer live_video_remote_layout; // 远程视频界面父布局

    private VideoEncoderConfiguration.VideoDimensions mVideoDimension; // 视频分辨率
    private MediaDataObserverPlugin mediaDataObserverPlugin;
    private NetBroadcastReceiver receiver;
    private Boolean shouldDetect=false;
    private boolean isLandscape = false;
    private boolean pointIsStart = false;
    private long pointEndTime = 0L;
    private boolean isCanRetake = true;
    /**
     * Sends one image for a barcode check. A non-empty decoded result goes to decodeBitTest with
     * "qrDetect". A null body, a non-zero code or empty data falls back to savePersonSnapshot.
     * Only a transport failure shows the failure layout and allows a retake.
     */
    private void codeDetect (String image){//验证二维码
        String url = Tools.getYouXunFaceInfo().getUrl();
        String sk=Tools.getYouXunFaceInfo().getSk();
        String ak =Tools.getYouXunFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<>();
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("examId",UserDataCenter.getInstance().getExamData().getId());
        infoMap.put("personId",UserDataCenter.getInstance().getPersonData().getId());
        Gson gson = new Gson();
        map.put("img", image);
        map.put("type","bar");
        // The signature is computed over this exact JSON string, and the same string is sent as
        // the body. Building the body from the map a second time could reorder or reformat it so
        // it no longer matches the signature.
        String mapSign = gson.toJson(map);

        // The auth header is "ak:signature", signed with sk over the body text.
        Call<QRDetectResult> call = request.qrDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapSign), ak + ":" + EncryptUtils.signParams(mapSign,sk));
        call.enqueue(new Callback<QRDetectResult>() {
            @Override
            public void onResponse(Call<QRDetectResult> call, Response<QRDetectResult> response) {
                if(response.body() != null){
                    if(response.body().getCode()==0){
                        if(response.body().getData()!=null&&!response.body().getData().equalsIgnoreCase("")){
                            System.out.println("response.body().getData() is "+response.body().getData());
                            decodeBitTest(response.body().getData(),"qrDetect");
                        }else{
                            //没识别到二维码
                            if(mediaDataObserverPlugin!=null){
                                mediaDataObserverPlugin.savePersonSnapshot();
                            }
                        }
                    }else{
                        //没识别到二维码
                        if(mediaDataObserverPlugin!=null){
                            mediaDataObserverPlugin.savePersonSnapshot();
                        }
                    }
                }else{
                    //没识别到二维码
                    if(mediaDataObserverPlugin!=null){
                        mediaDataObserverPlugin.savePersonSnapshot();
                    }
                }
                System.out.println("detect obj "+"请求成功");
            }

            @Override
            public void onFailure(Call<QRDetectResult> call, Throwable throwable) {
                System.out.println("detect obj "+"请求失败");
                // Reached only when the request itself fails, not when the service answers without
                // a code.
                updateStatus("qr_code_mismatch");
                System.out.println("二维码失败");
                RelativeLayout verifyFail = (RelativeLayout) findViewById(R.id.verify_fail_layout);
                verifyFail.setVisibility(View.VISIBLE);
                RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                submitLayout.setVisibility(View.INVISIBLE);
                RelativeLayout skiplayout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
                skiplayout.setVisibility(View.VISIBLE);
                RelativeLayout rebutton = (RelativeLayout) findViewById(R.id.re_layout);
                rebutton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                isCanRetake=true;
            }
        });
    }
    /**
     * Sends one image for a face check tagged with exam, person and client type. With isNeedResult
     * false, the response only dismisses the dialog and the UI is left unchanged.
     */
    private void faceDetect (String image,boolean isNeedResult,String type){//验证人脸
        String url = Tools.getYouXunFaceInfo().getUrl();
        String sk=Tools.getYouXunFaceInfo().getSk();
        String ak =Tools.getYouXunFaceInfo().getAk();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<>();
        Map<String, Object> infoMap = new HashMap<>();
        System.out.println("examId is "+UserDataCenter.getInstance().getExamData().getId()+" personId is "+UserDataCenter.getInstance().getPersonData().getId()+" clientType is "+UserDataCenter.getInstance().getClientType()+" type is "+type);
        infoMap.put("examId",UserDataCenter.getInstance().getExamData().getId());
        infoMap.put("personId",UserDataCenter.getInstance().getPersonData().getId());
        infoMap.put("clientType",UserDataCenter.getInstance().getClientType());

        infoMap.put("type",type);
        Gson gson = new Gson();

        map.put("personId", UserDataCenter.getInstance().getPersonData().getId());
        map.put("img", image);
        map.put("type","1");
        map.put("info",infoMap);
        map.put("objdet",true);
        String mapSign = gson.toJson(map);

        Call<FaceDetectResult> call = request.faceDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapSign), ak + ":" + EncryptUtils.signParams(mapSign,sk));
        call.enqueue(new Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                System.out.println("face obj "+"请求成功 "+response.code());
                if(mDialog!=null){
                    mDialog.dismiss();
                }
                if(isNeedResult){
                    if(response.body() != null){
                        if(response.body().getCode()==0){
                            // Passes when confidence is at least the first threshold, read as a
                            // float. For example, confidence 0.82 against "0.8" passes and 0.75
                            // fails. An empty threshold list or a non-numeric entry throws here.
                            if(response.body().getConfidence()>=Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                                System.out.println("有人脸---请求成功");
                                RelativeLayout verifySuccess = (RelativeLayout) findViewById(R.id.verify_success_layout);
                                verifySuccess.setVisibility(View.VISIBLE);
                                RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                                submitLayout.setVisibility(View.INVISIBLE);
                                TimerTask cameraActionTask = new TimerTask() {
                                    public void run() {
                                        Message msg1 = new Message();
                                        msg1.what = 2;
                                        cameraActionHandler.sendMessage(msg1);
                                    }
                                };
                                // After 3000 ms, message what=2 goes to cameraActionHandler to
                                // move on. Each pass creates a new Timer that is not kept in a
                                // field, so finish cannot cancel it.
                                Timer timer = new Timer();
                                timer.schedule(cameraActionTask, 3000);//跳转下一步跳转

                            }else{
                                // Low confidence, a non-zero code and a null body all show the
                                // same failure state: skip visible, retake button restyled, retake
                                // allowed again.
                                RelativeLayout verifyFail = (RelativeLayout) findViewById(R.id.verify_fail_layout);
                                verifyFail.setVisibility(View.VISIBLE);
                                RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                                submitLayout.setVisibility(View.INVISIBLE);
                                RelativeLayout skiplayout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
                                skiplayout.setVisibility(View.VISIBLE);
                                RelativeLayout rebutton = (RelativeLayout) findViewById(R.id.re_layout);
                                rebutton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                                isCanRetake=true;
                                System.out.println("没人脸---请求成功");
                            }
                        }else{
                            RelativeLayout verifyFail = (RelativeLayout) findViewById(R.id.verify_fail_layout);
                            verifyFail.setVisibility(View.VISIBLE);
                            RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                            submitLayout.setVisibility(View.INVISIBLE);
                            RelativeLayout skiplayout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
                            skiplayout.setVisibility(View.VISIBLE);
                            RelativeLayout rebutton = (RelativeLayout) findViewById(R.id.re_layout);
                            rebutton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                            isCanRetake=true;
                            System.out.println("没人脸---请求不成功");
                        }
                    }else{
                        RelativeLayout verifyFail = (RelativeLayout) findViewById(R.id.verify_fail_layout);
                        verifyFail.setVisibility(View.VISIBLE);
                        RelativeLayout submitLayout = (RelativeLayout) findViewById(R.id.camera_submit_layout);
                        submitLayout.setVisibility(View.INVISIBLE);
                        RelativeLayout skiplayout = (RelativeLayout) findViewById(R.id.camera_skip_layout);
                        skiplayout.setVisibility(View.VISIBLE);
                        RelativeLayout rebutton = (RelativeLayout) findViewById(R.id.re_layout);
                        rebutton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                        isCanRetake=true;
                        System.out.println("没人脸---请求不成功");
                    }
                }


            }

            @Override
            public void onFailure(Call<FaceDetectResult> call, Throwable throwable) {
                System.out.println("face obj "+"请求失败");
            }
        });
    }

    private TextView point_button_text;
    private PopupMenu popupMenu;
    @Override
    public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
        // Engine callbacks may arrive off the UI thread, so role, status and timers are set on the
        // UI thread. startDetect runs only after a successful join.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1 = broadcaster role
                rtcEngine().setClientRole(1);
                updateStatus("online");
                setOnlineTimerTask();
                startDetect();
                // The mask prints uid as unsigned, so -1 is logged as 4294967295.
                Log.i("agora", "Join channel success, uid: " + (uid & 0xFFFFFFFFL));
            }
        });
    }

    @Override
    public void onConnectionStateChanged(final int state, final int reason) {
        System.out.println("state is " + state + " reason is " + reason);
        // 5 = connection failed: rejoin as broadcaster
        if(state==5){
            rtcEngine().setClientRole(1);
            rtcEngine().joinChannel(UserDataCenter.getInstance().getPersonData().getToken(),
                    UserDataCenter.getInstance().getPersonData().getRoom(),
                    "",
                    Integer.parseInt(UserDataCenter.getInstance().getPersonData().getId()));
        }
    }


    /*
     * 用户加入
     *
     * @param uid
     * @param elapsed
     */
    @Override
    public void onUserJoined(final int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("agora", "Remote user joined, uid: " + (uid & 0xFFFFFFFFL));
                if (mediaDataObserverPlugin != null) {
                    // A decode buffer is added per remote uid on join and removed by the same uid
                    // on offline, so the two calls must stay paired.
                    mediaDataObserverPlugin.addDecodeBuffer(uid);
                }
            }
        });
    }

    /**
     * 用户离开
     *
     * @param uid
     * @param reason
     */
    @Override
    public void onUserOffline(final int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeRemoteUser(uid);
                if (mediaDataObserverPlugin != null) {
                    mediaDataObserverPlugin.removeDecodeBuffer(uid);
                }
            }
        });
    }

    /**
     * 远端视频显示
     *
     * @param uid
     * @param width
     * @param height
     * @param elapsed
     */
    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderRemoteUser(uid);
            }
        });
    }

    private boolean isHelpNow = false;
    /**
     * setZOrderMediaOverlay(true) puts this SurfaceView above another SurfaceView in the window,
     * so the remote video is not hidden by local video.
     */
    private void renderRemoteUser(int uid) {
        final SurfaceView surface = prepareRtcVideo(uid, false);
        surface.setZOrderMediaOverlay(true);
        live_video_remote_layout.addUserVideoSurface(uid, surface, false, isLandscape, false);
    }
    /**
     * When a remote user leaves, help mode ends and menu item id 1 gets back its help title in
     * black. popupMenu must already exist.
     */
    private void removeRemoteUser(int uid) {
        removeRtcVideo(uid, false);
        live_video_remote_layout.removeUserVideo(uid, false);
        isHelpNow = false;
        Menu pop =popupMenu.getMenu();
        for(int i=0;i<pop.size();i++){
            MenuItem menuItem = pop.getItem(i);
            if(menuItem.getItemId()==1){
                int colorSure = getBaseContext().getResources().getColor(R.color.black);
                SpannableString spanString = new SpannableString(getResources().getString(R.string.menu_help));
                ForegroundColorSpan span = new ForegroundColorSpan(colorSure);
                spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menuItem.setTitle(spanString);
                break;
            }
        }
    }

    /**
     * 本地视频统计
     *
     * @param stats
     */

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        if (!statsManager().isEnabled())
            return;

        // Index 0 holds the local stats entry; remote entries are keyed by uid.
        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null)
            return;

        // mVideoDimension must be set before local stats start arriving, or this dereference
        // fails.
        data.setWidth(mVideoDimension.width);
        data.setHeight(mVideoDimension.height);
        data.setFramerate(stats.sentFrameRate);
    }

    /**
     * 本地通话统计
     *
     * @param stats
     */
    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        if (!statsManager().isEnabled())
            return;

        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null)
            return;

        data.setLastMileDelay(stats.lastmileDelay);
        data.setVideoSendBitrate(stats.txVideoKBitRate);
        data.setVideoRecvBitrate(stats.rxVideoKBitRate);
        data.setAudioSendBitrate(stats.txAudioKBitRate);
        data.setAudioRecvBitrate(stats.rxAudioKBitRate);
        data.setCpuApp(stats.cpuAppUsage);
        data.setCpuTotal(stats.cpuTotalUsage);
        System.out.println("stats.cpuAppUsage is "+stats.cpuAppUsage);
        data.setSendLoss(stats.txPacketLossRate);
        data.setRecvLoss(stats.rxPacketLossRate);
    }

    @Override
    public void onError(int err) {
        updateStatus("rejoin_fail");
        // Every error code is handled the same way: the status is "rejoin_fail" and message 7 is
        // posted.
        handler.sendEmptyMessage(7);
    }

    @Override
    public void onConnectionLost() {
        updateStatus("offline");
    }
    private int curTxQuality =0;
    private int curRxQuality =0;
    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        // Both qualities are stored before mapping. txQuality 1 or 2 gives status 1, 3 gives 2,
        // and 0 or 4 to 8 give 3. Any other value leaves the status as it was.
        curRxQuality = rxQuality;
        curTxQuality = txQuality;
        // 按上行网络质量切换状态
        if(txQuality==0||
                txQuality==4||
                txQuality==5||
                txQuality==6||
                txQuality==7||
                txQuality==8){
            changeStatus(3);
        }else if(txQuality==1||txQuality==2){
            changeStatus(1);
        }else if(txQuality==3){
            changeStatus(2);
        }
    }

    /**
     * 远端视频
     *
     * @param stats
     */
    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        if (!statsManager().isEnabled())
            return;

        RemoteStatsData data = (RemoteStatsData) statsManager().getStatsData(stats.uid);
        if (data == null)
            return;

        data.setWidth(stats.width);
        data.setHeight(stats.height);
        data.setFramerate(stats.rendererOutputFrameRate);
        data.setVideoDelay(stats.delay);
    }

    /***
     * 远端音频
     *
     * @param stats
     */
    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        if (!statsManager().isEnabled())
            return;

        RemoteStatsData data = (RemoteStatsData) statsManager().getStatsData(stats.uid);
        if (data == null)
            return;

        data.setAudioNetDelay(stats.networkTransportDelay);
        data.setAudioNetJitter(stats.jitterBufferDelay);
        data.setAudioLoss(stats.audioLossRate);
        data.setAudioQuality(statsManager().qualityToString(stats.quality));
    }

    String app_type="";

    @Override
    public void finish() {
        // The local record timer is stopped only when app_type equals "yangmei", ignoring case.
        if(app_type.equalsIgnoreCase("yangmei")){
            if(localRecordTimer!=null){
                localRecordTimer.cancel();
                localRecordTimer.purge();
                localRecordTimer=null;
            }

        }
        // unregisterReceiver throws for a receiver that is not registered. The null check covers
        // only the case where none was created.
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
        if(cameraTimer!=null){
            cameraTimer.cancel();
            cameraTimer=null;
        }
        if(questionTimer!=null){
            questionTimer.cancel();
            questionTimer=null;
        }
        stopRecordPointTimerTask();
        stopBroadcast();
        // The exit status is sent before stats are cleared and before the activity finishes.
        updateStatus("exit");
        statsManager().clearAllData();
        System.out.println("----------------------------finished-------------------------------");
        // A recording still running when the activity finishes is closed here: end time stamped,
        // status "video_dot_end", and the record finish message sent over the socket.
        if(pointIsStart){
            pointIsStart = false;
            pointEndTime = System.currentTimeMillis();
            updateStatus("video_dot_end");
            point_button_text.setText("开始录制");
            WebSocketService.sendMessage(WebSocketService.FINISH_YM_RECORD,"",null,-1);
        }
        // Result 3000 marks an abort and 2000 a normal end. setResult must come before
        // super.finish so the caller receives it.
        if(isAbort){
            System.out.println("=====================3000");
            setResult(3000,null);
        }else{
            System.out.println("=====================2000");
            setResult(2000,null);
        }
        super.finish();

    }


    private boolean isAbort = false;

    /**
     * Turns a millisecond count in a string into hh:mm:ss, with a day prefix from 24 hours on. For
     * example, "3723000" gives "01:02:03", and "90061000" gives 1, the day string, then "
     * 01:01:01". A non-numeric input throws NumberFormatException.
     */
    public String formatDuring(String mss) {
        Long millisecond = Long.parseLong(mss);
        Long hour = millisecond / (1000 * 60 * 60);
        Long minute = (millisecond % (1000 * 60 * 60)) / (1000 * 60);
        Long second = (millisecond % (1000 * 60)) / 1000;
        String s_hour = hour+"";
        String s_minute = minute+"";
        String s_second = second+"";
        if(hour<10){
            s_hour = "0"+hour;
        }
        if(minute<10){
            s_minute = "0"+minute;
        }
        if(second<10){
            s_second = "0"+second;
        }
        // Days come from whole hours. More than one day uses the plural string resource.
        Long day = hour / 24;
        String time = "";
        if(day<1){
            time = s_hour+":"+s_minute+":"+s_second;
        }else{
            Long s_hours = hour % 24;
            String s_hourss = "";
            if(s_hours<10){
                s_hourss = "0"+s_hours;
            }else{
                s_hourss = s_hours+"";
            }
            time = day + ""+ (day>1 ? getResources().getString(R.string.days):getResources().getString(R.string.day))+" " + s_hourss + ":" + s_minute + ":" + s_second + "";
        }
        return time;
    }

    /**
     * Formats an epoch-millisecond string as time of day only, dropping the date. It uses
     * Asia/Shanghai unless time info gives a zone. TimeZone.getTimeZone falls back to GMT for an
     * unknown id.
     */
    public String formatTimeStamp(String timeStamp){
        Date date = new Date();
        date.setTime(Long.parseLong(timeStamp));
        String timeZone = "Asia/Shanghai";
        if(UserDataCenter.getInstance().getTimeInfo()!=null){
            timeZone = UserDataCenter.getInstance().getTimeInfo().getTimeZone();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");//初始化
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));;//设置时区
        String result = sdf.format(date);
        return result;
    }

    private Timer localRecordTimer;
    private Timer cameraTimer;
    private Timer questionTimer;
    private Timer faceTimer;

    /**
     * Starts periodic face snapshots. faceFrequency is in seconds, and 0 or less disables them.
     * Any earlier timer is cancelled first so repeated joins do not stack timers.
     */
    private void startDetect(){
        int faceDetectFrequency= Integer.parseInt(UserDataCenter.getInstance().getExamData().getFaceFrequency());
        if(faceDetectFrequency>0){
            if(faceTimer!=null){
                faceTimer.cancel();
                faceTimer.purge();
                faceTimer=null;
            }
            faceTimer = new Timer();
            faceTimer.schedule( new TimerTask() {
                public void run () {
                    // This runs on the timer thread. A snapshot is taken only while shouldDetect
                    // is true and the plugin exists.
                    if(mediaDataObserverPlugin!=null&&shouldDetect){
                        mediaDataObserverPlugin.saveFaceSnapshot();
                    }
                }
            }, 1000,faceDetectFrequency*1000);// 这里设定将延时每多少毫秒执行
        }

    }
}
