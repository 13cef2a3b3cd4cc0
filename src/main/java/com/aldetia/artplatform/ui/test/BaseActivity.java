/*
 * Extends the app's utils BaseActivity with two services: a hook that runs once after the content
 * view's first layout, and lazy access to the RTC engine, engine config, stats manager and
 * event-handler hub kept on MyApplication. Every accessor goes through rtcHolder, which creates
 * whichever of those are still null, so subclasses can call rtcEngine, config or statsManager in
 * any order. Anything a screen adds with registerRtcEventHandler stays in the shared hub until
 * that screen removes the same instance.
 */
package com.aldetia.artplatform.ui.test;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.test.rtc.AgoraEventHandler;
import com.aldetia.artplatform.ui.test.rtc.EngineConfig;
import com.aldetia.artplatform.ui.test.rtc.EventHandler;
import com.aldetia.artplatform.ui.test.rtc.FileUtil;
import com.aldetia.artplatform.ui.test.rtc.PrefManager;
import com.aldetia.artplatform.ui.test.rtc.stats.StatsManager;

import io.agora.rtc.RtcEngine;

/**
 * Base of the live room screens. The RTC engine, its config, event handler and stats are the ones
 * TestBGActivity publishes through MyApplication. Screens that start the live room without them
 * (the practice screens) get them created here, once, with TestBGActivity's settings.
 */
public abstract class BaseActivity extends com.aldetia.artplatform.ui.utils.BaseActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before the hook runs because global layout fires again
                // on every relayout; without this, onGlobalLayoutCompleted would be called
                // repeatedly.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onGlobalLayoutCompleted();
            }
        });
    }

    /**
     * Called once, after the content view's first layout.
     */
    protected void onGlobalLayoutCompleted() {
    }

    /**
     * Creates the missing pieces in dependency order: the handler first, because engine creation
     * takes it, then config and stats, then the engine. Pieces that are already set are returned
     * unchanged.
     */
    private MyApplication rtcHolder() {
        MyApplication app = MyApplication.getInstance();
        if (app.getmHandler() == null) {
            app.setmHandler(new AgoraEventHandler());
        }
        // Config and stats are rebuilt as a pair, so if only the stats manager is missing, an
        // existing config is replaced by a new one built from preferences.
        if (app.getmGlobalConfig() == null || app.getmStatsManager() == null) {
            SharedPreferences pref = PrefManager.getPreferences(getApplicationContext());
            EngineConfig config = new EngineConfig();
            // Falls back to profile index 2 when the preference was never saved; the mirror
            // indexes fall back to 0 and stats to off.
            config.setVideoDimenIndex(pref.getInt("pref_profile_index", 2));
            boolean showStats = pref.getBoolean("pref_enable_stats", false);
            config.setIfShowVideoStats(showStats);
            config.setMirrorLocalIndex(pref.getInt("pref_mirror_local", 0));
            config.setMirrorRemoteIndex(pref.getInt("pref_mirror_remote", 0));
            config.setMirrorEncodeIndex(pref.getInt("pref_mirror_encode", 0));
            StatsManager statsManager = new StatsManager();
            // Uses the same showStats value as the config, so the two can't disagree when they are
            // created here.
            statsManager.enableStats(showStats);
            app.setmGlobalConfig(config);
            app.setmStatsManager(statsManager);
        }
        if (app.getmRtcEngine() == null) {
            try {
                // Any failure is rethrown as an unchecked IllegalStateException, so the calling
                // screen gets an exception instead of a null engine.
                RtcEngine engine = RtcEngine.create(getApplicationContext(), "YOUR_AGORA_APP_ID", app.getmHandler());
                engine.setLogFile(FileUtil.initializeLogFile(this));
                engine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
                engine.enableVideo();
                app.setmRtcEngine(engine);
            } catch (Exception e) {
                throw new IllegalStateException("RTC engine could not be created", e);
            }
        }
        return app;
    }

    protected RtcEngine rtcEngine() {
        return rtcHolder().getmRtcEngine();
    }

    protected EngineConfig config() {
        return rtcHolder().getmGlobalConfig();
    }

    protected StatsManager statsManager() {
        return rtcHolder().getmStatsManager();
    }

    protected void registerRtcEventHandler(EventHandler handler) {
        // Adds the handler to the shared hub; the caller must later pass the same instance to
        // removeRtcEventHandler to take it out.
        rtcHolder().getmHandler().addHandler(handler);
    }

    protected void removeRtcEventHandler(EventHandler handler) {
        rtcHolder().getmHandler().removeHandler(handler);
    }
}
