/*
 * Replacement server: stands in for every backend the app names (POI poi.example, signup signup.example,
 * location service l.service.example, locator l.locator.example, EDM edm-testbed.example, analytics
 * analytics.example, remote log log.example, collector collector.example), for running and testing here.
 * One in-process HTTP server on port 80 of whatever poi.example resolves to (stubs/hosts maps every host
 * there); it routes by Host header and path, answers from its own data in stubs/ (hotspots.json, cells.json,
 * edm.json, edm-image.png) and keeps every request it receives, see received(String), but for an upload
 * (analytics, remote log, collection) that fails its checks: that one gets an error reply and is not kept.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class ReplacementServer {
    private static final String STATE = "stubserver.ReplacementServer.state";
    private static final String[] POI_FIELDS = {"mac", "ssid", "lat", "lon", "enctype", "maxspeed", "minspeed", "maxrssi", "minrssi"};
    private static final String JSON = "application/json;charset=UTF-8";
    private static final Reply REFUSED_UPLOAD = new Reply(400, "{\"err\":400}");

    /** The running server's state. Robolectric may load this class once per sandbox, so every copy finds it in the system properties (JDK types only). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        System.getProperties().putIfAbsent(STATE, new ConcurrentHashMap<String, Object>());
        Map<String, Object> s = (Map<String, Object>) System.getProperties().get(STATE);
        s.putIfAbsent("received", new ConcurrentHashMap<String, List<String>>());
        return s;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String key) {
        return (T) state().get(key);
    }

    /** Starts the server once per JVM; later calls do nothing. Data files come from stubs/ (or -Dstubs.dir). */
    public static void start() {
        Map<String, Object> s = state();
        synchronized (s) {
            if (s.containsKey("server")) return;
            try {
                File dir = new File(System.getProperty("stubs.dir", "stubs"));
                List<Object> hotspots = new CopyOnWriteArrayList<Object>();
                for (Object h : (List<?>) Json.parse(read(dir, "hotspots.json"))) hotspots.add(new ConcurrentHashMap<Object, Object>((Map<?, ?>) h));
                s.put("hotspots", hotspots);
                s.put("cells", Json.parse(read(dir, "cells.json")));
                s.put("edm", Json.parse(read(dir, "edm.json")));
                s.put("png", Files.readAllBytes(new File(dir, "edm-image.png").toPath()));
                s.put("pids", new LinkedHashMap<String, String>());
                s.put("feedback", new CopyOnWriteArrayList<Object>());
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("poi.example"), 80), 0);
                server.createContext("/", ReplacementServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                // the dispatcher thread takes the daemon state of the thread that starts it
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                s.put("server", server);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("replacement server did not start", e);
            }
        }
    }

    /** JSON texts of the requests that reached "host/path", in arrival order. */
    public static List<String> received(String hostAndPath) {
        Map<String, List<String>> received = get("received");
        List<String> list = received.get(hostAndPath);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public static void clearReceived() {
        Map<String, List<String>> received = get("received");
        received.clear();
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private record Reply(int code, String type, byte[] body) {
        Reply(int code, String json) {
            this(code, JSON, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new LinkedHashMap<String, String>();
            String kept;
            if ("GET".equals(ex.getRequestMethod()) || type != null && type.startsWith("application/x-www-form-urlencoded")) {
                String form = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : body;
                StringBuilder sb = new StringBuilder("{");
                if (form != null && !form.isEmpty()) {
                    for (String pair : form.split("&")) {
                        int eq = pair.indexOf('=');
                        String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                        String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                        fields.put(k, v);
                        sb.append(sb.length() > 1 ? "," : "").append(Json.format(k)).append(':').append(isJson(v) ? v.trim() : Json.format(v));
                    }
                }
                kept = sb.append('}').toString();
            } else {
                kept = body.trim().isEmpty() ? "{}" : body;
            }
            reply = route(host, path.endsWith("/") ? path.substring(0, path.length() - 1) : path, fields, body);
            Map<String, List<String>> received = get("received");
            if (reply != REFUSED_UPLOAD) received.computeIfAbsent(host + path, k -> new CopyOnWriteArrayList<String>()).add(kept);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "{\"err\":500}");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static Reply route(String host, String path, Map<String, String> f, String body) {
        switch (host + path) {
            case "poi.example/poi/nearby": return nearby(f);
            case "poi.example/poi/position": return position(f);
            case "poi.example/poi/report": return report(f);
            case "poi.example/poi/badfeedback": return badFeedback(f);
            case "signup.example/promemgr/pid": return signup(f);
            case "l.service.example/query/k": return new Reply(403, "{\"err\":403}");
            case "l.service.example/query/c": return cell(f);
            case "l.locator.example/tool/m": return group(f);
            case "l.service.example/collect": return upload(f, "locations", false);
            case "edm-testbed.example/edm/get_edm/edm/api/get_edm": return edm(f);
            case "collector.example/events": return isJson(body) ? new Reply(201, "{}") : new Reply(400, "{\"err\":400}");
            default:
        }
        if (host.equals("analytics.example")) return upload(f, "report", true, "appkey", "deviceid");
        if (host.equals("log.example")) return upload(f, "report", false, "apikey");
        if (host.equals("edm-testbed.example") && path.startsWith("/edm/images/")) return edmImage(path);
        if (host.equals("edm-testbed.example") && path.startsWith("/edm/pages/")) return edmPage(path);
        return new Reply(404, "{\"err\":404}");
    }

    // ---- POI

    private static Reply nearby(Map<String, String> f) {
        Double lat = num(f.get("lat")), lon = num(f.get("lon"));
        if (lat == null || lon == null) return new Reply(200, "{\"err\":1}");
        double radius = numOr(f.get("radius"), 500);
        int offset = (int) numOr(f.get("offset"), 0), limit = (int) numOr(f.get("limit"), Integer.MAX_VALUE);
        List<Object[]> found = new ArrayList<Object[]>();
        for (Map<String, Object> h : hotspots()) {
            if (!(h.get("lat") instanceof Number && h.get("lon") instanceof Number)) continue;
            double d = distance(lat, lon, ((Number) h.get("lat")).doubleValue(), ((Number) h.get("lon")).doubleValue());
            if (d <= radius) found.add(new Object[]{d, h});
        }
        found.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        List<Object> out = new ArrayList<Object>();
        for (int i = Math.max(offset, 0); i < found.size() && out.size() < limit; i++) {
            Map<?, ?> h = (Map<?, ?>) found.get(i)[1];
            Map<String, Object> poi = new LinkedHashMap<String, Object>();
            for (String k : POI_FIELDS) poi.put(k, h.get(k));
            out.add(poi);
        }
        return new Reply(200, "{\"err\":0,\"poi_json\":" + Json.format(out) + "}");
    }

    private static Reply position(Map<String, String> f) {
        Object macs = isJson(f.get("mac")) ? Json.parse(f.get("mac")) : null;
        if (!(macs instanceof List)) return new Reply(200, "{\"err\":1}");
        List<Object> out = new ArrayList<Object>();
        for (Object mac : (List<?>) macs) {
            Map<String, Object> h = hotspot(String.valueOf(mac));
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("mac", mac);
            if (h != null && h.get("lat") instanceof Number && h.get("lon") instanceof Number) {
                p.put("lat", h.get("lat"));
                p.put("lon", h.get("lon"));
                p.put("ignore", 0);
            } else {
                p.put("ignore", 1);
            }
            out.add(p);
        }
        return new Reply(200, "{\"err\":0,\"poi_json\":" + Json.format(out) + "}");
    }

    private static Reply report(Map<String, String> f) {
        String mac = f.get("mac");
        if (mac == null || mac.isEmpty()) return new Reply(200, "{\"err\":1}");
        List<Map<String, Object>> hotspots = hotspots();
        synchronized (hotspots) {
            Map<String, Object> h = hotspot(mac);
            if (h == null) {
                h = new ConcurrentHashMap<String, Object>();
                h.put("mac", mac.toLowerCase(Locale.ROOT));
                hotspots.add(h);
            }
            if (f.get("ssid") != null) h.put("ssid", f.get("ssid"));
            if (f.get("enctype") != null) h.put("enctype", f.get("enctype"));
            widen(h, "minspeed", "maxspeed", num(f.get("speed")));
            widen(h, "minrssi", "maxrssi", num(f.get("rssi")));
            if (num(f.get("lat")) != null && num(f.get("lon")) != null) {
                h.put("lat", num(f.get("lat")));
                h.put("lon", num(f.get("lon")));
            }
        }
        return new Reply(200, "{\"err\":0}");
    }

    private static void widen(Map<String, Object> h, String min, String max, Double value) {
        if (value == null) return;
        long v = Math.round(value);
        h.put(min, h.get(min) instanceof Number ? Math.min(((Number) h.get(min)).longValue(), v) : v);
        h.put(max, h.get(max) instanceof Number ? Math.max(((Number) h.get(max)).longValue(), v) : v);
    }

    private static Reply badFeedback(Map<String, String> f) {
        if (f.get("mac") == null || f.get("mac").isEmpty()) return new Reply(200, "{\"err\":1}");
        List<Object> feedback = get("feedback");
        feedback.add(new LinkedHashMap<String, String>(f));
        return new Reply(200, "{\"err\":0}");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> hotspots() {
        return get("hotspots");
    }

    private static Map<String, Object> hotspot(String mac) {
        for (Map<String, Object> h : hotspots()) {
            if (String.valueOf(h.get("mac")).equalsIgnoreCase(mac)) return h;
        }
        return null;
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- signup

    private static Reply signup(Map<String, String> f) {
        String u = f.get("unique_str");
        if (u == null || u.isEmpty()) return new Reply(200, "{\"err\":1}");
        Map<String, String> pids = get("pids");
        String pid;
        synchronized (pids) {
            pid = pids.get(u);
            if (pid == null) pids.put(u, pid = String.valueOf(100001 + pids.size()));
        }
        return new Reply(200, "{\"err\":0,\"pid\":" + Json.format(pid) + "}");
    }

    // ---- location service and locator (one form field "data" holding a JSON object)

    private static Reply cell(Map<String, String> f) {
        Object hex = data(f).get("cellInfo");
        if (!(hex instanceof String) || !((String) hex).matches("[0-9a-fA-F]{24}")) return new Reply(400, "{\"err\":400}");
        String s = (String) hex;
        long[] key = {Long.parseLong(s.substring(0, 4), 16), Long.parseLong(s.substring(4, 8), 16),
                Long.parseLong(s.substring(8, 16), 16), Long.parseLong(s.substring(16, 24), 16)};
        List<Map<String, Object>> cells = get("cells");
        for (Map<String, Object> c : cells) {
            if (((Number) c.get("mcc")).longValue() == key[0] && ((Number) c.get("mnc")).longValue() == key[1]
                    && ((Number) c.get("lac")).longValue() == key[2] && ((Number) c.get("cid")).longValue() == key[3]) {
                Map<String, Object> out = new LinkedHashMap<String, Object>();
                for (String k : new String[]{"a", "o", "A", "L", "H", "m"}) out.put(k, c.get(k));
                return new Reply(200, Json.format(out));
            }
        }
        return new Reply(404, "{\"err\":404}");
    }

    private static Reply group(Map<String, String> f) {
        Object macs = data(f).get("m");
        Map<String, Integer> votes = new LinkedHashMap<String, Integer>();
        Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
        for (Object mac : macs instanceof List ? (List<?>) macs : Collections.emptyList()) {
            Map<String, Object> h = hotspot(String.valueOf(mac));
            if (h == null || h.get("m") == null || h.get("n") == null || h.get("l") == null) continue;
            String g = h.get("m") + "/" + h.get("n") + "/" + h.get("l");
            votes.merge(g, 1, Integer::sum);
            groups.putIfAbsent(g, h);
        }
        if (votes.isEmpty()) return new Reply(404, "{\"err\":404}");
        String best = null;
        for (String g : votes.keySet()) if (best == null || votes.get(g) > votes.get(best)) best = g;
        Map<String, Object> h = groups.get(best), out = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"m", "n", "l"}) out.put(k, h.get(k));
        return new Reply(200, Json.format(out));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, String> f) {
        Object data = isJson(f.get("data")) ? Json.parse(f.get("data")) : null;
        return data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<String, Object>();
    }

    // ---- uploads: analytics (appkey, deviceid, data {"report": [[event, ...], ...]}), remote log (apikey,
    // data {"report": [record, ...]}) and collection (data {"locations": [location, ...]})

    private static Reply upload(Map<String, String> f, String list, boolean batches, String... fields) {
        for (String k : fields) if (f.get(k) == null || f.get(k).trim().isEmpty()) return REFUSED_UPLOAD;
        Object items = data(f).get(list);
        if (!(items instanceof List)) return REFUSED_UPLOAD;
        List<Object> records = new ArrayList<Object>();
        for (Object item : (List<?>) items) {
            if (!batches) records.add(item);
            else if (item instanceof List) records.addAll((List<?>) item);
            else return REFUSED_UPLOAD;
        }
        for (Object r : records) if (!(r instanceof Map)) return REFUSED_UPLOAD;
        return new Reply(200, "{\"err\":0}");
    }

    // ---- EDM

    private static Reply edm(Map<String, String> f) {
        if (f.get("data") == null) return new Reply(200, "{\"err\":1}");
        Map<String, Object> data = data(f);
        String pkg = data.get("package_name") == null ? "" : String.valueOf(data.get("package_name")).trim();
        if (pkg.isEmpty()) return new Reply(200, "{\"err\":2}");
        if (pkg.contains(",")) return new Reply(200, "{\"err\":3}");
        Map<?, ?> set = (Map<?, ?>) ((Map<?, ?>) get("edm")).get(pkg);
        if (set == null) return new Reply(200, "{\"err\":4}");
        Object peid = set.get("peid");
        List<?> records = (List<?>) set.get("edm");
        boolean current = data.get("peid") instanceof Number && ((Number) data.get("peid")).longValue() == ((Number) peid).longValue();
        return new Reply(200, "{\"err\":0,\"ret\":" + (current ? 0 : 1) + ",\"peid\":" + peid + ",\"count\":" + records.size()
                + (current ? "" : ",\"edm\":" + Json.format(records)) + "}");
    }

    /** The stored EDM record whose field points at this path, or null. */
    private static Map<?, ?> edmRecord(String field, String path) {
        for (Object set : ((Map<?, ?>) get("edm")).values()) {
            for (Object r : (List<?>) ((Map<?, ?>) set).get("edm")) {
                if (String.valueOf(((Map<?, ?>) r).get(field)).endsWith(path)) return (Map<?, ?>) r;
            }
        }
        return null;
    }

    private static Reply edmImage(String path) {
        if (edmRecord("download_image_url", path) == null) return new Reply(404, "{\"err\":404}");
        return new Reply(200, "image/png", get("png"));
    }

    private static Reply edmPage(String path) {
        Map<?, ?> r = edmRecord("download_url", path);
        if (r == null) r = edmRecord("click_url", path);
        if (r == null) return new Reply(404, "{\"err\":404}");
        String title = html(r.get("title")), html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + html(r.get("text_content")) + "</p></body></html>";
        return new Reply(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- helpers

    private static Double num(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double numOr(String s, double fallback) {
        Double d = num(s);
        return d == null ? fallback : d;
    }

    /** A form value that is a JSON object or array. */
    private static boolean isJson(String v) {
        if (v == null || !(v.trim().startsWith("{") || v.trim().startsWith("["))) return false;
        try {
            Json.parse(v);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
