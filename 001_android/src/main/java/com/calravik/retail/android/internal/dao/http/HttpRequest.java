/*
 * Holds the parts of one HTTP call (target URI, verb, optional Basic credentials, extra headers
 * and optional body) in final fields that the constructor sets once and the getters read back. An
 * empty Option means the request carries no credentials or no body.
 */
package com.calravik.retail.android.internal.dao.http;

import com.calravik.retail.android.internal.util.Option;

import java.net.URI;
import java.util.Map;

/**
 * Immutable description of one HTTP request.
 */
public class HttpRequest {
    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Basic authentication user name and password.
     */
    public static class Credentials {
        private final String username;
        private final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    private final URI uri;
    private final Method method;
    private final Option<Credentials> credentials;
    private final Map<String, String> extraHeaders;
    private final Option<String> body;

    /**
     * Stores each argument as given. The header map is kept by reference, so changes the caller
     * makes to it later show through getExtraHeaders.
     */
    public HttpRequest(URI uri, Method method, Option<Credentials> credentials, Map<String, String> extraHeaders, Option<String> body) {
        this.uri = uri;
        this.method = method;
        this.credentials = credentials;
        this.extraHeaders = extraHeaders;
        this.body = body;
    }

    public URI getUri() {
        return uri;
    }

    public Method getMethod() {
        return method;
    }

    public Option<Credentials> getCredentials() {
        return credentials;
    }

    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    public Option<String> getBody() {
        return body;
    }
}
