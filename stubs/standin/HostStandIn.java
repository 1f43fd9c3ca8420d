/*
 * Stand-in for the two servers the POS app talks to and that can't be had here: the merchant
 * HTTP API of netAPI/AsyAPI (login.app ... appRate.app, and the uploaded images by path) and the
 * ISO 8583 host of socketAPI/SocketTask + i8583/ManagePacker (sign-in, balance, sale, reversal,
 * void, Alipay 1000-1008), with the Alipay buyer's pay page that the QR code points at. Both share
 * one in-memory store seeded from stubs/host-data.properties and listen on 127.0.0.1 only
 * (another loopback address with -Dhost.ip=127.0.0.N).
 *   java stubs/standin/HostStandIn.java [httpPort 80] [isoPort 8182] [dataFile stubs/host-data.properties]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class HostStandIn {

    public static final class Card {
        public final String pan, pin, expiry;
        public long balance;

        Card(String pan, String pin, long balance, String expiry) {
            this.pan = pan; this.pin = pin; this.balance = balance; this.expiry = expiry;
        }
    }

    public static final class Buyer {
        public final String account, code;
        public long balance;

        Buyer(String account, String code, long balance) {
            this.account = account; this.code = code; this.balance = balance;
        }
    }

    /** A card sale; state "approved", "reversed" or "voided". */
    public static final class Sale {
        public final String tid, batch, trace, pan, rrn, auth;
        public final long amount;
        public final boolean t0;
        public String state = "approved";

        Sale(String tid, String batch, String trace, String pan, long amount, String rrn, String auth, boolean t0) {
            this.tid = tid; this.batch = batch; this.trace = trace; this.pan = pan; this.amount = amount;
            this.rrn = rrn; this.auth = auth; this.t0 = t0;
        }
    }

    /** An Alipay order; state "06" waiting for the buyer, "00" paid, "09" closed. */
    public static final class Order {
        public final String orderNo, qr;
        public final long amount;
        public String state = "06", tradeNo = "", buyer = "";
        public long refunded;

        Order(String orderNo, long amount, String qr) {
            this.orderNo = orderNo; this.amount = amount; this.qr = qr;
        }
    }

    private static final Charset L1 = StandardCharsets.ISO_8859_1, U8 = StandardCharsets.UTF_8;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /** ManagePacker.FiledFormat: field, kind (0 BCD, 1 ASCII, 2 binary), fixed length or -2 LLVAR / -3 LLLVAR. */
    private static final int[][] FORMAT = { { 2, 0, -2 }, { 3, 0, 6 }, { 4, 0, 12 }, { 11, 0, 6 }, { 12, 0, 6 },
            { 13, 0, 4 }, { 14, 0, 4 }, { 15, 0, 4 }, { 22, 0, 3 }, { 23, 0, 3 }, { 25, 0, 2 }, { 26, 0, 2 },
            { 32, 0, -2 }, { 34, 1, -2 }, { 35, 1, -2 }, { 36, 1, -3 }, { 37, 1, 12 }, { 38, 1, 6 }, { 39, 1, 2 },
            { 41, 1, 8 }, { 42, 1, 15 }, { 44, 1, -2 }, { 48, 1, -3 }, { 49, 1, 3 }, { 52, 2, 8 }, { 53, 0, 16 },
            { 54, 0, -2 }, { 55, 2, -3 }, { 56, 0, 6 }, { 59, 1, -2 }, { 60, 1, -3 }, { 61, 1, -3 }, { 62, 1, -3 },
            { 63, 1, -3 }, { 64, 2, 8 } };
    /** Request fields every reply copies when present. */
    private static final int[] ECHO = { 2, 3, 4, 11, 14, 22, 25, 35, 41, 42, 49, 56, 60, 63 };

    private final byte[] tmk;
    private final String terminal, merchant, shopName, payUrl;
    private final Map<String, Card> cards = new HashMap<>();
    private final Map<String, Buyer> buyers = new HashMap<>();
    private final List<Map<String, String>> rates = new ArrayList<>();
    private final Map<String, Map<String, String>> users = new HashMap<>(), merchants = new HashMap<>(),
            photos = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Map<String, String>> tickets = new ArrayList<>(), cashOuts = new ArrayList<>();
    private final Map<String, byte[][]> keys = new HashMap<>();
    private final Map<String, String> batches = new HashMap<>();
    private final Map<String, Sale> sales = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long serial = System.currentTimeMillis() / 1000 % 100000000L * 1000;
    private HttpServer http;
    private ServerSocket iso;

    private HostStandIn(int httpPort, String dataFile) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(dataFile), U8)) {
            p.load(r);
        }
        tmk = HEX.parseHex(p.getProperty("tmk"));
        terminal = p.getProperty("terminal");
        merchant = p.getProperty("merchant");
        shopName = p.getProperty("merchant.name");
        payUrl = "http://" + ADDRESS + (httpPort == 80 ? "" : ":" + httpPort) + "/alipay/pay?order=";
        TreeMap<Integer, Map<String, String>> rateList = new TreeMap<>();
        for (String k : p.stringPropertyNames()) {
            String id = k.substring(k.indexOf('.') + 1);
            String[] v = p.getProperty(k).split(",", -1);
            if (k.startsWith("card.")) {
                cards.put(id, new Card(id, v[0], Long.parseLong(v[1]), v[2]));
            } else if (k.startsWith("buyer.")) {
                buyers.put(id, new Buyer(id, v[0], Long.parseLong(v[1])));
            } else if (k.startsWith("rate.")) {
                rateList.put(Integer.valueOf(id), map("mark", v[0], "description", p.getProperty(k).substring(v[0].length() + 1)));
            } else if (k.startsWith("user.")) {
                users.put(id, map("loginPwd", v[0], "phone", v[1], "username", v[2], "sex", v[3], "email", v[4]));
            }
        }
        rates.addAll(rateList.values());
    }

    /** The loopback address it listens on: property host.ip, 127.0.0.1 by default. */
    public static final String ADDRESS = System.getProperty("host.ip", "127.0.0.1");

    public static HostStandIn start(int httpPort, int isoPort, String dataFile) throws IOException {
        HostStandIn h = new HostStandIn(httpPort, dataFile);
        InetAddress local = InetAddress.getByName(ADDRESS);
        h.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        h.http.createContext("/", h::http);
        h.http.start();
        h.iso = new ServerSocket(isoPort, 50, local);
        Thread t = new Thread(h::accept, "iso8583-standin");
        t.setDaemon(true);
        t.start();
        return h;
    }

    public void stop() {
        http.stop(0);
        try {
            iso.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] a) throws Exception {
        int httpPort = a.length > 0 ? Integer.parseInt(a[0]) : 80, isoPort = a.length > 1 ? Integer.parseInt(a[1]) : 8182;
        start(httpPort, isoPort, a.length > 2 ? a[2] : "stubs/host-data.properties");
        System.out.println("Host stand-in: HTTP on " + ADDRESS + ":" + httpPort + ", ISO 8583 on " + ADDRESS + ":" + isoPort);
    }

    // ---- read access for tests ----

    public synchronized long cardBalance(String pan) { return cards.get(pan).balance; }

    public synchronized long buyerBalance(String account) { return buyers.get(account).balance; }

    public synchronized Map<String, String> user(String loginName) { return users.get(loginName); }

    public synchronized Map<String, String> merchant(String loginName) { return merchants.get(loginName); }

    /** Uploaded merchant photos of a user: kind "1".."5" -> path. */
    public synchronized Map<String, String> photos(String loginName) { return photos.get(loginName); }

    public synchronized byte[] file(String path) { return files.get(path); }

    /** Uploaded slips (kind "ticket"): the sent parameters plus "path". */
    public synchronized List<Map<String, String>> tickets() { return new ArrayList<>(tickets); }

    /** T+0 cash-out requests (uploadTicket kind "t0"): the sent parameters plus "path". */
    public synchronized List<Map<String, String>> cashOuts() { return new ArrayList<>(cashOuts); }

    public synchronized List<Sale> sales() { return new ArrayList<>(sales.values()); }

    public synchronized List<Order> orders() { return new ArrayList<>(orders.values()); }

    public synchronized Order order(String orderNo) { return orders.get(orderNo); }

    // ---- HTTP ----

    private void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            multipart(new String(body, L1), type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, parts);
        } else {
            form(new String(body, L1), p);
        }
        byte[] out;
        String contentType = "application/json; charset=UTF-8";
        if (path.startsWith("/app/")) {
            out = api(path.substring(5), p, parts).getBytes(U8);
        } else if (path.equals("/alipay/pay")) {
            out = pay(p.getOrDefault("order", ""), p.getOrDefault("buyer", "")).getBytes(U8);
        } else {
            out = file(path);
            contentType = "application/octet-stream";
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private static void form(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, U8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Text parts go to p, file parts to files by part name ("<name>.name" keeps the file name). */
    private static void multipart(String body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) {
                continue;
            }
            String head = part.substring(0, h), content = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName == null) {
                p.put(name, new String(content.getBytes(L1), U8));
            } else {
                files.put(name, content.getBytes(L1));
                files.put(name + ".name", fileName.getBytes(U8));
            }
        }
    }

    private static String attr(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private synchronized String api(String name, Map<String, String> p, Map<String, byte[]> parts) {
        try {
            String login = p.getOrDefault("loginName", "");
            Map<String, String> user = users.get(login);
            boolean upload = name.equals("uploadpic.app") || name.equals("uploadTicket.app");
            if (!upload && !p.getOrDefault("sign", "").equalsIgnoreCase(sign(p))) {
                return json("2", "签名错误");
            }
            if (user == null && !name.equals("register.app")) {
                return json("1", "用户不存在");
            }
            switch (name) {
                case "login.app":
                    return user.get("loginPwd").equals(p.get("loginPwd")) ? json("0", "登录成功") : json("1", "密码错误");
                case "register.app":
                    if (login.isEmpty() || user != null) {
                        return json("1", "用户名已存在或为空");
                    } else if (p.getOrDefault("loginPwd", "").length() < 6) {
                        return json("1", "密码不少于6位");
                    } else if (!p.getOrDefault("phone", "").matches("\\d{11}")) {
                        return json("1", "手机号格式错误");
                    }
                    users.put(login, pick(p, "loginPwd", "phone", "username", "sex", "email"));
                    return json("0", "注册成功");
                case "queryRegister.app": {
                    Map<String, String> j = new LinkedHashMap<>(user);
                    j.remove("loginPwd");
                    j.merge("sex", "0", (old, def) -> old.isEmpty() ? def : old);
                    return json("0", "查询成功", j);
                }
                case "editRegister.app":
                    if (!user.get("loginPwd").equals(p.get("loginPwd"))) {
                        return json("1", "原始密码错误");
                    }
                    for (String[] e : new String[][] { { "loginPwd", "rePwd" }, { "phone", "rePhone" },
                            { "username", "username" }, { "sex", "sex" }, { "email", "email" } }) {
                        if (!p.getOrDefault(e[1], "").isEmpty()) {
                            user.put(e[0], p.get(e[1]));
                        }
                    }
                    return json("0", "修改成功");
                case "addMerchant.app":
                    merchants.put(login, pick(p, "name", "tel", "business", "legalName", "type", "number", "addr",
                            "bankMsg", "bankName", "bankNo", "SN", "t0"));
                    return json("0", "商户资料已提交，请上传照片");
                case "queryMerchant.app": {
                    if (merchants.get(login) == null) {
                        return json("1", "商户不存在");
                    }
                    Map<String, String> j = new LinkedHashMap<>(merchants.get(login));
                    for (int i = 1; i <= 5; i++) {
                        j.put("" + i, photos.getOrDefault(login, Map.of()).getOrDefault("" + i, ""));
                    }
                    return json("0", "查询成功", j);
                }
                case "queryResult.app": {
                    if (merchants.get(login) == null) {
                        return json("0", "未提交商户资料");
                    }
                    List<String> missing = new ArrayList<>();
                    for (int i = 1; i <= 5; i++) {
                        if (!photos.getOrDefault(login, Map.of()).containsKey("" + i)) {
                            missing.add("" + i);
                        }
                    }
                    return json("0", missing.isEmpty() ? "资料已提交，等待审核" : "照片未上传完整，缺少第" + String.join("、", missing) + "张");
                }
                case "uploadpic.app": {
                    String kind = p.getOrDefault("kind", "");
                    if (parts.get("file") == null || !kind.matches("[1-5]")) {
                        return json("1", "上传失败");
                    }
                    String path = store(parts, "file");
                    photos.computeIfAbsent(login, k -> new LinkedHashMap<>()).put(kind, path);
                    return json("0", "上传成功", map("path", path));
                }
                case "uploadTicket.app": {
                    boolean t0 = "t0".equals(p.get("kind"));
                    if (parts.get("img") == null) {
                        return json("1", "没有小票图片");
                    }
                    if (t0) {
                        Sale s = saleByRrn(p.getOrDefault("trace_no", ""));
                        if (s == null || !s.t0 || !s.state.equals("approved")) {
                            return json("1", "该交易不能提现");
                        }
                    }
                    Map<String, String> t = new LinkedHashMap<>(p);
                    t.put("path", store(parts, "img"));
                    (t0 ? cashOuts : tickets).add(t);
                    return json("0", t0 ? "提现申请已提交" : "上传成功", map("path", t.get("path")));
                }
                case "appRate.app":
                    return json("0", "查询成功", Map.of("data", rates));
                default:
                    return json("1", "未知接口");
            }
        } catch (Exception e) {
            return json("1", "服务器错误：" + e);
        }
    }

    /** AsyAPI.generateSign: parameters but sign sorted ignoring case, k=v joined by &, the key appended, MD5 hex. */
    private static String sign(Map<String, String> p) throws Exception {
        List<String> names = new ArrayList<>(p.keySet());
        names.remove("sign");
        names.sort(String::compareToIgnoreCase);
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() == 0 ? "" : "&").append(n).append('=').append(p.get(n));
        }
        sb.append("SIGN_KEY_PLACEHOLDER");
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(U8)));
    }

    private String store(Map<String, byte[]> parts, String name) {
        String path = "/files/" + (files.size() + 1) + "-" + new String(parts.get(name + ".name"), U8).replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, parts.get(name));
        return path;
    }

    /** The buyer's pay page: pays a waiting QR order from the buyer's balance. */
    private synchronized String pay(String orderNo, String account) {
        // Any caller that names a buyer account pays the order at once from that buyer's balance,
        // with no login, password or confirmation step. With Alipay, the buyer confirms the
        // payment in the app.
        Order o = orders.get(orderNo);
        Buyer b = buyers.get(account);
        if (o == null || !o.state.equals("06")) {
            return json("1", "订单不存在或不在等待付款");
        } else if (b == null) {
            return json("1", "买家不存在");
        } else if (b.balance < o.amount) {
            return json("1", "余额不足");
        }
        paid(o, b);
        return json("0", "支付成功");
    }

    private static Map<String, String> pick(Map<String, String> p, String... names) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String n : names) {
            m.put(n, p.getOrDefault(n, ""));
        }
        return m;
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String json(String res, String msg) {
        return json(res, msg, Map.of());
    }

    private static String json(String res, String msg, Map<String, ?> more) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("res", res);
        m.put("msg", msg);
        m.putAll(more);
        return js(m);
    }

    private static String js(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(js(e.getKey())).append(':').append(js(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        } else if (o instanceof List) {
            for (Object e : (List<?>) o) {
                sb.append(sb.length() == 0 ? "[" : ",").append(js(e));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        for (char c : String.valueOf(o == null ? "" : o).toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return "\"" + sb + "\"";
    }

    // ---- ISO 8583 ----

    private void accept() {
        while (!iso.isClosed()) {
            try {
                Socket s = iso.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException ignored) {
            }
        }
    }

    /** One request per connection: 2-byte length, then the message; the reply goes in one write. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] m = new byte[2 + in.readUnsignedShort()];
            in.readFully(m, 2, m.length - 2);
            s.getOutputStream().write(answer(m));
            s.getOutputStream().flush();
        } catch (Exception ignored) {
        }
    }

    private synchronized byte[] answer(byte[] m) throws Exception {
        int mti = Integer.parseInt(bcd(m, new int[] { 8 }, 4));
        TreeMap<Integer, String> r = new TreeMap<>();
        r.put(0, String.format("%04d", mti >= 1000 ? mti + 1 : mti + 10));
        if (mti >= 1000) {
            r.put(62, sub(new Order("", 0, ""), ""));
        }
        try {
            process(mti, decode(m), m, r);
        } catch (Exception e) {
            r.put(39, "30");
        }
        return encode(Arrays.copyOfRange(m, 2, 8), r);
    }

    private void process(int mti, Map<Integer, String> f, byte[] m, Map<Integer, String> r) throws Exception {
        for (int i : ECHO) {
            if (f.containsKey(i)) {
                r.put(i, f.get(i));
            }
        }
        String tid = f.getOrDefault(41, "").isEmpty() ? terminal : f.get(41);
        if (mti == 800) {
            byte[] pik = new byte[16], mak = new byte[16];
            random.nextBytes(pik);
            random.nextBytes(mak);
            keys.put(tid, new byte[][] { pik, mak });
            ByteArrayOutputStream b62 = new ByteArrayOutputStream();
            // E_TMK(PIK) | check 4 (3DES of zeros, DESede.checkPin) | E_TMK(MAK) | check 4 (DES of zeros, DESede.checkMac)
            b62.write(tdes(true, tmk, pik));
            b62.write(tdes(true, pik, new byte[8]), 0, 4);
            b62.write(tdes(true, tmk, mak));
            b62.write(des(Cipher.ENCRYPT_MODE, mak, 0, new byte[8]), 0, 4);
            r.put(41, tid);
            r.put(42, f.getOrDefault(42, "").isEmpty() ? merchant : f.get(42));
            r.put(56, batches.computeIfAbsent(tid, t -> "000001"));
            r.put(44, new String(shopName.getBytes(U8), L1));
            r.put(62, new String(b62.toByteArray(), L1));
            r.put(39, "00");
            return;
        }
        byte[][] k = keys.get(tid);
        int n = m.length;
        if (k == null) {
            r.put(39, "M7");
            return;
        } else if (!f.containsKey(64) || !Arrays.equals(mac(k[1], Arrays.copyOfRange(m, 8, n - 8)), Arrays.copyOfRange(m, n - 8, n))) {
            r.put(39, "A0");
            return;
        }
        long amount = Long.parseLong("0" + f.getOrDefault(4, ""));
        String code = null;
        switch (mti) {
            case 100:
                code = card(f, k[0]);
                if (code == null) {
                    r.put(54, String.format("1002156C%012d", cards.get(f.get(2)).balance));
                }
                break;
            case 200: {
                code = card(f, k[0]);
                Card c = cards.get(f.get(2));
                code = code != null ? code : amount <= 0 ? "13" : c.balance < amount ? "51" : null;
                if (code == null) {
                    c.balance -= amount;
                    Sale s = new Sale(tid, f.get(56), f.get(11), c.pan, amount, next(),
                            String.format("%06d", random.nextInt(1000000)), "01".equals(f.get(62)));
                    sales.put(tid + s.batch + s.trace, s);
                    r.put(37, s.rrn);
                    r.put(38, s.auth);
                }
                break;
            }
            case 400: {
                Sale s = sales.get(tid + f.get(61));
                if (s != null && s.state.equals("approved")) {
                    cards.get(s.pan).balance += s.amount;
                    s.state = "reversed";
                }
                break;
            }
            case 220: {
                Sale s = saleByRrn(f.getOrDefault(37, ""));
                code = s == null || !s.pan.equals(f.get(2)) ? "25" : !s.state.equals("approved") ? "12" : card(f, k[0]);
                code = code != null ? code : amount != s.amount ? "64" : null;
                if (code == null) {
                    cards.get(s.pan).balance += s.amount;
                    s.state = "voided";
                    r.put(37, next());
                    r.put(38, s.auth);
                }
                break;
            }
            case 1000: {
                if (amount <= 0) {
                    code = "13";
                    break;
                }
                String no = next();
                Order o = new Order(no, amount, payUrl + no + "&buyer=");
                orders.put(no, o);
                r.put(62, sub(o, o.state));
                break;
            }
            case 1002: {
                if (amount <= 0) {
                    code = "13";
                    break;
                }
                Buyer b = null;
                for (Buyer x : buyers.values()) {
                    // The buyer is found by an exact match of the trimmed field 62 against a fixed
                    // code loaded from the data file. Alipay payment codes are one-time codes that
                    // the buyer's app keeps refreshing.
                    b = x.code.equals(f.getOrDefault(62, "").trim()) ? x : b;
                }
                Order o = new Order(next(), amount, "");
                String state = b == null ? "33" : b.balance < amount ? "34" : "00";
                if (state.equals("00")) {
                    orders.put(o.orderNo, o);
                    paid(o, b);
                }
                r.put(62, sub(o, state));
                break;
            }
            case 1004:
            case 1006:
            case 1008: {
                Order o = orders.get(f.getOrDefault(61, ""));
                if (o == null) {
                    code = "25";
                    r.put(62, sub(new Order(f.getOrDefault(61, ""), 0, ""), "01"));
                    break;
                }
                String state = o.state;
                if (mti == 1006) {
                    state = o.state.equals("09") || o.refunded > 0 ? "14" : "00";
                    if (state.equals("00") && o.state.equals("00")) {
                        buyers.get(o.buyer).balance += o.amount;
                    }
                    o.state = state.equals("00") ? "09" : o.state;
                } else if (mti == 1008) {
                    state = !o.state.equals("00") ? "14" : amount <= 0 || amount > o.amount - o.refunded ? "16" : "00";
                    if (state.equals("00")) {
                        buyers.get(o.buyer).balance += amount;
                        o.refunded += amount;
                    }
                }
                r.put(4, String.format("%012d", mti == 1008 ? amount : o.amount));
                r.put(62, sub(o, state));
                break;
            }
            default:
                code = "40";
        }
        r.put(39, code == null ? "00" : code);
    }

    /** Card checks of 0100/0200/0220: known card ("14"), expiry ("54"), PIN of field 52 under the PIK ("55"). */
    private String card(Map<Integer, String> f, byte[] pik) throws Exception {
        String pan = f.getOrDefault(2, ""), track = f.get(35);
        Card c = cards.get(pan);
        String[] t = track == null ? null : track.split("[=Dd]");
        if (c == null || t != null && !t[0].equals(pan)) {
            return "14";
        }
        String expiry = f.containsKey(14) ? f.get(14) : t != null && t.length > 1 ? t[1].substring(0, 4) : c.expiry;
        if (!expiry.equals(c.expiry) || c.expiry.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
            return "54";
        }
        if (!f.containsKey(52) || pan.length() < 13) {
            return "55";
        }
        byte[] block = tdes(false, pik, f.get(52).getBytes(L1));
        byte[] panBlock = HEX.parseHex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        String plain = (String.format("%02X", c.pin.length()) + c.pin + "FFFFFFFFFFFFFF").substring(0, 16);
        return HEX.formatHex(block).equals(plain) ? null : "55";
    }

    private Sale saleByRrn(String rrn) {
        for (Sale s : sales.values()) {
            if (s.rrn.equals(rrn)) {
                return s;
            }
        }
        return null;
    }

    private void paid(Order o, Buyer b) {
        b.balance -= o.amount;
        o.state = "00";
        o.buyer = b.account;
        o.tradeNo = "T" + o.orderNo;
    }

    private String next() {
        return String.format("%012d", ++serial);
    }

    /** Field 62 of an Alipay reply: trade no, order no, buyer id, buyer account, state, QR content, shop name. */
    private String sub(Order o, String state) {
        Buyer b = buyers.get(o.buyer);
        // The buyer id is built from the hash of the account string as 2088 followed by twelve
        // digits, so an account always gets the same id here. Alipay assigns its own 2088-prefixed
        // user ids and does not derive them from the account.
        String buyerId = b == null ? "" : String.format("2088%012d", b.account.hashCode() & 0x7fffffffL);
        StringBuilder sb = new StringBuilder();
        for (String v : new String[] { o.tradeNo, o.orderNo, buyerId, o.buyer, state, o.qr, shopName }) {
            byte[] bytes = v.getBytes(U8);
            sb.append(String.format("%02d", bytes.length)).append(new String(bytes, L1));
        }
        return sb.toString();
    }

    // ---- framing as ManagePacker.encode/decode, values held as ISO-8859-1 strings ----

    private static int[] format(int field) {
        for (int[] f : FORMAT) {
            if (f[0] == field) {
                return f;
            }
        }
        throw new IllegalArgumentException("field " + field);
    }

    private static Map<Integer, String> decode(byte[] m) {
        Map<Integer, String> f = new TreeMap<>();
        int[] at = { 18 };
        for (int i = 2; i <= 64; i++) {
            if ((m[10 + (i - 1) / 8] & (0x80 >> ((i - 1) % 8))) == 0) {
                continue;
            }
            int[] t = format(i);
            int len = t[2] > 0 ? t[2] : Integer.parseInt(bcd(m, at, t[2] == -2 ? 2 : 4));
            if (t[1] == 0) {
                f.put(i, bcd(m, at, len));
            } else {
                String v = new String(m, at[0], len, L1);
                at[0] += len;
                f.put(i, t[1] == 1 && t[2] > 0 ? v.replaceAll(" +$", "") : v);
            }
        }
        return f;
    }

    private static String bcd(byte[] m, int[] at, int digits) {
        String s = HEX.formatHex(m, at[0], at[0] + (digits + 1) / 2);
        at[0] += (digits + 1) / 2;
        return s.substring(0, digits);
    }

    private static byte[] encode(byte[] header, Map<Integer, String> r) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(header);
        b.write(HEX.parseHex(r.get(0)));
        byte[] bitmap = new byte[8];
        for (int i : r.keySet()) {
            if (i > 1) {
                bitmap[(i - 1) / 8] |= 0x80 >> ((i - 1) % 8);
            }
        }
        b.write(bitmap);
        for (Map.Entry<Integer, String> e : r.entrySet()) {
            if (e.getKey() < 2) {
                continue;
            }
            int[] t = format(e.getKey());
            String v = e.getValue();
            if (t[2] < 0) {
                int len = t[1] == 0 ? v.length() : v.getBytes(L1).length;
                b.write(HEX.parseHex(String.format(t[2] == -2 ? "%02d" : "%04d", len)));
            } else if (t[1] == 0) {
                v = (v + "0".repeat(t[2])).substring(0, t[2]);
            } else {
                v = (v + (t[1] == 1 ? " " : "\0").repeat(t[2])).substring(0, t[2]);
            }
            b.write(t[1] == 0 ? HEX.parseHex(v.length() % 2 == 0 ? v : v + "0") : v.getBytes(L1));
        }
        byte[] body = b.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body.length >> 8);
        out.write(body.length);
        out.write(body);
        return out.toByteArray();
    }

    // ---- crypto as CryptoUtil/DESede ----

    private static byte[] des(int mode, byte[] key, int offset, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, offset, 8, "DES"));
        return c.doFinal(data);
    }

    /** Double-length 3DES, ECB: E_K1(D_K2(E_K1(x))) and its inverse. */
    private static byte[] tdes(boolean encrypt, byte[] key, byte[] data) throws Exception {
        int a = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, b = encrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
        return des(a, key, 0, des(b, key, 8, des(a, key, 0, data)));
    }

    /** CryptoUtil.ecbEncrypt: XOR of the 8-byte blocks as hex text, 3DES over it in two halves, 8 hex chars. */
    private static byte[] mac(byte[] mak, byte[] block) throws Exception {
        byte[] x = new byte[8];
        for (int i = 0; i < block.length; i++) {
            x[i % 8] ^= block[i];
        }
        byte[] h = HEX.formatHex(x).getBytes(L1);
        byte[] left = tdes(true, mak, Arrays.copyOf(h, 8));
        for (int i = 0; i < 8; i++) {
            left[i] ^= h[8 + i];
        }
        return HEX.formatHex(tdes(true, mak, left)).substring(0, 8).getBytes(L1);
    }
}
