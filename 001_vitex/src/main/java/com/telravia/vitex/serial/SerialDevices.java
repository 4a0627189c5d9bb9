package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.Strings;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.TimeUnit;

import org.jperipheral.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets and sets properties of {@link SerialDevice} instances. Property values are set by patching
 * an old value with a new one using {@link #setDevice(SerialPort, ByteBuffer, SerialDevice,
 * SerialDevice, Object, CompletionHandler)}.
 *
 */
public final class SerialDevices {

	private final WorkerThread worker;
	private final SerialDispatchers dispatchers;

	private final SerialHubs serialHubs;
	private final SerialReceivers serialReceivers;
	private final SerialDisplays serialDisplays;
	private final SerialPortExecutor executor;
	private final ResponsePacket nullResponse;

	@Inject
	public SerialDevices(
			WorkerThread worker,
			SerialDispatchers dispatchers,
			SerialHubs serialHubs,
			SerialReceivers serialReceivers,
			SerialDisplays serialDisplays,
			SerialPortExecutor serialPortExecutor,
			@Named("null") ResponsePacket nullResponse) {
		this.worker = worker;
		this.dispatchers = dispatchers;
		this.serialHubs = serialHubs;
		this.serialReceivers = serialReceivers;
		this.serialDisplays = serialDisplays;
		this.executor = serialPortExecutor;
		this.nullResponse = nullResponse;
	}

	/**
	 * Gets the basic device information of a specific Vitex device such as device type, firmware
	 * version and number of output ports.
	 * 
	 * @param serverPort
	 *            required to determine which Vitex server to address.
	 * @param path
	 *            required to determine which Vitex device to address.
	 * @param attachment
	 *            arbitrary object to associate with the I/O operation whose value can be retrieved
	 *            later from {@link CompletionHandler#failed(Throwable, Object)} or
	 *            {@link CompletionHandler#completed(Object, Object)}.
	 * @param handler
	 *            the handler for consuming the result or receiving a {@link Throwable}.
	 */
	<A> void getType(
			final SerialPort serverPort,
			final ByteBuffer path,
			final A attachment,
			final CompletionHandler<? super GetTypeResult, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		// The parser turns the raw response into a GetTypeResult before the handler sees it.
		GetTypeParser<A> onResponse = new GetTypeParser<A>(handler);
		// The request body is a single byte holding the request type's ordinal; checkedCast throws
		// if the ordinal exceeds 255.
		ByteBuffer data = ByteBuffer.allocate(1);
		data.put(UnsignedBytes.checkedCast(RequestType.GET_TYPE.ordinal()));
		data.flip();
		// Uses the worker's default acknowledgement set, timeout and retry count, unlike the
		// firmware requests below.
		worker.addRequest(serverPort, path, data, attachment, onResponse);
	}

	/**
	 * Starts a firmware update of the given length. The request type replaces the first byte of
	 * the encoded length.
	 */
	public <A> void startFirmwareUpdate(
			final SerialPort serverPort,
			final ByteBuffer path,
			final int firmwareLength,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		SetPropertyParser<A> onResponse = new SetPropertyParser<A>(handler);
		// Four bytes hold the big-endian length, and the request type then overwrites its most
		// significant byte. For example, a length of 0x00012345 is sent as the type byte followed
		// by 01 23 45, so only lengths below 2^24 survive intact.
		ByteBuffer data = ByteBuffer.allocate(4);
		data.putInt(firmwareLength);
		data.put(0, UnsignedBytes.checkedCast(RequestType.START_FIRMWARE_UPDATE.ordinal()));
		data.flip();
		// Empty set plus an 1800 ms timeout with 3 tries; starting an update takes longer to
		// answer than a normal request.
		worker.addRequest(serverPort, path, data, ImmutableSet.<Byte> of(), 1800L, TimeUnit.MILLISECONDS, 3, attachment, onResponse);
	}

