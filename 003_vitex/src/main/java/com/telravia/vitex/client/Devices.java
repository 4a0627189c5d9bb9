package com.telravia.vitex.client;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.Futures;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.telravia.vitex.rest.DispatcherEntity;
import com.telravia.vitex.rest.DisplayEntity;
import com.telravia.vitex.rest.FirmwareEntity;
import com.telravia.vitex.rest.HubEntity;
import com.telravia.vitex.rest.PortEntity;
import com.telravia.vitex.rest.PortsEntity;
import com.telravia.vitex.rest.ReceiverEntity;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Executes device operations.
 * <p>The Devices service executes simple operations which involve a single
 * device in a straightforward conversation (i.e. short-lived).
 * <p>Asynchronous operations return an {@link Operation Operation} object
 * which can be waited for through the {@link Operations Operations} service.
 */
public class Devices{
	private final Client client;
	private final Operations operations;
	private final Dispatchers dispatchers;
	private final Hubs hubs;
	private final Receivers receivers;
	private final Displays displays;
	private final URI dataServer;
	private final Logger log = LoggerFactory.getLogger(Devices.class);
	
	@Inject
	private Devices(final Client client, final Operations operations,
		final Dispatchers dispatchers, final Hubs hubs, final Receivers receivers, final Displays displays,
		@Named("dataServer") final URI dataServer){
		this.client = client;
		this.operations = operations;
		this.dispatchers = dispatchers;
		this.hubs = hubs;
		this.receivers = receivers;
		this.displays = displays;
		this.dataServer = dataServer;
	}
	
	/** Instruct the data server to reload its root ports (asynchronous).
	 * <p>Posts to the data server's {@code ports/} resource.
	 * @return An operation object for the reload request. The initiating program can
	 * wait for it through {@link Operations#waitFor(Operation) waitFor}.
	 */
	public Operation reloadRootPorts() throws IOException{
		// Posting to the ports collection is not expected to report a missing entity, so a
		// not-found result is treated as an internal error.
		try{
			return operations.post(
				UriBuilder.fromUri(dataServer).path("ports/").build(),
				null, PortsEntity.JSON_V1_TYPE, true
			);
		}catch(final EntityNotFoundException caught){ throw new AssertionError(caught); }
	}
	
	/** Get the URIs of the data server's root ports (synchronous).
	 */
	public List<URI> getRootPorts() throws IOException{
		// Synchronous GET; transport and non-success HTTP failures are both reported as
		// IOException.
		final WebResource resource = client.resource(UriBuilder.fromUri(dataServer).path("ports/").build());
		
		final List<URI> result = new ArrayList<>();
		try{
			for(final URI port : resource.get(PortsEntity.GetPorts.class)){
				result.add(port);
			}
			
			return result;
		}catch(final UniformInterfaceException | ClientHandlerException caught){ throw new IOException(caught); }
	}
	
	/** Reload the specified device (asynchronous).
	 * <p>Returns a Reload Operation object whose response carries the refreshed
	 * Device Resource URI as the Location header property.
	 * @return An operation object for the reload request. The initiating program can
	 * wait for it through {@link Operations#waitFor(Operation) waitFor}.
	 */
	public Operation reloadByUri(final Device device, final boolean allowCaching) throws EntityNotFoundException, IOException{
		checkNotNull(device, "device may not be null");
		
		final URI uri = device.getUri();
		
		// Each device type has its own service; adding a DeviceType value needs a branch here or
		// it fails with AssertionError.
		switch(device.getType()){
		case DISPATCHER:
			return dispatchers.reloadByUri(uri, allowCaching);
		case HUB:
			return hubs.reloadByUri(uri, allowCaching);
		case RECEIVER:
			return receivers.reloadByUri(uri, allowCaching);
		case DISPLAY:
			/* Display reload is a no-op: an already completed operation pointing at the display.
			 */
			final InBoundHeaders headers = new InBoundHeaders();
			// The Location header points back at the display, so callers resolving the result
			// through getByUri reload the same display.
			headers.putSingle("Location", uri.toString());
			
			return new Operation(
				uri,
				new ClientResponse(
					ClientResponse.Status.OK.getStatusCode(), headers, null, null
				),
				100
			);
		default: throw new AssertionError("Unsupported type: " + device.getType());
		}
	}
	
