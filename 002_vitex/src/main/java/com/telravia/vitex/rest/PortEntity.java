/*
 * Declares the port media type and GetPort, which links a named, indexed port to the devices on
 * either side of it. Jackson calls the private constructor, which unboxes index and delegates to
 * the public one, where the name and device rules are enforced. toString renders the instance
 * through ToJsonString.
 */
package com.telravia.vitex.rest;

import com.google.common.base.Preconditions;

import java.net.URI;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Raw entities describing Vitex REST API requests and responses.
 */
public final class PortEntity {
    
    public final static String JSON_V1 = "application/x-com.telravia.vitex.port+json; version=1.0";
    public final static MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);
    
    
    
    public static final class GetPort {        
        private final String name;
        /**
         * Any int is accepted, including negative values.
         */
        private final int index;
        private final URI parentDevice;
        private final URI childDevice;
        
        // Null-checks the boxed JSON index before unboxing it.
        @JsonCreator
        private GetPort(
                @JsonProperty("name") String name,
                @JsonProperty("index") Integer index,
                @JsonProperty("parentDevice") URI parentDevice,
                @JsonProperty("childDevice") URI childDevice) {
            this(name, 
                    Preconditions.checkNotNull(index, "index may not be null").intValue(), 
                    parentDevice, 
                    childDevice);
        }
        
        /**
         * Public constructor for direct use; parentDevice or childDevice may be null, but not
         * both.
         */
        public GetPort(
                String name, 
                int index,
                URI parentDevice, 
                URI childDevice) {
            
            Preconditions.checkNotNull(name, "name may not be null");
            Preconditions.checkArgument(!name.trim().isEmpty(), 
                    "name may not be an empty string");
            // Example: a parent set with a null child passes, while both null throws
            // IllegalArgumentException.
            Preconditions.checkArgument(parentDevice != null || childDevice != null, 
                    "Both parentDevice and childDevice were null");
            
            this.name = name;
            this.index = index;
            this.parentDevice = parentDevice;
            this.childDevice = childDevice;
        }
        
        public String getName() {
            return name;
        }        
        
        public int getIndex() {
            return index;
        }

        public URI getParentDevice() {
            return parentDevice;
        }

        public URI getChildDevice() {
            return childDevice;
        }
        
        @Override
        public String toString() {
            // GetPort is final, so getClass().getName() is always the binary name
            // com.telravia.vitex.rest.PortEntity$GetPort.
            return new ToJsonString(getClass().getName()).
                    putAllFields(GetPort.class, this).
                    toString();
        }
    }
}
