package com.telravia.vitex.database;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

/**
 * A database representation of a port.
 */
public class Port extends DatabaseRow {

	/** The id of the device this port belongs to. */
	private final Long parentDeviceId;

	/** The type of the device this port belongs to. */
	private final DeviceType parentDeviceType;

	/** The name of this port. */
	private final String name;

	/** The port's index. */
	private final int index;

	public Port(Long parentDeviceId, DeviceType parentDeviceType, String name,
			int index) {
		checkNotNull(name, "name may not be null");
		// A blank or whitespace-only name is rejected.
		checkArgument(!name.trim().isEmpty(),
				"name may not be an empty string");
		checkArgument(
				(parentDeviceId == null && parentDeviceType == null)
						|| (parentDeviceId != null && parentDeviceType != null),
				"parentDeviceId is " + parentDeviceId
						+ ", but parentDeviceType is " + parentDeviceType);

		this.parentDeviceId = parentDeviceId;
		this.parentDeviceType = parentDeviceType;
		this.name = name;
		this.index = index;
	}

	public Long getParentDeviceId() {
		return parentDeviceId;
	}

	public DeviceType getParentDeviceType() {
		return parentDeviceType;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return super
				.toString(new ToJsonString(this.getClass().getName()))
				.putAllFields(Port.class, this)
				.toString();
	}
}
