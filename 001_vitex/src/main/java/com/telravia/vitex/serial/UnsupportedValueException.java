/*
 * Another ParsingException subtype, likewise built with null message and cause.
 */
package com.telravia.vitex.serial;

public class UnsupportedValueException extends ParsingException {

    public UnsupportedValueException() {
        super(null, null);
    }
    
}
