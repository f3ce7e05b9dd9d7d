// Stand-in for the browser's server: serves the files of stubs/site/ on 127.0.0.1, answers 404
// for a missing file, and gives a session cookie to a request that carries none.
// Run from the project root: java stubs/PageServer.java PORT

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

public class PageServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Starts serving stubs/site/ on the given port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = Paths.get("stubs", "site", path.equals("/") ? "index.html" : path.substring(1));
            if (!exchange.getRequestHeaders().containsKey("Cookie")) {
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + Long.toHexString(RANDOM.nextLong()));
            }
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Serving stubs/site/ on http://127.0.0.1:" + args[0] + "/");
    }
}
