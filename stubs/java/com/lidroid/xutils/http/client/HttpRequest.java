// Stand-in for the xUtils 2 library (com.lidroid.xutils): the HTTP method names of HttpUtils.send.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        POST
    }
}
