/*
 * Stand-in for the taxi dispatch server, which can't be had here. The app reaches it as an HTTP
 * proxy on 127.0.0.1:8088 (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8088), so the app keeps its
 * own URL. Run: java stubs/DispatchServer.java. It reads its drivers and places from drivers.txt
 * and places.txt beside this file, fields split by '|', and answers the app's XML requests:
 *   isdriverexist -> <root><ID>n</ID></root>, the driver with that mobile, else 0
 *   nearby        -> <root> with a <driver> and a <place> element a row, nearest first
 *   GET /img/...  -> photo.png, the placeholder photo of every driver and place
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public class DispatchServer {
    static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));
    static final String[] DRIVER_KEYS = {"id", "name", "mobile"};
    static final String[] PLACE_KEYS = {"id", "name", "time", "description"};

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
        server.createContext("/", DispatchServer::handle);
        server.start();
        System.out.println("Dispatch stand-in on 127.0.0.1:8088");
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            if (exchange.getRequestURI().getPath().startsWith("/img/")) {
                reply(exchange, "image/png", Files.readAllBytes(DIR.resolve("photo.png")));
                return;
            }
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
            String answer;
            if (request.getElementsByTagName("isdriverexist").getLength() > 0) {
                String mobile = text(request, "mobile");
                String id = "0";
                for (String[] driver : rows("drivers.txt")) {
                    if (driver[2].equals(mobile)) id = driver[0];
                }
                answer = "<root><ID>" + id + "</ID></root>";
            } else if (request.getElementsByTagName("nearby").getLength() > 0) {
                double lat = Double.parseDouble(text(request, "lat"));
                double lng = Double.parseDouble(text(request, "lng"));
                answer = "<root>" + nearby("driver", rows("drivers.txt"), DRIVER_KEYS, lat, lng)
                        + nearby("place", rows("places.txt"), PLACE_KEYS, lat, lng) + "</root>";
            } else {
                throw new IllegalArgumentException("unknown request");
            }
            reply(exchange, "text/xml", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            byte[] message = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, message.length);
            exchange.getResponseBody().write(message);
            exchange.close();
        }
    }

    /** Each row's fields are its keys' values, then its latitude and longitude. */
    static String nearby(String element, List<String[]> rows, String[] keys, double lat, double lng) {
        rows.sort(Comparator.comparingDouble(row -> distance(row, keys.length, lat, lng)));
        StringBuilder xml = new StringBuilder();
        for (String[] row : rows) {
            xml.append('<').append(element).append('>');
            for (int i = 0; i < keys.length; i++) {
                xml.append('<').append(keys[i]).append('>').append(escape(row[i])).append("</").append(keys[i]).append('>');
            }
            xml.append("<distance>").append(Math.round(distance(row, keys.length, lat, lng))).append("</distance>");
            xml.append("<url>http://dispatch.example/img/").append(element).append(row[0]).append(".png</url>");
            xml.append("</").append(element).append('>');
        }
        return xml.toString();
    }

    /** The great-circle distance in metres from the given point to the row's position. */
    static double distance(String[] row, int at, double lat, double lng) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(Double.parseDouble(row[at]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(row[at + 1]) - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static List<String[]> rows(String file) throws java.io.IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) rows.add(line.split("\\|"));
        }
        return rows;
    }

    static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
