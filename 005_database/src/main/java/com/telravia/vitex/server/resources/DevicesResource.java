/*
 * Serves one stored device under device/{id}. GET builds its JSON from the Devices rows, with
 * links to its firmware, its parent port, its child ports and its EDIDs. POST reloads the device
 * as a tracked operation. It either ends at once with the stored data or reads the device over
 * serial through OperationTracker's submit and then chain and stores the result. Each PUT blocks
 * the request thread in await, which runs a serial call on the SerialPortExecutor and waits on a
 * future. change sends both the old and the new serial form to setDevice, then converts the new
 * form back to a stored row. Exceptions become text answers through OperationTracker's statusOf
 * and messageOf.
 */
package com.telravia.vitex.server.resources;

import static com.telravia.vitex.server.resources.Conversions.uri;

import com.google.inject.Inject;
import com.telravia.vitex.CompletionHandlerToFuture;
import com.telravia.vitex.database.Device;
import com.telravia.vitex.database.Devices;
import com.telravia.vitex.database.Dispatcher;
import com.telravia.vitex.database.EntityNotFoundException;
import com.telravia.vitex.database.Hub;
import com.telravia.vitex.database.Operation;
import com.telravia.vitex.database.Port;
import com.telravia.vitex.database.Receiver;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.DispatcherEntity;
import com.telravia.vitex.rest.DisplayEntity;
import com.telravia.vitex.rest.HubEntity;
import com.telravia.vitex.rest.ReceiverEntity;
import com.telravia.vitex.serial.SerialDevice;
import com.telravia.vitex.serial.SerialDevices;
import com.telravia.vitex.serial.SerialDispatcher;
import com.telravia.vitex.serial.SerialDisplays;
import com.telravia.vitex.serial.SerialHub;
import com.telravia.vitex.serial.SerialPortExecutor;
import com.telravia.vitex.serial.SerialReceiver;
import com.telravia.vitex.server.OperationTracker;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;

/**
 * Reads, reloads and changes one device of the stored tree.
 */
@Path("device/{id}")
public class DevicesResource {
	/**
	 * Matches a base-relative link to a display's EDID and captures that display's device id;
	 * "edid/17" yields 17. matches() needs the whole string, so "edid/17/x" is rejected.
	 */
	private static final Pattern DISPLAY_EDID = Pattern.compile("edid/(\\d+)");
	/**
	 * GET uses it both as a dispatcher's own EDID link when no copied EDID is stored and as its
	 * factory link; PUT compares the relativized request link with it.
	 */
	private static final String FACTORY_EDID = "edid/factory";

	private final Devices devices;
	private final SerialDevices serialDevices;
	/**
	 * Used only by the dispatcher PUT, to read a display's EDID.
	 */
	private final SerialDisplays serialDisplays;
	/**
	 * Runs the serial calls that await waits for.
	 */
	private final SerialPortExecutor executor;
	private final OperationTracker tracker;

	@Inject
	DevicesResource(Devices devices, SerialDevices serialDevices, SerialDisplays serialDisplays,
			SerialPortExecutor executor, OperationTracker tracker) {
		this.devices = devices;
		this.serialDevices = serialDevices;
		this.serialDisplays = serialDisplays;
		this.executor = executor;
		this.tracker = tracker;
	}

	/**
	 * Every handler starts here, so an unknown id becomes 410 Gone with a text body before any
	 * serial work or operation starts; the exception carries the built Response, which JAX-RS
	 * sends as it is.
	 */
	private Device getDevice(long id) {
		final Device result = devices.getDeviceSubclassById(id);
		if (result == null) {
			throw new WebApplicationException(Conversions.text(Status.GONE, "Device #" + id + " not found"));
		}
		return result;
	}

