// Replacement for the org.jperipheral serial port library (not served by any registry): serial
// ports are mapped to TCP endpoints by the system property jperipheral.ports (NAME=host:port,...).
package org.jperipheral;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousByteChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.WritePendingException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * An open serial port. Bytes travel over a TCP connection; completion handlers always run later
 * on the group's executor, never inside the call that started the operation.
 */
public class SerialChannel implements AsynchronousByteChannel {
  /** Names of the ports that are open in this process; a port is opened by one channel. */
  private static final Set<String> openPorts = new HashSet<>();

  private final String name;
  private final AsynchronousSocketChannel socket;
  private final ExecutorService executor;
  private boolean readPending;
  private boolean writePending;
  private boolean released;

  SerialChannel(String name, AsynchronousSocketChannel socket, ExecutorService executor) {
    this.name = name;
    this.socket = socket;
    this.executor = executor;
  }

  static void claim(String name) throws PeripheralInUseException {
    synchronized (openPorts) {
      if (!openPorts.add(name)) {
        throw new PeripheralInUseException(name + " is already open");
      }
    }
  }

  static void release(String name) {
    synchronized (openPorts) {
      openPorts.remove(name);
    }
  }

  /** Applies the line settings; over TCP they have no effect, so a closed port alone fails. */
  public void configure(SerialPort.BaudRate baudRate, SerialPort.DataBits dataBits,
      SerialPort.Parity parity, SerialPort.StopBits stopBits, SerialPort.FlowControl flowControl)
      throws PeripheralConfigurationException {
    if (!isOpen()) {
      throw new PeripheralConfigurationException(name + " is closed");
    }
  }

  /**
   * Reads the bytes that are available into dst. A read started while another is pending is
   * dropped: the pending read goes on and its handler is called once.
   */
  @Override
  public <A> void read(ByteBuffer dst, A attachment,
      final CompletionHandler<Integer, ? super A> handler) {
    synchronized (this) {
      if (readPending) {
        return;
      }
      readPending = true;
    }
    socket.read(dst, attachment, new CompletionHandler<Integer, A>() {
      @Override
      public void completed(Integer result, A attachment) {
        synchronized (SerialChannel.this) {
          readPending = false;
        }
        later(handler, result, null, attachment);
      }

      @Override
      public void failed(Throwable t, A attachment) {
        synchronized (SerialChannel.this) {
          readPending = false;
        }
        later(handler, null, t, attachment);
      }
    });
  }

  /** Writes all the remaining bytes of src before the handler is called. */
  @Override
  public <A> void write(final ByteBuffer src, A attachment,
      final CompletionHandler<Integer, ? super A> handler) {
    synchronized (this) {
      if (writePending) {
        later(handler, null, new WritePendingException(), attachment);
        return;
      }
      writePending = true;
    }
    final int total = src.remaining();
    socket.write(src, attachment, new CompletionHandler<Integer, A>() {
      @Override
      public void completed(Integer result, A attachment) {
        if (src.hasRemaining()) {
          socket.write(src, attachment, this);
          return;
        }
        synchronized (SerialChannel.this) {
          writePending = false;
        }
        later(handler, total, null, attachment);
      }

      @Override
      public void failed(Throwable t, A attachment) {
        synchronized (SerialChannel.this) {
          writePending = false;
        }
        later(handler, null, t, attachment);
      }
    });
  }

  private <A> void later(final CompletionHandler<Integer, ? super A> handler, final Integer result,
      final Throwable t, final A attachment) {
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          if (t == null) {
            handler.completed(result, attachment);
          } else {
            handler.failed(t, attachment);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      // The executor was shut down: nobody is left to tell.
    }
  }

  @Override
  public Future<Integer> read(ByteBuffer dst) {
    return socket.read(dst);
  }

  @Override
  public Future<Integer> write(ByteBuffer src) {
    return socket.write(src);
  }

  @Override
  public boolean isOpen() {
    return socket.isOpen();
  }

  /** Closes the port; a pending read fails with AsynchronousCloseException. */
  @Override
  public void close() throws IOException {
    synchronized (this) {
      if (!released) {
        released = true;
        release(name);
      }
    }
    socket.close();
  }

  @Override
  public String toString() {
    return name;
  }
}
