package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import kr.co.torrorex.wol.utils.UpnpDiscovery;

/**
 * A stand-in for a home router, the device the app manages; not a rebuilt router. It listens on
 * 127.0.0.1 only, keeps its state in memory and answers the app's web CGI from that state and from
 * what it is sent: either an old CGI router (firmware 9.x, table bodies) or a service router
 * (firmware 15, JSON over /cgi/service.cgi), over HTTP or HTTPS with a self-signed key. It sends a
 * Wake-on-LAN magic packet to 127.0.0.1:wolPort and, once startSsdp is called, answers SSDP
 * M-SEARCH on 127.0.0.1:1900.
 */
public class RouterStandIn {
    public enum Kind { OLD_CGI, SERVICE }

    public static final String MODEL_NAME = UpnpDiscovery.MODEL_NAME_WORD + " T5";

    public final Kind kind;
    public final boolean https;
    /** The app's login types: 0/1 Basic, 2 session, 3 session with captcha; 4/5/6 are 3/2/1 with
     * the factory account still set. */
    public final int loginType;
    public volatile String adminId, adminPw;

    public String lanIp = "127.0.0.1", lanMask = "255.0.0.0", lanMac = "00:26:66:AA:BB:01";
    public String wanIp = "127.0.0.1", wanMac = "00:26:66:AA:BB:02";
    public boolean dhcpOn = true;
    public String dhcpStart = "127.0.0.100", dhcpEnd = "127.0.0.199";
    /** Stations on the LAN: ip, mac, type (wired/wireless), name ("" for none). */
    public final List<String[]> stations = new ArrayList<>();
    /** PCs it can wake: MAC (upper case, colons) to name. */
    public final Map<String, String> pcs = new LinkedHashMap<>();
    public int pcLimit = 10;
    public volatile String ddnsHost = "", ddnsAccount = "";
    /** How many status reads a new DDNS name stays Registering before it is Ok. */
    public int ddnsRegisterPolls = 1;
    private int ddnsPolls;
    public volatile String remotePort = "";
    public volatile boolean remoteOn;
    public String httpMode = "HTTP";
    public volatile int wolPort = -1;
    public volatile String captchaCode = "", captchaFile = "";
    /** The captcha code of the last request that carried one. */
    public volatile String lastCaptchaTyped;

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    private final HttpServer server;
    private HttpServer descriptionServer;
    private DatagramSocket ssdp;

