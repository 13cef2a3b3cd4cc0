package com.aldetia.artplatform.ui.test.rtc;

import android.app.Service;
import android.content.Context;

/**
 * The half of the keep-alive pair that runs in its own process (":remote"); see LocalService.
 */
public class RemoteService extends LocalService {

    public static void start(Context context) {
        start(context, RemoteService.class);
    }

    @Override
    protected Class<? extends Service> partner() {
        return LocalService.class;
    }
}
