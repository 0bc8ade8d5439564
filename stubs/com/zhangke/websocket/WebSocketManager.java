/* Replaces the WebSocket client com.zhangke.websocket for this project, handed on to Java-WebSocket. */
package com.zhangke.websocket;

import android.os.Handler;
import android.os.Looper;

import com.zhangke.websocket.response.ErrorResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/** One connection; listeners hear of it on the main thread, where its state is kept. */
public class WebSocketManager {
    private final WebSocketSetting setting;
    private final List<SocketListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebSocketClient client;
    private boolean stopped;
    private int tries;

    WebSocketManager(WebSocketSetting setting) {
        this.setting = setting;
    }

    public void start() {
        stopped = false;
        tries = 0;
        connect();
    }

    private void connect() {
        if (stopped) {
            return;
        }
        // Java-WebSocket lets connect() run only once per client, so each try builds a new one;
        // connectTimeout is in milliseconds.
        client = new WebSocketClient(URI.create(setting.connectUrl), new Draft_6455(), null, setting.connectTimeout) {
            private boolean opened;
            private Exception error;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                dispatch(listener -> listener.onConnected());
            }

            @Override
            public void onMessage(String message) {
                dispatch(listener -> listener.onMessage(message, null));
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                dispatch(listener -> listener.onMessage(bytes, null));
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                // The super call sends the pong back to the server.
                super.onWebsocketPing(conn, f);
                dispatch(listener -> listener.onPing(f));
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                dispatch(listener -> listener.onPong(f));
            }

            @Override
            public void onError(Exception e) {
                error = e;
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Throwable cause = error != null ? error : new IOException(code + " " + reason);
                dispatch(listener -> {
                    if (opened) {
                        listener.onDisconnect();
                    } else {
                        listener.onConnectFailed(cause);
                    }
                });
                handler.post(() -> {
                    if (opened) {
                        tries = 0;
                    }
                    // With reconnectFrequency 3 and a server that refuses, tries goes 0, 1, 2 and
                    // three more tries are made; an open connection first resets it to 0.
                    if (!stopped && tries++ < setting.reconnectFrequency) {
                        handler.postDelayed(WebSocketManager.this::connect, setting.reconnectTime);
                    }
                });
            }
        };
        client.setConnectionLostTimeout(setting.connectionLostTimeout);
        client.connect();
    }

    private void dispatch(Consumer<SocketListener> event) {
        handler.post(() -> {
            for (SocketListener listener : listeners) {
                event.accept(listener);
            }
        });
    }

    public void addListener(SocketListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SocketListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnect() {
        return client != null && client.isOpen();
    }

    public void send(String text) {
        try {
            client.send(text);
        } catch (RuntimeException e) {
            dispatch(listener -> listener.onSendDataError(new ErrorResponse(e)));
        }
    }

    /** Closes the connection; no more tries. */
    public void disConnect() {
        stopped = true;
        if (client != null) {
            client.close();
        }
    }
}
