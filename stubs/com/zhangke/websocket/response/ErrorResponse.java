/* Replaces the WebSocket client com.zhangke.websocket for this project, handed on to Java-WebSocket. */
package com.zhangke.websocket.response;

/** A send that failed, and why. */
public class ErrorResponse {
    private final Throwable cause;

    public ErrorResponse(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
