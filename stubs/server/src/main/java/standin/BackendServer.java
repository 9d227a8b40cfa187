package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in backend server for the player (not the real backend, which cannot be had): REST,
 * socket.io, asset files and screenshot uploads on 127.0.0.1 only, answering from the records in
 * a data folder. Usage: BackendServer [--data DIR] [--port 8080] [--https-port 8443]
 * The player's custom server url is then http://127.0.0.1:PORT/ ; uploads go to
 * https://127.0.0.1:HTTPS_PORT/uploads (self-signed certificate in DIR/standin.p12).
 */
public class BackendServer {
    static final String HOST = "127.0.0.1";

    private final Store store;
    private final SocketApi socket;
    private final HttpServer http;
    private final HttpsServer https;
    private final Router router;

    public BackendServer(Path data, int port, int httpsPort) throws Exception {
        store = new Store(data);
        int socketPort = freePort();
        int httpPort = freePort();
        socket = new SocketApi(store, HOST, socketPort);
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", socket.rest());
        http.setExecutor(Executors.newCachedThreadPool());
        https = httpsPort < 0 ? null : HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
        if (https != null) {
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(data)));
            https.createContext("/", socket.rest());
            https.setExecutor(Executors.newCachedThreadPool());
        }
        router = new Router(HOST, port, socketPort, httpPort);
    }

    public void start() {
        socket.start();
        http.start();
        if (https != null) https.start();
        Thread t = new Thread(router, "router");
        t.setDaemon(true);
        t.start();
        System.out.println("[standin] serving " + store.dir() + " on http://" + HOST + ":" + router.port() + "/"
                + (https != null ? " and https://" + HOST + ":" + https.getAddress().getPort() + "/uploads" : ""));
    }

    public int port() {
        return router.port();
    }

    public void stop() throws IOException {
        router.close();
        http.stop(0);
        if (https != null) https.stop(0);
        socket.stop();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        }
    }

    /**
     * A self-signed certificate for 127.0.0.1, made with the JDK's keytool on first start.
     */
    private static SSLContext sslContext(Path data) throws Exception {
        File ks = data.resolve("standin.p12").toFile();
        if (!ks.exists()) {
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", "standin", "-keypass", "standin", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get("data");
        int port = 8080;
        int httpsPort = 8443;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--data": data = Paths.get(args[i + 1]); break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new BackendServer(data, port, httpsPort).start();
        Thread.currentThread().join();
    }
}
