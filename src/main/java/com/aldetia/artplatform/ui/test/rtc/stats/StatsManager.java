package com.aldetia.artplatform.ui.test.rtc.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One stats entry per user on screen, keyed by uid (0 is the local user). The video containers
 * add and remove the entries; engine callbacks fill them. Nothing is kept while stats are off.
 */
public class StatsManager {
    private static final String[] QUALITIES = {"未知", "极好", "好", "一般", "差", "很差", "断开", "不支持", "检测中"};

    private final Map<Integer, StatsData> mDataMap = new ConcurrentHashMap<>();
    private volatile boolean mEnable = false;

    public void addUserStats(int uid, boolean ifLocal) {
        if (mEnable && !mDataMap.containsKey(uid)) {
            mDataMap.put(uid, ifLocal ? new LocalStatsData() : new RemoteStatsData());
        }
    }

    public void removeUserStats(int uid) {
        mDataMap.remove(uid);
    }

    public StatsData getStatsData(int uid) {
        return mDataMap.get(uid);
    }

    public String qualityToString(int quality) {
        return quality >= 0 && quality < QUALITIES.length ? QUALITIES[quality] : QUALITIES[0];
    }

    public void enableStats(boolean enabled) {
        mEnable = enabled;
        if (!enabled) {
            mDataMap.clear();
        }
    }

    public boolean isEnabled() {
        return mEnable;
    }

    public void clearAllData() {
        mDataMap.clear();
    }
}
