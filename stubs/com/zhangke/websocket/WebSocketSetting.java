/* Replaces the WebSocket client com.zhangke.websocket for this project, handed on to Java-WebSocket. */
package com.zhangke.websocket;

public class WebSocketSetting {
    String connectUrl;
    int connectTimeout;
    int reconnectTime;
    int connectionLostTimeout = 60;
    int reconnectFrequency;

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Milliseconds between two tries. */
    public void setReconnectTime(int reconnectTime) {
        this.reconnectTime = reconnectTime;
    }

    /** Seconds; 0 turns the lost-connection check off. */
    public void setConnectionLostTimeout(int connectionLostTimeout) {
        this.connectionLostTimeout = connectionLostTimeout;
    }

    /** How many tries after a failed or lost connection. */
    public void setReconnectFrequency(int reconnectFrequency) {
        this.reconnectFrequency = reconnectFrequency;
    }

    /** Callbacks always come on the main thread here; kept for the callers. */
    public void setProcessDataOnBackground(boolean processDataOnBackground) {
    }

    /** Tries are made after each failure here, network changes or not; kept for the callers. */
    public void setReconnectWithNetworkChanged(boolean reconnectWithNetworkChanged) {
    }
}
