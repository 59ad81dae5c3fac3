/*
 * Stand-in for the ad server and the image CDN that the SDK names (the *.example hosts), which
 * can't be had here. Not part of the SDK. It serves, from a folder of documents:
 * - for an ad request (the three endpoints of Const, parameter s = the pub id) the VAST document
 *   <folder>/<pub id>.xml, or an empty VAST (no ad) when there is none;
 * - a tracking beacon (any path under /track/) with an empty 200;
 * - any other path from <folder>/<path>, else the control images from stubs/adserver/placeholders.
 * The SDK reaches it unchanged through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 * It prints each request it gets.
 *
 * Run: java stubs/adserver/AdServer.java <port> <folder>
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdServer {

    static final List<String> AD_REQUEST_PATHS = Arrays.asList(
            "/v2/vast.xml.php", "/endpoints2/vast.xml.php", "/sdktest/dev/vast/testing-vast-wrapper.xml.php");
    static final String EMPTY_VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"/>\n";
    static final File PLACEHOLDERS = new File("stubs/adserver/placeholders");

    private final HttpServer server;
    private final File folder;
    private final List<String> requests = new ArrayList<>();

    public AdServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every request so far, as its absolute URL. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        synchronized (this) {
            requests.add(uri.toString());
        }
        System.out.println("[ad server] " + exchange.getRequestMethod() + " " + uri);

        String path = uri.getPath();
        if (AD_REQUEST_PATHS.contains(path)) {
            File document = inside(folder, parameter(uri.getRawQuery(), "s") + ".xml");
            byte[] body = document != null && document.isFile()
                    ? Files.readAllBytes(document.toPath()) : EMPTY_VAST.getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/xml", body);
            return;
        }

        if (path.startsWith("/track/")) {
            send(exchange, 200, "text/plain", new byte[0]);
            return;
        }

        File file = inside(folder, path);
        if (file == null || !file.isFile()) {
            file = inside(PLACEHOLDERS, path.substring(path.lastIndexOf('/') + 1));
        }
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** The file under the folder, or null for a path that leaves it. */
    private static File inside(File folder, String path) throws IOException {
        File base = folder.getCanonicalFile();
        File file = new File(base, path).getCanonicalFile();
        return file.toPath().startsWith(base.toPath()) ? file : null;
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/adserver/AdServer.java <port> <folder>");
            System.exit(2);
        }
        AdServer server = new AdServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("[ad server] on 127.0.0.1:" + server.getPort() + ", serving " + server.folder);
    }
}
