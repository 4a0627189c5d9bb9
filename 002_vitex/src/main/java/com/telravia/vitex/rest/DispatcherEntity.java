/*
 * Holds the dispatcher media type and two payload classes that Jackson builds through their
 * annotated constructors. GetDispatcher checks every field except edid when a GET response is
 * read, so a parsed instance always has firmware, factoryEdid, parentPort, childrenPorts and a
 * non-blank name. PutDispatcher takes its name through the constructor and edid through a setter,
 * so Jackson first constructs it from "name" and then calls setEdid only when the JSON has an
 * "edid" key.
 */
package com.telravia.vitex.rest;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Raw entities describing Vitex REST API requests and responses.
 */
public final class DispatcherEntity {
    
    public final static String JSON_V1 = "application/x-com.telravia.vitex.dispatcher+json; version=1.0";
    /**
     * Parsed once from JSON_V1 when the class loads, so callers can compare against a MediaType,
     * including its version=1.0 parameter, rather than the raw string.
     */
    public final static MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);
    
    /**
     * A Dispatcher as returned by a GET request.
     * 
     * Example JSON :
     * <pre>
     * {
     *     "firmware" : "/api/v1/firmware/8.1",
     *     "name" : "Dispatcher 3",
     *     "edid" : "/api/v1/edid/Barco/ESP52", // may be NULL
     *     "factoryEdid" : "/api/v1/edid/Barco/ESP51",
     *     "parentPort" : "/api/v1/port/265",
     *     "childrenPorts" : {"0" : "/api/v1/port/{PORT_ID_0}", ...}
     * }
     * </pre>
     */
    public static final class GetDispatcher {
        private final URI firmware;
        private final String name;
        private final URI edid;
        private final URI factoryEdid;
        private final URI parentPort;
        private final Map<Integer, URI> childrenPorts;
        
        @JsonCreator                
        public GetDispatcher(
                @JsonProperty("firmware") URI firmware,
                @JsonProperty("name") String name,
                @JsonProperty("edid") URI edid,
                @JsonProperty("factoryEdid") URI factoryEdid,
                @JsonProperty("parentPort") URI parentPort,
                @JsonProperty("childrenPorts") Map<Integer, URI> childrenPorts) {
            // The null check runs before trim so a null name fails with its own message instead of
            // a NullPointerException from trim; a name of only spaces such as "   " trims to empty
            // and is rejected. edid is not checked and may stay null.
            Preconditions.checkNotNull(firmware, "firmwareVersion may not be null");
            Preconditions.checkNotNull(name, "name may not be null");
            Preconditions.checkArgument(!name.trim().isEmpty(),
                    "name may not be an empty String");
            Preconditions.checkNotNull(factoryEdid, "factoryEdid may not be null");
            Preconditions.checkNotNull(parentPort, "parentPort may not be null");
            Preconditions.checkNotNull(childrenPorts, "childrenPorts may not be null");
            
            this.firmware = firmware;
            this.name = name;
            this.edid = edid;
            this.factoryEdid = factoryEdid;
            this.parentPort = parentPort;
            // The map is stored as given, so getChildrenPorts returns that same instance.
            this.childrenPorts = childrenPorts;
        }
                
        public URI getFirmware() {
            return firmware;
        }
        
        public String getName() {
            return name;
        }
        
        public URI getEdid() {
            return edid;
        }
        
        public URI getFactoryEdid() {
            return factoryEdid;
        }
        
        public URI getParentPort() {
            return parentPort;
        }
        
        public Map<Integer, URI> getChildrenPorts() {
            return childrenPorts;
        }
    }
    
    /**
     * A Dispatcher update sent with a PUT request.
     * 
     * Example JSON : 
     * <pre>
     * {
     *     "name" : "Dispatcher 3",
     *     "edid" : "/api/v1/edid/Barco/ESP52"
     * }
     * </pre>
     */
    public static final class PutDispatcher {
        private final String name;
        /**
         * Not final because Jackson sets it after construction through setEdid; it stays null when
         * the JSON has no edid key.
         */
        private URI edid;
            
        @JsonCreator
        public PutDispatcher(
                @JsonProperty("name") String name) {
            Preconditions.checkNotNull(name, "name may not be null");
            this.name = name;
        }
            
        public String getName() {
            return this.name;
        }
        
        /**
         * Jackson calls this after the constructor when an "edid" property is present; an explicit
         * JSON null is rejected here with a NullPointerException.
         */
        public void setEdid(@JsonProperty("edid") URI edid) {
            Preconditions.checkNotNull(edid, "edid may not be null");
            this.edid = edid;
        }
        
        
        /**
         * With NON_NULL inclusion, a PutDispatcher whose edid was never set is written without an
         * edid key, e.g. {"name" : "Dispatcher 3"}.
         */
        @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
        public URI getEdid() {
            return this.edid;
        }
    }

}
