/*
 * Sends request packets to serial ports and matches each decoded response to its request by a
 * one-byte request id. addRequest finds or lazily creates a per-port PortContext, opens its
 * channel when needed and queues a QueuedRequest. nextRequest turns the queue head into an
 * OngoingRequest with a random free id; sendRequest writes it and arms a timeout timer. Read
 * completions decode frames and route them to the request's RequestCompletionHandler, which
 * informs the caller and starts the next queued request, closing the port once the queue is empty.
 * Locks are taken port context first, then request.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.Strings;
import com.telravia.vitex.rest.ToJsonString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.jperipheral.PeripheralChannelGroup;
import org.jperipheral.PeripheralConfigurationException;
import org.jperipheral.PeripheralInUseException;
import org.jperipheral.PeripheralNotFoundException;
import org.jperipheral.SerialChannel;
import org.jperipheral.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/** Runs asynchronous comport operations. */
@Singleton
public class WorkerThread {
  /**
   * Line settings that open() applies to every newly opened channel; a fresh instance is created
   * on each open.
   */
  private static class DispatcherDefaults {
    public final SerialPort.BaudRate baudRate = SerialPort.BaudRate._115200;
    public final SerialPort.DataBits dataBits = SerialPort.DataBits.EIGHT;
    public final SerialPort.Parity parity = SerialPort.Parity.NONE;
    public final SerialPort.StopBits stopBits = SerialPort.StopBits.ONE;
    public final SerialPort.FlowControl flowControl = SerialPort.FlowControl.NONE;
  }

  /** All-zero MAC address used for the Dispatcher. */
  private static final ByteBuffer dispatcherMac = ByteBuffer.allocate(6);

  /**
   * Both version bytes are zero and are written into every packet that sendRequest builds.
   */
  private static final byte headerVersion =
      UnsignedBytes.checkedCast(0);
  private static final byte dataVersion =
      UnsignedBytes.checkedCast(0);

  private final ScheduledExecutorService executor;
  private final PeripheralChannelGroup channelGroup;

  /**
   * Holds one PortContext per SerialPort, created on first lookup. No size or expiry is
   * configured, so each context lives as long as this object. Each context's monitor guards that
   * port's queue, id map, channel and input buffer.
   */
  private final LoadingCache<SerialPort, PortContext> portToContext =
      CacheBuilder.newBuilder().build(new CacheLoader<SerialPort, PortContext>() {
        @Override
        public PortContext load(SerialPort port) {
          log.debug("New PortContext: {}", port);
          return new PortContext(port, channelGroup);
        }
      });

  /**
   * Declared after the cache, but the loader reads it only when load() runs, which is after
   * construction has finished.
   */
  private final Logger log = LoggerFactory.getLogger(WorkerThread.class);

  /**
   * The default retry budget. errorOccurred ends a request once errors reach retries, so with 3 a
   * request is sent at most three times: first error resends, second error resends, third error
   * ends it.
   */
  public static final int MAX_ERRORS = 3;

  /**
   * The injected executor drives channel I/O for the channel group and also runs the timeout
   * timers that sendRequest schedules.
   */
  @Inject
  public WorkerThread(SerialPortExecutor executor) {
    this.executor = executor;
    this.channelGroup = new PeripheralChannelGroup(executor);
  }

  <A> void addRequest(SerialPort port, ByteBuffer path, ByteBuffer data, A attachment,
      CompletionHandler<? super SerialPacket, A> handler) {
    // Defaults: no reserved ids, a 300 ms timeout per send and MAX_ERRORS as the retry budget.
    addRequest(port, path, data, ImmutableSet.<Byte>of(), 300, TimeUnit.MILLISECONDS, MAX_ERRORS,
        attachment, handler);
  }

