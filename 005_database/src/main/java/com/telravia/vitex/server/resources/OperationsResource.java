/*
 * Reports a stored operation to a polling client. While the operation runs, the answer carries the
 * tracker's in-memory percentage. Once it has finished, the answer carries 100 with the stored
 * code, message and Location. Every answer carries a Date header and an Expires one second later.
 */
package com.telravia.vitex.server.resources;

import com.google.inject.Inject;
import com.telravia.vitex.database.HttpResponse;
import com.telravia.vitex.database.Operation;
import com.telravia.vitex.database.Operations;
import com.telravia.vitex.rest.OperationEntity;
import com.telravia.vitex.server.OperationTracker;

import java.util.Date;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

/**
 * The state of an operation; the client polls it again after Expires - Date.
 */
@Path("operation/{id}")
public class OperationsResource {
	/**
	 * The poll interval in milliseconds; Expires is Date plus this.
	 */
	private static final long POLL_MILLIS = 1000;

	private final Operations operations;
	private final OperationTracker tracker;

	@Inject
	OperationsResource(Operations operations, OperationTracker tracker) {
		this.operations = operations;
		this.tracker = tracker;
	}

	@GET
	@Produces(OperationEntity.JSON_V1)
	public Response get(@PathParam("id") long id) {
		final Operation operation = operations.getById(id);
		if (operation == null) {
			return Conversions.text(Status.GONE, "Operation #" + id + " not found");
		}
		final HttpResponse response = operation.getResponse();
		final ResponseBuilder result;
		// A null stored response means the operation is still running, so code and message are
		// null.
		if (response == null) {
			result = Response.ok(new OperationEntity.GetOperation(tracker.getPercentDone(id), null, null));
		} else {
			// The location may be null, as for network discovery, which ends without one.
			result = Response.ok(new OperationEntity.GetOperation(100, response.getCode(), response.getMessage()))
					.location(response.getLocation());
		}
		// One instant feeds both headers, so Expires minus Date is POLL_MILLIS.
		final Date now = new Date();
		return result.header(HttpHeaders.DATE, now).expires(new Date(now.getTime() + POLL_MILLIS)).build();
	}
}
