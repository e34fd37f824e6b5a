/*
 * Stub server standing in for the app's backend (recording uploads, competitions, app releases)
 * and for the scoring vendor's pinyin API, which can't be had here. It keeps uploads in memory
 * and their files under its data folder, reads the competitions from a data file, and serves the
 * releases it finds in <data>/releases as <versionCode>.apk.
 *
 *   java stubserver.StubServer [port (80)] [data folder (target/stub-server)] [competitions (stubs/competitions.txt)]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    /** an uploaded recording: its form fields and its stored file */
    public static class Upload {
        public final String recordId;
        public final Map<String, String> fields;
        public final File file;

        Upload(String recordId, Map<String, String> fields, File file) {
            this.recordId = recordId;
            this.fields = fields;
            this.file = file;
        }
    }

    public final List<Upload> uploads = new ArrayList<>();
    /** delivered works: userId, competitionId, recordId */
    private final List<String[]> works = new ArrayList<>();
    private final Map<String, String> competitions = new LinkedHashMap<>();
    private final File dataDir;
    private final HttpServer server;

    public StubServer(int port, File dataDir, File competitionsFile) throws IOException {
        this.dataDir = dataDir;
        new File(dataDir, "uploads").mkdirs();
        releases().mkdirs();
        for (String line : Files.readAllLines(competitionsFile.toPath(), StandardCharsets.UTF_8)) {
            String[] columns = line.split("\t");
            if (columns.length == 2) competitions.put(columns[0], columns[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File data = new File(args.length > 1 ? args[1] : "target/stub-server");
        File competitions = new File(args.length > 2 ? args[2] : "stubs/competitions.txt");
        new StubServer(port, data, competitions);
        System.out.println("stub server on port " + port + ", data in " + data.getAbsolutePath());
    }

    public File releases() {
        return new File(dataDir, "releases");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/v1/cnword2pinyin")) {
            json(exchange, pinyin(form(new String(body, StandardCharsets.UTF_8))));
        } else if (path.equals("/v0.1/record/upload")) {
            json(exchange, upload(exchange, body));
        } else if (path.equals("/v0.1/competition/start")) {
            json(exchange, competitions(form(exchange.getRequestURI().getRawQuery()).get("userId")));
        } else if (path.equals("/v0.1/competition/works/delivery")) {
            json(exchange, delivery(multipart(exchange, body, null)));
        } else if (path.equals("/v0.1/app/latest")) {
            int newest = newestRelease();
            json(exchange, "{\"success\":true,\"data\":" + (newest < 0 ? "null"
                    : "{\"versionCode\":" + newest + ",\"url\":\"/v0.1/app/apk/" + newest + "\"}") + "}");
        } else if (path.startsWith("/v0.1/app/apk/") && new File(releases(), path.substring(14) + ".apk").isFile()) {
            respond(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(releases(), path.substring(14) + ".apk").toPath()));
        } else {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** the pinyin of each Han character of the base64 word, with tone numbers */
    private String pinyin(Map<String, String> form) throws Exception {
        String text = new String(Base64.getDecoder().decode(form.get("word")), StandardCharsets.UTF_8);
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder pinyin = new StringBuilder(), cn = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (readings == null || readings.length == 0) continue;
            pinyin.append(pinyin.length() == 0 ? "" : " ").append(readings[0]);
            cn.append(c);
        }
        return "{\"error\":{\"errno\":0},\"data\":{\"pinyin\":\"" + pinyin + "\",\"cn\":\"" + cn + "\"}}";
    }

    private String upload(HttpExchange exchange, byte[] body) throws IOException {
        String recordId = String.valueOf(uploads.size() + 1);
        File file = new File(dataDir, "uploads/" + recordId);
        Map<String, String> fields = multipart(exchange, body, file);
        if (fields.get("userId") == null || !file.isFile()) {
            return "{\"success\":false,\"data\":{\"recordId\":\"\"}}";
        }
        uploads.add(new Upload(recordId, fields, file));
        return "{\"success\":true,\"data\":{\"recordId\":\"" + recordId + "\"}}";
    }

    private String competitions(String userId) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> competition : competitions.entrySet()) {
            int count = 0;
            for (String[] work : works) {
                if (work[0].equals(userId) && work[1].equals(competition.getKey())) count++;
            }
            data.append(data.length() == 0 ? "" : ",").append("{\"competition_id\":\"").append(competition.getKey())
                    .append("\",\"name\":\"").append(competition.getValue()).append("\",\"my_works_count\":")
                    .append(count).append("}");
        }
        return "{\"success\":true,\"data\":[" + data + "]}";
    }

    /** succeeds for a known competition and a recording of the user's own, once per user and competition */
    private String delivery(Map<String, String> form) {
        String userId = form.get("userId"), competitionId = form.get("competitionId"), recordId = form.get("recordId");
        boolean own = false;
        for (Upload upload : uploads) {
            own |= upload.recordId.equals(recordId) && upload.fields.get("userId").equals(userId);
        }
        for (String[] work : works) {
            if (work[0].equals(userId) && work[1].equals(competitionId)) own = false;
        }
        boolean success = own && competitions.containsKey(competitionId);
        if (success) works.add(new String[]{userId, competitionId, recordId});
        return "{\"success\":" + success + "}";
    }

    private int newestRelease() {
        int newest = -1;
        String[] names = releases().list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.apk")) newest = Math.max(newest, Integer.parseInt(name.replace(".apk", "")));
        }
        return newest;
    }

    /** the text parts of a multipart form; the file part, if any, is written to file */
    private static Map<String, String> multipart(HttpExchange exchange, byte[] body, File file) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return fields;
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, partStart);
            if (end < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int contentEnd = end - 2;
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=") && file != null) {
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    out.write(body, headersEnd + 4, contentEnd - headersEnd - 4);
                }
                fields.put(name, headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                fields.put(name, new String(body, headersEnd + 4, contentEnd - headersEnd - 4, StandardCharsets.UTF_8));
            }
            start = end;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** a query string or an url-encoded form; the pinyin form's base64 is sent unencoded, so '+' stays */
    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
        }
        return values;
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        respond(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
