/*
 * Declares the receiver media type and two payloads: GetReceiver for a receiver read by GET and
 * PutReceiver for an update sent by PUT. Both add audio and video flags to the name and picture
 * settings. Each pairs a public constructor taking primitives with a private @JsonCreator one that
 * Jackson calls with boxed values. The private constructor null-checks and unboxes every number
 * and flag, then delegates, so the public constructor holds all other rules; a GetReceiver also
 * always has firmware, parentPort, childrenPorts and a non-blank name.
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
public final class ReceiverEntity {
    
    public final static String JSON_V1 = "application/x-com.telravia.vitex.receiver+json; version=1.0";
    /**
     * Parsed once from JSON_V1 when the class loads.
     */
    public final static MediaType JSON_V1_TYPE = MediaType.valueOf(JSON_V1);
    
    
    
    /*
     * A Receiver as returned by a GET request.
     */
    public static final class GetReceiver {
        private final URI firmware;
        private final String name;
        /**
         * The picture settings have no range check; any int, negative included, is stored as
         * given.
         */
        private final int redSkew;
        private final int greenSkew;
        private final int blueSkew;
        private final int brightness;
        private final int sharpness;
        /**
         * Primitive booleans, so a built instance never holds a null flag; a JSON null or an
         * absent flag is stopped in the private constructor.
         */
        private final boolean audioEnabled;
        private final boolean videoEnabled;
        private final URI parentPort;
        private final Map<Integer, URI> childrenPorts;        
        
        /**
         * Public constructor for callers building a GetReceiver in Java; only the reference
         * arguments are checked, since primitives cannot be null.
         */
        public GetReceiver(
                URI firmware,
                String name,
                int redSkew,
                int greenSkew,
                int blueSkew,
                int brightness,
                int sharpness,
                boolean audioEnabled,
                boolean videoEnabled,
                URI parentPort,
                Map<Integer, URI> childrenPorts) {
            
            Preconditions.checkNotNull(firmware, "firmware may not be null");
            Preconditions.checkNotNull(name, "name may not be null");
            // name is null-checked before trim so a null gets its own message; a name like "  "
            // trims to empty and fails with IllegalArgumentException.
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
            this.audioEnabled = audioEnabled;
            this.videoEnabled = videoEnabled;
            this.parentPort = parentPort;
            // childrenPorts is kept by reference, so getChildrenPorts returns the very map that
            // was passed in.
            this.childrenPorts = childrenPorts;
        }
        
        // Null-checks the boxed JSON values before unboxing them.
        @JsonCreator
        private GetReceiver(
                @JsonProperty("firmware") URI firmware,
                @JsonProperty("name") String name,
                @JsonProperty("redSkew") Integer redSkew,
                @JsonProperty("greenSkew") Integer greenSkew,
                @JsonProperty("blueSkew") Integer blueSkew,
                @JsonProperty("brightness") Integer brightness,
                @JsonProperty("sharpness") Integer sharpness,
                @JsonProperty("audioEnabled") Boolean audioEnabled,
                @JsonProperty("videoEnabled") Boolean videoEnabled,
                @JsonProperty("parentPort") URI parentPort,
                @JsonProperty("childrenPorts") Map<Integer, URI> childrenPorts) {
            // Java evaluates these arguments before delegating, so every boxed check comes before
            // the firmware and name checks. JSON lacking firmware and audioEnabled reports
            // "audioEnabled may not be null", and the first absent value in argument order is the
            // one reported.
            this(firmware, name,
                    Preconditions.checkNotNull(redSkew, "redSkew may not be null").intValue(),
                    Preconditions.checkNotNull(greenSkew, "greenSkew may not be null").intValue(),
                    Preconditions.checkNotNull(blueSkew, "blueSkew may not be null").intValue(),
                    Preconditions.checkNotNull(brightness, "brightness may not be null").intValue(),
                    Preconditions.checkNotNull(sharpness, "sharpness may not be null").intValue(),
                    Preconditions.checkNotNull(audioEnabled, "audioEnabled may not be null").booleanValue(),
                    Preconditions.checkNotNull(videoEnabled, "videoEnabled may not be null").booleanValue(),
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
                
        /**
         * Jackson derives the property name audioEnabled from this is-getter, which matches the
         * JSON constructor's key.
         */
        public boolean isAudioEnabled() {
            return audioEnabled;
        }
        
        public boolean isVideoEnabled() {
            return videoEnabled;
        }
        
        public URI getParentPort() {
            return parentPort;
        }
        
        public Map<Integer, URI> getChildrenPorts() {
            return childrenPorts;
        }
    }
    
    
    /*
     * A Receiver update sent with a PUT request.
     */
    public static final class PutReceiver {
        /**
         * PutReceiver holds the name, the picture settings and the two flags, but no firmware or
         * ports.
         */
        private final String name;
        private final int redSkew; 
        private final int greenSkew; 
        private final int blueSkew; 
        private final int brightness; 
        private final int sharpness;
        private final boolean audioEnabled; 
        private final boolean videoEnabled; 
        
        /**
         * Public constructor for building an update in Java; its getters yield the same property
         * names as the JSON constructor keys, so Jackson can write the object and read it back.
         */
        public PutReceiver(
                String name,
                int redSkew,
                int greenSkew,
                int blueSkew,
                int brightness,
                int sharpness,
                boolean audioEnabled,
                boolean videoEnabled) {
            // Only null is rejected, so a blank name passes here, unlike GetReceiver.
            Preconditions.checkNotNull(name, "name may not be null");
            this.name = name;
            this.redSkew = redSkew;
            this.greenSkew = greenSkew;
            this.blueSkew = blueSkew;
            this.brightness = brightness;
            this.sharpness = sharpness;
            this.audioEnabled = audioEnabled;
            this.videoEnabled = videoEnabled;
        }
        
        // Null-checks the boxed JSON values before unboxing them.
        @JsonCreator
        private PutReceiver(
                @JsonProperty("name") String name,
                @JsonProperty("redSkew") Integer redSkew,
                @JsonProperty("greenSkew") Integer greenSkew,
                @JsonProperty("blueSkew") Integer blueSkew,
                @JsonProperty("brightness") Integer brightness,
                @JsonProperty("sharpness") Integer sharpness,
                @JsonProperty("audioEnabled") Boolean audioEnabled,
                @JsonProperty("videoEnabled") Boolean videoEnabled) {
            // The unboxing checks run before the delegated name check, so a body missing both name
            // and videoEnabled fails on videoEnabled.
            this(name,
                    Preconditions.checkNotNull(redSkew, "redSkew may not be null").intValue(),
                    Preconditions.checkNotNull(greenSkew, "greenSkew may not be null").intValue(),
                    Preconditions.checkNotNull(blueSkew, "blueSkew may not be null").intValue(),
                    Preconditions.checkNotNull(brightness, "brightness may not be null").intValue(),
                    Preconditions.checkNotNull(sharpness, "sharpness may not be null").intValue(),
                    Preconditions.checkNotNull(audioEnabled, "audioEnabled may not be null").booleanValue(),
                    Preconditions.checkNotNull(videoEnabled, "videoEnabled may not be null").booleanValue());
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
                
        /**
         * Because the JSON constructor rejects a missing audioEnabled, a parsed PutReceiver never
         * falls back to a default false here.
         */
        public boolean isAudioEnabled() {
            return audioEnabled;
        }
        
        public boolean isVideoEnabled() {
            return videoEnabled;
        }
    }
   
}
