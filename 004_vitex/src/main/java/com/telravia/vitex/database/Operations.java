/*
 * Persists Operation objects in the operations table and hands their final responses to
 * HttpResponses. Both lookups rebuild an Operation from its source, start time, optional duration
 * in milliseconds and optional end time. When an end time is stored, the linked response is loaded
 * by responseId and attached with end. insert and update save an attached response first, so that
 * its generated id can be written into responseId in the same statement. removeOngoing deletes
 * every operation row whose end time is still null.
 */
package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.telravia.vitex.data.QOperations;
import com.mysema.query.QueryException;
import com.mysema.query.sql.dml.SQLInsertClause;
import com.mysema.query.sql.dml.SQLUpdateClause;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Operations {

	private final Session session;
	private final HttpResponses responses;
	private final Logger log = LoggerFactory.getLogger(Operations.class);

	@Inject
	private Operations(Session session, HttpResponses responses) {
		this.session = session;
		this.responses = responses;
	}

	/**
	 * Find the operation that has the specified source URI.
	 * 
	 * @param source the source URI
	 * @return the operation, or null if no operation was found
	 */
	public Operation getByUri(URI source) {
		QOperations o = QOperations.operations;
		// Matches on the URI's string form, which is how insert stores the source; source must be
		// non-null.
		Object[] row = session.query(o).where(o.source.eq(source.toString()))
				.uniqueResult(o.id, o.startTime, o.estimatedDuration, o.endTime, o.responseId);

		if (row == null)
			return null;

		Iterator<Object> column = Arrays.asList(row).iterator();
		Long id = (Long) column.next();
		Timestamp startTimestamp = (Timestamp) column.next();
		assert startTimestamp != null;
		DateTime startTime = new DateTime(startTimestamp, DateTimeZone.UTC);

		Operation result = new Operation(source, startTime);

		// Durations are stored as milliseconds, so a stored 90000 becomes a 90 second Duration.
		Long estimatedDuration = (Long) column.next();
		if (estimatedDuration != null)
			result.setEstimatedDuration(new Duration(estimatedDuration));

		Timestamp endTimestamp = (Timestamp) column.next();
		// responseId is read only when an end time is present, matching insert and update, which
		// set the two together.
		if (endTimestamp != null) {
			DateTime endTime = new DateTime(endTimestamp, DateTimeZone.UTC);
			HttpResponse response = responses.getById((Long) column.next());
			result.end(endTime, response);
		}

		result.setId(id);
		return result;
	}

	public Operation getById(long id) {
		QOperations o = QOperations.operations;
		Object[] row = session.query(o).where(o.id.eq(id))
				.uniqueResult(o.source, o.startTime, o.estimatedDuration, o.endTime, o.responseId);

		if (row == null) return null;

		Iterator<Object> column = Arrays.asList(row).iterator();
		URI source;		
		// Source text that fails to parse is reported as a QueryException.
		try {
			source = new URI((String) column.next());
		} catch (URISyntaxException e) {
			throw new QueryException("Database contained invalid data", e);
		}

		DateTime startTime = new DateTime((Timestamp) column.next(), DateTimeZone.UTC);

		Operation result = new Operation(source, startTime);
		
		// The optional columns are read by position in the uniqueResult list: 2 is the duration, 3
		// the end time and 4 the response id.
		if (row[2] != null)
			result.setEstimatedDuration(new Duration((Long) row[2]));

		if (row[3] != null) {
			DateTime endTime = new DateTime((Timestamp) row[3], DateTimeZone.UTC);
			HttpResponse response = responses.getById((Long) row[4]);
			result.end(endTime, response);
		}

		result.setId(id);
		return result;
	}

	public void insert(Operation operation) throws QueryException {
		checkNotNull(operation, "operation may not be null");
		checkArgument(operation.getId() == null, "operation.getId() must be null");

		QOperations o = QOperations.operations;
		// Times are stored as Timestamps built from the instant's epoch milliseconds in UTC.
		SQLInsertClause sql = session.insert(o)
				.set(o.source, operation.getSource().toString())
				.set(o.startTime, new Timestamp(operation.getStartTime().toDateTime(DateTimeZone.UTC).getMillis()));

		if (operation.getEstimatedDuration() != null)
			sql.set(o.estimatedDuration, operation.getEstimatedDuration().getMillis());

		if (operation.getEndTime() != null) {
			sql.set(o.endTime, new Timestamp(operation.getEndTime().toDateTime(DateTimeZone.UTC).getMillis()));

			// The response is inserted before this statement runs, because its generated id is
			// what goes into responseId; HttpResponses.insert also requires that the response has
			// no id yet.
			HttpResponse response = operation.getResponse();
			responses.insert(response);
			sql.set(o.responseId, response.getId());
		}

		Long id = sql.executeWithKey(o.id);
		operation.setId(id);
	}

	public void update(Operation operation) {
		checkNotNull(operation, "operation may not be null");
		checkArgument(operation.getId() != null, "operation.getId() may not be null");

		QOperations o = QOperations.operations;
		SQLUpdateClause sql = session.update(o)
				.set(o.source, operation.getSource().toString())
				.set(o.startTime, new Timestamp(operation.getStartTime().toDateTime(DateTimeZone.UTC).getMillis()));

		if (operation.getEstimatedDuration() != null)
			sql.set(o.estimatedDuration, operation.getEstimatedDuration().getMillis());

		if (operation.getEndTime() != null) {
			sql.set(o.endTime, new Timestamp(operation.getEndTime().toDateTime(DateTimeZone.UTC).getMillis()));

			HttpResponse response = operation.getResponse();
			// A response without an id is new and gets inserted and linked. One with an id is
			// updated in place, and the stored responseId is left as it is.
			if (response.getId() == null) {
				responses.insert(response);
				sql.set(o.responseId, response.getId());
			} else {
				responses.update(response);
			}
		}

		long rows = sql.where(o.id.eq(operation.getId())).execute();

		// Zero matched rows means the operation id is not in the table; any response insert or
		// update above has already run by this point.
		if (rows == 0)
			throw new EntityNotFoundException("Operation not found: #" + operation.getId());

		assert rows == 1 : rows;
	}

	public void remove(long id) {
		QOperations o = QOperations.operations;
		long rows = session.delete(o).where(o.id.eq(id)).execute();

		// A missing id is ignored; more than one deleted row throws.
		if (rows == 0)
			return;

		if (rows != 1)
			throw new QueryException("Unexpected number of rows: " + rows);
	}

	/**
	 * Deletes every operation whose end time is null and logs a warning with the count when any
	 * were removed.
	 */
	public void removeOngoing() {
		QOperations o = QOperations.operations;
		long rows = session.delete(o).where(o.endTime.isNull()).execute();

		if (rows > 0)
			log.warn("Removed {} operation(s) that never terminated", rows);
	}
}
