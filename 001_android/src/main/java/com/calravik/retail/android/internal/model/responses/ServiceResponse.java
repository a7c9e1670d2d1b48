/*
 * Holds the backend's success flag with an optional error message and error code. The constructor
 * stores them as given and does not check that errors appear only on failure.
 */
package com.calravik.retail.android.internal.model.responses;

import com.calravik.retail.android.internal.util.Option;

/**
 * Immutable reply envelope of the backend.
 */
public class ServiceResponse {
    private final boolean success;
    private final Option<String> errorMessage;
    private final Option<String> errorCode;

    public ServiceResponse(boolean success, Option<String> errorMessage, Option<String> errorCode) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public Option<String> getErrorMessage() {
        return this.errorMessage;
    }

    public Option<String> getErrorCode() {
        return this.errorCode;
    }
}
