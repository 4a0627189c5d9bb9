package com.telravia.vitex.serial;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.Strings;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.CompletionHandler;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.util.Objects;

import org.jperipheral.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets and sets properties of {@link SerialDispatcher} instances. Property values are set by
 * patching an old value with a new one using
 * {@link #setDispatcher(SerialPort, ByteBuffer, SerialDispatcher, SerialDispatcher, Object,
 * CompletionHandler)}.
 *
 */
public final class SerialDispatchers {

	private final WorkerThread worker;
	private final SerialPortExecutor executor;
	/**
	 * The encoder keeps state, so it is only used on the serial port executor's thread, as the
	 * asserts require.
	 */
	private final CharsetEncoder encoder = Charsets.UTF_8.newEncoder();
	/**
	 * Reported to the caller once every phase of a patch has finished.
	 */
	private final ResponsePacket nullResponse;
	private final Logger log = LoggerFactory.getLogger(SerialDispatcher.class);

	@Inject
	public SerialDispatchers(
			WorkerThread worker,
			SerialPortExecutor executor,
			@Named("null") ResponsePacket nullResponse) {
		this.worker = worker;
		this.executor = executor;
		this.nullResponse = nullResponse;
	}

	/**
	 * Gets the device name of a specific Vitex dispatcher.
	 */
	<A> void getDeviceName(
			final SerialPort serverPort,
			final ByteBuffer path,
			final A attachment,
			final CompletionHandler<? super String, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		DeviceNameParser<A> onResponse = new DeviceNameParser<A>(handler);
		ByteBuffer data = ByteBuffer.allocate(1);
		data.put(UnsignedBytes.checkedCast(RequestType.GET_DEVICE_NAME.ordinal()));
		data.flip();
		worker.addRequest(serverPort, path, data, attachment, onResponse);
	}

	/**
	 * Initiates setting of the dispatcher's device name. To set the EDID, call
	 * {@link #setEdid(SerialPort, ByteBuffer, ByteBuffer, Object, CompletionHandler)}.
	 * 
	 * @param serverPort
	 *            required to determine which Vitex server to address.
	 * @param path
	 *            required to determine which Vitex device to address.
	 * @param name
	 *            the user-viewable name of the dispatcher device.
	 * @param attachment
	 *            arbitrary object to associate with the I/O operation whose value can be retrieved
	 *            later from {@link CompletionHandler#failed(Throwable, Object)} or
	 *            {@link CompletionHandler#completed(Object, Object)}.
	 * @param handler
	 *            the handler for consuming the result or receiving a {@link Throwable}.
	 */
	public <A> void setDeviceName(
			final SerialPort serverPort,
			final ByteBuffer path,
			final String name,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		SetPropertyParser<A> onResponse = new SetPropertyParser<A>(handler);
		ByteBuffer nameBuffer;
		try {
			// UTF-8 encoding: a name of 20 characters can take more than 20 bytes on the wire.
			nameBuffer = encoder.encode(CharBuffer.wrap(name));
		} catch (CharacterCodingException e) {
			// Unlike most failures here, this is thrown to the caller rather than passed to the
			// handler.
			throw new IllegalArgumentException("Cannot convert name to UTF8", e);
		}
		ByteBuffer data = ByteBuffer.allocate(1 + nameBuffer.remaining());
		data.put(UnsignedBytes.checkedCast(RequestType.SET_DEVICE_NAME.ordinal()));
		data.put(nameBuffer);
		data.flip();
		worker.addRequest(serverPort, path, data, attachment, onResponse);
	}

