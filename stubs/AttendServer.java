/*
 * AttendServer: a stand-in for the university attendance server, for local runs and tests.
 *
 * The real server cannot be had, so this small JDK-only HTTP server answers the GET requests the
 * app (com.seldatix.certuniv.attend) sends, with JSON computed from a plain data file, the request
 * and the clock. Nothing is persisted: check counts, attendances and status updates live in memory.
 *
 * Run:   java stubs/AttendServer.java [data-file] [port]
 *        (or -Dattend.data=FILE -Dattend.port=PORT -Dattend.host=HOST; defaults
 *         stubs/attend-data.properties, 8090, localhost)
 * Tests: AttendServer s = AttendServer.start(8090, dataFile, clock); ... s.stop();
 *
 * Endpoints (all GET, reply Content-Type application/json; charset=UTF-8):
 *   /app/checkStudentNo   univ_cd, student_no                          -> retValue SUCCESS|OVER|FAIL, student_name
 *   /app/getCurrentClass  univ_cd, student_no                          -> retValue, objAttend{...}
 *   /app/getClassCertNo   univ_cd, student_no, class_cd, classday, prof_no[, uuid, bdname]
 *                                                                      -> retValue, class_cert_no, result
 *   /app/classCertProc    univ_cd, student_no, class_cd, classday, prof_no, classhour_start_time,
 *                         class_cert_no[, cert_check]                  -> retValue, result
 *   /app/updateAppStatus  univ_cd, student_no, prof_no, class_cd, classday -> retValue
 *   /app/getUnivList      (none)                                       -> retValue, univ_cnt, univ_list[{univ_cd, univ_name}]
 *
 * Data file: java.util.Properties read as UTF-8, keys KIND.ID.FIELD (see attend-data.properties).
 * It is re-read when it changes on disk (or on reload()).
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class AttendServer {
    public static final int DEFAULT_PORT = 8090;
    public static final String DEFAULT_DATA = "stubs/attend-data.properties";
    public static final String WRONG_NUMBER = "인증번호가 일치하지 않습니다.";
    public static final String NOT_CLASS_TIME = "강의시간이 아닙니다.";
    /** classday as the app receives, shows and sends it back (cf. the app's sample "2015-03-02"). */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    /** A certified attendance (classCertProc with the right number while the class runs). */
    public record Attendance(String univCd, String studentNo, String classCd, String classday, LocalDateTime at) {}
    /** An updateAppStatus call that was accepted (the app's countdown finished). */
    public record StatusUpdate(String univCd, String studentNo, String classCd, String classday, String profNo, LocalDateTime at) {}

    private final HttpServer http;
    private final Path dataFile;
    private volatile Clock clock;
    private boolean log;
    private long loadedStamp = -1;
    private Map<String, Map<String, String>> univs, students, classes; // id -> field -> value
    private int globalCheckLimit;
    private final Map<String, Integer> checkCounts = new HashMap<>();
    private final List<Attendance> attendances = new ArrayList<>();
    private final List<StatusUpdate> statusUpdates = new ArrayList<>();

    // ---- API for tests and main ----

    public static AttendServer start(int port, Path dataFile) throws IOException {
        return start(port, dataFile, Clock.systemDefaultZone());
    }

    public static AttendServer start(int port, Path dataFile, Clock clock) throws IOException {
        return start("localhost", port, dataFile, clock);
    }

    public static AttendServer start(String host, int port, Path dataFile, Clock clock) throws IOException {
        AttendServer s = new AttendServer(host, port, dataFile, clock);
        s.http.start();
        return s;
    }

    private AttendServer(String host, int port, Path dataFile, Clock clock) throws IOException {
        this.dataFile = dataFile;
        this.clock = clock;
        reload(); // fail fast on a missing or broken data file
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
    }

    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }
    public void setClock(Clock clock) { this.clock = clock; }
    public synchronized List<Attendance> attendances() { return List.copyOf(attendances); }
    public synchronized List<StatusUpdate> statusUpdates() { return List.copyOf(statusUpdates); }
    public synchronized int checkCount(String univCd, String studentNo) {
        return checkCounts.getOrDefault(univCd + "/" + studentNo, 0);
    }

    /** Re-reads the data file (also done automatically when its size or mtime changes). */
    public synchronized void reload() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) { p.load(r); }
        univs = new TreeMap<>(); students = new TreeMap<>(); classes = new TreeMap<>();
        globalCheckLimit = Integer.parseInt(p.getProperty("check_limit", "0").trim());
        for (String key : p.stringPropertyNames()) {
            int a = key.indexOf('.'), b = key.lastIndexOf('.');
            if (a < 0 || a == b) continue;
            Map<String, Map<String, String>> kind = switch (key.substring(0, a)) {
                case "univ" -> univs; case "student" -> students; case "class" -> classes; default -> null;
            };
            if (kind != null) kind.computeIfAbsent(key.substring(a + 1, b), k -> new HashMap<>())
                    .put(key.substring(b + 1), p.getProperty(key).trim());
        }
        univs.forEach((id, u) -> u.putIfAbsent("univ_cd", id));
        students.forEach((id, s) -> s.putIfAbsent("student_no", id));
        loadedStamp = stamp();
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : System.getProperty("attend.data", DEFAULT_DATA));
        if (!Files.exists(data) && args.length == 0 && System.getProperty("attend.data") == null)
            data = Path.of("attend-data.properties"); // started from inside stubs/
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("attend.port", "" + DEFAULT_PORT));
        String host = System.getProperty("attend.host", "localhost");
        AttendServer s = start(host, port, data, Clock.systemDefaultZone());
        s.log = true;
        System.out.println("AttendServer (attendance server stand-in) on http://" + host + ":" + s.port()
                + "/app/..., data " + data.toAbsolutePath());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if (stamp() != loadedStamp) reload();
                Map<String, Object> reply = switch (ex.getRequestURI().getPath()) {
                    case "/app/checkStudentNo" -> checkStudentNo(q);
                    case "/app/getCurrentClass" -> getCurrentClass(q);
                    case "/app/getClassCertNo" -> getClassCertNo(q);
                    case "/app/classCertProc" -> classCertProc(q);
                    case "/app/updateAppStatus" -> updateAppStatus(q);
                    case "/app/getUnivList" -> getUnivList();
                    default -> null;
                };
                if (reply == null) { status = 404; reply = fail("unknown path"); }
                body = json(reply);
            }
        } catch (Exception e) {
            status = 500;
            body = json(fail(String.valueOf(e)));
        }
        if (log) System.out.println(LocalDateTime.now(clock).truncatedTo(ChronoUnit.SECONDS) + " "
                + ex.getRequestURI() + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private long stamp() {
        try { return Files.getLastModifiedTime(dataFile).toMillis() * 31 + Files.size(dataFile); }
        catch (IOException e) { return loadedStamp; }
    }

    /** Decodes the query; the app sends "null" for unset fields, which counts as absent. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!v.equals("null")) q.put(k, v);
        }
        return q;
    }

    // ---- endpoints ----

    private Map<String, Object> checkStudentNo(Map<String, String> q) {
        Map<String, String> s = student(q);
        if (s == null) return fail("학번을 찾을 수 없습니다.");
        String key = s.get("univ_cd") + "/" + s.get("student_no");
        int count = checkCounts.merge(key, 1, Integer::sum);
        int limit = s.containsKey("check_limit") ? Integer.parseInt(s.get("check_limit")) : globalCheckLimit;
        Map<String, Object> r = reply(limit > 0 && count > limit ? "OVER" : "SUCCESS");
        r.put("student_no", s.get("student_no"));
        r.put("student_name", s.getOrDefault("student_name", ""));
        r.put("check_cnt", String.valueOf(count));
        return r;
    }

    private Map<String, Object> getCurrentClass(Map<String, String> q) {
        Map<String, String> s = student(q);
        if (s == null) return fail("학번을 찾을 수 없습니다.");
        LocalDateTime now = LocalDateTime.now(clock);
        Map<String, String> c = classes.values().stream()
                .filter(k -> enrolled(k, s) && runs(k, now))
                .min((x, y) -> x.getOrDefault("classhour_start_time", "").compareTo(y.getOrDefault("classhour_start_time", "")))
                .orElse(null);
        if (c == null) return fail("현재 수강중인 강의가 없습니다.");
        Map<String, Object> o = new LinkedHashMap<>();
        for (String f : List.of("subject_cd", "subject_div_cd", "class_cd", "class_name"))
            o.put(f, c.getOrDefault(f, ""));
        o.put("classday", now.format(DAY));
        o.put("classhour_start_time", c.getOrDefault("classhour_start_time", ""));
        o.put("classhour_end_time", c.getOrDefault("classhour_end_time", ""));
        o.put("prof_no", c.getOrDefault("prof_no", ""));
        o.put("prof_name", c.getOrDefault("prof_name", ""));
        for (String f : List.of("student_no", "student_name", "coll_name", "dept_name"))
            o.put(f, s.getOrDefault(f, ""));
        for (String f : List.of("class_cert_no", "class_cert_time", "cert_type", "classroom_no"))
            o.put(f, c.getOrDefault(f, ""));
        Map<String, Object> r = reply("SUCCESS");
        r.put("objAttend", o);
        return r;
    }

    private Map<String, Object> getClassCertNo(Map<String, String> q) {
        Map<String, String> s = student(q), c = klass(q);
        if (s == null || c == null || !enrolled(c, s)) return fail("수강 정보가 없습니다.");
        if (!runsToday(c, q)) return fail(NOT_CLASS_TIME);
        String no = c.getOrDefault("class_cert_no", "");
        if (no.isEmpty()) return fail("인증번호가 없는 강의입니다.");
        Map<String, Object> r = reply("SUCCESS");
        r.put("class_cert_no", no);
        r.put("result", "");
        return r;
    }

    private Map<String, Object> classCertProc(Map<String, String> q) {
        Map<String, String> s = student(q), c = klass(q);
        if (s == null || c == null || !enrolled(c, s)) return fail("수강 정보가 없습니다.");
        if (!runsToday(c, q)) return fail(NOT_CLASS_TIME);
        if (!c.getOrDefault("class_cert_no", "").equals(q.getOrDefault("class_cert_no", "")))
            return fail(WRONG_NUMBER);
        LocalDateTime now = LocalDateTime.now(clock);
        String classday = now.format(DAY);
        boolean already = attendances.stream().anyMatch(a -> a.univCd().equals(s.get("univ_cd"))
                && a.studentNo().equals(s.get("student_no")) && a.classCd().equals(c.get("class_cd"))
                && a.classday().equals(classday));
        if (already) return reply("SUCCESS", "이미 출석 처리되었습니다.");
        attendances.add(new Attendance(s.get("univ_cd"), s.get("student_no"), c.get("class_cd"), classday, now));
        return reply("SUCCESS", "출석 처리되었습니다. (" + now.format(HM) + ")");
    }

    private Map<String, Object> updateAppStatus(Map<String, String> q) {
        Map<String, String> s = student(q), c = klass(q);
        if (s == null || c == null || !enrolled(c, s)) return fail("수강 정보가 없습니다.");
        statusUpdates.add(new StatusUpdate(s.get("univ_cd"), s.get("student_no"), c.get("class_cd"),
                q.getOrDefault("classday", ""), q.getOrDefault("prof_no", ""), LocalDateTime.now(clock)));
        return reply("SUCCESS");
    }

    private Map<String, Object> getUnivList() {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> u : univs.values()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("univ_cd", u.get("univ_cd"));
            e.put("univ_name", u.getOrDefault("univ_name", ""));
            list.add(e);
        }
        Map<String, Object> r = reply("SUCCESS");
        r.put("univ_cnt", String.valueOf(list.size()));
        r.put("univ_list", list);
        return r;
    }

    // ---- data look-ups ----

    /** The student with student_no at univ_cd, or null. */
    private Map<String, String> student(Map<String, String> q) {
        String univ = q.get("univ_cd"), no = q.get("student_no");
        if (univ == null || no == null) return null;
        return students.values().stream()
                .filter(s -> no.equals(s.get("student_no")) && univ.equals(s.get("univ_cd")))
                .findFirst().orElse(null);
    }

    /** The class with class_cd at univ_cd, or null. */
    private Map<String, String> klass(Map<String, String> q) {
        String univ = q.get("univ_cd"), cd = q.get("class_cd");
        if (univ == null || cd == null) return null;
        return classes.values().stream()
                .filter(c -> cd.equals(c.get("class_cd")) && univ.equals(c.get("univ_cd")))
                .findFirst().orElse(null);
    }

    private static boolean enrolled(Map<String, String> c, Map<String, String> s) {
        return s.get("univ_cd").equals(c.get("univ_cd"))
                && list(c.get("students")).contains(s.get("student_no"));
    }

    /** True when the class meets on now's weekday and start <= now (minutes) <= end. */
    private static boolean runs(Map<String, String> c, LocalDateTime now) {
        DayOfWeek today = now.getDayOfWeek();
        boolean day = list(c.get("weekdays")).stream()
                .anyMatch(d -> !d.isEmpty() && today.name().startsWith(d.toUpperCase()));
        LocalTime t = now.toLocalTime().truncatedTo(ChronoUnit.MINUTES);
        return day && !t.isBefore(LocalTime.parse(c.getOrDefault("classhour_start_time", "00:00")))
                && !t.isAfter(LocalTime.parse(c.getOrDefault("classhour_end_time", "23:59")));
    }

    /** The class runs now and the request's classday (if sent) is today. */
    private boolean runsToday(Map<String, String> c, Map<String, String> q) {
        LocalDateTime now = LocalDateTime.now(clock);
        String day = q.get("classday");
        return runs(c, now) && (day == null || day.equals(now.format(DAY)));
    }

    private static List<String> list(String csv) {
        return csv == null ? List.of() : Arrays.stream(csv.split(",")).map(String::trim).toList();
    }

    // ---- JSON ----

    private static Map<String, Object> reply(String retValue) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("retValue", retValue);
        return r;
    }

    private static Map<String, Object> reply(String retValue, String result) {
        Map<String, Object> r = reply(retValue);
        r.put("result", result);
        return r;
    }

    private static Map<String, Object> fail(String result) { return reply("FAIL", result); }

    static String json(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : l) sb.append(sb.length() > 1 ? "," : "").append(json(o));
            return sb.append(']').toString();
        }
        if (v == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }
}
