/*
 * Reads and writes a hub's name and video properties over a serial port, and chains those requests
 * into reads and writes of a whole hub. Single-property calls encode a request byte, plus the
 * value when setting, and queue it on the worker with a parser. Name calls go to the dispatchers.
 * GetHub, SetHub and OnSetVideoProperties each pass themselves as the handler of the next request,
 * so every response drives the next step until the caller's handler gets the result or the first
 * failure. Request methods assert that they run on the serial port executor.
 */
package com.telravia.vitex.serial;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telravia.vitex.Strings.toHex;

import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.telravia.vitex.Buffers;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.Map;

import org.jperipheral.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SerialHubs {

	private final SerialDispatchers dispatchers;
	private final WorkerThread worker;
	private final SerialPortExecutor executor;
	private final Logger log = LoggerFactory.getLogger(SerialHubs.class);
	/**
	 * Injected under the name "null". Callers receive it when a write sequence completes without a
	 * final device response of its own, such as when no property changed.
	 */
	private final ResponsePacket nullResponse;

	@Inject
	public SerialHubs(
			final SerialDispatchers dispatchers,
			final WorkerThread worker,
			final SerialPortExecutor executor,
			@Named("null") final ResponsePacket nullResponse) {
		this.dispatchers = dispatchers;
		this.worker = worker;
		this.executor = executor;
		this.nullResponse = nullResponse;
	}

	<A> void getDeviceName(
			final SerialPort serverPort,
			final ByteBuffer path,
			final A attachment,
			final CompletionHandler<? super String, A> handler) {
		this.dispatchers.getDeviceName(serverPort, path, attachment, handler);
	}

	<A> void setName(
			final SerialPort serverPort,
			final ByteBuffer path,
			final String name,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		this.dispatchers.setDeviceName(serverPort, path, name, attachment, handler);
	}

	<A> void getVideoProperty(
			final SerialPort serverPort,
			final ByteBuffer path,
			final A attachment,
			final VideoPropertyType key,
			final CompletionHandler<? super VideoPropertyResult, A> handler) {
		// These checks throw NullPointerException even when assertions are disabled, unlike the
		// executor check below.
		checkNotNull(serverPort, "serverPort may not be null");
		checkNotNull(path, "path may not be null");
		checkNotNull(key, "key may not be null");
		checkNotNull(handler, "handler may not be null");
		// Callers must already be on the serial port executor. This is only checked when
		// assertions are enabled.
		assert this.executor.isMember(): "Must be executed by serialPortExecutor";
		final VideoPropertyParser<A> onResponse = new VideoPropertyParser<>(key, handler);
		// The request is one byte: the ordinal of the matching GET request type. checkedCast
		// throws IllegalArgumentException if that ordinal exceeds 255.
		final ByteBuffer data = ByteBuffer.allocate(1);
		switch (key) {
		case RED_SKEW:
			data.put(UnsignedBytes.checkedCast(RequestType.GET_RED_SKEW.ordinal()));
			break;
		case GREEN_SKEW:
			data.put(UnsignedBytes.checkedCast(RequestType.GET_GREEN_SKEW.ordinal()));
			break;
		case BLUE_SKEW:
			data.put(UnsignedBytes.checkedCast(RequestType.GET_BLUE_SKEW.ordinal()));
			break;
		case BRIGHTNESS:
			data.put(UnsignedBytes.checkedCast(RequestType.GET_BRIGHTNESS.ordinal()));
			break;
		case SHARPNESS:
			data.put(UnsignedBytes.checkedCast(RequestType.GET_SHARPNESS.ordinal()));
			break;
		default:
			// Any constant not listed above throws here, so nothing is queued and handler is not
			// called.
			throw new AssertionError( "Unsupported video property: " + key);
		}
		// flip sets position 0 and limit 1, so the worker sees exactly the one byte written.
		data.flip();
		this.worker.addRequest(serverPort, path, data, attachment, onResponse);
	}

	<A> void setVideoProperty(
			final SerialPort serverPort,
			final ByteBuffer path,
			final VideoPropertyType key,
			final int value,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		checkNotNull(serverPort, "serverPort may not be null");
		checkNotNull(path, "path may not be null");
		checkNotNull(key, "key may not be null");
		checkNotNull(handler, "handler may not be null");
		assert this.executor.isMember(): "Must be executed by serialPortExecutor";
		final SetPropertyParser<A> onResponse = new SetPropertyParser<>(handler);
		// request type followed by the new value
		final ByteBuffer data = ByteBuffer.allocate(2);
		switch (key) {
		case RED_SKEW:
			data.put(UnsignedBytes.checkedCast(RequestType.SET_RED_SKEW.ordinal()));
			break;
		case GREEN_SKEW:
			data.put(UnsignedBytes.checkedCast(RequestType.SET_GREEN_SKEW.ordinal()));
			break;
		case BLUE_SKEW:
			data.put(UnsignedBytes.checkedCast(RequestType.SET_BLUE_SKEW.ordinal()));
			break;
		case BRIGHTNESS:
			data.put(UnsignedBytes.checkedCast(RequestType.SET_BRIGHTNESS.ordinal()));
			break;
		case SHARPNESS:
			data.put(UnsignedBytes.checkedCast(RequestType.SET_SHARPNESS.ordinal()));
			break;
		default:
			throw new AssertionError( "Unsupported video property: " + key);
		}
		// The value must lie in 0..255, or checkedCast throws IllegalArgumentException before
		// anything is queued. For example, brightness 200 goes out as the SET_BRIGHTNESS ordinal
		// followed by 0xC8.
		data.put(UnsignedBytes.checkedCast(value));
		// After the two puts, flip leaves position 0 and limit 2.
		data.flip();
		this.worker.addRequest(serverPort, path, data, attachment, onResponse);
	}

	<A> void getVideoProperties(
			final SerialPort serverPort,
			final ByteBuffer path,
			final A attachment,
			final CompletionHandler<? super VideoPropertiesResult, A> handler) {
		checkNotNull(serverPort, "serverPort may not be null");
		checkNotNull(path, "path may not be null");
		checkNotNull(handler, "handler may not be null");
		// Only the RED_SKEW read is issued here. VideoPropertiesParser is given this object, the
		// port and the path, and it is the one that reports to handler.
		getVideoProperty(serverPort, path, attachment, VideoPropertyType.RED_SKEW,
				new VideoPropertiesParser<>(this, serverPort, path, handler));
	}

	<A> void setVideoProperties(
			final SerialPort serverPort,
			final ByteBuffer path,
			final VideoProperties oldValue,
			final VideoProperties newValue,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		checkNotNull(serverPort, "serverPort may not be null");
		checkNotNull(path, "path may not be null");
		checkNotNull(handler, "handler may not be null");
		checkNotNull(oldValue, "oldValue may not be null");
		checkNotNull(newValue, "newValue may not be null");
		assert this.executor.isMember(): "Must be executed by serialPortExecutor";
		// A new instance starts at phase 0, so nextPhase scans the properties from the first
		// VideoPropertyType constant.
		new OnSetVideoProperties<A>(
				serverPort, path, oldValue, newValue, handler).nextPhase(attachment);
	}

	<A> void getHub(
			final SerialPort serverPort,
			final ByteBuffer path,
			final GetTypeResult getTypeResult,
			final A attachment,
			final CompletionHandler<? super SerialHub, A> handler) {
		checkNotNull(getTypeResult, "getTypeResult may not be null");
		// GetHub handles the name response and later the properties response. The caller's handler
		// is called with the assembled SerialHub, or on failure.
		getDeviceName(serverPort, path, attachment,
				new GetHub<A>(serverPort, path, getTypeResult, handler));
	}

	<A> void setHub(
			final SerialPort serverPort,
			final ByteBuffer path,
			final SerialHub oldValue,
			final SerialHub newValue,
			final A attachment,
			final CompletionHandler<? super ResponsePacket, A> handler) {
		assert this.executor.isMember(): "Must be executed by serialPortExecutor";
		// SetHub renames the device first if the names differ, then hands the video property
		// writes to setVideoProperties.
		new SetHub<A>(serverPort, path, oldValue, newValue, handler).nextPhase(attachment);
	}

	/**
	 * Collects a hub's name and video properties one response at a time. The number of entries in
	 * properties is the step counter, so one instance serves exactly one getHub call.
	 */
	private class GetHub<A> implements CompletionHandler<Object, A> {
		private final CompletionHandler<? super SerialHub, A> handler;
		private final SerialPort serverPort;
		private final ByteBuffer path;
		/**
		 * Keyed by "deviceName" and "videoProperties". Its size tells completed which response has
		 * arrived.
		 */
		private final Map<String, Object> properties = new HashMap<>();
		private final GetTypeResult getTypeResult;

		public GetHub(
				final SerialPort serverPort,
				final ByteBuffer path,
				final GetTypeResult getTypeResult,
				final CompletionHandler<? super SerialHub, A> handler) {
			assert serverPort != null;
			assert path != null;
			assert getTypeResult != null;
			assert handler != null;
			this.serverPort = serverPort;
			// Stores a read-only view of Buffers.clone(path), so this handler cannot write into
			// the buffer it passes to later requests.
			this.path = Buffers.clone(path).asReadOnlyBuffer();
			this.getTypeResult = getTypeResult;
			this.handler = handler;
		}

		@Override
		public void completed(final Object value, final A attachment) {
			if (log.isDebugEnabled()) {
				// toHex gets a duplicate, so whatever it does to the position leaves this.path
				// untouched for later requests.
				log.debug(
						"path: " + toHex(path.duplicate())
						+ ", phase: " + properties.size()
						+ ", got: " + value);
			}
			// the number of collected properties tells which response this is
			switch (this.properties.size()) {
			// The first response is the device name. This handler is then reused for the video
			// properties read, which brings it back here with size 1.
			case 0:
				properties.put("deviceName", value);
				getVideoProperties(serverPort, path, attachment, this);
				break;
			// The second response completes the data. The SerialHub combines the firmware version
			// and output port count from getTypeResult, the name, and the five video values.
			case 1:
				properties.put("videoProperties", value);
				final String deviceName = (String)properties.get("deviceName");
				final VideoProperties videoProperties =
						(VideoProperties)properties.get("videoProperties");
				SerialHub result = new SerialHub(
						serverPort,
						path,
						getTypeResult.getFirmwareVersion(),
						getTypeResult.getOutputPorts(),
						deviceName,
						videoProperties.getRedSkew(),
						videoProperties.getGreenSkew(),
						videoProperties.getBlueSkew(),
						videoProperties.getBrightness(),
						videoProperties.getSharpness());
				handler.completed(result, attachment);
				break;
			// Any further completion is turned into a failure of the caller's handler.
			default:
				failed(new AssertionError("Unexpected case: " + properties.size()), attachment);
				break;
			}
		}

		@Override
		public void failed(final Throwable t, final A attachment) {
			handler.failed(t, attachment);
		}
	}

	/**
	 * Writes the differences between two SerialHub values in steps counted by phase. Its own
	 * completed runs only for the rename response; later steps report to the caller's handler.
	 */
	private class SetHub<A> implements CompletionHandler<ResponsePacket, A> {
		private final SerialPort serverPort;
		private final ByteBuffer path;
		private final SerialHub oldValue;
		private final SerialHub newValue;
		private final CompletionHandler<? super ResponsePacket, A> handler;
		private int phase;

		public SetHub(
				final SerialPort serverPort,
				final ByteBuffer path,
				final SerialHub oldValue,
				final SerialHub newValue,
				final CompletionHandler<? super ResponsePacket, A> handler) {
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
		public void completed(final ResponsePacket response, final A attachment) {
			if (log.isDebugEnabled()) {
				log.debug(
						"path: " + toHex(path.duplicate()) +
						", phase: " + phase + ", got: " + response);
			}
			try {
				// If throwException on the response type throws ParsingException, the caller's
				// handler fails and no further step runs.
				response.getType().throwException();
			} catch (final ParsingException e) {
				this.handler.failed(e, attachment);
				return;
			}
			nextPhase(attachment);
		}

		@Override
		public void failed(final Throwable t, final A attachment) {
			this.handler.failed(t, attachment);
		}

		/**
		 * phase is increased before its step runs, so a call from completed picks up the following
		 * step. The loop lets equal names fall through to the video step without waiting for a
		 * response.
		 */
		public void nextPhase(final A attachment) {
			for(;;) {
				this.phase++;
				int thisPhase = this.phase - 1;
				switch (thisPhase) {
				case 0:
					// Example: old name "A" and new name "B" send a rename with this as handler.
					// Equal names skip straight to step 1.
					if (!this.oldValue.getDeviceName().equals(this.newValue.getDeviceName())) {
						setName(this.serverPort, this.path,
								this.newValue.getDeviceName(), attachment, this);
						return;
					}
					continue;
				case 1:
					// The caller's handler is passed on, so the outcome of the video property
					// writes is the final result of setHub.
					setVideoProperties(
							this.serverPort, this.path, this.oldValue, this.newValue, attachment,
							this.handler);
					return;
				case 2:
					this.handler.completed(nullResponse, attachment);
					return;
				default:
					this.handler.failed(
							new AssertionError("Unexpected case: " + this.phase), attachment);
					return;
				}
			}
		}
	}

	/**
	 * Writes only the video properties whose values differ, one request at a time, in
	 * VideoPropertyType declaration order. phase is the index of the next constant to check.
	 */
	private class OnSetVideoProperties<A> implements CompletionHandler<ResponsePacket, A> {

		private final SerialPort serverPort;
		private final ByteBuffer path;
		private final CompletionHandler<? super ResponsePacket, A> handler;
		private final VideoProperties oldValue;
		private final VideoProperties newValue;
		private int phase;

		public OnSetVideoProperties(
				final SerialPort serverPort,
				final ByteBuffer path,
				final VideoProperties oldValue,
				final VideoProperties newValue,
				final CompletionHandler<? super ResponsePacket, A> handler) {
			assert serverPort != null;
			assert path != null;
			assert oldValue != null;
			assert newValue != null;
			assert handler != null;
			this.serverPort = serverPort;
			this.path = path;
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.handler = handler;
		}

		public void completed(final ResponsePacket response, final A attachment) {
			if (log.isDebugEnabled()) {
				log.debug(
						"path: " + toHex(this.path.duplicate()) +
						", phase: " + this.phase + ", got: " + response);
			}
			try {
				response.getType().throwException();
			} catch (final ParsingException e) {
				this.handler.failed(e, attachment);
				return;
			}
			nextPhase(attachment);
		}

		public void failed(final Throwable t, final A attachment) {
			this.handler.failed(t, attachment);
		}

		public void nextPhase(final A attachment) {
			final int size = VideoPropertyType.values().length;
			// send only the properties that changed; the last request reports to the caller directly
			while (this.phase < size) {
				// Example: if only BLUE_SKEW changed and it is not the last constant, earlier keys
				// are skipped and its write is sent with this as handler. Its response resumes the
				// scan, which finds no more differences and ends with nullResponse.
				final VideoPropertyType key = VideoPropertyType.values()[this.phase];
				final int from = this.oldValue.get(key);
				final int to = this.newValue.get(key);
				if (from != to) {
					this.phase++;
					// phase has already been advanced, so phase == size means key is the final
					// constant. Its response then goes straight to the caller, since nothing
					// remains to scan.
					if (this.phase < size) {
						setVideoProperty(
								this.serverPort, this.path, key, to, attachment, this);
					} else {
						setVideoProperty(
								this.serverPort, this.path, key, to, attachment, this.handler);
					}
					return;
				}
				this.phase++;
			}
			// Reached when no remaining property differs, including when oldValue and newValue are
			// equal throughout.
			this.handler.completed(nullResponse, attachment);
		}
	}
}