  <A> void addRequest(SerialPort port, ByteBuffer path, ByteBuffer data, Set<Byte> reservedIds,
      long timeout, TimeUnit timeoutUnit, int retries, A attachment,
      CompletionHandler<? super SerialPacket, A> handler) {
    Preconditions.checkNotNull(handler, "handler may not be null");
    Preconditions.checkNotNull(reservedIds, "reservedIds may not be null");
    Preconditions.checkNotNull(timeoutUnit, "timeoutUnit may not be null");

    // The caller's "port" MDC value is saved, cleared while this call runs and put back in the
    // finally block.
    String oldPort = MDC.get("port");
    MDC.remove("port");
    try {
      PortContext portContext;
      try {
        // The loader throws no checked exception, so an ExecutionException here is treated as
        // impossible.
        portContext = portToContext.get(port);
      } catch (ExecutionException e) {
        throw new AssertionError(e);
      }

      try {
        // Opening, queueing and starting the first request happen under the port lock. newChannel
        // means no request is running on this port, so this call starts the chain. Otherwise the
        // request waits in the queue until the running request ends and nextRequest takes it.
        synchronized (portContext) {
          boolean newChannel = !portContext.isOpen();
          if (newChannel) {
            portContext.open();
          }
          QueuedRequest request = new QueuedRequest(portContext, path, reservedIds, timeout,
              timeoutUnit, retries, data, new RequestCompletionHandler<>(attachment, handler));
          portContext.queuedRequests().addLast(request);
          if (newChannel) {
            portContext.nextRequest();
          }
        }
      } catch (PeripheralNotFoundException | PeripheralInUseException
          | PeripheralConfigurationException | RuntimeException | Error e) {
        // Open and start failures are reported through the caller's handler rather than thrown. If
        // that handler itself throws, the exception is logged and rethrown.
        try {
          handler.failed(e, attachment);
        } catch (RuntimeException | Error e2) {
          log.error("", e2);
          throw e2;
        }
      }
    } finally {
      MDC.put("port", oldPort);
    }
  }

  /**
   * Consumes three bytes: a data-type byte that must be 0, then an unsigned short in the buffer's
   * byte order that indexes ResponseType.values(). For example, 00 00 02 gives index 2, the third
   * constant. An index past the end raises ArrayIndexOutOfBoundsException, which is rethrown as a
   * ParsingException.
   */
  static ResponseType readResponseType(ByteBuffer data) throws ParsingException {
    if (!data.hasRemaining())
      throw new ParsingException("data is empty");
    byte dataType = data.get();
    if (dataType != 0)
      throw new ParsingException("Expecting a response packet, dataType: " + dataType, null);
    if (data.remaining() < 2)
      throw new ParsingException("data does not contain a response type");
    int responseTypeIndex = Short.toUnsignedInt(data.getShort());
    try {
      return ResponseType.values()[responseTypeIndex];
    } catch (IndexOutOfBoundsException e) {
      throw new ParsingException("Unexpected response type: " + responseTypeIndex, e);
    }
  }

