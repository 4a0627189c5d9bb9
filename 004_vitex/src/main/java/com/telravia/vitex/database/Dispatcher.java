/*
 * Models a device of type DISPATCHER, which adds two firmware byte IDs required by Programmable
 * and an optional EDID ID on top of the base device fields. Its path is always empty at
 * construction and its name is mandatory.
 */
package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkNotNull;

import com.telravia.vitex.Strings;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;
import org.jperipheral.SerialPort;

public final class Dispatcher extends Device implements Programmable {
	private byte firmwareAppendId;
	private byte firmwareEndId;
	private Long edid;

	/**
	 * @param serverPort non-null
	 * @param firmwareVersion null or not empty
	 * @param deviceName non-null
	 */
	public Dispatcher(SerialPort serverPort, String firmwareVersion, long parentPortId, String deviceName, byte firmwareAppendId, byte firmwareEndId, DateTime lastRead) {
		// A dispatcher starts with a zero-length path; setPath can still replace it later.
		super(serverPort, ByteBuffer.allocate(0), parentPortId, DeviceType.DISPATCHER, firmwareVersion, lastRead);
		// Device allows a null name, but a dispatcher requires one, and setDeviceName also rejects
		// a blank one.
		checkNotNull(deviceName, "deviceName may not be null");
		setDeviceName(deviceName);
		setFirmwareAppendId(firmwareAppendId);
		setFirmwareEndId(firmwareEndId);
	}

	@Override
	public byte getFirmwareAppendId() {
		return firmwareAppendId;
	}

	@Override
	public void setFirmwareAppendId(byte id) {
		this.firmwareAppendId = id;
	}

	@Override
	public byte getFirmwareEndId() {
		return firmwareEndId;
	}

	@Override
	public void setFirmwareEndId(byte id) {
		this.firmwareEndId = id;
	}

	public Long getEdid() {
		return edid;
	}

	public void setEdid(Long edid) {
		this.edid = edid;
	}

	/**
	 * Formats its to a JSON string
	 * @return non-null
	 */
	@Override
	public String toString() {
		// Puts Dispatcher's own fields first, then the base device fields through the inherited
		// toString(generator), and finally both firmware IDs as hex text.
		return toString(
			new ToJsonString(Dispatcher.class.getName())
					.putAllFields(Dispatcher.class, this)
		).put("firmwareAppendId", Strings.toHex(firmwareAppendId))
		 .put("firmwareEndId", Strings.toHex(firmwareEndId))
		 .toString();
	}
}
