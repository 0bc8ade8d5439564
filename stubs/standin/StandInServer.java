/*
 * Stand-in for the plug-in's back end, which can't be had here: one program with an HTTP log server
 * (the form posts of BGBleModule.doHttp) and a WebSocket server (BGBleModule.startWS).
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.StandInServer -Dexec.args="8080 8081"
 * Each line typed on its standard input is sent to every WebSocket client, for example {"type":"2003"}.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StandInServer extends WebSocketServer {
    private final PrintStream out;
    private HttpServer http;

    private StandInServer(int wsPort, PrintStream out) {
        super(new InetSocketAddress("127.0.0.1", wsPort));
        this.out = out;
        setReuseAddr(true);
    }

    /** Starts both parts on 127.0.0.1; each request and message is printed to out. */
    public static StandInServer start(int httpPort, int wsPort, PrintStream out) throws IOException {
        StandInServer server = new StandInServer(wsPort, out);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.http.createContext("/", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String answer = todaysToken().equals(form.get("token")) ? "token valid" : "token invalid";
            out.println("http " + form + " " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.http.start();
        server.start();
        return server;
    }

    /** The token that doHttp sends today: md5 of yyyyMMdd and its salt, in upper-case hex. */
    static String todaysToken() {
        try {
            String text = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "TOKEN_SALT_PLACEHOLDER";
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void stop() throws InterruptedException {
        http.stop(0);
        super.stop();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        out.println("ws open " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        out.println("ws closed " + code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        out.println("ws " + message);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        out.println("ws error " + e);
    }

    @Override
    public void onStart() {
        out.println("listening: http " + http.getAddress().getPort() + ", ws " + getPort());
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.broadcast(line);
        }
        server.stop();
    }
}
