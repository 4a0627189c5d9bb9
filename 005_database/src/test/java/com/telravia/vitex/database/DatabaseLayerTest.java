/*
 * Tests the database layer against H2. Before each test, storeNetwork builds a fresh in-memory
 * database holding a chain of four devices, then the test reads, updates or removes it through
 * Devices, or stores operations through Operations. Both classes come from a Guice injector that
 * binds only one Session, so they share its connection. Ports are inserted before the device that
 * hangs on them, and each child port copies its device's id and type, so the insert order matters.
 * The last test uses a file database, shut down and reopened, to check that the
 * one-dispatcher-per-server-port rule still holds after a restart.
 */
package com.telravia.vitex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.mysema.query.QueryException;
import com.telravia.vitex.rest.DeviceType;

import java.net.URI;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.jperipheral.SerialPort;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database layer on H2 with its schema and trigger, its classes created by Guice as the data
 * server binds them.
 */
public class DatabaseLayerTest {
	/**
	 * Every device in these tests uses this as its server port, which is the port the
	 * one-dispatcher rule is checked against.
	 */
	private static final SerialPort COM1 = new SerialPort("COM1");
	/**
	 * A fixed UTC time, so that comparisons in milliseconds do not depend on the clock or the
	 * local time zone.
	 */
	private static final DateTime NOW = new DateTime(2020, 5, 6, 7, 8, 9, DateTimeZone.UTC);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Injector injector;
	private Devices devices;
	private Port root, dispatcherPort, hubPort, receiverPort;
	private Dispatcher dispatcher;
	private Hub hub;
	private Receiver receiver;
	private Display display;

