package com.telravia.vitex.server.resources;

import com.telravia.vitex.database.Device;
import com.telravia.vitex.database.Dispatcher;
import com.telravia.vitex.database.Display;
import com.telravia.vitex.database.Hub;
import com.telravia.vitex.database.Programmable;
import com.telravia.vitex.database.Receiver;
import com.telravia.vitex.serial.SerialDevice;
import com.telravia.vitex.serial.SerialDispatcher;
import com.telravia.vitex.serial.SerialDisplay;
import com.telravia.vitex.serial.SerialHub;
import com.telravia.vitex.serial.SerialReceiver;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.jperipheral.SerialPort;

/**
 * Converts devices between their stored and their serial form, and builds the answers the
 * resources share.
 */
final class Conversions {
	private Conversions() {
	}

	/**
	 * The stored form of a device as the serial layer sees it.
	 * @param old null for a new device; else the stored device whose ID, firmware IDs and EDID link
	 *            are kept
	 */
	static Device toDatabase(SerialDevice device, long parentPortId, Device old, DateTime lastRead) {
		final SerialPort port = device.getId().getServerPort();
		final ByteBuffer path = device.getId().getPath();
		final String firmwareVersion = device.getFirmwareVersion();
		byte appendId = 0;
		byte endId = 0;
		if (old instanceof Programmable) {
			appendId = ((Programmable) old).getFirmwareAppendId();
			endId = ((Programmable) old).getFirmwareEndId();
		}
		final Device result;
		switch (device.getType()) {
			case DISPATCHER:
				final SerialDispatcher dispatcher = (SerialDispatcher) device;
				final Dispatcher newDispatcher = new Dispatcher(port, firmwareVersion, parentPortId,
						dispatcher.getDeviceName(), appendId, endId, lastRead);
				if (old != null) {
					newDispatcher.setEdid(((Dispatcher) old).getEdid());
				}
				result = newDispatcher;
				break;
			case HUB:
				final SerialHub hub = (SerialHub) device;
				result = new Hub(port, path, parentPortId, firmwareVersion, hub.getDeviceName(),
						hub.getRedSkew(), hub.getGreenSkew(), hub.getBlueSkew(), hub.getBrightness(),
						hub.getSharpness(), appendId, endId, lastRead);
				break;
			case RECEIVER:
				final SerialReceiver receiver = (SerialReceiver) device;
				result = new Receiver(port, path, parentPortId, firmwareVersion, receiver.getDeviceName(),
						receiver.getRedSkew(), receiver.getGreenSkew(), receiver.getBlueSkew(),
						receiver.getBrightness(), receiver.getSharpness(), receiver.isAudioEnabled(),
						receiver.isVideoEnabled(), appendId, endId, lastRead);
				break;
			case DISPLAY:
				result = new Display(port, path, parentPortId, lastRead);
				break;
			default:
				throw new AssertionError("Unexpected device type: " + device.getType());
		}
		if (old != null) {
			result.setId(old.getId());
		}
		return result;
	}

	/**
	 * The serial form of a stored device, as the server last knew it. The dispatcher's EDID is
	 * unknown (null).
	 */
	static SerialDevice toSerial(Device device) {
		final SerialPort port = device.getServerPort();
		final ByteBuffer path = device.getPath();
		final String firmwareVersion = device.getFirmwareVersion();
		switch (device.getType()) {
			case DISPATCHER:
				return new SerialDispatcher(port, path, firmwareVersion, 0, device.getDeviceName(), null);
			case HUB:
				final Hub hub = (Hub) device;
				return new SerialHub(port, path, firmwareVersion, 0, hub.getDeviceName(), hub.getRedSkew(),
						hub.getGreenSkew(), hub.getBlueSkew(), hub.getBrightness(), hub.getSharpness());
			case RECEIVER:
				final Receiver receiver = (Receiver) device;
				return new SerialReceiver(port, path, firmwareVersion, 0, receiver.getDeviceName(),
						receiver.getRedSkew(), receiver.getGreenSkew(), receiver.getBlueSkew(),
						receiver.getBrightness(), receiver.getSharpness(), receiver.isAudioEnabled(),
						receiver.isVideoEnabled());
			case DISPLAY:
				return new SerialDisplay(port, path);
			default:
				throw new AssertionError("Unexpected device type: " + device.getType());
		}
	}

	/**
	 * @return the absolute URI of path, relative to the server's base URI
	 */
	static URI uri(UriInfo uriInfo, String path) {
		return uriInfo.getBaseUriBuilder().path(path).build();
	}

	/**
	 * @return 201 pointing at the operation
	 */
	static Response created(UriInfo uriInfo, com.telravia.vitex.database.Operation operation) {
		return Response.created(uri(uriInfo, "operation/" + operation.getId())).build();
	}

	/**
	 * @return the status with a plain text body
	 */
	static Response text(Status status, String message) {
		return Response.status(status).type("text/plain").entity(message).build();
	}
}
