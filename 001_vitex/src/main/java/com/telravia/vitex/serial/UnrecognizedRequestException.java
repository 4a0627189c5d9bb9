/*
 * ParsingException subtype created with null message and null cause.
 */
package com.telravia.vitex.serial;

public class UnrecognizedRequestException extends ParsingException {

    public UnrecognizedRequestException() {
        super(null, null);
    }
    
}
