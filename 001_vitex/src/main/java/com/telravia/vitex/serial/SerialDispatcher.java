package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.jperipheral.SerialPort;

/**
 * A Vitex dispatcher device. This class is immutable.
 * 
 */
public class SerialDispatcher extends SerialDevice {

	/**
	 * Non-blank and at most 20 characters, as enforced by the constructor.
	 */
	private final String deviceName;
	/**
	 * May be null; otherwise a private copy that callers only ever see through read-only views.
	 */
	private final ByteBuffer edid;

	/**
	 * @param serverPort
	 *            required to determine which Vitex server to address.
	 * @param path
	 *            required to determine which Vitex device to address.
	 * @param firmwareVersion
	 *            required to report a firmware version to clients.
	 * @param outputPorts
	 *            required to report number of output ports to clients.
	 * @param deviceName
	 *            the name of the device. May not be an empty String nor longer than 20
	 *            characters.
	 * @param edid
	 *            the EDID of the device, or null if unknown.
	 */
	public SerialDispatcher(
			SerialPort serverPort,
			ByteBuffer path,
			String firmwareVersion,
			int outputPorts,
			String deviceName,
			ByteBuffer edid) {
		super(serverPort, path, DeviceType.DISPATCHER, firmwareVersion, outputPorts);
		Preconditions.checkNotNull(deviceName, "deviceName may not be null");
		// trim() makes an all-whitespace name count as empty.
		Preconditions.checkArgument(!deviceName.trim().isEmpty(), "deviceName may not be an empty String");
		Preconditions.checkArgument(deviceName.length() <= 20, "deviceName may not be longer than 20 characters: " + deviceName);
		this.deviceName = deviceName;
		if (edid == null) {
			this.edid = null;
		} else {
			// Copied so the caller can reuse or change its buffer without affecting this immutable
			// object.
			this.edid = Buffers.clone(edid);
		}
	}

	/**
	 * Returns the user-viewable name of the dispatcher device.
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Returns a read-only view of the EDID, or null if none is known.
	 */
	public ByteBuffer getEdid() {
		if (edid == null) {
			return null;
		} else {
			// A fresh read-only view each call, so callers can move its position without touching
			// the stored copy.
			return edid.asReadOnlyBuffer();
		}
	}

	@Override
	public String toString() {
		return super.toString(new ToJsonString(getClass().getName()))
				.toString();
	}

}
