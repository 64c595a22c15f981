// Stand-in for the xUtils 2 library (com.lidroid.xutils): the body parts of an HttpUtils request.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    private final Map<String, File> fileParams = new LinkedHashMap<>();

    /** Adds a file part; the request is then sent as multipart/form-data. */
    public void addBodyParameter(String key, File file) {
        fileParams.put(key, file);
    }

    public Map<String, File> getFileParams() {
        return fileParams;
    }
}
