package com.telravia.vitex.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.telravia.vitex.database.EntityNotFoundException;
import com.telravia.vitex.database.HttpResponse;
import com.telravia.vitex.database.Operation;
import com.telravia.vitex.database.Operations;
import com.telravia.vitex.serial.InvalidFirmwareException;
import com.telravia.vitex.serial.SerialPortExecutor;

import java.net.URI;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response.Status;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the serial work of stored operations on the serial port threads and ends each operation
 * with its response. The progress of running operations is kept in memory only.
 */
@Singleton
public class OperationTracker {

	/**
	 * One step of an operation, given the result of the step before it.
	 */
	public interface Step<V> {
		void run(V value) throws Exception;
	}

	private final Operations operations;
	private final SerialPortExecutor executor;
	private final Map<Long, Integer> percentDone = new ConcurrentHashMap<>();
	private final Logger log = LoggerFactory.getLogger(OperationTracker.class);

	@Inject
	OperationTracker(Operations operations, SerialPortExecutor executor) {
		this.operations = operations;
		this.executor = executor;
	}

	/**
	 * Stores a new operation, started by a request to source.
	 */
	public Operation start(URI source) {
		final Operation result = new Operation(source, DateTime.now());
		operations.insert(result);
		return result;
	}

	/**
	 * Runs the first step of the operation on a serial port thread.
	 */
	public void submit(final Operation operation, final Step<Void> step) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				then(step).completed(null, operation);
			}
		});
	}

	/**
	 * @return a handler that runs the next step on success and ends the operation on any failure
	 */
	public <V> CompletionHandler<V, Operation> then(final Step<V> step) {
		return new CompletionHandler<V, Operation>() {
			@Override
			public void completed(V result, Operation operation) {
				try {
					step.run(result);
				} catch (Exception | Error e) {
					failed(e, operation);
				}
			}

			@Override
			public void failed(Throwable t, Operation operation) {
				final Status status = statusOf(t);
				if (status == Status.INTERNAL_SERVER_ERROR) {
					log.warn("Operation #" + operation.getId() + " failed", t);
				}
				end(operation, status, messageOf(status, t), null);
			}
		};
	}

	/**
	 * @param percent 0..100; a running operation reports at most 99
	 */
	public void setPercentDone(Operation operation, int percent) {
		percentDone.put(operation.getId(), Math.min(99, percent));
	}

	/**
	 * @return null if unknown or no longer running
	 */
	public Integer getPercentDone(long id) {
		return percentDone.get(id);
	}

	/**
	 * @param message null for the status' reason phrase
	 * @param location null or the URI the response refers to
	 */
	public void end(Operation operation, Status status, String message, URI location) {
		operation.end(DateTime.now(), new HttpResponse(status.getStatusCode(),
				message == null ? status.getReasonPhrase() : message, location));
		operations.update(operation);
		percentDone.remove(operation.getId());
	}

	/**
	 * 404 when the device did not answer, 410 when an entity is gone, 400 when the device rejected
	 * its firmware, else 500.
	 */
	public static Status statusOf(Throwable t) {
		if (t instanceof ExecutionException && t.getCause() != null) {
			t = t.getCause();
		}
		// A device answers TIMEOUT with a ParsingException caused by a TimeoutException.
		if (t instanceof InterruptedByTimeoutException || t.getCause() instanceof TimeoutException) {
			return Status.NOT_FOUND;
		}
		if (t instanceof EntityNotFoundException) {
			return Status.GONE;
		}
		if (t instanceof InvalidFirmwareException) {
			return Status.BAD_REQUEST;
		}
		return Status.INTERNAL_SERVER_ERROR;
	}

	/**
	 * @return the failure's message, or the status' reason phrase when it has none
	 */
	public static String messageOf(Status status, Throwable t) {
		if (t instanceof ExecutionException && t.getCause() != null) {
			t = t.getCause();
		}
		final String message = t.getMessage();
		return message == null || message.trim().isEmpty() ? status.getReasonPhrase() : message;
	}
}
