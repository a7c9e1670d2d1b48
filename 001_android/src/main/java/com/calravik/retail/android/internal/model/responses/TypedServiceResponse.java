/*
 * Adds an optional typed result to the success flag and error fields of ServiceResponse. The
 * result is empty when the Option passed in is empty.
 */
package com.calravik.retail.android.internal.model.responses;

import com.calravik.retail.android.internal.util.Option;

/**
 * Reply envelope of the backend with a result.
 */
public class TypedServiceResponse<T> extends ServiceResponse {
    private final Option<T> result;

    public TypedServiceResponse(boolean success, Option<T> result, Option<String> errorMessage, Option<String> errorCode) {
        super(success, errorMessage, errorCode);
        this.result = result;
    }

    public Option<T> getResult() {
        return this.result;
    }
}
