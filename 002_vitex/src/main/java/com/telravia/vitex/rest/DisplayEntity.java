/*
 * Declares the display media type and GetDisplay, a read-only holder that Jackson fills from a GET
 * response through its annotated constructor, which rejects a response that lacks either edid or
 * parentPort.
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
public final class DisplayEntity {
    
    public final static String JSON_V1 = "application/x-com.telravia.vitex.display+json; version=1.0";
    /**
     * Parsed from JSON_V1 once, when the class loads.
     */
    public final static MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);


    /*
     * A Display as returned by a GET request.
     */
    public static final class GetDisplay {
        private final URI edid;
        private final URI parentPort;
        
        @JsonCreator
        public GetDisplay(@JsonProperty("edid") URI edid,
                @JsonProperty("parentPort") URI parentPort) {
            // A missing key reaches the constructor as null, so either absent field fails here
            // with a NullPointerException that names it.
            Preconditions.checkNotNull(edid, "edid may not be null");
            Preconditions.checkNotNull(parentPort, "parentPort may not be null");
            
            this.edid = edid;
            this.parentPort = parentPort;
        }
        
        public URI getEdid() {
            return edid;
        }
        
        public URI getParentPort() {
            return parentPort;
        }
    }
}
