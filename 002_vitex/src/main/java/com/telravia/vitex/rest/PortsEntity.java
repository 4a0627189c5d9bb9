package com.telravia.vitex.rest;

import java.net.URI;
import java.util.ArrayList;

import javax.ws.rs.core.MediaType;

/**
 * Raw entities describing Vitex REST API requests and responses.
 */
public final class PortsEntity {

    /**
     * Media type for the port list, version 1.0.
     */
    public final static String JSON_V1 = "application/x-com.telravia.vitex.ports+json; version=1.0";
    public final static MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);

    
    /*
     * A list of port URIs as returned by a GET request.
     */
    public static final class GetPorts extends ArrayList<URI> {
        /**
         * Needed because ArrayList is Serializable.
         */
        private static final long serialVersionUID = 1L;
    }
    
    

}
