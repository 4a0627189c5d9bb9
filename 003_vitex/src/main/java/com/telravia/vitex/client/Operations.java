/*
 * Runs server-side operations over Jersey: a POST answers with a Location naming an operation
 * resource, and that resource is then read by GET until the Operation reports completion. post
 * starts the work, reload refreshes an existing Operation in place, and getNextPoll turns the Date
 * and Expires headers into a polling delay. waitFor polls on the caller's own thread.
 * trackOperation, on a network executor thread, starts a chain of SwingWorker tasks that
 * reschedule themselves and report progress and the final response to a JProgressBar and a
 * CompletionHandler on the Swing event thread. When an operation entity carries a response code,
 * that code overrides the HTTP status of the stored response.
 */
package com.telravia.vitex.client;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.telravia.vitex.client.desktop.NetworkExecutor;
import com.telravia.vitex.rest.OperationEntity;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.header.HttpDateFormat;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.CompletionHandler;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice builds it through the private constructor. Its fields hold no state for any one operation,
 * so a single instance can serve many operations.
 */
public class Operations {
    private final Client client;
    /**
     * Executor for network work: doInBackground and trackOperation assert that they run on one of
     * its threads, and later polls are scheduled on it.
     */
    private final NetworkExecutor networkThread;
    private final Logger log = LoggerFactory.getLogger(Operations.class);

    @Inject
    private Operations(final Client client, NetworkExecutor networkThread) {
        this.client = client;
        this.networkThread = networkThread;
    }

    /**
     * Posts the entity, then follows the Location header with a GET of the operation. A GONE reply
     * to the POST gives EntityNotFoundException, and any other status of 300 or more gives
     * IOException. If the operation GET itself fails, the Operation holds that response and a
     * null percentage.
     */
    Operation post(URI uri, Object entity, MediaType mediaType, boolean allowCaching) throws  EntityNotFoundException, IOException {
        WebResource deviceResource = client.resource(UriBuilder.fromUri(uri).build());
        ClientResponse deviceResponse;

        try {
            WebResource.Builder builder = deviceResource.type(mediaType);

            // When caching is not allowed, a no-cache Cache-Control header asks that no cached
            // reply be used for the POST.
            if (!allowCaching) {
                builder.header(HttpHeaders.CACHE_CONTROL, "no-cache");
            }

            deviceResponse = builder.post(ClientResponse.class, entity);
        } catch (ClientHandlerException e) {
            throw new IOException(e);
        }

        ClientResponse.Status status = deviceResponse.getClientResponseStatus();
        // Only the status and the headers are read, so the connection is released here.
        deviceResponse.close();

        if (status == ClientResponse.Status.GONE) {
            throw new EntityNotFoundException(uri.toString());
        }

        if (status.getStatusCode() >= 300) {
            throw new IOException(new UniformInterfaceException(deviceResponse, false));
        }

        // The Location header of a successful POST names the operation resource that is read from
        // here on.
        URI operationUri = deviceResponse.getLocation();
        WebResource operation = client.resource(UriBuilder.fromUri(operationUri).build());
        ClientResponse operationResponse;
        try {
            operationResponse = operation.
                    accept(OperationEntity.JSON_V1_TYPE).
                    get(ClientResponse.class);
        } catch (ClientHandlerException e) {
            throw new IOException(e);
        }

        status = operationResponse.getClientResponseStatus();
        ClientResponse result;
        Integer percentDone;
        // A failing GET is not thrown; its error response is kept so the Operation can carry it
        // back to the caller.
        if (status.getStatusCode() >= 300) {
            result = operationResponse;
            percentDone = null;
        } else {
            OperationEntity.GetOperation operationState =
                    operationResponse.getEntity(OperationEntity.GetOperation.class);
            percentDone = operationState.getPercentDone();

            // A response code in the operation entity replaces the GET's own status, e.g. a 200
            // GET whose entity reports 404 is stored as 404.
            if (operationState.getResponseCode() != null) {
                operationResponse.setStatus(operationState.getResponseCode());
            }

            result = operationResponse;
        }

        return new Operation(operationUri, result, percentDone);
    }

    /**
     * Refreshes an existing Operation from its URI. GONE becomes EntityNotFoundException with the
     * body as message, and any other status of 300 or more becomes IOException with the reason
     * phrase. Otherwise the response and percentage replace the operation's own.
     */
    public void reload(Operation operation) throws IOException, EntityNotFoundException {
        com.google.common.base.Preconditions.checkNotNull(operation, "operation may not be null");

        WebResource resource = client.resource(UriBuilder.fromUri(operation.getUri()).build());
        ClientResponse response;
        try {
            response = resource.
                accept(OperationEntity.JSON_V1_TYPE).
                get(ClientResponse.class);
        } catch (ClientHandlerException e) {
            throw new IOException(e);
        }

        ClientResponse.Status status = response.getClientResponseStatus();
        if (status.getStatusCode() >= 300) {
            switch(status) {
                case GONE:
                    throw new EntityNotFoundException(response.getEntity(String.class));
                default:
                    throw new IOException(status.getReasonPhrase());
            }
        }

        // Buffers the entity and marks the stream so that, after the GetOperation is read, reset
        // rewinds it and the response stored in the operation can be read again.
        response.bufferEntity();
        InputStream in = response.getEntityInputStream();
        in.mark(in.available());
        OperationEntity.GetOperation entity = response.getEntity(OperationEntity.GetOperation.class);
        in.reset();
        Integer percentDone = entity.getPercentDone();
        // As in post, an entity response code overrides the HTTP status that the operation will
        // report.
        if (entity.getResponseCode() != null) {
            response.setStatus(entity.getResponseCode());
        }
        operation.update(response, percentDone);
    }

