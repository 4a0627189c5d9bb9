/*
 * Declares the firmware media type and GetFirmware, which Jackson builds from a GET response
 * holding a version string and a data URI.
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
public final class FirmwareEntity {
    
    public final static String JSON_V1 = "application/x-com.telravia.vitex.firmware+json; version=1.0";
    /**
     * Parsed from JSON_V1 once, when the class loads.
     */
    public final static MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);
    
    
    
    /*
     * A firmware as returned by a GET request.
     */
    public static final class GetFirmware {
        private final String version;
        private final URI data;
        
        @JsonCreator
        public GetFirmware(
                @JsonProperty("version") String version,
                @JsonProperty("data") URI data) {
            // version is only null-checked, so any string, even a blank one, is accepted; data
            // must be present as a URI.
            Preconditions.checkNotNull(version, "version may not be null");
            Preconditions.checkNotNull(data, "data may not be null");

            this.version = version;
            // Both fields are final and set once, so a GetFirmware never changes after parsing.
            this.data = data;
        }
        
        public String getVersion() {
            return this.version;
        }
        
        public URI getData() {
            return this.data;
        }
    }
    
}
