package gpsspeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the maker's version and firmware server: a small HTTP server on 127.0.0.1 (any free
 * port) that serves a firmware folder.
 * <ul>
 * <li>Firmware files are named GPSspeed_&lt;version&gt;.bin (e.g. GPSspeed_1.06.bin); the newest
 * version counts.</li>
 * <li>GET /?SN=&lt;serial&gt;&amp;test=0 answers {"version": "1.06", "force": 0|1, "download_url":
 * "&lt;url&gt;/firmware/&lt;file&gt;", "checksum": n} for the newest file, for any serial. checksum is
 * the sum of the file's bytes, each taken unsigned, modulo 65536. force is 1 when the folder holds a
 * file named "force", else 0.</li>
 * <li>GET /firmware/&lt;file&gt; answers that file's bytes; anything else, or no firmware file, 404.</li>
 * </ul>
 */
public class VersionServer {
    private final HttpServer server;
    private final File firmwareDir;

    private VersionServer(File firmwareDir) throws IOException {
        this.firmwareDir = firmwareDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static VersionServer start(File firmwareDir) throws IOException {
        return new VersionServer(firmwareDir);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        if (exchange.getRequestMethod().equals("GET")) {
            if (path.equals("/") && query != null && query.contains("SN=")) {
                File newest = newest();
                if (newest != null) {
                    byte[] firmware = Files.readAllBytes(newest.toPath());
                    int checksum = 0;
                    for (byte b : firmware) {
                        checksum = (checksum + (b & 0xff)) & 0xffff;
                    }
                    body = String.format("{\"version\": \"%s\", \"force\": %d, \"download_url\": \"%s/firmware/%s\", \"checksum\": %d}",
                            version(newest), new File(firmwareDir, "force").exists() ? 1 : 0,
                            url(), newest.getName(), checksum).getBytes("UTF-8");
                }
            } else if (path.startsWith("/firmware/")) {
                File file = new File(firmwareDir, path.substring("/firmware/".length()));
                if (version(file) != null && file.isFile() && file.getParentFile().equals(firmwareDir)) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
        exchange.close();
    }

    /**
     * The newest GPSspeed_&lt;version&gt;.bin in the folder, or null.
     */
    private File newest() {
        File newest = null;
        File[] files = firmwareDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (version(file) != null && (newest == null
                    || Float.parseFloat(version(file)) > Float.parseFloat(version(newest)))) {
                newest = file;
            }
        }
        return newest;
    }

    private static String version(File file) {
        String name = file.getName();
        return name.matches("GPSspeed_\\d+\\.\\d+\\.bin") ? name.substring(9, name.length() - 4) : null;
    }
}
