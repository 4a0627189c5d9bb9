/*
 * Reads and writes the hub-specific columns of a hub, whose id is shared with a row in the devices
 * table. getById joins the devices and hubs rows with that id into a Hub. insert, update and
 * remove touch only the hubs table, so the devices row is handled by the callers of these
 * package-private methods. The five colour and picture settings are kept as unsigned bytes: ints
 * are narrowed on write and widened on read.
 */
package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.telravia.vitex.data.QDevices;
import com.telravia.vitex.data.QHubs;
import com.mysema.query.QueryException;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jperipheral.SerialPort;

public class Hubs {

	private final Session session;

	@Inject
	private Hubs(Session session) {
		this.session = session;
	}

	public Hub getById(long id) {
		QDevices d = QDevices.devices;
		QHubs h = QHubs.hubs;
		Object[] row = session
				.query(d, h)
				.where(d.id.eq(id), h.id.eq(id))
				.uniqueResult(d.serverPort, d.path, d.parentPortId,
						d.firmwareVersion, d.deviceName, h.redSkew,
						h.greenSkew, h.blueSkew, h.brightness, h.sharpness,
						h.firmwareAppendId, h.firmwareEndId, d.lastRead);

		if (row == null)
			return null;

		// Columns are read in the exact order given to uniqueResult, so the two lists must be
		// changed together.
		Iterator<Object> column = Arrays.asList(row).iterator();
		SerialPort serverPort = new SerialPort((String) column.next());
		ByteBuffer path = ByteBuffer.wrap((byte[]) column.next());
		Long parentPortId = (Long) column.next();
		String firmwareVersion = (String) column.next();
		String deviceName = (String) column.next();
		// UnsignedBytes.toInt treats the stored byte as unsigned, so a stored -1 (0xFF) becomes
		// 255.
		int redSkew = UnsignedBytes.toInt((Byte) column.next());
		int greenSkew = UnsignedBytes.toInt((Byte) column.next());
		int blueSkew = UnsignedBytes.toInt((Byte) column.next());
		int brightness = UnsignedBytes.toInt((Byte) column.next());
		int sharpness = UnsignedBytes.toInt((Byte) column.next());
		// Firmware ids stay signed bytes and are passed through unchanged.
		byte firmwareAppendId = (Byte) column.next();
		byte firmwareEndId = (Byte) column.next();
		Timestamp timestamp = (Timestamp) column.next();
		assert timestamp != null;
		DateTime lastRead = new DateTime(timestamp, DateTimeZone.UTC);

		Hub result = new Hub(serverPort, path, parentPortId, firmwareVersion,
				deviceName, redSkew, greenSkew, blueSkew, brightness,
				sharpness, firmwareAppendId, firmwareEndId, lastRead);
		result.setId(id);
		return result;
	}

	void insert(Hub hub, long id) throws QueryException {
		assert hub != null;

		QHubs e = QHubs.hubs;
		// UnsignedBytes.checkedCast accepts 0 to 255. A value of 255 is stored as byte -1, while
		// 256 or -1 throws IllegalArgumentException before the insert runs.
		long rows = session.insert(e).set(e.id, id)
				.set(e.firmwareAppendId, hub.getFirmwareAppendId())
				.set(e.firmwareEndId, hub.getFirmwareEndId())
				.set(e.redSkew, UnsignedBytes.checkedCast(hub.getRedSkew()))
				.set(e.greenSkew, UnsignedBytes.checkedCast(hub.getGreenSkew()))
				.set(e.blueSkew, UnsignedBytes.checkedCast(hub.getBlueSkew()))
				.set(e.brightness,
						UnsignedBytes.checkedCast(hub.getBrightness()))
				.set(e.sharpness, UnsignedBytes.checkedCast(hub.getSharpness()))
				.execute();

		assert rows == 1 : rows;
	}

	/**
	 * Rewrites every hub column of the row whose id matches the hub, with the same 0 to 255 checks
	 * as insert.
	 */
	void update(Hub hub) throws EntityNotFoundException {
		checkNotNull(hub, "hub may not be null");
		checkArgument(hub.getId() != null, "hub.getId() may not be null");

		QHubs e = QHubs.hubs;
		long rows = session.update(e)
				.set(e.firmwareAppendId, hub.getFirmwareAppendId())
				.set(e.firmwareEndId, hub.getFirmwareEndId())
				.set(e.redSkew, UnsignedBytes.checkedCast(hub.getRedSkew()))
				.set(e.greenSkew, UnsignedBytes.checkedCast(hub.getGreenSkew()))
				.set(e.blueSkew, UnsignedBytes.checkedCast(hub.getBlueSkew()))
				.set(e.brightness,
						UnsignedBytes.checkedCast(hub.getBrightness()))
				.set(e.sharpness, UnsignedBytes.checkedCast(hub.getSharpness()))
				.where(e.id.eq(hub.getId())).execute();

		// No matched row means the hub id is not in the hubs table.
		if (rows == 0)
			throw new EntityNotFoundException("Hub #" + hub.getId()
					+ " cannot be found");
		assert rows == 1 : rows;
	}

	void remove(long id) {
		QHubs e = QHubs.hubs;
		long rows = session.delete(e).where(e.id.eq(id)).execute();

		// A missing id is ignored; more than one deleted row throws.
		if (rows == 0)
			return;

		if (rows != 1)
			throw new QueryException("Unexpected number of rows: " + rows);
	}

}