	/**
	 * Opens one Session on the URL and binds that instance, so every class this injector creates
	 * works on the same database.
	 */
	private static Injector injector(String jdbcUrl) throws SQLException {
		final Session session = Session.open(jdbcUrl);
		return Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(Session.class).toInstance(session);
			}
		});
	}

	/**
	 * Encodes a route as one byte per port index, for example path(1, 200) gives the bytes 1 and
	 * -56. The flip sets position 0 and limit to the count, and ByteBuffer.equals compares only
	 * the remaining bytes, which lets these buffers match what is read back.
	 */
	private static ByteBuffer path(int... ports) {
		final ByteBuffer result = ByteBuffer.allocate(ports.length);
		for (int port : ports) {
			result.put((byte) port);
		}
		result.flip();
		return result;
	}

	/**
	 * A root port has no parent id or type, while any other port copies both from its device, so
	 * that device must be inserted first to have an id. The id of the returned port is read at
	 * once by the callers, so insertPort must fill it in.
	 */
	private Port insertPort(Device parent, String name, int index) {
		final Port port = parent == null ? new Port(null, null, name, index)
				: new Port(parent.getId(), parent.getType(), name, index);
		devices.insertPort(port);
		return port;
	}

	/**
	 * COM1 - dispatcher - Port 1 - hub - Port 200 - receiver - Port 1 - display
	 */
	@Before
	public void storeNetwork() throws SQLException {
		// An unnamed in-memory H2 URL gives each test its own empty database.
		injector = injector("jdbc:h2:mem:");
		devices = injector.getInstance(Devices.class);
		root = insertPort(null, "COM1", 0);
		dispatcher = new Dispatcher(COM1, "1.0", root.getId(), "Dispatcher", (byte) 1, (byte) 2, NOW);
		devices.insertDevice(dispatcher);
		dispatcherPort = insertPort(dispatcher, "Port 1", 1);
		// The hub's path of one byte is the dispatcher port it hangs on.
		hub = new Hub(COM1, path(1), dispatcherPort.getId(), "1.1", "Hub", 1, 2, 3, 200, 5, (byte) -3,
				(byte) 4, NOW);
		devices.insertDevice(hub);
		hubPort = insertPort(hub, "Port 200", 200);
		// The path grows by one byte per hop: dispatcher port 1, then hub port 200.
		receiver = new Receiver(COM1, path(1, 200), hubPort.getId(), "1.2", "Receiver", 6, 7, 8, 9,
				250, true, false, (byte) 5, (byte) 6, NOW);
		devices.insertDevice(receiver);
		receiverPort = insertPort(receiver, "Port 1", 1);
		display = new Display(COM1, path(1, 200, 1), receiverPort.getId(), NOW);
		devices.insertDevice(display);
	}

	@Test
	public void readsTheStoredNetwork() {
		// getRootPorts returns only the ids of ports without a parent device.
		assertEquals(Collections.singletonList(root.getId()), devices.getRootPorts());
		final Port rootRead = devices.getPortById(root.getId());
		assertNull(rootRead.getParentDeviceId());
		assertEquals("COM1", rootRead.getName());
		final Port hubPortRead = devices.getPortById(hubPort.getId());
		assertEquals(hub.getId(), hubPortRead.getParentDeviceId());
		assertEquals(DeviceType.HUB, hubPortRead.getParentDeviceType());
		assertEquals(200, hubPortRead.getIndex());
		assertEquals(1, devices.getChildrenPorts(dispatcher.getId()).size());
		assertEquals(dispatcherPort.getId(), devices.getChildrenPorts(dispatcher.getId()).get(0).getId());
		// getChildDevice looks up the device whose parent port is the given port.
		assertEquals(hub.getId(), devices.getChildDevice(dispatcherPort.getId()).getId());

		final Device device = devices.getDeviceById(receiver.getId());
		assertEquals(DeviceType.RECEIVER, device.getType());
		assertEquals(path(1, 200), device.getPath());
		assertEquals("Receiver", device.getDeviceName());
		assertEquals(COM1.getName(), device.getServerPort().getName());
		// insertDevice stores the epoch whatever lastRead the device carried
		assertEquals(0, device.getLastRead().getMillis());

		// getDeviceSubclassById returns the concrete subclass with its own fields, so the cast
		// holds.
		final Dispatcher dispatcherRead = (Dispatcher) devices.getDeviceSubclassById(dispatcher.getId());
		assertEquals("1.0", dispatcherRead.getFirmwareVersion());
		assertEquals(2, dispatcherRead.getFirmwareEndId());
		// An EDID that was never set reads back as null.
		assertNull(dispatcherRead.getEdid());
		final Hub hubRead = (Hub) devices.getDeviceSubclassById(hub.getId());
		assertEquals(200, hubRead.getBrightness());
		// Byte fields keep their sign: -3 goes in and comes back as -3.
		assertEquals(-3, hubRead.getFirmwareAppendId());
		assertEquals(path(1), hubRead.getPath());
		final Receiver receiverRead = (Receiver) devices.getDeviceSubclassById(receiver.getId());
		assertEquals(250, receiverRead.getSharpness());
		assertTrue(receiverRead.isAudioEnabled());
		assertFalse(receiverRead.isVideoEnabled());
		final Display displayRead = (Display) devices.getDeviceSubclassById(display.getId());
		assertEquals(receiverPort.getId().longValue(), displayRead.getParentPortId());
		// An unknown id yields null here, while updateDevice and removeDevice throw for one.
		assertNull(devices.getDeviceSubclassById(display.getId() + 1));
	}

	@Test
	public void updatesDevices() {
		final DateTime later = NOW.plusHours(1);
		dispatcher.setDeviceName("Renamed");
		dispatcher.setEdid(display.getId());
		dispatcher.setLastRead(later);
		hub.setRedSkew(255);
		hub.setFirmwareEndId((byte) 9);
		receiver.setAudioEnabled(false);
		receiver.setVideoEnabled(true);
		receiver.setBrightness(128);
		// The type witness lets one list hold three subclasses.
		for (Device device : Arrays.<Device>asList(dispatcher, hub, receiver)) {
			devices.updateDevice(device);
		}

		final Dispatcher dispatcherRead = (Dispatcher) devices.getDeviceSubclassById(dispatcher.getId());
		assertEquals("Renamed", dispatcherRead.getDeviceName());
		assertEquals(display.getId(), dispatcherRead.getEdid());
		// Unlike insertDevice, updateDevice stores the lastRead the device carries.
		assertEquals(later.getMillis(), dispatcherRead.getLastRead().getMillis());
		final Hub hubRead = (Hub) devices.getDeviceSubclassById(hub.getId());
		assertEquals(255, hubRead.getRedSkew());
		assertEquals(9, hubRead.getFirmwareEndId());
		final Receiver receiverRead = (Receiver) devices.getDeviceSubclassById(receiver.getId());
		assertFalse(receiverRead.isAudioEnabled());
		assertTrue(receiverRead.isVideoEnabled());
		assertEquals(128, receiverRead.getBrightness());

		// An id 100 past the hub's matches no row, so the update must throw
		// EntityNotFoundException instead of doing nothing.
		final Hub gone = new Hub(COM1, path(2), dispatcherPort.getId(), null, "Gone", 0, 0, 0, 0, 0,
				(byte) 0, (byte) 0, NOW);
		gone.setId(hub.getId() + 100);
		try {
			devices.updateDevice(gone);
			fail();
		} catch (EntityNotFoundException expected) {
		}
	}

	@Test
	public void removesADeviceWithItsSubtreeAndTheWholeTree() {
		// The dispatcher's EDID points at the display, so removing the display's subtree must
		// clear that reference, as checked below.
		dispatcher.setEdid(display.getId());
		devices.updateDevice(dispatcher);

		// Removing the hub also removes the receiver, the display and their ports, while the
		// dispatcher and its port remain.
		devices.removeDevice(hub.getId());
		assertNull(devices.getDeviceById(hub.getId()));
		assertNull(devices.getDeviceById(receiver.getId()));
		assertNull(devices.getDeviceById(display.getId()));
		assertNull(devices.getPortById(hubPort.getId()));
		assertNull(devices.getPortById(receiverPort.getId()));
		assertNull(devices.getChildDevice(dispatcherPort.getId()));
		assertNull(((Dispatcher) devices.getDeviceSubclassById(dispatcher.getId())).getEdid());
		try {
			devices.removeDevice(hub.getId());
			fail();
		} catch (EntityNotFoundException expected) {
		}

		// removeAllPorts empties the tree down from the roots, the dispatcher included.
		devices.removeAllPorts();
		assertTrue(devices.getRootPorts().isEmpty());
		assertNull(devices.getPortById(dispatcherPort.getId()));
		assertNull(devices.getDeviceById(dispatcher.getId()));
	}

	@Test
	public void storesEndsAndDropsOperations() {
		// The Operations instance shares the session, and so the database, with devices.
		final Operations operations = injector.getInstance(Operations.class);
		final URI source = URI.create("http://localhost:50253/ports/");
		final Operation ended = new Operation(source, NOW);
		ended.setEstimatedDuration(Duration.standardSeconds(4));
		operations.insert(ended);
		// A freshly inserted operation has no end time.
		assertNull(operations.getByUri(source).getEndTime());

		final URI location = URI.create("http://localhost:50253/device/1");
		// end records the end time and the HTTP response, and update writes both.
		ended.end(NOW.plusSeconds(3), new HttpResponse(201, "Created", location));
		operations.update(ended);
		final Operation ongoing = new Operation(URI.create("http://localhost:50253/device/2"), NOW);
		operations.insert(ongoing);

		// Lookup by id and lookup by source URI must return the same stored fields.
		for (Operation read : Arrays.asList(operations.getById(ended.getId()), operations.getByUri(source))) {
			assertEquals(ended.getId(), read.getId());
			assertEquals(Duration.standardSeconds(4), read.getEstimatedDuration());
			assertEquals(NOW.plusSeconds(3).getMillis(), read.getEndTime().getMillis());
			assertEquals(201, read.getResponse().getCode());
			assertEquals("Created", read.getResponse().getMessage());
			assertEquals(location, read.getResponse().getLocation());
		}

		// removeOngoing deletes only operations that have no end; the ended one stays.
		operations.removeOngoing();
		assertNull(operations.getById(ongoing.getId()));
		assertEquals(source, operations.getById(ended.getId()).getSource());
	}

	@Test
	public void refusesASecondDispatcherOnAServerPortAfterTheDatabaseOpensAgain() throws SQLException {
		// A file database in the temporary folder, so its contents outlive the session.
		final String url = "jdbc:h2:" + folder.getRoot().getAbsolutePath() + "/database";
		devices = injector(url).getInstance(Devices.class);
		devices.insertDevice(new Dispatcher(COM1, null, insertPort(null, "COM1", 0).getId(), "First",
				(byte) 0, (byte) 0, NOW));
		// SHUTDOWN over a separate connection closes the database, and the next injector reopens
		// it from the file.
		try (Connection connection = new org.h2.Driver().connect(url, new Properties())) {
			connection.createStatement().execute("SHUTDOWN");
		}

		devices = injector(url).getInstance(Devices.class);
		// The first root port survived the restart.
		assertEquals(1, devices.getRootPorts().size());
		final Dispatcher second = new Dispatcher(COM1, null, insertPort(null, "COM1", 0).getId(), "Second",
				(byte) 0, (byte) 0, NOW);
		// A second dispatcher on COM1 is refused with QueryException, and no id is assigned to it.
		try {
			devices.insertDevice(second);
			fail();
		} catch (QueryException expected) {
			assertNull(second.getId());
		}
		// A dispatcher on another server port is accepted, and updating it unchanged also passes.
		final Dispatcher other = new Dispatcher(new SerialPort("COM2"), null,
				insertPort(null, "COM2", 0).getId(), "Other port", (byte) 0, (byte) 0, NOW);
		devices.insertDevice(other);
		devices.updateDevice(other);
		// Moving a dispatcher onto COM1 by update is refused like an insert would be.
		final Dispatcher moved = new Dispatcher(COM1, null, other.getParentPortId(), "Other port",
				(byte) 0, (byte) 0, NOW);
		moved.setId(other.getId());
		try {
			devices.updateDevice(moved);
			fail("Two dispatchers share a server port");
		} catch (QueryException expected) {
		}
	}
}
