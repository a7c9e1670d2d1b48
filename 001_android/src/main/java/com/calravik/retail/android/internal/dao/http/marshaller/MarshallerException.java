/*
 * Unchecked exception thrown by the marshallers, mostly wrapping the underlying JSONException or
 * ParseException, so JSON failures need no checked declarations.
 */
package com.calravik.retail.android.internal.dao.http.marshaller;

/**
 * Thrown when something is wrong during marshalling.
 */
public class MarshallerException extends RuntimeException {
  public MarshallerException() {
    super();
  }

  public MarshallerException(String detailMessage) {
    super(detailMessage);
  }

  public MarshallerException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public MarshallerException(Throwable throwable) {
    super(throwable);
  }
}
