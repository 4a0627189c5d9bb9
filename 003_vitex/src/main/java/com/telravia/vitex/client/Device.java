package com.telravia.vitex.client;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableSortedMap;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

/** An immutable Vitex device object.
 * <p>This is an abstract superclass for {@link Dispatcher Dispatcher}, {@link Hub Hub},
 * {@link Receiver Receiver} and {@link Display Display} objects. Applications should
 * check the device's {@link Device#getType() type} then cast the object down to its
 * subtype before accessing the subtype's specific API.
 */
public abstract class Device extends Resource{
	private final DeviceType type;
	private final URI parentPort;
	/**
	 * Sorted by port number and copied, so later changes to the caller's map cannot alter the
	 * device.
	 */
	private final SortedMap<Integer, URI> childrenPorts;
	
	protected Device(final DeviceType type, final URI parentPort, final Map<Integer, URI> childrenPorts){
		checkNotNull(type, "type may not be null");
		checkNotNull(parentPort, "parentPort may not be null");
		checkNotNull(childrenPorts, "childrenPorts may not be null");
		
		this.type = type;
		this.parentPort = parentPort;
		// The copy rejects null keys or values in childrenPorts.
		this.childrenPorts = ImmutableSortedMap.copyOf(childrenPorts);
	}
	
	@Override
	public abstract Device clone();
	
	/** Get the device's type. */
	public DeviceType getType(){
		return type;
	}
	
	/** Get the device's parent port.
	 * <p>This URI is immutable and can never be {@code null}.
	 */
	public URI getParentPort(){
		return parentPort;
	}
	
	/** Get the device's children ports.
	 * <p>This map is immutable and can never be {@code null}.
	 */
	public SortedMap<Integer, URI> childrenPorts(){
		return childrenPorts;
	}
	
	/** Check the devices for equality.
	 * <p>Two devices are equal if they are equal as {@link Resource Resource} objects and
	 * share the same {@link Device#getType() type}, parent {@link Device#getParentPort() port}
	 * and {@link Device#childrenPorts() children ports}.
	 */
	@Override
	public boolean equals(final Object o){
		// A null argument fails the instanceof test, so equals(null) is false.
		if(false == (o instanceof Device)){ return false; }
		
		final Device other = (Device)o;
		// parentPort and childrenPorts can be dereferenced directly because the constructor
		// rejects null for both.
		return super.equals(o)
			&& Objects.equals(type, other.getType())
			&& parentPort.equals(other.getParentPort())
			&& childrenPorts.equals(other.childrenPorts())
		;
	}
	
	@Override
	public int hashCode(){
		// The superclass hash is combined so that equal devices, which must also be equal as
		// Resources, get equal hash codes.
		return 31 * super.hashCode() + Objects.hash(type, parentPort, childrenPorts);
	}
	
	@Override
	public String toString(){
		return toString(new ToJsonString(getClass().getName())).toString();
	}
	
	@Override
	protected ToJsonString toString(final ToJsonString generator){
		return super.toString(generator).putAllFields(Device.class, this);
	}
}
