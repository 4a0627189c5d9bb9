package com.telravia.vitex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;
import com.telravia.vitex.client.Device;
import com.telravia.vitex.client.Devices;
import com.telravia.vitex.client.Dispatcher;
import com.telravia.vitex.client.EntityNotFoundException;
import com.telravia.vitex.client.EntityTimeoutException;
import com.telravia.vitex.client.ForbiddenOperationException;
import com.telravia.vitex.client.Hub;
import com.telravia.vitex.client.Operation;
import com.telravia.vitex.client.Operations;
import com.telravia.vitex.client.Port;
import com.telravia.vitex.client.Receiver;
import com.telravia.vitex.client.desktop.GuiceModule;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.server.launcher.ApplicationHome;
import com.telravia.vitex.standin.DeviceStandIn;
import com.sun.jersey.api.client.ClientResponse.Status;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data server's jobs, over HTTP through the desktop client's services, against the webapp in
 * Jetty and the device stand-in on serial port COM1.
 */
public class DataServerTest {
	/**
	 * Holds the application home and the firmware image files.
	 */
	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	private static DeviceStandIn standIn;
	private static Server server;
	private static URI base;
	private static Devices devices;
	private static Operations operations;
	private static Operation refresh;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new DeviceStandIn(0, DeviceStandIn.defaultNetwork()).start();
		server = startWebapp(folder.getRoot().toPath(), standIn);
		// Server(0) binds a free port, and the port actually used is read from the first connector
		// once started.
		base = URI.create("http://localhost:" + server.getConnectors()[0].getLocalPort() + "/");
		// The client as its GuiceModule joins it, pointed at this server.
		final Injector client = Guice.createInjector(Modules.override(new GuiceModule()).with(new AbstractModule() {
			@Override
			protected void configure() {
				bind(URI.class).annotatedWith(Names.named("dataServer")).toInstance(base);
			}
		}));
		devices = client.getInstance(Devices.class);
		operations = client.getInstance(Operations.class);
		// reloadRootPorts returns an Operation, and waitFor blocks until it ends. This means every
		// test starts with the network stored, and refresh is kept so that its status can be
		// checked.
		refresh = devices.reloadRootPorts();
		operations.waitFor(refresh);
	}

	/**
	 * Starts the webapp in Jetty on a free port, with its application home in {@code home} and
	 * serial port COM1 on {@code standIn}.
	 */
	public static Server startWebapp(Path home, DeviceStandIn standIn) throws Exception {
		ApplicationHome.home = home;
		System.setProperty("jperipheral.ports", "COM1=localhost:" + standIn.getPort());
		final Server result = new Server(0);
		final WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Classes are taken from the test classpath before the webapp's own.
		webapp.setParentLoaderPriority(true);
		// A failed webapp startup makes start throw instead of leaving a server that answers as
		// unavailable.
		webapp.setThrowUnavailableOnStartupException(true);
		result.setHandler(webapp);
		result.start();
		return result;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		standIn.close();
	}

	/**
	 * Walks the stored tree from the root ports.
	 * @return the last device of each type
	 */
	private static Map<DeviceType, Device> tree() throws Exception {
		// The EnumMap keeps one device per type, so a later device of the same type replaces an
		// earlier one.
		final Map<DeviceType, Device> result = new EnumMap<>(DeviceType.class);
		final Deque<URI> ports = new ArrayDeque<>(devices.getRootPorts());
		// pop takes from the head and addAll appends at the tail, so the walk is breadth-first,
		// and ports without a child device are skipped.
		while (!ports.isEmpty()) {
			final URI uri = ports.pop();
			final Port port = devices.getPortByUri(uri);
			if (port.getChildDevice() != null) {
				final Device device = devices.getByUri(port.getChildDevice());
				// Each device must point back at the port it was reached through.
				assertEquals(uri, device.getParentPort());
				result.put(device.getType(), device);
				ports.addAll(device.childrenPorts().values());
			}
		}
		return result;
	}

	private static Status status(Operation operation) {
		return operation.getResponse().getClientResponseStatus();
	}

	@Test
	public void refreshStoresTheWholeNetwork() throws Exception {
		assertEquals(Status.OK, status(refresh));
		assertEquals(1, devices.getRootPorts().size());
		final Port root = devices.getPortByUri(devices.getRootPorts().get(0));
		assertEquals("COM1", root.getName());
		assertNull(root.getParentDevice());
		final Map<DeviceType, Device> tree = tree();
		assertEquals(DeviceType.values().length, tree.size());
		final Device hub = tree.get(DeviceType.HUB);
		// childrenPorts is keyed by port index, and index 1 is named "Port 1".
		final Port first = devices.getPortByUri(hub.childrenPorts().get(1));
		assertEquals("Port 1", first.getName());
		assertEquals(hub.getUri(), first.getParentDevice());
	}

	@Test
	public void reloadEndsWithTheDevicesLocation() throws Exception {
		final Device receiver = tree().get(DeviceType.RECEIVER);
		// With either flag value, the reload must yield a device equal to the one already stored.
		assertEquals(receiver, devices.waitForReloadByUri(receiver, true).get());
		assertEquals(receiver, devices.waitForReloadByUri(receiver, false).get());
	}

	@Test
	public void changesReachTheDeviceAndTheDatabase() throws Exception {
		final Map<DeviceType, Device> tree = tree();
		final Dispatcher dispatcher = (Dispatcher) tree.get(DeviceType.DISPATCHER);
		dispatcher.setName("Renamed dispatcher");
		final Hub hub = (Hub) tree.get(DeviceType.HUB);
		hub.setName("Renamed hub");
		hub.setRedSkew(11);
		hub.setGreenSkew(12);
		hub.setBlueSkew(13);
		hub.setBrightness(14);
		hub.setSharpness(15);
		final Receiver receiver = (Receiver) tree.get(DeviceType.RECEIVER);
		receiver.setName("Renamed receiver");
		receiver.setRedSkew(21);
		receiver.setGreenSkew(22);
		receiver.setBlueSkew(23);
		receiver.setBrightness(24);
		receiver.setSharpness(25);
		receiver.setAudioEnabled(!receiver.isAudioEnabled());
		receiver.setVideoEnabled(!receiver.isVideoEnabled());
		for (Device device : new Device[] {dispatcher, hub, receiver}) {
			devices.save(device);
			// Stored, then read again from the device.
			assertEquals(device, devices.getByUri(device.getUri()));
			assertEquals(device, devices.waitForReloadByUri(device, false).get());
		}
	}

	@Test
	public void edidImportResetAndRefusal() throws Exception {
		final Map<DeviceType, Device> tree = tree();
		final Dispatcher dispatcher = (Dispatcher) tree.get(DeviceType.DISPATCHER);
		final URI displayEdid = ((com.telravia.vitex.client.Display) tree.get(DeviceType.DISPLAY)).getEdid();
		// First the display's EDID is imported, then the factory EDID resets it, and each must
		// read back as set.
		for (URI edid : new URI[] {displayEdid, dispatcher.getFactoryEdid()}) {
			dispatcher.setEdid(edid);
			devices.save(dispatcher);
			assertEquals(edid, ((Dispatcher) devices.getByUri(dispatcher.getUri())).getEdid());
		}
		// No EDID exists with the largest long as its id, so the save is refused with
		// ForbiddenOperationException.
		dispatcher.setEdid(base.resolve("edid/" + Long.MAX_VALUE));
		try {
			devices.save(dispatcher);
			fail();
		} catch (ForbiddenOperationException expected) {
		}
	}

	@Test
	public void firmwareVersionAndUpdate() throws Exception {
		final Hub hub = (Hub) tree().get(DeviceType.HUB);
		// The firmware version has the form of three dotted numbers, such as 1.2.3.
		assertTrue(devices.getFirmwareVersion(hub.getFirmware()).matches("\\d+\\.\\d+\\.\\d+"));
		final Path image = folder.newFile().toPath();
		// An image of 1000 zero bytes is accepted with OK.
		Files.write(image, new byte[1000]);
		Operation update = devices.setFirmware(hub.getFirmware(), image);
		operations.waitFor(update);
		assertEquals(Status.OK, status(update));
		// The stand-in rejects an empty image.
		update = devices.setFirmware(hub.getFirmware(), folder.newFile().toPath());
		operations.waitFor(update);
		assertEquals(Status.BAD_REQUEST, status(update));
	}

	@Test
	public void silentDeviceGives404AndUnknownIdGives410() throws Exception {
		final Device hub = tree().get(DeviceType.HUB);
		// COM1 leads to a socket that never answers.
		try (ServerSocket silent = new ServerSocket(0)) {
			// The server resolves COM1 when the reload runs, so a port that never answers makes
			// the future fail with EntityTimeoutException as its cause.
			System.setProperty("jperipheral.ports", "COM1=localhost:" + silent.getLocalPort());
			devices.waitForReloadByUri(hub, false).get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof EntityTimeoutException);
		} finally {
			System.setProperty("jperipheral.ports", "COM1=localhost:" + standIn.getPort());
		}
		try {
			// An id that matches no device ends in EntityNotFoundException.
			devices.getByUri(base.resolve("device/" + Long.MAX_VALUE));
			fail();
		} catch (EntityNotFoundException expected) {
		}
	}
}
