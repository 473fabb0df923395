// Stand-in for the raw-data upload server, which can't be had here: a small HTTP server on this
// machine that takes the app's multipart post on /api/raw/ and stores the file part in a folder
// named by the "name" part. A post without both parts, or on another path, is refused.
package upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UploadServer {

    public static final String PATH = "/api/raw/";

    public final File store;
    public final HttpServer server;

    public UploadServer(File store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server and returns the upload address it answers on. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int status = 400;
        if (!exchange.getRequestURI().getPath().equals(PATH)) {
            status = 404;
        } else if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
            status = store(body, type.substring(type.indexOf("boundary=") + 9)) ? 200 : 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** Splits the body at the boundary and keeps the file under the name part's folder. */
    private boolean store(byte[] body, String boundary) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String name = null;
        String fileName = null;
        String content = null;
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"name\"")) {
                name = value;
            } else if (headers.contains("name=\"file\"") && headers.contains("filename=\"")) {
                int start = headers.indexOf("filename=\"") + 10;
                fileName = headers.substring(start, headers.indexOf('"', start));
                content = value;
            }
        }
        if (name == null || fileName == null) {
            return false;
        }
        File folder = new File(store, new File(name).getName());
        folder.mkdirs();
        Files.write(new File(folder, new File(fileName).getName()).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
