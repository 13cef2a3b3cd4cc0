package com.aldetia.artplatform.ui.test.rtc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The live settings (pref_profile_index, pref_enable_stats, pref_mirror_*) live in one private
 * preferences file.
 */
public class PrefManager {
    private static final String PREF_NAME = "live_rtc_prefs";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
