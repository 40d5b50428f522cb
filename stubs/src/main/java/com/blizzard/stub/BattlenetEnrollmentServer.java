// Stand-in for the Battle.net mobile enrolment service (http://mobile-service.blizzard.com and the
// regional hosts m.EU.mobileservice.blizzard.com / m.US.mobileservice.blizzard.com), which cannot be
// reached here. A plain HTTP/1.1 server on loopback (one request per connection) that answers in the
// reply formats TimeSync reads:
//   POST /enrollment/enroll2.htm  body: the RSA-encrypted 38-byte request. It is not decrypted (the
//        private key is the service's), so the client's random key stays unknown. Reply (45 bytes):
//        server time in ms (8 bytes, big-endian), a 17-character serial ("EU-nnnn-nnnn-nnnn"), and
//        20 random bytes that TimeSync XORs with its random key; the secret is whatever that gives.
//   GET  /enrollment/time.htm     -> server time in ms as big-endian bytes
//   anything else                 -> 404
// TimeSync sends its requests here when the system property "battlenet.base.url" holds baseUrl();
// without the property the app uses the service's hosts.
package com.blizzard.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public class BattlenetEnrollmentServer {

    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    /** The serial of the last enrolment, or null. */
    private volatile String lastSerial;

    private BattlenetEnrollmentServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "battlenet-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts a server on a free loopback port. */
    public static BattlenetEnrollmentServer start() throws IOException {
        return new BattlenetEnrollmentServer();
    }

    /** E.g. http://127.0.0.1:40123 */
    public String baseUrl() {
        return "http://" + serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    public String lastSerial() {
        return lastSerial;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // closed, or a client that went away
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        int contentLength = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                contentLength = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[contentLength];
        for (int read = 0; read < contentLength; ) {
            int n = in.read(body, read, contentLength - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "";
        if (method.equals("POST") && path.equals("/enrollment/enroll2.htm")) {
            String serial = String.format(Locale.US, "EU-%04d-%04d-%04d",
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(10000));
            byte[] secretBytes = new byte[20];
            random.nextBytes(secretBytes);
            ByteBuffer reply = ByteBuffer.allocate(45);
            reply.putLong(System.currentTimeMillis());
            reply.put(serial.getBytes(StandardCharsets.US_ASCII));
            reply.put(secretBytes);
            lastSerial = serial;
            respond(out, 200, reply.array());
        } else if (method.equals("GET") && path.equals("/enrollment/time.htm")) {
            respond(out, 200, ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array());
        } else {
            respond(out, 404, new byte[0]);
        }
    }

    private static void respond(OutputStream out, int code, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }
}
