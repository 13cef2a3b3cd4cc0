/*
 * Plays one recorded take in an ExoPlayer inside an inflated view with player controls. initView
 * creates the player, binds it to the PlayerView, sets the resolved URI and starts playback at
 * once. stopVideo pauses and releases that player, and should be called before the view is
 * dropped.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;

/**
 * Player for one recorded take, shown in a dialog. The take is SAVEPATH/<exam dir>/<videoName>;
 * an absolute path or a URL is played as given.
 */
public class SelectVideoPlayView {

    private final Context context;
    private final String videoName;
    private SimpleExoPlayer videoPlayer;

    public SelectVideoPlayView(Context context, String videoName) {
        this.context = context;
        this.videoName = videoName;
    }

    public View initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_select_video_play, null);
        PlayerView playerView = view.findViewById(R.id.select_video_player);
        // A new player is built on each initView call; only the latest one is held for stopVideo.
        videoPlayer = new SimpleExoPlayer.Builder(context).build();
        playerView.setPlayer(videoPlayer);
        playerView.setUseController(true);
        videoPlayer.setMediaItem(MediaItem.fromUri(videoUri()));
        videoPlayer.prepare();
        videoPlayer.setPlayWhenReady(true);
        return view;
    }

    private Uri videoUri() {
        // URLs are checked first, then absolute paths, then names relative to SAVEPATH. For
        // example, "take1.mp4" with exam dir "E1" gives SAVEPATH/E1/take1.mp4, and with no exam or
        // an empty dir it gives SAVEPATH/take1.mp4.
        if (videoName.startsWith("http://") || videoName.startsWith("https://")) {
            return Uri.parse(videoName);
        }
        if (videoName.startsWith("/")) {
            return Uri.fromFile(new File(videoName));
        }
        String dir = MyApplication.getInstance().getMyExam() != null ? MyApplication.getInstance().getMyExam().getDir() : null;
        File file = dir == null || dir.isEmpty() ? new File(URLUtils.SAVEPATH, videoName)
                : new File(URLUtils.SAVEPATH + "/" + dir, videoName);
        return Uri.fromFile(file);
    }

    public void stopVideo() {
        // The null check makes repeated calls do nothing; after this, initView is needed to play
        // again.
        if (videoPlayer != null) {
            videoPlayer.setPlayWhenReady(false);
            videoPlayer.release();
            videoPlayer = null;
        }
    }
}