	@GET
	@Produces({DispatcherEntity.JSON_V1, HubEntity.JSON_V1, ReceiverEntity.JSON_V1, DisplayEntity.JSON_V1})
	public Response get(@PathParam("id") long id, @Context UriInfo uriInfo) {
		final Device device = getDevice(id);
		final URI firmware = uri(uriInfo, "firmware/" + id);
		final URI parentPort = uri(uriInfo, "port/" + device.getParentPortId());
		// Keyed by each child port's index; the link points at that port's row id.
		final Map<Integer, URI> childrenPorts = new HashMap<>();
		for (Port port : devices.getChildrenPorts(id)) {
			childrenPorts.put(port.getIndex(), uri(uriInfo, "port/" + port.getId()));
		}
		switch (device.getType()) {
			case DISPATCHER:
				final Dispatcher dispatcher = (Dispatcher) device;
				// A null stored EDID id means the factory EDID; otherwise it is the id of the
				// display whose EDID was copied, so a stored 17 gives "edid/17".
				final URI edid = uri(uriInfo, dispatcher.getEdid() == null ? FACTORY_EDID : "edid/" + dispatcher.getEdid());
				return Response.ok(new DispatcherEntity.GetDispatcher(firmware, dispatcher.getDeviceName(), edid,
						uri(uriInfo, FACTORY_EDID), parentPort, childrenPorts), DispatcherEntity.JSON_V1_TYPE).build();
			case HUB:
				final Hub hub = (Hub) device;
				return Response.ok(new HubEntity.GetHub(firmware, hub.getDeviceName(), hub.getRedSkew(),
						hub.getGreenSkew(), hub.getBlueSkew(), hub.getBrightness(), hub.getSharpness(), parentPort,
						childrenPorts), HubEntity.JSON_V1_TYPE).build();
			case RECEIVER:
				final Receiver receiver = (Receiver) device;
				return Response.ok(new ReceiverEntity.GetReceiver(firmware, receiver.getDeviceName(),
						receiver.getRedSkew(), receiver.getGreenSkew(), receiver.getBlueSkew(),
						receiver.getBrightness(), receiver.getSharpness(), receiver.isAudioEnabled(),
						receiver.isVideoEnabled(), parentPort, childrenPorts), ReceiverEntity.JSON_V1_TYPE).build();
			case DISPLAY:
				// A display's EDID link uses its own device id, the same form a dispatcher's link
				// takes after copying from it.
				return Response.ok(new DisplayEntity.GetDisplay(uri(uriInfo, "edid/" + id), parentPort),
						DisplayEntity.JSON_V1_TYPE).build();
			default:
				throw new AssertionError("Unexpected device type: " + device.getType());
		}
	}

	/**
	 * Reloads the device: over serial when asked for no-cache or when it was never read, else from
	 * the database at once.
	 */
	@POST
	public Response reload(@PathParam("id") long id, @Context HttpHeaders headers, @Context UriInfo uriInfo) {
		final Device device = getDevice(id);
		// The operation starts before the cache check, so both branches answer 201 pointing at
		// operation/{id}, where the client polls for the outcome.
		final Operation operation = tracker.start(uriInfo.getRequestUri());
		final URI location = uri(uriInfo, "device/" + id);
		final List<String> cacheControl = headers.getRequestHeader(HttpHeaders.CACHE_CONTROL);
		// The header may be absent, which gives a null list. A last read at epoch millisecond 0
		// marks a device never read from hardware. Only when neither no-cache nor that marker
		// applies is the operation ended at once with 200 and the device's Location.
		if ((cacheControl == null || !cacheControl.contains("no-cache")) && device.getLastRead().getMillis() != 0) {
			tracker.end(operation, Status.OK, null, location);
		} else {
			// The serial read is queued through tracker.submit; tracker.then wraps the following
			// step so its result continues the same operation.
			tracker.submit(operation, new OperationTracker.Step<Void>() {
				@Override
				public void run(Void ignored) {
					serialDevices.getDevice(device.getServerPort(), device.getPath(), operation,
							tracker.then(new OperationTracker.Step<SerialDevice>() {
								@Override
								public void run(SerialDevice read) {
									// The stored device is passed as old, so its ID, firmware
									// packet ids and dispatcher EDID link survive; the read time
									// becomes now.
									devices.updateDevice(Conversions.toDatabase(read, device.getParentPortId(), device, DateTime.now()));
									tracker.end(operation, Status.OK, null, location);
								}
							}));
				}
			});
		}
		return Conversions.created(uriInfo, operation);
	}

