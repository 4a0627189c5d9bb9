/*
 * Converts hub GET entities into Hub objects and writes local edits back with an HTTP PUT.
 * getByEntity gives a Hub whose modified flag is cleared, reloadByUri posts a re-sync request
 * through Operations, and save sends the name and all five video settings, then maps error
 * statuses to checked exceptions.
 */
package com.telravia.vitex.client;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.telravia.vitex.rest.HubEntity;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.net.URI;

/**
 * A client class for dealing with {@link Hub} instances.
 */
public class Hubs {
    private final Client client;
    private final Operations operations;

    @Inject
    private Hubs(final Client client, final Operations operations) {
        this.client = client;
        this.operations = operations;
    }

    /*package*/ Hub getByEntity(
            final URI uri,
            final HubEntity.GetHub entity) throws IOException {
        assert null != uri;
        assert null != entity;

        final Hub result = new Hub(
                entity.getFirmware(),
                entity.getName(),
                entity.getRedSkew(),
                entity.getGreenSkew(),
                entity.getBlueSkew(),
                entity.getBrightness(),
                entity.getSharpness(),
                entity.getParentPort(),
                entity.getChildrenPorts());
        result.setUri(uri);
        // Cleared because the Hub constructor's setName call always marks a new instance modified.
        result.setModified(false);

        return result;
    }

    /**
     * Requests a no-longer-current Hub by URI.
     *
     * @return An {@link Operation} instance from the server, represents the
     * state the re-sync when complete.
     */
    public Operation reloadByUri(final URI uri, final boolean allowCaching)
            throws EntityNotFoundException, IOException {
        // POSTs a null body with the hub JSON v1 type to the hub's own URI; the Operation reports
        // progress of the re-sync.
        return operations.post(uri, null, HubEntity.JSON_V1_TYPE, allowCaching);
    }

    /**
     * Persists any mutable state of this Hub.
     */
    public void save(final Hub hub)
            throws EntityNotFoundException, EntityTimeoutException, IOException {
        Preconditions.checkNotNull(hub, "hub may not be null");
        Preconditions.checkArgument(null != hub.getUri(), "hub.getUri() may not be null");

        final WebResource resource = client.resource(hub.getUri());
        // Every mutable field goes into the PUT, firmware excepted, so unchanged values are resent
        // too.
        final HubEntity.PutHub entity = new HubEntity.PutHub(
                hub.getName(),
                hub.getRedSkew(),
                hub.getGreenSkew(),
                hub.getBlueSkew(),
                hub.getBrightness(),
                hub.getSharpness());

        try {
            resource.type(HubEntity.JSON_V1_TYPE).entity(entity).put();

            // Runs only after a successful PUT; a failed save leaves the flag set.
            hub.setModified(false);
        } catch (final ClientHandlerException e) {
            throw new IOException(e);
        } catch (final UniformInterfaceException e) {
            final ClientResponse response = e.getResponse();
            // 410 Gone maps to EntityNotFoundException and 404 Not Found to
            // EntityTimeoutException, both with the response body; 403 and every other status fall
            // through to IOException, as this switch has no Forbidden case.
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
