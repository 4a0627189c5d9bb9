/*
 * Holds a status code, message and optional location URI for one response row; the id comes from
 * DatabaseRow and is set once the row is stored.
 */
package com.telravia.vitex.database;

import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;

/**
 * An HTTP response stored in the database.
 */
@SuppressWarnings("unused")
public final class HttpResponse extends DatabaseRow {

	private int code;
	private String message;
	private URI location;

	public HttpResponse(int code, String message, URI location) {
		this.code = code;
		this.message = message;
		this.location = location;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public URI getLocation() {
		return location;
	}

	@Override
	public String toString() {
		// Passes a ToJsonString named after this class through the superclass toString, then adds
		// every HttpResponse field.
		return super
				.toString(new ToJsonString(HttpResponse.class.getName()))
				.putAllFields(HttpResponse.class, this).toString();
	}
}
