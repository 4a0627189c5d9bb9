/*
 * Collects every VideoPropertyType value for one device by reading them one at a time through
 * SerialHubs, passing itself as the callback for each read. Each reply is stored in values, keyed
 * by property. The next request is always for the first constant, in declaration order, that is
 * still missing. Once none is missing, a VideoPropertiesResult is built and passed on, so only one
 * read is ever outstanding.
 */
package com.telravia.vitex.serial;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.Map;

import org.jperipheral.SerialPort;

final class VideoPropertiesParser<A> implements CompletionHandler<VideoPropertyResult, A> {

    private final SerialHubs hubs;
    private final SerialPort serverPort;
    private final ByteBuffer path;
    private final CompletionHandler<? super VideoPropertiesResult, A> handler;
    private final Map<VideoPropertyType, Integer> values = new HashMap<>();

    public VideoPropertiesParser(SerialHubs hubs,
                                 SerialPort serverPort,
                                 ByteBuffer path,
                                 CompletionHandler<? super VideoPropertiesResult, A> handler) {
        assert hubs != null;
        assert serverPort != null;
        assert path != null;
        assert handler != null;
        this.hubs = hubs;
        this.serverPort = serverPort;
        this.path = path;
        this.handler = handler;
    }

    @Override
    public void completed(VideoPropertyResult result, A attachment) {
        // Store result
        values.put(result.getKey(), result.getValue());
        // Any property missing?
        for (VideoPropertyType key : VideoPropertyType.values()) {
            if (!values.containsKey(key)) {
                hubs.getVideoProperty(serverPort, path, attachment, key, this);
                return;
            }
        }
        // Complete
        handler.completed(new VideoPropertiesResult(values.get(VideoPropertyType.RED_SKEW),
                                                    values.get(VideoPropertyType.GREEN_SKEW),
                                                    values.get(VideoPropertyType.BLUE_SKEW),
                                                    values.get(VideoPropertyType.BRIGHTNESS),
                                                    values.get(VideoPropertyType.SHARPNESS)),
                          attachment);
    }

    @Override
    public void failed(Throwable t, A attachment) {
        handler.failed(t, attachment);
    }

}
