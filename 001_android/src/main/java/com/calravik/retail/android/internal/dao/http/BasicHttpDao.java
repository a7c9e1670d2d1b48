/*
 * Runs HTTP requests on a background thread and reports each outcome through a callback.
 * performHttpRequest posts to the main looper, where an AsyncTask is built and started. Its
 * background step, performBlockingHttpRequest, sets timeouts, identifying headers, optional Basic
 * credentials and an optional JSON body on an HttpURLConnection, then reads status, headers and
 * body. The HttpRequestResult then reaches onPostExecute, which sends 2xx responses to
 * handleSuccess and non-2xx responses or thrown exceptions to handleFailure.
 */
package com.calravik.retail.android.internal.dao.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.util.AsyncTaskCompat;
import com.calravik.retail.android.internal.util.IO;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class BasicHttpDao implements HttpDao {
    //Logging
    private static final String LOG_TAG = "Plot/BasicHttpDao";

    /**
     * Timeouts are held in seconds and converted to milliseconds per request; for example, 15
     * becomes 15000.
     */
    private final int readTimeout;
    private final int connectTimeout;
    private final String plotVersion;
    private final String userAgent;

    public BasicHttpDao(int readTimeout, int connectTimeout, final String plotVersion, final String userAgent) {
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        this.plotVersion = plotVersion;
        this.userAgent = userAgent;
    }

    /**
     * Returns at once. The network work runs in doInBackground, and the callback fires later from
     * onPostExecute.
     */
    @Override
    public void performHttpRequest(final HttpRequest request, final HttpRequestCallback callback) {
        //run on main thread
        final Looper looper = Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // we can assume this parent runs on a Handler thread because we're making sure to do so above
                AsyncTask<Void, Void, HttpRequestResult> task = new AsyncTask<Void, Void, HttpRequestResult>() {
                    @Override
                    protected HttpRequestResult doInBackground(Void... params) {
                        return performBlockingHttpRequest(request);
                    }

                    @Override
                    protected void onPostExecute(HttpRequestResult httpRequestResult) {
                        // A success result always carries a response, so get is only reached when
                        // one is present.
                        if (httpRequestResult.success)
                            callback.handleSuccess(httpRequestResult.response.get());
                        else
                            callback.handleFailure(httpRequestResult.response, httpRequestResult.exception);
                    }
                };
                AsyncTaskCompat.execute(task);
                handler.removeCallbacks(looper.getThread());
            }
        });
    }

    /**
     * Outcome of one request. success is true only for a 2xx status, and then it carries the
     * response with no exception. A failure carries either the non-2xx response or the exception
     * that stopped the request, never both.
     */
    protected static class HttpRequestResult {
        public final boolean success;
        public final Option<HttpResponse> response;
        public final Option<Exception> exception;

        private HttpRequestResult(boolean success, Option<HttpResponse> response, Option<Exception> exception) {
            this.success = success;
            this.response = response;
            this.exception = exception;
        }
    }

    /**
     * Performs the given HTTP request synchronously.
     *
     * Performs the given HTTP request returning an HttpRequestResult which will contain
     * all the results of that request, i.e. an error or an HttpResponse object which may
     * be present even in the case of HTTP errors, such as 404.
     *
     * Will be called on a background thread and thus will block the calling thread until
     * the call returns, if the call is executed on the main thread, as shouldn't normally
     * happen, this will potentially slow down your app.
     */
    private HttpRequestResult performBlockingHttpRequest(final HttpRequest request) {
        // Opening happens outside the main try, so an error here returns before the finally block
        // that calls disconnect.
        final HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) request.getUri().toURL().openConnection();
        } catch (IOException e) {
            return new HttpRequestResult(false, None.<HttpResponse>getInstance(), new Some<Exception>(e));
        }
        try {
            connection.setRequestMethod(request.getMethod().toString());
            connection.setReadTimeout(this.readTimeout * 1000);
            connection.setConnectTimeout(this.connectTimeout * 1000);
            // With userAgent Foo and plotVersion V the header becomes Foo (V).
            String userAgentWithVersion = this.userAgent + " (" + this.plotVersion + ")";
            connection.setRequestProperty("user-agent", userAgentWithVersion);
            connection.setRequestProperty("x-plot-version", this.plotVersion);

            // Extra headers are applied after the defaults, and setRequestProperty replaces an
            // existing value. An extra header with the same name therefore overrides user-agent or
            // x-plot-version.
            for (Map.Entry<String, String> entry : request.getExtraHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (!request.getCredentials().isEmpty()) {
                HttpRequest.Credentials credentials = request.getCredentials().get();
                String userpass = credentials.getUsername() + ":" + credentials.getPassword();
                // Username and password are joined by a colon, UTF-8 encoded, then Base64-encoded
                // without line breaks so the header stays on one line. An empty username gives
                // :password.
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);

                connection.setRequestProperty("Authorization", basicAuth);
                Logger.debug(LOG_TAG, "Request with credentials");
            } else {
                Logger.debug(LOG_TAG, "Request without credentials");
            }

            if (!request.getBody().isEmpty()) {
                // Needed before writing a body on every platform whose HttpURLConnection checks it.
                connection.setDoOutput(true);

                //Indicate we're sending JSON
                connection.setRequestProperty("Content-type", "application/json");
                // The body must be written before getResponseCode reads the reply.
                connection.getOutputStream().write(request.getBody().get().getBytes("UTF-8"));
            }

            Logger.debug(LOG_TAG, "Starting request: %s %s", connection.getRequestMethod(), connection.getURL().toString());
            // Network failures and timeouts throw from here and reach the catch below with no
            // response attached.
            int responseCode = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            InputStream is;

            // Non-2xx bodies come only through getErrorStream, which can be null when the server
            // sent no body; the body then stays empty.
            if (responseCode >= 200 && responseCode < 300) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }

            String body = "";

            if (is != null) {
                body = IO.inputStreamToString(is);

                is.close();
            }

            HttpResponse response = new HttpResponse(responseCode, body, headers);

            // Uses the same 2xx range as the stream choice above. A 404, for example, is a failure
            // that still carries its status, headers and body.
            boolean success = responseCode >= 200 && responseCode < 300;

            if (success) {
                return new HttpRequestResult(true, new Some<>(response), None.<Exception>getInstance());
            } else {
                return new HttpRequestResult(false, new Some<>(response), None.<Exception>getInstance());
            }

        } catch (Exception e) {
            // Any exception after the connection opens is reported as a failure without a
            // response. This includes an unsupported method name and a failed body write.
            return new HttpRequestResult(false, None.<HttpResponse>getInstance(), new Some<Exception>(e));
        } finally {
            // Runs for every outcome once a connection exists, after the body has been read.
            connection.disconnect();
        }
    }
}
