package com.weldedor.app.pay.alipay;

/**
 * The raw answer of PayTask.pay, "resultStatus={9000};result={...};memo={...}", split into its
 * parts. Only the result part is read here.
 */
public class PayResult {
    private static final String[] KEYS = {"resultStatus", "result", "memo"};

    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        result = getValue(rawResult, "result");
    }

    /**
     * The text between "key={" and the "}" that closes it: the one before the next ";key={", or
     * else the last "}". The value itself may hold braces and semicolons.
     */
    private static String getValue(String rawResult, String key) {
        String prefix = key + "={";
        int start = rawResult.startsWith(prefix) ? 0 : rawResult.indexOf(";" + prefix);
        if (start < 0) {
            return null;
        }
        start = rawResult.indexOf(prefix, start) + prefix.length();
        int end = -1;
        for (String other : KEYS) {
            int i = rawResult.indexOf("};" + other + "={", start);
            if (i >= 0 && (end < 0 || i < end)) {
                end = i;
            }
        }
        if (end < 0) {
            end = rawResult.lastIndexOf("}");
        }
        return end < start ? null : rawResult.substring(start, end);
    }

    public String getResult() {
        return result;
    }
}
