/*
 * STAND-IN, not the real servers: one small HTTP server that plays both the app maker's update
 * server and the delivery services' tracking sites, for runs and tests on this machine.
 *
 *   java stubs/StubServer.java PORT DIR        (DIR: stubs/data, or a folder like it)
 *
 * Update server:  GET /updates/lastservver       -> the "version" of DIR/services.dat
 *                 GET /updates/services.dat.new  -> DIR/services.dat
 *                 GET /updates/changelog_sv.txt  -> DIR/changelog_sv.txt
 * Tracking sites: GET /{sid}/track?no=NUMBER     -> a page rendered from DIR/parcels.txt (lines
 *                 "sid TAB number TAB date TAB status TAB place", "sid TAB number TAB related TAB
 *                 number", or "sid TAB number TAB 403" for a site that refuses); an unknown number
 *                 gets a page with no events.
 * The app is pointed here by its server_override setting (http://127.0.0.1:PORT).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("StubServer on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/updates/lastservver": {
                String data = Files.readString(new File(dir, "services.dat").toPath());
                Matcher m = Pattern.compile("\"version\"\\s*:\\s*(\\d+)").matcher(data);
                boolean found = m.find();
                send(exchange, found ? 200 : 500, found ? m.group(1) : "");
                return;
            }
            case "/updates/services.dat.new":
                sendFile(exchange, new File(dir, "services.dat"));
                return;
            case "/updates/changelog_sv.txt":
                sendFile(exchange, new File(dir, "changelog_sv.txt"));
                return;
        }

        Matcher track = Pattern.compile("/([^/]+)/track").matcher(path);
        String query = exchange.getRequestURI().getRawQuery();
        if (!track.matches() || query == null || !query.startsWith("no=")) {
            send(exchange, 404, "not found");
            return;
        }
        String number = URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8);
        StringBuilder page = new StringBuilder("<html><body><table>\n");
        for (String line : Files.readAllLines(new File(dir, "parcels.txt").toPath())) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 3 || !f[0].equals(track.group(1)) || !f[1].equalsIgnoreCase(number))
                continue;
            if (f[2].equals("403")) {
                send(exchange, 403, "access denied");
                return;
            }
            if (f[2].equals("related") && f.length > 3)
                page.append("<span class=\"relno\">").append(f[3]).append("</span>\n");
            else if (f.length > 4)
                page.append("<tr><td class=\"date\">").append(f[2]).append("</td><td class=\"status\">").append(f[3])
                        .append("</td><td class=\"place\">").append(f[4]).append("</td></tr>\n");
        }
        send(exchange, 200, page.append("</table></body></html>\n").toString());
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
