/* Stand-in for the Esptouch library (not served by Maven Central). Instead of encoding the router's
 * settings in broadcast packet lengths, it sends them as one UDP datagram, "ssid\nbssid\npassword"
 * in UTF-8, every 200 ms to the address and port of the settings esptouch.host (default 127.0.0.1)
 * and esptouch.port (default 7001); never to a broadcast address. A device that takes them answers
 * with its own address as text; each new address is a result. The run ends after the expected
 * count of results, after esptouch.timeout ms (default 58000) or on interrupt(); with no answer
 * it gives one result that is not isSuc. */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {

    private final byte[] request;
    private IEsptouchListener listener;
    private volatile boolean interrupted;

    /** The fourth argument, an encryptor of the real library, is not used here. */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, Object unused, Context context) {
        request = (apSsid + "\n" + apBssid + "\n" + apPassword).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        List<InetAddress> found = new ArrayList<>();
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 58000);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            DatagramPacket out = new DatagramPacket(request, request.length,
                    InetAddress.getByName(System.getProperty("esptouch.host", "127.0.0.1")),
                    Integer.getInteger("esptouch.port", 7001));
            byte[] buffer = new byte[256];
            while (!interrupted && found.size() < expectTaskResultCount && System.currentTimeMillis() < deadline) {
                socket.send(out);
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                InetAddress device = InetAddress.getByName(new String(in.getData(), 0, in.getLength(),
                        StandardCharsets.UTF_8).trim());
                if (!found.contains(device)) {
                    found.add(device);
                    Result result = new Result(true, false, device);
                    results.add(result);
                    if (listener != null) {
                        listener.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (results.isEmpty()) {
            results.add(new Result(false, interrupted, null));
        }
        return results;
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
