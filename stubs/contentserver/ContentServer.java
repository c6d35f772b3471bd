/*
 * Stand-in for the app's content server, on 127.0.0.1. A request whose query holds appconf=NAME
 * gets NAME.json from the data folder that the server is given; any other path gets that file
 * from the folder (images, books). "${server}" in a JSON file becomes the server's own address.
 * Run by itself: java contentserver.ContentServer [data folder] [port].
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    private static final Pattern APPCONF = Pattern.compile("(?:^|&)appconf=([A-Za-z0-9_-]+)");

    private final Path dataDir;
    private final HttpServer server;

    public ContentServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of the server, ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher matcher = APPCONF.matcher(query == null ? "" : query);
        Path file = matcher.find()
                ? dataDir.resolve(matcher.group(1) + ".json")
                : dataDir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        int status = 200;
        byte[] body;
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (file.toString().endsWith(".json")) {
            body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                    .replace("${server}", getUrl()).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else {
            body = Files.readAllBytes(file);
        }
        exchange.getResponseHeaders().set("Content-Type",
                type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        System.out.println("content server at " + new ContentServer(dataDir, port).getUrl());
    }
}
