package com.weldedor.app.api.websocket;

/**
 * Receives the events of a WebSocketConnection. Subclasses override what they need.
 * The callbacks run on the connection's own reader thread, not on the main thread.
 */
public class WebSocketConnectionHandler {

    /** The opening handshake has completed; messages can be sent from now on. */
    public void onOpen() {
    }

    /**
     * The connection is gone: closed by either side, lost, or never established.
     * code is the websocket close code (-1 when the connection was never made).
     */
    public void onClose(int code, String reason) {
    }

    /** A text frame has arrived. */
    public void onTextMessage(String payload) {
    }
}
