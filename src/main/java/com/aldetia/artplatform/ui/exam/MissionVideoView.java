/*
 * Builds a video step into containers given by the caller: a player without controls and with its
 * own play button goes into mission_layout, and a disabled button goes into mission_btn_layout.
 * The button enables through unlock on whichever happens first, the countdown in tick ending or
 * the player reaching STATE_ENDED. A tap on the play button or on the video surface toggles
 * playback. stopVideo stops the countdown and releases the player, after which togglePlay does
 * nothing.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * A pre-exam step that plays a video (the URL in stepMsg). The button under it ("我已阅读",
 * onClick submit on MissionActivity) unlocks after the step's readSec or when the video ends.
 */
public class MissionVideoView extends View {

    private final Context context;
    private final StepListModel stepListModel;
    private final RelativeLayout mission_layout;
    private final RelativeLayout mission_btn_layout;
    /**
     * Null before initView and after stopVideo, which togglePlay checks.
     */
    private SimpleExoPlayer videoPlayer;
    private ImageView playButton;
    private AppCompatTextView test_button;
    private int countDown;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Same countdown as on the picture step, but finishing goes through unlock so that the
            // end of the video can share the same path.
            countDown -= 1;
            if (countDown >= 1) {
                test_button.setText("(" + countDown + ") 我已阅读");
                handler.postDelayed(this, 1000);
            } else {
                unlock();
            }
        }
    };

    public MissionVideoView(Context context, StepListModel stepListModel, RelativeLayout mission_layout, RelativeLayout mission_btn_layout) {
        super(context);
        this.context = context;
        this.stepListModel = stepListModel;
        this.mission_layout = mission_layout;
        this.mission_btn_layout = mission_btn_layout;
    }

    public void initView() {
        View missionView = LayoutInflater.from(context).inflate(R.layout.view_mission_video, null);
        PlayerView playerView = missionView.findViewById(R.id.mission_video_player);
        playButton = missionView.findViewById(R.id.mission_video_play_button);

        videoPlayer = new SimpleExoPlayer.Builder(context).build();
        playerView.setUseController(false);
        playerView.setPlayer(videoPlayer);
        String url = stepListModel.getStepMsg();
        // Without a usable stepMsg no media is set and the player stays idle, so only the
        // countdown can enable the button.
        if (url != null && !url.trim().isEmpty()) {
            videoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url.trim())));
            videoPlayer.prepare();
        }
        // Playback never starts by itself; the first tap starts it.
        videoPlayer.setPlayWhenReady(false);
        videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // Ending enables the button early and shows the play button again, so that the
                    // next tap restarts the video through togglePlay.
                    resetPlayerButton();
                    unlock();
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        resetPlayerButton();
        mission_layout.addView(missionView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        View mission_btn_one = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
        mission_btn_layout.addView(mission_btn_one);
        test_button = mission_btn_one.findViewById(R.id.test_button);
        test_button.setBackground(Tools.getThemeDrawable(context, R.attr.missionPdfButton));
        // With readSec 5, the labels count (5) down to (1) and the button enables 5 seconds after
        // initView, unless the video ends sooner.
        countDown = stepListModel.getReadSec() + 1;
        test_button.setEnabled(false);
        handler.post(tick);
    }

    private void togglePlay() {
        if (videoPlayer == null) {
            return;
        }
        // Counts as playing only while playWhenReady is set and the player has not ended, so an
        // ended video with playWhenReady still true is treated as stopped and a tap replays it.
        if (videoPlayer.getPlayWhenReady() && videoPlayer.getPlaybackState() != Player.STATE_ENDED) {
            videoPlayer.setPlayWhenReady(false);
            resetPlayerButton();
        } else {
            if (videoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                // Without seeking back to 0, setting playWhenReady on an ended player would not
                // play the video again.
                videoPlayer.seekTo(0);
            }
            videoPlayer.setPlayWhenReady(true);
            playButton.setVisibility(View.GONE);
        }
    }

    private void unlock() {
        // Removing tick stops the countdown when the video ended first; if unlock runs a second
        // time, it only sets the same text and state again.
        handler.removeCallbacks(tick);
        if (test_button != null) {
            test_button.setText("我已阅读");
            test_button.setEnabled(true);
        }
    }

    /**
     * Shows the play button again, e.g. after the video stopped.
     */
    public void resetPlayerButton() {
        if (playButton != null) {
            playButton.setImageResource(android.R.drawable.ic_media_play);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    public void stopVideo() {
        handler.removeCallbacks(tick);
        if (videoPlayer != null) {
            videoPlayer.setPlayWhenReady(false);
            // Frees the player's resources; setting the field to null afterwards makes later taps
            // return early in togglePlay.
            videoPlayer.release();
            videoPlayer = null;
        }
    }
}
