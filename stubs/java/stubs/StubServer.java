/*
 * Stand-in for the servers that the app talks to, which can't be had here: the site
 * (www.site.example and the other addresses of URL_arr) and the update host with its mirror.
 * An HTTPS file server on 127.0.0.1:443 that answers GET <path> on host H with the file
 * <root>/H/<path> (index.html for "/"), or 404. stubs/hosts points the host names at it
 * (jdk.net.hosts.file); its key is target/stubs.jks, made by build.sh, which the JVM also
 * trusts (javax.net.ssl.trustStore).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements AutoCloseable {

    /** The files that the stand-in serves unless it is given another root. */
    public static final Path FILES = Paths.get("stubs", "files").toAbsolutePath();

    private final HttpsServer server;

    public StubServer(Path root) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(host + (path.equals("/") ? "/index.html" : path)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
