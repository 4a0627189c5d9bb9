/*
 * Holds one hub device: the common device fields handled by Device, plus firmware append and end
 * ids and five colour and picture settings. The constructor passes the shared fields to Device
 * with type HUB, requires a non-null device name, and then fills every hub field through its
 * setters. The setters store values without range checks. Hubs enforces the 0 to 255 range when
 * writing, since each setting is stored as one unsigned byte.
 */
package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkNotNull;

import com.telravia.vitex.Strings;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;
import org.jperipheral.SerialPort;

public final class Hub extends Device implements Programmable {

	private byte firmwareAppendId;
	private byte firmwareEndId;
	private int redSkew;
	private int greenSkew;
	private int blueSkew;
	private int brightness;
	private int sharpness;

	public Hub(SerialPort serverPort, ByteBuffer path, long parentPortId,
			String firmwareVersion, String deviceName, int redSkew,
			int greenSkew, int blueSkew, int brightness, int sharpness,
			byte firmwareAppendId, byte firmwareEndId, DateTime lastRead) {
		// The device type is always HUB here rather than taken from the caller.
		super(serverPort, path, parentPortId, DeviceType.HUB, firmwareVersion,
				lastRead);

		checkNotNull(deviceName, "deviceName may not be null");

		this.setDeviceName(deviceName);
		this.setFirmwareAppendId(firmwareAppendId);
		this.setFirmwareEndId(firmwareEndId);
		this.setRedSkew(redSkew);
		this.setGreenSkew(greenSkew);
		this.setBlueSkew(blueSkew);
		this.setBrightness(brightness);
		this.setSharpness(sharpness);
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

	public int getRedSkew() {
		return redSkew;
	}

	public void setRedSkew(int redSkew) {
		this.redSkew = redSkew;
	}

	public int getGreenSkew() {
		return greenSkew;
	}

	public void setGreenSkew(int greenSkew) {
		this.greenSkew = greenSkew;
	}

	public int getBlueSkew() {
		return blueSkew;
	}

	public void setBlueSkew(int blueSkew) {
		this.blueSkew = blueSkew;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getSharpness() {
		return sharpness;
	}

	public void setSharpness(int sharpness) {
		this.sharpness = sharpness;
	}

	@Override
	public String toString() {
		// Builds JSON from every Hub field, hands it to the superclass toString, then adds the two
		// firmware ids rendered through Strings.toHex.
		return super
				.toString(
						new ToJsonString(Hub.class.getName()).putAllFields(
								Hub.class, this))
				.put("firmwareAppendId", Strings.toHex(firmwareAppendId))
				.put("firmwareEndId", Strings.toHex(firmwareEndId)).toString();
	}
}
