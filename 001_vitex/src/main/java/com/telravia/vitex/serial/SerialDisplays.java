package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

import org.jperipheral.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends display-specific requests; displays expose no settable properties.
 */
public class SerialDisplays {

	private final WorkerThread worker;
	private final SerialPortExecutor executor;
	private final Logger log = LoggerFactory.getLogger(SerialDisplays.class);

	@Inject
	public SerialDisplays(
			WorkerThread worker,
			SerialPortExecutor executor) {
		this.worker = worker;
		this.executor = executor;
	}

	/**
	 * Gets the EDID from the display.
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
	public <A> void getEdid(
			final SerialPort serverPort,
			final ByteBuffer path,
			final A attachment,
			final CompletionHandler<? super ByteBuffer, A> handler) {
		Preconditions.checkNotNull(serverPort, "serverPort may not be null");
		Preconditions.checkNotNull(path, "path may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		assert executor.isMember() : "Must be executed by serialPortExecutor";
		// EdidParser hands the EDID bytes from the response to the handler.
		EdidParser<A> onResponse = new EdidParser<A>(handler);
		ByteBuffer data = ByteBuffer.allocate(1);
		data.put(UnsignedBytes.checkedCast(RequestType.GET_EDID.ordinal()));
		data.flip();
		// The body is just the request type byte; the device is selected by path.
		worker.addRequest(serverPort, path, data, attachment, onResponse);
	}

}
