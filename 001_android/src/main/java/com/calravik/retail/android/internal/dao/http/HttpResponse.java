/*
 * Carries the result of one HTTP exchange. The status code and body text are read through getters,
 * and the headers are held alongside them, keyed by name with a list of values for each name.
 */
package com.calravik.retail.android.internal.dao.http;

import java.util.List;
import java.util.Map;

/**
 * Status code, body and headers of one HTTP response.
 */
public class HttpResponse {
    private final int responseCode;
    private final String body;
    private final Map<String, List<String>> headers;

    public HttpResponse(int responseCode, String body, Map<String, List<String>> headers) {
        this.responseCode = responseCode;
        this.body = body;
        this.headers = headers;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getBody() {
        return body;
    }
}
