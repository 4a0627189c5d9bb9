/*
 * Holds a display device that is identified only by its server port and path.
 */
package com.telravia.vitex.serial;

import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.jperipheral.SerialPort;

public class SerialDisplay extends SerialDevice {

	/**
	 * Creates a display without firmware version or output ports.
	 */
	public SerialDisplay(SerialPort serverPort, ByteBuffer path) {
		// Unlike dispatchers, whose version and port count come from the type query, a display
		// gets a null version and zero ports.
		super(serverPort, path, DeviceType.DISPLAY, null, 0);
	}

	@Override
	public String toString() {
		return super.toString(new ToJsonString(getClass().getName()))
				.putAllFields(SerialDisplay.class, this)
				.toString();
	}

}
