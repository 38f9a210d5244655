// Stand-in for an NTRIP caster, a server that can't be had here: a small NTRIP 1.0 caster on a TCP
// port of this machine. It sends RTCM 3 message 1005 frames built from a position: a mount's own, or,
// for a VRS mount, the one of the client's latest GGA. Not a product's caster.
// Run: java stubs/ntrip/NtripCaster.java [port] [user] [password] [NAME:lat:lon:height ...]
package ntrip;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NtripCaster implements Closeable {
    private final ServerSocket server;
    private final String user;
    private final String password;
    private final Map<String, double[]> mounts;
    private final AtomicInteger ggaCount = new AtomicInteger();

    public static Map<String, double[]> defaultMounts() {
        Map<String, double[]> m = new LinkedHashMap<>();
        m.put("GWACHEON", new double[] {37.4449, 126.9888, 80.0});
        m.put("GVRS", new double[] {36.5, 127.5, 100.0});
        m.put("VRS-RTCM32", new double[] {36.5, 127.5, 100.0});
        return m;
    }

    public NtripCaster(int port, String user, String password, Map<String, double[]> mounts) throws IOException {
        this.server = new ServerSocket(port);
        this.user = user;
        this.password = password;
        this.mounts = mounts;
        Thread t = new Thread(this::acceptLoop, "ntrip-caster");
        t.setDaemon(true);
        t.start();
    }

    /** GGA lines received from all clients so far. */
    public int ggaCount() {
        return ggaCount.get();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "ntrip-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = client.getOutputStream();
            // Only the mount in the request line and the Basic authorization header are used; the
            // method, protocol version and other headers such as User-Agent are ignored, so an
            // NTRIP 2.0 request also gets the 1.0 ICY reply.
            String request = in.readLine();
            String auth = "";
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                if (h.toLowerCase().startsWith("authorization: basic ")) auth = h.substring(21).trim();
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            String mount = parts.length > 1 && parts[1].startsWith("/") ? parts[1].substring(1) : "";
            double[] position = mounts.get(mount);
            if (position == null) {
                out.write(sourceTable().getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String expected = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            double[][] current = {mount.contains("VRS") ? null : position};
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (!line.contains("GGA")) continue;
                        ggaCount.incrementAndGet();
                        double[] p = parseGga(line);
                        // The virtual station is placed exactly at the client's latest GGA
                        // position with no network data behind it, whereas a real VRS caster
                        // computes corrections for that point from surrounding reference stations.
                        if (p != null && mount.contains("VRS")) current[0] = p;
                    }
                } catch (IOException ignored) {
                }
            }, "ntrip-gga");
            reader.setDaemon(true);
            reader.start();
            while (!client.isClosed() && reader.isAlive()) {
                if (current[0] != null) {
                    // Only message 1005, the station position, is sent once a second; real
                    // correction streams also carry satellite observation messages, without which
                    // no rover could compute an RTK fix from this data.
                    out.write(rtcm1005(current[0]));
                    out.flush();
                }
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private String sourceTable() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, double[]> m : mounts.entrySet()) {
            double[] p = m.getValue();
            body.append(String.format(java.util.Locale.ROOT, "STR;%s;%s;RTCM 3.2;1005(1);2;GPS;STUB;KOR;%.2f;%.2f;%d;0;NtripCaster;none;B;N;0;\r\n",
                    m.getKey(), m.getKey(), p[0], p[1], m.getKey().contains("VRS") ? 1 : 0));
        }
        body.append("ENDSOURCETABLE\r\n");
        return "SOURCETABLE 200 OK\r\nServer: NtripCaster stand-in\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length() + "\r\n\r\n" + body;
    }

    /** Latitude, longitude and height (altitude plus geoid separation) of a GGA line, or null. */
    static double[] parseGga(String line) {
        String[] f = line.split(",");
        if (f.length < 12 || f[2].isEmpty() || f[4].isEmpty()) return null;
        try {
            double lat = Integer.parseInt(f[2].substring(0, 2)) + Double.parseDouble(f[2].substring(2)) / 60;
            double lon = Integer.parseInt(f[4].substring(0, 3)) + Double.parseDouble(f[4].substring(3)) / 60;
            double h = (f[9].isEmpty() ? 0 : Double.parseDouble(f[9])) + (f[11].isEmpty() ? 0 : Double.parseDouble(f[11]));
            return new double[] {"S".equals(f[3]) ? -lat : lat, "W".equals(f[5]) ? -lon : lon, h};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An RTCM 3 frame holding message 1005 (reference station ARP, ECEF) for a WGS84 position. */
    static byte[] rtcm1005(double[] position) {
        double a = 6378137.0, e2 = 6.69437999014e-3;
        double lat = Math.toRadians(position[0]), lon = Math.toRadians(position[1]), h = position[2];
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double x = (n + h) * Math.cos(lat) * Math.cos(lon);
        double y = (n + h) * Math.cos(lat) * Math.sin(lon);
        double z = (n * (1 - e2) + h) * Math.sin(lat);
        BitWriter w = new BitWriter(19);
        w.put(1005, 12).put(1, 12).put(0, 6).put(1, 1).put(0, 1).put(0, 1).put(1, 1);
        w.put(Math.round(x * 10000), 38).put(0, 1).put(0, 1);
        w.put(Math.round(y * 10000), 38).put(0, 2);
        w.put(Math.round(z * 10000), 38);
        byte[] payload = w.bytes;
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xD3;
        frame[1] = (byte) ((payload.length >> 8) & 0x03);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int crc = crc24q(frame, payload.length + 3);
        frame[frame.length - 3] = (byte) (crc >> 16);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** CRC-24Q (polynomial 0x1864CFB) of the first len bytes. */
    public static int crc24q(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 16;
            for (int b = 0; b < 8; b++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }

    private static final class BitWriter {
        final byte[] bytes;
        int pos;

        BitWriter(int size) {
            bytes = new byte[size];
        }

        BitWriter put(long value, int bits) {
            for (int i = bits - 1; i >= 0; i--, pos++) {
                if (((value >> i) & 1) != 0) bytes[pos / 8] |= (byte) (0x80 >> (pos % 8));
            }
            return this;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2101;
        String user = args.length > 1 ? args[1] : "NTRIP_USER";
        String password = args.length > 2 ? args[2] : "NTRIP_PASSWORD";
        Map<String, double[]> mounts = defaultMounts();
        if (args.length > 3) {
            mounts.clear();
            for (int i = 3; i < args.length; i++) {
                String[] m = args[i].split(":");
                mounts.put(m[0], new double[] {Double.parseDouble(m[1]), Double.parseDouble(m[2]), Double.parseDouble(m[3])});
            }
        }
        new NtripCaster(port, user, password, mounts);
        System.out.println("NTRIP caster stand-in on port " + port + ", mounts " + mounts.keySet());
        Thread.currentThread().join();
    }
}
