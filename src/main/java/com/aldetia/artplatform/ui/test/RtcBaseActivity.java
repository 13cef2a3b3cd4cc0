/*
 * Base for test activities that take part in an Agora RTC channel. On creation it registers itself
 * as the engine's event handler, sends the engine log to a file named after the current time, and
 * sets video encoding and recorded-audio frames from the shared UserDataCenter before joining the
 * channel. On destruction it undoes those steps. The order in onCreate matters, because
 * configVideo copies the channel name into config() and joinChannel then reads it back. Subclasses
 * supply the EventHandler callbacks and use prepareRtcVideo and removeRtcVideo to attach or detach
 * render views for the local user or a remote user.
 */
package com.aldetia.artplatform.ui.test;

import android.os.Bundle;
import android.view.SurfaceView;

import com.aldetia.artplatform.ui.test.rtc.Constants;
import com.aldetia.artplatform.ui.test.rtc.EventHandler;
import com.aldetia.artplatform.ui.test.rtc.LoginResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.ActivityCollector;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class RtcBaseActivity extends BaseActivity implements EventHandler {
    /**
     * Path of the engine log file chosen in configLogPath; protected so subclasses can read it.
     */
    protected String originPath;
    //采样率
    protected int sampleRate;
    //通道数
    protected int channels;
    /**
     * Set from the exam data only when both its width and height are positive; otherwise these
     * stay 0 while the encoder is given 360x640.
     */
    protected int videoWidth;
    protected int videoHeight;
    /**
     * Frame rate actually configured, as a plain number taken from the chosen FRAME_RATE constant.
     */
    protected int fps;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before joinChannel runs further down, so callbacks caused by joining can
        // reach this activity.
        registerRtcEventHandler(this);
        rtcEngine().setLogFileSize(512);
        rtcEngine().setLogFilter(15);
        // Log path, encoder settings and the channel name in config() must all be in place before
        // joinChannel.
        configLogPath();
        configVideo();
        joinChannel();
        ActivityCollector.addActivity(this,getClass());
    }

    /**
     * Builds a file name at minute resolution in Shanghai time, e.g. 14:05 gives
     * /sdcard/<yyyyMMdd>1405.log, so activities created within the same minute get the same path.
     */
    void configLogPath() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String formatDate = "/sdcard/" + simpleDateFormat.format(new Date()) + ".log";
        rtcEngine().setLogFile(formatDate);
        originPath = formatDate;
    }

    private void initUserDataCenter(){
        LoginResult.Exam exam = new LoginResult.Exam();
        exam.setVideoHeight(360);
        exam.setVideoWidth(640);
        exam.setId("821");
        exam.setStartTime(System.currentTimeMillis()+"");
        exam.setEndTime((System.currentTimeMillis()+100000000)+"");

        LoginResult.Person person = new LoginResult.Person();
        person.setId("912748");
        person.setToken("");

        UserDataCenter.getInstance().setClientType("first");
        UserDataCenter.getInstance().setExamData(exam);
        UserDataCenter.getInstance().setPersonData(person);
    }

    private void configVideo(){
        //根据需要，需要给Channelname赋值

            config().setChannelName(UserDataCenter.getInstance().getChannelName());


        VideoEncoderConfiguration.VideoDimensions dimension;
        VideoEncoderConfiguration.ORIENTATION_MODE mode;
        // Both sides must be positive to be used: 640x360 gives a fixed-landscape 640x360 encode,
        // while 360x640 or a square size stays adaptive.
        if (UserDataCenter.getInstance().getExamData().getVideoWidth() > 0 &&
                UserDataCenter.getInstance().getExamData().getVideoHeight() > 0) {
            videoWidth = UserDataCenter.getInstance().getExamData().getVideoWidth();
            videoHeight = UserDataCenter.getInstance().getExamData().getVideoHeight();
            dimension = new VideoEncoderConfiguration.VideoDimensions(UserDataCenter.getInstance().getExamData().getVideoWidth(), UserDataCenter.getInstance().getExamData().getVideoHeight());
            mode = UserDataCenter.getInstance().getExamData().getVideoWidth() > UserDataCenter.getInstance().getExamData().getVideoHeight()
                    ? VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE
                    : VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
        } else {
            dimension = new VideoEncoderConfiguration.VideoDimensions(360, 640);
            mode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
        }

        VideoEncoderConfiguration.FRAME_RATE frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
        // Only 1, 7, 10, 15, 24 and 30 map to their own constants; any other positive value, and
        // any value of 0 or below, ends at 15 fps.
        if (UserDataCenter.getInstance().getExamData().getVideoFps() > 0) {
            switch (UserDataCenter.getInstance().getExamData().getVideoFps()) {
                case 1:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_1;
                    break;
                case 7:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7;
                    break;
                case 10:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10;
                    break;
                case 15:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
                    break;
                case 24:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;
                    break;
                case 30:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
                    break;
                default:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
                    break;
            }
        }
        // Recovers the number from the enum name, e.g. FRAME_RATE_FPS_24 becomes "24" and then 24,
        // so every constant chosen above must follow that naming.
        fps = Integer.parseInt(frameRate.name().replace("FRAME_RATE_FPS_", ""));
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                dimension,
                frameRate,
                0,
                mode
        );
        // The encoded stream's mirror mode is picked by index into Constants.VIDEO_MIRROR_MODES,
        // so the configured index must lie inside that array.
        configuration.mirrorMode = Constants.VIDEO_MIRROR_MODES[config().getMirrorEncodeIndex()];
        rtcEngine().enableDualStreamMode(true);
        rtcEngine().setVideoEncoderConfiguration(configuration);
        sampleRate = 48000;
        channels = 1;
        // Recorded audio frames are requested as 48000 Hz mono in chunks of 1024 samples, about
        // 21.3 ms of audio each.
        rtcEngine().setRecordingAudioFrameParameters(sampleRate, channels, 0, 1024);

    }

    /**
     * Joins with the token and id from the person data; Integer.parseInt throws
     * NumberFormatException if the id is not a decimal int.
     */
    private void joinChannel(){
        String token = UserDataCenter.getInstance().getPersonData().getToken();
        System.out.println("config().getChannelName() is " + config().getChannelName());
        rtcEngine().joinChannel(token, config().getChannelName(), "", Integer.parseInt(UserDataCenter.getInstance().getPersonData().getId()));
    }

    /**
     * Creates a render view and binds it in hidden render mode: the local one with uid 0 and the
     * local mirror index, a remote one with the given uid and the remote mirror index. The caller
     * must add the returned view to its own layout.
     */
    protected SurfaceView prepareRtcVideo(int uid, boolean local) {
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());

        if (local) {
            rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0, Constants.VIDEO_MIRROR_MODES[config().getMirrorLocalIndex()]));
        } else {
            rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid, Constants.VIDEO_MIRROR_MODES[config().getMirrorRemoteIndex()]));
        }
        return surface;
    }

    /**
     * Unbinds rendering for local video by passing null, or for a remote uid by a canvas with no
     * view; the SurfaceView is not taken out of any layout here.
     */
    protected void removeRtcVideo(int uid, boolean local) {
        if (local) {
            rtcEngine().setupLocalVideo(null);
        } else {
            rtcEngine().setupRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown reverses onCreate: leave the activity collector, unregister as event handler,
        // then leave the channel.
        ActivityCollector.removeActivity(this);
        removeRtcEventHandler(this);

        rtcEngine().leaveChannel();
    }
}
