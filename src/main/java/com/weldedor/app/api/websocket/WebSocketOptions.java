package com.weldedor.app.api.websocket;

/**
 * Connection options for WebSocketConnection. Times are in milliseconds; 0 means none.
 */
public class WebSocketOptions {
    private int socketReceiveTimeout;
    private int socketConnectTimeout;

    /**
     * How long the connection may stay silent before it counts as lost. The server is
     * pinged at this interval and the connection is dropped when no answer arrives.
     */
    public void setSocketReceiveTimeout(int socketReceiveTimeout) {
        this.socketReceiveTimeout = socketReceiveTimeout;
    }

    public int getSocketReceiveTimeout() {
        return socketReceiveTimeout;
    }

    /** Limit for opening the TCP connection. */
    public void setSocketConnectTimeout(int socketConnectTimeout) {
        this.socketConnectTimeout = socketConnectTimeout;
    }

    public int getSocketConnectTimeout() {
        return socketConnectTimeout;
    }
}
