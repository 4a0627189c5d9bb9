/*
 * Stores and loads devices and ports across the devices, device-types, ports and device-children
 * tables. Each device has a base row here plus a row specific to its type; the switches hand that
 * row to the dispatcher, hub, receiver or display store, reusing the base row's ID. A device
 * points to its parent port through its parentPortId column, while a port points to its parent
 * device through a device-children link row. Removal recurses: removeDevice removes the device's
 * ports, and removePort removes the device attached to that port, so a whole subtree goes before
 * the node above it.
 */
package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.data.QDeviceChildren;
import com.telravia.vitex.data.QDeviceTypes;
import com.telravia.vitex.data.QDevices;
import com.telravia.vitex.data.QPorts;
import com.telravia.vitex.rest.DeviceType;
import com.mysema.query.QueryException;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jperipheral.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Devices {
	private final Session session;
	/**
	 * The per-type stores own the type-specific rows; each switch below picks one of them by
	 * DeviceType.
	 */
	private final Dispatchers dispatchers;
	private final Hubs hubs;
	private final Receivers receivers;
	private final Displays displays;
	private final Logger log = LoggerFactory.getLogger(Devices.class);

	/**
	 * Guice supplies every store, and the constructor is private, so instances come only from the
	 * injector.
	 */
	@Inject
	private Devices(Session session, Dispatchers dispatchers, Hubs hubs, Receivers receivers, Displays displays) {
		this.session = session;
		this.dispatchers = dispatchers;
		this.hubs = hubs;
		this.receivers = receivers;
		this.displays = displays;
	}

	/**
	 * Inserts device to the database
	 * @param device non-null & ID is null
	 * @throws QueryException If other problem
	 */
	public void insertDevice(Device device) throws QueryException {
		log.debug("device: {}", device);
		checkNotNull(device, "device may not be null");
		checkArgument(device.getId() == null, "device.getId() must be null");

		// Finds the numeric type ID by comparing the table's name column to the enum name,
		// ignoring case, so DeviceType.HUB matches a row named "hub".
		QDeviceTypes dt = QDeviceTypes.deviceTypes;
		final Byte typeId = session
				.query(dt)
				.where(
					dt.name.equalsIgnoreCase(device.getType().name())
				).uniqueResult(dt.id);
		assert typeId != null : "Cannot find " + device.getType().name() + " type id";

		QDevices d = QDevices.devices;
		// A new row gets the epoch-zero timestamp instead of device.getLastRead(), so reading it
		// back with getDeviceById gives lastRead 1970-01-01T00:00Z.
		final Timestamp expired = new Timestamp(0l);
		// The base row goes first because its generated key is the ID that the type-specific row
		// below must reuse.
		final Long deviceId = session.insert(d)
				.set(d.parentPortId, device.getParentPortId())
				.set(d.serverPort, device.getServerPort().getName())
				.set(d.path, Buffers.toArray(device.getPath()))
				.set(d.typeId, typeId)
				.set(d.firmwareVersion, device.getFirmwareVersion())
				.set(d.deviceName, device.getDeviceName())
				.set(d.lastRead, expired)
				.executeWithKey(d.id);
		assert deviceId != null;

		// The device's runtime class must match getType(), since it is cast to that subclass
		// before being passed to its store.
		switch (device.getType()) {
			case DISPATCHER:
				dispatchers.insert((Dispatcher) device, deviceId);
				break;
			case HUB:
				hubs.insert((Hub) device, deviceId);
				break;
			case RECEIVER:
				receivers.insert((Receiver) device, deviceId);
				break;
			case DISPLAY:
				displays.insert((Display) device, deviceId);
				break;
			default:
				throw new AssertionError("Unexpected device type: " + device.getType());
		}

		// The ID is assigned only after both inserts return, so if either throws, device.getId()
		// is still null.
		device.setId(deviceId);
	}

	/**
	 * @return null if does not exist
	 */
	public Device getDeviceById(long id) {
		QDevices d = QDevices.devices;
		QDeviceTypes dt = QDeviceTypes.deviceTypes;

		// Joins each device to its type row to get the type name; the order of the selected
		// columns is the order getDevice reads them in.
		final Object[] row = session.query(d, dt)
				.where(
					d.id.eq(id),
					dt.id.eq(d.typeId)
				).uniqueResult(
					d.id, d.serverPort, d.path, dt.name, d.firmwareVersion, d.parentPortId, d.deviceName,
					d.lastRead
				);

		return getDevice(row);
	}

	/**
	 * @return null if does not exist
	 */
	public Device getDeviceSubclassById(long id) {
		// The plain load is used only to learn the type; the chosen store then runs its own query
		// and builds the full subclass.
		final Device device = getDeviceById(id);
		if (device == null) {
			return null;
		}

		switch (device.getType()) {
			case DISPATCHER:
				return dispatchers.getById(device.getId());
			case HUB:
				return hubs.getById(device.getId());
			case RECEIVER:
				return receivers.getById(device.getId());
			case DISPLAY:
				return displays.getById(device.getId());
			default:
				throw new AssertionError("Unsupported device type: " + device.getType());
		}
	}

	/**
	 * Builds a plain Device, never a subclass, from one projected row, consuming the columns
	 * strictly in projection order; returns null when no row matched.
	 */
	private Device getDevice(Object[] row) {
		if (row == null) {
			return null;
		}
		final Iterator<Object> column = Arrays.asList(row).iterator();

		final long id = (Long) column.next();
		final String serverPort = (String) column.next();
		final byte[] path = (byte[]) column.next();
		// Type names are upper-cased to match the enum constants, so "receiver" becomes RECEIVER,
		// and an unknown name makes valueOf throw IllegalArgumentException.
		final DeviceType type = DeviceType.valueOf(
				((String) column.next()).toUpperCase()
		);
		final String firmwareVersion = (String) column.next();
		final long parentPortId = (Long) column.next();
		final String deviceName = (String) column.next();
		final Timestamp timestamp = (Timestamp) column.next();
		assert timestamp != null;
		// The stored instant is read in UTC.
		final DateTime lastRead = new DateTime(timestamp, DateTimeZone.UTC);

		final Device result = new Device(
				new SerialPort(serverPort), ByteBuffer.wrap(path), parentPortId, type, firmwareVersion,
				lastRead
		);
		// The ID and name are set after construction because the constructor takes neither;
		// setDeviceName rejects a blank stored name with IllegalArgumentException.
		result.setId(id);
		result.setDeviceName(deviceName);

		return result;
	}

	/**
	 * @return null if does not exist
	 */
	public Device getChildDevice(long portId) {
		QDevices d = QDevices.devices;
		QDeviceTypes dt = QDeviceTypes.deviceTypes;

		// Selects the device whose parentPortId is the given port, using the same column order as
		// getDeviceById so getDevice can decode the row.
		final Object[] row = session.query(d, dt)
				.where(
					d.parentPortId.eq(portId),
					dt.id.eq(d.typeId)
				).uniqueResult(
					d.id, d.serverPort, d.path, dt.name, d.firmwareVersion, d.parentPortId, d.deviceName,
					d.lastRead
				);

		return getDevice(row);
	}

	/**
	 * Updates mutable fields from its existing data
	 * @param device non-null, has its ID and <code>getType()</code> is either DISPATCHER,
	 *                        HUB or RECEIVER
	 * @throws NullPointerException If device is null
	 * @throws IllegalArgumentException If device's ID is null
	 * @throws EntityNotFoundException If <code>device.getId()</code> was not found
	 */
	public void updateDevice(Device device) {
		log.debug("device: {}", device);
		checkNotNull(device, "device may not be null");
		checkArgument(device.getId() != null, "device.getId() may not be null");

		final QDevices d = QDevices.devices;
		// Only the mutable columns are rewritten; parentPortId, the type and firmwareVersion stay
		// as they were inserted.
		final long rows = session.update(d)
				.set(d.serverPort, device.getServerPort().getName())
				.set(d.path, Buffers.toArray(device.getPath()))
				.set(d.deviceName, device.getDeviceName())
				.set(d.lastRead, new Timestamp(device.getLastRead().toDateTime(DateTimeZone.UTC).getMillis()))
				.where(
					d.id.eq(device.getId())
				).execute();
		assert rows == 0 || rows == 1 : rows;
		// Zero rows means no device has that ID, and the exception is thrown before any
		// type-specific row is touched.
		if (rows == 0) {
			throw new EntityNotFoundException("Device not found: #" + device.getId());
		}

		// A DISPLAY falls outside the documented contract and reaches the default branch, after
		// its base row has already been written.
		switch (device.getType()) {
			case DISPATCHER:
				dispatchers.update((Dispatcher) device);
				break;
			case HUB:
				hubs.update((Hub) device);
				break;
			case RECEIVER:
				receivers.update((Receiver) device);
				break;
			default:
				throw new AssertionError("Unsupported device type: " + device.getType());
		}
	}

	/**
	 * Removes the device and relevant child devices and ports
	 * @throws EntityNotFoundException If did not exist
	 */
	public void removeDevice(long id) {
		// Each child port is removed first, and removePort removes the device on that port, so the
		// entire subtree below this device is gone before the device itself.
		for (Port childPort : getChildrenPorts(id)) {
			removePort(childPort.getId());
		}

		QDevices d = QDevices.devices;
		final QDeviceTypes types = QDeviceTypes.deviceTypes;
		final String type = session
				.query(d, types)
				.where(
					d.id.eq(id),
					types.id.eq(d.typeId)
				).uniqueResult(types.name);
		// A null name means no device row joined to a type row for this ID.
		if (type == null) {
			throw new EntityNotFoundException("Device #" + id + " not found");
		}

		final DeviceType deviceType = DeviceType.valueOf(
				type.toUpperCase()
		);
		// The type-specific row is deleted before the base row.
		switch (deviceType) {
			case DISPATCHER:
				dispatchers.remove(id);
				break;
			case HUB:
				hubs.remove(id);
				break;
			case RECEIVER:
				receivers.remove(id);
				break;
			case DISPLAY:
				displays.remove(id);
				break;
			default:
				throw new AssertionError("Unexpected device type: " + deviceType);
		}

		long rows = session.delete(d)
				.where(
					d.id.eq(id)
				).execute();
		// Zero rows is accepted silently, for example when the row disappeared between the lookup
		// above and this delete.
		if (rows == 0) {
			return;
		}
		if (rows != 1) {
			throw new QueryException("Unexpected number of rows: " + rows);
		}
	}


	/**
	 * Returns the IDs of the ports that are not attached to a parent device
	 * @return non-null
	 */
	public List<Long> getRootPorts() {
		QPorts p = QPorts.ports;
		QDeviceChildren dc = QDeviceChildren.deviceChildren;

		// A root port is one that no device-children row names as a child.
		final List<Long> result = session.query(p)
				.where(
					session.subQuery(dc).where(
							dc.childPortId.eq(p.id)
					).notExists()
				).list(p.id);

		return result;
	}

	public Port getPortById(long id) {
		QPorts p = QPorts.ports;
		QDeviceChildren dc = QDeviceChildren.deviceChildren;
		QDevices d = QDevices.devices;
		QDeviceTypes dt = QDeviceTypes.deviceTypes;

		// Left joins keep a port that has no parent, returning it with a null parent device ID and
		// a null type name; the result is null when no port has the ID.
		final Object[] row = session.query(p)
				.leftJoin(dc).on(p.id.eq(dc.childPortId))
				.leftJoin(d).on(d.id.eq(dc.deviceId))
				.leftJoin(dt).on(dt.id.eq(d.typeId))
				.where(p.id.eq(id))
					.uniqueResult(
						p.id, dc.deviceId, dt.name, p.name, p.number
					);

		return getPort(row);
	}

	/**
	 * Decodes columns in the order ID, parent device ID, parent type name, name, number. For a
	 * root port the parent ID and type are both null.
	 */
	private Port getPort(Object[] row) {
		if (row == null) {
			return null;
		}

		final Iterator<Object> column = Arrays.asList(row).iterator();

		final Long id = (Long) column.next();
		final Long parentDeviceId = (Long) column.next();
		final String parentTypeName = (String) column.next();
		final DeviceType parentDeviceType;
		if (parentTypeName == null) {
			parentDeviceType = null;
		} else {
			parentDeviceType = DeviceType.valueOf(parentTypeName.toUpperCase());
		}
		final String name = (String) column.next();
		// The number is stored as a signed byte and read back unsigned, so a stored -1 becomes
		// 255.
		final int number = UnsignedBytes.toInt(
				(Byte) column.next()
		);

		final Port result = new Port(parentDeviceId, parentDeviceType, name, number);
		result.setId(id);
		return result;
	}
	/**
	 * @return non-null
	 */
	public List<Port> getChildrenPorts(long deviceId) {
		QPorts p = QPorts.ports;
		QDeviceChildren dc = QDeviceChildren.deviceChildren;
		QDevices d = QDevices.devices;
		QDeviceTypes dt = QDeviceTypes.deviceTypes;

		final List<Port> result = new ArrayList<Port>();
		// Inner joins over all four tables, so a port is returned only if its parent device and
		// that device's type row both exist; childPortId equals p.id under the where clause and
		// fills getPort's ID column.
		for (Object[] row : session.query(p, dc, d, dt)
				.where(
					dc.deviceId.eq(deviceId),
					p.id.eq(dc.childPortId),
					d.id.eq(dc.deviceId),
					d.typeId.eq(dt.id)
				).list(
					dc.childPortId, dc.deviceId, dt.name, p.name, p.number
				)) {
			result.add(
					getPort(row)
			);
		}

		return result;
	}

	/**
	 * @param port must have ID as null
	 * @throws NullPointerException If port is null
	 * @throws IllegalArgumentException If not new port (i.e. port.getId() should be null)
	 */
	public void insertPort(Port port) throws QueryException {
		checkNotNull(port, "port may not be null");
		checkArgument(port.getId() == null, "port.getId() must be null");

		QPorts p = QPorts.ports;
		// UnsignedBytes.checkedCast throws IllegalArgumentException for an index outside 0 to 255,
		// for example 256, before anything is inserted.
		final Long id = session.insert(p)
				.set(p.name, port.getName())

				.set(
					p.number,
					UnsignedBytes.checkedCast(port.getIndex())
				).executeWithKey(p.id);
		assert id != null;

		// A port without a parent gets no link row, and that absence is what getRootPorts tests
		// for.
		if (port.getParentDeviceId() != null) {
			QDeviceChildren dc = QDeviceChildren.deviceChildren;
			final long rows = session.insert(dc)
					.set(dc.childPortId, id)
					.set(dc.deviceId, port.getParentDeviceId())
					.execute();
			// The port row has already been written when this check runs.
			if (rows != 1) {
				throw new QueryException("Unexpected number of rows: " + rows);
			}
		}

		// The ID is set only after the port row and any link row are written.
		port.setId(id);
	}

	/**
	 * Removes ports and connected devices
	 */
	public void removeAllPorts() {
		// Starting from the root ports is enough, because each removal cascades down through the
		// attached devices and their ports.
		for (Long id : getRootPorts()) {
			removePort(id);
		}
	}

	private void removePort(long portId) {
		QPorts p = QPorts.ports;

		// The attached device and its subtree go first, then the link row, then the port itself.
		final Device childDevice = getChildDevice(portId);
		if (childDevice != null) {
			removeDevice(childDevice.getId());
		}
		QDeviceChildren dc = QDeviceChildren.deviceChildren;

		long rows = session.delete(dc).where(dc.childPortId.eq(portId)).execute();
		// Zero deleted link rows is normal and means a root port.
		if (rows != 0 && rows != 1) {
			throw new QueryException("Unexpected number of rows: " + rows);
		}

		rows = session.delete(p).where(p.id.eq(portId)).execute();
		// Zero rows is accepted, so removing an unknown port ID does nothing.
		if (rows == 0) {
			return;
		}
		if (rows != 1) {
			throw new QueryException("Unexpected number of rows: " + rows);
		}
	}
}
