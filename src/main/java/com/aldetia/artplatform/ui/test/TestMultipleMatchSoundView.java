/*
 * Builds a tappable audio row for an answer option: initView resolves the map's "audioUrl" to a
 * local file, inflates the layout, and prepares an MP3RadioStreamPlayer with this view as its
 * delegate. A tap notifies the callback, then plays if the play limit allows. While audio plays, a
 * one-second Timer posts ticks to a Handler that updates the progress bar and seconds text. The
 * stop and error callbacks re-enable tapping, cancel the timer and reset the display. The
 * isAudioCanPlay flag is shared state that blocks a new play while one is running.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamDelegate;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends View for the window lifecycle hooks, but the layout callers display is the one initView
 * returns.
 */
public class TestMultipleMatchSoundView extends View implements MP3RadioStreamDelegate {
    private Context context;
    /**
     * Must hold a String under "audioUrl"; initView casts it without a type check.
     */
    private Map map;

    private MP3RadioStreamPlayer player;
    private TextView content;
    private TextView select_sound_content_open_text;
    private TextView soundTimeTextView;
    private TextView soundPlayTimeTextView;
    private int textContentHeight;
    private ProgressBar sound_play_progress;
    private boolean isTextViewOpen;

    public TestMultipleMatchSoundView(Context context, Map map, MultipleAnswerSoundPlayCallback callBack){
        super(context);
        this.context = context;
        this.map = map;
        this.callBack = callBack;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        System.out.println("--------onWindowVisibilityChanged");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        System.out.println("--------onDetachedFromWindow");
    }

    public View initView(){

        View view= LayoutInflater.from(context).inflate(R.layout.view_test_match_sound_answer, null);
        // With no usable URL, initView returns null before any listener, progress bar or player is
        // set up, so callers must handle a null view.
        if(map.get("audioUrl") != null && !((String)map.get("audioUrl")).isEmpty() && !((String)map.get("audioUrl")).equalsIgnoreCase("") ){
            audioUrl = Tools.getLocalFilepath(context, (String) map.get("audioUrl"), MyApplication.getInstance().getMyExam().getDir());
            isAudioCanPlay = true;
        }
        else{
            return null;
        }
        ((RelativeLayout) view.findViewById(R.id.match_sound_layout)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The owner is notified before any play check, so it hears about every tap, even
                // one the play limit then rejects.
                callBack.onSoundPlayCallback(view);
                playSoundOnClicked(view);
            }
        });
        sound_play_progress = view.findViewById(R.id.match_sound_play_progress);
        sound_play_progress.setProgress(0);
        animationDrawable = (AnimationDrawable)((ImageView) view.findViewById(R.id.match_sound_speaker_image)).getBackground();
        soundTimeTextView = view.findViewById(R.id.match_sound_time_text);

        // initPlayer sets the progress bar's maximum, so it must run after sound_play_progress is
        // looked up above.
        initPlayer(audioUrl, soundTimeTextView);
        return view;
    }
    private MultipleAnswerSoundPlayCallback callBack;


    private AnimationDrawable animationDrawable;
    private String audioUrl;
    public int videoPlayTime;
    /**
     * Maximum number of plays; zero or less means unlimited and skips all counting.
     */
    public int soundPlayTime;

    /**
     * Counts plays started against soundPlayTime, and is decremented again when a start fails.
     */
    public int nowSoundPlayTime = 0;
    public int nowVideoPlayTime = 0;

    private TextView select_video_play_time_text;
    private PlayerView videoView;
    private SimpleExoPlayer videoPlayer;

    private boolean isVideoCanPlay;
    private boolean isNeedAutoRead = false;
    private AutoReadText autoReadText;

    /**
     * False from the moment a play begins until the player reports stop or error, so taps in
     * between are ignored.
     */
    private boolean isAudioCanPlay;
    private boolean isAutoReadPlayed = false;

    private Exam exam;

    /**
     * Stops playback but keeps the player for reuse, unlike stopPlayer which releases it.
     */
    public void stopSoundOnClicked(){
        if(player != null) {
            player.stop();
        }
        if(sound_play_progress != null){
            sound_play_progress.setProgress(0);
        }

    }
    public void playSoundOnClicked(View view) {
        // With soundPlayTime 2, the first tap raises the count to 1 and plays, and a later tap
        // raises it to 2 and plays. A third tap finds 2 < 2 false and shows the "play limit
        // reached" toast.
        int firstPlayTime = soundPlayTime;
        if (firstPlayTime <= 0) {
            if(isAudioCanPlay) {
                isAudioCanPlay = false;
                play();
            }
        } else {
            if(isAudioCanPlay) {
                if(nowSoundPlayTime < firstPlayTime){
                    nowSoundPlayTime ++;
                    this.isAudioCanPlay = false;
                    play();
                }else{
                    Tools.showToast(context, "已达到规定播放次数");
                }
            }
        }
    }

    /**
     * 设置音频
     */
    private void initPlayer(String url, TextView soundTime) {
        if(player != null){
            player.stop();
            player.release();
            player = null;
        }
        player = new MP3RadioStreamPlayer();
        player.setUrlString(url);
        player.setDelegate(this);
        // The raw duration is divided by 1,000,000 for display: 5,000,000 gives a maximum of 5 and
        // the text "5's".
        long duration = player.getDuration();
        sound_play_progress.setMax((int) duration/1000000);
        if(soundTime!=null) soundTime.setText(duration/1000000 + "'s");
    }

    /**
     * 释放资源
     */
    public void stopPlayer() {
        // After this, play() finds player null and builds a fresh one through initPlayer.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (soundPlayProgressTimer != null) {
            soundPlayProgressTimer.cancel();
            soundPlayProgressTimer.purge();
            soundPlayProgressTimer = null;
        }
        if(soundPlayProgressTask!=null) {
            soundPlayProgressTask = null;
        }
    }

