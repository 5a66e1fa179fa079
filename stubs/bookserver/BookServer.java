// Stand-in for the book server, which can't be had here: a small HTTP server on this machine that
// serves the PDF files of one folder, each at <any path>/<number>.pdf, and answers 404 for a book
// it doesn't have. Start: java stubs/bookserver/BookServer.java FOLDER [PORT]
package bookserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BookServer {
    private final HttpServer server;

    /** Serves folder on 127.0.0.1:port (0 picks a free port); chunked replies carry no length. */
    public BookServer(Path folder, int port, boolean chunked) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Path file = folder.resolve(name);
            if (name.matches("\\d+\\.pdf") && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/pdf");
                exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BookServer server = new BookServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080, false);
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.port() + "/40/book/");
    }
}
