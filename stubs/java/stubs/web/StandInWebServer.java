// Stand-in for the web hosts the program names (plain stand-in; stubs/hosts points them all at this
// machine): one small server, HTTP on port 80 and HTTPS on port 443 with the key stubs/tls/server.p12.
//   http://www.google.com/                               online probe (LoggerController, SendEmailSSL): 200
//   http://app-updates.example/checkLatestVersion.json   update check (MainOrm): stubs/checkLatestVersion.json
//   https://api.example/v1/account/login/                console sign-in (SettingsUserController): 200 for the
//                                                        account of stubs/web.properties, 401 for any other
//   https://freegeoip.live/json/                         geolocation (AppSettings): position of stubs/web.properties
//   https://console.example/nfc/UploadNfcDataServlet     console upload (LoggerDetectController.post): the readings
//                                                        are kept per serial number while the server runs
//   https://console.example/nfc/ExportPdfReportServlet   console PDF report (ReportPdfDownload) of the kept readings
//                                                        of loSerialNo from startTime to endTime (ms, both included)
//   https://www.certs.example/nfc/CertificateNfcServlet  one-page calibration certificate PDF (LoggerController) for
//                                                        a logger of stubs/loggers; 404 for any other logger
// stubs/start.sh starts it from the folder stubs/ (java source-file mode, PDFBox and org.json from Maven).
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one in-memory server for all the named hosts: main loads the key pair from tls/server.p12
 * in the working folder, then gives an HTTP server on loopback port 80 and an HTTPS server on
 * loopback port 443 the same set of paths, so the host name of a request is never looked at. Each
 * path but the root goes through handler, which logs the request, parses its query into a map and
 * answers 400 with the exception text when the handling throws. Uploaded readings live only in
 * READINGS, keyed by serial number and time, which upload fills and report reads; report and
 * certificate both lay out their lines with pdf.
 */
