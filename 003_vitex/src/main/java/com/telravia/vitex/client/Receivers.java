/*
 * Converts receiver entities from the REST layer into Receiver objects and writes edits back to
 * the server. Reloading is delegated to Operations.post, which returns an Operation that callers
 * can wait for or track. save sends the editable fields with a PUT and maps HTTP failures to the
 * client's exceptions.
 */
package com.telravia.vitex.client;

import com.google.inject.Inject;
import com.telravia.vitex.rest.ReceiverEntity;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.net.URI;

public class Receivers {
    private final Client client;
    private final Operations operations;

    @Inject
    private Receivers(final Client client, final Operations operations) {
        this.client = client;
        this.operations = operations;
    }

    /**
     * Builds a Receiver from a GET entity. The URI is set and the modified flag cleared last,
     * because the constructor's setters mark every new receiver modified.
     */
    Receiver getByEntity(URI uri, ReceiverEntity.GetReceiver entity) throws  IOException  {
        assert uri != null;
        assert entity != null;
        Receiver result = new Receiver(
                entity.getFirmware(),
                entity.getName(),
                entity.getRedSkew(),
                entity.getGreenSkew(),
                entity.getBlueSkew(),
                entity.getBrightness(),
                entity.getSharpness(),
                entity.isAudioEnabled(),
                entity.isVideoEnabled(),
                entity.getParentPort(),
                entity.getChildrenPorts()
        );
        result.setUri(uri);
        result.setModified(false);

        return result;
    }

    /**
     * Posts no entity to the receiver URI under the receiver media type and returns the resulting
     * Operation. When allowCaching is false, a no-cache header is added.
     */
    public Operation reloadByUri(URI uri, boolean allowCaching) throws  EntityNotFoundException, IOException  {
        return operations.post(uri, null, ReceiverEntity.JSON_V1_TYPE, allowCaching);
    }

    public void save(Receiver receiver) throws EntityNotFoundException, EntityTimeoutException, IOException   {
        com.google.common.base.Preconditions.checkNotNull(receiver, "receiver may not be null");
        com.google.common.base.Preconditions.checkArgument(receiver.getUri() != null, "receiver.getUri() may not be null");

        WebResource resource = client.resource(receiver.getUri());
        // Only the name, the colour skews, brightness, sharpness and the audio and video switches
        // are sent; firmware and ports are not part of the PUT.
        ReceiverEntity.PutReceiver entity = new ReceiverEntity.PutReceiver(
                receiver.getName(),
                receiver.getRedSkew(),
                receiver.getGreenSkew(),
                receiver.getBlueSkew(),
                receiver.getBrightness(),
                receiver.getSharpness(),
                receiver.isAudioEnabled(),
                receiver.isVideoEnabled()
        );

        try {
            resource.
                type(ReceiverEntity.JSON_V1_TYPE).
                entity(entity).
                put();
            // Cleared only after put returns, so a failed save leaves the receiver marked
            // modified.
            receiver.setModified(false);
        } catch (ClientHandlerException e) {
            throw new IOException(e);
        } catch (UniformInterfaceException e) {
            ClientResponse response = e.getResponse();
            // Jersey's put throws UniformInterfaceException for a status of 300 or more. GONE and
            // NOT_FOUND become distinct exceptions carrying the response body as message, and any
            // other status becomes an IOException.
            switch (response.getClientResponseStatus()) {
                case GONE:
                    throw new EntityNotFoundException(response.getEntity(String.class));
                case NOT_FOUND:
                    throw new EntityTimeoutException(response.getEntity(String.class));
                default:
                    throw new IOException(e);
            }
        }
    }
}
