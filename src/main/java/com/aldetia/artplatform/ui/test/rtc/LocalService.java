package com.aldetia.artplatform.ui.test.rtc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keep-alive pair with RemoteService (which runs in its own process): each binds the other and
 * starts it again when the other's process dies, so the exam process is less likely to be
 * reclaimed while the live room is in the background.
 */
public class LocalService extends Service {
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 对方进程被杀，重新拉起并绑定
            start(LocalService.this, partner());
            bindPartner();
        }
    };

    public static void start(Context context) {
        start(context, LocalService.class);
    }

    static void start(Context context, Class<? extends Service> type) {
        try {
            context.startService(new Intent(context, type));
        } catch (IllegalStateException e) {
            // 应用已不在前台时系统不允许启动后台服务，保活只能放弃
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!bound) {
            bindPartner();
        }
        return START_STICKY;
    }

    /** The other half of the pair. */
    protected Class<? extends Service> partner() {
        return RemoteService.class;
    }

    private void bindPartner() {
        bound = bindService(new Intent(this, partner()), connection, Context.BIND_IMPORTANT);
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
