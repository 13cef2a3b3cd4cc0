package com.aldetia.artplatform.ui.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the activities that are alive (added in onCreate, removed in onDestroy), so services can
 * ask whether a screen of a given class is open. Accessed from the main thread and from timer
 * threads, hence synchronized.
 */
public class ActivityCollector {

    private static final List<Entry> activities = new ArrayList<>();

    private static class Entry {
        final Activity activity;
        final Class<?> cls;

        Entry(Activity activity, Class<?> cls) {
            this.activity = activity;
            this.cls = cls;
        }
    }

    public static synchronized void addActivity(Activity activity, Class<?> cls) {
        for (Entry entry : activities) {
            if (entry.activity == activity) {
                return;
            }
        }
        activities.add(new Entry(activity, cls));
    }

    public static synchronized void removeActivity(Activity activity) {
        Iterator<Entry> iterator = activities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().activity == activity) {
                iterator.remove();
            }
        }
    }

    /**
     * True while an activity registered under exactly this class is alive and not finishing.
     */
    public static synchronized boolean isActivityExist(Class<?> cls) {
        for (Entry entry : activities) {
            if (entry.cls == cls && !entry.activity.isFinishing() && !entry.activity.isDestroyed()) {
                return true;
            }
        }
        return false;
    }
}
