/* Stand-in for the ESP8266 module and its gateway (a device, not rebuilt), on this machine's
 * loopback. It was set up with a router's SSID and password, and speaks the app's protocols:
 *  - Esptouch: UDP on 127.0.0.1, port esptouch.port (default 7001); a datagram
 *    "ssid\nbssid\npassword" that names its router is answered with its address;
 *  - config, TCP 9908: frames of bytes 0-1 token, 2-3 cmd, 4-5 length, 6 CRC-8 of the payload from
 *    byte 7 (cmd 1 "n:<name>]p:<passwd>]", cmd 2 "h:<host>]o:<port>]u:<user>]p:<passwd>]"); a good
 *    frame is answered with the token, cmd | 0x8000, length 15, the CRC-8 and its 8-byte netUUID,
 *    its 7-byte header and its body written apart, a bad one with the cmd unchanged (not accepted);
 *  - bootloader, TCP on the given port: frames 55 55 55, length, cmd, address, data, CRC-8 of the
 *    frame so far, AA AA AA; each is answered with 12 bytes, status 0x10 (0x20 for a bad CRC). It
 *    keeps the DOWNLOAD_FLASH data, writes it at the WRITE_BLOCK address (less 0x4000) and on
 *    ENTER_APP keeps the start address and prints the MD5 of the image it holds. With dropAfter
 *    set, it drops the connection once at that frame, as on a Wi-Fi glitch.
 * Its CRC-8 (CRC-8/MAXIM) is its own, table-driven, so that it checks the app's. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class DeviceServer {

    private final String ssid;
    private final String password;
    public final byte[] netUUID;
    /** What the device received: its Wi-Fi and MQTT settings, and the MD5 of its flashed image. */
    public volatile String wifi;
    public volatile String mqtt;
    public volatile String flashedMd5;
    public volatile int appAddress;
    public volatile int dropAfter;
    private volatile int bootFrames;

    public DeviceServer(String ssid, String password) throws Exception {
        this.ssid = ssid;
        this.password = password;
        netUUID = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(ssid.getBytes(StandardCharsets.UTF_8)), 8);
    }

    public DeviceServer start(int bootPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(Integer.getInteger("esptouch.port", 7001), loopback);
        ServerSocket config = new ServerSocket(9908, 5, loopback);
        ServerSocket boot = new ServerSocket(bootPort, 5, loopback);
        daemon(() -> {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                udp.receive(in);
                String[] parts = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).split("\n", -1);
                if (parts.length == 3 && parts[0].equals(ssid) && parts[2].equals(password)) {
                    byte[] answer = "127.0.0.1".getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                }
            }
        });
        daemon(() -> {
            while (true) {
                Socket socket = config.accept();
                daemon(() -> serveConfig(socket));
            }
        });
        daemon(() -> {
            while (true) {
                Socket socket = boot.accept();
                daemon(() -> serveBoot(socket));
            }
        });
        System.out.println("device: up for router " + ssid + ", config on 9908, bootloader on " + bootPort);
        return this;
    }

    private void serveConfig(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            byte[] frame = new byte[7];
            in.readFully(frame);
            int len = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
            frame = Arrays.copyOf(frame, Math.max(len, 7));
            in.readFully(frame, 7, frame.length - 7);
            int cmd = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
            if (crc8(frame, 7, frame.length - 7) != frame[6]) {
                System.out.println("device: frame with a bad CRC-8, not accepted");
                out.write(new byte[]{frame[0], frame[1], frame[2], frame[3], 0, 7, 0});
                continue;
            }
            String payload = new String(frame, 7, frame.length - 7, StandardCharsets.UTF_8);
            if (cmd == 1) {
                wifi = payload;
                System.out.println("device: Wi-Fi settings " + payload);
            } else if (cmd == 2) {
                mqtt = payload;
                System.out.println("device: MQTT settings " + payload);
            }
            byte[] reply = new byte[15];
            reply[0] = frame[0];
            reply[1] = frame[1];
            reply[2] = (byte) (frame[2] | 0x80);
            reply[3] = frame[3];
            reply[5] = 15;
            System.arraycopy(netUUID, 0, reply, 7, 8);
            reply[6] = crc8(reply, 7, 8);
            out.write(reply, 0, 7);
            Thread.sleep(20);
            out.write(reply, 7, 8);
        }
    }

    private void serveBoot(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] image = new byte[0];
        while (true) {
            byte[] frame = new byte[5];
            in.readFully(frame);
            int len = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
            frame = Arrays.copyOf(frame, len + 4);
            in.readFully(frame, 5, frame.length - 5);
            if (++bootFrames == dropAfter) {
                socket.close();
                return;
            }
            boolean good = frame[0] == 0x55 && frame[1] == 0x55 && frame[2] == 0x55
                    && crc8(frame, 0, len) == frame[len]
                    && frame[len + 1] == (byte) 0xAA && frame[len + 2] == (byte) 0xAA && frame[len + 3] == (byte) 0xAA;
            if (good) {
                switch (frame[5]) {
                    case 0x01:
                        image = new byte[0];
                        pending.reset();
                        System.out.println("device: bootloader entered");
                        break;
                    case 0x03:
                        pending.write(frame, 8, len - 8);
                        break;
                    case 0x04:
                        int start = readInt(frame, 8) - 0x4000;
                        int size = readInt(frame, 12);
                        if (image.length < start + size) {
                            image = Arrays.copyOf(image, start + size);
                        }
                        System.arraycopy(pending.toByteArray(), 0, image, start, size);
                        pending.reset();
                        break;
                    case 0x07:
                        appAddress = ((frame[8] & 0xFF) << 8) | (frame[9] & 0xFF);
                        flashedMd5 = GateServer.md5(image);
                        System.out.println("device: gateway flashed, " + image.length + " bytes, MD5 " + flashedMd5);
                        break;
                    default:
                        break;
                }
            } else {
                System.out.println("device: bootloader frame with a bad CRC-8, not accepted");
            }
            byte[] reply = {0x55, 0x55, 0x55, 0, 8, (byte) (good ? 0x10 : 0x20), 0, 0, 0, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA};
            reply[8] = crc8(reply, 0, 8);
            out.write(reply);
        }
    }

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
            CRC_TABLE[i] = crc;
        }
    }

    static byte crc8(byte[] data, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc = CRC_TABLE[(crc ^ data[i]) & 0xFF];
        }
        return (byte) crc;
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private interface Loop {
        void run() throws Exception;
    }

    private static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                // the peer closed the connection
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
