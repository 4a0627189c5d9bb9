/*
 * Maps HttpResponse objects to and from the responses table. getById rebuilds a response, turning
 * the stored short code back into an int and the location text back into a URI. insert and update
 * write the same three columns, and insert stores the generated key on the object. The argument
 * checks require insert for responses without an id and update for ones that have one.
 */
package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.primitives.Shorts;
import com.google.inject.Inject;
import com.telravia.vitex.data.QResponses;
import com.mysema.query.QueryException;
import com.mysema.query.sql.dml.SQLInsertClause;
import com.mysema.query.sql.dml.SQLUpdateClause;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponses {

	private final Session session;
	private final Logger log = LoggerFactory.getLogger(HttpResponses.class);

	@Inject
	private HttpResponses(Session session) {
		this.session = session;
	}

	public HttpResponse getById(long id) {
		QResponses r = QResponses.responses;
		Object[] row = session.query(r).where(r.id.eq(id))
				.uniqueResult(r.code, r.message, r.location);

		if (row == null)
			return null;

		Iterator<Object> column = Arrays.asList(row).iterator();
		// The code column reads as a Short and widens to int here, so a stored 404 comes back as
		// 404.
		int code = (short) column.next();
		String message = (String) column.next();
		String locationAsString = (String) column.next();
		URI location;
		// A null location column means the response had no location.
		if (locationAsString == null)
			location = null;
		else {
			try {
				location = new URI(locationAsString);
			} catch (URISyntaxException e) {
				throw new QueryException("Database contained invalid data", e);
			}
		}

		HttpResponse result = new HttpResponse(code, message, location);
		result.setId(id);
		return result;
	}

	public void insert(HttpResponse response) throws QueryException {
		checkNotNull(response, "response may not be null");
		checkArgument(response.getId() == null,
				"response.getId() must be null");

		QResponses r = QResponses.responses;
		// Shorts.checkedCast throws IllegalArgumentException for codes outside the short range,
		// such as 70000, before anything is written.
		SQLInsertClause sql = session.insert(r)
				.set(r.code, Shorts.checkedCast(response.getCode()))
				.set(r.message, response.getMessage());
		// The location column is left unset when there is no location.
		if (response.getLocation() != null) {
			sql.set(r.location, response.getLocation().toString());
		}

		Long id = sql.executeWithKey(r.id);
		response.setId(id);
	}

	public void update(HttpResponse response) {
		checkNotNull(response, "response may not be null");
		checkArgument(response.getId() != null,
				"response.getId() may not be null");

		QResponses r = QResponses.responses;
		SQLUpdateClause sql = session.update(r)
				.set(r.code, Shorts.checkedCast(response.getCode()))
				.set(r.message, response.getMessage());
		// Update writes NULL explicitly, so a location removed from the object is also removed
		// from the row.
		if (response.getLocation() == null)
			sql.setNull(r.location);
		else {
			sql.set(r.location, response.getLocation().toString());
		}

		long rows = sql.where(r.id.eq(response.getId())).execute();

		// Zero matched rows means the id is not in the table.
		if (rows == 0)
			throw new EntityNotFoundException("Response not found: #"
					+ response.getId());

		assert rows == 1 : rows;
	}

	public void remove(long id) {
		QResponses r = QResponses.responses;
		long rows = session.delete(r).where(r.id.eq(id)).execute();

		// Removing a missing id does nothing; more than one deleted row throws.
		if (rows == 0) {
			return;
		}

		if (rows != 1) {
			throw new QueryException("Unexpected number of rows: " + rows);
		}
	}

}
