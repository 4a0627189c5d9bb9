/*
 * Adapts a callback-style CompletionHandler into a Future: completed stores the result and failed
 * stores the throwable in a single Guava SettableFuture, which getFuture hands to callers who
 * would rather block.
 */
package com.telravia.vitex;

import com.google.common.util.concurrent.SettableFuture;

import java.nio.channels.CompletionHandler;
import java.util.concurrent.Future;

public class CompletionHandlerToFuture<V, A> implements CompletionHandler<V, A> {
  private final SettableFuture<V> future = SettableFuture.create();

  @Override
  public void completed(V result, A attachment) {
    future.set(result);
  }

  @Override
  public void failed(Throwable t, A attachment) {
    future.setException(t);
  }

  public Future<V> getFuture() {
    return future;
  }
}
