// Stand-in for the reseller's panel server, which can't be had here. It serves the files of a data folder
// (panel.json with the panel's settings, each server's folder with an <account>.json of categories and live
// channels, images) and, under any path ending in /speedtest, a download of ?bytes=N zero bytes.
// Run alone: java stubs/panel/PanelServer.java [port] [data folder]; the tests start it in their JVM.
package panel;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PanelServer {
    public static HttpServer start(int port, Path data) throws IOException {
        Path root = data.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            Path file = root.resolve(path.substring(1)).normalize();
            if (path.endsWith("/speedtest") && query.startsWith("bytes=")) {
                long size = Long.parseLong(query.substring("bytes=".length()));
                exchange.sendResponseHeaders(200, size);
                byte[] chunk = new byte[64 * 1024];
                try (OutputStream out = exchange.getResponseBody()) {
                    for (long left = size; left > 0; left -= chunk.length) {
                        out.write(chunk, 0, (int) Math.min(left, chunk.length));
                    }
                }
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/panel/data"));
        System.out.println("Panel stand-in on http://127.0.0.1:" + port + "/");
    }
}
