package com.aldetia.artplatform.ui.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the activity in the foreground. MyApplication's lifecycle callbacks set it on every
 * onActivityResumed; a weak reference so a destroyed screen is not kept in memory.
 */
public class MyActivityManager {

    private static final MyActivityManager instance = new MyActivityManager();

    private volatile WeakReference<Activity> currentActivity;

    private MyActivityManager() {
    }

    public static MyActivityManager getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        WeakReference<Activity> reference = currentActivity;
        return reference == null ? null : reference.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity == null ? null : new WeakReference<>(activity);
    }
}
