/*
 * Unchecked exception carrying a server-reported error. The Option-based constructor builds its
 * message in the form message<code>.
 */
package com.calravik.retail.android.internal.dao.http;

import com.calravik.retail.android.internal.util.Option;

/**
 * This exception is thrown when the servers replies with a negative result.
 */
public class HttpException extends RuntimeException {
    public HttpException() {
        super();
    }

    /**
     * Used when a server response signals failure. createMessage fills in absent fields.
     */
    public HttpException(Option<String> errorMessage, Option<String> errorCode) {
        this(createMessage(errorMessage, errorCode));
    }

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Missing parts get placeholders: message Bad key with no code gives Bad key<Unknown>, and
     * neither part gives No message<Unknown>.
     */
    private static String createMessage(Option<String> errorMessage, Option<String> errorCode) {
        String message;
        if (!errorMessage.isEmpty())
            message = errorMessage.get();
        else
            message = "No message";

        String code;
        if (!errorCode.isEmpty())
            code = errorCode.get();
        else
            code = "Unknown";

        return message + "<" + code + ">";
    }
}
