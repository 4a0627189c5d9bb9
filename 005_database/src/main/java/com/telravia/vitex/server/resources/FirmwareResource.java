/*
 * Reports a device's firmware version and uploads a new image as a tracked operation. POST on data
 * starts the update with the image length. Update then handles each serial answer in turn: it
 * sends the next chunk of at most CHUNK bytes with the previous answer's packet id, ends the
 * update once the image is used up, and then reads the device again. The final step stores the
 * reread device with the packet ids of the last append and of the end, and closes the operation
 * with the device's Location.
 */
package com.telravia.vitex.server.resources;

import static com.telravia.vitex.server.resources.Conversions.uri;

import com.google.inject.Inject;
import com.telravia.vitex.database.Device;
import com.telravia.vitex.database.Devices;
import com.telravia.vitex.database.Operation;
import com.telravia.vitex.database.Programmable;
import com.telravia.vitex.rest.FirmwareEntity;
import com.telravia.vitex.serial.FirmwareUpdateResult;
import com.telravia.vitex.serial.ResponsePacket;
import com.telravia.vitex.serial.SerialDevice;
import com.telravia.vitex.serial.SerialDevices;
import com.telravia.vitex.server.OperationTracker;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;

/**
 * The firmware version of a device, and the upload of a new firmware.
 */
@Path("firmware/{id}")
public class FirmwareResource {
	/**
	 * The most an append request carries.
	 */
	private static final int CHUNK = 254;

	private final Devices devices;
	private final SerialDevices serialDevices;
	private final OperationTracker tracker;

	@Inject
	FirmwareResource(Devices devices, SerialDevices serialDevices, OperationTracker tracker) {
		this.devices = devices;
		this.serialDevices = serialDevices;
		this.tracker = tracker;
	}

	@GET
	@Produces(FirmwareEntity.JSON_V1)
	public FirmwareEntity.GetFirmware get(@PathParam("id") long id, @Context UriInfo uriInfo) {
		final Device device = devices.getDeviceById(id);
		if (device == null) {
			// A missing device gives 410 with no body, unlike DevicesResource's text answer.
			throw new WebApplicationException(Status.GONE);
		}
		return new FirmwareEntity.GetFirmware(device.getFirmwareVersion(), uri(uriInfo, "firmware/" + id + "/data"));
	}

	/**
	 * Sends the firmware to the device, then reads the device again and stores it with the ids of
	 * the last packets.
	 */
	@POST
	@Path("data")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public Response update(@PathParam("id") long id, byte[] firmware, @Context UriInfo uriInfo) {
		// The stored subclass is needed because reread converts with this row as old, which keeps
		// its ID and EDID link.
		final Device device = devices.getDeviceSubclassById(id);
		if (device == null) {
			throw new WebApplicationException(Status.GONE);
		}
		final Operation operation = tracker.start(uriInfo.getRequestUri());
		// The buffer wraps the uploaded array, starting at position 0 with its limit at the image
		// length.
		final Update update = new Update(device, ByteBuffer.wrap(firmware), operation, uri(uriInfo, "device/" + id));
		tracker.submit(operation, new OperationTracker.Step<Void>() {
			@Override
			public void run(Void ignored) {
				// The start request carries the total length; its answer is the first previous
				// value Update sees.
				serialDevices.startFirmwareUpdate(device.getServerPort(), device.getPath(), firmware.length,
						operation, tracker.then(update));
			}
		});
		return Conversions.created(uriInfo, operation);
	}

	/**
	 * Appends the next chunk after each answer, passing that answer's packet id as lastId; ends the
	 * update when the image is sent.
	 */
	private final class Update implements OperationTracker.Step<ResponsePacket> {
		private final Device device;
		private final ByteBuffer image;
		private final Operation operation;
		private final URI location;
		/**
		 * The answer that preceded the end request, kept so its packet id can be stored once the
		 * end is confirmed.
		 */
		private ResponsePacket lastAppend;

		Update(Device device, ByteBuffer image, Operation operation, URI location) {
			this.device = device;
			this.image = image;
			this.operation = operation;
			this.location = location;
		}

		@Override
		public void run(ResponsePacket previous) {
			// The start's answer, then each append's.
			lastAppend = previous;
			// An empty image goes straight to the end after the start, so lastAppend is then the
			// start's answer.
			if (!image.hasRemaining()) {
				serialDevices.endFirmwareUpdate(device.getServerPort(), device.getPath(), previous.getPacketId(),
						operation, tracker.then(new OperationTracker.Step<ResponsePacket>() {
							@Override
							public void run(ResponsePacket end) {
								reread(new FirmwareUpdateResult(lastAppend.getPacketId(), end.getPacketId()));
							}
						}));
				return;
			}
			// slice begins at the current position; for a 1000-byte image the chunks are 254, 254,
			// 254 and 238 bytes, and the percentages 25, 50, 76 and 100.
			final ByteBuffer chunk = image.slice();
			chunk.limit(Math.min(CHUNK, chunk.remaining()));
			// The position moves past the chunk before it is sent, so the next run slices the
			// bytes after it.
			image.position(image.position() + chunk.remaining());
			// The multiplication comes first so integer division keeps precision; 100 is reached
			// when the last chunk is sent, before the end is answered.
			tracker.setPercentDone(operation, 100 * image.position() / image.limit());
			serialDevices.appendFirmwareUpdate(device.getServerPort(), device.getPath(), chunk,
					previous.getPacketId(), operation, tracker.then(this));
		}

		private void reread(final FirmwareUpdateResult result) {
			serialDevices.getDevice(device.getServerPort(), device.getPath(), operation,
					tracker.then(new OperationTracker.Step<SerialDevice>() {
						@Override
						public void run(SerialDevice read) {
							// The ids copied from the stored row are replaced by the packet ids of
							// this update.
							final Device updated = Conversions.toDatabase(read, device.getParentPortId(), device, DateTime.now());
							((Programmable) updated).setFirmwareAppendId(result.getLastAppendId());
							((Programmable) updated).setFirmwareEndId(result.getLastEndId());
							devices.updateDevice(updated);
							tracker.end(operation, Status.OK, null, location);
						}
					}));
		}
	}
}
