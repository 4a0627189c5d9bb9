/*
 * Declares the hub media type and two payloads: GetHub for a hub read by GET and PutHub for an
 * update sent by PUT. Each has a public constructor taking primitives, for use from Java, and a
 * private @JsonCreator constructor that Jackson calls with boxed values; that constructor checks
 * the values for null and then delegates to the public one. A built or parsed object therefore
 * always holds every numeric setting, and GetHub also always has firmware, parentPort,
 * childrenPorts and a non-blank name.
 */
package com.telravia.vitex.rest;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Raw entities describing Vitex REST API requests and responses.
 */
public final class HubEntity {
    
    public final static String JSON_V1 = "application/x-com.telravia.vitex.hub+json; version=1.0";
    /**
     * Parsed once from JSON_V1 when the class loads.
     */
    public final static MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);
    
    
    
    /*
     * A Hub as returned by a GET request.
     */
    public static final class GetHub {
        private final URI firmware;
        private final String name;
        /**
         * The five picture settings are plain ints with no range check; any int, negative
         * included, is stored as given.
         */
        private final int redSkew;
        private final int greenSkew;
        private final int blueSkew;
        private final int brightness;
        private final int sharpness;
        private final URI parentPort;
        private final Map<Integer, URI> childrenPorts;
        
        /**
         * Public constructor for code that builds a GetHub directly; it has no null checks on the
         * ints because primitives cannot be null.
         */
        public GetHub(
                URI firmware, 
                String name, 
                int redSkew, 
                int greenSkew,
                int blueSkew,
                int brightness,
                int sharpness,
                URI parentPort,
                Map<Integer, URI> childrenPorts) {
            Preconditions.checkNotNull(firmware, "firmware may not be null");
            Preconditions.checkNotNull(name, "name may not be null");
            // name is null-checked before trim so a null gets its own message; a whitespace-only
            // name such as "  " is rejected with an IllegalArgumentException.
            Preconditions.checkArgument(!name.trim().isEmpty(),
                    "name may not be an empty String");            
            Preconditions.checkNotNull(parentPort, "parentPort may not be null");
            Preconditions.checkNotNull(childrenPorts, "childrenPorts may not be null");
            
            this.firmware = firmware;
            this.name = name;
            this.redSkew = redSkew;
            this.greenSkew = greenSkew;
            this.blueSkew = blueSkew;
            this.brightness = brightness;
            this.sharpness = sharpness;
            this.parentPort = parentPort;
            // childrenPorts is kept by reference, so getChildrenPorts hands back the caller's own
            // map.
            this.childrenPorts = childrenPorts;
        }
        
        // Null-checks the boxed JSON values before unboxing them.
        @JsonCreator
        private GetHub(
                @JsonProperty("firmware") URI firmware, 
                @JsonProperty("name") String name, 
                @JsonProperty("redSkew") Integer redSkew, 
                @JsonProperty("greenSkew") Integer greenSkew,
                @JsonProperty("blueSkew") Integer blueSkew,
                @JsonProperty("brightness") Integer brightness,
                @JsonProperty("sharpness") Integer sharpness,
                @JsonProperty("parentPort") URI parentPort,
                @JsonProperty("childrenPorts") Map<Integer, URI> childrenPorts) {
                // Arguments are evaluated before delegation, so the boxed checks run ahead of the
                // firmware and name checks. JSON missing both firmware and redSkew fails with
                // "redSkew may not be null", and among the ints the first missing one in the order
                // red, green, blue, brightness, sharpness is reported.
                this(firmware,
                        name,
                        Preconditions.checkNotNull(redSkew, "redSkew may not be null").intValue(),
                        Preconditions.checkNotNull(greenSkew, "greenSkew may not be null").intValue(),
                        Preconditions.checkNotNull(blueSkew, "blueSkew may not be null").intValue(),
                        Preconditions.checkNotNull(brightness, "brightness may not be null").intValue(),
                        Preconditions.checkNotNull(sharpness, "sharpness may not be null").intValue(),
                        parentPort,
                        childrenPorts);
        }
        
        public URI getFirmware() {
            return firmware;
        }
        
        public String getName() {
            return name;
        }
        
        public int getRedSkew() {
            return redSkew;
        }
        
        public int getGreenSkew() {
            return greenSkew;
        }
        
        public int getBlueSkew() {
            return blueSkew;
        }

        public int getBrightness() {
            return brightness;
        }
        
        public int getSharpness() {
            return sharpness;
        }
                
        public URI getParentPort() {
            return parentPort;
        }
        
        public Map<Integer, URI> getChildrenPorts() {
            return childrenPorts;
        }   
    }
    
    /*
     * A Hub update sent with a PUT request.
     */
    public static final class PutHub {
        /**
         * PutHub holds only the name and the five picture settings; firmware and ports are not
         * part of it.
         */
        private final String name;
        private final int redSkew; 
        private final int greenSkew; 
        private final int blueSkew; 
        private final int brightness; 
        private final int sharpness;
        
        /**
         * Public constructor for callers building an update in Java; the getter names yield the
         * same property names as the JSON constructor keys, so Jackson can write the object and
         * read it back.
         */
        public PutHub(
                String name,
                int redSkew,
                int greenSkew,
                int blueSkew,
                int brightness,
                int sharpness) {
            
            // Only null is rejected for name, so unlike GetHub a blank name passes this
            // constructor.
            Preconditions.checkNotNull(name, "name may not be null");
            
            this.name = name; 
            this.redSkew = redSkew; 
            this.greenSkew = greenSkew;
            this.blueSkew = blueSkew; 
            this.brightness = brightness; 
            this.sharpness = sharpness;
        }
        
        // Null-checks the boxed JSON values before unboxing them.
        @JsonCreator
        private PutHub(
                @JsonProperty("name") String name,
                @JsonProperty("redSkew") Integer redSkew,
                @JsonProperty("greenSkew") Integer greenSkew,
                @JsonProperty("blueSkew") Integer blueSkew,
                @JsonProperty("brightness") Integer brightness,
                @JsonProperty("sharpness") Integer sharpness) {
            // Delegates after unboxing, so the name null check in the public constructor runs
            // last: a JSON body missing both name and sharpness reports sharpness first.
            this(name, 
                    Preconditions.checkNotNull(redSkew, "redSkew may not be null").intValue(), 
                    Preconditions.checkNotNull(greenSkew, "greenSkew may not be null").intValue(), 
                    Preconditions.checkNotNull(blueSkew, "blueSkew may not be null").intValue(), 
                    Preconditions.checkNotNull(brightness, "brightness may not be null").intValue(), 
                    Preconditions.checkNotNull(sharpness, "sharpness may not be null").intValue());
        }
        
        public String getName() {
            return name;
        }
        
        public int getRedSkew() {
            return redSkew;
        }
        
        public int getGreenSkew() {
            return greenSkew;
        }
        
        public int getBlueSkew() {
            return blueSkew;
        }

        public int getBrightness() {
            return brightness;
        }
        
        public int getSharpness() {
            return sharpness;
        }
    }
   
}
