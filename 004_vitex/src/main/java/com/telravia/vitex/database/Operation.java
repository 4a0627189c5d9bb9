/*
 * Tracks one operation's source and start time, an optional estimated duration, and its
 * completion. source and startTime are set at construction and are never null; estimatedDuration,
 * endTime and response stay null until set. end records the end time and the response together, so
 * once endTime is non-null the response is too. Operations relies on this when saving.
 */
package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkNotNull;

import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * An operation, recorded with the request URI that began it.
 */
@SuppressWarnings("unused")
public final class Operation extends DatabaseRow {

	private final URI source;
	private final DateTime startTime;
	private Duration estimatedDuration;
	private DateTime endTime;
	private HttpResponse response;

	public Operation(URI source, DateTime startTime) {
		checkNotNull(source, "source may not be null");
		checkNotNull(startTime, "startTime may not be null");

		this.source = source;
		this.startTime = startTime;
	}

	public URI getSource() {
		return source;
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public Duration getEstimatedDuration() {
		return estimatedDuration;
	}
	
	/**
	 * Rejects null, so an estimate cannot be cleared through this object once it has been set.
	 */
	public void setEstimatedDuration(Duration estimatedDuration) {
		checkNotNull(estimatedDuration, "estimatedDuration may not be null");
		
		this.estimatedDuration = estimatedDuration;
	}

	public DateTime getEndTime() {
		return endTime;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public void end(DateTime endTime, HttpResponse response) {
		checkNotNull(endTime, "endTime may not be null");
		checkNotNull(response, "response may not be null");

		this.endTime = endTime;
		this.response = response;
	}

	@Override
	public String toString() {
		return super.toString(new ToJsonString(Operation.class.getName()))
				.putAllFields(Operation.class, this).toString();
	}
}
