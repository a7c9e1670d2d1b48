/*
 * Receives the outcome of one HTTP request from HttpDao. handleSuccess gets the response, and
 * handleFailure gets an optional response and an optional exception.
 */
package com.calravik.retail.android.internal.dao.http;

import com.calravik.retail.android.internal.util.Option;

public interface HttpRequestCallback {
    void handleSuccess(HttpResponse response);

    void handleFailure(Option<HttpResponse> response, Option<Exception> t);
}
