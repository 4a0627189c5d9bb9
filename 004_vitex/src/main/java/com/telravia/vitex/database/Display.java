package com.telravia.vitex.database;

import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;
import org.jperipheral.SerialPort;

/**
 * Display with no firmware version and no columns beyond the base devices row.
 */
public final class Display extends Device {
	/**
	 * @see Device#Device(SerialPort, ByteBuffer, long, DeviceType, String, DateTime)
	 */
	public Display(SerialPort serverPort, ByteBuffer path, long parentPortId, DateTime lastRead) {
		// firmwareVersion is always null for displays.
		super(serverPort, path, parentPortId, DeviceType.DISPLAY, null, lastRead);
	}

	/**
	 * Formats its attributes to a JSON string
	 * @return non-null
	 */
	@Override
	public String toString() {
		return toString(new ToJsonString(Display.class.getName())
				.putAllFields(Display.class, this)
		).toString();
	}
}
