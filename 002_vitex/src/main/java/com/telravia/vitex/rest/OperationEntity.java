/*
 * Declares the operation media type and GetOperation, which Jackson fills from a GET response
 * holding an optional percentage, response code and message. All three fields are boxed, so each
 * may be null when its key is absent or null.
 */
package com.telravia.vitex.rest;

import com.google.common.base.Preconditions;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Raw entities describing Vitex REST API requests and responses.
 */
public final class OperationEntity {
    
    public final static String JSON_V1 = "application/x-com.telravia.vitex.operation+json; version=1.0";
    public final static MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);

    
    
    /*
     * An operation as returned by a GET request.
     */
    public static final class GetOperation {
        
        private final Integer percentDone;
        private final Integer responseCode;
        private final String message;
        
        @JsonCreator
        public GetOperation(
                @JsonProperty("percentDone") Integer percentDone,
                @JsonProperty("responseCode") Integer responseCode,
                @JsonProperty("message") String message) {
            // && binds tighter than ||, so this reads as null || (0 to 100 inclusive): null, 0 and
            // 100 pass, while -1 or 101 throw IllegalArgumentException.
            Preconditions.checkArgument(percentDone == null || percentDone >= 0 && percentDone <= 100, 
                    "percentDone must be null or [0, 100]");
            // A message of only spaces trims to empty and is rejected; responseCode gets no check
            // at all.
            Preconditions.checkArgument(message == null || !message.trim().isEmpty(), 
                    "message may not be an empty string");
            
            this.percentDone = percentDone;
            this.responseCode = responseCode;
            this.message = message;
        }
        
        public Integer getPercentDone() {
            return percentDone;
        }

        public Integer getResponseCode() {
            return responseCode;
        }
        
        public String getMessage() {
            return message;
        }
   }
    
    
}
