// Stand-in for the app's servers (APP_SERVER /bokaiyun-api, the /gateway server, the older /bokaiyun server and its ThingWorx asset search); state from appserver.json, tests only.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.zip.*;

public class AppServer {
    static final String ACCOUNT_ERROR = "账号信息错误，请重新登录", ACCOUNT_OVERDUE = "账号已过期，请重新登录";
    private static final String API = " captcha retrievePassword queryDevice userInfo addFun version ";
    private static final String GATEWAY = " login loginByCaptcha tryout addCaptcha getProbationaryAccount retrievePassword queryDevice userInfo splash addFun closeAccount ";
    private static final Map<String, String> PAGES = Map.of("realTimeInfo", "数据监控", "control", "设备控制", "history", "历史记录", "alarm", "报警信息");
    private static final String JSON_TYPE = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";

    private record Session(JSONObject acc, long until) {}
    private record Reply(int status, String type, byte[] body) {}

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final JSONArray accounts, devices;
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<String>> history = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    private AppServer(int port) throws IOException {
        data = JSON.parseObject(load());
        accounts = data.getJSONArray("accounts");
        devices = data.getJSONArray("devices");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static AppServer start(int port) {
        try {
            return new AppServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println("AppServer listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).base());
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The code last issued (or recorded) for this mobile, as the user would get it by SMS. */
    public synchronized String lastCaptcha(String mobile) { return captchas.get(mobile); }

    /** The live state (accounts, devices, ...) loaded from appserver.json. */
    public JSONObject data() { return data; }

    private static String load() throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("/appserver.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(Path.of("stubs/server/resources/appserver.json"));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes();
            Reply r;
            try {
                synchronized (this) { r = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery())); }
            } catch (RuntimeException e) {
                r = new Reply(500, TEXT, bytes(e.toString()));
            }
            if (r == null) r = new Reply(404, TEXT, bytes("not found"));
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private Reply route(String p, Map<String, String> q) {
        if (p.startsWith("/bokaiyun-api/")) return side(p.substring(13), q, false);
        if (p.startsWith("/gateway/")) return side(p.substring(8), q, true);
        if (p.startsWith("/bokaiyun/")) return legacy(p.substring(10).split("/", -1), q);
        if (p.equals("/Thingworx/Things/PTC.Asset.AssetSearchHelper/Services/GetAllAssets")) {
            JSONObject a = find(x -> x.getString("userName").equals(q.get("userid")) && x.getString("password").equals(q.get("password")));
            return a == null ? new Reply(401, JSON_TYPE, bytes("{\"error\":\"invalid credentials\"}")) : json(obj("rows", list(a, false)));
        }
        if (p.equals("/download/app.apk")) return new Reply(200, "application/vnd.android.package-archive", apk());
        if (p.equals("/files/splash.png")) return new Reply(200, "image/png", png());
        JSONObject f = data.getJSONObject("addFun");
        if (!p.equals(f.getString("url"))) return null;
        String bad = tokenError(q.get("token"));
        if (bad != null) return alertPage(bad);
        JSONObject a = sessions.get(q.get("token")).acc();
        List<JSONObject> ds = devicesOf(a);
        long on = ds.stream().filter(d -> d.getBooleanValue("online")).count();
        return html(f.getString("funName"), "<h2>" + esc(a.getString("companyName")) + "</h2><p>设备总数: " + ds.size() + "，在线: " + on + "，离线: " + (ds.size() - on) + "</p>");
    }

    private Reply side(String p, Map<String, String> q, boolean gw) {
        String v = gw ? "/v1" : "", name;
        boolean page = p.startsWith("/page" + v + "/app/");
        if (page) name = p.substring(10 + v.length());
        else if (p.startsWith("/api" + v + "/app/")) name = p.substring(9 + v.length());
        else return null;
        if (name.endsWith("En")) name = name.substring(0, name.length() - 2);
        if (page) return PAGES.containsKey(name) ? page(name, q) : null;
        JSONObject r = (gw ? GATEWAY : API).contains(" " + name + " ") ? api(name, q, gw) : null;
        return r == null ? null : json(r);
    }

    private JSONObject api(String n, Map<String, String> q, boolean gw) {
        String mobile = q.getOrDefault("mobile", ""), c = q.getOrDefault("captcha", "");
        switch (n) {
            case "captcha":
                if (!mobile.matches("\\d{11}")) return err(40001, "手机号格式错误");
                captchas.put(mobile, c = code6());
                return ok(obj("captcha", c));
            case "addCaptcha":
                if (!c.matches("\\d{6}")) return err(40011, "验证码错误");
                captchas.put(mobile, c);
                return ok(null);
            case "login": {
                String u = q.getOrDefault("username", "");
                JSONObject a = find(x -> u.equals(x.getString("userName")) || u.equals(x.getString("mobile")));
                return a == null || !a.getString("password").equals(q.get("password")) ? err(40001, "用户名或密码错误") : login(a);
            }
            case "loginByCaptcha": {
                JSONObject a = find(x -> mobile.equals(x.getString("mobile")));
                return a == null ? err(40010, "手机号未注册") : useCaptcha(mobile, c) ? login(a) : err(40011, "验证码错误");
            }
            case "tryout": {
                JSONObject a = find(x -> x.getBooleanValue("trial"));
                return a == null ? err(40030, "暂无试用账号") : login(a);
            }
            case "getProbationaryAccount": {
                String m = q.getOrDefault("usercontactnumber", ""), u = q.getOrDefault("username", "");
                if (find(x -> m.equals(x.getString("mobile")) || u.equals(x.getString("userName"))) != null) return err(40030, "账号已存在");
                if (!useCaptcha(m, c)) return err(40011, "验证码错误");
                String pw = code6(), company = q.getOrDefault("enterprisename", "");
                accounts.add(obj("server", "bokaiwulian", "mobile", m, "userName", u, "password", pw, "companyName", company,
                        "companyAppkey", company, "email", q.get("useremail"), "position", q.get("userposition"), "trial", false));
                return err(0, "注册成功").fluentPut("initPassword", pw);
            }
            case "retrievePassword": {
                String server = gw ? "bokaiwulian" : "bokaiyun", pw = q.getOrDefault("password", "");
                JSONObject a = find(x -> mobile.equals(x.getString("mobile")) && server.equals(x.getString("server")));
                if (a == null) return err(40010, "手机号未注册");
                if (pw.isEmpty()) return err(40002, "密码不能为空");
                if (!useCaptcha(mobile, c)) return err(40011, "验证码错误");
                a.put("password", pw);
                return err(0, "密码修改成功");
            }
            case "version": {
                JSONObject v = data.getJSONObject("version");
                return ok(obj("versionCode", v.getIntValue("versionCode"), "versionName", v.getString("versionName"),
                        "addFun", v.getString("description"), "apkUrl", base() + "/download/app.apk"));
            }
            default:
        }
        String t = q.get("token"), bad = tokenError(t);
        if (bad != null) return err(40020, bad);
        JSONObject a = sessions.get(t).acc(), f = data.getJSONObject("addFun"), s = data.getJSONObject("splash");
        switch (n) {
            case "queryDevice": return ok(list(a, gw));
            case "userInfo": return ok(pick(a, "companyAppkey", "companyName", "mobile", "userName"));
            case "addFun": return ok(obj("funName", f.getString("funName"), "url", base() + f.getString("url") + "?token=" + t));
            case "splash": return ok(obj("cmd", s.getIntValue("cmd"), "displayTime", s.getIntValue("displayTime"), "photoUrl", base() + "/files/splash.png"));
            case "closeAccount":
                accounts.remove(a);
                sessions.values().removeIf(x -> x.acc() == a);
                return err(0, "账号已注销");
            default: return null;
        }
    }

    private Reply legacy(String[] s, Map<String, String> q) {
        String k = String.join("/", s);
        if (s.length == 4) k = s[0].equals("login") ? "login" : k.substring(0, k.lastIndexOf('/'));
        JSONObject code = authCode(s.length == 4 ? s[s[0].equals("login") ? 1 : 3] : q.get("tocken"));
        JSONObject d = code == null ? null : device(q.get("deviceName"), null);
        switch (k) {
            case "index": return json(obj("flag", "success"));
            case "queryTocken/Android/ThingWorx": return json(code == null ? obj("flag", "error", "message", "授权码无效") : obj("flag", "success", "message", thingWorx(code)));
            case "login": {
                JSONObject a = code == null ? null : find(x -> (s[2].equals(x.getString("userName")) || s[2].equals(x.getString("mobile"))) && s[3].equals(x.getString("password")));
                return json(a == null ? obj("status", "error", "message", "授权码或用户名密码错误") : obj("status", "success", "message", "", "deviceInfoList", list(a, false)));
            }
            case "try/use": {
                JSONObject a = find(x -> x.getBooleanValue("trial")), c = data.getJSONArray("tockens").getJSONObject(0);
                return json(a == null ? obj("status", "error", "message", "暂无试用账号") : obj("status", "success", "message", "", "deviceInfoList", list(a, false),
                        "user", a.getString("userName"), "password", a.getString("password"), "tocken", c.getString("name"), "thingWorxServer", thingWorx(c)));
            }
            case "control": {
                JSONArray props = new JSONArray();
                if (d != null) for (Object o : d.getJSONArray("controls"))
                    props.add(obj("propertie", ((JSONObject) o).getString("name"), "value", ((JSONObject) o).getString("value")));
                return json(d == null ? obj("status", "error", "message", "授权码或设备无效") : props.isEmpty() ? obj("status", "error", "message", "该设备没有控制属性")
                        : obj("status", "success", "message", "", "controlPropertiesList", props));
            }
            case "controlDevice":
                return json(d != null && setProp(d, q.get("properties"), q.get("value")) ? obj("flag", "success") : obj("flag", "error", "message", "控制失败"));
            default: return null;
        }
    }

    private Reply page(String n, Map<String, String> q) {
        String t = q.get("token"), bad = tokenError(t), name = q.getOrDefault("deviceName", "");
        if (bad != null) return alertPage(bad);
        JSONObject d = device(name, sessions.get(t).acc().getString("companyName"));
        if (d == null) return html(PAGES.get(n), "<p>未找到设备: " + esc(name) + "</p>");
        StringBuilder b = new StringBuilder("<h3>" + esc(name) + "</h3><table border=\"1\">");
        String on = d.getBooleanValue("online") ? "在线" : "离线", alarm = d.getBooleanValue("alarm") ? "报警" : "正常";
        if (n.equals("control") && q.containsKey("properties")) setProp(d, q.get("properties"), q.get("value"));
        if (n.equals("realTimeInfo")) row(b, "", "描述", d.getString("desc"), "类型", d.getString("type"), "序列号", d.getString("serial"),
                "型号", d.getString("model"), "纬度", d.getString("latitude"), "经度", d.getString("longitude"), "状态", on, "报警", alarm);
        if (n.equals("alarm")) row(b, "", "报警状态", alarm, "设备状态", on);
        if (n.equals("history")) for (String h : history.getOrDefault(name, List.of())) row(b, "", "记录", h);
        if (n.equals("realTimeInfo") || n.equals("control")) for (Object o : d.getJSONArray("controls")) {
            String p = ((JSONObject) o).getString("name");
            boolean v = ((JSONObject) o).getBooleanValue("value");
            row(b, !n.equals("control") ? "" : "<td><a href=\"?deviceName=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&token=" + t
                    + "&properties=" + URLEncoder.encode(p, StandardCharsets.UTF_8) + "&value=" + !v + "\">" + (v ? "关闭" : "打开") + "</a></td>", p, String.valueOf(v));
        }
        return html(PAGES.get(n), b.append("</table>").toString());
    }

    /** Table rows of label/value pairs, each ending in the given extra cell. */
    private static void row(StringBuilder b, String extra, String... kv) {
        for (int i = 0; i < kv.length; i += 2) b.append("<tr><th>").append(esc(kv[i])).append("</th><td>").append(esc(kv[i + 1])).append("</td>").append(extra).append("</tr>");
    }

    private JSONObject login(JSONObject a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long until = System.currentTimeMillis() + data.getLongValue("tokenMinutes") * 60_000L;
        sessions.put(token, new Session(a, until));
        return ok(pick(a, "companyName", "mobile", "userName").fluentPut("token", token).fluentPut("expireTime", time(until)));
    }

    private String tokenError(String t) {
        Session s = t == null ? null : sessions.get(t);
        return s == null ? ACCOUNT_ERROR : System.currentTimeMillis() > s.until() ? ACCOUNT_OVERDUE : null;
    }

    private boolean useCaptcha(String mobile, String c) {
        boolean ok = !c.isEmpty() && c.equals(captchas.get(mobile));
        if (ok) captchas.remove(mobile);
        return ok;
    }

    private String code6() { return String.format("%06d", rnd.nextInt(1_000_000)); }

    private static String time(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

    private JSONObject find(Predicate<JSONObject> p) {
        for (int i = 0; i < accounts.size(); i++) if (p.test(accounts.getJSONObject(i))) return accounts.getJSONObject(i);
        return null;
    }

    private JSONObject authCode(String name) {
        for (Object o : data.getJSONArray("tockens")) if (((JSONObject) o).getString("name").equals(name)) return (JSONObject) o;
        return null;
    }

    /** The ThingWorx address of an authorisation code; one not starting with http is relative to this server. */
    private String thingWorx(JSONObject c) {
        String s = c.getString("thingWorx") == null ? "" : c.getString("thingWorx");
        return s.startsWith("http") ? s : base() + s;
    }

    /** A device by name, within the company when one is given. */
    private JSONObject device(String name, String company) {
        for (int i = 0; i < devices.size(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (d.getString("name").equals(name) && (company == null || company.equals(d.getString("company")))) return d;
        }
        return null;
    }

    private List<JSONObject> devicesOf(JSONObject a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) if (devices.getJSONObject(i).getString("company").equals(a.getString("companyName"))) l.add(devices.getJSONObject(i));
        return l;
    }

    /** The account's devices: DeviceCreatDataInfo shape for /gateway, QueryDeviceInfo shape otherwise. */
    private JSONArray list(JSONObject a, boolean gw) {
        JSONArray arr = new JSONArray();
        for (JSONObject d : devicesOf(a)) {
            boolean on = d.getBooleanValue("online"), alarm = d.getBooleanValue("alarm");
            String lat = d.getString("latitude"), lng = d.getString("longitude");
            arr.add(gw ? obj("deviceName", d.getString("name"), "deviceDesc", d.getString("desc"), "deviceType", d.getString("type"),
                    "deviceSerialNumber", d.getString("serial"), "deviceModelNumber", d.getString("model"), "deviceLatitude", lat,
                    "deviceLongitude", lng, "deviceAlarmStatus", alarm ? "1" : "0", "deviceStatus", obj("status", on ? "online" : "offline"))
                    : obj("name", d.getString("name"), "isConnected", String.valueOf(on), "isAlerted", String.valueOf(alarm), "assetType", d.getString("type"),
                    "serialNumber", d.getString("serial"), "modelNumber", d.getString("model"), "location", obj("latitude", lat, "longitude", lng).toJSONString()));
        }
        return arr;
    }

    private boolean setProp(JSONObject d, String prop, String value) {
        if (!"true".equals(value) && !"false".equals(value)) return false;
        for (Object o : d.getJSONArray("controls")) {
            if (((JSONObject) o).getString("name").equals(prop)) {
                ((JSONObject) o).put("value", Boolean.parseBoolean(value));
                history.computeIfAbsent(d.getString("name"), k -> new ArrayList<>()).add(time(System.currentTimeMillis()) + " " + prop + "=" + value);
                return true;
            }
        }
        return false;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) o.put(k, from.getString(k));
        return o;
    }

    private static JSONObject ok(Object d) { return err(0, "success").fluentPut("data", d); }

    private static JSONObject err(int code, String msg) { return obj("code", code, "msg", msg); }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static Reply json(JSONObject o) { return new Reply(200, JSON_TYPE, bytes(o.toJSONString())); }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>"));
    }

    private static Reply alertPage(String msg) { return html("提示", "<script>alert(" + JSON.toJSONString(msg) + ");</script>"); }

    private static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static byte[] png() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1E88E5));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A small zip standing for the update package (not installable: the app takes its mismatch path). */
    private byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(bytes("stand-in update " + data.getJSONObject("version").getString("versionName")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
