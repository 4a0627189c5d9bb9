package com.telravia.vitex.client;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.ToJsonString;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;

public final class Operation extends Resource {
    private ClientResponse response;
    private Integer percentDone;

    public Operation(
            final URI uri, final ClientResponse response,
            final Integer percentDone) {
        // The URI is checked here only; update() validates the response and percent.
        Preconditions.checkNotNull(uri, "uri may not be null");
        Preconditions.checkNotNull(response, "response may not be null");

        setUri(uri);
        // update is reused so the constructor and later refreshes share one validation.
        update(response, percentDone);
    }

    /**
     * @return the percent done in the range [0, 100]. Can be null, in which
     * case the percent complete is unknown.
     */
    public Integer getPercentDone() {
        return percentDone;
    }

    public void update(final ClientResponse response,
            final Integer percentDone) {
        Preconditions.checkNotNull(response, "response may not be null");
        // The range is inclusive, so 0 and 100 are accepted while -1 and 101 are rejected.
        Preconditions.checkArgument(null == percentDone
                || (0 <= percentDone && 100 >= percentDone),
                "percentDone must be null or [0, 100]. Was: " + percentDone);

        this.response = response;
        this.percentDone = percentDone;
    }

    /**
     * @return <tt>true</tt> when the operation has finished, as indicated by
     * {@link #getPercentDone()} returning <tt>100</tt>.
     */
    public boolean isComplete() {
        // Comparing with equals instead of unboxing avoids a NullPointerException when percentDone
        // is null (unknown).
        return Integer.valueOf(100).equals(percentDone);
    }

    /**
     * @return the {@link ClientResponse} detailing the state of the Operation.
     *
     * @see ClientResponse#getClientResponseStatus()
     * @see ClientResponse#getEntity(Class)
     * @see ClientResponse#getEntityInputStream()
     * @see ClientResponse#getHeaders()
     */
    public ClientResponse getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return super.toString(new ToJsonString(getClass().getName()))
                .putAllFields(Operation.class, this).toString();
    }
}
