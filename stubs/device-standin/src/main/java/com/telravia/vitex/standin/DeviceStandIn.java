// Stand-in for the video-extender hardware on one serial port: a TCP server that plays a whole
// device network (a dispatcher and the hubs, receivers and displays below it) described in a small
// text file, for the org.jperipheral replacement to connect to. Usage: <tcpPort> [networkFile].
package com.telravia.vitex.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on a localhost TCP port and answers the frames a serial port would carry. The devices
 * keep their state for the life of the process, across connections.
 */
public class DeviceStandIn implements Runnable {
  private static final int MARKER = 0xff;
  private static final int ESCAPE = 0xfe;
  private static final int POLYNOMIAL = 0xb55d;
  private static final int[] CRC_TABLE = new int[256];

  static {
    for (int i = 0; i < 256; i++) {
      int crc = i << 8;
      for (int bit = 0; bit < 8; bit++) {
        crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1) & 0xffff;
      }
      CRC_TABLE[i] = crc;
    }
  }

  /** Devices by path: "" for the dispatcher, else output port numbers joined by dots. */
  private final Map<String, StandInDevice> devices;
  private final ServerSocket server;
  private final List<Socket> connections = new ArrayList<>();

  /** Binds the port (0 picks a free one) and reads the network description. */
  public DeviceStandIn(int tcpPort, Reader network) throws IOException {
    devices = parse(network);
    server = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
  }

  /** The network shipped beside this class. */
  public static Reader defaultNetwork() {
    return new InputStreamReader(DeviceStandIn.class.getResourceAsStream("network.txt"),
        StandardCharsets.UTF_8);
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1 || args.length > 2) {
      System.err.println("Usage: DeviceStandIn <tcpPort> [networkFile]");
      System.exit(2);
    }
    Reader network = args.length == 2
        ? Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8) : defaultNetwork();
    DeviceStandIn standIn = new DeviceStandIn(Integer.parseInt(args[0]), network);
    System.out.println("Device stand-in: " + standIn.devices.size() + " devices on localhost:"
        + standIn.getPort());
    standIn.run();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Serves connections on a background thread. */
  public DeviceStandIn start() {
    Thread thread = new Thread(this, "DeviceStandIn-" + getPort());
    thread.setDaemon(true);
    thread.start();
    return this;
  }

  /** Accepts connections until the server socket is closed; each is served by its own thread. */
  @Override
  public void run() {
    while (!server.isClosed()) {
      try {
        final Socket socket = server.accept();
        synchronized (connections) {
          connections.add(socket);
        }
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            serve(socket);
          }
        }, "DeviceStandIn-" + socket.getPort());
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        if (!server.isClosed()) {
          System.err.println("Device stand-in: " + e);
        }
      }
    }
  }

  public void close() throws IOException {
    server.close();
    synchronized (connections) {
      for (Socket socket : connections) {
        socket.close();
      }
    }
  }

  /** The firmware image a device holds, for a path like "1.2" ("" for the dispatcher). */
  public byte[] getFirmware(String path) {
    synchronized (devices) {
      return devices.get(path).firmware.clone();
    }
  }

  /** Reads frames (FF, escaped body, FF) and writes one answer frame for each. */
  private void serve(Socket socket) {
    try (Socket s = socket) {
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      ByteArrayOutputStream frame = null;
      boolean escaped = false;
      for (int b = in.read(); b != -1; b = in.read()) {
        if (escaped) {
          frame.write(b);
          escaped = false;
        } else if (b == MARKER) {
          if (frame != null && frame.size() > 0) {
            byte[] answer = answer(frame.toByteArray());
            if (answer != null) {
              out.write(answer);
              out.flush();
            }
            frame = null;
          } else {
            frame = new ByteArrayOutputStream();
          }
        } else if (frame != null) {
          if (b == ESCAPE) {
            escaped = true;
          } else {
            frame.write(b);
          }
        }
      }
    } catch (IOException e) {
      // The connection ended; the devices keep their state for the next one.
    } finally {
      synchronized (connections) {
        connections.remove(socket);
      }
    }
  }

  /**
   * Checks an unescaped frame body and returns the encoded answer, or null for a frame that a
   * device would drop (short or with a wrong checksum).
   */
  private byte[] answer(byte[] f) {
    if (f.length < 15 || f.length < 15 + (f[9] & 0xff)) {
      return null;
    }
    int pathLength = f[9] & 0xff;
    int idAt = 10 + pathLength;
    int dataLength = f[idAt + 4] & 0xff;
    if (f.length != idAt + 5 + dataLength
        || !Arrays.equals(crc(f, idAt + 3, dataLength + 2), Arrays.copyOfRange(f, idAt + 1, idAt + 3))
        || !Arrays.equals(crc(f, 2, idAt + 1), Arrays.copyOfRange(f, 0, 2))) {
      System.err.println("Device stand-in: dropping a bad frame");
      return null;
    }
    StringBuilder key = new StringBuilder();
    for (int i = 10; i < idAt; i++) {
      key.append(i == 10 ? "" : ".").append(f[i] & 0xff);
    }
    byte[] data = Arrays.copyOfRange(f, idAt + 5, f.length);
    StandInDevice device;
    byte[] answer;
    synchronized (devices) {
      device = devices.get(key.toString());
      answer = device == null ? StandInDevice.response(StandInDevice.TIMEOUT)
          : device.answer(f[idAt] & 0xff, data);
    }
    byte[] mac = device != null ? device.mac : devices.get("").mac;
    return encode(mac, Arrays.copyOfRange(f, 10, idAt), f[idAt], answer);
  }

  /** Builds a whole frame with version 0 and both checksums, escaped between its markers. */
  private static byte[] encode(byte[] mac, byte[] path, byte id, byte[] data) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(0);
    body.write(0);
    body.write(0);
    body.write(mac, 0, mac.length);
    body.write(path.length);
    body.write(path, 0, path.length);
    body.write(id);
    int dataCrcAt = body.size();
    body.write(0);
    body.write(0);
    body.write(0);
    body.write(data.length);
    body.write(data, 0, data.length);
    byte[] b = body.toByteArray();
    System.arraycopy(crc(b, dataCrcAt + 2, data.length + 2), 0, b, dataCrcAt, 2);
    System.arraycopy(crc(b, 2, dataCrcAt), 0, b, 0, 2);
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    frame.write(MARKER);
    for (byte x : b) {
      if ((x & 0xff) == MARKER || (x & 0xff) == ESCAPE) {
        frame.write(ESCAPE);
      }
      frame.write(x);
    }
    frame.write(MARKER);
    return frame.toByteArray();
  }

  /** The 16-bit checksum of the protocol, high byte first. */
  static byte[] crc(byte[] bytes, int from, int length) {
    int value = 0xffff;
    for (int i = from; i < from + length; i++) {
      value = ((value << 8) ^ CRC_TABLE[(value >> 8 & 0xff) ^ (bytes[i] & 0xff)]) & 0xffff;
    }
    value ^= 0xffff;
    return new byte[] {(byte) (value >> 8), (byte) value};
  }

  /**
   * Reads the network description: one device a line, "path type firmware outputPorts
   * [key=value ...] name", '#' starting a comment.
   */
  static Map<String, StandInDevice> parse(Reader reader) throws IOException {
    Map<String, StandInDevice> result = new LinkedHashMap<>();
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[4096];
    try (Reader r = reader) {
      for (int n = r.read(buffer); n != -1; n = r.read(buffer)) {
        text.append(buffer, 0, n);
      }
    }
    int lineNumber = 0;
    for (String line : text.toString().split("\r?\n")) {
      lineNumber++;
      String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
      if (words.length == 1 && words[0].isEmpty()) {
        continue;
      }
      try {
        String path = words[0].equals("-") ? "" : words[0];
        int type = Arrays.asList(StandInDevice.TYPES).indexOf(words[1].toUpperCase());
        String[] version = words[2].split("\\.");
        int outputPorts = Integer.parseInt(words[3]);
        if (type < 0 || version.length != 3 || result.containsKey(path)
            || (path.isEmpty() ? type != StandInDevice.DISPATCHER : !reachable(result, path))) {
          throw new IllegalArgumentException(line);
        }
        byte[] mac = {0x02, 0x56, 0x54, 0, (byte) (result.size() >> 8), (byte) result.size()};
        StandInDevice device = new StandInDevice(type, outputPorts, mac);
        for (int i = 0; i < 3; i++) {
          device.firmwareVersion[i] = Integer.parseInt(version[i]);
        }
        StringBuilder name = new StringBuilder();
        for (int i = 4; i < words.length; i++) {
          int equals = words[i].indexOf('=');
          if (equals < 0) {
            name.append(name.length() == 0 ? "" : " ").append(words[i]);
          } else {
            set(device, words[i].substring(0, equals), words[i].substring(equals + 1));
          }
        }
        device.name = name.toString();
        result.put(path, device);
      } catch (RuntimeException e) {
        throw new IOException("Bad device on line " + lineNumber + ": " + line, e);
      }
    }
    if (!result.containsKey("")) {
      throw new IOException("The network has no dispatcher (path -)");
    }
    return result;
  }

  /** A path is reachable when its parent exists and has an output port of that number. */
  private static boolean reachable(Map<String, StandInDevice> devices, String path) {
    int dot = path.lastIndexOf('.');
    StandInDevice parent = devices.get(dot < 0 ? "" : path.substring(0, dot));
    int port = Integer.parseInt(path.substring(dot + 1));
    return parent != null && port >= 1 && port <= parent.outputPorts;
  }

  private static void set(StandInDevice device, String key, String value) {
    List<String> videoKeys = Arrays.asList("red", "green", "blue", "brightness", "sharpness");
    if (videoKeys.contains(key)) {
      device.video[videoKeys.indexOf(key)] = Integer.parseInt(value);
    } else if (key.equals("audio")) {
      device.audioEnabled = value.equals("1");
    } else if (key.equals("video")) {
      device.videoEnabled = value.equals("1");
    } else if (key.equals("edid")) {
      device.edid = new byte[value.length() / 2];
      for (int i = 0; i < device.edid.length; i++) {
        device.edid[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
      }
    } else {
      throw new IllegalArgumentException("Unknown key: " + key);
    }
  }
}
