// Stand-in for the GPS tracking server (the real one commands devices and is not available here); used by the tests and the start program.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small HTTP server answering the app's form POSTs (address + method name) from the data in
 * {@code stubs/server/data.json}. Start with {@link #start(String)}; the state is reset to the data
 * file on every start() call.
 */
public final class TrackingServer {
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter LENIENT_TIME = DateTimeFormatter.ofPattern("u-M-d H:m[:s]");
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final Map<String, TrackingServer> RUNNING = new HashMap<>();

    private final String key;
    private final String base; // address without trailing slash
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    // in-memory state (guarded by this): the data file as read (device "values" and voice "read" change in
    // place), the commands sent and the version Login reports
    private JSONObject data;
    private final Map<Integer, String[]> commands = new HashMap<>(); // id -> device, type, parameter
    private int nextCommandId;
    private String version;

    private TrackingServer(String key, String base, HttpServer http) {
        this.key = key;
        this.base = base;
        this.http = http;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tracking-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts (once per host:port) with the default data file; resets the state on every call. */
    public static synchronized TrackingServer start(String address) {
        return start(address, DEFAULT_DATA);
    }

    /** Starts (once per host:port) with the given data file; resets the state on every call. */
    public static synchronized TrackingServer start(String address, String dataPath) {
        URI uri = URI.create(address);
        String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        String key = host + ":" + port;
        TrackingServer s = RUNNING.get(key);
        String base = s != null ? s.base : address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
        JSONObject data = readData(dataPath, base); // fails before binding the port
        if (s == null) {
            try {
                s = new TrackingServer(key, base, HttpServer.create(new InetSocketAddress(host, port), 0));
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on " + key, e);
            }
            s.reset(data);
            s.http.start();
            RUNNING.put(key, s);
        } else {
            s.reset(data);
        }
        return s;
    }

    public void stop() {
        synchronized (TrackingServer.class) {
            if (RUNNING.get(key) == this) RUNNING.remove(key);
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** Requests received, "Method?k=v&k=v" (values decoded), newest last. */
    public List<String> requests() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /** Changes the version the Login reply reports (until the next start()). */
    public synchronized void setVersion(String v) {
        version = v;
    }

    public synchronized boolean isRead(String voiceId) {
        JSONObject v = find("voices", "id", voiceId);
        return v != null && v.optBoolean("read");
    }

    // ---------------------------------------------------------------- data

    /** Reads the data file, replacing {server} and turning the relative track times into real local times. */
    private static JSONObject readData(String dataPath, String base) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8);
            JSONObject data = new JSONObject(text.replace("{server}", base));
            LocalDate today = LocalDate.now();
            for (String k : new String[] {"users", "formats", "places", "voices"}) data.getJSONArray(k);
            JSONArray a = data.getJSONArray("devices");
            for (int i = 0; i < a.length(); i++) {
                if (a.getJSONObject(i).optJSONObject("values") == null) a.getJSONObject(i).put("values", new JSONObject());
                JSONArray track = a.getJSONObject(i).getJSONArray("track");
                for (int j = 0; j < track.length(); j++) { // "D HH:mm:ss": D days from today
                    JSONObject p = track.getJSONObject(j);
                    String[] rel = p.getString("pt").trim().split("\\s+");
                    p.put("pt", LocalDateTime.of(today.plusDays(Integer.parseInt(rel[0])),
                            LocalTime.parse(rel[1])).format(TIME));
                }
            }
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataPath, e);
        } catch (Exception e) { // JSONException or a runtime error in the data
            throw new IllegalStateException("bad data file " + dataPath + ": " + e, e);
        }
    }

    private synchronized void reset(JSONObject data) {
        this.data = data;
        commands.clear();
        nextCommandId = 1;
        version = data.optString("version", "1");
        log.clear();
    }

    /** The element of data array {@code array} whose {@code field} (as text) equals {@code value}, or null. */
    private JSONObject find(String array, String field, String value) {
        JSONArray a = data.optJSONArray(array);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString(field).equals(value.trim())) return o;
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] segs = path.replaceAll("/+$", "").split("/");
            String last = segs.length == 0 ? "" : segs[segs.length - 1];
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
            }
            boolean voice = segs.length >= 2 && segs[segs.length - 2].equals("voice");
            StringBuilder line = new StringBuilder(voice ? "voice/" + last : last);
            String sep = "?";
            for (Map.Entry<String, String> e : params.entrySet()) {
                line.append(sep).append(e.getKey()).append('=').append(e.getValue());
                sep = "&";
            }
            log.add(line.toString());

            if (voice) {
                byte[] clip = voiceClip(last.replaceAll("\\.amr$", ""));
                if (clip == null) send(ex, 404, "text/plain", "no such voice item");
                else send(ex, 200, "audio/amr", clip);
                return;
            }
            if (last.equals("icon.png")) {
                send(ex, 200, "image/png", PNG);
                return;
            }
            if (last.equals("help")) {
                String help;
                synchronized (this) { help = data.optString("help"); }
                send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Help</h1><p>"
                        + help.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>");
                return;
            }
            Object reply = call(last, params);
            if (reply == null) send(ex, 404, "text/plain", "unknown method " + last);
            else if (reply instanceof String) send(ex, 200, "text/plain; charset=utf-8", (String) reply);
            else send(ex, 200, "application/json; charset=utf-8", reply.toString());
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---------------------------------------------------------------- methods

    /** Returns a JSONObject (JSON reply), a String (plain text reply) or null (unknown method). */
    private synchronized Object call(String method, Map<String, String> p) throws JSONException {
        switch (method) {
            case "Login": return login(p);
            case "GetDeviceList": return deviceList(p);
            case "GetDeviceSetFormat": return setFormat();
            case "GetCommandSet": return commandSet(p);
            case "SendCommandByAPP": return sendCommand(p);
            case "GetResponse":
                return commands.containsKey(integer(p, "CommandID"))
                        ? new JSONObject().put("state", 0).put("isResponse", 1) : state(1002);
            case "GetTracking": return tracking(p);
            case "GetDevicesHistory": return history(p);
            case "GetAddressByLatlng": return address(p);
            case "UpdateReadState": {
                JSONObject v = find("voices", "id", param(p, "VoiceID"));
                if (v == null) return state(1001);
                v.put("read", !"0".equals(param(p, "HaveRead")));
                return state(0);
            }
            default: return null;
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String name = param(p, "Name"), pass = param(p, "Pass");
        String type = param(p, "LoginType");
        if ("0".equals(type)) {
            JSONObject u = find("users", "name", name);
            if (u == null || !u.getString("pass").equals(pass)) return state(1001);
            JSONObject info = new JSONObject().put("userID", u.getInt("userID"))
                    .put("timeZone", u.getString("timeZone")).put("warnStr", u.getString("warnStr"))
                    .put("version", version).put("url", data.optString("url"));
            if (u.has("key2018")) info.put("key2018", u.getString("key2018"));
            return state(0).put("userInfo", info.toString());
        }
        if ("1".equals(type)) {
            JSONObject d = find("devices", "name", name);
            if (d != null && d.getString("pass").equals(pass)) {
                JSONObject info = new JSONObject().put("deviceID", d.getInt("id"))
                        .put("deviceName", d.getString("name")).put("model", d.getInt("model"))
                        .put("icon", d.getInt("icon")).put("modelName", d.getString("modelName"))
                        .put("timeZone", d.getString("timeZone")).put("warnStr", d.getString("warnStr"))
                        .put("version", version).put("url", data.optString("url"));
                return state(0).put("deviceInfo", info.toString());
            }
        }
        return state(1001);
    }

    private JSONObject deviceList(Map<String, String> p) throws JSONException {
        JSONObject u = find("users", "userID", param(p, "ID"));
        if (u == null) return state(1001);
        if (!u.optBoolean("deviceList")) return state(2002);
        JSONArray ids = u.getJSONArray("devices");
        int count = integer(p, "PageCount"), page = Math.max(1, integer(p, "PageNo"));
        int from = count > 0 ? (page - 1) * count : 0, to = count > 0 ? from + count : Integer.MAX_VALUE;
        JSONArray arr = new JSONArray();
        for (int i = from; i < ids.length() && i < to; i++) {
            JSONObject d = find("devices", "id", ids.getString(i));
            if (d == null) continue;
            arr.put(new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name"))
                    .put("model", d.getInt("model")).put("icon", d.getInt("icon"))
                    .put("modelName", d.getString("modelName")).put("sendCommand", d.get("sendCommand")));
        }
        return state(0).put("arr", arr);
    }

    private JSONObject setFormat() throws JSONException {
        JSONArray list = new JSONArray(), formats = data.getJSONArray("formats");
        for (int i = 0; i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            list.put(new JSONObject().put("model", f.getString("model")).put("set", f.getJSONArray("set")));
        }
        return new JSONObject().put("Code", 1).put("list", list);
    }

    private JSONObject commandSet(Map<String, String> p) throws JSONException {
        JSONObject d = find("devices", "id", param(p, "DeviceID"));
        if (d == null) return new JSONObject().put("Code", 0);
        JSONObject values = d.getJSONObject("values");
        JSONArray list = new JSONArray();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String k = it.next();
            list.put(new JSONObject().put("Command", k).put("Value", values.getString(k)));
        }
        return new JSONObject().put("Code", 1).put("List", list);
    }

    private String sendCommand(Map<String, String> p) throws JSONException {
        JSONObject d = find("devices", "id", param(p, "DeviceID"));
        if (d == null) return "-1";
        String type = param(p, "CommandType");
        boolean offered = type.equals("CR") || type.equals("REMIND");
        JSONObject format = find("formats", "model", d.getString("model"));
        JSONArray set = format == null ? null : format.getJSONArray("set");
        for (int i = 0; set != null && !offered && i < set.length(); i++) {
            offered = set.getJSONObject(i).optString("command").equals(type);
        }
        if (!offered) return "-6";
        String param = param(p, "Paramter");
        int cmd = nextCommandId++;
        commands.put(cmd, new String[] {d.getString("id"), type, param});
        d.getJSONObject("values").put(type, param.replace('|', ','));
        return String.valueOf(cmd);
    }

    private JSONObject tracking(Map<String, String> p) throws JSONException {
        JSONObject d = find("devices", "id", param(p, "DeviceID"));
        if (d == null || d.getJSONArray("track").length() == 0) return state(1001);
        JSONArray track = d.getJSONArray("track");
        JSONObject pt = track.getJSONObject(track.length() - 1);
        JSONObject r = state(0).put("positionTime", pt.getString("pt"))
                .put("lat", pt.getString("lat")).put("lng", pt.getString("lng"))
                .put("course", pt.getString("c")).put("speed", pt.getString("s"))
                .put("isStop", pt.getInt("stop")).put("isGPS", pt.getInt("g"))
                .put("stm", pt.getString("stm")).put("status", pt.optString("status", d.optString("status", "2")));
        String work = pt.optString("work", d.optString("work", ""));
        if (!work.isEmpty()) r.put("work", work);
        return r;
    }

    private JSONObject history(Map<String, String> p) throws JSONException {
        JSONObject d = find("devices", "id", param(p, "DeviceID"));
        if (d == null) return state(1001);
        JSONArray out = new JSONArray();
        LocalDateTime from = time(param(p, "StartTime")), to = time(param(p, "EndTime"));
        boolean lbs = "1".equals(param(p, "ShowLBS"));
        int max = integer(p, "SelectCount");
        JSONArray track = d.getJSONArray("track");
        for (int i = 0; from != null && to != null && i < track.length(); i++) {
            if (max > 0 && out.length() >= max) break;
            JSONObject pt = track.getJSONObject(i);
            LocalDateTime t = LocalDateTime.parse(pt.getString("pt"), TIME);
            if (t.isBefore(from) || t.isAfter(to) || (pt.getInt("g") == 0 && !lbs)) continue;
            out.put(new JSONObject().put("pt", pt.getString("pt")).put("lat", pt.getString("lat"))
                    .put("lng", pt.getString("lng")).put("c", pt.getString("c")).put("s", pt.getString("s"))
                    .put("stop", pt.getInt("stop")).put("g", pt.getInt("g")).put("stm", pt.getString("stm")));
        }
        return state(0).put("devices", out);
    }

    private String address(Map<String, String> p) throws JSONException {
        double lat, lng;
        try {
            lat = Double.parseDouble(param(p, "Lat").trim());
            lng = Double.parseDouble(param(p, "Lng").trim());
        } catch (NumberFormatException e) {
            return "";
        }
        JSONArray places = data.getJSONArray("places");
        String best = "";
        double bestKm = 5.0;
        for (int i = 0; i < places.length(); i++) {
            JSONObject pl = places.getJSONObject(i);
            double km = distanceKm(lat, lng, pl.getDouble("lat"), pl.getDouble("lng"));
            if (km <= bestKm) {
                bestKm = km;
                best = pl.getString("name");
            }
        }
        return best;
    }

    private synchronized byte[] voiceClip(String id) {
        JSONObject v = find("voices", "id", id);
        return v == null ? null : ("#!AMR\n" + v.optString("content")).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject state(int s) throws JSONException {
        return new JSONObject().put("state", s);
    }

    /** Parameter by name, falling back to a case-insensitive match (e.g. Language / language); "" if absent. */
    private static String param(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v != null) return v;
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return "";
    }

    /** Integer parameter; 0 if absent or not a number. */
    private static int integer(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(param(p, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static LocalDateTime time(String s) {
        try {
            return LocalDateTime.parse(s.trim(), LENIENT_TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Runs the server standalone: args [address [dataPath]]. */
    public static void main(String[] args) throws InterruptedException {
        String address = args.length > 0 ? args[0] : "http://127.0.0.1:18080/";
        start(address, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Tracking stand-in server on " + address);
        Thread.currentThread().join();
    }
}
