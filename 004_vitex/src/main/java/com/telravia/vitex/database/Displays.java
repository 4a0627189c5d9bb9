/*
 * Loads, creates and deletes display rows, where each display shares its id with a row in the
 * devices table. getById joins the two tables on that id and rebuilds a Display from the device
 * columns. insert writes only the display row, under an id the caller already holds. remove first
 * detaches dispatchers that reference the id and then deletes the display row.
 */
package com.telravia.vitex.database;

import com.google.inject.Inject;
import com.telravia.vitex.data.QDevices;
import com.telravia.vitex.data.QDispatchers;
import com.telravia.vitex.data.QDisplays;
import com.mysema.query.QueryException;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jperipheral.SerialPort;

public class Displays {

	private final Session session;

	@Inject
	private Displays(Session session) {
		this.session = session;
	}

	public Display getById(long id) {
		QDevices d = QDevices.devices;
		QDisplays e = QDisplays.displays;
		// Both tables are filtered by the same id, so a display without a matching devices row
		// yields null.
		Object[] row = session.query(d, e).where(d.id.eq(id), e.id.eq(id))
				.uniqueResult(d.serverPort, d.path, d.parentPortId, d.lastRead);

		if (row == null)
			return null;

		Iterator<Object> column = Arrays.asList(row).iterator();
		String serverPort = (String) column.next();
		byte[] path = (byte[]) column.next();
		long parentPortId = (long) column.next();
		Timestamp timestamp = (Timestamp) column.next();
		assert timestamp != null;
		DateTime lastRead = new DateTime(timestamp, DateTimeZone.UTC);

		Display result = new Display(new SerialPort(serverPort),
				ByteBuffer.wrap(path), parentPortId, lastRead);
		result.setId(id);
		return result;
	}

	void insert(Display display, long id) throws QueryException {
		assert display != null;

		QDisplays e = QDisplays.displays;
		long rows = session.insert(e).set(e.id, id).execute();

		assert rows == 1 : rows;
	}

	public void remove(long id) {
		{
			QDispatchers t = QDispatchers.dispatchers;
			// Clears every dispatcher edidId equal to this id before the delete, so no dispatcher
			// keeps pointing at the removed display.
			session.update(t).setNull(t.edidId).where(t.edidId.eq(id)).execute();
		}

		QDisplays e = QDisplays.displays;
		long rows = session.delete(e).where(e.id.eq(id)).execute();

		// Deleting an id that does not exist does nothing; more than one deleted row throws.
		if (rows == 0)
			return;

		if (rows != 1)
			throw new QueryException("Unexpected number of rows: " + rows);
	}
}