  /**
   * Stops the executor shared by channel I/O and request timers.
   */
  public void shutdown() {
    executor.shutdown();
  }

  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return executor.awaitTermination(timeout, unit);
  }

  /**
   * Completion handler for channel reads, with the PortContext as attachment. On -1 it returns
   * without issuing another read, so the port stops listening. Decoding errors go to failed(),
   * which clears the buffer and reads again. Close exceptions are ignored because close() causes
   * them.
   */
  private static class ReadHandler implements CompletionHandler<Integer, PortContext> {
    private final Logger log = LoggerFactory.getLogger(ReadHandler.class);

    @Override
    public void completed(Integer result, PortContext portContext) {
      MDC.put("port", portContext.getPort().getName());
      try {
        log.trace("ReadHandler.completed: {} bytes", result);
        if (result == -1) {
          log.warn("Reached end of stream");
          return;
        }
        // The input buffer and the id map are shared with the send and enqueue paths, so decoding
        // runs under the port lock.
        synchronized (portContext) {
          portContext.onReadCompleted();
        }
      } catch (ParsingException | RuntimeException | Error e) {
        try {
          failed(e, portContext);
        } catch (RuntimeException | Error e2) {
          log.error("", e2);
          throw e2;
        }
      }
    }

    @Override
    public void failed(Throwable t, PortContext portContext) {
      if (t instanceof AsynchronousCloseException || t instanceof ClosedChannelException) {
        return;
      }
      log.warn("", t);
      synchronized (portContext) {
        portContext.onReadFailed();
      }
    }
  }

  /**
   * Connects the events of one request (response, timeout, write failure) to the caller's handler
   * and attachment. Every path that ends a request calls nextRequest so the port's queue keeps
   * moving.
   */
  private class RequestCompletionHandler<V, A>
      implements CompletionHandler<SerialPacket, OngoingRequest> {
    private final A attachment;
    private final CompletionHandler<? super SerialPacket, A> handler;
    private final Logger log = LoggerFactory.getLogger(RequestCompletionHandler.class);

    public RequestCompletionHandler(A attachment, CompletionHandler<? super SerialPacket, A> handler) {
      Preconditions.checkNotNull(handler, "handler may not be null");
      this.attachment = attachment;
      this.handler = handler;
    }

    /**
     * Frees the request's id, then starts the next queued request, or closes the port if none is
     * queued.
     */
    private void nextRequest(OngoingRequest request) {
      PortContext portContext = request.getPortContext();
      synchronized (portContext) {
        portContext.endRequest(request.getId());
        portContext.nextRequest();
      }
    }

    @Override
    public void completed(SerialPacket result, OngoingRequest request) {
      log.debug("result: " + result);
      try {
        // The done flag is checked and set under the request lock. When a response and a timeout
        // race, the request ends once, and whichever arrives second returns here.
        synchronized (request) {
          log.debug("request: " + request + ", responseTime: " + request.getResponseTime());
          if (request.isDone()) {
            log.trace("Request was completed by someone else");
            return;
          }
          request.done();
          // sendRequest arms the timer while holding this request's lock, and responses reach here
          // under that lock, so the timer is already set.
          boolean cancelled = request.getTimer().cancel(false);
          assert cancelled : "Could not cancel the request timer";
        }
      } catch (RuntimeException | Error e) {
        try {
          handler.failed(e, attachment);
        } catch (RuntimeException | Error e2) {
          log.error("", e2);
          throw e2;
        }
        nextRequest(request);
        return;
      }
      // The caller's handler runs outside the request lock. nextRequest sits in finally so a
      // throwing handler cannot stall the port's queue.
      try {
        handler.completed(result, attachment);
      } catch (RuntimeException | Error e) {
        log.error("", e);
        throw e;
      } finally {
        nextRequest(request);
      }
    }

    /**
     * Each call counts one error. A timeout leaves the timer alone because it is the timer that
     * fired; any other error cancels the pending timer. The request is resent unless the retry
     * budget is used up or the error is unrecoverable. With retries 2, one timeout resends and a
     * second ends the request.
     */
    @Override
    public void failed(Throwable t, OngoingRequest request) {
      // A queued request that never received an id has no OngoingRequest to end.
      if (request == null) {
        handler.failed(t, attachment);
        return;
      }
      Throwable cause = t;
      try {
        boolean resend;
        synchronized (request) {
          if (request.isDone()) {
            log.debug("Request was completed by someone else");
            return;
          }
          request.errorOccurred();
          if (t instanceof InterruptedByTimeoutException) {
            log.debug("Interrupted by timeout. Errors: " + request.getErrors());
          } else {
            boolean cancelled = request.getTimer().cancel(false);
            assert cancelled : "Could not cancel the request timer";
            log.debug("request: " + request, t);
          }

          if (t instanceof AsynchronousCloseException || t instanceof Error) {
            // Unrecoverable errors end the request without retrying.
            request.done();
          }

          // Decided under the request lock, but the resend itself happens after that lock is
          // released.
          resend = !request.isDone();
        }
        if (resend) {
          log.debug("Resending");
          PortContext portContext = request.getPortContext();
          // Taking the port lock only after releasing the request lock keeps the port-then-request
          // order. sendRequest locks the request again inside.
          synchronized (portContext) {
            portContext.sendRequest(request);
          }
          return;
        }
      } catch (RuntimeException | Error e) {
        // An exception while retrying replaces the original error as the cause reported to the
        // caller.
        cause = e;
        log.error("", e);
      }
      try {
        handler.failed(cause, attachment);
      } catch (RuntimeException | Error e) {
        log.error("", e);
        throw e;
      } finally {
        // Runs whether or not the caller's handler throws, so a failed request still releases its
        // id.
        nextRequest(request);
      }
    }
  }

  /**
   * Write completion for an outgoing packet. Success needs no action, because the response or the
   * timer finishes the request.
   */
  private static class OnRequestSent implements CompletionHandler<Integer, OngoingRequest> {
    @Override
    public void completed(Integer result, OngoingRequest request) {
      // We'll wait for the response
    }

    @Override
    public void failed(Throwable t, OngoingRequest request) {
      // Locks in the read path's order, port context and then request.
      synchronized (request.getPortContext()) {
        synchronized (request) {
          request.getCompletionHandler().failed(t, request);
        }
      }
    }
  }

  /**
   * Describes a request before it has an id. Path and data are kept as read-only views and handed
   * out as duplicates, so every resend reads them from the same starting position.
   */
  private static class QueuedRequest {
    private final PortContext portContext;
    private final ByteBuffer path;
    private final ImmutableSet<Byte> reservedIds;
    private final long timeout;
    private final TimeUnit timeoutUnit;
    private final int retries;
    private final ByteBuffer data;
    private final CompletionHandler<? super SerialPacket, OngoingRequest> handler;

    public QueuedRequest(PortContext portContext, ByteBuffer path, Set<Byte> reservedIds,
        long timeout, TimeUnit timeoutUnit, int retries, ByteBuffer data,
        CompletionHandler<? super SerialPacket, OngoingRequest> handler) {
      Preconditions.checkNotNull(portContext, "portContext may not be null");
      Preconditions.checkNotNull(path, "path may not be null");
      Preconditions.checkNotNull(reservedIds, "reservedIds may not be null");
      Preconditions.checkNotNull(timeoutUnit, "timeoutUnit may not be null");
      Preconditions.checkNotNull(data, "data may not be null");
      Preconditions.checkNotNull(handler, "handler may not be null");
      this.portContext = portContext;
      this.path = Buffers.clone(path).asReadOnlyBuffer();
      this.timeout = timeout;
      this.timeoutUnit = timeoutUnit;
      this.retries = retries;
      this.reservedIds = ImmutableSet.copyOf(reservedIds);
      // At most 255 bytes of data are accepted; 256 fails with IllegalArgumentException.
      Preconditions.checkArgument(data.remaining() <= 255,
          "data.remaining() must be in range [0, 255]: " + data.remaining());
      this.data = Buffers.clone(data).asReadOnlyBuffer();
      this.handler = handler;
    }

    public PortContext getPortContext() {
      return portContext;
    }

    public ByteBuffer getPath() {
      return path.duplicate();
    }

    public ByteBuffer getData() {
      return data.duplicate();
    }

    public long getTimeout() {
      return timeout;
    }

    public TimeUnit getTimeoutUnit() {
      return timeoutUnit;
    }

    public int getRetries() {
      return retries;
    }

    public CompletionHandler<? super SerialPacket, OngoingRequest> getCompletionHandler() {
      return handler;
    }

    public Set<Byte> getReservedIds() {
      return reservedIds;
    }

    @Override
    public String toString() {
      return new ToJsonString(getClass().getName()).putAllFields(QueuedRequest.class, this)
          .put("port", getPortContext().getPort()).put("data", Strings.toHex(data.duplicate()))
          .put("path", Strings.toHex(path.duplicate())).toString();
    }
  }

  /** Represents an on-going request with its assigned id. */
  private static class OngoingRequest {
    private final QueuedRequest queuedRequest;
    private final byte id;
    /**
     * Set only on the first send, so getResponseTime covers all resends. This mutable state is
     * changed while callers hold the request's lock.
     */
    private DateTime sendTime;
    private int errors;
    private ScheduledFuture<?> timer;
    private boolean done;

    public OngoingRequest(QueuedRequest queuedRequest, byte id) {
      Preconditions.checkNotNull(queuedRequest, "queuedRequest may not be null");
      this.queuedRequest = queuedRequest;
      this.id = id;
    }

    public PortContext getPortContext() {
      return queuedRequest.getPortContext();
    }

    public ByteBuffer getPath() {
      return queuedRequest.getPath();
    }

    public ByteBuffer getData() {
      return queuedRequest.getData();
    }

    public long getTimeout() {
      return queuedRequest.getTimeout();
    }

    public TimeUnit getTimeoutUnit() {
      return queuedRequest.getTimeoutUnit();
    }

    public CompletionHandler<? super SerialPacket, OngoingRequest> getCompletionHandler() {
      return queuedRequest.getCompletionHandler();
    }

    public Set<Byte> getReservedIds() {
      return queuedRequest.getReservedIds();
    }

    public byte getId() {
      return id;
    }

    public void setSendTime(DateTime sendTime) {
      this.sendTime = sendTime;
    }

    public Duration getResponseTime() {
      return new Duration(sendTime, DateTime.now());
    }

    public ScheduledFuture<?> getTimer() {
      return timer;
    }

    public void setTimer(ScheduledFuture<?> timer) {
      Preconditions.checkNotNull(timer, "timer may not be null");
      this.timer = timer;
    }

    public int getErrors() {
      return errors;
    }

    /**
     * With retries 3: errors go 1, 2, 3, and the third call marks the request done. Retries of 0
     * or 1 end it on the first error.
     */
    public void errorOccurred() {
      errors++;
      if (errors >= queuedRequest.getRetries()) {
        done();
      }
    }

    public boolean isDone() {
      return done;
    }

    public void done() {
      done = true;
    }

    @Override
    public String toString() {
      return new ToJsonString(getClass().getName()).putAllFields(OngoingRequest.class, this)
          .put("id", Strings.toHex(id)).put("port", getPortContext().getPort()).toString();
    }
  }

  /**
   * State for one serial port, guarded by this object's monitor: pending queue, id-to-request map,
   * channel and a single input buffer. Reads append to inputBuffer; each completion flips it,
   * takes at most one frame and compacts it.
   */
  private static class PortContext {
    private final SerialPort port;
    private final PeripheralChannelGroup channelGroup;
    private final Deque<QueuedRequest> queuedRequests = new LinkedList<>();
    private final Map<Byte, OngoingRequest> ongoingRequests = new HashMap<>();
    private SerialChannel channel;
    private ReadHandler readHandler;
    /**
     * Sized to the largest packet the codec accepts, so one buffered frame always fits.
     */
    private final ByteBuffer inputBuffer = ByteBuffer.allocate(SerialPacketCodec.MAXIMUM_PACKET_SIZE);
    private final Random random = new Random();
    private final SerialPacketCodec codec = new SerialPacketCodec();
    private final Logger log = LoggerFactory.getLogger(PortContext.class);

    public PortContext(SerialPort port, PeripheralChannelGroup channelGroup) {
      Preconditions.checkNotNull(port, "port may not be null");
      Preconditions.checkNotNull(channelGroup, "channelGroup may not be null");
      this.port = port;
      this.channelGroup = channelGroup;
    }

    public SerialPort getPort() {
      return port;
    }

    public boolean isOpen() {
      return channel != null && channel.isOpen();
    }

    public OngoingRequest getRequest(Byte requestId) {
      return ongoingRequests.get(requestId);
    }

    /**
     * Gives the request a random id that is not in use, not reserved and not 0, then sends it.
     */
    public void startRequest(QueuedRequest request) {
      int maxRequests = 0xff;
      assert ongoingRequests.size() < maxRequests
          : "More than " + maxRequests + " ongoing requests: " + ongoingRequests.size();
      Set<Byte> badIds = Sets.union(request.getReservedIds(), ImmutableSet.of((byte) 0x00));
      byte id;
      while (true) {
        // nextInt(255) yields 0..254; since 0 is excluded, ids come from 1..254. Values above 127
        // are stored as negative bytes, for example 200 becomes -56.
        id = UnsignedBytes.checkedCast(random.nextInt(maxRequests));
        if (!ongoingRequests.containsKey(id) && !badIds.contains(id)) {
          break;
        }
      }
      OngoingRequest ongoingRequest = new OngoingRequest(request, id);
      ongoingRequests.put(id, ongoingRequest);
      if (log.isDebugEnabled()) {
        log.debug(ongoingRequests.size() + " ongoing requests");
      }
      sendRequest(ongoingRequest);
    }

    /**
     * Builds the packet from the fixed versions, the zero MAC, the path, the id and the data,
     * encodes it and writes it asynchronously. It then arms a new timeout timer. Resends go
     * through here too, so each attempt gets its own timer.
     */
    public void sendRequest(OngoingRequest request) {
      Preconditions.checkNotNull(request, "request may not be null");
      synchronized (request) {
        // TimeoutOccurred's constructor reads this MDC value, so it must be set before the timer
        // is created below.
        MDC.put("port", port.getName());
        SerialPacket packet = new SerialPacket.Builder().setHeaderVersion(headerVersion)
            .setMacAddress(dispatcherMac).setDestinationPath(request.getPath())
            .setRequestId(request.getId()).setDataVersion(dataVersion).setData(request.getData())
            .computeChecksums().build();
        ByteBuffer source = codec.encode(packet);
        if (log.isDebugEnabled()) {
          log.debug("Sending: " + packet + ", bytes: " + Strings.toHex(source.duplicate()));
        }
        channel.write(source, request, new OnRequestSent());
        // Only the first attempt has zero errors, so resends keep the original send time.
        if (request.getErrors() == 0) {
          request.setSendTime(DateTime.now());
        }
        // The cast relies on the group's executor being the ScheduledExecutorService given to the
        // WorkerThread constructor.
        ScheduledExecutorService executor = (ScheduledExecutorService) channelGroup.executor();
        request.setTimer(executor.schedule(
            new TimeoutOccurred<>(request, request.getCompletionHandler()), request.getTimeout(),
            request.getTimeoutUnit()));
      }
    }

    public boolean endRequest(byte id) {
      return ongoingRequests.remove(id) != null;
    }

    /**
     * Each call decodes at most one frame. A packet whose id has no ongoing request throws, so the
     * read is reissued by onReadFailed instead of here.
     */
    public void onReadCompleted() throws ParsingException {
      boolean failed = true;
      try {
        inputBuffer.flip();
        if (log.isTraceEnabled()) {
          log.trace("ReadHandler.completed: " + Strings.toHex(inputBuffer.duplicate()));
        }
        ByteBuffer frame = codec.getFrame(inputBuffer);
        // No complete frame yet: compact keeps the partial bytes at the buffer start for the next
        // read to append to.
        if (frame.remaining() == 0) {
          inputBuffer.compact();
          failed = false;
          return;
        }
        SerialPacket packet = codec.decode(frame);
        if (log.isDebugEnabled()) {
          log.debug("Received: " + packet + ", bytes: " + Strings.toHex(frame.duplicate()));
        }
        // Ids are removed only by endRequest, so a late response after the request has ended lands
        // here. ReadHandler then calls onReadFailed, which clears the buffer.
        OngoingRequest request = ongoingRequests.get(packet.getRequestId());
        if (request == null) {
          /*
           * PROTOCOL: If the request has no handler it probably means that the request was
           * cancelled or that it timed out.
           */
          throw new ParsingException(
              "Skipping packet with no handler. Request id: " + Strings.toHex(packet.getRequestId()),
              null);
        }
        // Port lock, then request lock, matching OnRequestSent. The caller's handler and the start
        // of the next request run while both locks are held.
        synchronized (request) {
          request.getCompletionHandler().completed(packet, request);
        }
        inputBuffer.compact();
        failed = false;
      } finally {
        // A read is issued again while the port is open; after a failure onReadFailed clears the
        // buffer and issues it instead, so only one read is ever pending.
        if (!failed && isOpen()) {
          // Listen for additional incoming data
          channel.read(inputBuffer, this, readHandler);
        }
      }
    }

    /**
     * Clearing drops any partial frame, so reading restarts from an empty buffer.
     */
    public void onReadFailed() {
      inputBuffer.clear();
      if (isOpen()) {
        // Listen for additional incoming data
        channel.read(inputBuffer, this, readHandler);
      }
    }

    /**
     * An empty queue closes the channel; a later addRequest finds it closed and reopens it. If
     * starting fails, every queued request is failed, and the error is rethrown.
     */
    private void nextRequest() {
      if (queuedRequests.peekFirst() == null) {
        close();
        return;
      }
      QueuedRequest request = queuedRequests.removeFirst();
      try {
        startRequest(request);
      } catch (RuntimeException | Error e) {
        log.error("", e);
        failPendingOperations(e);
        throw e;
      }
    }

    /**
     * Each queued request's handler is told of the failure, and the request is removed, which
     * empties the queue.
     */
    public void failPendingOperations(Throwable t) {
      Iterator<QueuedRequest> i = queuedRequests.iterator();
      while (i.hasNext()) {
        QueuedRequest request = i.next();
        // The attachment is null here because these requests never received an id; the handler
        // only reports the failure to its caller.
        request.getCompletionHandler().failed(t, null);
        i.remove();
      }
    }

    /**
     * Fails with IllegalStateException if the channel is already open. On success, exactly one
     * read is pending.
     */
    public void open()
        throws PeripheralNotFoundException, PeripheralInUseException,
        PeripheralConfigurationException {
      Preconditions.checkState(!isOpen(), "The comport is already open");
      log.debug("Opening port: {}", port);
      channel = port.newAsynchronousChannel(channelGroup, 1, TimeUnit.SECONDS);
      log.debug("Port opened: {}", port);

      // A configuration failure closes the new channel, so isOpen() is false again and the next
      // addRequest retries the open.
      DispatcherDefaults defaults = new DispatcherDefaults();
      try {
        channel.configure(defaults.baudRate, defaults.dataBits, defaults.parity, defaults.stopBits,
            defaults.flowControl);
      } catch (PeripheralConfigurationException | RuntimeException e) {
        // An open channel without a read loop would only queue later requests.
        close();
        throw e;
      }
      // One ReadHandler per opened channel; reads after this reuse it via the field.
      readHandler = new ReadHandler();

      // Start listening for incoming data
      channel.read(inputBuffer, this, readHandler);
    }

    /**
     * The channel field keeps its reference after closing, so isOpen() reports false and close()
     * may be called again. The pending read then fails with AsynchronousCloseException, which
     * ReadHandler ignores.
     */
    private void close() {
      String portName = null;
      if (log.isDebugEnabled()) {
        portName = port.getName();
      }
      log.debug("Closing port: {}", portName);
      // Calling close() before any open would fail here, because the channel is still null.
      if (!channel.isOpen()) {
        log.debug("Channel already closed: {}", portName);
        return;
      }

      try {
        channel.close();
        log.debug("Port closed: {}", portName);
      } catch (IOException e) {
        // Failing to close the comport is logged, not propagated.
        log.error("", e);
      }
    }

    public Deque<QueuedRequest> queuedRequests() {
      return queuedRequests;
    }

    public SerialChannel getChannel() {
      return channel;
    }

    @Override
    public String toString() {
      return port.toString();
    }
  }

  /**
   * Scheduled by sendRequest. It reports a timeout to the request's RequestCompletionHandler,
   * which counts an error and then resends or ends the request. It runs without holding any lock.
   */
  private static class TimeoutOccurred<A> implements Runnable {
    private final String port;
    private final A attachment;
    private final CompletionHandler<?, A> handler;

    public TimeoutOccurred(A attachment, CompletionHandler<?, A> onTimeout) {
      Preconditions.checkNotNull(onTimeout, "onTimeout may not be null");
      // Captured on the sending thread, where sendRequest has just set it, and restored on the
      // timer thread in run().
      this.port = MDC.get("port");
      this.attachment = attachment;
      this.handler = onTimeout;
    }

    @Override
    public void run() {
      MDC.put("port", port);
      try {
        handler.failed(new InterruptedByTimeoutException(), attachment);
      } finally {
        MDC.remove("port");
      }
    }
  }
}