	/**
	 * Initiates setting the dispatcher's EDID.
	 * 
	 * @param serverPort
	 *            required to determine which Vitex server to address.
	 * @param path
	 *            required to determine which Vitex device to address.
	 * @param edid
	 *            the EDID to send to the device.
	 * @param attachment
	 *            arbitrary object to associate with the I/O operation whose value can be retrieved
	 *            later from {@link CompletionHandler#failed(Throwable, Object)} or
	 *            {@link CompletionHandler#completed(Object, Object)}.
	 * @param handler
	 *            the handler for consuming the result or receiving a {@link Throwable}.
	 */
	public <A> void setEdid(
			final SerialPort serverPort,
			final ByteBuffer path,
			final ByteBuffer edid,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(edid, "edid may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		SetPropertyParser<A> onResponse = new SetPropertyParser<A>(handler);
		ByteBuffer data = ByteBuffer.allocate(1 + edid.remaining());
		data.put(UnsignedBytes.checkedCast(RequestType.SET_EDID.ordinal()));
		// duplicate() leaves the caller's edid position unchanged, so the same buffer can be sent
		// again.
		data.put(edid.duplicate());
		data.flip();
		worker.addRequest(serverPort, path, data, attachment, onResponse);
	}

	/**
	 * Gets a {@link SerialDispatcher} for the
	 * {@link SerialDevices#getDevice(SerialPort, ByteBuffer, Object, CompletionHandler)} method.
	 * 
	 */
	<A> void getDispatcher(
			SerialPort serverPort,
			final ByteBuffer path,
			final GetTypeResult getTypeResult,
			final A attachment,
			final CompletionHandler<? super SerialDispatcher, A> handler) {
		Preconditions.checkNotNull(getTypeResult, "getTypeResult may not be null");
		// The name request comes after the type request; GetDispatcher merges both results.
		getDeviceName(serverPort, path, attachment, new GetDispatcher<A>(serverPort, path, getTypeResult, handler));
	}

	/**
	 * Patches the <code>oldValue</code> dispatcher with <code>newValue</code>.
	 * 
	 * @param serverPort
	 *            required to determine which Vitex server to address.
	 * @param path
	 *            required to determine which Vitex device to address.
	 * @param oldValue
	 *            the {@link SerialDispatcher} value to compare with <code>newValue</code> to
	 *            determine if setter methods should be invoked.
	 * @param newValue
	 *            the updated {@link SerialDispatcher} value to compare with <code>oldValue</code>
	 *            to determine if setter methods should be invoked.
	 * @param attachment
	 *            arbitrary object to associate with the I/O operation whose value can be retrieved
	 *            later from {@link CompletionHandler#failed(Throwable, Object)} or
	 *            {@link CompletionHandler#completed(Object, Object)}.
	 * @param handler
	 *            the handler for consuming the result or receiving a {@link Throwable}.
	 */
	<A> void setDispatcher(
			SerialPort serverPort,
			ByteBuffer path,
			SerialDispatcher oldValue,
			SerialDispatcher newValue,
			A attachment,
			CompletionHandler<? super ResponsePacket, A> handler) {
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		// Starts at phase 0; nextPhase skips properties that did not change.
		new SetDispatcher<A>(serverPort, path, oldValue, newValue, handler).nextPhase(attachment);
	}

	/**
	 * Gets a specific Vitex dispatcher's device name and constructs the result
	 * {@link SerialDispatcher}.
	 * 
	 */
	private class GetDispatcher<A> implements CompletionHandler<String, A> {

		private final SerialPort serverPort;
		private final ByteBuffer path;
		private final GetTypeResult getTypeResult;
		private final CompletionHandler<? super SerialDispatcher, A> handler;

		/**
		 * @param serverPort
		 *            required to determine which Vitex server to address.
		 * @param path
		 *            required to determine which Vitex device to address.
		 * @param getTypeResult
		 *            obtained from {@link SerialDevices#getType(SerialPort, ByteBuffer, Object,
		 *            CompletionHandler)} and provides the required device information.
		 * @param handler
		 *            the handler for consuming the result or receiving a {@link Throwable}.
		 */
		public GetDispatcher(
				SerialPort serverPort,
				final ByteBuffer path,
				final GetTypeResult getTypeResult,
				final CompletionHandler<? super SerialDispatcher, A> handler) {
			assert serverPort != null;
			assert path != null;
			assert getTypeResult != null;
			assert handler != null;
			this.serverPort = serverPort;
			this.path = Buffers.clone(path).asReadOnlyBuffer();
			this.getTypeResult = getTypeResult;
			this.handler = handler;
		}

		@Override
		public void completed(String name, A attachment) {
			if (log.isDebugEnabled()) {
				log.debug("path: " + Strings.toHex(path.duplicate()) + ", got: " + name);
			}
			SerialDispatcher result = new SerialDispatcher(
					serverPort,
					path,
					getTypeResult.getFirmwareVersion(),
					getTypeResult.getOutputPorts(),
					name,
					null);
			handler.completed(result, attachment);
		}

		@Override
		public void failed(Throwable t, A attachment) {
			handler.failed(t, attachment);
		}

	}

	/**
	 * Sets multiple properties of a {@link SerialDispatcher} as a single operation. Transitions to
	 * the next phase after the current phase is successfully completed.
	 * 
	 */
	private class SetDispatcher<A> implements CompletionHandler<ResponsePacket, A> {

		private final SerialPort serverPort;
		private final ByteBuffer path;
		private final SerialDispatcher oldValue;
		private final SerialDispatcher newValue;
		private final CompletionHandler<? super ResponsePacket, A> handler;
		private final Logger log = LoggerFactory.getLogger(SetDispatcher.class);
		/**
		 * 0 means not started; nextPhase increments it before each check.
		 */
		private int phase = 0;

		public SetDispatcher(
				SerialPort serverPort,
				ByteBuffer path,
				SerialDispatcher oldValue,
				SerialDispatcher newValue,
				CompletionHandler<? super ResponsePacket, A> handler) {
			assert serverPort != null;
			assert path != null;
			assert oldValue != null;
			assert newValue != null;
			assert handler != null;
			this.serverPort = serverPort;
			this.path = Buffers.clone(path).asReadOnlyBuffer();
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.handler = handler;
		}

		@Override
		public void completed(ResponsePacket response, A attachment) {
			if (log.isDebugEnabled()) {
				log.debug("path: " + Strings.toHex(path.duplicate()) + ", phase: " + phase + ", got: " + response);
			}
			try {
				// Converts an error response into a ParsingException so that no later phase runs.
				response.getType().throwException();
			} catch (ParsingException e) {
				handler.failed(e, attachment);
				return;
			}
			nextPhase(attachment);
		}

		@Override
		public void failed(Throwable t, A attachment) {
			handler.failed(t, attachment);
		}

		public void nextPhase(A attachment) {
			// Loops so that skipped phases advance without waiting for a response.
			while (true) {
				phase++;
				switch (phase) {
				case 1:
					if (!oldValue.getDeviceName().equals(newValue.getDeviceName())) {
						setDeviceName(serverPort, path, newValue.getDeviceName(), attachment, this);
						return;
					}
					break;
				case 2:
					// Objects.equals treats two null EDIDs as equal; ByteBuffer equality compares
					// the remaining bytes.
					if (!Objects.equals(oldValue.getEdid(), newValue.getEdid())) {
						setEdid(serverPort, path, newValue.getEdid(), attachment, this);
						return;
					}
					break;
				case 3:
					handler.completed(nullResponse, attachment);
					return;
				// Reached only if nextPhase is called again after phase 3.
				default:
					handler.failed(new AssertionError("Unexpected phase: " + phase), attachment);
					return;
				}
			}
		}
	}

}
