package ru.pridano;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * STAND-IN for the club's API server (https://club.example/api/pridano/...), which can't be had here.
 * A small working replacement that runs on loopback: the JVM's https.proxyHost/https.proxyPort send
 * every request for club.example to it as a CONNECT tunnel, and javax.net.ssl.trustStore makes the JVM
 * trust its certificate for club.example, so the app's own address checks stay as they are.
 * It serves only the calls UploadWorker makes: it keeps each multipart upload (field "file") and answers
 * {"url": ...} naming where it keeps it, keeps a poster posted at a kept file's "/poster" address, and
 * keeps every other POST or PATCH body. A test's own call may make it answer with an error code.
 */
public final class ClubApi extends Dispatcher implements Closeable {
    public static final String HOST = "https://club.example";
    /** Drops the connection instead of answering (see {@link #fail}). */
    public static final int DROP = 0;

    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("club.example").build();

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String authorization;
        public final String body;

        Received(String method, String path, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    /** The kept files (posters included) by the address that names them. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Queue<Integer>> failures = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();

    public ClubApi() throws IOException {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build()
                .sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
        trustCertificate();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    private static boolean trusted;

    /** Once a run: the JVM keeps the default trust store it read first. */
    private static synchronized void trustCertificate() throws IOException {
        if (trusted) return;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("club", CERTIFICATE.certificate());
            File file = File.createTempFile("club-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "club".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "club");
            trusted = true;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The next requests to this path get these status codes, in turn (200: the usual answer, {@link #DROP}: none). */
    public void fail(String path, Integer... codes) {
        failures.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>()).addAll(Arrays.asList(codes));
    }

    /** The requests that came to this path. */
    public List<Received> at(String path) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) if (r.path.equals(path)) out.add(r);
        return out;
    }

    /** Every connection is a tunnel: its CONNECT is answered, then it turns into TLS. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) return peek();
        byte[] body = request.getBody().readByteArray();
        String path = request.getPath();
        received.add(new Received(request.getMethod(), path, request.getHeader("Authorization"),
                new String(body, StandardCharsets.UTF_8)));
        Queue<Integer> queued = failures.get(path);
        Integer code = queued == null ? null : queued.poll();
        if (code != null && code == DROP) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        }
        if (code != null && code != 200) return new MockResponse().setResponseCode(code).setBody("{\"error\":" + code + "}");
        String type = request.getHeader("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) return json("{\"ok\":true}");
        // multipart: the part named "file" with its filename, up to the closing boundary
        String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"; filename=\"");
        if (part < 0) return new MockResponse().setResponseCode(400).setBody("{\"error\":\"no file\"}");
        int nameAt = part + 23;
        String name = new String(text.substring(nameAt, text.indexOf('"', nameAt))
                .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        byte[] content = Arrays.copyOfRange(body, text.indexOf("\r\n\r\n", nameAt) + 4, text.lastIndexOf(boundary));
        String url = path.endsWith("/poster") && files.containsKey(HOST + path.substring(0, path.length() - 7))
                ? HOST + path
                : HOST + "/api/pridano/media/" + (files.size() + 1) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(url, content);
        return json("{\"url\":\"" + url + "\",\"name\":\"" + name.replace("\"", "") + "\",\"size\":" + content.length + "}");
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
