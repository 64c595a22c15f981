package com.weldedor.app.common;

/**
 * Agreements the user must accept: the type sent to Agreement/agree and the page showing the
 * text (relative to the API base).
 */
public enum Agreement {
    PAY("pay", "Agreement/index/type/pay");

    private final String type;
    private final String url;

    Agreement(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
