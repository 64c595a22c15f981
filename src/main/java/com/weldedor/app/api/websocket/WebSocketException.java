package com.weldedor.app.api.websocket;

/**
 * Thrown by WebSocketConnection.connect when the connection cannot be started.
 */
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
