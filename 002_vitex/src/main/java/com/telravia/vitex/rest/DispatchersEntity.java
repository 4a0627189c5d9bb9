package com.telravia.vitex.rest;

import javax.ws.rs.core.MediaType;

/**
 * Raw entities describing Vitex REST API requests and responses.
 */
public final class DispatchersEntity {
    
    /**
     * Media type for the Dispatcher collection, kept separate from the single-Dispatcher type.
     */
    public static final String JSON_V1 = "application/x-com.telravia.vitex.dispatchers+json; version=1.0";
    public static final MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);
    
}