    /**
     * Blocks the calling thread, re-polling until complete. On interruption it logs, keeps the
     * interrupt status and returns, so the operation may still be incomplete.
     */
    public void waitFor(Operation operation) throws IOException, EntityNotFoundException {
        try {
            while (!operation.isComplete()) {
                log.debug("Waiting for {} to complete", operation);
                // Sleeps first, using the stored response's headers, then reloads. With no usable
                // headers each round waits 300 ms, with none of the 1000 ms floor that scheduled
                // polls get.
                TimeUnit.MILLISECONDS.sleep(getNextPoll(operation).getMillis());
                reload(operation);
            }
        } catch (InterruptedException e) {
            log.warn("", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Milliseconds. Scheduled polls never wait less than this, and 3/10 of it, 300 ms, is the
     * default delay when the headers are missing or unreadable.
     */
    private final int MAX_POLL_RATE = 1000;

    /**
     * Takes the wait before the next poll from the stored response's Date and Expires headers: a
     * Date two seconds before Expires gives 2000 ms. If either header is absent or fails to parse,
     * the delay is 300 ms. An Expires earlier than Date yields a negative duration, which
     * TimeUnit.sleep treats as no wait.
     */
    public Duration getNextPoll(Operation operation) {
        String expiresHeader = operation.getResponse().
                getHeaders().
                getFirst(HttpHeaders.EXPIRES);
        String dateHeader = operation.getResponse().
                getHeaders().
                getFirst(HttpHeaders.DATE);

        if (expiresHeader == null || dateHeader == null) {
            return Duration.millis(MAX_POLL_RATE * 3 / 10);
        } else {
            try {
                DateTime expires = new DateTime(HttpDateFormat.readDate(expiresHeader));
                DateTime date = new DateTime(HttpDateFormat.readDate(dateHeader));

                return new Duration(date, expires);
            } catch (ParseException e) {
                log.warn("", e);
                return Duration.millis(MAX_POLL_RATE * 3 / 10);
            }
        }
    }

    /**
     * Performs one poll of an operation. doInBackground reloads it and, if it is incomplete,
     * schedules a fresh TrackOperation on the network executor, so a chain of workers keeps
     * polling until completion. Each instance publishes one percentage to process on the event
     * thread and reports failures in done.
     */
    private class TrackOperation<A> extends SwingWorker<Void, Integer> {
        private final Operation operation;
        private final JProgressBar progress;
        private Integer previousPercentDone;
        private final A attachment;
        private final CompletionHandler<ClientResponse, A> handler;

        public TrackOperation(Operation operation, JProgressBar progress,  A attachment, CompletionHandler<ClientResponse, A> handler) {
            Preconditions.checkNotNull(operation, "operation may not be null");
            Preconditions.checkNotNull(progress, "progress may not be null");
            Preconditions.checkNotNull(handler, "handler may not be null");

            this.operation = operation;
            this.progress = progress;
            this.attachment = attachment;
            this.handler = handler;
        }

        @Override
        protected Void doInBackground() throws Exception {
            assert networkThread.isMember();

            reload(operation);

            Integer percentDone = operation.getPercentDone();

            publish(percentDone);
            log.debug("percentDone: {}", percentDone);
            if (!operation.isComplete()) {
                // The delay is at least MAX_POLL_RATE: the 300 ms default becomes 1000 ms, while a
                // 2500 ms delay taken from the headers is kept.
                long nextPoll = Math.max(MAX_POLL_RATE, getNextPoll(operation).getMillis());
                networkThread.schedule(
                        new TrackOperation<>(operation, progress, attachment, handler),
                        nextPoll,
                        TimeUnit.MILLISECONDS
                );
            }

            return null;
        }

        @Override
        protected void process(List<Integer> values) {
            assert !values.isEmpty();

            Integer percentDone = values.get(values.size() - 1);
            if (percentDone == previousPercentDone) {
                progress.setIndeterminate(true);
                progress.setValue(progress.getMaximum());
            } else if (!Integer.valueOf(100).equals(percentDone)) {
                previousPercentDone = percentDone;
                progress.setIndeterminate(percentDone == null);
                progress.setValue(percentDone == null ? progress.getMaximum() : percentDone);
            } else {
                try {
                    handler.completed(operation.getResponse(), attachment);
                } catch (RuntimeException | Error e) {
                    log.error("", e);
                }
            }
        }

        @Override
        protected void done() {
            try {
                get();
            } catch (InterruptedException | ExecutionException e) {
                Throwable cause = e.getCause();

                if (cause instanceof IOException || cause instanceof EntityNotFoundException) {
                    try {
                        handler.failed(cause, attachment);
                    } catch (RuntimeException | Error handlerFailure) {
                        log.error("", handlerFailure);
                    }
                } else {
                    log.error("", cause);
                }
            }
        }
    }

    /**
     * Must be called on a network executor thread. It shows and primes the progress bar on the
     * event thread, then runs the first TrackOperation synchronously through SwingWorker.run, so
     * doInBackground stays on the calling thread and its own assertion holds.
     */
    public <A> void  trackOperation(final Operation operation, final JProgressBar progress, final A attachment, final CompletionHandler<ClientResponse, A> handler) {
        assert networkThread.isMember();
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                progress.setVisible(true);
                Integer percentDone = operation.getPercentDone();
                progress.setIndeterminate(percentDone == null);
                if (percentDone == null) {
                    // An unknown percentage starts the bar at 0 in indeterminate mode.
                    progress.setValue(0);
                } else {
                    progress.setValue(percentDone);
                }
            }
        });

        new TrackOperation(operation, progress, attachment, handler).run();
    }

}
