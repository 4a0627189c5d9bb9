package com.telravia.vitex.rest;

/**
 * The 4 different type of Vitex devices 
 * (<em>Dispatcher</em>, <em>Receiver</em>, <em>Display</em>, and <em>Hub</em>).
 */
public enum DeviceType {
    /**
     * A Dispatcher.
     */
    DISPATCHER, 
    
    /**
     * A Hub.
     */
    HUB,
    
    /**
     * A Receiver.
     */
    RECEIVER,
    
    /**
     * A Display.
     */
    DISPLAY
    
}