	/** Perform all of the following:
	 * <ul>
	 * <li>Perform a Reload Operation on the specified Device object.</li>
	 * <li>Wait for that operation to finish.</li>
	 * <li>If the operation is completed, get a new Device object on the reload URI.</li>
	 * </ul>
	 * <p>This method blocks while waiting; failures are reported through the returned
	 * {@link Future Future} object.
	 * @return a future that contains the Device found at the Location header property
	 * of the finished operation's response.
	 */
	public Future<Device> waitForReloadByUri(final Device device, final boolean allowCaching){
		checkNotNull(device, "device may not be null");
		
		try{
			final Operation operation = reloadByUri(device, allowCaching);
			// Blocks the calling thread until the operation ends; the returned future is always
			// already done.
			operations.waitFor(operation);
			
			switch(operation.getResponse().getClientResponseStatus()){
			// OK means the reload finished; the new device is fetched from the Location header of
			// the operation's response.
			case OK: return Futures.immediateFuture(getByUri(operation.getResponse().getLocation()));
			// NOT_FOUND from the operation maps to a timeout, while GONE maps to a missing entity.
			case NOT_FOUND: return Futures.immediateFailedFuture(new EntityTimeoutException("Device not responding: " + device.getUri()));
			case GONE: return Futures.immediateFailedFuture(new EntityNotFoundException("Device not responding: " + device.getUri()));
			case INTERNAL_SERVER_ERROR: return Futures.immediateFailedFuture(new IOException(operation.getResponse().getClientResponseStatus().toString()));
			default: return Futures.immediateFailedFuture(new IOException("Unexpected server response: "  + operation.getResponse().getClientResponseStatus()));
			}
		}catch(final IOException | EntityNotFoundException | RuntimeException caught){
			// Checked and runtime failures are returned inside the future instead of being thrown.
			return Futures.immediateFailedFuture(caught);
		}catch(final Error caught){
			// Errors, such as the AssertionError for an unsupported type, are wrapped in
			// ExecutionException and returned as well.
			return Futures.immediateFailedFuture(new ExecutionException(caught));
		}
	}
	
	/** Returns a {@link Device Device} object from its {@link Resource#getUri() URI} (synchronous).
	 * <p>This method does not reload the device.
	 */
	public Device getByUri(final URI uri) throws IOException, EntityNotFoundException{
		checkNotNull(uri, "uri may not be null");
		
		final WebResource resource = client.resource(uri);
		ClientResponse response;
		try{
			// Accepting all four device media types lets the server choose; the content type
			// returned then selects the parser.
			response = resource.accept(
				DispatcherEntity.JSON_V1_TYPE, HubEntity.JSON_V1_TYPE, ReceiverEntity.JSON_V1_TYPE, DisplayEntity.JSON_V1_TYPE
			).get(ClientResponse.class);
		}catch(final ClientHandlerException caught){ throw new IOException(caught); }
		
		switch(response.getClientResponseStatus()){
		case OK:
			// The match is on the exact media-type string, parameters included; any other spelling
			// falls through to AssertionError.
			switch(response.getType().toString()){
			case "application/x-com.telravia.vitex.dispatcher+json; version=1.0": 
				return dispatchers.getByEntity(uri, response.getEntity(DispatcherEntity.GetDispatcher.class));
			case "application/x-com.telravia.vitex.hub+json; version=1.0":
				return hubs.getByEntity(uri, response.getEntity(HubEntity.GetHub.class));
			case "application/x-com.telravia.vitex.receiver+json; version=1.0":
				return receivers.getByEntity(uri, response.getEntity(ReceiverEntity.GetReceiver.class));
			case "application/x-com.telravia.vitex.display+json; version=1.0":
				return displays.getByEntity(uri, response.getEntity(DisplayEntity.GetDisplay.class));
			default: throw new AssertionError("Unsupported device type: " + response.getType());
			}
		// GONE means the device no longer exists; other non-OK statuses become IOException.
		case GONE: response.close(); throw new EntityNotFoundException(uri.toString());
		default: response.close(); throw new IOException("Unexpected return type: " + response);
		}
	}

