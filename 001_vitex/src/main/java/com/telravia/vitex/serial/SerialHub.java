/*
 * Holds an immutable snapshot of a hub device: its name plus five video settings, each checked at
 * construction to lie in 0 to 100. The named getters return the stored values, and
 * get(VideoPropertyType) maps a property enum to the matching getter so callers can read a setting
 * chosen at run time. Construction fails with IllegalArgumentException before any field is stored
 * if the name or a value breaks its rule.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.jperipheral.SerialPort;

/**
 * A Vitex hub device with a device name and video properties. This class is immutable.
 * 
 */
public class SerialHub extends SerialDevice implements VideoProperties {

	private final String deviceName;
	private final int redSkew;
	private final int greenSkew;
	private final int blueSkew;
	private final int brightness;
	private final int sharpness;

	public SerialHub(
			SerialPort serverPort,
			ByteBuffer path,
			String firmwareVersion,
			int outputPorts,
			String deviceName,
			int redSkew,
			int greenSkew,
			int blueSkew,
			int brightness,
			int sharpness) {
		super(serverPort, path, DeviceType.HUB, firmwareVersion, outputPorts);
		Preconditions.checkNotNull(deviceName, "deviceName may not be null");
		// Trimming first means a name of only spaces, such as "   ", is rejected, while the length
		// check below counts the untrimmed characters.
		Preconditions.checkArgument(!deviceName.trim().isEmpty(), "deviceName may not be an empty String");
		Preconditions.checkArgument(deviceName.length() <= 20, "deviceName may not be longer than 20 characters: " + deviceName);
		// Both ends are inclusive: 0 and 100 pass, while 101 or -1 throws
		// IllegalArgumentException.
		Preconditions.checkArgument(redSkew >= 0 && redSkew <= 100, "redSkew is out of range: " + redSkew);
		Preconditions.checkArgument(greenSkew >= 0 && greenSkew <= 100, "greenSkew is out of range: " + greenSkew);
		Preconditions.checkArgument(blueSkew >= 0 && blueSkew <= 100, "blueSkew is out of range: " + blueSkew);
		Preconditions.checkArgument(brightness >= 0 && brightness <= 100, "brightness is out of range: " + brightness);
		Preconditions.checkArgument(sharpness >= 0 && sharpness <= 100, "sharpness is out of range: " + sharpness);
		// Fields are assigned only after every check passes, so a failed construction leaves no
		// partly filled object.
		this.deviceName = deviceName;
		this.redSkew = redSkew;
		this.greenSkew = greenSkew;
		this.blueSkew = blueSkew;
		this.brightness = brightness;
		this.sharpness = sharpness;
	}

	/**
	 * Returns the user-viewable name of the hub device.
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Gets a number within range 0, 100.
	 */
	@Override
	public int getRedSkew() {
		return redSkew;
	}

	/**
	 * Gets a number within range 0, 100.
	 */
	@Override
	public int getGreenSkew() {
		return greenSkew;
	}

	/**
	 * Gets a number within range 0, 100.
	 */
	@Override
	public int getBlueSkew() {
		return blueSkew;
	}

	/**
	 * Gets a number within range 0, 100.
	 */
	@Override
	public int getBrightness() {
		return brightness;
	}

	/**
	 * Gets a number within range <code>0, 100</code>.
	 */
	@Override
	public int getSharpness() {
		return sharpness;
	}

	@Override
	public int get(VideoPropertyType property) {
		// A null property throws NullPointerException from the switch itself; the default branch
		// is reached only by an enum constant without a case here.
		switch (property) {
		case RED_SKEW:
			return getRedSkew();
		case GREEN_SKEW:
			return getGreenSkew();
		case BLUE_SKEW:
			return getBlueSkew();
		case BRIGHTNESS:
			return getBrightness();
		case SHARPNESS:
			return getSharpness();
		default:
			throw new AssertionError("Unknown property: " + property);
		}
	}

	@Override
	public String toString() {
		return super.toString(new ToJsonString(getClass().getName()))
				.putAllFields(SerialHub.class, this)
				.toString();
	}

}
