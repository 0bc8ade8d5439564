/* Replaces the WebSocket client com.zhangke.websocket for this project, handed on to Java-WebSocket. */
package com.zhangke.websocket;

public class WebSocketHandler {
    public static WebSocketManager init(WebSocketSetting setting) {
        return new WebSocketManager(setting);
    }
}