/**
 * Carries timer ticks from the Timer thread to the looper this Handler was created on, where the
 * views are updated. what 8 is a tick and what 9 resets the display.
 */
private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 8://更新音频进度
                // arg1 is elapsed whole seconds, so it shares a scale with the maximum that
                // initPlayer set.
                sound_play_progress.setProgress(msg.arg1);

                soundTimeTextView.setText(msg.arg1+"'s");
                break;
            case 9://播放结束，重置进度
                if(player != null){
                    // Restores the full-duration text that initPlayer first showed.
                    soundTimeTextView.setText((player.getDuration()/1000000)+"'s");
                    sound_play_progress.setProgress(0);
                }
                break;
            default:
                break;

        }
    }
};

    private Timer soundPlayProgressTimer;
    private TimerTask soundPlayProgressTask;
    private void play() {
        try {
            if(player != null){
                player.play();
                animationDrawable.start();
                startPlayProgressTimer(player);

            }else{
                // The rebuild path after stopPlayer released the player.
                this.initPlayer(audioUrl,soundTimeTextView);
                player.play();
                animationDrawable.start();
                startPlayProgressTimer(player);
            }


        } catch (IOException e) {
            e.printStackTrace();
            // Undoes the count increment from playSoundOnClicked so a failed start does not use up
            // a play.
            if (soundPlayTime > 0 && nowSoundPlayTime > 0) {
                nowSoundPlayTime --;
            }
            this.isAudioCanPlay = true;
        }

    }
    /**
     * 开启更新音频进度条看的定时器
     */
    private void startPlayProgressTimer(MP3RadioStreamPlayer player) {
        // A one-element array, because the anonymous TimerTask can capture only effectively final
        // locals yet must change the count. The first tick runs at once, so the display shows 1
        // straight away and then adds one per second.
        int[] elapsedSeconds={0};

        soundPlayProgressTask = new TimerTask() {
            @Override
            public void run() {
                elapsedSeconds[0] ++;
                Message message = new Message();
                message.what = 8;
                message.obj = player;
                message.arg1 = elapsedSeconds[0];
                handler.sendMessage(message);
            }
        };

        soundPlayProgressTimer = new Timer();
        soundPlayProgressTimer.schedule(soundPlayProgressTask, 0, 1000);
    }


    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer mp3RadioStreamPlayer) {

    }

    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer mp3RadioStreamPlayer) {
        if(isAutoReadPlayed){
            autoReadText.stopAutoRead();
        }
        this.isAudioCanPlay = false;
    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer mp3RadioStreamPlayer) {
        this.isAudioCanPlay = true;
        // Returns the speaker animation to its first frame before stopping, so it rests on a fixed
        // image.
        animationDrawable.selectDrawable(0);
        animationDrawable.stop();
        if (soundPlayProgressTimer != null) {
            soundPlayProgressTimer.cancel();
            soundPlayProgressTimer.purge();
            soundPlayProgressTimer = null;
        }
        if(soundPlayProgressTask!=null) {
            soundPlayProgressTask = null;
        }

        // Sent through the handler so the reset runs on the handler's looper and not on the
        // player's calling thread.
        Message message = new Message();
        message.what = 9;
        handler.sendMessage(message);
    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer mp3RadioStreamPlayer) {
        // Re-enables tapping and stops the progress timer. The animation is left as it is.
        this.isAudioCanPlay = true;
        if (soundPlayProgressTimer != null) {
            soundPlayProgressTimer.cancel();
            soundPlayProgressTimer.purge();
            soundPlayProgressTimer = null;
        }
        soundPlayProgressTask = null;
    }
}
