package themestore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the theme store server, a program outside the launcher: a small HTTP server on
 * 127.0.0.1 that answers the Newest widget's request for the recent themes and serves their
 * images. Its data is a folder of PNG images named DATE_TITLE.png (20261201_sky.png); the newest
 * dates come first. The launcher reaches it through Java's http.proxyHost/http.proxyPort.
 *
 * Run by hand: java themestore.ThemeStoreServer FOLDER PORT
 */
public class ThemeStoreServer {

    private final File mFolder;
    private final HttpServer mServer;

    public ThemeStoreServer(File folder, int port) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/display/recentThemeAllXML.action", this::recentThemes);
        mServer.createContext("/images/", this::image);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The themes, newest first. */
    private List<String> themes() {
        String[] names = mFolder.list((dir, name) -> name.matches("\\d{8}_.+\\.png"));
        List<String> list = new ArrayList<String>(Arrays.asList(names != null ? names : new String[0]));
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    private static int parameter(String query, String name, int fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    try {
                        return Integer.parseInt(kv[1]);
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                }
            }
        }
        return fallback;
    }

    private void recentThemes(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int pageNo = parameter(query, "pageNo", 1);
        int pageSize = parameter(query, "pageSize", 10);
        String host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<themes>\n");
        if (pageNo < 1 || pageSize < 1) {
            xml.append("<error>bad page</error>\n");
        } else {
            List<String> themes = themes();
            int from = Math.min((pageNo - 1) * pageSize, themes.size());
            for (String name : themes.subList(from, Math.min(from + pageSize, themes.size()))) {
                String title = name.substring(9, name.length() - 4);
                xml.append("<theme_info>\n")
                        .append("<item_type>theme</item_type>\n")
                        .append("<item_id>").append(name.substring(0, 8)).append("</item_id>\n")
                        .append("<theme_title>").append(title).append("</theme_title>\n")
                        .append("<theme_img_path>http://").append(host).append("/images/").append(name)
                        .append("</theme_img_path>\n")
                        .append("<theme_new_yn>Y</theme_new_yn>\n")
                        .append("<theme_free_yn>Y</theme_free_yn>\n")
                        .append("</theme_info>\n");
            }
        }
        xml.append("</themes>\n");
        send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(mFolder, name);
        if (!themes().contains(name)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ThemeStoreServer server = new ThemeStoreServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("theme store on 127.0.0.1:" + server.getPort());
    }
}
