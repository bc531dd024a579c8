// Stands in for the release listing the update checkers read (api.modrinth.com): an HTTPS server on this machine serving a JSON file.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ReleaseListing implements AutoCloseable {
    static final String HOST = "api.modrinth.com", PATH = "/v2/project/donutscoreboard/version";
    private static final String PASSWORD = "host-listing";
    private static Path key;
    private final HttpsServer server;

    /**
     * Once per JVM, before any name lookup: a hosts file mapping the listing's host and bStats' host to 127.0.0.1
     * (jdk.net.hosts.file: no other name resolves, so nothing leaves this machine) and a trust store holding only the
     * listing's certificate (javax.net.ssl.trustStore). The files go to dir, the key pair made there by keytool if
     * missing; with dir null, to a temporary folder removed at exit.
     */
    public static synchronized void pointHere(Path dir) {
        if (key != null) return;
        try {
            boolean temporary = dir == null;
            if (temporary) dir = Files.createTempDirectory("host-listing");
            Files.createDirectories(dir);
            Path hosts = dir.resolve("hosts"), keys = dir.resolve("listing-key.p12"), trust = dir.resolve("listing-trust.p12");
            if (temporary) for (Path p : new Path[] {dir, hosts, keys, trust}) p.toFile().deleteOnExit();
            Files.writeString(hosts, "127.0.0.1 " + HOST + " bStats.org\n");
            if (!Files.exists(keys)) {
                Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "listing",
                        "-keyalg", "EC", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST, "-validity", "3650", "-storetype", "PKCS12",
                        "-keystore", keys.toString(), "-storepass", PASSWORD).redirectErrorStream(true).start();
                String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) throw new IOException("keytool: " + out.strip());
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("listing", load(keys).getCertificate("listing"));
            try (OutputStream out = Files.newOutputStream(trust)) { trusted.store(out, PASSWORD.toCharArray()); }
            System.setProperty("jdk.net.hosts.file", hosts.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStore", trust.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            key = keys;
        } catch (IOException | GeneralSecurityException e) { throw new IllegalStateException("cannot point " + HOST + " at this machine: " + e, e); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException(e); }
    }
    private static KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) { store.load(in, PASSWORD.toCharArray()); }
        return store;
    }

    /** Serves the file as it is at each request on https://api.modrinth.com:443 (127.0.0.1) at PATH; any other path gets 404. */
    public static ReleaseListing serve(Path releases) throws IOException {
        pointHere(null);
        return new ReleaseListing(releases);
    }
    private ReleaseListing(Path releases) throws IOException {
        SSLContext context;
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(key), PASSWORD.toCharArray());
            context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) { throw new IOException(e); }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            try (exchange) {
                boolean found = exchange.getRequestURI().getPath().equals(PATH);
                byte[] body = found ? Files.readAllBytes(releases) : "Not Found".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }
    @Override public void close() { server.stop(0); }
}
