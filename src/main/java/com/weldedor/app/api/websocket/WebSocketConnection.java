package com.weldedor.app.api.websocket;

import android.util.Log;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.NotYetConnectedException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A websocket client connection on top of Java-WebSocket. One connection at a time:
 * connect() does nothing while an earlier connection is still opening or open.
 * All methods may be called from any thread.
 */
public class WebSocketConnection {
    private Client client;

    public synchronized boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * Starts connecting in the background and returns at once. The handler hears
     * onOpen when the handshake is done, or onClose if it fails.
     * wsSubprotocols is not supported and must be null.
     */
    public synchronized void connect(String wsUri, String[] wsSubprotocols, WebSocketConnectionHandler handler,
            WebSocketOptions options, List<BasicNameValuePair> headers) throws WebSocketException {
        if (client != null && !client.isClosed()) {
            return;
        }
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid WebSockets URI: " + wsUri);
        }
        if (uri.getHost() == null || !("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme()))) {
            throw new WebSocketException("invalid WebSockets URI: " + wsUri);
        }
        Map<String, String> httpHeaders = new HashMap<String, String>();
        if (headers != null) {
            for (BasicNameValuePair header : headers) {
                httpHeaders.put(header.getName(), header.getValue());
            }
        }
        int connectTimeout = options != null ? options.getSocketConnectTimeout() : 0;
        client = new Client(uri, httpHeaders, connectTimeout, handler);
        if (options != null && options.getSocketReceiveTimeout() > 0) {
            client.setConnectionLostTimeout(Math.max(1, options.getSocketReceiveTimeout() / 1000));
        }
        client.connect();
    }

    /** Sends a text frame. Does nothing when the connection is not open. */
    public void sendTextMessage(String payload) {
        Client c;
        synchronized (this) {
            c = client;
        }
        if (c == null) {
            return;
        }
        try {
            c.send(payload);
        } catch (NotYetConnectedException e) {
            // closed in the meantime; the handler hears onClose
        } catch (WebsocketNotConnectedException e) {
            // still opening or closed in the meantime; the send is skipped
        }
    }

    /** Closes the connection; the handler hears onClose. */
    public synchronized void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    private static class Client extends WebSocketClient {
        private final WebSocketConnectionHandler handler;

        Client(URI uri, Map<String, String> headers, int connectTimeout, WebSocketConnectionHandler handler) {
            super(uri, new Draft_6455(), headers, connectTimeout);
            this.handler = handler;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            handler.onOpen();
        }

        @Override
        public void onMessage(String message) {
            handler.onTextMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            handler.onClose(code, reason);
        }

        @Override
        public void onError(Exception ex) {
            // errors that end the connection also reach onClose
            Log.w("WebSocketConnection", ex.toString());
        }
    }
}
