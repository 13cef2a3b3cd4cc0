package com.aldetia.artplatform.ui.test.rtc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * The half of the keep-alive pair that runs in its own process (":remote"); see LocalService.
 */
public class RemoteService extends Service {
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 对方进程被杀，重新拉起并绑定
            LocalService.start(RemoteService.this);
            bindLocal();
        }
    };

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, RemoteService.class));
        } catch (IllegalStateException e) {
            // 应用已不在前台时系统不允许启动后台服务，保活只能放弃
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!bound) {
            bindLocal();
        }
        return START_STICKY;
    }

    private void bindLocal() {
        bound = bindService(new Intent(this, LocalService.class), connection, Context.BIND_IMPORTANT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        if (bound) {
            bound = false;
            unbindService(connection);
        }
        super.onDestroy();
    }
}
