// Stand-in for com.zhangke.websocket (WebSocket manager library), which no registry serves:
// connection settings read by WebSocketManager.
package com.zhangke.websocket;

public class WebSocketSetting {

    String connectUrl;
    /** Milliseconds; 0 lets the client wait without limit. */
    int connectTimeout;
    /** Seconds between pings; a connection with no pong for this long is closed. */
    int connectionLostTimeout = 60;
    /** How many reconnect attempts follow a lost or failed connection. */
    int reconnectFrequency = 5;
    boolean processDataOnBackground;
    boolean reconnectWithNetworkChanged;

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setConnectionLostTimeout(int connectionLostTimeout) {
        this.connectionLostTimeout = connectionLostTimeout;
    }

    public void setReconnectFrequency(int reconnectFrequency) {
        this.reconnectFrequency = reconnectFrequency;
    }

    /**
     * Kept for the callers; callbacks are always delivered on the main looper because the app's
     * listener touches screens.
     */
    public void setProcessDataOnBackground(boolean processDataOnBackground) {
        this.processDataOnBackground = processDataOnBackground;
    }

    public void setReconnectWithNetworkChanged(boolean reconnectWithNetworkChanged) {
        this.reconnectWithNetworkChanged = reconnectWithNetworkChanged;
    }
}
