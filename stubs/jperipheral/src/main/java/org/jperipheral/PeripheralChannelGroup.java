// Replacement for the org.jperipheral serial port library (not served by any registry): serial
// ports are mapped to TCP endpoints by the system property jperipheral.ports (NAME=host:port,...).
package org.jperipheral;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** Channels of one group run their completion handlers on the group's executor. */
public class PeripheralChannelGroup {
  private final ExecutorService executor;
  private AsynchronousChannelGroup socketGroup;

  public PeripheralChannelGroup(ExecutorService executor) {
    this.executor = executor;
  }

  public ExecutorService executor() {
    return executor;
  }

  /**
   * The socket channel group built on the executor, created on first use. Once the executor is
   * shut down, the events of channels still open are dropped rather than failing the group.
   */
  synchronized AsynchronousChannelGroup socketGroup() throws IOException {
    if (socketGroup == null) {
      socketGroup = AsynchronousChannelGroup.withThreadPool(new AbstractExecutorService() {
        @Override
        public void execute(Runnable task) {
          try {
            executor.execute(task);
          } catch (RejectedExecutionException e) {
            // Shut down: nobody is left to tell.
          }
        }

        @Override
        public void shutdown() {
          executor.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
          return executor.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
          return executor.isShutdown();
        }

        @Override
        public boolean isTerminated() {
          return executor.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
          return executor.awaitTermination(timeout, unit);
        }
      });
    }
    return socketGroup;
  }
}
