package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in backend (not the real one): the one public port. The player uses one base url for
 * REST and socket.io, so each connection is routed by the path of its first request: "/ws..." to
 * the socket.io server, everything else to the HTTP server. Bytes are then copied both ways.
 */
public class Router implements Runnable {
    private final ServerSocket listener;
    private final int socketPort;
    private final int httpPort;

    public Router(String host, int port, int socketPort, int httpPort) throws IOException {
        this.listener = new ServerSocket();
        this.listener.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        this.socketPort = socketPort;
        this.httpPort = httpPort;
    }

    int port() {
        return listener.getLocalPort();
    }

    @Override
    public void run() {
        while (!listener.isClosed()) {
            try {
                Socket in = listener.accept();
                Thread t = new Thread(() -> route(in), "route");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) System.err.println("[router] " + e);
            }
        }
    }

    void close() throws IOException {
        listener.close();
    }

    private void route(Socket in) {
        try {
            InputStream from = in.getInputStream();
            byte[] head = new byte[8192];
            int n = 0;
            // Read until the request line is complete.
            while (n < head.length) {
                int r = from.read(head, n, head.length - n);
                if (r < 0) break;
                n += r;
                if (new String(head, 0, n, StandardCharsets.ISO_8859_1).contains("\r\n")) break;
            }
            String line = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            String[] parts = line.split(" ", 3);
            String path = parts.length > 1 ? parts[1] : "/";
            int target = path.startsWith("/ws") ? socketPort : httpPort;
            Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
            out.getOutputStream().write(head, 0, n);
            pipe(in, out);
            pipe(out, in);
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket a, Socket b) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[16 * 1024];
            try (InputStream in = a.getInputStream(); OutputStream out = b.getOutputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    a.close();
                    b.close();
                } catch (IOException ignored) {
                }
            }
        }, "pipe");
        t.setDaemon(true);
        t.start();
    }
}