	@PUT
	@Consumes(DispatcherEntity.JSON_V1)
	public Response put(@PathParam("id") long id, DispatcherEntity.PutDispatcher entity, @Context UriInfo uriInfo) {
		// edidId starts as the stored link and edid as null. Unless the request names a different
		// EDID, edid stays null and edidId stays unchanged.
		final Dispatcher old = (Dispatcher) getDevice(id);
		Long edidId = old.getEdid();
		ByteBuffer edid = null;
		try {
			if (entity.getEdid() != null) {
				final String edidPath = uriInfo.getBaseUri().relativize(entity.getEdid()).toString();
				final Matcher display = DISPLAY_EDID.matcher(edidPath);
				// Choosing the factory EDID sends something only when a copied EDID is stored; a
				// device already on its factory EDID is left alone.
				if (edidPath.equals(FACTORY_EDID)) {
					if (edidId != null) {
						// The factory EDID is sent as an empty one.
						edid = ByteBuffer.allocate(0);
						edidId = null;
					}
				} else if (display.matches()) {
					final Device source = devices.getDeviceById(Long.parseLong(display.group(1)));
					// Answers 403 when the id names no device or a device other than a display.
					if (source == null || source.getType() != DeviceType.DISPLAY) {
						return Conversions.text(Status.FORBIDDEN, "No display has the EDID " + entity.getEdid());
					}
					// The same display as the stored link needs no new read. A null edidId never
					// equals the source id, so the EDID is read.
					if (!source.getId().equals(edidId)) {
						// Blocks until the display's EDID bytes arrive over serial; change later
						// sends them to the dispatcher.
						edid = await(new Call<ByteBuffer>() {
							@Override
							public void start(CompletionHandler<ByteBuffer, Object> handler) {
								// No Operation is passed, since this PUT answers directly rather
								// than through a tracked operation.
								serialDisplays.getEdid(source.getServerPort(), source.getPath(), null, handler);
							}
						});
						edidId = source.getId();
					}
				} else {
					return Conversions.text(Status.FORBIDDEN, "Not an EDID: " + entity.getEdid());
				}
			}
			// Port, path and firmware version come from the stored dispatcher; only the name and
			// the possibly new EDID come from the request.
			final Dispatcher changed = (Dispatcher) change(old, new SerialDispatcher(old.getServerPort(),
					old.getPath(), old.getFirmwareVersion(), 0, entity.getName(), edid));
			// change copies the old EDID link, so it is overwritten here with the new one, which
			// is null after a factory reset.
			changed.setEdid(edidId);
			devices.updateDevice(changed);
			return Response.noContent().build();
		} catch (ExecutionException | InterruptedException | EntityNotFoundException e) {
			return failure(e);
		}
	}

	@PUT
	@Consumes(HubEntity.JSON_V1)
	public Response put(@PathParam("id") long id, HubEntity.PutHub entity) {
		final Device old = getDevice(id);
		try {
			// JAX-RS picks among the PUT overloads by Content-Type; every video field comes from
			// the request, replacing the stored values.
			devices.updateDevice(change(old, new SerialHub(old.getServerPort(), old.getPath(),
					old.getFirmwareVersion(), 0, entity.getName(), entity.getRedSkew(), entity.getGreenSkew(),
					entity.getBlueSkew(), entity.getBrightness(), entity.getSharpness())));
			return Response.noContent().build();
		} catch (ExecutionException | InterruptedException | EntityNotFoundException e) {
			return failure(e);
		}
	}

	@PUT
	@Consumes(ReceiverEntity.JSON_V1)
	public Response put(@PathParam("id") long id, ReceiverEntity.PutReceiver entity) {
		final Device old = getDevice(id);
		try {
			devices.updateDevice(change(old, new SerialReceiver(old.getServerPort(), old.getPath(),
					old.getFirmwareVersion(), 0, entity.getName(), entity.getRedSkew(), entity.getGreenSkew(),
					entity.getBlueSkew(), entity.getBrightness(), entity.getSharpness(), entity.isAudioEnabled(),
					entity.isVideoEnabled())));
			return Response.noContent().build();
		} catch (ExecutionException | InterruptedException | EntityNotFoundException e) {
			return failure(e);
		}
	}

	/**
	 * Sends what differs between the stored device and newValue to the device and waits for it.
	 * @return the device to store
	 */
	private Device change(final Device old, final SerialDevice newValue) throws ExecutionException, InterruptedException {
		// setDevice gets the stored serial form and the new one, and the call blocks until the
		// device confirms; the completion value is ignored.
		await(new Call<Object>() {
			@Override
			public void start(CompletionHandler<Object, Object> handler) {
				serialDevices.setDevice(old.getServerPort(), old.getPath(), Conversions.toSerial(old), newValue, null, handler);
			}
		});
		// The device was not read again, so the old last-read time is kept; the ID and firmware
		// ids come from old.
		return Conversions.toDatabase(newValue, old.getParentPortId(), old, old.getLastRead());
	}

	private static Response failure(Exception e) {
		final Status status = OperationTracker.statusOf(e);
		return Conversions.text(status, OperationTracker.messageOf(status, e));
	}

	/**
	 * Serial work that completes a handler.
	 */
	private interface Call<V> {
		/**
		 * await's get has no timeout, so start must complete or fail the handler, or the request
		 * thread waits forever.
		 */
		void start(CompletionHandler<V, Object> handler);
	}

	/**
	 * Runs the call on a serial port thread and waits for its result.
	 */
	private <V> V await(final Call<V> call) throws ExecutionException, InterruptedException {
		final CompletionHandlerToFuture<V, Object> handler = new CompletionHandlerToFuture<>();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// An exception thrown synchronously by start would otherwise end on the executor
				// thread and leave get waiting. It fails the handler instead and reaches the
				// caller as an ExecutionException.
				try {
					call.start(handler);
				} catch (RuntimeException | Error e) {
					handler.failed(e, null);
				}
			}
		});
		return handler.getFuture().get();
	}
}
