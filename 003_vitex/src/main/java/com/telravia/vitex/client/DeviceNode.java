package com.telravia.vitex.client;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.telravia.vitex.rest.ToJsonString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Objects;

/** A single node in the device tree.
 * <p>A Device Node represents a single {@link Device Device} in the device tree.
 * It contains the device itself as well as any metadata used to configure its UI
 * representation in GUI applications (e.g. selection, enabled status ...).
 * <p>The following metadata are stored for each Device Node:
 * <ul>
 * <li>Selection</li>
 * <li>Enabled</li>
 * </ul>
 * <p>Java Beans property change events get fired when any property changes.
 */
public final class DeviceNode{
	private final Port parentPort;
	/**
	 * May be null, meaning the device information is missing.
	 */
	private Device device;
	private boolean selected;
	private boolean enabled = true;
	
	/**
	 * Weak keys and values let listeners and their event sources be collected without explicit
	 * removal; a listener vanishes once nothing else holds it.
	 */
	private final Cache<PropertyChangeListener, Object> propertyChangeListeners
		= CacheBuilder.newBuilder().weakKeys().weakValues().build()
	;
	
	/** Construct a Node.
	 * <p>OK to call with a {@code null} device value.
	 */
	public DeviceNode(final Port parentPort, final Device device){
		checkNotNull(parentPort, "parentPort may not be null");
		
		this.parentPort = parentPort;
		// Going through the setter fires a "device" event, but no listener can be registered yet,
		// so nothing is delivered.
		setDevice(device);
	}
	
	/** Return the Node's {@link Port Port} object.
	 * <b>The Port object is never {@code null}.</b>
	 */
	public Port getParentPort(){
		return parentPort;
	}

	/** Return the Node's {@link Device Device} object.
	 * <p>{@code null} device indicates missing information.
	 */
	public Device getDevice(){
		return device;
	}
	
	/** Set the Node's {@link Device Device} object.
	 * <p>{@code null} device indicates missing information.
	 * @param device the Device object to set. OK to be {@code null}.
	 */
	public void setDevice(final Device device){
		final Device oldValue = this.device;
		this.device = device;
		firePropertyChange("device", oldValue, device);
	}

	/** Return the Node's selected UI property.
	 */
	public boolean isSelected(){
		return selected;
	}
	/** Set the Node's selected UI property.
	 * <p>A property change event gets fired if the value changes.
	 */
	public void setSelected(final boolean selected){
		final boolean oldValue = this.selected;
		this.selected = selected;
		firePropertyChange("selected", oldValue, selected);
	}
	
	/** Return the Node's enabled UI property.
	 */
	public boolean isEnabled(){
		return enabled;
	}
	/** Set the Node's enabled UI property.
	 * <p>A property change event gets fired if the value changes.
	 */
	public void setEnabled(final boolean enabled){
		final boolean oldValue = this.enabled;
		this.enabled = enabled;
		firePropertyChange("enabled", oldValue, enabled);
	}
	
	/** Add a Java Beans property change listener.
	 * <p>The listener is stored with weak references so no need to
	 * remove it once it goes out of scope.
	 * <p>The listener will be called with parameter source as the
	 * property change event source object.
	 */
	public void putPropertyChangeListener(final PropertyChangeListener listener, final Object source){
		// Registering the same listener again replaces its source, so each listener gets at most
		// one event per change.
		propertyChangeListeners.put(listener, source);
	}
	
	private void firePropertyChange(final String name, final Object from, final Object to){
		// Skipping the work when nothing is registered avoids building the map view for every
		// setter call.
		if(propertyChangeListeners.size() == 0){ return; }
		
		for(final Map.Entry<PropertyChangeListener, Object> entry : propertyChangeListeners.asMap().entrySet()){
			// Equal old and new values fire nothing; for example, setSelected(true) twice fires
			// only the first time.
			if(Objects.equals(from, to)){ continue; }
			
			// The event source is the object given at registration, not this node.
			final PropertyChangeEvent e = new PropertyChangeEvent(entry.getValue(), name, from, to);
			entry.getKey().propertyChange(e);
		}
	}

	@Override
	public String toString(){
		return new ToJsonString(getClass().getName())
			.putAllFields(DeviceNode.class, this)
			.toString()
		;
	}
}
