/*
 * Lists the root ports, rebuilds the stored tree by discovering the whole network, and describes
 * one port. The POST runs discovery as a tracked operation. Its callback clears the stored ports,
 * gives each dispatcher a root port named after its serial port, and then recursively stores every
 * device and its numbered output ports. A child is matched by its path: the parent's path plus one
 * byte holding the port index.
 */
package com.telravia.vitex.server.resources;

import static com.telravia.vitex.server.resources.Conversions.uri;

import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.telravia.vitex.database.Device;
import com.telravia.vitex.database.Devices;
import com.telravia.vitex.database.Operation;
import com.telravia.vitex.database.Port;
import com.telravia.vitex.rest.PortEntity;
import com.telravia.vitex.rest.PortsEntity;
import com.telravia.vitex.serial.DeviceId;
import com.telravia.vitex.serial.SerialDevice;
import com.telravia.vitex.serial.SerialNetworks;
import com.telravia.vitex.server.OperationTracker;

import java.nio.ByteBuffer;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;

/**
 * The root ports, the discovery of the whole network and the ports of the stored tree.
 */
@Path("/")
public class PortsResource {
	private final Devices devices;
	private final SerialNetworks networks;
	private final OperationTracker tracker;

	@Inject
	PortsResource(Devices devices, SerialNetworks networks, OperationTracker tracker) {
		this.devices = devices;
		this.networks = networks;
		this.tracker = tracker;
	}

	@GET
	@Path("ports/")
	@Produces(PortsEntity.JSON_V1)
	public PortsEntity.GetPorts getRootPorts(@Context UriInfo uriInfo) {
		final PortsEntity.GetPorts result = new PortsEntity.GetPorts();
		// Each root port's row id becomes a port/{id} link.
		for (Long id : devices.getRootPorts()) {
			result.add(uri(uriInfo, "port/" + id));
		}
		return result;
	}

	/**
	 * Discovers the whole network and replaces the stored tree with it.
	 */
	@POST
	@Path("ports/")
	public Response reloadRootPorts(@Context UriInfo uriInfo) {
		final Operation operation = tracker.start(uriInfo.getRequestUri());
		tracker.submit(operation, new OperationTracker.Step<Void>() {
			@Override
			public void run(Void ignored) {
				networks.getAllDevices(operation, tracker.then(new OperationTracker.Step<Map<DeviceId, SerialDevice>>() {
					@Override
					public void run(Map<DeviceId, SerialDevice> found) {
						// Clearing comes first, and only devices reachable by path from a
						// dispatcher are stored again.
						devices.removeAllPorts();
						for (SerialDevice device : found.values()) {
							// Dispatchers sit at the empty path of their serial port.
							if (device.getId().getPath().hasRemaining()) {
								continue;
							}
							// A root port has no parent device or type and index 0.
							final Port root = new Port(null, null, device.getId().getServerPort().getName(), 0);
							devices.insertPort(root);
							// root.getId() is read after insertPort, which gives the row its id.
							insert(device, root.getId(), found);
						}
						tracker.end(operation, Status.OK, null, null);
					}
				}));
			}
		});
		return Conversions.created(uriInfo, operation);
	}

	/**
	 * Stores the device below its parent port, then its output ports and the devices found on them.
	 */
	private void insert(SerialDevice device, long parentPortId, Map<DeviceId, SerialDevice> found) {
		// A null old gives a new row with no firmware packet ids or EDID link, read now.
		final Device stored = Conversions.toDatabase(device, parentPortId, null, DateTime.now());
		devices.insertDevice(stored);
		final ByteBuffer parentPath = device.getId().getPath();
		// Output ports are numbered from 1, the same number appended to a child's path.
		for (int i = 1; i <= device.getOutputPorts(); i++) {
			final Port port = new Port(stored.getId(), stored.getType(), "Port " + i, i);
			devices.insertPort(port);
			// A parent at path {1} with i=2 yields {1,2}; a dispatcher's empty path with i=1
			// yields {1}. duplicate leaves the parent's buffer position unchanged for the next
			// port.
			final ByteBuffer path = ByteBuffer.allocate(parentPath.remaining() + 1);
			// checkedCast throws when i exceeds 255; flip readies the path for reading.
			path.put(parentPath.duplicate()).put(UnsignedBytes.checkedCast(i)).flip();
			final SerialDevice child = found.get(new DeviceId(device.getId().getServerPort(), path));
			// A port with no device found still gets its row, only without a child.
			if (child != null) {
				insert(child, port.getId(), found);
			}
		}
	}

	@GET
	@Path("port/{id}")
	@Produces(PortEntity.JSON_V1)
	public PortEntity.GetPort getPort(@PathParam("id") long id, @Context UriInfo uriInfo) {
		final Port port = devices.getPortById(id);
		if (port == null) {
			throw new WebApplicationException(Status.GONE);
		}
		final Device child = devices.getChildDevice(id);
		// Root ports have no parent device and empty ports no child, so those links are null.
		return new PortEntity.GetPort(port.getName(), port.getIndex(),
				port.getParentDeviceId() == null ? null : uri(uriInfo, "device/" + port.getParentDeviceId()),
				child == null ? null : uri(uriInfo, "device/" + child.getId()));
	}
}
