package com.calravik.retail.android.internal.dao.http;

/**
 * Results arrive through the callback; BasicHttpDao delivers them on the main thread.
 */
public interface HttpDao {
    /**
     * Performs the given HTTP request with results communicated through the given callback.
     *
     * The callback receives all the results of that request, i.e. an error or an
     * HttpResponse object which may be present even in the case of HTTP errors, such as 404.
     */
    void performHttpRequest(HttpRequest request, HttpRequestCallback callback);
}
