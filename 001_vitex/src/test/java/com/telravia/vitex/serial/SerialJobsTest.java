package com.telravia.vitex.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.CompletionHandlerToFuture;
import com.telravia.vitex.standin.DeviceStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jperipheral.PeripheralNotFoundException;
import org.jperipheral.SerialPort;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The serial layer's jobs, run as the server joins them (Guice, calls on a SerialPortExecutor
 * thread) against the device stand-in and its default network.
 */
public class SerialJobsTest {
  private DeviceStandIn standIn;
  private Injector injector;
  private SerialPort port;

  @Before
  public void setUp() throws Exception {
    standIn = new DeviceStandIn(0, DeviceStandIn.defaultNetwork()).start();
    port = new SerialPort("COM" + standIn.getPort());
    System.setProperty("jperipheral.ports", port + "=localhost:" + standIn.getPort());
    injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        // patched() reads back this one instance, so assertSame in the tests shows that a finished
        // setDevice hands over exactly this bound packet rather than one it built.
        bind(ResponsePacket.class).annotatedWith(Names.named("null"))
            .toInstance(new ResponsePacket((byte) 0, ResponseType.SUCCESS));
      }
    });
  }

  @After
  public void tearDown() throws Exception {
    injector.getInstance(WorkerThread.class).shutdown();
    standIn.close();
  }

  /**
   * One asynchronous call with its completion handler passed in, so run() can start any service
   * method the same way.
   */
  private interface Job<V> {
    void start(CompletionHandler<V, Object> handler);
  }

  /** Starts a job on the serial port executor and waits for its outcome. */
  private <V> V run(final Job<V> job) throws Exception {
    final CompletionHandlerToFuture<V, Object> handler = new CompletionHandlerToFuture<>();
    // Jobs start on the serial port executor, as the server runs them, not on the test thread.
    injector.getInstance(SerialPortExecutor.class).execute(() -> job.start(handler));
    try {
      return handler.getFuture().get(30, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // The job's own exception is rethrown unwrapped, so tests can catch ParsingException,
      // InterruptedByTimeoutException or PeripheralNotFoundException directly; a cause that is not
      // an Exception leaves the ExecutionException as it is.
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  /**
   * Builds a read-ready buffer of output port numbers from the dispatcher down, e.g. path(1, 1)
   * holds bytes 1 and 1 with position 0 and limit 2; path() is empty and addresses the dispatcher
   * itself.
   */
  private static ByteBuffer path(int... ports) {
    ByteBuffer result = ByteBuffer.allocate(ports.length);
    for (int p : ports) {
      result.put((byte) p);
    }
    result.flip();
    return result;
  }

  private SerialDevice get(ByteBuffer path) throws Exception {
    SerialDevices devices = injector.getInstance(SerialDevices.class);
    return run(h -> devices.getDevice(port, path, null, h));
  }

  private ResponsePacket set(SerialDevice oldValue, SerialDevice newValue) throws Exception {
    SerialDevices devices = injector.getInstance(SerialDevices.class);
    // The device is addressed by the new value's path; the old value is passed alongside it.
    return run(h -> devices.setDevice(port, newValue.getId().getPath(), oldValue, newValue, null, h));
  }

  /** What a whole patch answers once every phase has run. */
  private ResponsePacket patched() {
    return injector.getInstance(Key.get(ResponsePacket.class, Names.named("null")));
  }

  private ByteBuffer edid(ByteBuffer path) throws Exception {
    SerialDisplays displays = injector.getInstance(SerialDisplays.class);
    return run(h -> displays.getEdid(port, path, null, h));
  }

  @Test
  public void discoversTheWholeNetwork() throws Exception {
    int closedPort;
    // Binding port 0 and closing the socket at once yields a local port number where nothing is
    // listening any more.
    try (ServerSocket closed = new ServerSocket(0)) {
      closedPort = closed.getLocalPort();
    }
    // A second port where nothing answers is passed over.
    System.setProperty("jperipheral.ports", System.getProperty("jperipheral.ports")
        + ",GONE=localhost:" + closedPort);
    SerialNetworks networks = injector.getInstance(SerialNetworks.class);
    Map<DeviceId, SerialDevice> all = run(h -> networks.getAllDevices(null, h));
    // A dispatcher, a hub, two receivers and two displays make six, so the GONE port added no
    // devices.
    assertEquals(6, all.size());
    SerialDispatcher dispatcher = (SerialDispatcher) all.get(new DeviceId(port, path()));
    assertEquals("Front desk 1.2.7 2", dispatcher.getDeviceName() + " "
        + dispatcher.getFirmwareVersion() + " " + dispatcher.getOutputPorts());
    // The hub sits on the dispatcher's output port 1, the receiver at path(1, 1) on the hub's port
    // 1, and its display one step further down.
    SerialHub hub = (SerialHub) all.get(new DeviceId(port, path(1)));
    assertEquals("Hall hub 1.0.3 2 40 45 55 60 35", hub.getDeviceName() + " "
        + hub.getFirmwareVersion() + " " + hub.getOutputPorts() + " " + hub.getRedSkew() + " "
        + hub.getGreenSkew() + " " + hub.getBlueSkew() + " " + hub.getBrightness() + " "
        + hub.getSharpness());
    SerialReceiver room = (SerialReceiver) all.get(new DeviceId(port, path(1, 1)));
    assertEquals("Meeting room 1.1.0 1 48 52 50 75 20 true true", describe(room));
    SerialReceiver lobby = (SerialReceiver) all.get(new DeviceId(port, path(2)));
    assertEquals("Lobby 0.9.12 1 50 50 50 50 50 false true", describe(lobby));
    assertTrue(all.get(new DeviceId(port, path(1, 1, 1))) instanceof SerialDisplay);
    assertTrue(all.get(new DeviceId(port, path(2, 1))) instanceof SerialDisplay);
  }

  private static String describe(SerialReceiver r) {
    return r.getDeviceName() + " " + r.getFirmwareVersion() + " " + r.getOutputPorts() + " "
        + r.getRedSkew() + " " + r.getGreenSkew() + " " + r.getBlueSkew() + " "
        + r.getBrightness() + " " + r.getSharpness() + " " + r.isAudioEnabled() + " "
        + r.isVideoEnabled();
  }

  @Test
  public void readsOneDeviceOfEachType() throws Exception {
    assertEquals("Front desk", ((SerialDispatcher) get(path())).getDeviceName());
    assertEquals(35, ((SerialHub) get(path(1))).getSharpness());
    assertFalse(((SerialReceiver) get(path(2))).isAudioEnabled());
    SerialDevice display = get(path(2, 1));
    assertTrue(display instanceof SerialDisplay);
    assertEquals(path(2, 1), display.getId().getPath());
    // Writing a display back unchanged still completes with the bound packet.
    assertSame(patched(), set(display, display));

    CompletionHandlerToFuture<GetTypeResult, Object> type = new CompletionHandlerToFuture<>();
    // The last four data bytes 1, 200, 130 and 129 are expected back as firmware 1.200.130 and 129
    // output ports, so values above 127 must be read unsigned, not as negative Java bytes.
    new GetTypeParser<>(type).completed(new SerialPacket.Builder()
        .setMacAddress(ByteBuffer.allocate(6)).setDestinationPath(path()).setData(ByteBuffer.wrap(
            new byte[] {0, 0, 0, 2, 1, (byte) 200, (byte) 130, (byte) 129}))
        .computeChecksums().build(), null);
    GetTypeResult result = type.getFuture().get();
    assertEquals("1.200.130 129", result.getFirmwareVersion() + " " + result.getOutputPorts());
  }

  @Test
  public void changesAHubAndAReceiver() throws Exception {
    // Only the name and the five numbers change; the firmware version and output count are kept
    // from the value just read.
    SerialHub hub = (SerialHub) get(path(1));
    set(hub, new SerialHub(port, path(1), hub.getFirmwareVersion(), hub.getOutputPorts(),
        "Upstairs", 1, 2, 3, 4, 5));
    hub = (SerialHub) get(path(1));
    assertEquals("Upstairs 1 2 3 4 5", hub.getDeviceName() + " " + hub.getRedSkew() + " "
        + hub.getGreenSkew() + " " + hub.getBlueSkew() + " " + hub.getBrightness() + " "
        + hub.getSharpness());

    SerialReceiver receiver = (SerialReceiver) get(path(1, 1));
    // The write must finish with the bound packet before the read-back below checks every field.
    assertSame(patched(), set(receiver, new SerialReceiver(port, path(1, 1),
        receiver.getFirmwareVersion(), receiver.getOutputPorts(), "Room B", 100, 0, 9, 99, 60, false,
        false)));
    assertEquals("Room B 1.1.0 1 100 0 9 99 60 false false",
        describe((SerialReceiver) get(path(1, 1))));
  }

  @Test
  public void changesADispatcherAndReadsEdids() throws Exception {
    SerialDispatcher dispatcher = (SerialDispatcher) get(path());
    byte[] newEdid = new byte[128];
    // A fixed seed gives the same 128 bytes on each run.
    new Random(7).nextBytes(newEdid);
    newEdid[0] = (byte) 0xff;
    newEdid[1] = (byte) 0xfe;
    assertSame(patched(), set(dispatcher, new SerialDispatcher(port, path(),
        dispatcher.getFirmwareVersion(), dispatcher.getOutputPorts(), "Back office",
        ByteBuffer.wrap(newEdid))));
    assertEquals("Back office", ((SerialDispatcher) get(path())).getDeviceName());
    // The dispatcher's EDID read back must match the written bytes exactly.
    assertArrayEquals(newEdid, Buffers.toArray(edid(path())));

    byte[] displayEdid = Buffers.toArray(edid(path(1, 1, 1)));
    assertEquals(128, displayEdid.length);
    // The first eight bytes of the display's EDID, read big-endian as one long, must equal this
    // fixed value.
    assertEquals(0x00ffffffffffff00L, ByteBuffer.wrap(displayEdid).getLong());
  }

  @Test
  public void updatesFirmware() throws Exception {
    SerialDevices devices = injector.getInstance(SerialDevices.class);
    // The 600-byte image goes out in chunks of at most 254 bytes at offsets 0, 254 and 508, sized
    // 254, 254 and 92.
    byte[] image = new byte[600];
    new Random(3).nextBytes(image);
    ResponsePacket response = run(h -> devices.startFirmwareUpdate(port, path(1), image.length,
        null, h));
    for (int offset = 0; offset < image.length; offset += 254) {
      ByteBuffer chunk = ByteBuffer.wrap(image, offset, Math.min(254, image.length - offset));
      // Each append names the packet id of the response before it, starting from the start
      // response's id.
      byte lastId = response.getPacketId();
      response = run(h -> devices.appendFirmwareUpdate(port, path(1), chunk, lastId, null, h));
    }
    byte lastId = response.getPacketId();
    assertEquals(ResponseType.SUCCESS,
        this.<ResponsePacket>run(h -> devices.endFirmwareUpdate(port, path(1), lastId, null, h))
            .getType());
    assertArrayEquals(image, standIn.getFirmware("1"));

    // Ten bytes are announced but none are sent, so ending straight away must be rejected.
    byte startId = this.<ResponsePacket>run(h -> devices.startFirmwareUpdate(port, path(2), 10,
        null, h)).getPacketId();
    try {
      run(h -> devices.endFirmwareUpdate(port, path(2), startId, null, h));
      fail("An empty image was taken");
    } catch (InvalidFirmwareException expected) {
    }
    assertEquals(0, standIn.getFirmware("2").length);
  }

  @Test
  public void failuresReachTheHandler() throws Exception {
    try {
      get(path(1, 2));
      fail("An empty output port gave a device");
    } catch (ParsingException expected) {
      // An output port with nothing plugged in ends in a ParsingException caused by a
      // TimeoutException, not in a socket timeout.
      assertTrue(expected.getCause() instanceof TimeoutException);
    }
    // A loopback socket with backlog 1 that never accepts or writes makes the read time out at the
    // channel level.
    try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      System.setProperty("jperipheral.ports", "MUTE=localhost:" + mute.getLocalPort());
      port = new SerialPort("MUTE");
      get(path());
      fail("A device that never answers gave a result");
    } catch (InterruptedByTimeoutException expected) {
    }
    // No property entry names NONE, so opening it fails before any traffic.
    port = new SerialPort("NONE");
    try {
      get(path());
      fail("A port that is not configured gave a device");
    } catch (PeripheralNotFoundException expected) {
    }
  }

  @Test
  public void codecCutsFramesOutOfAStream() throws Exception {
    SerialPacketCodec codec = new SerialPacketCodec();
    SerialPacket packet = new SerialPacket.Builder().setHeaderVersion((byte) 0)
        .setMacAddress(ByteBuffer.wrap(new byte[] {2, 0, 0, 0, 0, 1})).setDestinationPath(path(1, 2))
        .setRequestId((byte) 0xfe).setDataVersion((byte) 0)
        .setData(ByteBuffer.wrap(new byte[] {0, 0, 0, (byte) 0xff, (byte) 0xfe}))
        .computeChecksums().build();
    byte[] frame = Buffers.toArray(codec.encode(packet));
    ByteBuffer stream = ByteBuffer.allocate(528);
    // One noise byte and then only the first nine bytes of the frame: getFrame must return an
    // empty buffer and keep the partial frame for later.
    stream.put((byte) 0x17).put(frame, 0, 9).flip();
    assertEquals(0, codec.getFrame(stream).remaining());
    // compact moves the unread bytes to the start so the rest of the frame can be appended after
    // them.
    stream.compact();
    // Appends the rest of the first frame followed by a second full copy.
    stream.put(frame, 9, frame.length - 9).put(frame).flip();
    assertEquals(packet, codec.decode(codec.getFrame(stream)));
    // The second frame is cut out before the array is damaged, and its bytes live in stream, so
    // flipping a bit in frame below leaves it intact.
    ByteBuffer second = codec.getFrame(stream);
    // Flipping the lowest bit of the second-to-last byte must make decode throw.
    frame[frame.length - 2] ^= 1;
    try {
      codec.decode(ByteBuffer.wrap(frame));
      fail("A damaged frame was decoded");
    } catch (ParsingException expected) {
    }
    assertEquals(packet, codec.decode(second));

    // A full buffer of noise and an unfinished frame is dropped up to its end.
    stream.clear();
    // 300 zero bytes, all but the last byte of the frame, then zeros up to the 528-byte capacity
    // fill the buffer completely.
    stream.put(new byte[300]).put(frame, 0, frame.length - 1).put(new byte[stream.remaining()])
        .flip();
    assertEquals(0, codec.getFrame(stream).remaining());
    // Position 528 means getFrame consumed every byte, leaving nothing for the next read.
    assertEquals(528, stream.position());

    // Checks the codec's CRC polynomial against the fixed two-byte digest of the ASCII string
    // 123456789, the usual check input for CRCs.
    Crc16 crc = new Crc16(SerialPacketCodec.checksumPolynomial);
    assertArrayEquals(new byte[] {0x43, (byte) 0x8d},
        crc.digest("123456789".getBytes(StandardCharsets.US_ASCII)));
  }
}
