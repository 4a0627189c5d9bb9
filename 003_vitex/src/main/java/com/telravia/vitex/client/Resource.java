package com.telravia.vitex.client;

import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;
import java.util.Objects;

/** A resource of the data server.
 * <p>This is an abstract superclass for {@link Device Device}, {@link Port Port} and
 * {@link Operation Operation} objects. It holds the resource's {@link Resource#getUri() URI}
 * and a modified flag which the subclasses' setters raise and the services clear once the
 * object matches the server again.
 */
public abstract class Resource{
	/**
	 * May be null, meaning the resource is not known to the server yet.
	 */
	private URI uri;
	private boolean modified;
	
	/** Get the resource's URI.
	 * <p>{@code null} means the resource is not known to the server yet.
	 */
	public URI getUri(){
		return uri;
	}
	
	/** Set the resource's URI.
	 */
	public void setUri(final URI uri){
		this.uri = uri;
	}
	
	/** Return {@code true} if the object was changed since it last matched the server.
	 */
	public boolean isModified(){
		return modified;
	}
	
	/** Set the modified flag.
	 */
	public void setModified(final boolean modified){
		this.modified = modified;
	}
	
	/** Check the resources for equality.
	 * <p>Two resources are equal if they share the same {@link Resource#getUri() URI}.
	 */
	@Override
	public boolean equals(final Object o){
		if(false == (o instanceof Resource)){ return false; }
		
		return Objects.equals(uri, ((Resource)o).getUri());
	}
	
	@Override
	public int hashCode(){
		return Objects.hashCode(uri);
	}
	
	/** Add the fields declared on Resource; each subclass adds its own in turn.
	 */
	protected ToJsonString toString(final ToJsonString generator){
		return generator.putAllFields(Resource.class, this);
	}
}