	/** Returns a {@link Port Port} object from its {@link Resource#getUri() URI} (synchronous).
	 * <p>This method does not reload the port.
	 */
	public Port getPortByUri(final URI uri) throws IOException, EntityNotFoundException{
		log.debug("getByUri(" + uri + ")");
		
		checkNotNull(uri, "uri may not be null");
		
		final WebResource resource = client.resource(uri);
		ClientResponse response;
		try{
			response = resource.accept(
				PortEntity.JSON_V1_TYPE
			).get(ClientResponse.class);
		}catch(final ClientHandlerException caught){ throw new IOException(caught); }
		
		log.debug("getByUri.response(" + uri + ")");
		
		switch(response.getClientResponseStatus()){
		case OK:
			// The entity is parsed only on OK; on other statuses the body is never read.
			final PortEntity.GetPort entity = response.getEntity(PortEntity.GetPort.class);
			
			log.debug("getPortByUri.end(" + uri + ")");
			return new Port(
				entity.getName(), entity.getIndex(), entity.getParentDevice(), entity.getChildDevice()
			);
		case GONE: response.close(); throw new EntityNotFoundException(uri.toString());
		default: response.close(); throw new IOException("Unexpected return type: " + response);
		}
	}

	/** Set a new firmware.
	 * @return An Operation Resource object the application can wait for and ask to return
	 * its status or result when complete.
	 */
	public Operation setFirmware(final URI firmware, final Path path)
		throws EntityNotFoundException, IOException, InvalidFirmwareException
	{
		checkNotNull(firmware, "firmware may not be null");
		checkNotNull(path, "path may not be null");
		
		final WebResource resource = client.resource(firmware);
		ClientResponse response;
		try{
			// The firmware resource is read first to learn where the binary data should be posted.
			response = resource.accept(FirmwareEntity.JSON_V1_TYPE).get(ClientResponse.class);
		}catch(final ClientHandlerException caught){ throw new IOException(caught); }
		
		switch(response.getClientResponseStatus()){
		case OK:
			final FirmwareEntity.GetFirmware entity = response.getEntity(FirmwareEntity.GetFirmware.class);
			// The whole file is loaded into memory before the upload begins.
			return operations.post(entity.getData(), Files.readAllBytes(path), MediaType.APPLICATION_OCTET_STREAM_TYPE, true);
		case GONE: response.close(); throw new EntityNotFoundException(firmware.toString());
		// BAD_REQUEST on the firmware lookup is reported against the local file path.
		case BAD_REQUEST: response.close(); throw new InvalidFirmwareException(path);
		default: response.close(); throw new IOException("Unexpected return type: " + response);
		}
	}
	
	/** Save (persist) a device to the server.
	 * @param device a Device Resource object with a non-{@code null} URI.
	 */
	public void save(final Device device) throws EntityNotFoundException, EntityTimeoutException, ForbiddenOperationException, IOException{
		checkNotNull(device, "device may not be null");
		// Saving needs the device's server address, so a device without a URI is rejected up
		// front.
		checkArgument(device.getUri() != null, "device.getUri() may not be null");

		switch(device.getType()){
		case DISPATCHER: dispatchers.save((Dispatcher)device); break;
		case HUB: hubs.save((Hub)device); break;
		case RECEIVER: receivers.save((Receiver)device); break;
		// Displays have nothing to persist, so save returns without contacting the server.
		case DISPLAY: /* No-op */ break;
		default: throw new AssertionError("Unsupported type: " + device.getType());
		}
	}
	
	/** Get the version of the specified firmware (synchronous).
	 */
	public String getFirmwareVersion(final URI firmware) throws EntityNotFoundException, IOException{
		checkNotNull(firmware, "firmware may not be null");
		
		final WebResource resource = client.resource(firmware);
		ClientResponse response;
		try{
			response = resource.accept(FirmwareEntity.JSON_V1_TYPE).get(ClientResponse.class);
		}catch(final ClientHandlerException caught){ throw new IOException(caught); }
		
		switch(response.getClientResponseStatus()){
		case OK:
			final FirmwareEntity.GetFirmware entity = response.getEntity(FirmwareEntity.GetFirmware.class);
			return entity.getVersion();
		case GONE: throw new EntityNotFoundException(firmware.toString());
		default: throw new IOException("Unexpected return type: " + response);
		}
	}
}
