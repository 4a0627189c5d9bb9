package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.telravia.vitex.Strings;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;
import org.jperipheral.SerialPort;

/**
 * Common columns of the devices table; subclasses add the columns of their per-type table.
 */
public class Device extends DatabaseRow {
	private SerialPort serverPort;
	private ByteBuffer path;
	private final long parentPortId;
	private final DeviceType type;
	private final String firmwareVersion;
	private String deviceName;
	private DateTime lastRead;

	/**
	 * @param firmwareVersion null or not empty
	 * @param lastRead non-null
	 */
	public Device(SerialPort serverPort, ByteBuffer path, long parentPortId, DeviceType type, String firmwareVersion, DateTime lastRead) {
		checkNotNull(type, "type may not be null");
		// Whitespace-only strings count as empty, so "  " is rejected while null is accepted.
		checkArgument(firmwareVersion == null || !firmwareVersion.trim().isEmpty(), "firmwareVersion may not be an empty string");

		this.parentPortId = parentPortId;
		this.type = type;
		this.firmwareVersion = firmwareVersion;

		// Setters run after the final fields are set so their null checks also apply on
		// construction.
		setServerPort(serverPort);
		setPath(path);
		setLastRead(lastRead);
	}

	/**
	 * @return non-null
	 */
	public SerialPort getServerPort() {
		return serverPort;
	}

	/**
	 * @throws NullPointerException
	 */
	public final void setServerPort(SerialPort serverPort) {
		checkNotNull(serverPort, "serverPort may not be null");
		this.serverPort = serverPort;
	}

	/**
	 * @return non-null
	 */
	public ByteBuffer getPath() {
		// Returns a duplicate so callers reading the buffer never move this device's position or
		// limit.
		return path.duplicate();
	}

	/**
	 * @throws NullPointerException
	 */
	public final void setPath(ByteBuffer path) {
		checkNotNull(path, "path may not be null");
		this.path = path;
	}

	public long getParentPortId() {
		return parentPortId;
	}

	/**
	 * @return non-null
	 */
	public DeviceType getType() {
		return type;
	}

	/**
	 * @return null or not empty
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Can be either be null or non-empty string
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * @param deviceName can either be null or non-empty string
	 */
	public void setDeviceName(String deviceName) {
		// Same rule as firmwareVersion: null or text that is not blank after trimming.
		checkArgument(deviceName == null || !deviceName.trim().isEmpty(), "deviceName may not be an empty string");
		this.deviceName = deviceName;
	}

	/**
	 * @return non-null
	 */
	public DateTime getLastRead() {
		return lastRead;
	}

	/**
	 * @throws NullPointerException
	 */
	public final void setLastRead(DateTime lastRead) {
		checkNotNull(lastRead, "lastRead may not be null");
		this.lastRead = lastRead;
	}

	/**
	 * Formats its to a JSON string
	 * @return non-null
	 */
	@Override
	public String toString() {
		return toString(new ToJsonString(Device.class.getName())).toString();
	}

	/**
	 * Initializes its field with content
	 * @return non-null
	 */
	@Override
	protected ToJsonString toString(ToJsonString generator) {
		// The raw path buffer is replaced by a hex string so the JSON stays readable.
		return super.toString(generator)
				.putAllFields(Device.class, this)
				.put("path", Strings.toHex(getPath()));
	}
}
