/*
 * Reads and writes a receiver's settings over a serial link. Flag reads and writes build small
 * request packets, queue them on a WorkerThread and decode the replies with parser handlers; name
 * calls go to SerialDispatchers and video-property calls go to SerialHubs. getReceiver chains four
 * asynchronous reads (name, video properties, audio flag, video flag) through one GetReceiver,
 * which passes itself as the callback for each step and builds a SerialReceiver at the end.
 * setReceiver walks a SetReceiver through the same order of writes, skipping name and flag writes
 * whose old and new values match, and finishes with the injected nullResponse. Each chain has at
 * most one request outstanding at a time.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.Strings;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.Map;

import org.jperipheral.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialReceivers {
    
    private final SerialDispatchers dispatchers;
    private final SerialHubs hubs;
    private final WorkerThread worker;
    /**
     * Completion value handed back when setReceiver finishes; the same injected instance is
     * returned whichever writes were actually sent.
     */
    private final ResponsePacket nullResponse;
    private final Logger log;
    
    @Inject
    public SerialReceivers(SerialDispatchers dispatchers,
                           SerialHubs hubs,
                           WorkerThread worker,
                           @Named("null") ResponsePacket nullResponse) {
        this.log = LoggerFactory.getLogger(SerialReceivers.class);
        this.dispatchers = dispatchers;
        this.hubs = hubs;
        this.worker = worker;
        this.nullResponse = nullResponse;
    }

    <A> void getName(SerialPort serverPort,
                     ByteBuffer path,
                     A attachment,
                     CompletionHandler<? super String, A> handler) {
        // Delegates with no checks of its own; the name calls go to SerialDispatchers, while the
        // video-property calls below go to SerialHubs.
        dispatchers.getDeviceName(serverPort, path, attachment, handler);
    }

    <A> void setName(SerialPort serverPort,
                     ByteBuffer path,
                     String name,
                     A attachment,
                     CompletionHandler<? super ResponsePacket, A> handler) {
        dispatchers.setDeviceName(serverPort, path, name, attachment, handler);
    }

    <A> void getVideoProperty(SerialPort serverPort,
                              ByteBuffer path,
                              A attachment,
                              VideoPropertyType key,
                              CompletionHandler<? super VideoPropertyResult, A> handler) {
        hubs.getVideoProperty(serverPort, path, attachment, key, handler);
    }

    <A> void setVideoProperty(SerialPort serverPort,
                              ByteBuffer path,
                              A attachment,
                              VideoPropertyType key,
                              int value,
                              CompletionHandler<? super ResponsePacket, A> handler) {
        // The delegate takes key and value before the attachment, unlike this method's own
        // parameter order.
        hubs.setVideoProperty(serverPort, path, key, value, attachment, handler);
    }

    <A> void getVideoProperties(SerialPort serverPort,
                                ByteBuffer path,
                                A attachment,
                                CompletionHandler<? super VideoPropertiesResult, A> handler) {
        hubs.getVideoProperties(serverPort, path, attachment, handler);
    }

    <A> void setVideoProperties(SerialPort serverPort,
                                ByteBuffer path,
                                VideoProperties oldValue,
                                VideoProperties newValue,
                                A attachment,
                                CompletionHandler<? super ResponsePacket, A> handler) {
        hubs.setVideoProperties(serverPort, path, oldValue, newValue, attachment, handler);
    }

    <A> void isAudioEnabled(SerialPort serverPort,
                            ByteBuffer path,
                            A attachment,
                            CompletionHandler<? super Boolean, A> handler) {
        Preconditions.checkNotNull(serverPort, "serverPort may not be null");
        Preconditions.checkNotNull(path, "path may not be null");
        Preconditions.checkNotNull(handler, "handler may not be null");
        AudioEnabledParser<A> onResponse = new AudioEnabledParser<>(handler);
        // One-byte request in which the RequestType ordinal is the command code; checkedCast
        // throws IllegalArgumentException if that ordinal exceeded 255.
        ByteBuffer data = ByteBuffer.allocate(1);
        data.put(UnsignedBytes.checkedCast(RequestType.IS_AUDIO_ENABLED.ordinal()));
        // flip sets the limit to the one byte written and the position to zero; without it the
        // buffer would have no remaining bytes to send.
        data.flip();
        // onResponse is the completion handler given to the worker for the reply packet, and it
        // turns that reply into the Boolean or a failure for handler.
        worker.addRequest(serverPort, path, data, attachment, onResponse);
    }

    public <A> void setAudioEnabled(SerialPort serverPort,
                             ByteBuffer path,
                             boolean audioEnabled,
                             A attachment,
                             CompletionHandler<? super ResponsePacket, A> handler) {
        Preconditions.checkNotNull(serverPort, "serverPort may not be null");
        Preconditions.checkNotNull(path, "path may not be null");
        Preconditions.checkNotNull(handler, "handler may not be null");
        // SetPropertyParser reports a ResponsePacket only when the reply's response type does not
        // throw and no bytes follow it.
        SetPropertyParser<A> onResponse = new SetPropertyParser<>(handler);
        ByteBuffer data = ByteBuffer.allocate(2);
        data.put(UnsignedBytes.checkedCast(RequestType.SET_AUDIO_ENABLED.ordinal()));
        // Two-byte request: the command code, then 1 for enabled or 0 for disabled. For example,
        // enabling audio sends the SET_AUDIO_ENABLED ordinal followed by 1.
        if (audioEnabled) {
            data.put(UnsignedBytes.checkedCast(1));
        } else {
            data.put(UnsignedBytes.checkedCast(0));
        }
        data.flip();
        worker.addRequest(serverPort, path, data, attachment, onResponse);
    }

    <A> void isVideoEnabled(SerialPort serverPort,
                            ByteBuffer path,
                            A attachment,
                            CompletionHandler<? super Boolean, A> handler) {
        Preconditions.checkNotNull(serverPort, "serverPort may not be null");
        Preconditions.checkNotNull(path, "path may not be null");
        Preconditions.checkNotNull(handler, "handler may not be null");
        // Same one-byte request as isAudioEnabled, with the reply decoded by VideoEnabledParser,
        // which accepts only 0 or 1.
        VideoEnabledParser<A> onResponse = new VideoEnabledParser<>(handler);
        ByteBuffer data = ByteBuffer.allocate(1);
        data.put(UnsignedBytes.checkedCast(RequestType.IS_VIDEO_ENABLED.ordinal()));
        data.flip();
        worker.addRequest(serverPort, path, data, attachment, onResponse);
    }

    <A> void setVideoEnabled(SerialPort serverPort,
                             ByteBuffer path,
                             boolean videoEnabled,
                             A attachment,
                             CompletionHandler<? super ResponsePacket, A> handler) {
        Preconditions.checkNotNull(serverPort, "serverPort may not be null");
        Preconditions.checkNotNull(path, "path may not be null");
        Preconditions.checkNotNull(handler, "handler may not be null");
        SetPropertyParser<A> onResponse = new SetPropertyParser<>(handler);
        ByteBuffer data = ByteBuffer.allocate(2);
        // Same two-byte layout as setAudioEnabled, with the SET_VIDEO_ENABLED ordinal as the
        // command code.
        data.put(UnsignedBytes.checkedCast(RequestType.SET_VIDEO_ENABLED.ordinal()));
        if (videoEnabled) {
            data.put(UnsignedBytes.checkedCast(1));
        } else {
            data.put(UnsignedBytes.checkedCast(0));
        }
        data.flip();
        worker.addRequest(serverPort, path, data, attachment, onResponse);
    }

    <A> void getReceiver(SerialPort serverPort,
                         ByteBuffer path,
                         GetTypeResult getTypeResult,
                         A attachment,
                         CompletionHandler<? super SerialReceiver, A> handler) {
        // Firmware version and output-port count are taken from getTypeResult rather than
        // requested again, so it must be non-null before any request is sent.
        Preconditions.checkNotNull(getTypeResult, "getTypeResult may not be null");
        // Starts the chain with the name read; GetReceiver then issues each following read from
        // its completed method.
        getName(serverPort, path, attachment,
            new SerialReceivers.GetReceiver<>(serverPort, path, getTypeResult,
                                              handler));
    }

    <A> void setReceiver(SerialPort serverPort,
                         ByteBuffer path,
                         SerialReceiver oldValue,
                         SerialReceiver newValue,
                         A attachment,
                         CompletionHandler<? super ResponsePacket, A> handler) {
        // nextPhase is called directly to send the first needed write; later phases run from
        // SetReceiver.completed as each acknowledgement arrives.
        new SerialReceivers.SetReceiver<>(serverPort, path, oldValue, newValue, handler).nextPhase(attachment);
    }

    /**
     * Stores reply values in properties and uses the map's size as its phase counter. Taking
     * Object results lets one instance serve as the handler for the String, VideoPropertiesResult
     * and Boolean reads.
     */
    private class GetReceiver<A> implements CompletionHandler<Object, A> {

        private final SerialPort serverPort;
        private final ByteBuffer path;
        private final GetTypeResult getTypeResult;
        /**
         * Holds the keys deviceName, videoProperties and audioEnabled. The last reply, the video
         * flag, is used directly and never stored, so the size stays between 0 and 3.
         */
        private final Map<String, Object> properties = new HashMap<>();
        private final CompletionHandler<? super SerialReceiver, A> handler;

        public GetReceiver(SerialPort serverPort,
                           ByteBuffer path,
                           GetTypeResult getTypeResult,
                           CompletionHandler<? super SerialReceiver, A> handler) {
            assert serverPort != null;
            assert path != null;
            assert getTypeResult != null;
            assert handler != null;
            this.serverPort = serverPort;
            // Stored as a read-only view of Buffers.clone(path), so nothing reached through this
            // handler can write to those bytes.
            this.path = Buffers.clone(path).asReadOnlyBuffer();
            this.getTypeResult = getTypeResult;
            this.handler = handler;
        }

        @Override
        public void completed(Object value, A attachment) {
            if (log.isDebugEnabled()) {
                // Uses path.duplicate() so the hex conversion has its own position and leaves the
                // stored buffer's position untouched for the requests that follow.
                log.debug("path: " + Strings.toHex(path.duplicate()) +
                          ", phase: " + properties.size() +
                          ", got: " + value);
            }
            try {
                // Trace: the name reply arrives at size 0, stores deviceName and asks for video
                // properties. Their reply at size 1 asks for audio, the audio reply at size 2 asks
                // for video, and at size 3 all four values are in hand.
                switch (properties.size()) {
                    case 0:
                        properties.put("deviceName", value);
                        getVideoProperties(serverPort, path, attachment, this);
                        break;
                    case 1:
                        properties.put("videoProperties", value);
                        isAudioEnabled(serverPort, path, attachment, this);
                        break;
                    case 2:
                        properties.put("audioEnabled", value);
                        isVideoEnabled(serverPort, path, attachment, this);
                        break;
                    case 3:
                        String deviceName = (String) properties.get("deviceName");
                        assert deviceName != null;
                        VideoPropertiesResult videoProperties = (VideoPropertiesResult) properties.get("videoProperties");
                        assert videoProperties != null;
                        Boolean audioEnabled = (Boolean) properties.get("audioEnabled");
                        assert audioEnabled != null;
                        Boolean videoEnabled = (Boolean) value;
                        assert videoEnabled != null;
                        // The SerialReceiver constructor checks everything again, so a bad name,
                        // for example one of 21 characters, throws IllegalArgumentException here
                        // and is routed through the catch below.
                        SerialReceiver result = new SerialReceiver(serverPort,
                                                                   path,
                                                                   getTypeResult.getFirmwareVersion(),
                                                                   getTypeResult.getOutputPorts(),
                                                                   deviceName,
                                                                   videoProperties.getRedSkew(),
                                                                   videoProperties.getGreenSkew(),
                                                                   videoProperties.getBlueSkew(),
                                                                   videoProperties.getBrightness(),
                                                                   videoProperties.getSharpness(),
                                                                   audioEnabled,
                                                                   videoEnabled);
                        handler.completed(result, attachment);
                        break;
                    default:
                        handler.failed(new AssertionError("Unexpected case: " + properties.size()), attachment);
                }
            } catch (RuntimeException | Error e) {
                failed(e, attachment);
                throw e;
            }
        }

        @Override
        public void failed(Throwable t, A attachment) {
            handler.failed(t, attachment);
        }

    }

    /**
     * Drives the writes as a state machine over phase. It is both the starter, through nextPhase,
     * and the handler for every write it sends, whose replies are ResponsePackets.
     */
    private class SetReceiver<A> implements CompletionHandler<ResponsePacket, A> {

        private final SerialPort serverPort;
        private final ByteBuffer path;
        private final SerialReceiver oldValue;
        private final SerialReceiver newValue;
        private final CompletionHandler<? super ResponsePacket, A> handler;
        /**
         * Number of phases already entered; nextPhase increments it before dispatching on phase -
         * 1, so case 0 runs while phase equals 1.
         */
        private int phase;

        public SetReceiver(SerialPort serverPort,
                           ByteBuffer path,
                           SerialReceiver oldValue,
                           SerialReceiver newValue,
                           CompletionHandler<? super ResponsePacket, A> handler) {
            assert serverPort != null;
            assert path != null;
            assert oldValue != null;
            assert newValue != null;
            assert handler != null;
            this.serverPort = serverPort;
            this.path = Buffers.clone(path).asReadOnlyBuffer();
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.handler = handler;
        }

        @Override
        public void completed(ResponsePacket response, A attachment) {
            if (log.isDebugEnabled()) {
                log.debug("path: " + Strings.toHex(path.duplicate()) +
                          ", phase: " + phase +
                          ", got: " + response);
            }
            try {
                // A reply whose response type throws ParsingException stops the chain at
                // handler.failed; otherwise the next needed write is sent.
                response.getType().throwException();
            } catch (ParsingException e) {
                handler.failed(e, attachment);
                return;
            }
            nextPhase(attachment);
        }

        @Override
        public void failed(Throwable t, A attachment) {
            handler.failed(t, attachment);
        }

        /**
         * Called once to start and then after each acknowledged write. Each call returns only
         * after sending a write or notifying handler, so at most one write is pending.
         */
        public void nextPhase(A attachment) {
            // Each phase either sends a request and waits for its response, or skips to the next phase
            while (true) {
                phase++;
                switch (phase - 1) {
                    case 0:
                        // Skipped when the names are equal by equals; for example, renaming "Desk"
                        // to "Desk" sends nothing and falls through to the video-properties phase.
                        if (!oldValue.getDeviceName().equals(newValue.getDeviceName())) {
                            setName(serverPort, path, newValue.getDeviceName(), attachment, this);
                            return;
                        }
                        continue;
                    case 1:
                        // Always sent, unlike the other write phases; both the old and new
                        // settings are passed to SerialHubs.
                        setVideoProperties(serverPort, path, oldValue, newValue, attachment, this);
                        return;
                    case 2:
                        // This parses as (!old) == new, which holds exactly when the flags differ.
                        // Old false and new true gives true == true, so the write is sent; equal
                        // flags skip it.
                        if (!oldValue.isAudioEnabled() == newValue.isAudioEnabled()) {
                            setAudioEnabled(serverPort, path, newValue.isAudioEnabled(), attachment, this);
                            return;
                        }
                        continue;
                    case 3:
                        if (!oldValue.isVideoEnabled() == newValue.isVideoEnabled()) {
                            setVideoEnabled(serverPort, path, newValue.isVideoEnabled(), attachment, this);
                            return;
                        }
                        continue;
                    case 4:
                        // Reached after phase 3 is sent or skipped; the caller gets the injected
                        // nullResponse rather than any device reply.
                        handler.completed(nullResponse, attachment);
                        return;
                    default:
                        // Reachable only if nextPhase runs again after completion, for example
                        // through a repeated reply.
                        handler.failed(new AssertionError("Unexpected phase: " + phase), attachment);
                        return;
                }
            }
        }

    }

}
