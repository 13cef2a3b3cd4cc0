/*
 * Plays the MP3 stream at audioUrl from a tappable layout and reports playback start and stop to
 * an AutoReadCallback. initView wires the layout's button to toggle between autoRead and
 * stopAutoRead, and the player calls this object back as its delegate. isPlay is the shared state:
 * it turns true only when the player reports that playback started, and false when it reports a
 * stop.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamDelegate;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;

import java.io.IOException;

public class AutoReadText implements MP3RadioStreamDelegate {

    private String audioUrl;
    Context context;
    private boolean isPlay = false;
    private AutoReadCallback callback;

    private MP3RadioStreamPlayer player;



    public AutoReadText(Context context, AutoReadCallback callback, String audioUrl) {
        this.context = context;
        this.audioUrl = audioUrl;
        this.callback = callback;
    }

    public View initView() {

        // Resetting the flag makes a freshly inflated view take the "start" branch on its first
        // tap.
        isPlay = false;

        View view = LayoutInflater.from(context).inflate(R.layout.view_auto_read_text, null);

        RelativeLayout btnLayout = (RelativeLayout) view.findViewById(R.id.test_btn_layout);

        btnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPlay){
                    stopAutoRead();
                }else{
                    autoRead();
                }

            }
        });

        return view;

    }


    public void autoRead(){

        try {
            // Releasing any earlier player first keeps at most one stream open per instance.
            stopAutoRead();
            player = new MP3RadioStreamPlayer();
            player.setUrlString(audioUrl);
            player.setDelegate(this);
            player.play();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopAutoRead(){
        if(player!=null){
            player.stop();
            player.release();
            player = null;
        }
    }



    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer player) {

    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer player) {

    }

    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer player) {
        isPlay = true;
        callback.onAutoReadPlayCallback();

    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer player) {
        // This check and stop act on the reporting player passed in, which shadows the field; the
        // field itself is released only by stopAutoRead.
        if(player!=null){
            player.stop();
        }
        isPlay = false;
        callback.onAutoReadStopCallback();
    }
}
