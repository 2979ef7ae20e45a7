// Stand-in for the three outside services the app calls, which no machine here reaches: the
// screener's JSON, the chart images and the per-symbol news feed, each answer computed from
// stocks.csv and news.tsv beside this file. From the project root:
//   java stubs/server/stub/StubServer.java 8080
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class StubServer {

    static final String[] FIELDS = {"symbol", "date", "exchange", "open", "high", "low", "close", "volume", "percent"};

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts the server on 127.0.0.1 at port (0 takes a free one). */
    public static HttpServer start(int port) throws IOException {
        List<String[]> stocks = rows("stocks.csv", ","), news = rows("news.tsv", "\t");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&"))
                query.put(pair.replaceAll("=.*", ""), pair.replaceAll("^[^=]*=", ""));
            if (query.containsKey("t")) {
                String[] stock = stocks.stream().filter(s -> s[0].equals(query.get("t"))).findFirst().orElse(null);
                send(exchange, stock == null ? 404 : 200, stock == null ? new byte[0] : chart(stock));
            } else if (query.containsKey("symbol")) {
                send(exchange, 200, feed(news, query.get("symbol")).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, screen(stocks, Double.parseDouble(query.get("price")),
                        Long.parseLong(query.get("volume"))).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /** The rows whose close is at least price and whose volume is at least volume, as JSON. */
    static String screen(List<String[]> stocks, double price, long volume) {
        String rows = stocks.stream()
                .filter(s -> Double.parseDouble(s[6]) >= price && Long.parseLong(s[7]) >= volume)
                .map(s -> {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < FIELDS.length; i++)
                        row.append(i == 0 ? "{" : ",").append('"').append(FIELDS[i]).append("\":\"").append(s[i]).append('"');
                    return row.append('}').toString();
                }).collect(Collectors.joining(","));
        return rows.isEmpty() ? "{\"success\":0}" : "{\"success\":1,\"stocks\":[" + rows + "]}";
    }

    /** A candle body from open to close on a white day range from high to low, green up and red down. */
    static byte[] chart(String[] stock) throws IOException {
        double open = Double.parseDouble(stock[3]), high = Double.parseDouble(stock[4]);
        double low = Double.parseDouble(stock[5]), close = Double.parseDouble(stock[6]);
        BufferedImage image = new BufferedImage(80, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.fillRect(0, 0, 80, 200);
        int top = (int) ((high - Math.max(open, close)) * 199 / (high - low));
        g.setColor(close >= open ? new Color(0x1ca905) : new Color(0xeb000c));
        g.fillRect(20, top, 40, Math.max(1, (int) (Math.abs(close - open) * 199 / (high - low))));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** RSS 2.0 with one item for each of the symbol's lines in the news data. */
    static String feed(List<String[]> news, String symbol) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>"
                + symbol + " news</title>\n");
        for (String[] item : news)
            if (item[0].equals(symbol))
                rss.append("<item><title>").append(item[1]).append("</title><link>").append(item[2])
                        .append("</link><pubDate>").append(item[3]).append("</pubDate></item>\n");
        return rss.append("</channel></rss>\n").toString();
    }

    /** The data lines of a file beside this one, split at separator; the first line is a header. */
    static List<String[]> rows(String file, String separator) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs/server/stub", file), StandardCharsets.UTF_8);
        return lines.stream().skip(1).filter(l -> !l.isBlank()).map(l -> l.split(separator, -1)).collect(Collectors.toList());
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
