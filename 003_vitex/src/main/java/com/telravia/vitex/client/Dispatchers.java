/*
 * Turns server entities into Dispatcher objects and pushes local changes back over HTTP.
 * getByEntity maps a GET entity to a fresh Dispatcher with a clean modified flag, reloadByUri asks
 * the server to re-sync through the shared Operations helper, and save PUTs the name and EDID and
 * maps HTTP error statuses to checked exceptions.
 */
package com.telravia.vitex.client;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.telravia.vitex.rest.DispatcherEntity;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.net.URI;

/**
 * A client class for dealing with {@link Dispatcher} instances.
 */
public class Dispatchers {
    private final Client client;
    private final Operations operations;

    @Inject
    private Dispatchers(final Client client, final Operations operations) {
        this.client = client;
        this.operations = operations;
    }

    /*package*/ Dispatcher getByEntity(
            final URI uri,
            final DispatcherEntity.GetDispatcher entity) throws IOException {
        // These checks run only when assertions are enabled with -ea.
        assert null != uri;
        assert null != entity;

        final Dispatcher result = new Dispatcher(
                entity.getFirmware(),
                entity.getName(),
                entity.getEdid(),
                entity.getFactoryEdid(),
                entity.getParentPort(),
                entity.getChildrenPorts());
        result.setUri(uri);
        // The Dispatcher constructor marks the object modified through its setters, so the flag is
        // cleared to show it matches the server copy.
        result.setModified(false);

        return result;
    }

    /**
     * Requests a no-longer-current Dispatcher by URI.
     *
     * @return An {@link Operation} instance from the server, represents the
     * state the re-sync when complete.
     */
    public Operation reloadByUri(final URI uri, final boolean allowCaching)
            throws EntityNotFoundException, IOException {
        // Sends a POST with no body to the dispatcher's URI, tagged with the version 1 JSON media
        // type; the returned Operation tracks the re-sync.
        return operations.post(uri, null, DispatcherEntity.JSON_V1_TYPE, allowCaching);
    }

    /**
     * Persists any mutable state of this Dispatcher.
     */
    public void save(final Dispatcher dispatcher)
            throws EntityNotFoundException, EntityTimeoutException,
                    ForbiddenOperationException, IOException {
        Preconditions.checkNotNull(dispatcher, "dispatcher may not be null");
        Preconditions.checkArgument(null != dispatcher.getUri(),
                "dispatcher.getUri() may not be null");

        final WebResource resource = client.resource(dispatcher.getUri());
        // Only the name and, when present, the EDID are sent; firmware and factory EDID are never
        // part of the PUT.
        final DispatcherEntity.PutDispatcher entity = new DispatcherEntity.PutDispatcher(dispatcher.getName());
        if (null != dispatcher.getEdid()) {
            entity.setEdid(dispatcher.getEdid());
        }

        try {
            resource.type(DispatcherEntity.JSON_V1_TYPE).entity(entity).put();

            // Reached only when the PUT succeeds; on any exception the flag stays set, so the
            // object still shows unsaved changes.
            dispatcher.setModified(false);
        } catch (final ClientHandlerException e) {
            throw new IOException(e);
        } catch (final UniformInterfaceException e) {
            final ClientResponse response = e.getResponse();
            // Status mapping: 410 Gone becomes EntityNotFoundException, 404 Not Found becomes
            // EntityTimeoutException, 403 Forbidden becomes ForbiddenOperationException, each
            // carrying the response body as its message; any other status becomes IOException.
            switch (response.getClientResponseStatus()) {
            case GONE:
                throw new EntityNotFoundException(response.getEntity(String.class));
            case NOT_FOUND:
                throw new EntityTimeoutException(response.getEntity(String.class));
            case FORBIDDEN:
                throw new ForbiddenOperationException(response.getEntity(String.class));
            default:
                throw new IOException(e);
            }
        }
    }
}
