/*
 * Discovers the devices reachable through the machine's serial ports by issuing asynchronous
 * device lookups and counting them with Phasers. getDispatchers asks each serial port for the
 * device at the empty path, and getDeviceChildren asks for one child per output port of a device.
 * getAllDevices chains the two recursively through GetNetworks. Each lookup registers one Phaser
 * party that its handler deregisters. A party held during setup keeps the Phaser from advancing
 * early, and onAdvance delivers the collected map once the last party leaves.
 */
package com.telravia.vitex.serial;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Phaser;

import org.jperipheral.Peripheral;
import org.jperipheral.PeripheralNotFoundException;
import org.jperipheral.Peripherals;
import org.jperipheral.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialNetworks {

	private final SerialDevices devices;
	private final SerialPortExecutor executor;
	private final Logger log = LoggerFactory.getLogger(SerialNetworks.class);

	@Inject
	public SerialNetworks(final SerialDevices devices, final SerialPortExecutor executor) {
		this.devices = devices;
		this.executor = executor;
	}

	public <A> void getDispatchers(
			final A attachment,
			final CompletionHandler<? super Map<DeviceId, SerialDevice>, A> handler) {
		checkNotNull(handler, "handler may not be null");
		assert this.executor.isMember(): "Must be executed by serialPortExecutor";
		try {
			final ByteBuffer emptyPath = ByteBuffer.allocate(0);
			final CompletionResult<Map<DeviceId, SerialDevice>> result =
					new CompletionResult<>(new HashMap<>());
			// onAdvance runs when the last party deregisters. Returning true terminates the
			// phaser, so the handler is called once.
			final Phaser operations = new Phaser() {
				@Override
				protected boolean onAdvance(final int phase, final int registeredParties) {
					log.trace("getDispatchers.onAdvanced.enter");
					final Throwable exception = result.getException();
					if (exception != null) {
						handler.failed(exception, attachment);
					} else {
						handler.completed(result.get(), attachment);
					}
					log.trace("getDispatchers.onAdvanced.exit");
					return true;
				}
			};
			this.log.debug("enter, operations: {}", operations);
			// keeps the phaser from advancing until all requests have been issued
			operations.register();
			final AddDispatcher<A> addDispatchers = new AddDispatcher<>(operations, result);
			// Non-serial peripherals are skipped. With no serial ports, the setup party is the
			// only one, and arriveAndDeregister below completes handler with an empty map before
			// this method returns.
			for (final Peripheral peripheral: new Peripherals().all()) {
				if (!(peripheral instanceof SerialPort)) {
					continue;
				}
				final SerialPort port = (SerialPort) peripheral;
				operations.register();
				this.devices.getDevice(port, emptyPath, attachment, addDispatchers);
			}
			// Releasing the setup party lets the phaser advance once every lookup has answered, on
			// this thread if they all already have.
			operations.arriveAndDeregister();
			this.log.debug("exit, operations: {}", operations);
		} catch (final RuntimeException | Error e) {
			handler.failed(e, attachment);
		}
	}

	public <A> void getDeviceChildren(
			final SerialDevice device,
			final A attachment,
			final CompletionHandler<? super Map<DeviceId, SerialDevice>, A> handler) {
		final Map<DeviceId, SerialDevice> result = new HashMap<>();
		final Phaser operations = new Phaser() {
			@Override
			protected boolean onAdvance(final int phase, final int registeredParties) {
				log.debug("getDeviceChildren.onAdvanced.device: {}", device);
				handler.completed(result, attachment);
				log.trace("getDeviceChildren.onAdvanced.exit");
				return true;
			}
		};
		this.log.debug("device: {}, outputPorts: {}", device, device.getOutputPorts());
		final GetDeviceChildren<A> addChildren = new GetDeviceChildren<>(result, operations);
		final ByteBuffer parentPath = device.getId().getPath();
		// One byte longer than the parent path; the extra last byte selects the output port.
		final ByteBuffer childPath = ByteBuffer.allocate(parentPath.remaining()+1);
		// Taken before childPath.put(parentPath), because that put advances parentPath's position
		// to its limit.
		final int childIndex = parentPath.remaining();
		childPath.put(parentPath);
		// Back to position 0 so the whole path, parent bytes plus port byte, is remaining when
		// passed on. The absolute put below leaves the position alone.
		childPath.position(0);
		final SerialPort port = device.getId().getServerPort();
		operations.register();
		// output ports are numbered from 1
		for (int i=1, size = device.getOutputPorts()+1; i < size; i++) {
			// Example: parent path 02 with 3 output ports looks up 02 01, 02 02 and 02 03, reusing
			// one buffer and overwriting only its last byte.
			childPath.put(childIndex, UnsignedBytes.checkedCast(i));
			operations.register();
			this.devices.getDevice(port, childPath, attachment, addChildren);
		}
		// A device with zero output ports completes here with an empty map. Failed lookups only
		// deregister, so handler is never failed and unanswered ports are absent from the map.
		operations.arriveAndDeregister();
		this.log.debug("exit, operations: {}", operations);
	}

	public <A> void getAllDevices(
			final A attachment,
			final CompletionHandler<? super Map<DeviceId, SerialDevice>, A> handler) {
		final CompletionResult<Map<DeviceId, SerialDevice>> result =
				new CompletionResult<>(new HashMap<>());
		final Phaser operations = new Phaser() {
			@Override
			protected boolean onAdvance(final int phase, final int registeredParties) {
				log.trace("getAllDevices.onAdvanced.enter");
				final Throwable exception = result.getException();
				if (exception != null) {
					handler.failed(exception, attachment);
				} else {
					handler.completed(result.get(), attachment);
				}
				log.trace("getAllDevices.onAdvanced.exit");
				return true;
			}
		};
		this.log.debug("enter, operations: {}", operations);
		// This party belongs to the GetNetworks handler and is released when it has processed the
		// dispatcher map.
		operations.register();
		getDispatchers(attachment, new GetNetworks<A>(handler, result, operations));
		this.log.debug("exit, operations: {}", operations);
	}

	/**
	 * Shared by all port lookups of one getDispatchers call. completed is synchronized because
	 * every answer writes into the same HashMap.
	 */
	private class AddDispatcher<A>
			implements CompletionHandler<SerialDevice, A> {

		private final CompletionResult<Map<DeviceId, SerialDevice>> result;
		private final Phaser operations;
		private final Logger log = LoggerFactory.getLogger(AddDispatcher.class);

		public AddDispatcher(
				final Phaser operations,
				final CompletionResult<Map<DeviceId, SerialDevice>> result) {
			assert operations != null;
			assert result != null;
			this.operations = operations;
			this.result = result;
		}

		@Override
		public synchronized void completed(final SerialDevice device, final A attachment) {
			this.log.debug("enter: {}, operations: {}", device, this.operations);
			result.get().put(device.getId(), device);
			this.operations.arriveAndDeregister();
			this.log.debug("exit: {}, operations: {}", device, this.operations);
		}

		@Override
		public void failed(final Throwable t, final A attachment) {
			this.log.debug("enter: {}, operations: {}", t, this.operations);
			// A failed port is left out of the result instead of failing the whole call. Timeouts
			// and missing peripherals are logged at trace, anything else as a warning.
			if (t instanceof InterruptedByTimeoutException) {
				this.log.trace("", t);
			} else if (t instanceof PeripheralNotFoundException) {
				this.log.trace(t.getMessage());
			} else {
				this.log.warn("", t);
			}
			this.operations.arriveAndDeregister();
			this.log.debug("exit: {}, operations: {}", t, this.operations);
		}
	}

	/**
	 * Handles one level of the tree: it merges a found map into the shared result and starts a
	 * children lookup per device, each reporting to a new GetNetworks on a child phaser.
	 */
	private class GetNetworks<A>
			implements CompletionHandler<Map<DeviceId, SerialDevice>, A> {

		private final CompletionHandler<? super Map<DeviceId, SerialDevice>, A> handler;
		private final CompletionResult<Map<DeviceId, SerialDevice>> result;
		private final Phaser operations;

		public GetNetworks(final CompletionHandler<? super Map<DeviceId, SerialDevice>, A> handler,
				final CompletionResult<Map<DeviceId, SerialDevice>> result,
				final Phaser operations) {
			assert handler != null;
			assert result != null;
			assert operations != null;
			this.handler = handler;
			this.result = result;
			this.operations = operations;
		}

		@Override
		public void completed(final Map<DeviceId, SerialDevice> children, final A attachment) {
			log.debug("enter: {}, operations: {}", children, this.operations);
			try {
				// Once any level has stored an exception, no deeper lookups are started.
				if (result.getException() == null) {
					result.get().putAll(children);
					// Tiered under this.operations: while it has parties it counts as one party of
					// the parent, so the top-level onAdvance waits for the whole subtree.
					final Phaser childOperations = new Phaser(this.operations);
					// Setup party, so the child phaser cannot reach zero parties and leave its
					// parent while the loop is still registering lookups.
					childOperations.register();
					try {
						for (final SerialDevice child : children.values()) {
							childOperations.register();
							getDeviceChildren(child, attachment,
									new GetNetworks<A>(this.handler, this.result, childOperations));
						}
					} finally {
						childOperations.arriveAndDeregister();
					}
				}
			} catch (final RuntimeException | Error e) {
				// failed releases this handler's party itself, so the arriveAndDeregister below is
				// skipped.
				failed(e, attachment);
				log.debug("exit: {}, operations: {}", children, this.operations);
				return;
			}
			// Released only after the child phaser has registered with the parent, so the parent
			// never reaches zero parties while descendants are pending.
			this.operations.arriveAndDeregister();
			log.debug("exit: {}, operations: {}", children, this.operations);
		}

		@Override
		public void failed(final Throwable t, final A attachment) {
			log.debug("enter: {}, operations: {}", t, this.operations);
			try {
				// A stored exception makes the top-level onAdvance call handler.failed instead of
				// completed.
				result.setException(t);
			} finally {
				this.operations.arriveAndDeregister();
			}
			log.debug("exit: {}, operations: {}", t, this.operations);
		}
	}

	/**
	 * Collects the children of one device into its map. A failed lookup just releases its party.
	 */
	private class GetDeviceChildren<A>
			implements CompletionHandler<SerialDevice, A> {

		private final Map<DeviceId, SerialDevice> result;
		private final Phaser operations;
		private final Logger log = LoggerFactory.getLogger(GetDeviceChildren.class);

		public GetDeviceChildren(
				final Map<DeviceId, SerialDevice> result,
				final Phaser operations) {
			assert result != null;
			assert operations != null;
			this.result = result;
			this.operations = operations;
		}

		@Override
		public void completed(final SerialDevice child, final A attachment) {
			this.log.debug("enter: {}, operations: {}", child, this.operations);
			this.result.put(child.getId(), child);
			this.operations.arriveAndDeregister();
			this.log.debug("exit: {}, operations: {}", child, this.operations);
		}

		@Override
		public void failed(final Throwable t, final A attachment) {
			this.log.debug("enter: {}, operations: {}", t, this.operations);
			this.operations.arriveAndDeregister();
			this.log.debug("exit: {}, operations: {}", t, this.operations);
		}
	}
}
