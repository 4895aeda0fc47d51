// Stand-in for the modpack's server, which is not on this machine: serves the files under a folder
// over HTTP on 127.0.0.1, so DIR/api/client-pack/manifest is the manifest.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PackServer {
    private PackServer() {
    }

    /**
     * Usage: PackServer DIR PORT
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("[PackServer] Serving " + Path.of(args[0]).toAbsolutePath()
                + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Serves each file under root at its relative path and answers 404 for any other path; port 0
     * takes a free one.
     */
    public static HttpServer start(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(base) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