	/**
	 * Sends the next chunk of firmware data, at most 254 bytes.
	 */
	public <A> void appendFirmwareUpdate(
			final SerialPort serverPort,
			final ByteBuffer path,
			final ByteBuffer data,
			final byte lastId,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(data, "data may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		// Capped at 254 so the type byte plus payload fits in 255 bytes.
		Preconditions.checkArgument(data.remaining() <= 254, "data.remaining() must be in range [0, 254]: " + data.remaining());
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		SetPropertyParser<A> onResponse = new SetPropertyParser<A>(handler);
		// One byte for the request type followed by the chunk; the chunk's position is consumed by
		// the put below.
		ByteBuffer packetData = ByteBuffer.allocate(1 + data.remaining());
		packetData.put(UnsignedBytes.checkedCast(RequestType.APPEND_FIRMWARE_UPDATE.ordinal()));
		packetData.put(data);
		packetData.flip();
		// lastId is passed in the set given to the worker for this chunk, with a 430 ms timeout
		// and 3 tries.
		worker.addRequest(serverPort, path, packetData, ImmutableSet.of(lastId), 430L, TimeUnit.MILLISECONDS, 3, attachment, onResponse);
	}

	/**
	 * Finishes a firmware update.
	 */
	public <A> void endFirmwareUpdate(
			final SerialPort serverPort,
			final ByteBuffer path,
			final byte lastId,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		SetPropertyParser<A> onResponse = new SetPropertyParser<A>(handler);
		ByteBuffer data = ByteBuffer.allocate(1);
		data.put(UnsignedBytes.checkedCast(RequestType.END_FIRMWARE_UPDATE.ordinal()));
		data.flip();
		// 35 tries of 1000 ms each give the device a long window to finish applying the firmware.
		worker.addRequest(serverPort, path, data, ImmutableSet.of(lastId), 1000L, TimeUnit.MILLISECONDS, 35, attachment, onResponse);
	}

	/**
	 * Retrieves the current state of a device as the {@link SerialDevice} subclass matching its
	 * device type.
	 * 
	 * @param serverPort
	 *            required to determine which Vitex server to address.
	 * @param path
	 *            required to determine which Vitex device to address.
	 * @param attachment
	 *            arbitrary object to associate with the I/O operation whose value can be retrieved
	 *            later from {@link CompletionHandler#failed(Throwable, Object)} or
	 *            {@link CompletionHandler#completed(Object, Object)}.
	 * @param handler
	 *            the handler for consuming the result or receiving a {@link Throwable}.
	 */
	public <A> void getDevice(
			final SerialPort serverPort,
			final ByteBuffer path,
			final A attachment,
			final CompletionHandler<? super SerialDevice, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		// Two steps: the device type is read first, and GetDevice then issues the type-specific
		// request.
		getType(serverPort, path, attachment, new GetDevice<A>(serverPort, path, handler));
	}

	/**
	 * Patches the <code>oldValue</code> device with <code>newValue</code>.
	 * 
	 * @param serverPort
	 *            required to determine which Vitex server to address.
	 * @param path
	 *            required to determine which Vitex device to address.
	 * @param oldValue
	 *            the {@link SerialDevice} value to compare with <code>newValue</code> to determine
	 *            if setter methods should be invoked.
	 * @param newValue
	 *            the updated {@link SerialDevice} value to compare with <code>oldValue</code> to
	 *            determine if setter methods should be invoked.
	 * @param attachment
	 *            arbitrary object to associate with the I/O operation whose value can be retrieved
	 *            later from {@link CompletionHandler#failed(Throwable, Object)} or
	 *            {@link CompletionHandler#completed(Object, Object)}.
	 * @param handler
	 *            the handler for consuming the result or receiving a {@link Throwable}.
	 */
	public <A> void setDevice(
			final SerialPort serverPort,
			final ByteBuffer path,
			final SerialDevice oldValue,
			final SerialDevice newValue,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		Preconditions.checkNotNull(oldValue, "oldValue may not be null");
		Preconditions.checkNotNull(newValue, "newValue may not be null");
		// Both values must be the same concrete class, so the casts in each branch below cannot
		// fail.
		Preconditions.checkArgument(oldValue.getClass().equals(newValue.getClass()),
				"oldValue is of type " + oldValue.getClass() + " but newValue is of type " + newValue.getClass());
		// Dispatches on newValue's type; because the classes match, oldValue has the same type.
		switch (newValue.getType()) {
		case DISPATCHER:
			SerialDispatcher oldDispatcher = (SerialDispatcher) oldValue;
			SerialDispatcher newDispatcher = (SerialDispatcher) newValue;
			dispatchers.setDispatcher(serverPort, path, oldDispatcher, newDispatcher, attachment, handler);
			break;
		case HUB:
			SerialHub oldHub = (SerialHub) oldValue;
			SerialHub newHub = (SerialHub) newValue;
			serialHubs.setHub(serverPort, path, oldHub, newHub, attachment, handler);
			break;
		case RECEIVER:
			SerialReceiver oldReceiver = (SerialReceiver) oldValue;
			SerialReceiver newReceiver = (SerialReceiver) newValue;
			serialReceivers.setReceiver(serverPort, path, oldReceiver, newReceiver, attachment, handler);
			break;
		case DISPLAY:
			// Displays have nothing to set
			handler.completed(nullResponse, attachment);
			break;
		default:
			// Reached only if a device type is added without a branch here.
			throw new AssertionError("Unexpected device type: " + newValue.getType());
		}
	}

	/**
	 * Gets a {@link SerialDevice} after determining the device type.
	 * 
	 */
	private class GetDevice<A> implements CompletionHandler<GetTypeResult, A> {

		private final SerialPort serverPort;
		private final ByteBuffer path;
		private final CompletionHandler<? super SerialDevice, A> handler;
		private final Logger log = LoggerFactory.getLogger(GetDevice.class);

		/**
		 * @param serverPort
		 *            required to determine which Vitex server to address.
		 * @param path
		 *            required to determine which Vitex device to address.
		 * @param handler
		 *            the handler for consuming the result or receiving a {@link Throwable}.
		 */
		public GetDevice(
				final SerialPort serverPort,
				final ByteBuffer path,
				final CompletionHandler<? super SerialDevice, A> handler) {
			assert serverPort != null;
			assert path != null;
			assert handler != null;
			this.serverPort = serverPort;
			// Copied and made read-only so later changes to the caller's buffer cannot alter the
			// address used by follow-up requests.
			this.path = Buffers.clone(path).asReadOnlyBuffer();
			this.handler = handler;
		}

		@Override
		public void completed(GetTypeResult type, final A attachment) {
			// duplicate() keeps toHex from moving the stored buffer's position.
			log.trace("path: " + Strings.toHex(path.duplicate()) + ", got: " + type);
			switch (type.getType()) {
			case DISPATCHER:
				dispatchers.getDispatcher(serverPort, path, type, attachment, handler);
				break;
			case HUB:
				serialHubs.getHub(serverPort, path, type, attachment, handler);
				break;
			case RECEIVER:
				serialReceivers.getReceiver(serverPort, path, type, attachment, handler);
				break;
			case DISPLAY:
				// Displays need no further request, so the result is produced at once.
				handler.completed(new SerialDisplay(serverPort, path), attachment);
				break;
			default:
				throw new AssertionError("Unexpected device type: " + type.getType());
			}
		}

		@Override
		public void failed(Throwable t, A attachment) {
			// Errors from the type request are passed straight to the caller.
			handler.failed(t, attachment);
		}

	}

}
