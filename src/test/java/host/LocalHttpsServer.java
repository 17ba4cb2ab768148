/*
 * Runs an HTTPS server on the loopback address for tests. The constructor loads a key store from
 * the test resources and uses it both as the server's identity and as the trust source of one TLS
 * context. It installs that context for every later HttpsURLConnection in the JVM, then starts
 * serving. Every path goes to handle, which signals arrived, waits on gate, reads the body,
 * records the request under this object's lock and then picks the response by path. Tests read the
 * recorded requests through requests(), build addresses with url() and call close() to stop the
 * server.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The server that the app talks to, played by the host on this machine's loopback address with a
 * self-signed test key that the client is made to trust. Paths: /echo answers 200 with the
 * request's method and body, /missing answers 404 with an error body, /moved/CODE redirects with
 * CODE to ../echo, which is /echo, and /upload stores the body and answers 201. A request's body,
 * even a broken one, is stored as far as it came; while gate is closed, no body is read.
 */
public final class LocalHttpsServer implements AutoCloseable {
    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final com.sun.net.httpserver.Headers headers;
        public final byte[] body;

        Request(String method, String path, com.sun.net.httpserver.Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final List<Request> requests = new ArrayList<>();
    /** Counted down as each request reaches the server, before its body is read. */
    public final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * Starts open at count 0, so await returns at once. A test can swap in a closed latch to hold
     * every handler before it reads the body, then count it down to release them. It is volatile
     * so that handler threads see the latch the test set.
     */
    public volatile CountDownLatch gate = new CountDownLatch(0);

    public LocalHttpsServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalHttpsServer.class.getResourceAsStream("/host/localhost.p12")) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the trust material, so the self-signed key the server presents is also
        // the one the client accepts.
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // The app's connections trust this server's key.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    public synchronized List<Request> requests() {
        // A copy made under the lock, so callers can iterate it while handler threads keep adding.
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String path = exchange.getRequestURI().getPath();
        arrived.countDown();
        try {
            // Blocks this handler thread until the gate opens. An interrupt ends the exchange with
            // an IOException, but the finally block still records the request with an empty body.
            gate.await();
            exchange.getRequestBody().transferTo(body);
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            // Runs even when the read fails part way, so the bytes that did arrive are stored. The
            // list is guarded by this object's monitor, which requests() shares.
            synchronized (this) {
                requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body.toByteArray()));
            }
        }
        if (path.startsWith("/moved/")) {
            exchange.getResponseHeaders().set("Location", "../echo");
            // The status comes from the path's last segment: /moved/307 sends 307, and -1 means
            // the response has no body. A segment that is not a number makes parseInt throw before
            // any response is sent.
            exchange.sendResponseHeaders(Integer.parseInt(path.substring("/moved/".length())), -1);
        } else if (path.equals("/echo")) {
            // Answers with the method and the body as UTF-8; a POST with body hi gives "POST hi".
            respond(exchange, 200, exchange.getRequestMethod() + " " + body.toString(StandardCharsets.UTF_8));
        } else if (path.equals("/upload")) {
            respond(exchange, 201, "stored");
        } else {
            respond(exchange, 404, "no such page");
        }
        exchange.close();
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length is known up front, so the response carries a fixed length rather than being
        // chunked.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
