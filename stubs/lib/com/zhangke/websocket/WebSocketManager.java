// Stand-in for com.zhangke.websocket (WebSocket manager library), which no registry serves:
// one managed connection over the served Java-WebSocket client
// (org.java_websocket.client.WebSocketClient), with reconnects and SocketListener callbacks
// delivered on the main looper.
package com.zhangke.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zhangke.websocket.response.ErrorResponse;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebSocketManager {

    private static final String TAG = "WebSocketManager";
    private static final long RECONNECT_DELAY_MS = 3000;

    private final WebSocketSetting setting;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SocketListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable connectTask = this::connect;

    private volatile Client client;
    /** Set by disConnect; cleared by start. No reconnects while set. */
    private volatile boolean stopped = true;
    private int reconnectCount;

    WebSocketManager(WebSocketSetting setting) {
        this.setting = setting;
    }

    public void addListener(SocketListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SocketListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        mainHandler.post(() -> {
            stopped = false;
            reconnectCount = 0;
            if (!isConnect()) {
                connect();
            }
        });
    }

    public boolean isConnect() {
        Client current = client;
        return current != null && current.isOpen();
    }

    public void send(String text) {
        Client current = client;
        if (current == null || !current.isOpen()) {
            dispatch(listener -> listener.onSendDataError(
                    new ErrorResponse(text, new IllegalStateException("WebSocket not connected"))));
            return;
        }
        try {
            current.send(text);
        } catch (RuntimeException e) {
            dispatch(listener -> listener.onSendDataError(new ErrorResponse(text, e)));
        }
    }

    public void disConnect() {
        stopped = true;
        mainHandler.removeCallbacks(connectTask);
        Client current = client;
        client = null;
        if (current != null) {
            current.close();
            if (current.opened) {
                dispatch(SocketListener::onDisconnect);
            }
        }
    }

    /** Called by WebSocketHandler when a newer manager replaces this one. */
    void destroy() {
        disConnect();
        listeners.clear();
    }

    /** Called by WebSocketHandler's network receiver when a network is available again. */
    void onNetworkAvailable() {
        mainHandler.post(() -> {
            if (!stopped && setting.reconnectWithNetworkChanged && !isConnect()) {
                reconnectCount = 0;
                mainHandler.removeCallbacks(connectTask);
                connect();
            }
        });
    }

    private void connect() {
        if (stopped) {
            return;
        }
        Client old = client;
        if (old != null) {
            client = null;
            old.close();
        }
        try {
            Client next = new Client(new URI(setting.connectUrl), setting.connectTimeout);
            next.setConnectionLostTimeout(setting.connectionLostTimeout);
            client = next;
            next.connect();
        } catch (Exception e) {
            Log.w(TAG, "Cannot connect to " + setting.connectUrl, e);
            client = null;
            dispatch(listener -> listener.onConnectFailed(e));
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        mainHandler.post(() -> {
            if (stopped || isConnect() || reconnectCount >= setting.reconnectFrequency) {
                return;
            }
            reconnectCount++;
            mainHandler.removeCallbacks(connectTask);
            mainHandler.postDelayed(connectTask, RECONNECT_DELAY_MS);
        });
    }

    private interface Call {
        void on(SocketListener listener);
    }

    private void dispatch(Call call) {
        mainHandler.post(() -> {
            for (SocketListener listener : listeners) {
                call.on(listener);
            }
        });
    }

    private class Client extends WebSocketClient {

        volatile boolean opened;
        private volatile Exception lastError;

        Client(URI uri, int connectTimeout) {
            super(uri, new Draft_6455(), null, connectTimeout);
        }

        private boolean isCurrent() {
            return client == this;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened = true;
            if (!isCurrent()) {
                return;
            }
            mainHandler.post(() -> reconnectCount = 0);
            dispatch(SocketListener::onConnected);
        }

        @Override
        public void onMessage(String message) {
            if (isCurrent()) {
                dispatch(listener -> listener.onMessage(message, null));
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (isCurrent()) {
                dispatch(listener -> listener.onMessage(bytes, null));
            }
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata f) {
            super.onWebsocketPing(conn, f);
            if (isCurrent()) {
                dispatch(listener -> listener.onPing(f));
            }
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            super.onWebsocketPong(conn, f);
            if (isCurrent()) {
                dispatch(listener -> listener.onPong(f));
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (!isCurrent()) {
                return;
            }
            if (opened) {
                dispatch(SocketListener::onDisconnect);
            } else {
                Throwable cause = lastError != null ? lastError
                        : new IOException("WebSocket connect failed: " + code + " " + reason);
                dispatch(listener -> listener.onConnectFailed(cause));
            }
            scheduleReconnect();
        }

        @Override
        public void onError(Exception ex) {
            lastError = ex;
            Log.w(TAG, "WebSocket error", ex);
        }
    }
}
