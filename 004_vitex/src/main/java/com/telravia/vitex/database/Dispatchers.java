/*
 * Reads and writes the dispatcher-specific row, which shares its ID with the device's base row.
 * Devices calls the package-private insert and update after writing that base row and passes the
 * same ID. getById reads both tables together, so it needs both rows to exist. remove deletes only
 * the dispatcher row and leaves the base row to the caller.
 */
package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.telravia.vitex.data.QDevices;
import com.telravia.vitex.data.QDispatchers;
import com.mysema.query.QueryException;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jperipheral.SerialPort;

public class Dispatchers {
	private final Session session;

	@Inject
	private Dispatchers(Session session) {
		this.session = session;
	}

	/**
	 * @return null if does not exist
	 */
	public Dispatcher getById(long id) {
		QDevices devices = QDevices.devices;
		QDispatchers dispatchers = QDispatchers.dispatchers;

		// Both tables are filtered by the same ID instead of being joined on a column; if either
		// row is missing, uniqueResult finds nothing and the method returns null.
		final Object[] row = session.query(devices, dispatchers)
				.where(
					devices.id.eq(id),
					dispatchers.id.eq(id)
				).uniqueResult(
					devices.serverPort,
					devices.firmwareVersion, devices.parentPortId, devices.deviceName,
					dispatchers.edidId, dispatchers.firmwareAppendId,
					dispatchers.firmwareEndId,
					devices.lastRead
				);
		if (row == null) {
			return null;
		}

		// Columns are read in exactly the order they were listed in the projection above.
		final Iterator<Object> column = Arrays.asList(row).iterator();
		final SerialPort serverPort = new SerialPort((String) column.next());
		final String firmwareVersion = (String) column.next();
		long parentPortId = (Long) column.next();
		String deviceName = (String) column.next();
		Long edidId = (Long) column.next();
		byte firmwareAppendId = (Byte) column.next();
		byte firmwareEndId = (Byte) column.next();
		final Timestamp timestamp = (Timestamp)column.next();
		assert timestamp != null;
		// The stored instant is read in UTC, as Devices does.
		final DateTime lastRead = new DateTime(timestamp, DateTimeZone.UTC);

		Dispatcher result = new Dispatcher(
				serverPort, firmwareVersion, parentPortId, deviceName, firmwareAppendId,
				firmwareEndId, lastRead
		);
		// The ID and EDID are not constructor arguments and are set afterwards; the EDID may stay
		// null.
		result.setId(id);
		result.setEdid(edidId);

		return result;
	}

	/**
	 * @param dispatcher non-null
	 * @throws QueryException If other problem
	 */
	void insert(Dispatcher dispatcher, long id) throws QueryException {
		// The ID is the generated key of the device's base row, and the EDID is not written here;
		// update is the method that sets it.
		assert dispatcher != null;

		QDispatchers dispatchers = QDispatchers.dispatchers;
		final long rows = session.insert(dispatchers)
				.set(dispatchers.id, id)
				.set(dispatchers.firmwareAppendId, dispatcher.getFirmwareAppendId())
				.set(dispatchers.firmwareEndId, dispatcher.getFirmwareEndId())
				.execute();
		// The row count is checked only when assertions are enabled.
		assert rows == 1 : rows;
	}

	/**
	 * @param dispatcher non-null and getId() != null
	 * @throws NullPointerException If dispatcher is null
	 * @throws IllegalArgumentException If dispatcher's ID is null
	 * @throws EntityNotFoundException If <code>dispatcher.getId()</code> was not found
	 */
	void update(Dispatcher dispatcher) throws EntityNotFoundException {
		checkNotNull(dispatcher, "dispatcher may not be null");
		checkArgument(dispatcher.getId() != null, "dispatcher.getId() may not be null");

		final QDispatchers dispatchers = QDispatchers.dispatchers;
		// Writes the two firmware IDs and the EDID; the devices table is updated separately by
		// Devices.updateDevice.
		final long rows = session.update(dispatchers)
				.set(dispatchers.firmwareAppendId, dispatcher.getFirmwareAppendId())
				.set(dispatchers.firmwareEndId, dispatcher.getFirmwareEndId())
				.set(dispatchers.edidId, dispatcher.getEdid())
				.where(
					dispatchers.id.eq(dispatcher.getId())
				).execute();
		assert rows == 0 || rows == 1 : rows;
		// Zero rows means there is no dispatcher row for this ID, even though the caller has
		// already updated the base device row.
		if (rows == 0) {
			throw new EntityNotFoundException("Dispatcher #" + dispatcher.getId() + " cannot be found");
		}
	}

	/**
	 * Removes a dispatcher
	 */
	public void remove(long id) {
		final QDispatchers dispatchers = QDispatchers.dispatchers;

		final long rows = session.delete(dispatchers)
				.where(
					dispatchers.id.eq(id)
				).execute();
		// A missing row is not an error, but more than one deleted row throws QueryException.
		if (rows == 0) {
			return;
		}
		if (rows != 1) {
			throw new QueryException("Unexpected number of rows: " + rows);
		}
	}
}
