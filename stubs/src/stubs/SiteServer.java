// Stand-in for the site server https://arcade.example, which can't be had here: a static HTTPS
// file server for one folder on 127.0.0.1:443. Query strings are ignored; what the folder lacks is 404.
// Run: java stubs/src/stubs/SiteServer.java <folder> <keystore.p12> <password>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start opens the PKCS12 key store with the one password for both the store and its keys, then
 * routes every request path to handle, which reads the whole file into memory and sends it as a
 * single 200 response with its exact length; a path containing ".." also gets 404.
 */
public final class SiteServer implements HttpHandler {
    public final File root;

    public SiteServer(File root) {
        this.root = root;
    }

    public static HttpsServer start(File root, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        // No provider named: inside a Robolectric JVM Conscrypt comes first.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new SiteServer(root));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), args[1], args[2]);
        System.out.println("serving " + args[0] + " at https://arcade.example/ (127.0.0.1:443)");
    }
}
