/*
 * Stand-in for the outside servers the app fetches from (query1/query2.finance.yahoo.com,
 * www.kap.org.tr, news.google.com), which can't be reached here. It is an HTTPS proxy on
 * 127.0.0.1: it answers CONNECT, speaks TLS with the certificate the build makes for those host
 * names (target/stub-hosts.p12), and computes every reply from the request and stubs/market-data.json.
 * The JVM's https.proxyHost and https.proxyPort point the app's own HttpURLConnection at it.
 */
package app.quavedex.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OutsideServers {
    private static final long DAY = 86_400L;
    private final JSONObject data;
    private final SSLContext tls;
    private final ServerSocket server;

    /** Starts the proxy on a free loopback port and points the JVM's https proxy at it. */
    public static OutsideServers start() throws Exception {
        OutsideServers servers = new OutsideServers();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(servers.server.getLocalPort()));
        return servers;
    }

    private OutsideServers() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "market-data.json")),
                StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream file = new FileInputStream(
                System.getProperty("stub.keystore", "target/stub-hosts.p12"))) {
            keys.load(file, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread connection = new Thread(() -> serve(client));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) { return; }
            }
        }, "outside-servers");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            String[] connect = readHead(plain.getInputStream()).split(" ");
            if (connect.length < 2 || !"CONNECT".equals(connect[0])) {
                plain.getOutputStream().write(
                        "HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String host = connect[1].split(":")[0];
            plain.getOutputStream().write(
                    "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory()
                    .createSocket(plain, host, plain.getPort(), false)) {
                secure.setUseClientMode(false);
                String[] request = readHead(secure.getInputStream()).split(" ");
                String body = request.length > 1 ? answer(host, request[1]) : null;
                // An unknown host, path or symbol gets a plain-text "Not found" body here. Yahoo's
                // chart endpoint answers an unknown symbol with a JSON body that carries a chart
                // error object.
                byte[] bytes = body == null ? "Not found".getBytes(StandardCharsets.UTF_8)
                        : body.getBytes(StandardCharsets.UTF_8);
                String type = body == null ? "text/plain" : body.startsWith("{") ? "application/json"
                        : body.startsWith("<?xml") ? "application/rss+xml" : "text/html";
                OutputStream out = secure.getOutputStream();
                out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                        + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
            }
        } catch (Exception dropped) {
            // A client that goes away mid-request leaves nothing to answer.
        }
    }

    /** Reads the head of a request and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int next; !head.toString().endsWith("\r\n\r\n") && (next = in.read()) >= 0;) head.append((char) next);
        return head.toString().split("\r\n")[0];
    }

    /** The reply for a path on a host, or null for 404. */
    String answer(String host, String target) throws Exception {
        int mark = target.indexOf('?');
        String path = URLDecoder.decode(mark < 0 ? target : target.substring(0, mark), "UTF-8");
        String query = mark < 0 ? "" : target.substring(mark + 1);
        if (host.matches("query[12]\\.finance\\.yahoo\\.com")) {
            if (path.startsWith("/v8/finance/chart/"))
                return chart(path.substring(18), "5y".equals(parameter(query, "range")) ? 5 : 1);
            if (path.startsWith("/ws/fundamentals-timeseries/v1/finance/timeseries/"))
                return timeseries(path.substring(50), query);
        } else if ("www.kap.org.tr".equals(host)) {
            if ("/tr/bist-sirketler".equals(path)) return directory();
            if (path.startsWith("/tr/sirket-bilgileri/genel/")) return company(path.substring(27));
        } else if ("news.google.com".equals(host) && "/rss/search".equals(path)) {
            return news(parameter(query, "q"));
        }
        return null;
    }

    private static String parameter(String query, String name) throws Exception {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return "";
    }

    /** The data of a chart symbol: THYAO.IS for a company, or one of the listed symbols. */
    private JSONObject security(String symbol) throws Exception {
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            if (symbol.equals(company.getString("code") + ".IS"))
                return new JSONObject().put("symbol", symbol).put("currency", "TRY")
                        .put("price", company.getDouble("price")).put("revenue", company.getDouble("revenue"));
        }
        JSONArray symbols = data.getJSONArray("symbols");
        for (int i = 0; i < symbols.length(); i++)
            if (symbol.equals(symbols.getJSONObject(i).getString("symbol"))) return symbols.getJSONObject(i);
        return null;
    }

    /** One close a day for the years asked, the last one at the security's price. */
    private String chart(String symbol, int years) throws Exception {
        JSONObject security = security(symbol);
        if (security == null) return null;
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        int days = (int) (today - LocalDate.ofEpochDay(today).minusYears(years).toEpochDay());
        JSONArray stamps = new JSONArray(), closes = new JSONArray();
        // A close is produced for every calendar day, weekends included. Yahoo returns closes only
        // for trading sessions.
        for (int ago = days; ago >= 0; ago--) {
            stamps.put((today - ago) * DAY + 15 * 3600);
            double close = security.getDouble("price") * (1 - ago * 0.0004 + 0.03 * Math.sin(ago / 9.0));
            closes.put(Math.round(close * 100) / 100.0);
        }
        JSONObject meta = new JSONObject().put("symbol", symbol).put("currency", security.getString("currency"))
                .put("regularMarketPrice", security.getDouble("price"));
        JSONObject result = new JSONObject().put("meta", meta).put("timestamp", stamps).put("indicators",
                new JSONObject().put("quote", new JSONArray().put(new JSONObject().put("close", closes))));
        return new JSONObject().put("chart", new JSONObject().put("result", new JSONArray().put(result))
                .put("error", JSONObject.NULL)).toString();
    }

    /** One series a requested type, with a value for each quarter end from period1 to period2. */
    private String timeseries(String symbol, String query) throws Exception {
        JSONObject security = security(symbol);
        if (security == null || !security.has("revenue")) return null;
        long from = Long.parseLong(parameter(query, "period1")), to = Long.parseLong(parameter(query, "period2"));
        JSONArray results = new JSONArray();
        String[] types = parameter(query, "type").split(",");
        for (int t = 0; t < types.length; t++) {
            JSONArray stamps = new JSONArray(), values = new JSONArray();
            LocalDate quarter = LocalDate.ofEpochDay(from / DAY);
            quarter = quarter.withMonth((quarter.getMonthValue() + 2) / 3 * 3).withDayOfMonth(1).plusMonths(1).minusDays(1);
            for (int q = 0; quarter.toEpochDay() * DAY <= to; q++, quarter = quarter.plusDays(1).plusMonths(3).minusDays(1)) {
                stamps.put(quarter.toEpochDay() * DAY);
                long value = Math.round(security.getDouble("revenue") / (t + 1) * (1 + 0.04 * q));
                values.put(new JSONObject().put("asOfDate", quarter.toString()).put("periodType", "3M")
                        .put("currencyCode", "TRY").put("reportedValue", new JSONObject().put("raw", value)));
            }
            results.put(new JSONObject().put("meta", new JSONObject().put("symbol", new JSONArray().put(symbol))
                    .put("type", new JSONArray().put(types[t]))).put("timestamp", stamps).put(types[t], values));
        }
        return new JSONObject().put("timeseries", new JSONObject().put("result", results)
                .put("error", JSONObject.NULL)).toString();
    }

    private String directory() throws Exception {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>BIST Şirketleri</h1><table>");
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            page.append("<tr><td><a href=\"/tr/sirket-bilgileri/genel/").append(company.getString("kap"))
                    .append("\">").append(company.getString("code")).append("</a></td><td>")
                    .append(xml(company.getString("name"))).append("</td></tr>");
        }
        return page.append("</table></body></html>").toString();
    }

    private String company(String kap) throws Exception {
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            if (kap.equals(company.getString("kap")))
                return "<!DOCTYPE html><html><body><h1>" + xml(company.getString("name")) + "</h1><dl>"
                        + "<dt>Borsa Kodu</dt><dd>" + company.getString("code") + "</dd>"
                        + "<dt>Sektör</dt><dd>" + xml(company.getString("sector")) + "</dd>"
                        + "<dt>Merkez Adresi</dt><dd>" + xml(company.getString("city")) + "</dd></dl></body></html>";
        }
        return null;
    }

    /** The items whose title holds a quoted code of the query, filtered by site: and when:Nd. */
    private String news(String query) throws Exception {
        Matcher codes = Pattern.compile("\"([^\"]+)\"").matcher(query);
        List<String> wanted = new ArrayList<>();
        while (codes.find()) wanted.add(codes.group(1).toUpperCase(Locale.ROOT));
        Matcher within = Pattern.compile("when:(\\d+)d").matcher(query);
        double maxHours = within.find() ? Integer.parseInt(within.group(1)) * 24 : Double.MAX_VALUE;
        boolean noKap = query.contains("-site:kap.org.tr"), onlyKap = !noKap && query.contains("site:kap.org.tr");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>\"" + xml(query) + "\" - Google Haberler</title>");
        JSONArray news = data.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            String title = item.getString("title");
            boolean kap = item.getString("source").endsWith("kap.org.tr");
            boolean holds = wanted.stream().anyMatch(title.toUpperCase(Locale.ROOT)::contains);
            if (!holds || item.getDouble("hours") > maxHours || (onlyKap && !kap) || (noKap && kap)) continue;
            Instant published = Instant.now().minusSeconds((long) (item.getDouble("hours") * 3600));
            rss.append("<item><title>").append(xml(title + " - " + item.getString("publisher")))
                    .append("</title><link>https://news.google.com/rss/articles/stub-").append(i)
                    .append("</link><guid isPermaLink=\"false\">stub-").append(i).append("</guid><pubDate>")
                    .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(published, ZoneOffset.UTC)))
                    .append("</pubDate><source url=\"").append(xml(item.getString("source"))).append("\">")
                    .append(xml(item.getString("publisher"))).append("</source></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