    public RouterStandIn(Kind kind, boolean https, int loginType, String adminId, String adminPw) throws Exception {
        this.kind = kind;
        this.https = https;
        this.loginType = loginType;
        this.adminId = adminId;
        this.adminPw = adminPw;
        InetSocketAddress any = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
        if (https) {
            HttpsServer s = HttpsServer.create(any, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            server = s;
        } else {
            server = HttpServer.create(any, 0);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        if (descriptionServer != null) descriptionServer.stop(0);
        if (ssdp != null) ssdp.close();
    }

    /** Ends every session, as a router does when they time out. */
    public void endSessions() {
        sessions.clear();
    }

    /** Answers M-SEARCH for InternetGatewayDevice on 127.0.0.1:1900 with the description's place. */
    public void startSsdp() throws IOException {
        descriptionServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        descriptionServer.createContext("/description.xml", ex -> send(ex, 200, "text/xml",
                "<root><device><modelDescription>Wireless Broadband Router</modelDescription><modelName>" + MODEL_NAME
                        + "</modelName><presentationURL>" + (https ? "https" : "http") + "://127.0.0.1:" + port()
                        + "/</presentationURL></device></root>"));
        descriptionServer.start();
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1900));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!ssdp.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) continue;
                    byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                            + "LOCATION: http://127.0.0.1:" + descriptionServer.getAddress().getPort() + "/description.xml\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private boolean factoryAccount() {
        return loginType >= 4;
    }

    private boolean basic() {
        return loginType <= 1 || loginType == 6;
    }

    private boolean captcha() {
        return loginType == 3 || loginType == 4;
    }

    private String newSession() {
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.add(id);
        return id;
    }

    private String newCaptcha() {
        captchaCode = String.format("%04d", random.nextInt(10000));
        captchaFile = "c" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        return captchaFile;
    }

    private boolean rightBasic(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String want = "Basic " + Base64.getEncoder().encodeToString((adminId + ":" + adminPw).getBytes(StandardCharsets.UTF_8));
        return want.equals(auth);
    }

    private boolean validSession(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return false;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("efm_session_id") && sessions.contains(kv[1])) return true;
        }
        return false;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                m.put(URLDecoder.decode(kv[0], "EUC-KR"), kv.length > 1 ? URLDecoder.decode(kv[1], "EUC-KR") : "");
            } catch (IOException e) {
                // not reached: EUC-KR is always there
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.equals("/checkup")) {
                // a service router answers 404 with no body
                send(ex, kind == Kind.OLD_CGI ? 200 : 404, "text/plain", kind == Kind.OLD_CGI ? "ok" : "");
            } else if (path.startsWith("/captcha/") && path.endsWith(".gif")) {
                if (!path.equals("/captcha/" + captchaFile + ".gif")) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "image/gif", captchaImage(captchaCode));
            } else if (kind == Kind.SERVICE && path.equals("/cgi/service.cgi")) {
                service(ex, new JSONObject(new String(in, StandardCharsets.UTF_8)));
            } else if (kind == Kind.OLD_CGI) {
                oldCgi(ex, path, form(ex.getRequestURI().getRawQuery()), form(new String(in, StandardCharsets.US_ASCII)));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "error: " + e);
        }
    }

    // ---- old CGI router ----

    private void oldCgi(HttpExchange ex, String path, Map<String, String> q, Map<String, String> post) throws IOException {
        if (q.containsKey("captcha_code")) lastCaptchaTyped = q.get("captcha_code");
        if (path.equals("/version")) {
            send(ex, 200, "text/plain", "9.52\n");
        } else if (path.equals("/login/hostinfo.cgi")) {
            send(ex, 200, "text/plain", Integer.toString(loginType));
        } else if (path.endsWith("/captcha.cgi")) {
            send(ex, 200, "text/plain", newCaptcha());
        } else if (path.equals("/sess-bin/login_handler.cgi")) {
            if (post.containsKey("captcha_code")) lastCaptchaTyped = post.get("captcha_code");
            boolean right = adminId.equals(post.get("username")) && adminPw.equals(post.get("passwd"))
                    && (!captcha() || (!captchaCode.isEmpty() && captchaCode.equals(post.get("captcha_code"))
                    && captchaFile.equals(post.get("captcha_file"))));
            if (captcha()) newCaptcha(); // a code is good for one try
            if (right) send(ex, 200, "text/plain", newSession());
            else send(ex, captcha() ? 502 : 401, "text/plain", "login failed");
        } else if (path.startsWith("/cgi-bin/") || path.startsWith("/sess-bin/")) {
            boolean session = path.startsWith("/sess-bin/");
            if (session ? !validSession(ex) : (basic() ? !rightBasic(ex) : true)) {
                if (session) {
                    send(ex, 502, "text/plain", "session expired");
                } else if (basic()) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"router\"");
                    send(ex, 401, "text/plain", "unauthorized");
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
                return;
            }
            send(ex, 200, "text/plain; charset=euc-kr", cgi(path.substring(path.lastIndexOf('/') + 1), q));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private synchronized String cgi(String script, Map<String, String> q) {
        String act = q.getOrDefault("act", "");
        StringBuilder sb = new StringBuilder();
        switch (script + "?" + act) {
            case "info.cgi?sys_info":
                return "system_type=T5\nfirmware_version=9.52\nwan_connection_duration=3600\nsystem_running_duration=7200\n"
                        + "ddns_hostname=" + ddnsHost + "\nremote_port_flag=" + (remoteOn ? "on" : "off") + "\nremote_port=" + remotePort + "\n";
            case "info.cgi?net_info":
                return "lan_ip=" + lanIp + "\nlan_mask=" + lanMask + "\nlan_mac=" + lanMac + "\nwan_ip=" + wanIp
                        + "\nwan_status=connected\nwan_type=dynamic\nwan_mac=" + wanMac + "\ndhcpd_operation=" + (dhcpOn ? "on" : "off")
                        + "\ndhcpd_start_ip=" + dhcpStart + "\ndhcpd_end_ip=" + dhcpEnd + "\n";
            case "info.cgi?wol_list":
                pcs.forEach((mac, name) -> sb.append(mac).append(';').append(name).append('\n'));
                return sb.toString();
            case "info.cgi?node_list":
                for (String[] s : stations) {
                    sb.append(s[0]).append(';').append(s[1]).append(';').append(s[2]);
                    if (!s[3].isEmpty()) sb.append(';').append(s[3]);
                    sb.append('\n');
                }
                return sb.toString();
            case "wol_apply.cgi?wakeup":
                return wake(q.get("mac")) ? "Ok" : "not found";
            case "wol_apply.cgi?add":
                return addPc(q.get("mac"), q.get("desc"));
            case "wol_apply.cgi?remove":
                pcs.remove(mac(q.get("mac")));
                return "Ok";
            case "sys_apply.cgi?get_ddns_status":
                return ddnsStatus(q.get("hostname"));
            case "sys_apply.cgi?set_ddns":
                setDdns(q.get("hostname"), q.get("ddns_account"));
                return "Ok";
            case "sys_apply.cgi?set_remote_port":
                int port = Integer.parseInt(q.get("remote_port"));
                if (port < 1 || port > 65535) return "Fail";
                remotePort = q.get("remote_port");
                remoteOn = true;
                return "Ok";
            case "sys_apply.cgi?set_ddns_remoteport":
                if (!captchaCode.equals(q.get("captcha_code"))) return "Fail";
                if (q.containsKey("hostname")) setDdns(q.get("hostname"), q.get("ddns_account"));
                if (q.containsKey("remote_port")) {
                    remotePort = q.get("remote_port");
                    remoteOn = true;
                }
                return "Ok";
            default:
                return "";
        }
    }

    private static String mac(String mac) {
        return mac == null ? "" : mac.toUpperCase().replace('-', ':');
    }

    private synchronized String addPc(String mac, String name) {
        mac = mac(mac);
        if (pcs.containsKey(mac)) {
            pcs.put(mac, name);
            return "Updated";
        }
        if (pcs.size() >= pcLimit) return "Full";
        pcs.put(mac, name);
        return "Ok";
    }

    private synchronized void setDdns(String host, String account) {
        ddnsHost = host == null ? "" : host;
        ddnsAccount = account == null ? "" : account;
        ddnsPolls = 0;
    }

    /** Ok, Registering (for the first reads after a name is set) or Fail, with a message. */
    private synchronized String ddnsStatus(String host) {
        if (ddnsHost.isEmpty()) return "Fail;No Host Name defined";
        if (host != null && !host.isEmpty() && !host.equals(ddnsHost)) return "Fail;Host name not registered";
        return ddnsPolls++ < ddnsRegisterPolls ? "Registering;Registering" : "Ok;Registered";
    }

    private boolean wake(String mac) {
        mac = mac(mac);
        if (!pcs.containsKey(mac)) return false;
        if (wolPort > 0) {
            byte[] packet = new byte[6 + 16 * 6];
            String[] hex = mac.split(":");
            for (int i = 0; i < 6; i++) packet[i] = (byte) 0xFF;
            for (int i = 6; i < packet.length; i++) packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), wolPort));
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    // ---- service router ----

    private void service(HttpExchange ex, JSONObject call) throws Exception {
        String method = call.getString("method");
        Object params = call.opt("params");
        int base = loginType == 6 ? 1 : loginType == 5 ? 2 : loginType == 4 ? 3 : loginType;
        boolean authed = base == 1 ? rightBasic(ex) : validSession(ex);
        JSONObject answer = new JSONObject();
        switch (method) {
            case "session/login":
                if (params == null) {
                    if (base == 1) {
                        send(ex, 401, "application/json", "{\"error\":{\"code\":401}}");
                        return;
                    }
                    answer.put("error", new JSONObject().put("code", -32000).put("data",
                            base == 3 ? new JSONArray().put("id").put("pw").put("captcha") : new JSONArray().put("id").put("pw")));
                } else {
                    JSONObject p = (JSONObject) params;
                    JSONObject c = p.optJSONObject("captcha");
                    if (c != null) lastCaptchaTyped = c.optString("text");
                    boolean right = adminId.equals(p.optString("id")) && adminPw.equals(p.optString("pw"))
                            && (base != 3 || (c != null && !captchaCode.isEmpty() && captchaCode.equals(c.optString("text"))
                            && ("/captcha/" + captchaFile + ".gif").equals(c.optString("url"))));
                    if (base == 3) newCaptcha();
                    if (right) {
                        ex.getResponseHeaders().add("Set-Cookie", "efm_session_id=" + newSession() + "; Path=/");
                        answer.put("result", "done");
                    } else {
                        answer.put("result", "fail");
                    }
                }
                break;
            case "admin/changed":
                if (base == 1 && !rightBasic(ex)
                        && !("Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                        .equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, "application/json", "{\"error\":{\"code\":401}}");
                    return;
                }
                answer.put("result", !factoryAccount());
                break;
            case "session/info":
                if (authed) answer.put("result", new JSONObject().put("id", adminId));
                else answer.put("error", new JSONObject().put("code", -31998));
                break;
            case "captcha/new":
                answer.put("result", "/captcha/" + newCaptcha() + ".gif");
                break;
            case "product/info":
            default:
                if (!authed) {
                    if (base == 1) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"router\"");
                    send(ex, 401, "application/json", "{\"error\":{\"code\":401}}");
                    return;
                }
                answer.put("result", serviceCall(method, params));
        }
        send(ex, 200, "application/json", answer.toString());
    }

    private synchronized Object serviceCall(String method, Object params) throws Exception {
        switch (method) {
            case "product/info":
                return new JSONObject().put("name", MODEL_NAME).put("version", "15.000");
            case "session/update":
                return "done";
            case "network/interface/lan/stations": {
                JSONArray a = new JSONArray();
                for (String[] s : stations) {
                    a.put(new JSONObject().put("mac", s[1]).put("info", new JSONObject().put("ip", s[0]).put("name", s[3]))
                            .put("connection", new JSONObject().put("type", s[2])));
                }
                return a;
            }
            case "network/interface/lan/info":
                return new JSONObject().put("ip", lanIp).put("mac", lanMac).put("mask", lanMask);
            case "network/interface/wan1/info":
                return new JSONObject().put("ip", wanIp);
            case "dhcpd/config/get":
                return new JSONObject().put("enable", dhcpOn).put("min_ip", dhcpStart).put("max_ip", dhcpEnd);
            case "ddns/status/get": {
                String[] s = ddnsStatus((String) params).split(";");
                return new JSONObject().put("status", s[0].equals("Ok") ? "SUCCESS" : s[0].equals("Registering") ? "TRYING" : "HOSTNAME_NOT_EXIST");
            }
            case "ddns/config":
                return ddnsHost.isEmpty() ? new JSONArray() : new JSONArray().put(new JSONObject().put("host", ddnsHost));
            case "ddns/config/add": {
                JSONObject p = (JSONObject) params;
                setDdns(p.getString("host"), p.getString("id"));
                return "done";
            }
            case "http/config": {
                if (params instanceof JSONObject) {
                    JSONObject p = (JSONObject) params;
                    if (p.has("remotehttp_port")) remotePort = Integer.toString(p.getInt("remotehttp_port"));
                    if (p.has("remotehttps_port")) remotePort = Integer.toString(p.getInt("remotehttps_port"));
                    remoteOn = p.optBoolean("remotehttp_flag", remoteOn) || p.optBoolean("remotehttps_flag", false);
                }
                int port = remotePort.isEmpty() ? 0 : Integer.parseInt(remotePort);
                boolean httpsRemote = httpMode.equals("HTTPS");
                return new JSONObject().put("mode", httpMode).put("remotehttp_flag", remoteOn && !httpsRemote)
                        .put("remotehttps_flag", remoteOn && httpsRemote).put("remotehttp_port", port).put("remotehttps_port", port);
            }
            case "acl/config": {
                if (params instanceof JSONObject) {
                    JSONObject open = ((JSONObject) params).getJSONObject("open");
                    remoteOn = open.getBoolean("flag");
                    remotePort = Integer.toString(open.getInt("port"));
                }
                JSONObject open = new JSONObject().put("flag", remoteOn);
                if (!remotePort.isEmpty()) open.put("port", Integer.parseInt(remotePort));
                return new JSONObject().put("open", open);
            }
            case "wol/show": {
                JSONArray a = new JSONArray();
                for (Map.Entry<String, String> pc : pcs.entrySet()) {
                    a.put(new JSONObject().put("mac", pc.getKey()).put("pcname", pc.getValue()));
                }
                return a;
            }
            case "wol/add": {
                JSONObject p = (JSONObject) params;
                String r = addPc(p.getString("mac"), p.getString("pcname"));
                return r.equals("Full") ? "full" : "done";
            }
            case "wol/del":
                pcs.remove(mac(((JSONArray) params).getString(0)));
                return "done";
            case "wol/signal":
                return wake(((JSONArray) params).getString(0)) ? "done" : "not found";
            default:
                return "unknown method";
        }
    }

    // ---- captcha image and the self-signed key ----

    /** The code drawn as seven-segment digits, as a GIF. */
    static byte[] captchaImage(String code) throws IOException {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] rects = {{2, 0, 10, 2}, {12, 2, 2, 10}, {12, 14, 2, 10}, {2, 24, 10, 2}, {0, 14, 2, 10}, {0, 2, 2, 10}, {2, 12, 10, 2}};
        BufferedImage img = new BufferedImage(20 * code.length() + 8, 36, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(java.awt.Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            int bits = segments[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits & (1 << s)) != 0) g.fillRect(6 + 20 * i + rects[s][0], 5 + rects[s][1], rects[s][2], rects[s][3]);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    private static SSLContext selfSigned() throws Exception {
        File ks = File.createTempFile("router", ".p12");
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "router",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        p.waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "standin".toCharArray());
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
