/*
 * Holds a value in an AtomicReference together with an exception slot whose accessors are
 * synchronized on this object, so one thread can record a result or a failure and another can read
 * it.
 */
package com.telravia.vitex.serial;

import java.util.concurrent.atomic.AtomicReference;

final class CompletionResult<V> extends AtomicReference<V> {
  private static final long serialVersionUID = 1L;
  private Throwable exception = null;

  public CompletionResult() {
    super();
  }

  public CompletionResult(V initialValue) {
    super(initialValue);
  }

  public synchronized void setException(Throwable exception) {
    this.exception = exception;
  }

  public synchronized Throwable getException() {
    return exception;
  }
}
