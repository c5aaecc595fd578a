// Stand-in for the app's main server and its test servers: one process on port 80 of this machine.
// /api/* answers the app's requests (accounts, stored results, the server list of stubs/servers.txt),
// /data-down.png streams a body at a steady pace, ws /wsping echoes texts after a short latency and
// ws /wsup-<n> answers each binary chunk with a text. nanohttpd does the HTTP and WebSocket work.
package stubserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SpeedCheckServer extends NanoWSD {
    public static final int PORT = 80;
    static final int DOWNLOAD_BYTES = 3 * 1024 * 1024;
    static final int DOWNLOAD_BYTES_PER_SECOND = 1200 * 1024;

    final Random random = new Random();
    final List<String[]> servers = new ArrayList<>();
    final List<String[]> accounts = new ArrayList<>();
    final List<Float> downloadSpeeds = new ArrayList<>();

    public SpeedCheckServer(String serverList) throws IOException {
        super(PORT);
        for (String line : Files.readAllLines(Paths.get(serverList), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            servers.add(line.trim().split(" ", 3));
        }
    }

    /** Starts the server on port 80 unless one already answers there. */
    public static synchronized void ensureRunning() throws IOException {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
            return;
        } catch (IOException notRunning) {
            // start one below
        }
        new SpeedCheckServer("stubs/servers.txt").start(0, true);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.equals("/data-down.png")) {
            return newFixedLengthResponse(Response.Status.OK, "image/png", new PacedStream(), DOWNLOAD_BYTES);
        }
        if (uri.startsWith("/api/")) {
            Map<String, String> parms = session.getParms();
            Map<String, Object> reply = api(uri.substring(5), parms, session.getRemoteIpAddress());
            if (reply != null) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", toJson(reply));
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    synchronized Map<String, Object> api(String type, Map<String, String> parms, String callerIp) {
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (type) {
            case "initRequest":
                reply.put("server_count", servers.size());
                for (int i = 0; i < servers.size(); i++) {
                    reply.put("hostname_" + i, servers.get(i)[0]);
                    reply.put("port_" + i, Integer.parseInt(servers.get(i)[1]));
                    reply.put("servername_" + i, servers.get(i)[2]);
                }
                reply.put("user_id", 0);
                reply.put("user_ip", callerIp);
                return reply;
            case "saveUser":
                String login = "user" + (accounts.size() + 1);
                String password = Long.toHexString(random.nextLong());
                accounts.add(new String[]{login, password});
                reply.put("login", login);
                reply.put("passwd", password);
                return reply;
            case "checkUser":
                int id = 0;
                for (int i = 0; i < accounts.size(); i++) {
                    if (accounts.get(i)[0].equals(parms.get("login")) && accounts.get(i)[1].equals(parms.get("passwd"))) {
                        id = i + 1;
                    }
                }
                reply.put("user_id", id);
                return reply;
            case "storeTest":
                float down = parseFloat(parms.get("down"));
                int lower = 0;
                for (float stored : downloadSpeeds) {
                    if (stored < down) lower++;
                }
                int fasterThan = downloadSpeeds.isEmpty() ? 0 : lower * 100 / downloadSpeeds.size();
                downloadSpeeds.add(down);
                reply.put("result_utime", (int) Double.parseDouble(parms.get("utime")));
                reply.put("result_id", String.valueOf(downloadSpeeds.size()));
                reply.put("result_fasterthan", fasterThan);
                return reply;
            default:
                return null;
        }
    }

    static float parseFloat(String value) {
        try {
            return Float.parseFloat(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String toJson(Map<String, Object> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(entry.getKey()).append("\":");
            if (entry.getValue() instanceof Integer) {
                json.append(entry.getValue());
            } else {
                json.append('"').append(String.valueOf(entry.getValue()).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return json.append('}').toString();
    }

    /** DOWNLOAD_BYTES of random data at DOWNLOAD_BYTES_PER_SECOND, as a link would deliver them. */
    class PacedStream extends InputStream {
        final long start = System.currentTimeMillis();
        long sent = 0;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (sent >= DOWNLOAD_BYTES) return -1;
            int count = (int) Math.min(Math.min(length, 16 * 1024), DOWNLOAD_BYTES - sent);
            long due = start + (sent + count) * 1000 / DOWNLOAD_BYTES_PER_SECOND;
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            byte[] chunk = new byte[count];
            random.nextBytes(chunk);
            System.arraycopy(chunk, 0, buffer, offset, count);
            sent += count;
            return count;
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        final boolean ping = session.getUri().equals("/wsping");
        return new WebSocket(session) {
            @Override
            protected void onOpen() {
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            }

            @Override
            protected void onMessage(WebSocketFrame frame) {
                try {
                    // a short, varying latency as on a link
                    Thread.sleep(ping ? 10 + random.nextInt(30) : 10);
                    send(ping ? frame.getTextPayload() : String.valueOf(frame.getBinaryPayload().length));
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }

            @Override
            protected void onPong(WebSocketFrame frame) {
            }

            @Override
            protected void onException(IOException exception) {
            }
        };
    }
}