public final class StandInWebServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    /** uploaded readings: serial number -> time (ms) -> reading */
    private static final Map<String, TreeMap<Long, JSONObject>> READINGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("tls/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", exchange -> answer(exchange, exchange.getRequestURI().getPath().equals("/") ? 200 : 404,
                    "text/html", "<html><body>stand-in</body></html>".getBytes(StandardCharsets.UTF_8)));
            server.createContext("/checkLatestVersion.json", handler((exchange, query) -> answer(exchange, 200,
                    "application/json", Files.readAllBytes(Path.of("checkLatestVersion.json")))));
            server.createContext("/v1/account/login/", handler(StandInWebServer::login));
            server.createContext("/json/", handler(StandInWebServer::geolocation));
            server.createContext("/nfc/UploadNfcDataServlet", handler(StandInWebServer::upload));
            server.createContext("/nfc/ExportPdfReportServlet", handler(StandInWebServer::report));
            server.createContext("/nfc/CertificateNfcServlet", handler(StandInWebServer::certificate));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("stand-in web server on ports 80 and 443");
    }

    private interface Handling {
        void handle(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    /** Logs each request; a request the handler cannot take gets 400 with the reason. */
    private static HttpHandler handler(Handling handling) {
        return exchange -> {
            System.out.println(new Date() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            try {
                handling.handle(exchange, query(exchange.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static void login(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject account = new JSONObject(body(exchange));
        Properties settings = settings();
        boolean known = account.optString("Email").equals(settings.getProperty("account.email"))
                && account.optString("Password").equals(settings.getProperty("account.password"));
        answer(exchange, known ? 200 : 401, "application/json",
                new JSONObject().put("message", known ? "signed in" : "bad e-mail or password").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void geolocation(HttpExchange exchange, Map<String, String> query) throws Exception {
        Properties settings = settings();
        // The answer is always the same fixed position from web.properties, whatever follows
        // /json/ and whoever asks, and it has only latitude and longitude, unlike the public
        // service, which looks up the caller's address or the one in the path and also names its
        // country, region and city.
        JSONObject position = new JSONObject()
                .put("latitude", Double.parseDouble(settings.getProperty("latitude")))
                .put("longitude", Double.parseDouble(settings.getProperty("longitude")));
        answer(exchange, 200, "application/json", position.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void upload(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject upload = new JSONObject(body(exchange));
        TreeMap<Long, JSONObject> kept = READINGS.computeIfAbsent(upload.getString("loSerialNo"), serial -> new TreeMap<>());
        JSONArray readings = upload.getJSONArray("readings");
        synchronized (kept) {
            for (int i = 0; i < readings.length(); i++) {
                kept.put(readings.getJSONObject(i).getLong("time"), readings.getJSONObject(i));
            }
        }
        answer(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void report(HttpExchange exchange, Map<String, String> query) throws Exception {
        String serial = query.get("loSerialNo");
        TreeMap<Long, JSONObject> kept = READINGS.getOrDefault(serial, new TreeMap<>());
        List<JSONObject> readings;
        synchronized (kept) {
            readings = new ArrayList<>(kept.subMap(Long.parseLong(query.get("startTime")), true,
                    Long.parseLong(query.get("endTime")), true).values());
        }
        if (readings.isEmpty()) {
            answer(exchange, 404, "text/plain", ("No readings of logger " + serial + " in this time range").getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean fahrenheit = "F".equals(query.get("tempUnit"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(query.getOrDefault("timezone", "UTC")));
        List<String> lines = new ArrayList<>();
        lines.add("Logger " + serial + ", " + readings.size() + " readings from "
                + format.format(new Date(Long.parseLong(query.get("startTime")))) + " to "
                + format.format(new Date(Long.parseLong(query.get("endTime")))) + " (" + format.getTimeZone().getID() + ")");
        lines.add("");
        for (JSONObject reading : readings) {
            double temperature = reading.getDouble("temperature");
            String line = format.format(new Date(reading.getLong("time"))) + "    "
                    + String.format("%.1f \u00b0%s", fahrenheit ? temperature * 9 / 5 + 32 : temperature, fahrenheit ? "F" : "C");
            if (reading.has("humidity")) {
                line += String.format("    %.1f %%", reading.getDouble("humidity"));
            }
            lines.add(line);
        }
        answer(exchange, 200, "application/pdf", pdf("Temperature report", lines));
    }

    private static void certificate(HttpExchange exchange, Map<String, String> query) throws Exception {
        String logger = query.getOrDefault("idNumber", "");
        if (!madeLoggers().contains(logger.toUpperCase())) {
            answer(exchange, 404, "text/plain", ("Unknown logger " + logger).getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Certificate No. " + query.get("certificateNumber"));
        lines.add("");
        lines.add("Logger: " + logger);
        lines.add("Calibration date: " + query.getOrDefault("date", query.get("systemCurrentTime")));
        lines.add("Valid until: " + query.get("endOfValidity"));
        lines.add("Issued: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        answer(exchange, 200, "application/pdf", pdf("Calibration certificate", lines));
    }

    /** The loggers the maker calibrated: the numbers of stubs/loggers/*.txt, without leading zeros. */
    private static List<String> madeLoggers() throws IOException {
        List<String> numbers = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of("loggers"), "*.txt")) {
            for (Path file : files) {
                Properties logger = new Properties();
                try (Reader in = Files.newBufferedReader(file)) {
                    logger.load(in);
                }
                numbers.add(logger.getProperty("number", "").trim().replaceFirst("^0+(?!$)", "").toUpperCase());
            }
        }
        return numbers;
    }

    /** A PDF with a title and one line of text each, on as many A4 pages as they take. */
    private static byte[] pdf(String title, List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPageContentStream text = null;
            float y = 0;
            for (int i = -1; i < lines.size(); i++) {
                if (y < 60) {
                    if (text != null) {
                        text.endText();
                        text.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    text = new PDPageContentStream(document, page);
                    text.beginText();
                    y = page.getMediaBox().getHeight() - 60;
                    text.newLineAtOffset(50, y);
                }
                text.setFont(i < 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, i < 0 ? 16 : 11);
                text.showText(i < 0 ? title : lines.get(i));
                text.newLineAtOffset(0, i < 0 ? -28 : -15);
                y -= i < 0 ? 28 : 15;
            }
            text.endText();
            text.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("web.properties"))) {
            settings.load(in);
        }
        return settings;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
