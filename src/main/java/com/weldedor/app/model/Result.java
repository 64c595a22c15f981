/*
 * Holder for an answer's status code and message; nothing here reads them from JSON, so callers
 * fill them through the setters.
 */
package com.weldedor.app.model;

/**
 * Status and message of an answer envelope.
 */
public class Result extends Base {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
